package com.almero.app.apkmanager.activity;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.ListView;

import com.almero.app.apkmanager.R;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Collections;
import java.util.List;

import stubs.PhoneHost;
import stubs.StoreServer;

/** What a user does on the phone: its network, the app's start, the menu. */
final class UserFlow {

	private UserFlow() {}

	/** Wi-Fi connected, or off with mobile data the only network. */
	static void wifi(Context c, boolean on) {
		ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0,
				true, NetworkInfo.State.CONNECTED);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
		shadowOf(cm).setActiveNetworkInfo(on ? wifi : mobile);
		((WifiManager) c.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(on);
	}

	/** The phone's running task as ActivityManager.getRunningTasks tells it: the launcher on top. */
	static void launcherOnTop(Context c) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = task.baseActivity = new ComponentName("com.android.launcher", "com.android.launcher.Launcher");
		shadowOf((ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
	}

	/** No network at all. */
	static void offline(Context c) {
		ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
		for (int type : new int[] { ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE })
			shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, type, 0,
					false, NetworkInfo.State.DISCONNECTED));
		shadowOf(cm).setActiveNetworkInfo(null);
		((WifiManager) c.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
	}

	/** The dialog in front, if it is this app's (one left from an earlier test's app is not). */
	static AlertDialog shownDialog() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			Dialog d = shown.get(i);
			if (d.isShowing() && d.getContext().getApplicationContext() == PhoneHost.app())
				return d instanceof AlertDialog ? (AlertDialog) d : null;
		}
		return null;
	}

	/** The dialog in front once one shows within the time; null if none does. */
	static AlertDialog awaitDialog(long ms) {
		PhoneHost.await(() -> shownDialog() != null, ms);
		return shownDialog();
	}

	/** Taps the dialog's button and lets the phone handle the tap. */
	static void press(AlertDialog d, int which) {
		d.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static int count(StoreServer server, String cmd) {
		int n = 0;
		for (String r : server.getRequests())
			if (r.equals(cmd) || r.startsWith(cmd + " "))
				n++;
		return n;
	}

	/** Taps the app's icon and returns the screen it opens. */
	static Activity launch(Context app) {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		app.startActivity(launch);
		return PhoneHost.openStartedActivities();
	}

	/**
	 * Starts the app from its icon, accepts the terms, answers "not now" to what the server
	 * offers then (the self-update, the notices) until the menu asks it for its counts, and
	 * returns the main menu.
	 */
	static Activity startAndAccept(Context app, StoreServer server) {
		Activity main = launch(app);
		AlertDialog terms = awaitDialog(5000);
		assertNotNull("the terms are asked for", terms);
		int lists = count(server, "CWLE");
		press(terms, AlertDialog.BUTTON_POSITIVE);
		while (PhoneHost.await(() -> shownDialog() != null || count(server, "CWLE") > lists, 8000) && shownDialog() != null)
			press(shownDialog(), AlertDialog.BUTTON_NEGATIVE);
		return main;
	}

	/** Taps the main menu's entry with that text and returns the screen it opens. */
	static Activity tapMenu(Activity main, int entry) {
		ListView list = (ListView) main.findViewById(R.id.mainListView);
		String text = main.getString(entry);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (text.equals(list.getAdapter().getItem(i))) {
				list.performItemClick(null, i, i);
				return PhoneHost.openStartedActivities();
			}
		}
		throw new AssertionError("no menu entry " + text);
	}
}
