package com.almero.app.apkmanager.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.almero.app.apkmanager.PhoneTest;
import com.almero.app.apkmanager.StationConfig;
import com.almero.app.apkmanager.activity.MessageActivity;

import org.junit.Test;

import java.util.Collections;

import stubs.PhoneHost;

/** After the phone's set-up, the app asks for its terms when they were not accepted yet. */
public class GoogleAccountServiceTest extends PhoneTest {
	private static final String SET_UP_WIZARD = "com.google.android.setupwizard";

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
		PhoneHost.setHome(app, SET_UP_WIZARD);
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertFalse("asked during the set-up", askedWithin(2500));
		PhoneHost.setHome(app, PhoneHost.LAUNCHER);
		assertTrue(askedWithin(5000));
	}

	/** The user, at the home screen, has added a Google account: the phone's account-change broadcast. */
	private void accountAddedAtHome() {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(PhoneHost.LAUNCHER, PhoneHost.LAUNCHER + ".Home");
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
		shadowOf(AccountManager.get(app)).addAccount(new Account("owner@gmail.com", "com.google"));
		app.sendBroadcast(new Intent(AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION));
	}

	@Test
	public void accountAddedBeforeTheTermsAsksThemBackAtHome() {
		accountAddedAtHome();
		assertTrue(askedWithin(5000));
	}

	@Test
	public void noWatchWhenTheTermsWereAccepted() {
		StationConfig.SetStationUseConfirm(app, 1);
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		accountAddedAtHome();
		assertFalse(askedWithin(2500));
	}

	@Test
	public void noWatchOnAnOptimisationSetUp() {
		Settings.System.putInt(app.getContentResolver(), "bg_auto_optimization_setup", 1);
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertFalse(askedWithin(2500));
	}
}
