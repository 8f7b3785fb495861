package com.almero.app.apkmanager.activity;

import static com.almero.app.apkmanager.StoreUser.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.almero.app.apkmanager.PhoneTest;
import com.almero.app.apkmanager.R;
import com.almero.app.apkmanager.StationConfig;
import com.almero.app.apkmanager.ui.StationNewandUpListAdapter;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.List;

import stubs.PhoneHost;

/** The new and updatable apps, opened from the main menu; their detail, download, install and cancel. */
public class StationNewAndUpdateActivityTest extends PhoneTest {

	@Before
	public void phone() {
		wifi(app, true);
		storage();
		firmware("S0100");
		installed(app, MEMO, 1);	// memo 1 on the phone: the catalog's memo 2 is its update; calc is new
	}

	/** From the app's start: terms, no self-update, notices closed, then the menu's new-apps entry. */
	private StationNewAndUpdateActivity open() {
		Activity main = launch(app);
		tap(awaitDialog(app.getString(R.string.str_service_term_title), 3000), DialogInterface.BUTTON_POSITIVE);
		String notice = app.getString(R.string.str_d_server_noti_title);
		PhoneHost.await(() -> notice.equals(title(dialog())), 5000);
		tap(dialog(), DialogInterface.BUTTON_NEGATIVE);
		AlertDialog notices = awaitDialog(notice + " (", 5000);
		if (notices != null)
			tap(notices, DialogInterface.BUTTON_NEGATIVE);
		ListView menu = main.findViewById(R.id.mainListView);
		String entry = app.getString(R.string.str_new_updateandnew);
		PhoneHost.await(() -> items(menu.getAdapter()).contains(entry), 5000);
		int pos = items(menu.getAdapter()).indexOf(entry);
		menu.performItemClick(menu.getAdapter().getView(pos, null, menu), pos, pos);
		Activity a = PhoneHost.openStartedActivities();
		assertTrue(a instanceof StationNewAndUpdateActivity);
		StationNewAndUpdateActivity list = (StationNewAndUpdateActivity) a;
		PhoneHost.await(() -> names(list).size() == 3, 5000);
		return list;
	}

	private static List<String> names(StationNewAndUpdateActivity a) {
		List<String> l = new ArrayList<String>();
		StationNewandUpListAdapter ad = (StationNewandUpListAdapter) a.getListAdapter();
		for (int i = 0; ad != null && i < ad.getCount(); i++)
			l.add(ad.getItem(i).getName());
		return l;
	}

	private static void tapButton(StationNewAndUpdateActivity a, String name) {
		int pos = names(a).indexOf(name);
		View row = a.getListAdapter().getView(pos, null, a.getListView());
		row.findViewById(R.id.imageItemActionButton).performClick();
	}

	@Test
	public void listsByCategoryShowsDetailAndInstallsOneThenTheRest() {
		StationNewAndUpdateActivity a = open();
		assertEquals("updates first, then new apps, then data", java.util.Arrays.asList("Memo", "Calculator", "Map data"), names(a));
		StationNewandUpListAdapter ad = (StationNewandUpListAdapter) a.getListAdapter();
		PhoneHost.await(() -> ad.getItem(0).getIcon() != null && ad.getItem(1).getIcon() != null, 5000);
		assertNotNull("icons come from the server", ad.getItem(1).getIcon());

		// the detail
		a.getListView().performItemClick(ad.getView(1, null, a.getListView()), 1, 1);
		Activity detail = PhoneHost.openStartedActivities();
		assertTrue(detail instanceof StationAppView);
		assertEquals("Calculator", ((TextView) detail.findViewById(R.id.textViewAppTitle)).getText().toString());
		assertTrue(((TextView) detail.findViewById(R.id.textViewAppVersion)).getText().toString().endsWith("2.0"));
		assertTrue("the app page is fetched over HTTPS", Shadows.shadowOf((android.webkit.WebView) detail.findViewById(R.id.appView)).getLastLoadedUrl().startsWith("https://"));
		detail.finish();

		// one
		tapButton(a, "Calculator");
		until(() -> packageInfo(app, CALC) != null, 10000);
		assertEquals(3, packageInfo(app, CALC).versionCode);
		until(() -> !names(a).contains("Calculator"), 5000);
		assertFalse("an installed app leaves the list", names(a).contains("Calculator"));

		// the rest, with the "all" action once the screen shows no download running
		String all = app.getString(R.string.str_btn_allapp);
		until(() -> all.equals(((TextView) a.findViewById(R.id.downAllButton)).getText().toString()), 5000);
		Shadows.shadowOf(a).clickMenuItem(7);
		until(() -> packageInfo(app, MEMO).versionCode == 2, 10000);
		assertEquals("the update is installed", 2, packageInfo(app, MEMO).versionCode);
		until(() -> !names(a).contains("Memo"), 5000);
		assertFalse(names(a).contains("Memo"));
	}

	@Test
	public void tappingADownloadAgainCancelsIt() {
		StationNewAndUpdateActivity a = open();
		Integer started = server.getDownloadsStarted().get("calc");
		tapButton(a, "Calculator");
		assertNotNull("the download is queued", row(app, CALC));
		tapButton(a, "Calculator");	// its button now cancels
		until(() -> row(app, CALC) == null, 5000);
		assertNull("cancel removes the download", row(app, CALC));
		PhoneHost.settle(300);
		assertEquals(started, server.getDownloadsStarted().get("calc"));
		assertNull(packageInfo(app, CALC));
	}
}
