package com.almero.app.apkmanager.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import com.almero.app.apkmanager.FirstStart;
import com.almero.app.apkmanager.PhoneTest;
import com.almero.app.apkmanager.StationConfig;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import stubs.PhoneHost;

/** The air-log pass on its alarm collects the phone's logs, uploads them and the server keeps them. */
public class AirlogServiceTest extends PhoneTest {

	@Before
	public void firstStart() {
		FirstStart.agree(app);
	}

	private ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	private boolean airlogAlarmSet() {
		for (ShadowAlarmManager.ScheduledAlarm a : alarms().getScheduledAlarms())
			if (a.operation != null && StationReceiver.ACTION_AIRLOG_ALARM.equals(shadowOf(a.operation).getSavedIntent().getAction()))
				return true;
		return false;
	}

	private static List<String> entries(File zip) throws Exception {
		List<String> names = new ArrayList<String>();
		try (ZipFile z = new ZipFile(zip)) {
			for (ZipEntry e : java.util.Collections.list(z.entries()))
				names.add(e.getName());
		}
		return names;
	}

	@Test
	public void alarmPassUploadsTheLogsAndSetsTheNextAlarm() throws Exception {
		File crash = new File("/data/anr/traces_" + System.nanoTime() + ".txt");
		FileUtils.writeStringToFile(crash, "ANR in com.example", StandardCharsets.UTF_8);
		crash.deleteOnExit();
		new File(crash.getPath().replace(".txt", "_pps.txt")).deleteOnExit();
		StationConfig.SetAirLogFeature(app, AirlogService.AIRLOG_TIME);

		int sent = server.getAirLogs().size();
		app.sendBroadcast(new Intent(StationReceiver.ACTION_AIRLOG_ALARM));
		assertTrue(PhoneHost.await(() -> server.getAirLogs().size() > sent && airlogAlarmSet(), 30000));

		String name = crash.getName();
		assertTrue(entries(server.getAirLogs().get(sent)).stream().anyMatch(e -> e.endsWith("anr/" + name)));
		assertFalse("the log is marked sent", crash.exists());
		assertTrue(server.getRequests().contains("GSAL AART"));
	}

	@Test
	public void passSetToDeleteEmptiesTheLogFolderOnceSent() {
		StationConfig.SetAirLogFeature(app, AirlogService.AIRLOG_TIME);
		StationConfig.SetAirlogDelete(app, true);
		int sent = server.getAirLogs().size();
		app.sendBroadcast(new Intent(StationReceiver.ACTION_AIRLOG_ALARM));
		assertTrue(PhoneHost.await(() -> server.getAirLogs().size() > sent, 30000));
		assertTrue(PhoneHost.await(() -> new File("/storage/sdcard0/skylog").list().length == 0, 5000));
	}

	@Test
	public void passSwitchedOffCancelsTheAlarmAndSendsNothing() {
		StationConfig.SetAirLogFeature(app, AirlogService.AIRLOG_TIME);
		app.sendBroadcast(new Intent(StationReceiver.ACTION_AIRLOG_ALARM));
		assertTrue(PhoneHost.await(this::airlogAlarmSet, 30000));
		int sent = server.getAirLogs().size();

		StationConfig.SetAirLogFeature(app, 0);
		PhoneHost.fireAlarmsDueBy(System.currentTimeMillis() + AirlogService.AIRLOG_TIME + 1000);
		assertTrue(PhoneHost.await(() -> !airlogAlarmSet(), 15000));
		assertEquals(sent, server.getAirLogs().size());
	}

	@Test
	public void secondPassWithinHalfAMinuteSendsNothing() {
		StationConfig.SetAirLogFeature(app, AirlogService.AIRLOG_TIME);
		app.sendBroadcast(new Intent(StationReceiver.ACTION_AIRLOG_ALARM));
		int before = server.getAirLogs().size();
		assertTrue(PhoneHost.await(() -> server.getAirLogs().size() > before, 30000));
		int sent = server.getAirLogs().size();

		PhoneHost.fireAlarmsDueBy(System.currentTimeMillis() + AirlogService.AIRLOG_TIME + 1000);
		PhoneHost.settle(3000);
		assertEquals(sent, server.getAirLogs().size());
	}
}
