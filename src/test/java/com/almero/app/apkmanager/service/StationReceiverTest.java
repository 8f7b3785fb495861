package com.almero.app.apkmanager.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;

import com.almero.app.apkmanager.PhoneTest;
import com.almero.app.apkmanager.R;
import com.almero.app.apkmanager.StationConfig;
import com.almero.app.apkmanager.StationProtocolControl;
import com.almero.app.apkmanager.StationUIControl;
import com.almero.app.apkmanager.database.DBControl;
import com.almero.app.apkmanager.database.DBInfo;
import com.almero.app.apkmanager.type.ProtocolType;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import stubs.PhoneHost;

/**
 * The background jobs that StationReceiver joins: the broadcasts and alarms the app sends go
 * through the receiver the manifest declares, and PhoneHost runs the services they start.
 */
public class StationReceiverTest extends PhoneTest {

	private static final String MEMO = "com.almero.sample.memo";

	/** The phone: on Wi-Fi, with storage and a charged battery; the user agreed to the terms. */
	@Before
	public void phoneOnWifi() {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		shadowOf(cm).setActiveNetworkInfo(wifi);
		((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19);
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 1 << 20, 1 << 19, 1 << 19);
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 80));
		StationConfig.SetStationUseConfirm(app, 2);
		// the start's boot pass ends by setting the daily alarm
		assertTrue("boot pass", PhoneHost.await(() -> alarm(StationReceiver.ACTION_DATE_CHANGED) != null, 30000));
	}

	private ShadowAlarmManager.ScheduledAlarm alarm(String action) {
		for (ShadowAlarmManager.ScheduledAlarm a : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
				.getScheduledAlarms()) {
			if (action.equals(shadowOf(a.operation).getSavedIntent().getAction()))
				return a;
		}
		return null;
	}

	private void fire(String action) {
		ShadowAlarmManager.ScheduledAlarm a = alarm(action);
		assertNotNull("alarm " + action, a);
		shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).fireAlarm(a);
	}

	private Notification notification(int id) {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
	}

	private boolean installed(String pkg) {
		try {
			app.getPackageManager().getPackageInfo(pkg, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	private DBInfo row(String pkg) {
		return DBControl.GetPkgDBInfo(app, false, pkg, null);
	}

	private int requests(String command) {
		int n = 0;
		for (String r : server.getRequests())
			if (r.equals(command) || r.startsWith(command + " "))
				n++;
		return n;
	}

	/**
	 * A download queued as the new-apps screen queues it: the download thread's closing broadcast
	 * starts the status pass, which hands the finished package to the install; the status pass on
	 * its alarm then clears the installed package's row.
	 */
	@Test
	public void statusPassAfterDownloadInstallsThePackage() {
		ProtocolType protocol = new ProtocolType();
		protocol.net_use = StationConfig.GetNetUse(app);
		protocol.pkg = StationProtocolControl.getPkgInfoSvr(app, MEMO).pkg;
		StationProtocolControl.download_protocol(app, protocol);

		assertTrue("installed", PhoneHost.await(() -> installed(MEMO) && (row(MEMO) == null
				|| row(MEMO).state == DBControl.STATE_INSTALL_COMPLETE && alarm(StationReceiver.ACTION_NOTI) != null), 60000));

		if (row(MEMO) != null) {
			fire(StationReceiver.ACTION_NOTI);
		}
		assertTrue("row cleared", PhoneHost.await(() -> row(MEMO) == null, 30000));
	}

	/**
	 * The day's alarm starts the scheduling run (1001), which sets the update-check and firmware
	 * alarms without updating; the update-check alarm runs the check (400) against the server's
	 * compared list and posts the new-apps notification; the firmware alarm runs the update
	 * (1001), which asks the server for the packages' details.
	 */
	@Test
	public void dailyAlarmRunsTheUpdateCheckAndFirmwareUpdate() {
		fire(StationReceiver.ACTION_DATE_CHANGED);
		assertTrue("scheduled", PhoneHost.await(() -> alarm(StationReceiver.ACTION_AUTOUPDATE) != null
				&& alarm(StationReceiver.ACTION_SW_ALARM) != null, 30000));
		assertEquals(0, requests("GPDI"));
		assertEquals(0, requests("CWLE"));
		assertNull(notification(StationUIControl.STATE_NOTI_NEW_AND_UPDATE));

		fire(StationReceiver.ACTION_AUTOUPDATE);
		assertTrue("new-apps notification",
				PhoneHost.await(() -> notification(StationUIControl.STATE_NOTI_NEW_AND_UPDATE) != null, 30000));
		assertEquals(1, requests("CWLE"));
		assertEquals(app.getString(R.string.str_appstate_new_noti),
				notification(StationUIControl.STATE_NOTI_NEW_AND_UPDATE).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(0, requests("GPDI"));

		fire(StationReceiver.ACTION_SW_ALARM);
		assertTrue("firmware update run", PhoneHost.await(() -> requests("GPDI") >= 2, 30000));
	}
}
