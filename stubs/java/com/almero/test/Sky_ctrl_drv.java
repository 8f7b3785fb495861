/*
 * Stand-in for the phone's USIM driver class, which DmsBootCheckService loads by name when the
 * USIM is reported absent. Only the method the app calls: the UIM status, read from the SIM state
 * of this host's phone (Robolectric's TelephonyManager).
 */
package com.almero.test;

import android.content.Context;
import android.telephony.TelephonyManager;

import org.robolectric.RuntimeEnvironment;

public class Sky_ctrl_drv {

	/** 0xFF when no card is in; otherwise the card's TelephonyManager SIM state. */
	public int Sky_Ctrl_GetUimStatus() {
		TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
		int state = tm.getSimState();
		return (state == TelephonyManager.SIM_STATE_ABSENT) ? 0xFF : state;
	}
}
