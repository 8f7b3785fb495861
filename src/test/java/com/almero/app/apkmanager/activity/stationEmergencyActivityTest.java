package com.almero.app.apkmanager.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.almero.app.apkmanager.PhoneTest;
import com.almero.app.apkmanager.R;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import stubs.PhoneHost;
import stubs.StoreServer;

/** The emergency notice, opened when the server marks its answers as emergency (SEM). */
public class stationEmergencyActivityTest extends PhoneTest {

	private static final String EMERGENCY = "Emergency: update now, a security hole is being exploited.";
	private static File data;

	/** The store server with one more notice, marked emergency, in a copy of its data folder. */
	@BeforeClass
	public static void emergencyServer() throws IOException {
		data = Files.createTempDirectory("store").toFile();
		FileUtils.copyDirectory(new File("stubs/data/store"), data);
		FileUtils.writeStringToFile(new File(data, "notices.properties"),
				"\nnotice.7.text=" + EMERGENCY + "\nnotice.7.emergency=true\n", StandardCharsets.UTF_8, true);
		server.stop();
		server = StoreServer.start(0, data);
		System.setProperty("station.server", server.getAddress());
	}

	@AfterClass
	public static void removeCopy() {
		FileUtils.deleteQuietly(data);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void emergencyNoticeShowsTheServersMessages() {
		UserFlow.wifi(app, true);
		UserFlow.startAndAccept(app, server);
		Activity emergency = PhoneHost.openStartedActivities();
		assertTrue(String.valueOf(emergency), emergency instanceof stationEmergencyActivity);
		assertTrue(PhoneHost.await(() -> emergency.findViewById(R.id.server_noti_body_txt) != null, 3000));
		assertTrue(text(emergency, R.id.server_noti_title_text).endsWith("(1/3)"));

		// back from the first goes round to the last: the emergency message
		emergency.findViewById(R.id.LinearLayout_Left).performClick();
		assertTrue(text(emergency, R.id.server_noti_title_text).endsWith("(3/3)"));
		assertEquals(EMERGENCY, text(emergency, R.id.server_noti_body_txt));
		emergency.findViewById(R.id.LinearLayout_Right).performClick();
		assertTrue(text(emergency, R.id.server_noti_title_text).endsWith("(1/3)"));

		emergency.findViewById(R.id.server_noti_close_btn).performClick();
		assertTrue(emergency.isFinishing());
	}

	@Test
	public void emergencyScreenClosesWhenTheServerCannotBeReached() throws IOException {
		UserFlow.wifi(app, true);
		UserFlow.startAndAccept(app, server);
		server.stop();
		try {
			Activity emergency = PhoneHost.openStartedActivities();
			assertTrue(String.valueOf(emergency), emergency instanceof stationEmergencyActivity);
			assertTrue("no notices: the screen closes", PhoneHost.await(emergency::isFinishing, 5000));
			assertFalse(emergency.findViewById(R.id.server_noti_body_txt) != null);
		} finally {
			server = StoreServer.start(0, data);
			System.setProperty("station.server", server.getAddress());
		}
	}
}
