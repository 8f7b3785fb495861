package com.almero.app.apkmanager.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.widget.Button;
import android.widget.TextView;

import com.almero.app.apkmanager.FirmwarePhoneTest;
import com.almero.app.apkmanager.R;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The firmware screen, from the main menu's entry. */
public class StationFirmwareActivityTest extends FirmwarePhoneTest {

	private static final String FIRMWARE_ID = "firmware";

	private static String text(Activity a, int id) {
		TextView v = a.findViewById(id);
		return (v == null || v.getText() == null) ? "" : v.getText().toString();
	}

	/** The skip positions of the firmware downloads the server has begun, in order. */
	private static List<Long> skips() {
		return server.getDownloadSkips().getOrDefault(FIRMWARE_ID, Collections.<Long>emptyList());
	}

	private static int completed() {
		return server.getDownloadsCompleted().getOrDefault(FIRMWARE_ID, 0);
	}

	/** The firmware screen from the menu, once it has compared the versions. */
	private Activity firmwareScreen() {
		Activity fw = tapMenu(startApp(), R.string.str_entry_sw);
		assertTrue(await(() -> fw.findViewById(R.id.upgrade_version) != null
				&& text(fw, R.id.upgrade_version).length() > 0, 10000));
		return fw;
	}

	private static Button button1(Activity a) {
		return a.findViewById(R.id.Button01);
	}

	@Test
	public void newerFirmwareIsDownloadedVerifiedAndInstalledNow() throws Exception {
		int done = completed();
		Activity fw = firmwareScreen();
		assertTrue(screen(fw).contains(fw.getString(R.string.str_upgrade_version) + PHONE_VERSION));
		assertEquals(fw.getString(R.string.str_upgrade_new_version) + "S0200", text(fw, R.id.upgrade_version));

		button1(fw).performClick();
		StringBuilder shown = new StringBuilder();
		assertTrue(await(() -> {
			shown.append(text(fw, R.id.percent_txt)).append('|').append(text(fw, R.id.time_info_txt)).append('\n');
			return !device.reboots().isEmpty();
		}, 40000));

		assertTrue(shown.toString(), shown.indexOf("100 %|") >= 0);
		assertTrue(shown.toString(), shown.indexOf(fw.getString(R.string.str30_unzip_complete)) >= 0);
		assertEquals(Collections.singletonList("update"), device.updateRequests());
		assertTrue(FileUtils.contentEquals(CATALOG_FIRMWARE, STAGED_UPDATE));
		assertEquals(Collections.singletonList("recovery"),
				shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).getRebootReasons());
		assertEquals(done + 1, completed());
	}

	@Test
	public void stoppedDownloadResumesWhereItStopped() throws Exception {
		server.breakNextDownload(10000);
		int begun = skips().size();
		Activity fw = firmwareScreen();
		button1(fw).performClick();
		assertTrue(await(() -> FIRMWARE_FILE.length() == 10000 && text(fw, R.id.percent_txt).endsWith("%"), 10000));
		assertEquals(fw.getString(R.string.str_btn_cancel), text(fw, R.id.Button02));

		button1(fw).performClick();		// Stop
		server.dropLine();
		assertTrue(await(() -> fw.getString(R.string.str_btn_continue).equals(button1(fw).getText().toString()), 10000));
		assertEquals(fw.getString(R.string.str30_down_stop), text(fw, R.id.time_info_txt));
		assertTrue(device.updateRequests().isEmpty());

		button1(fw).performClick();		// Continue
		assertTrue(await(() -> !device.reboots().isEmpty(), 40000));
		assertEquals(Arrays.asList(0L, 10000L), skips().subList(begun, skips().size()));
		assertTrue(FileUtils.contentEquals(CATALOG_FIRMWARE, STAGED_UPDATE));
		assertEquals(Collections.singletonList("update"), device.updateRequests());
	}

	@Test
	public void phoneWithTheServersVersionIsUpToDate() {
		setFirmware("S0200");
		Activity fw = firmwareScreen();
		assertEquals(fw.getString(R.string.str_upgrade_lastest), text(fw, R.id.upgrade_version));
		assertFalse(screen(fw).contains(fw.getString(R.string.str_btn_start_upgrade)));
		assertTrue(server.getDownloadsStarted().isEmpty());
	}

	@Test
	public void downloadNeedsBatteryAndSpace() {
		setBattery(20);
		Activity fw = firmwareScreen();
		assertTrue(dialog(), dialog().contains(fw.getString(R.string.str_upgrade_battery_not_enough)));
		button1(fw).performClick();
		await(() -> false, 1500);
		assertTrue(dialog(), dialog().contains(fw.getString(R.string.str_upgrade_battery_not_enough)));
		assertTrue(server.getDownloadsStarted().isEmpty());

		setBattery(80);
		setFreeSpace(10);
		button1(fw).performClick();
		assertTrue(await(() -> dialog().contains(fw.getString(R.string.str_err_not_enough_space)), 5000));
		assertTrue(server.getDownloadsStarted().isEmpty());
		assertFalse(FIRMWARE_FILE.exists());
	}

	@Test
	public void brokenDownloadIsNotifiedAndAPackageFailingItsCheckIsNotInstalled() throws Exception {
		server.breakNextDownload(10000);
		int begun = skips().size(), done = completed();
		Activity fw = firmwareScreen();
		button1(fw).performClick();
		assertTrue(await(() -> FIRMWARE_FILE.length() == 10000, 10000));
		server.dropLine();
		assertTrue(await(() -> fw.getString(R.string.str_btn_continue).equals(button1(fw).getText().toString()), 10000));

		// the stop notification opens the screen that NotiUpgradeStopActivity chooses
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification stop = shadowOf(nm).getNotification(206);
		assertEquals(fw.getString(R.string.str30_svr_con_err), shadowOf(stop).getContentText().toString());
		stop.contentIntent.send();
		Intent tap = shadowOf(app).getNextStartedActivity();
		assertEquals(NotiUpgradeStopActivity.class.getName(), tap.getComponent().getClassName());
		Robolectric.buildActivity(NotiUpgradeStopActivity.class, tap).setup();
		assertEquals(StationFirmwareActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		// the part on the phone is damaged; the rest comes from the server
		try (RandomAccessFile f = new RandomAccessFile(FIRMWARE_FILE, "rw")) {
			f.seek(100);
			f.write(new byte[64]);
		}
		button1(fw).performClick();		// Continue
		assertTrue(await(() -> completed() == done + 1 && !FIRMWARE_FILE.exists()
				&& fw.getString(R.string.str_btn_start_upgrade).equals(button1(fw).getText().toString()), 20000));
		assertEquals(Arrays.asList(0L, 10000L), skips().subList(begun, skips().size()));
		assertTrue(device.updateRequests().isEmpty());
		assertFalse(STAGED_UPDATE.exists());
	}
}
