package com.almero.app.apkmanager.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;

import com.almero.app.apkmanager.PhoneTest;
import com.almero.app.apkmanager.R;
import com.almero.app.apkmanager.StationConfig;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowSystemProperties;

import stubs.PhoneHost;

/** The settings screen, its easy-update mode, and what its switches change in the background. */
public class StationNotiSetActivityTest extends PhoneTest {

	private static final String UPDATE_CHECK_ALARM = "com.almero.app.apkmanager.APKManagerReceiver.autoupdate";
	private static final String FIRMWARE_ALARM = "com.almero.app.apkmanager.action.SW_ALARM";

	private NotificationManager notifications;
	private Activity main;

	@Before
	public void phone() {
		// the phone runs firmware S0100; the server offers S0200 for its model
		ShadowSystemProperties.override("ro.product.baseband_ver_hidden", "S0100");
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80)
				.putExtra(BatteryManager.EXTRA_SCALE, 100));
		notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		UserFlow.wifi(app, true);
		UserFlow.launcherOnTop(app);
	}

	private Activity openSettings() {
		main = UserFlow.startAndAccept(app, server);
		Activity settings = UserFlow.tapMenu(main, R.string.str_entry_setting);
		assertTrue(settings instanceof StationNotiSetActivity);
		return settings;
	}

	/**
	 * The phone fires the daily update-check alarm; returns how many compared lists the check
	 * asked for, waiting long only where one is expected.
	 */
	private int updateCheckAlarm(boolean expected) {
		int before = UserFlow.count(server, "CWLE");
		app.sendBroadcast(new Intent(UPDATE_CHECK_ALARM));
		PhoneHost.await(() -> UserFlow.count(server, "CWLE") > before, expected ? 10000 : 1500);
		PhoneHost.settle(200);
		return UserFlow.count(server, "CWLE") - before;
	}

	private boolean posted(int id) {
		return shadowOf(notifications).getNotification(id) != null;
	}

	/** Picks the item the user reads as that text in the single-choice dialog the row opens, and confirms. */
	private void choose(Activity settings, int row, String text) {
		settings.findViewById(row).performClick();
		AlertDialog d = UserFlow.awaitDialog(1000);
		ListView list = d.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (text.equals(String.valueOf(list.getAdapter().getItem(i))))
				list.setItemChecked(i, true);
		UserFlow.press(d, AlertDialog.BUTTON_POSITIVE);
	}

	@Test
	public void noticeSwitchesAreKeptAndSteerTheUpdateCheck() {
		Activity settings = openSettings();
		Switch notices = (Switch) settings.findViewById(R.id.button_noti);
		assertTrue(notices.isChecked());

		notices.performClick();
		assertFalse(StationConfig.GetUpdateNoti(app));
		assertEquals("with notices off the alarm's check asks nothing", 0, updateCheckAlarm(false));
		assertFalse(posted(201));

		notices.performClick();
		assertTrue(PhoneHost.await(() -> posted(201) && posted(203), 10000));

		choose(settings, R.id.new_sw_noti, "Do not notify me");
		assertEquals(StationConfig.SW_NOTI_OFF, StationConfig.GetSWNoti(app));
		assertFalse("turning firmware notices off clears the firmware notice", posted(203));
		assertFalse(StationConfig.GetAutoUpdateSet(app));
		assertFalse("the switch shows automatic update off", ((Switch) settings.findViewById(R.id.button_auto)).isChecked());
		assertEquals(1, updateCheckAlarm(true));
		assertTrue(posted(201));
		assertFalse("the check posts no firmware notice while they are off", posted(203));

		// leaving and coming back shows what was chosen
		settings.finish();
		Activity again = UserFlow.tapMenu(main, R.string.str_entry_setting);
		assertTrue(((Switch) again.findViewById(R.id.button_noti)).isChecked());
		assertEquals(again.getString(R.string.str_setting_sw_noti_sub0),
				((TextView) again.findViewById(R.id.sw_noti_desc)).getText().toString());
	}

	@Test
	public void automaticUpdateDecidesWhetherTheFirmwareIsFetched() {
		Activity settings = openSettings();
		Switch auto = (Switch) settings.findViewById(R.id.button_auto);
		assertTrue(auto.isChecked());

		auto.performClick();
		assertFalse(StationConfig.GetAutoUpdateSet(app));
		app.sendBroadcast(new Intent(FIRMWARE_ALARM));
		PhoneHost.settle(1500);
		assertNull("the firmware alarm fetches nothing while automatic update is off",
				server.getDownloadsStarted().get("firmware"));

		auto.performClick();
		assertTrue(StationConfig.GetAutoUpdateSet(app));
		assertTrue("turned on, the firmware is fetched in the background",
				PhoneHost.await(() -> server.getDownloadsStarted().get("firmware") != null, 10000));
	}

	@Test
	public void mobileDataIsUsedOnlyOnceTheUserConfirmsIt() {
		Activity settings = openSettings();
		RadioButton wifiOnly = (RadioButton) settings.findViewById(R.id.button_net_set_wifi);
		RadioButton all = (RadioButton) settings.findViewById(R.id.button_net_set_all);
		assertTrue(wifiOnly.isChecked());
		UserFlow.wifi(app, false);
		assertEquals("Wi-Fi only: no check over mobile data", 0, updateCheckAlarm(false));

		// the user taps "all networks", then thinks better of it
		all.performClick();
		UserFlow.press(UserFlow.awaitDialog(1000), AlertDialog.BUTTON_NEGATIVE);
		assertTrue(wifiOnly.isChecked());
		assertFalse(all.isChecked());
		assertEquals(0, StationConfig.GetNetUse(app));
		assertEquals(0, updateCheckAlarm(false));

		all.performClick();
		UserFlow.press(UserFlow.awaitDialog(1000), AlertDialog.BUTTON_POSITIVE);
		assertTrue(all.isChecked());
		assertEquals(1, StationConfig.GetNetUse(app));
		assertEquals("confirmed, the check runs over mobile data", 1, updateCheckAlarm(true));
	}

	@Test
	public void withdrawingTheAgreementTellsTheServer() {
		Activity settings = openSettings();
		assertEquals("AGREE", server.getPersonalAgreements().values().iterator().next());

		// first the user cancels while the withdrawal is being sent: nothing reaches the server
		withdraw(settings);
		UserFlow.press(UserFlow.shownDialog(), AlertDialog.BUTTON_NEGATIVE);
		PhoneHost.settle(2500);
		assertEquals("AGREE", server.getPersonalAgreements().values().iterator().next());
		assertFalse(settings.isFinishing());

		withdraw(settings);
		assertTrue(PhoneHost.await(() -> "DISAGREE".equals(server.getPersonalAgreements().values().iterator().next()), 5000));
		assertTrue(PhoneHost.await(settings::isFinishing, 2000));
		assertEquals(0, StationConfig.GetStationUseConfirm(app));
		Intent home = shadowOf(app).getNextStartedActivity();
		assertTrue(home.hasCategory(Intent.CATEGORY_HOME));

		// the next start asks for the terms again
		UserFlow.launch(app);
		AlertDialog terms = UserFlow.awaitDialog(3000);
		assertNotNull(terms);
		assertEquals(app.getString(R.string.str_service_term_title), String.valueOf(shadowOf(terms).getTitle()));
	}

	/** Privacy row, "Disagree" in the terms, "OK" to withdraw: the sending dialog shows. */
	private void withdraw(Activity settings) {
		settings.findViewById(R.id.user_confirm_layout).performClick();
		UserFlow.press(UserFlow.awaitDialog(1000), AlertDialog.BUTTON_NEGATIVE);
		UserFlow.press(UserFlow.awaitDialog(1000), AlertDialog.BUTTON_POSITIVE);
		assertEquals(app.getString(R.string.str30_confirm_title_disagree), String.valueOf(shadowOf(UserFlow.shownDialog()).getTitle()));
	}

	@Test
	public void easyUpdateModeReadsTheLocalFirmwareVersionFirst() {
		// the phone's update settings open the easy-update screens by their names
		assertOpenToThePhone(EasyUPSettingActivity.class);
		assertOpenToThePhone(StationEasyUpActivity.class);
		app.startActivity(new Intent(app, EasyUPSettingActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		EasyUPSettingActivity easy = (EasyUPSettingActivity) PhoneHost.openStartedActivities();
		// a new user is asked for the terms first
		UserFlow.press(UserFlow.awaitDialog(1000), AlertDialog.BUTTON_POSITIVE);
		assertTrue(PhoneHost.await(() -> easy.findViewById(R.id.button_auto) != null, 3000));
		assertEquals("S0100", easy.mLocalPkgInfo.versionName);
		assertEquals("S0100", StationConfig.GetFirmwareVerName(app));
		assertTrue("then the server's version", PhoneHost.await(() -> easy.mServerPkgInfo != null, 5000));
		assertEquals("S0200", easy.mServerPkgInfo.versionName);
	}
}
