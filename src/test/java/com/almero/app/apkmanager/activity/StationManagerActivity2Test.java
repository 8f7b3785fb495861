package com.almero.app.apkmanager.activity;

import static com.almero.app.apkmanager.activity.PhoneApps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.almero.app.apkmanager.PhoneTest;
import com.almero.app.apkmanager.R;
import com.almero.app.apkmanager.StationBroadCast;
import com.almero.app.apkmanager.ui.StationMainListAdapter;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.PhoneHost;

/** The app manager, opened from the main menu on a phone with several apps. */
public class StationManagerActivity2Test extends PhoneTest {

	private StationManagerActivity2 m;

	@Before
	public void phoneWithApps() throws Exception {
		freshPhone();
		pmInstall(device, "memo");
		installedDaysAgo(app, MEMO, 3);
		pmInstall(device, "calc");
		installedDaysAgo(app, CALC, 1);
		systemApp(app, GALLERY, "갤러리", "mapdata", 1);
	}

	/** A new user's path: the terms, then the main menu's app manager entry. */
	private void openManagerFromMainMenu() {
		Intent i = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		app.startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		Activity main = PhoneHost.openStartedActivities();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		PhoneHost.settle(200);
		ListView menu = main.findViewById(R.id.mainListView);
		int pos = -1;
		for (int k = 0; k < menu.getAdapter().getCount(); k++)
			if (main.getString(R.string.str_entry_manage).equals(menu.getAdapter().getItem(k))) pos = k;
		assertTrue("the main menu offers the app manager", pos >= 0);
		menu.performItemClick(null, pos, pos);
		m = (StationManagerActivity2) PhoneHost.openStartedActivities();
		assertTrue(PhoneHost.await(() -> rows().size() == 5, 5000));
	}

	/** The way the manifest lets the phone open it: the action the backup notification's tap sends. */
	private void openManager() {
		app.startActivity(new Intent(StationBroadCast.INTENT_ACTION_MANAGER).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		m = (StationManagerActivity2) PhoneHost.openStartedActivities();
		assertTrue(PhoneHost.await(() -> rows().size() == 5, 5000));
	}

	private List<String> rows() {
		List<String> l = new ArrayList<>();
		StationMainListAdapter ad = (StationMainListAdapter) m.getListAdapter();
		for (int k = 0; ad != null && k < ad.getCount(); k++) l.add(ad.getItem(k).getName());
		return l;
	}

	private String size(String name) {
		StationMainListAdapter ad = (StationMainListAdapter) m.getListAdapter();
		return ad.getItem(rows().indexOf(name)).getSize();
	}

	private void longPress(String name) {
		ListView lv = m.getListView();
		int pos = rows().indexOf(name);
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, pos, pos);
	}

	private AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private void sortBy(int which) {
		shadowOf(m).clickMenuItem(1);
		shadowOf(dialog()).clickOnItem(which);
	}

	@Test
	public void backUpUninstallAndInstallFromBackup() {
		openManagerFromMainMenu();
		assertEquals(String.valueOf(apk("memo").length()), size("Memo"));
		assertEquals(String.valueOf(apk("calc").length()), size("Calculator"));

		longPress("Memo");
		shadowOf(dialog()).clickOnItem(0); // back up
		File backup = new File(BACKUP_DIR, "0_" + MEMO + ".apk");
		assertTrue(PhoneHost.await(backup::exists, 5000));
		assertEquals(apk("memo").length(), backup.length());

		longPress("Memo");
		shadowOf(dialog()).clickOnItem(1); // delete
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(PhoneHost.await(() -> !installed(app, MEMO), 8000));
		assertFalse(rows().contains("Memo"));

		m.getActionBar().getCustomView().findViewById(R.id.action_spinner_btn).performClick();
		PopupMenu tabs = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(tabs).getOnMenuItemClickListener().onMenuItemClick(tabs.getMenu().findItem(R.id.option_menu_saved_app));
		assertTrue(PhoneHost.await(() -> rows().equals(Arrays.asList("Memo")), 5000));

		longPress("Memo");
		shadowOf(dialog()).clickOnItem(0); // install
		assertTrue(PhoneHost.await(() -> installed(app, MEMO), 8000));

		longPress("Memo");
		shadowOf(dialog()).clickOnItem(1); // delete the backup
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(PhoneHost.await(() -> !backup.exists(), 8000));
	}

	@Test
	public void eachSortOrdersByItsKeyAndTheNextTapReverses() {
		openManager();
		// the phone's home app is listed too, under its package name
		List<String> byName = Arrays.asList("APK Manager", "Calculator", PhoneHost.LAUNCHER, "Memo", "갤러리");
		sortBy(1);
		List<String> first = rows();
		sortBy(1);
		List<String> second = rows();
		List<String> reversed = new ArrayList<>(byName);
		java.util.Collections.reverse(reversed);
		assertTrue(first + " " + second, (first.equals(byName) && second.equals(reversed)) || (first.equals(reversed) && second.equals(byName)));

		sortBy(2);
		List<Long> sizes = new ArrayList<>();
		for (String n : rows()) sizes.add(Long.parseLong(size(n)));
		List<Long> sorted = new ArrayList<>(sizes);
		java.util.Collections.sort(sorted);
		List<Long> down = new ArrayList<>(sorted);
		java.util.Collections.reverse(down);
		assertTrue(sizes.toString(), sizes.equals(sorted) || sizes.equals(down));

		// installed 1, 2 and 3 days ago (the app's own package dates from its build; the home
		// app's system package is not on this host)
		List<String> byDate = Arrays.asList("Calculator", "갤러리", "Memo", PhoneHost.LAUNCHER);
		List<String> oldest = new ArrayList<>(byDate);
		java.util.Collections.reverse(oldest);
		sortBy(0);
		List<String> d1 = rows();
		d1.remove("APK Manager");
		sortBy(0);
		List<String> d2 = rows();
		d2.remove("APK Manager");
		assertTrue(d1 + " " + d2, (d1.equals(byDate) && d2.equals(oldest)) || (d1.equals(oldest) && d2.equals(byDate)));
	}

	@Test
	public void searchFindsByNameAndByHangulInitialsAndHiddenCodesOpenTools() {
		openManager();
		shadowOf(m).clickMenuItem(4);
		EditText box = m.getActionBar().getCustomView().findViewById(R.id.editText1);
		box.setText("calc");
		assertEquals(Arrays.asList("Calculator"), rows());
		box.setText("ㄱㄹ");
		assertEquals(Arrays.asList("갤러리"), rows());
		box.setText("");
		assertEquals(5, rows().size());

		shadowOf(app).clearNextStartedActivities();
		box.setText("##123654##");
		assertEquals(StationAirlogActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		m.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(5, rows().size());
	}

	@Test
	public void appInfoShowsTheChosenAppAndClearsItsData() throws Exception {
		File data = new File("/data/data/" + MEMO + "/shared_prefs/notes.xml");
		FileUtils.writeStringToFile(data, "<map/>", "UTF-8");
		openManager();
		int pos = rows().indexOf("Memo");
		m.getListView().performItemClick(null, pos, pos);
		StationAppInfoActivity info = (StationAppInfoActivity) PhoneHost.openStartedActivities();
		assertEquals("Memo", ((TextView) info.findViewById(R.id.textViewAppTitle)).getText().toString());
		assertTrue(((TextView) info.findViewById(R.id.textViewAppVersion)).getText().toString().endsWith("1.1"));

		shadowOf(info).clickMenuItem(8); // clear data
		assertTrue(PhoneHost.await(() -> !data.exists(), 5000));
		assertTrue(installed(app, MEMO));
		assertTrue(device.commands().contains("EXEC:10:pm clear '" + MEMO + "' > /data/data/com.almero.app.apkmanager/files/clear_result.txt"));

		info.findViewById(R.id.button4).performClick(); // run
		assertEquals(new ComponentName(MEMO, MEMO + ".Main"), shadowOf(app).getNextStartedActivity().getComponent());
	}

	@Test
	public void backUpWithNoStorageTellsTheUserAndCopiesNothing() {
		openManager();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		longPress("Memo");
		shadowOf(dialog()).clickOnItem(0);
		PhoneHost.settle(300);
		assertEquals(m.getString(R.string.str_err_SD_NOT_EXIT_ERROR), ShadowToast.getTextOfLatestToast());
		assertEquals(0, BACKUP_DIR.list().length);
	}
}
