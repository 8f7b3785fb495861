package com.almero.app.apkmanager.activity;

import static com.almero.app.apkmanager.StoreUser.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.almero.app.apkmanager.PhoneTest;
import com.almero.app.apkmanager.R;
import com.almero.app.apkmanager.StationConfig;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import stubs.PhoneHost;

/** The download of one named app, opened with the action the app's shortcuts send. */
public class StationDownloadActivityTest extends PhoneTest {

	@Before
	public void phone() {
		wifi(app, true);
		storage();
		home(app);
		StationConfig.SetStationUseConfirm(app, 2);	// the terms were accepted at an earlier start
	}

	private Activity open(String pkg) {
		Intent i = new Intent("com.almero.app.apkmanager.action.download").putExtra("package", pkg);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		app.startActivity(i);
		return PhoneHost.openStartedActivities();
	}

	@Test
	public void confirmedDownloadShowsProgressAndInstalls() {
		Activity a = open(CALC);
		assertTrue(a instanceof StationDownloadActivity);
		AlertDialog ask = awaitDialog(app.getString(R.string.str_shortcut_dialog_title), 5000);
		assertNotNull("the download is confirmed first", ask);
		tap(ask, DialogInterface.BUTTON_POSITIVE);
		long[] shown = { 0 };
		until(() -> {
			if (row(app, CALC) != null)
				shown[0] = Math.max(shown[0], row(app, CALC).currentbyte);
			return packageInfo(app, CALC) != null;
		}, 10000);
		assertEquals(3, packageInfo(app, CALC).versionCode);
		assertTrue("the download went through its progress", shown[0] > 0);
	}

	@Test
	public void unknownOrCurrentPackagesEndWithTheirMessage() {
		Activity unknown = open("com.almero.sample.nosuchapp");
		until(unknown::isFinishing, 5000);
		assertTrue(unknown.isFinishing());
		until(() -> app.getString(R.string.str_shortcut_not_found).equals(ShadowToast.getTextOfLatestToast()), 3000);
		assertEquals(app.getString(R.string.str_shortcut_not_found), ShadowToast.getTextOfLatestToast());

		installed(app, CALC, 3);
		Activity current = open(CALC);
		until(current::isFinishing, 5000);
		until(() -> app.getString(R.string.str_upgrade_lastest).equals(ShadowToast.getTextOfLatestToast()), 3000);
		assertEquals("an app already up to date is not downloaded", app.getString(R.string.str_upgrade_lastest),
				ShadowToast.getTextOfLatestToast());
		assertNull(row(app, CALC));
	}
}
