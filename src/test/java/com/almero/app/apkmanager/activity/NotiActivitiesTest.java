package com.almero.app.apkmanager.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.almero.app.apkmanager.APKMainActivity;
import com.almero.app.apkmanager.PhoneTest;
import com.almero.app.apkmanager.StationUIControl;

import org.junit.Before;
import org.junit.Test;

import stubs.PhoneHost;

/** Each notification the app posts opens the screen its Noti* activity chooses, and is cleared. */
public class NotiActivitiesTest extends PhoneTest {

	private NotificationManager notifications;

	@Before
	public void phone() {
		notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		UserFlow.wifi(app, true);
		UserFlow.launcherOnTop(app);
	}

	private Notification notification(int id) {
		return shadowOf(notifications).getNotification(id);
	}

	/** Taps the notification as the phone does: its content intent is sent; returns the screen that ends up open. */
	private Activity tap(int id) throws PendingIntent.CanceledException {
		notification(id).contentIntent.send();
		return PhoneHost.openStartedActivities();
	}

	@Test
	public void newAppsNoticeOpensTheNewAppsListAndIsCleared() throws Exception {
		UserFlow.startAndAccept(app, server);
		// the phone's daily alarm runs the update check; the server has apps the phone lacks
		app.sendBroadcast(new Intent("com.almero.app.apkmanager.APKManagerReceiver.autoupdate"));
		assertTrue(PhoneHost.await(() -> notification(StationUIControl.STATE_NOTI_NEW_AND_UPDATE) != null, 10000));

		Activity opened = tap(StationUIControl.STATE_NOTI_NEW_AND_UPDATE);
		assertTrue(String.valueOf(opened), opened instanceof StationNewAndUpdateActivity);
		assertNull(notification(StationUIControl.STATE_NOTI_NEW_AND_UPDATE));
	}

	@Test
	public void agreementNoticeBringsBackTheTermsUntilTheyAreAccepted() throws Exception {
		// the user opens the app, sees the terms and leaves without answering: the notice stays
		UserFlow.launch(app);
		assertNotNull(UserFlow.awaitDialog(5000));
		assertNotNull(notification(StationUIControl.STATE_NOTI_AGREE));

		Activity opened = tap(StationUIControl.STATE_NOTI_AGREE);
		assertTrue(String.valueOf(opened), opened instanceof APKMainActivity);
		AlertDialog terms = UserFlow.awaitDialog(5000);
		assertNotNull("the terms are asked again", terms);
		UserFlow.press(terms, AlertDialog.BUTTON_POSITIVE);
		assertNull("accepted, the notice is gone", notification(StationUIControl.STATE_NOTI_AGREE));
	}

	@Test
	public void settingsNoticeOpensTheSettingsAndIsCleared() throws Exception {
		// no job of the app posts this one; it is built as SetStateNotification builds it
		StationUIControl.SetStateNotification(app, StationUIControl.STATE_SET_UPDATENOTI, 0);
		Activity opened = tap(StationUIControl.STATE_SET_UPDATENOTI);
		assertEquals(StationNotiSetActivity.class, opened.getClass());
		assertNull(notification(StationUIControl.STATE_SET_UPDATENOTI));
	}
}
