package com.almero.app.apkmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import stubs.PhoneHost;

public class AppStartTest extends PhoneTest {

	/** The start: launcher intent, terms accepted, menu with the new-and-updated entry the server's counts call for. */
	@Test
	public void launcherOpensTermsThenMenuWithServerCounts() {
		PackageInfo memo = new PackageInfo();
		memo.packageName = "com.almero.sample.memo";
		memo.versionName = "1.0";
		memo.setLongVersionCode(1);
		shadowOf(app.getPackageManager()).installPackage(memo);
		PhoneHost.connectWifi(app);

		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		app.startActivity(launch);
		Activity main = PhoneHost.openStartedActivities();
		assertEquals(APKMainActivity.class, main.getClass());

		assertTrue(PhoneHost.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 5000));
		AlertDialog terms = (AlertDialog) ShadowDialog.getLatestDialog();
		terms.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(PhoneHost.await(() -> "AGREE".equals(server.getPersonalAgreements().values().stream().findFirst().orElse(null)), 5000));

		// The self-update and the notices are answered "not now".
		String newApps = main.getString(R.string.str_new_updateandnew);
		ListView menu = (ListView) main.findViewById(R.id.mainListView);
		assertTrue(PhoneHost.await(() -> {
			AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
			if (d != null && d.isShowing()) d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
			return entries(menu).contains(newApps);
		}, 15000));
		assertEquals(main.getString(R.string.str_entry_sw), entries(menu).get(0));
		assertEquals(newApps, entries(menu).get(1));
		menu.measure(0, 0);
		menu.layout(0, 0, 480, 800);
		View row = menu.getChildAt(1);
		assertNotNull(row);
		assertEquals(View.VISIBLE, row.findViewById(R.id.mainListImageView1).getVisibility());
	}

	private static List<String> entries(ListView menu) {
		List<String> list = new ArrayList<>();
		for (int i = 0; i < menu.getAdapter().getCount(); i++) list.add((String) menu.getAdapter().getItem(i));
		return list;
	}
}
