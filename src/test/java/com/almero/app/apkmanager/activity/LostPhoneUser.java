package com.almero.app.apkmanager.activity;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;

import com.almero.app.apkmanager.R;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubs.PhoneHost;

/** What the user of the lost-phone screens does, shared by the lost-phone tests. */
final class LostPhoneUser {
	static final String NUMBER = "01012345678";
	static final String SIM_SERIAL = "8982050000000000001";

	private LostPhoneUser() {}

	/** A USIM with its number and serial and the IMEI, as the phone reports them, and Wi-Fi on. */
	static void phone(Application app) {
		PhoneHost.connectWifi(app);
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
		shadowOf(tm).setLine1Number(NUMBER);
		shadowOf(tm).setSimSerialNumber(SIM_SERIAL);
		shadowOf(tm).setDeviceId("356938035643809");
	}

	/** Wi-Fi off and no mobile data. */
	static void noNetwork(Application app) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		for (int type : new int[] { ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE })
			shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, type, 0,
					false, NetworkInfo.State.DISCONNECTED));
		shadowOf(cm).setActiveNetworkInfo(null);
		((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
	}

	/** Opens the dial's hidden-code screen the way the phone does (its exported component) and types the code. */
	static Activity hiddenCode(Application app, String code) {
		Intent dial = new Intent(Intent.ACTION_MAIN);
		dial.setClassName(app, StationDialHiddenMenuActivity.class.getName());
		dial.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		app.startActivity(dial);
		Activity screen = PhoneHost.openStartedActivities();
		((EditText) screen.findViewById(R.id.hidden_txt)).setText(code);
		Activity opened = PhoneHost.openStartedActivities();
		assertNotNull("the code " + code + " opens a screen", opened);
		return opened;
	}

	/** Waits for the app to start a screen and opens it. */
	static Activity next(Application app) {
		assertTrue("a screen is started", PhoneHost.await(() -> shadowOf(app).peekNextStartedActivity() != null, 10000));
		return PhoneHost.openStartedActivities();
	}

	/** The dialog in front (not a progress dialog), once one shows; null if none does within the time. */
	static AlertDialog dialog(long ms) {
		PhoneHost.await(() -> asked() != null, ms);
		return asked();
	}

	private static AlertDialog asked() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing() ? (AlertDialog) d : null;
	}

	/** The phone hands a finished screen's result back to the screen that asked for it. */
	static void returnResult(Activity caller, Activity finished) {
		assertTrue(PhoneHost.await(finished::isFinishing, 10000));
		shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
				shadowOf(finished).getResultIntent());
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	static void tap(Activity a, int id) {
		View v = a.findViewById(id);
		assertTrue("enabled: " + a.getResources().getResourceEntryName(id), v.isEnabled());
		v.performClick();
	}
}
