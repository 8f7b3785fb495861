package com.almero.app.apkmanager.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;

import com.almero.app.apkmanager.FirstStart;
import com.almero.app.apkmanager.PhoneTest;
import com.almero.app.apkmanager.StationUIControl;
import com.almero.app.apkmanager.dms.StationDMSUtil;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import stubs.PhoneHost;
import stubs.StoreServer;

/** Job 28: the SMS push runs the firmware check; an SMS remote command opens the data connection and fetches it. */
public class SmsPushTest extends PhoneTest {

	@Before
	public void firstStart() {
		StationUIControl.mIsUpgradeNextBoot = false;	// a new app process
		FirstStart.agree(app);
	}

	/** The phone's SMS_RECEIVED broadcast of one message (an SMS-DELIVER PDU, UCS-2 text). */
	private void sms(String from, String body) {
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		pdu.write(0);							// no SMSC
		pdu.write(0x04);						// SMS-DELIVER
		pdu.write(from.length());
		pdu.write(0x81);
		String digits = from.length() % 2 == 0 ? from : from + "F";
		for (int i = 0; i < digits.length(); i += 2)
			pdu.write(Character.digit(digits.charAt(i + 1), 16) << 4 | Character.digit(digits.charAt(i), 16));
		pdu.write(0);							// PID
		pdu.write(0x08);						// UCS-2
		for (int b : new int[] { 0x42, 0x60, 0x81, 0x21, 0x43, 0x00, 0x23 })
			pdu.write(b);						// time stamp
		byte[] text = body.getBytes(StandardCharsets.UTF_16BE);
		pdu.write(text.length);
		pdu.write(text, 0, text.length);
		Intent i = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
		i.putExtra("pdus", new Object[] { pdu.toByteArray() });
		i.putExtra("format", "3gpp");
		app.sendBroadcast(i);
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
		sms("0101234567", "[VEGA] STATION_NOTI_CHECK");
		assertTrue(PhoneHost.await(() -> count("GPDI") > details && firmwareNotification(), 15000));
	}

	@Test
	public void smsPushWithTheServersFirmwareAlreadyInShowsNothing() {
		ShadowSystemProperties.override("ro.product.baseband_ver_hidden", "S0200");
		int details = count("GPDI");
		sms("0101234567", "[VEGA] STATION_NOTI_CHECK");
		assertTrue(PhoneHost.await(() -> count("GPDI") > details, 15000));
		PhoneHost.settle(500);
		assertFalse(firmwareNotification());
	}

	@Test
	public void smsRemoteCommandFetchesItsGroupsCommand() {
		int other = server.queueDms(device.getSerial(), "9", 512, "0107654321", "1234", 0, null);
		int mine = server.queueDms(device.getSerial(), "3", 512, "0107654321", "1234", 0, null);
		sms("0107654321", StationDMSUtil.SMS_CMD_PRIM + "3");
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
