package com.almero.app.apkmanager.dms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Build;

import com.almero.app.apkmanager.PhoneTest;
import com.almero.app.apkmanager.StationBroadCast;
import com.almero.app.apkmanager.StationProtocolControl;
import com.almero.app.apkmanager.service.StationReceiver;
import com.almero.app.apkmanager.util.StationPwEncoding;

import org.junit.Before;
import org.junit.Test;

import java.util.Map;

import stubs.PhoneHost;

/**
 * Remote commands of the management server: queued on the server, fetched when a
 * push or an SMS reaches the phone (through StationReceiver, as the manifest declares it), carried
 * out through the phone's service and reported back.
 */
public class DmsCommandTest extends PhoneTest {

	private static final String OWNER_PHONE = "01099998888";

	private String lockPassword;

	@Before
	public void remoteControlOn() throws Exception {
		PhoneHost.connectWifi(app);
		// The set-up left this on the phone: remote control on (hold bit 2), the lock password.
		lockPassword = StationPwEncoding.SHA1("1234", StationProtocolControl.getDMSRegID(app));
		device.setHold("2");
		device.setPassword(lockPassword);
	}

	private int queue(int command, String password, int mask, String holdString) {
		return server.queueDms(device.getSerial(), null, command, OWNER_PHONE, password, mask, holdString);
	}

	/** The push agent's message: the server's push command "DMS" is fetched with its magic. */
	private void push() {
		Intent i = new Intent(StationBroadCast.INTENT_ACTION_C2DM_RESULT);
		i.putExtra(StationReceiver.EXTRA_C2DM_MESSAGE, server.queuePush(device.getSerial(), "DMS"));
		app.sendBroadcast(i);
	}

	/** The result the phone reported for the command, waiting for it; null when none came. */
	private Integer report(int index) {
		PhoneHost.await(() -> reportOf(index) != null, 30000);
		Map<String, String> r = reportOf(index);
		return r == null ? null : Integer.valueOf(r.get("STATE"));
	}

	private Map<String, String> reportOf(int index) {
		for (Map<String, String> r : server.getDmsReports())
			if (String.valueOf(index).equals(r.get("DMIX")))
				return r;
		return null;
	}

	private boolean phoneGot(String action) {
		for (Intent i : device.broadcasts())
			if (action.equals(i.getAction()))
				return true;
		return false;
	}

	@Test
	public void lockQueuedOnServerReachesPhoneByPush() {
		int index = queue(1, lockPassword, 0, "Call me");
		push();
		assertEquals(Integer.valueOf(2), report(index));
		assertEquals("3", device.getHold());
		assertEquals("Call me<_PANTECHVEGA_>" + OWNER_PHONE, device.getHoldInfo());
		assertTrue(phoneGot("com.almero.app.pps.dms.enable_hold"));
	}

	@Test
	public void lockReachesPhoneBySms() {
		int index = server.queueDms(device.getSerial(), "7", 1, OWNER_PHONE, lockPassword, 0, null);
		PhoneHost.receiveSms(OWNER_PHONE, StationDMSUtil.SMS_CMD_PRIM + " 7");
		// The phone first waits 10 s for its mobile data connection.
		assertEquals(Integer.valueOf(2), report(index));
		assertEquals("3", device.getHold());
		assertEquals("<_PANTECHVEGA_>" + OWNER_PHONE, device.getHoldInfo());
	}

	@Test
	public void unlockWipeRingerAndBatteryCommandsAreCarriedOutAndReported() throws Exception {
		device.setHold("3");
		Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
		battery.putExtra(BatteryManager.EXTRA_LEVEL, 80);
		app.sendStickyBroadcast(battery);
		String airPassword = StationPwEncoding.getSHA1forAirUnlock(device.getSerial(), Build.MODEL);

		int secUnlock = queue(4, airPassword, 0, null);
		int unlock = queue(2, lockPassword, 0, null);
		int wipe = queue(8, lockPassword, 3, null);
		int ringer = queue(512, lockPassword, 2, null);
		int level = queue(128, lockPassword, 0, null);
		push();

		assertEquals(Integer.valueOf(2), report(secUnlock));
		assertTrue(PhoneHost.await(() -> phoneGot("com.almero.app.pps.dms.unlock_sec_hold"), 5000));
		assertEquals(Integer.valueOf(2), report(unlock));
		assertEquals(Integer.valueOf(2), report(wipe));
		assertEquals("[3]", device.wipes().toString());
		assertEquals("3", device.getDelData());
		assertEquals(Integer.valueOf(2), report(ringer));
		AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		assertEquals(AudioManager.RINGER_MODE_SILENT, am.getRingerMode());
		// The battery level comes packed above the result code.
		assertEquals(Integer.valueOf(2 | 80 * 0x6000), report(level));
		// secure unlock set bit 4, unlock cleared the hold bit 1
		assertEquals("6", device.getHold());
	}

	@Test
	public void wrongPasswordIsRefusedWithItsCode() throws Exception {
		String wrong = StationPwEncoding.SHA1("9999", StationProtocolControl.getDMSRegID(app));
		int lock = queue(1, wrong, 0, "Call me");
		int wipe = queue(8, wrong, 3, null);
		int secUnlock = queue(4, wrong, 0, null);
		push();

		assertEquals(Integer.valueOf(4096), report(lock));
		assertEquals(Integer.valueOf(4096), report(wipe));
		assertEquals(Integer.valueOf(20480), report(secUnlock));
		assertEquals("2", device.getHold());
		assertTrue(device.wipes().isEmpty());
		assertFalse(phoneGot("com.almero.app.pps.dms.enable_hold"));
		assertFalse(phoneGot("com.almero.app.pps.dms.unlock_sec_hold"));
	}

	@Test
	public void commandIsRefusedWhileRemoteControlIsOff() {
		device.setHold("0");
		int lock = queue(1, lockPassword, 0, null);
		push();

		assertEquals(Integer.valueOf(16384), report(lock));
		assertEquals("0", device.getHold());
		assertNotNull(device.getPassword());
	}

}
