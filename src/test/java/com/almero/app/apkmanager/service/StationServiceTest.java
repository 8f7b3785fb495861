package com.almero.app.apkmanager.service;

import static com.almero.app.apkmanager.StoreUser.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.almero.app.apkmanager.PhoneTest;
import com.almero.app.apkmanager.StationConfig;
import com.almero.app.apkmanager.StationEnv;
import com.almero.app.apkmanager.StationProtocolControl;
import com.almero.app.apkmanager.database.DBControl;
import com.almero.app.apkmanager.database.DBInfo;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import stubs.PhoneHost;
import stubs.StoreServer;

/** The boot pass, download with resume, install, the status pass on its alarm, the periodic check. */
public class StationServiceTest extends PhoneTest {

	private static final String DOWNLOADS = "/data/data/com.almero.app.apkmanager/downapp/";

	@Before
	public void phone() {
		wifi(app, true);
		storage();
		firmware("S0100");
		home(app);
	}

	private void broadcast(String action) {
		app.sendBroadcast(new Intent(action).setClassName(app, StationReceiver.class.getName()));
	}

	private NotificationManager notifications() {
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private static byte[] apk(String id) throws Exception {
		return Files.readAllBytes(new File(System.getProperty("stubs.apks", "target/stubs-apks"), id + ".apk").toPath());
	}

	@Test
	public void bootPassReadsTheIdsClearsLeftoverDownloadsAndSetsTheDailyAlarm() {
		// a download left over from before the restart, and the boot pass the app's start queued
		DBControl.insertItem(app, new DBInfo(0, "Memo", MEMO, "2", "1.1", 1561, null, "0", 1, false, null, 102, 0L, 0));
		until(() -> row(app, MEMO) == null && StationConfig.GetPamVer(app) != null, 5000);
		assertNull("leftover downloads are cleared", row(app, MEMO));
		assertNotNull("the phone's ids are read", StationConfig.GetBSN(app));
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		assertTrue("the daily alarm is set", alarms.getScheduledAlarms().stream().anyMatch(a -> a.interval == AlarmManager.INTERVAL_DAY
				&& shadowOf(a.operation).getSavedIntent().getAction().equals(StationReceiver.ACTION_DATE_CHANGED)));
	}

	@Test
	public void statusAlarmResumesAQueuedDownloadAndInstallsIt() throws Exception {
		StationConfig.SetStationUseConfirm(app, 2);
		until(() -> StationConfig.GetPamVer(app) != null, 5000);	// the boot pass is done
		PhoneHost.settle(300);
		// half of calc came down before the phone stopped; the rest is queued
		byte[] whole = apk("calc");
		File part = new File(DOWNLOADS + "resume_" + CALC);
		Files.write(part.toPath(), Arrays.copyOf(whole, whole.length / 2));
		try {
			StationProtocolControl.downloadPkg(app, false, CALC, "3", Integer.toString(whole.length), "Calculator", "2.0", part.getPath());
			shadowOf(app).clearStartedServices();	// nothing runs until the alarm
			Integer started = server.getDownloadsStarted().get("calc");

			broadcast(StationReceiver.ACTION_NOTI);	// the status pass's alarm
			until(() -> packageInfo(app, CALC) != null, 10000);
			assertNotNull("the package is installed through the phone's service", packageInfo(app, CALC));
			assertEquals(3, packageInfo(app, CALC).versionCode);
			assertEquals(started == null ? 1 : started + 1, (int) server.getDownloadsStarted().get("calc"));
			assertTrue(device.commands().stream().anyMatch(c -> c.startsWith("EXEC:pm install -r")));
			until(() -> !StationEnv.isRunThread("Status Service") && !StationEnv.isRunThread(StationService.INSTALL_SERVICE_THREAD_NAME), 5000);
			PhoneHost.fireAlarmsDueBy(System.currentTimeMillis() + 11 * 60 * 1000L);	// ten minutes on
			until(() -> row(app, CALC) == null, 5000);
			assertNull("the next status pass removes the installed download", row(app, CALC));
			assertFalse(part.exists());
		} finally {
			part.delete();
		}
	}

	@Test
	public void periodicCheckPostsItsNotificationOnlyAfterTheTerms() {
		installed(app, MEMO, 1);
		until(() -> StationConfig.GetPamVer(app) != null, 5000);
		long checks = server.getRequests().stream().filter("CWLE"::equals).count();
		broadcast(StationReceiver.ACTION_AUTOUPDATE);
		PhoneHost.settle(1000);
		assertEquals("no check before the terms are accepted", checks, server.getRequests().stream().filter("CWLE"::equals).count());
		assertEquals(0, shadowOf(notifications()).size());

		StationConfig.SetStationUseConfirm(app, 2);
		broadcast(StationReceiver.ACTION_AUTOUPDATE);
		until(() -> shadowOf(notifications()).getNotification(201) != null, 5000);
		assertNotNull("new and updated apps are announced", shadowOf(notifications()).getNotification(201));
		assertTrue(StationConfig.GetLastNotiTime(app) > 0);
	}
}
