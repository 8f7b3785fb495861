package com.almero.app.apkmanager.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.provider.Settings;

import com.almero.app.apkmanager.PhoneTest;
import com.almero.app.apkmanager.StationConfig;
import com.almero.app.apkmanager.activity.MessageActivity;

import org.junit.Test;

import stubs.PhoneHost;

/** Job 35: after the phone's set-up, the app asks for its terms when they were not accepted yet. */
public class GoogleAccountServiceTest extends PhoneTest {
	private static final Intent HOME = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);

	/** The phone's home screen is the given package's. */
	private void home(String pkg) {
		shadowOf(app.getPackageManager()).removeResolveInfosForIntent(HOME, "com.google.android.setupwizard");
		ResolveInfo ri = new ResolveInfo();
		ri.activityInfo = new ActivityInfo();
		ri.activityInfo.packageName = pkg;
		ri.activityInfo.name = pkg + ".Home";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(HOME, ri);
	}

	private Intent termsScreen() {
		Intent i;
		while ((i = shadowOf(app).getNextStartedActivity()) != null) {
			if (new ComponentName(app, MessageActivity.class).equals(i.getComponent())
					&& i.getIntExtra(GoogleAccountService.MESSAGE_ID, 0) == MessageActivity.USER_CONFIRM_POPUP)
				return i;
		}
		return null;
	}

	private boolean askedWithin(long ms) {
		final Intent[] found = new Intent[1];
		PhoneHost.await(() -> (found[0] = termsScreen()) != null, ms);
		return found[0] != null;
	}

	@Test
	public void termsAreAskedOnceTheSetUpWizardIsDone() {
		home("com.google.android.setupwizard");
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertFalse("asked during the set-up", askedWithin(2500));
		home("com.android.launcher3");
		assertTrue(askedWithin(5000));
	}

	@Test
	public void noWatchWhenTheTermsWereAccepted() {
		StationConfig.SetStationUseConfirm(app, 1);
		home("com.android.launcher3");
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertFalse(askedWithin(2500));
	}

	@Test
	public void noWatchOnAnOptimisationSetUp() {
		Settings.System.putInt(app.getContentResolver(), "bg_auto_optimization_setup", 1);
		home("com.android.launcher3");
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertFalse(askedWithin(2500));
	}
}
