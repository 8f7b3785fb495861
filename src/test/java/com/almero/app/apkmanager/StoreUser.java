package com.almero.app.apkmanager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListAdapter;

import com.almero.app.apkmanager.database.DBControl;
import com.almero.app.apkmanager.database.DBInfo;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import java.util.ArrayList;
import java.util.List;

import stubs.PhoneHost;

/** What a user of the phone does and sees in these tests: its network, storage, screens and dialogs. */
public final class StoreUser {

	public static final String MEMO = "com.almero.sample.memo";
	public static final String CALC = "com.almero.sample.calc";
	public static final String SELF = "com.almero.app.apkmanager";

	private StoreUser() {}

	/** Wi-Fi connected or off (mobile data then the only network). */
	public static void wifi(Context c, boolean on) {
		ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true,
				NetworkInfo.State.CONNECTED);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
		shadowOf(cm).setActiveNetworkInfo(on ? wifi : mobile);
		((WifiManager) c.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(on);
	}

	/** The phone's firmware: the catalog's S0200 for its model is newer. */
	public static void firmware(String version) {
		org.robolectric.shadows.ShadowSystemProperties.override("ro.product.baseband_ver", version);
		org.robolectric.shadows.ShadowSystemProperties.override("ro.product.baseband_ver_hidden", version);
	}

	/**
	 * Lets the phone run until the condition holds: its services, the alarms that come due, and the
	 * screens' main thread with its clock moving on (delayed work such as the screens' 700 ms
	 * refresh after a download's change runs as time passes).
	 */
	public static boolean until(java.util.function.BooleanSupplier condition, long ms) {
		return PhoneHost.await(() -> {
			PhoneHost.fireAlarmsDueBy(System.currentTimeMillis());
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
			return condition.getAsBoolean();
		}, ms);
	}

	/** The phone's home screen, the task on top while no screen of the app is open. */
	public static void home(Context c) {
		android.app.ActivityManager.RunningTaskInfo t = new android.app.ActivityManager.RunningTaskInfo();
		t.baseActivity = t.topActivity = new android.content.ComponentName("com.android.launcher", "com.android.launcher.Launcher");
		t.numActivities = t.numRunning = 1;
		shadowOf((android.app.ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(java.util.Collections.singletonList(t));
	}

	/** A phone with room on its data partition and its SD card (4 KiB blocks, 2 GB free). */
	public static void storage() {
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000000, 500000, 500000);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 500000, 500000);
	}

	/** A package installed on the phone in the given version. */
	public static void installed(Context c, String pkg, int versionCode) {
		PackageInfo p = new PackageInfo();
		p.packageName = pkg;
		p.versionCode = versionCode;
		p.versionName = "1.0";
		p.applicationInfo = new ApplicationInfo();
		p.applicationInfo.packageName = pkg;
		p.applicationInfo.sourceDir = "/data/app/" + pkg + ".apk";
		p.applicationInfo.publicSourceDir = p.applicationInfo.sourceDir;
		shadowOf(c.getPackageManager()).installPackage(p);
	}

	public static PackageInfo packageInfo(Context c, String pkg) {
		try {
			return c.getPackageManager().getPackageInfo(pkg, 0);
		} catch (Exception e) {
			return null;
		}
	}

	/** Taps the app's icon. */
	public static Activity launch(Application app) {
		Intent i = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		app.startActivity(i);
		return PhoneHost.openStartedActivities();
	}

	public static AlertDialog dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() ? (AlertDialog) d : null;
	}

	public static String title(AlertDialog d) {
		return d == null ? null : String.valueOf(shadowOf(d).getTitle());
	}

	/** Waits for a shown dialog whose title starts with the text. */
	public static AlertDialog awaitDialog(String titleStart, long ms) {
		until(() -> title(dialog()) != null && title(dialog()).startsWith(titleStart), ms);
		AlertDialog d = dialog();
		return d != null && title(d).startsWith(titleStart) ? d : null;
	}

	public static void tap(AlertDialog d, int which) {
		d.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static List<String> items(ListAdapter a) {
		List<String> l = new ArrayList<String>();
		for (int i = 0; i < a.getCount(); i++)
			l.add(String.valueOf(a.getItem(i)));
		return l;
	}

	public static DBInfo row(Context c, String pkg) {
		return DBControl.GetPkgDBInfo(c, false, pkg, null);
	}
}
