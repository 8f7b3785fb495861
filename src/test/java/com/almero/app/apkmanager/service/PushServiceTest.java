package com.almero.app.apkmanager.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import com.almero.app.apkmanager.FirstStart;
import com.almero.app.apkmanager.PhoneTest;
import com.almero.app.apkmanager.StationBroadCast;
import com.almero.app.apkmanager.StationConfig;
import com.almero.app.apkmanager.StationProtocolControl;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Collections;
import java.util.function.BooleanSupplier;

import stubs.PhoneHost;

/** A push command queued on the server for this phone, fetched on the push broadcast and acted on. */
public class PushServiceTest extends PhoneTest {

	@Before
	public void firstStart() {
		FirstStart.agree(app);
	}

	/** The push agent's broadcast with the server's magic; returns once the phone fetched the command. */
	private void push(String device, String command) {
		String magic = server.queuePush(device, command);
		Intent i = new Intent(StationBroadCast.INTENT_ACTION_C2DM_RESULT);
		i.putExtra(StationReceiver.EXTRA_C2DM_MESSAGE, magic);
		app.sendBroadcast(i);
		assertTrue("push not fetched", PhoneHost.await(() -> server.getRequests().contains("GC2D")
				&& server.getPendingPush().stream().noneMatch(p -> p[1].equals(magic)), 30000));
	}

	private void push(String command) {
		push(device.getSerial(), command);
	}

	private int count(String request) {
		return Collections.frequency(server.getRequests(), request);
	}

	private boolean airlogAlarmAfter(long ms) {
		ShadowAlarmManager am = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		for (ShadowAlarmManager.ScheduledAlarm a : am.getScheduledAlarms())
			if (a.operation != null && StationReceiver.ACTION_AIRLOG_ALARM.equals(shadowOf(a.operation).getSavedIntent().getAction())
					&& a.triggerAtTime > System.currentTimeMillis() + ms)
				return true;
		return false;
	}

	private void await(BooleanSupplier done) {
		assertTrue(PhoneHost.await(done, 15000));
	}

	@Test
	public void checkNowRunsTheUpdateCheck() {
		int lists = count("CWLE");
		push("STATION_NOTI_CHECK");
		await(() -> count("CWLE") > lists);
	}

	/** The upgrade pass (StationService 1001, its own job) starts at once and asks the server for the firmware. */
	@Test
	public void upgradeNowStartsTheUpgradePass() {
		Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
		battery.putExtra("level", 80);
		battery.putExtra("scale", 100);
		app.sendStickyBroadcast(battery);
		int details = count("GPDI");
		push("AUTO_UPGRADE_NOW");
		await(() -> count("GPDI") > details);
	}

	@Test
	public void sizeLimitCommandsSetTheFirmwareLimit() {
		push("MAX_3GNET_LIMITSIZE_CHANGE:50");
		await(() -> StationConfig.getFirmwareUpdateLimitSize(app) == 50L * 1024 * 1024);
		StationConfig.SetLastAutoUpgradeTime(app, 1000);
		push("NO_LIMIT_AUTO_UPGRADE");
		await(() -> StationConfig.getFirmwareUpdateLimitSize(app) == 10737418240L
				&& StationConfig.GetLastAutoUpgradeTime(app) == 0);
	}

	@Test
	public void rankingCommandUploadsTheInstalledList() {
		int lists = count("CWLE");
		push("GET_APP_RANKING");
		await(() -> count("CWLE") > lists);
	}

	@Test
	public void linkForThisPhoneConfirmsTheRemoteControlLink() {
		device.setAccount("owner@example.com");
		assertEquals(0, StationProtocolControl.setCertusUserInfoAgree(app, "AGREE").result);
		push("LINK:" + StationProtocolControl.getC2DMRegID(app));
		await(() -> "AGREE+LINK".equals(server.getCertusAgreements().get("owner@example.com")));
	}

	@Test
	public void linkForAnotherPhoneIsIgnored() {
		device.setAccount("owner@example.com");
		StationProtocolControl.setCertusUserInfoAgree(app, "AGREE");
		push("LINK:robolectric.OTHER0000001");
		PhoneHost.settle(1000);
		assertEquals("AGREE", server.getCertusAgreements().get("owner@example.com"));
	}

	@Test
	public void settingsCommandSwitchesTheAutoUpgradeTest() {
		push("SET_CFG:AUTO_SW_TEST=ON");
		await(() -> "1".equals(device.getAutoTest()));
		push("SET_CFG:AUTO_SW_TEST=OFF");
		await(() -> "0".equals(device.getAutoTest()) && "0".equals(device.getEfsInit()));
	}

	@Test
	public void commandForAnotherPhoneIsNotFetched() {
		push(device.getSerial(), "MAX_3GNET_LIMITSIZE_CHANGE:50");
		await(() -> StationConfig.getFirmwareUpdateLimitSize(app) == 50L * 1024 * 1024);
		String magic = server.queuePush("VS9999999999", "MAX_3GNET_LIMITSIZE_CHANGE:70");
		Intent i = new Intent(StationBroadCast.INTENT_ACTION_C2DM_RESULT);
		i.putExtra(StationReceiver.EXTRA_C2DM_MESSAGE, magic);
		int fetches = count("GC2D");
		app.sendBroadcast(i);
		await(() -> count("GC2D") > fetches);
		PhoneHost.settle(500);
		assertEquals(1, server.getPendingPush().size());
		assertEquals(50L * 1024 * 1024, StationConfig.getFirmwareUpdateLimitSize(app));
	}

	@Test
	public void airLogCommandsSwitchTheCollectionAndSend() {
		StationConfig.SetAirLogFeature(app, 0);
		push("AIRLOG_ON:30");
		// AirlogService ran and set its alarm for the push's period
		assertTrue(PhoneHost.await(() -> StationConfig.GetAirLogFeature(app) == 30 * 60 * 1000L
				&& airlogAlarmAfter(29 * 60 * 1000L), 40000));
		assertTrue(StationConfig.GetAirlogPushOn(app));
		push("AIRLOG_OFF");
		await(() -> StationConfig.GetAirLogFeature(app) == 0 && !StationConfig.GetAirlogPushOn(app));

		int before = server.getAirLogs().size();
		push("AIRLOG_SEND");
		assertTrue(PhoneHost.await(() -> server.getAirLogs().size() > before, 40000));
		assertEquals(0, StationConfig.GetAirLogFeature(app));
	}

	@Test
	public void airLogOffLeavesTheUsersOwnSwitchAndBadPeriodsAreIgnored() {
		StationConfig.SetAirLogFeature(app, 3600000);
		push("AIRLOG_OFF");
		push("AIRLOG_ON:0");
		push("AIRLOG_ON:half");
		PhoneHost.settle(500);
		assertEquals(3600000, StationConfig.GetAirLogFeature(app));
		assertFalse(StationConfig.GetAirlogPushOn(app));
	}
}
