package com.almero.app.apkmanager.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import com.almero.app.apkmanager.FirmwarePhoneTest;
import com.almero.app.apkmanager.R;
import com.almero.app.apkmanager.activity.MessageActivity;
import com.almero.app.apkmanager.activity.NotiUpgradeActivity;
import com.almero.app.apkmanager.activity.StationFirmwareGuideActivity;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

/** The automatic firmware download from its alarm, and the install at the next boot. */
public class FirmwareUpgradeTest extends FirmwarePhoneTest {

	private Notification notification(int id) {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
	}

	private AlarmManager alarmManager() {
		return (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
	}

	/** The app's alarm that sends the given action, or null. */
	private ShadowAlarmManager.ScheduledAlarm alarm(String action) {
		for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(alarmManager()).getScheduledAlarms())
			if (a.operation != null && action.equals(shadowOf(a.operation).getSavedIntent().getAction()))
				return a;
		return null;
	}

	@Test
	public void alarmDownloadsTheFirmwareAndTheGuideReservesItForTheNextBoot() throws Exception {
		startApp();
		// the user has left the app; the launcher is on top
		onTop(new android.content.ComponentName("com.android.launcher", "com.android.launcher.Launcher"));
		// the day's alarm sets the update alarm, which downloads
		app.sendBroadcast(new Intent(StationReceiver.ACTION_DATE_CHANGED).setClass(app, StationReceiver.class));
		assertTrue(await(() -> alarm(StationReceiver.ACTION_SW_ALARM) != null, 10000));
		shadowOf(alarmManager()).fireAlarm(alarm(StationReceiver.ACTION_SW_ALARM));

		// the download done, the app asks, over the launcher, when to install
		assertTrue(await(() -> shadowOf(app).peekNextStartedActivity() != null
				&& MessageActivity.class.getName().equals(shadowOf(app).peekNextStartedActivity().getComponent().getClassName()), 40000));
		assertTrue(FileUtils.contentEquals(CATALOG_FIRMWARE, FIRMWARE_FILE));
		assertEquals(app.getString(R.string.str_appstate_sw_upgrade_noti), shadowOf(notification(203)).getContentText().toString());
		Activity guide = open();
		assertEquals(StationFirmwareGuideActivity.class, guide.getClass());
		assertTrue(screen(guide), screen(guide).contains("S0200"));
		assertEquals(app.getString(R.string.str_sw_msg_dialog_desc),
				((android.widget.TextView) guide.findViewById(R.id.txt_upgrade_guide)).getText().toString());

		// later: at the next boot
		guide.findViewById(R.id.Button02).performClick();
		AlertDialog when = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView items = when.getListView();
		assertEquals(app.getString(R.string.str_upgrade_next_boot), items.getAdapter().getItem(4).toString());
		items.performItemClick(items.getChildAt(4), 4, 4);
		when.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		// the next-boot pass verifies, stages and requests the update, and the phone is not restarted
		assertTrue(await(() -> !device.updateRequests().isEmpty(), 40000));
		assertTrue(await(() -> notification(212) != null
				&& app.getString(R.string.str_noti_next_boot).equals(shadowOf(notification(212)).getContentText().toString()), 10000));
		assertEquals(Collections.singletonList("update"), device.updateRequests());
		assertTrue(FileUtils.contentEquals(CATALOG_FIRMWARE, STAGED_UPDATE));
		assertEquals("2", device.getFactoryProperty("vega.station.shutdown"));
		assertTrue(device.reboots().isEmpty());

		// its notification opens the screen that NotiUpgradeActivity chooses: the guide, reserved
		notification(212).contentIntent.send();
		Intent tap = shadowOf(app).getNextStartedActivity();
		assertEquals(NotiUpgradeActivity.class.getName(), tap.getComponent().getClassName());
		org.robolectric.Robolectric.buildActivity(NotiUpgradeActivity.class, tap).setup();
		Intent message = shadowOf(app).getNextStartedActivity();
		assertNotNull(message);
		assertEquals(MessageActivity.class.getName(), message.getComponent().getClassName());
	}
}
