package com.almero.app.apkmanager.activity;

import static com.almero.app.apkmanager.activity.PhoneApps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.PopupMenu;

import com.almero.app.apkmanager.PhoneTest;
import com.almero.app.apkmanager.R;
import com.almero.app.apkmanager.ui.StationNewandUpListAdapter;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.PhoneHost;

/** The phone's preloaded apps, installed again or deleted, one or all. */
public class PreloadActivityTest extends PhoneTest {

	private PreloadActivity p;

	@Before
	public void phoneWithPreloads() throws Exception {
		freshPhone();
		FileUtils.copyFile(apk("memo"), new File(PRELOAD_DIR, "Memo.apk"));
		FileUtils.copyFile(apk("calc"), new File(PRELOAD_DIR, "Calculator.apk"));
	}

	private List<String> rows() {
		List<String> l = new ArrayList<>();
		ListAdapter ad = p.getListAdapter();
		for (int k = 0; ad != null && k < ad.getCount(); k++) l.add(((StationNewandUpListAdapter) ad).getItem(k).getName());
		java.util.Collections.sort(l);
		return l;
	}

	private void tap(String name) {
		StationNewandUpListAdapter ad = (StationNewandUpListAdapter) p.getListAdapter();
		for (int k = 0; k < ad.getCount(); k++) {
			if (ad.getItem(k).getName().equals(name)) {
				ad.getView(k, null, p.getListView()).findViewById(R.id.imageItemActionButton).performClick();
				return;
			}
		}
		fail(name + " not listed");
	}

	@Test
	public void installOneAndAllThenDeleteOneAndAll() {
		// no code opens it: the phone opens it by its component, as the manifest lets it
		assertOpenToThePhone(PreloadActivity.class);
		app.startActivity(new Intent(app, PreloadActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		p = (PreloadActivity) PhoneHost.openStartedActivities();
		assertTrue(PhoneHost.await(() -> rows().equals(Arrays.asList("Calculator", "Memo")), 5000));

		tap("Memo");
		assertTrue(PhoneHost.await(() -> installed(app, MEMO), 8000));
		assertNotNull(shadowOf(p).getOptionsMenu().findItem(9));
		shadowOf(p).clickMenuItem(9); // all
		assertTrue(PhoneHost.await(() -> installed(app, CALC), 8000));

		p.getActionBar().getCustomView().findViewById(R.id.action_spinner_btn).performClick();
		PopupMenu lists = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(lists).getOnMenuItemClickListener().onMenuItemClick(lists.getMenu().findItem(R.id.option_menu_preload_installed_app));
		assertTrue(PhoneHost.await(() -> rows().equals(Arrays.asList("Calculator", "Memo")), 5000));

		tap("Calculator");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(PhoneHost.await(() -> !installed(app, CALC), 8000));
		assertTrue(installed(app, MEMO));
		PhoneHost.await(() -> rows().equals(Arrays.asList("Memo")), 5000);
		shadowOf(p).clickMenuItem(9); // all
		assertTrue(PhoneHost.await(() -> !installed(app, MEMO), 8000));
	}

	@Test
	public void aDeleteThatFailsLeavesItsAppListed() throws Exception {
		// the phone's own copy of a preload, which pm refuses to uninstall
		systemApp(app, CALC, "Calculator", "calc", 1);
		app.startActivity(new Intent(app, PreloadActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		p = (PreloadActivity) PhoneHost.openStartedActivities();
		p.getActionBar().getCustomView().findViewById(R.id.action_spinner_btn).performClick();
		PopupMenu lists = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(lists).getOnMenuItemClickListener().onMenuItemClick(lists.getMenu().findItem(R.id.option_menu_preload_installed_app));
		assertTrue(PhoneHost.await(() -> rows().contains("Calculator"), 5000));

		tap("Calculator");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(PhoneHost.await(() -> !rows().contains("Calculator"), 5000));
		assertTrue(PhoneHost.await(() -> rows().contains("Calculator"), 15000));
		assertTrue(installed(app, CALC));
	}
}
