package com.almero.app.apkmanager;

import static com.almero.app.apkmanager.StoreUser.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;

import com.almero.app.apkmanager.database.DBInfo;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.security.Permission;
import java.util.Collections;

import stubs.PhoneHost;

/** The terms at the first start, the main menu with the server's counts and notices, the self-update. */
public class APKMainActivityTest extends PhoneTest {

	private String notice;

	@Before
	public void phone() {
		wifi(app, true);
		storage();
		firmware("S0100");
		notice = app.getString(R.string.str_d_server_noti_title);
	}

	private AlertDialog acceptTerms() {
		AlertDialog terms = awaitDialog(app.getString(R.string.str_service_term_title), 3000);
		assertNotNull("the terms show at the first start", terms);
		tap(terms, DialogInterface.BUTTON_POSITIVE);
		return terms;
	}

	/** The self-update question: titled "Notice" alone (the server's notices carry "(n/m)"). */
	private AlertDialog awaitSelfUpdate() {
		PhoneHost.await(() -> notice.equals(title(dialog())), 5000);
		return notice.equals(title(dialog())) ? dialog() : null;
	}

	private long count(String cmd) {
		return server.getRequests().stream().filter(cmd::equals).count();
	}

	@Test
	public void refusedTermsComeBackAndTheAgreementReachesTheServer() {
		long agreements = count("GPIF");
		Activity first = launch(app);
		AlertDialog terms = awaitDialog(app.getString(R.string.str_service_term_title), 3000);
		tap(terms, DialogInterface.BUTTON_NEGATIVE);
		assertTrue("refusing closes the app", first.isFinishing());
		PhoneHost.settle(300);
		assertEquals("nothing is sent on refusal", agreements, count("GPIF"));
		assertEquals(0, StationConfig.GetStationUseConfirm(app));

		launch(app);
		acceptTerms();
		PhoneHost.await(() -> StationConfig.GetStationUseConfirm(app) == 2, 5000);
		assertEquals(agreements + 1, count("GPIF"));
		assertEquals(Collections.singleton("AGREE"), new java.util.HashSet<>(server.getPersonalAgreements().values()));
		assertNotNull("after the terms the start goes on to the server (self-update question)", awaitSelfUpdate());
	}

	@Test
	public void menuShowsTheServersCountsAndNoticesPageAndHideForTheDay() {
		installed(app, MEMO, 1);	// an older memo: the catalog's 2 is an update; calc is new
		Activity a = launch(app);
		acceptTerms();
		tap(awaitSelfUpdate(), DialogInterface.BUTTON_NEGATIVE);

		// two current notices (the third has expired); next and previous wrap around
		AlertDialog n = awaitDialog(notice + " (1/2)", 5000);
		assertNotNull("the server's notices show", n);
		n.findViewById(R.id.LinearLayout_Right).performClick();
		n = awaitDialog(notice + " (2/2)", 3000);
		assertNotNull(n);
		n.findViewById(R.id.LinearLayout_Right).performClick();
		assertNotNull(awaitDialog(notice + " (1/2)", 3000));
		dialog().findViewById(R.id.LinearLayout_Left).performClick();
		n = awaitDialog(notice + " (2/2)", 3000);
		assertNotNull(n);
		n.findViewById(R.id.server_noti_enable_check_box).performClick();	// "not today"
		tap(n, DialogInterface.BUTTON_NEGATIVE);

		ListView menu = a.findViewById(R.id.mainListView);
		String newApps = app.getString(R.string.str_new_updateandnew);
		PhoneHost.await(() -> items(menu.getAdapter()).contains(newApps), 5000);
		assertEquals(newApps, menu.getAdapter().getItem(1));
		assertTrue(((ApkManager) app).bEnableNewApp);
		View row = menu.getAdapter().getView(1, null, menu);
		assertEquals("the new-apps entry is marked", View.VISIBLE, row.findViewById(R.id.mainListImageView1).getVisibility());
		View sw = menu.getAdapter().getView(0, null, menu);
		assertEquals("the firmware entry is marked", View.VISIBLE, sw.findViewById(R.id.mainListImageView1).getVisibility());

		long notices = count("GMSG");
		launch(app);
		tap(awaitSelfUpdate(), DialogInterface.BUTTON_NEGATIVE);
		PhoneHost.await(() -> count("CWLE") >= 2, 5000);
		assertEquals("no notices again today", notices, count("GMSG"));
	}

	@Test
	public void withoutWifiOrDataUseOnlyTheMessageShowsAndNothingIsSent() {
		Activity first = launch(app);
		acceptTerms();
		PhoneHost.await(() -> StationConfig.GetStationUseConfirm(app) == 2, 5000);
		tap(awaitSelfUpdate(), DialogInterface.BUTTON_NEGATIVE);
		PhoneHost.settle(500);
		first.finish();

		wifi(app, false);	// mobile data only, and the default network use does not allow it
		int sent = server.getRequests().size();
		Activity a = launch(app);
		PhoneHost.await(() -> app.getString(R.string.str_d_wifi_not_connect).equals(ShadowToast.getTextOfLatestToast()), 3000);
		assertEquals(app.getString(R.string.str_d_wifi_not_connect), ShadowToast.getTextOfLatestToast());
		PhoneHost.settle(500);
		assertEquals("no request without a usable network", sent, server.getRequests().size());
		assertFalse(items(((ListView) a.findViewById(R.id.mainListView)).getAdapter())
				.contains(app.getString(R.string.str_new_updateandnew)));
	}

	@Test
	public void selfUpdateAsksDownloadsWithProgressAndInstallsThroughThePhone() {
		Integer done = server.getDownloadsCompleted().get("station");
		launch(app);
		acceptTerms();
		AlertDialog ask = awaitSelfUpdate();
		NoExit guard = new NoExit();
		SecurityManager before = System.getSecurityManager();
		System.setSecurityManager(guard);
		AlertDialog progress;
		long[] downloaded = { 0 };
		try {
			tap(ask, DialogInterface.BUTTON_POSITIVE);
			progress = awaitDialog(app.getString(R.string.str_d_skystation_update_title), 3000);
			assertNotNull("the download shows its progress", progress);
			until(() -> {
				DBInfo r = row(app, SELF);
				if (r != null && r.state == 110)
					downloaded[0] = r.currentbyte;
				return guard.exits > 0;
			}, 10000);
		} finally {
			System.setSecurityManager(before);
		}
		assertEquals(done == null ? 1 : done + 1, (int) server.getDownloadsCompleted().get("station"));
		assertTrue(device.commands().stream().anyMatch(c -> c.contains("pm install -r")));
		assertEquals("the phone has the new version", 2, packageInfo(app, SELF).versionCode);
		assertEquals("the app ends itself to be started anew", 1, guard.exits);
		assertEquals("the whole package came down", packageSize(), downloaded[0]);
	}

	@Test
	public void cancellingTheSelfUpdateRemovesItsDownload() {
		Integer done = server.getDownloadsCompleted().get("station");
		launch(app);
		acceptTerms();
		tap(awaitSelfUpdate(), DialogInterface.BUTTON_POSITIVE);
		DBInfo queued = row(app, SELF);
		assertNotNull("the download is queued", queued);
		AlertDialog progress = dialog();
		tap(progress, DialogInterface.BUTTON_NEGATIVE);
		PhoneHost.await(() -> row(app, SELF) == null, 5000);
		assertNull("cancel removes the download", row(app, SELF));
		assertEquals(done, server.getDownloadsCompleted().get("station"));
		assertNotNull("the start goes on with the notices", awaitDialog(notice + " (", 5000));
	}

	private long packageSize() {
		return new java.io.File(System.getProperty("stubs.apks", "target/stubs-apks"), "station.apk").length();
	}

	/** The app ends its process after installing its own update; here the exit is only counted. */
	private static final class NoExit extends SecurityManager {
		volatile int exits;

		@Override
		public void checkPermission(Permission perm) {
		}

		@Override
		public void checkPermission(Permission perm, Object context) {
		}

		@Override
		public void checkExit(int status) {
			exits++;
			throw new SecurityException("exit " + status);
		}
	}
}
