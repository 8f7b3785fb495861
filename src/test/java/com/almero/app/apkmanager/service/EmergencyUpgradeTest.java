package com.almero.app.apkmanager.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.almero.app.apkmanager.FirmwarePhoneTest;
import com.almero.app.apkmanager.R;
import com.almero.app.apkmanager.activity.StationFirmwareGuideActivity;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import stubs.StoreServer;
import stubs.PhoneHost;

/**
 * The emergency upgrade: the SMS push finds a firmware on the server whose version code
 * ends in "e", newer than the earlier build the catalog also holds (SMSPushService starts
 * StationService 1500), which downloads it at once; the finished download (StationDownloadThread)
 * reserves it for the next boot (StationService 1400).
 */
public class EmergencyUpgradeTest extends FirmwarePhoneTest {

	private static File store;

	/** The server's catalog with its firmware marked as emergency. */
	@BeforeClass
	public static void emergencyCatalog() throws IOException {
		server.stop();
		store = Files.createTempDirectory("emergency-store").toFile();
		FileUtils.copyDirectory(new File("stubs/data/store"), store);
		// an earlier build for the model stays in the catalog
		File older = new File(store, "catalog/firmware-s0150/package.properties");
		FileUtils.copyDirectory(new File(store, "catalog/firmware"), older.getParentFile());
		FileUtils.writeStringToFile(older, FileUtils.readFileToString(older, StandardCharsets.UTF_8)
				.replace("versionCode=200", "versionCode=150").replace("S0200", "S0150"), StandardCharsets.UTF_8);
		File props = new File(store, "catalog/firmware/package.properties");
		FileUtils.writeStringToFile(props, FileUtils.readFileToString(props, StandardCharsets.UTF_8)
				.replace("versionCode=200", "versionCode=200e"), StandardCharsets.UTF_8);
		server = StoreServer.start(0, store);
		System.setProperty("station.server", server.getAddress());
	}

	@AfterClass
	public static void removeCatalog() {
		FileUtils.deleteQuietly(store);
	}

	private Notification notification(int id) {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
	}

	@Test
	public void smsPushOfAnEmergencyFirmwareDownloadsItAndStagesItForTheNextBoot() throws Exception {
		startApp();
		onTop(new android.content.ComponentName("com.android.launcher", "com.android.launcher.Launcher"));
		PhoneHost.receiveSms("0101234567", "[VEGA] STATION_NOTI_CHECK");

		// downloaded without asking, verified, staged and requested for the next boot
		assertTrue(await(() -> !device.updateRequests().isEmpty(), 30000));
		assertTrue(await(() -> notification(212) != null
				&& app.getString(R.string.str_noti_next_boot).equals(shadowOf(notification(212)).getContentText().toString()), 10000));
		assertEquals(Collections.singletonList("update"), device.updateRequests());
		assertTrue(FileUtils.contentEquals(CATALOG_FIRMWARE, STAGED_UPDATE));
		assertEquals("2", device.getFactoryProperty("vega.station.shutdown"));
		assertTrue(device.reboots().isEmpty());
		// no "new firmware" notification asks the user; the guide tells of the emergency update
		assertNull(notification(203));
		assertTrue(await(() -> shadowOf(app).peekNextStartedActivity() != null, 10000));
		assertEquals(StationFirmwareGuideActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void lowBatteryLeavesTheEmergencyFirmwareOnTheServer() {
		startApp();
		setBattery(20);
		int details = Collections.frequency(server.getRequests(), "GPDI");
		int downloads = Collections.frequency(server.getRequests(), "GPDN");
		PhoneHost.receiveSms("0101234567", "[VEGA] STATION_NOTI_CHECK");
		assertTrue(await(() -> Collections.frequency(server.getRequests(), "GPDI") > details, 15000));
		await(() -> false, 3000);
		assertEquals(downloads, Collections.frequency(server.getRequests(), "GPDN"));
		assertFalse(FIRMWARE_FILE.exists());
		assertTrue(device.updateRequests().isEmpty());
	}
}
