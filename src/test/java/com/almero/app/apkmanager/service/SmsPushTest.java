package com.almero.app.apkmanager.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;

import com.almero.app.apkmanager.FirstStart;
import com.almero.app.apkmanager.PhoneTest;
import com.almero.app.apkmanager.StationUIControl;
import com.almero.app.apkmanager.dms.StationDMSUtil;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowSystemProperties;

import java.util.Collections;

import stubs.PhoneHost;
import stubs.StoreServer;

/** The SMS push runs the firmware check; an SMS remote command opens the data connection and fetches it. */
public class SmsPushTest extends PhoneTest {

	@Before
	public void firstStart() {
		StationUIControl.mIsUpgradeNextBoot = false;	// a new app process
		FirstStart.agree(app);
	}

	private int count(String request) {
		return Collections.frequency(server.getRequests(), request);
	}

	private boolean firmwareNotification() {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(nm).getNotification(203) != null;
	}

	@Test
	public void smsPushShowsTheNewFirmware() {
		int details = count("GPDI");
		PhoneHost.receiveSms("0101234567", "[VEGA] STATION_NOTI_CHECK");
		assertTrue(PhoneHost.await(() -> count("GPDI") > details && firmwareNotification(), 15000));
	}

	@Test
	public void smsPushWithTheServersFirmwareAlreadyInShowsNothing() {
		ShadowSystemProperties.override("ro.product.baseband_ver_hidden", "S0200");
		int details = count("GPDI");
		PhoneHost.receiveSms("0101234567", "[VEGA] STATION_NOTI_CHECK");
		assertTrue(PhoneHost.await(() -> count("GPDI") > details, 15000));
		PhoneHost.settle(500);
		assertFalse(firmwareNotification());
	}

	@Test
	public void smsRemoteCommandFetchesItsGroupsCommand() {
		int other = server.queueDms(device.getSerial(), "9", 512, "0107654321", "1234", 0, null);
		int mine = server.queueDms(device.getSerial(), "3", 512, "0107654321", "1234", 0, null);
		PhoneHost.receiveSms("0107654321", StationDMSUtil.SMS_CMD_PRIM + "3");
		assertTrue(PhoneHost.await(() -> server.getRequests().contains("GDMS"), 25000));
		PhoneHost.await(() -> false, 500);
		for (StoreServer.DmsCommand c : server.getDmsCommands()) {
			if (c.index == mine)
				assertNotEquals("queued", c.status);
			if (c.index == other)
				assertEquals("queued", c.status);
		}
	}
}
