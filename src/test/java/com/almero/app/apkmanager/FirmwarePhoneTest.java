package com.almero.app.apkmanager;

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
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemProperties;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.time.Duration;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import stubs.PhoneHost;

/**
 * A phone for the firmware jobs: Wi-Fi connected, battery at 80 %, storage mounted with room,
 * and an older firmware (S0100) than the server's catalog (S0200), in the system properties
 * that StationProtocolControl.getFirmwareVersionCode/Name read.
 */
public abstract class FirmwarePhoneTest extends PhoneTest {

	protected static final String PHONE_VERSION = "S0100";

	@Before
	public void firmwarePhone() {
		setFirmware(PHONE_VERSION);
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI,
				0, true, NetworkInfo.State.CONNECTED);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		shadowOf(cm).setActiveNetworkInfo(wifi);
		setBattery(80);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		setFreeSpace(50000);
		onTop(new ComponentName("com.android.launcher", "com.android.launcher.Launcher"));
		// a phone without a firmware package from an earlier run
		FileUtils.deleteQuietly(FIRMWARE_FILE.getParentFile());
		FileUtils.deleteQuietly(STAGED_UPDATE);
		FileUtils.deleteQuietly(new File("/data/media/0/image/update.zip"));
	}

	/** Where the app keeps the firmware package it downloads (APKFileControl.getFirmwarePkgFileName). */
	protected static final File FIRMWARE_FILE = new File("/data/data/com.almero.app.apkmanager/files/Firmware/com.almero.firmware.bin.apk");
	/** Where UpdaterService stages the package for the phone's update agent. */
	protected static final File STAGED_UPDATE = new File("/data/data/com.almero.app.apkmanager/files/update.zip");
	/** The server's firmware package. */
	protected static final File CATALOG_FIRMWARE = new File("stubs/data/store/catalog/firmware/firmware.zip");

	/** The phone's running task: the screen on top, as ActivityManager.getRunningTasks tells it. */
	protected void onTop(ComponentName top) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = top;
		task.baseActivity = top;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
	}

	/** Opens the screens the app started, the last one on top. */
	protected Activity open() {
		Activity a = PhoneHost.openStartedActivities();
		if (a != null)
			onTop(a.getComponentName());
		return a;
	}

	protected static void setFirmware(String version) {
		ShadowSystemProperties.override("ro.product.baseband_ver", version);
		ShadowSystemProperties.override("ro.product.baseband_ver_hidden", version);
	}

	protected void setBattery(int level) {
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
				.putExtra(BatteryManager.EXTRA_SCALE, 100));
	}

	/** Free 4 KiB blocks on the data partition and the SD card. */
	protected static void setFreeSpace(int blocks) {
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, blocks, blocks);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, blocks, blocks);
	}

	/**
	 * PhoneHost.await, with the main thread's clock going on as the phone's does, so that the
	 * app's delayed messages (its DB-change checks) run when due.
	 */
	protected static boolean await(BooleanSupplier condition, long timeoutMs) {
		final long[] last = { System.currentTimeMillis() };
		return PhoneHost.await(() -> {
			long now = System.currentTimeMillis();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last[0]));
			last[0] = now;
			return condition.getAsBoolean();
		}, timeoutMs);
	}

	/** The app from its launcher icon, the terms accepted: the main menu. */
	protected Activity startApp() {
		Intent i = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		app.startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		Activity main = open();
		await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 5000);
		Dialog terms = ShadowDialog.getLatestDialog();
		((AlertDialog) terms).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ListView menu = main.findViewById(R.id.mainListView);
		await(() -> menu.getChildCount() > 0, 5000);
		return main;
	}

	/** The texts of a screen or dialog window, in order, one a line. */
	protected static String texts(View root) {
		StringBuilder sb = new StringBuilder();
		collect(root, sb);
		return sb.toString();
	}

	private static void collect(View v, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText() != null && ((TextView) v).getText().length() > 0)
			sb.append(((TextView) v).getText()).append('\n');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), sb);
	}

	protected static String screen(Activity a) {
		return texts(a.getWindow().getDecorView());
	}

	/** The texts of the dialog showing now, "" when none shows. */
	protected static String dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		return (d != null && d.isShowing()) ? texts(d.getWindow().getDecorView()) : "";
	}

	/** Taps the main menu's entry with the given label and returns the screen it opens. */
	protected Activity tapMenu(Activity main, int label) {
		ListView menu = main.findViewById(R.id.mainListView);
		String text = main.getString(label);
		for (int i = 0; i < menu.getAdapter().getCount(); i++) {
			if (text.equals(menu.getAdapter().getItem(i))) {
				menu.performItemClick(menu.getChildAt(i), i, i);
				return open();
			}
		}
		throw new AssertionError("no menu entry " + text);
	}
}
