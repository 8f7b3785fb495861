package com.almero.app.apkmanager;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import android.os.Environment;

import java.util.Collections;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemProperties;

import stubs.PhoneHost;

/** The steps before a job: the phone on Wi-Fi, the app started and its terms accepted, as a new user does. */
public final class FirstStart {
	private FirstStart() {
	}

	public static void wifi(Application app, boolean on) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = ShadowNetworkInfo.newInstance(
				on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ni);
		shadowOf(cm).setActiveNetworkInfo(on ? ni : null);
		((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(on);
	}

	/** Wi-Fi on, the launcher's start of the app, the terms accepted; the main menu's own work settled. */
	public static void agree(Application app) {
		// the phone's storage: 4 GB, half of it free
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19);
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 1 << 20, 1 << 19, 1 << 19);
		// the phone's firmware, older than the server's S0200
		ShadowSystemProperties.override("ro.product.baseband_ver_hidden", "S0100");
		// the phone's running task: the launcher on top
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = task.baseActivity = new ComponentName("com.android.launcher3", "com.android.launcher3.Launcher");
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
		wifi(app, true);
		Intent i = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		app.startActivity(i);
		PhoneHost.openStartedActivities();
		// the terms dialog that the first screen shows; no other dialog is answered here
		String terms = app.getString(R.string.str_service_term_title);
		assertTrue("terms not accepted", PhoneHost.await(() -> {
			for (Dialog d : ShadowDialog.getShownDialogs())
				if (d instanceof AlertDialog && d.isShowing()
						&& terms.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle())))
					((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			return StationConfig.GetStationUseConfirm(app) != 0;
		}, 5000));
		PhoneHost.settle(300);
	}
}
