package com.almero.app.apkmanager.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.almero.app.apkmanager.PhoneTest;
import com.almero.app.apkmanager.R;

import org.junit.Before;
import org.junit.Test;

import java.lang.reflect.Field;

import stubs.PhoneHost;

/**
 * At boot, a phone whose remote control is on and whose USIM is not the one stored at the
 * set-up locks itself (DmsBootCheckService, started by StationReceiver on BOOT_COMPLETED).
 */
public class DmsBootCheckServiceTest extends PhoneTest {
	private static final String SET_UP_NUMBER = "01012345678";
	private static final String SET_UP_SIM = "8982050000000000001";

	private TelephonyManager tm;

	@Before
	public void setUpPhone() {
		tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
		// as the set-up's account step stored it: id, Google accounts, number, USIM serial
		device.setAccount("user@example.com;;;;" + SET_UP_NUMBER + ";;" + SET_UP_SIM);
		device.setHold("2");
	}

	/** The phone starts: a new process, in which the check has not run yet, and BOOT_COMPLETED. */
	private void boot() throws Exception {
		boot(new Intent(Intent.ACTION_BOOT_COMPLETED));
	}

	/** A new process, and the phone's broadcast that starts the check. */
	private void boot(Intent broadcast) throws Exception {
		Field checked = DmsBootCheckService.class.getDeclaredField("isChecked");
		checked.setAccessible(true);
		checked.setBoolean(null, false);
		int before = device.commands().size();
		app.sendBroadcast(broadcast);
		assertTrue(PhoneHost.await(() -> device.commands().subList(before, device.commands().size()).contains("DMS_GET_HOLD:SKY"), 10000));
		PhoneHost.settle(300);
	}

	private boolean phoneGot(String action) {
		return device.broadcasts().stream().anyMatch(i -> action.equals(i.getAction()));
	}

	@Test
	public void changedSimAtBootSetsTheHold() throws Exception {
		shadowOf(tm).setLine1Number("01077776666");
		shadowOf(tm).setSimSerialNumber("8982050000000000002");
		boot();
		assertTrue(PhoneHost.await(() -> "3".equals(device.getHold()), 5000));
		assertEquals(app.getString(R.string.str_certus_change_usim), device.getHoldInfo());
		assertTrue(phoneGot("com.almero.app.pps.dms.enable_hold"));
	}

	@Test
	public void removedSimSetsTheHoldWithItsOwnMessage() throws Exception {
		shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_ABSENT);
		boot(new Intent(StationReceiver.ACTION_SIM_STATE_CHANGED).putExtra("ss", "ABSENT"));
		assertTrue(PhoneHost.await(() -> phoneGot("com.almero.app.pps.dms.enable_hold"), 5000));
		assertEquals("3", device.getHold());
		assertEquals(app.getString(R.string.str_certus_no_usim), device.getHoldInfo());
	}

	@Test
	public void sameSimOrRemoteControlOffLeavesThePhoneOpen() throws Exception {
		shadowOf(tm).setLine1Number(SET_UP_NUMBER);
		boot();
		// the number in its international form is the same USIM
		shadowOf(tm).setLine1Number("+82" + SET_UP_NUMBER.substring(1));
		boot();
		// without a number the USIM serial tells
		shadowOf(tm).setLine1Number(null);
		shadowOf(tm).setSimSerialNumber(SET_UP_SIM);
		boot();
		assertEquals("2", device.getHold());

		device.setHold("0");
		shadowOf(tm).setLine1Number("01077776666");
		boot();
		assertEquals("0", device.getHold());
		assertFalse(device.commands().stream().anyMatch(c -> c.startsWith("DMS_SET_HOLD")));
		assertFalse(phoneGot("com.almero.app.pps.dms.enable_hold"));
	}
}
