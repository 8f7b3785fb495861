package com.almero.app.apkmanager.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.almero.app.apkmanager.FirstStart;
import com.almero.app.apkmanager.PhoneTest;
import com.almero.app.apkmanager.R;
import com.almero.app.apkmanager.StationConfig;
import com.almero.app.apkmanager.service.AirlogService;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;

import stubs.PhoneHost;

/** Codes typed into the hidden dial screen, and the tools they open. */
public class HiddenMenuTest extends PhoneTest {

	@Before
	public void firstStart() {
		FirstStart.agree(app);
	}

	/** The dial screen as the phone's dialer opens it: its exported MAIN entry. */
	private Activity dialScreen() {
		Intent i = new Intent(Intent.ACTION_MAIN);
		i.setClassName(app.getPackageName(), StationDialHiddenMenuActivity.class.getName());
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		app.startActivity(i);
		Activity a = PhoneHost.openStartedActivities();
		assertTrue(a instanceof StationDialHiddenMenuActivity);
		return a;
	}

	/** Types the code key by key and returns the screen it opened, or null. */
	private Activity type(Activity dial, String code) {
		EditText box = dial.findViewById(R.id.hidden_txt);
		box.setText("");
		for (char c : code.toCharArray())
			box.append(String.valueOf(c));
		PhoneHost.settle(100);
		return PhoneHost.openStartedActivities();
	}

	private static String dialogMessage() {
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(d != null && d.isShowing());
		return shadowOf(d).getMessage().toString();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void idsCodeShowsTheSerial() {
		Activity dial = dialScreen();
		assertNull(type(dial, "##1122##"));
		assertTrue(dialogMessage(), dialogMessage().contains("SN :[" + device.getSerial() + "]"));
	}

	@Test
	public void updateLogCodeShowsAndCopiesTheLog() throws Exception {
		File log = new File(app.getFilesDir(), "UpdateLog.log");
		FileUtils.writeStringToFile(log, "S0100 -> S0200 OK", StandardCharsets.UTF_8);
		Activity dial = dialScreen();
		type(dial, "##999888##");
		assertTrue(dialogMessage().contains("S0100 -> S0200 OK"));
		AlertDialog logDialog = (AlertDialog) ShadowDialog.getLatestDialog();

		File copy = new File("/sdcard/UpdateLog.log");
		FileUtils.deleteQuietly(copy);
		logDialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		PhoneHost.settle(100);
		assertEquals("S0100 -> S0200 OK", FileUtils.readFileToString(copy, StandardCharsets.UTF_8));
		FileUtils.deleteQuietly(copy);
	}

	@Test
	public void updateLogCodeWithoutALogSaysSo() {
		FileUtils.deleteQuietly(new File(app.getFilesDir(), "UpdateLog.log"));
		type(dialScreen(), "##999888##");
		assertEquals("no File", dialogMessage());
	}

	@Test
	public void wrongCodeOpensNothing() {
		Activity dial = dialScreen();
		android.app.Dialog before = ShadowDialog.getLatestDialog();
		assertNull(type(dial, "##1123##"));
		assertSame(before, ShadowDialog.getLatestDialog());
	}

	@Test
	public void alarmTestCodeShowsTheScheduleBand() {
		long day = 24L * 60 * 60 * 1000;
		StationConfig.setFirstStartTime(app, System.currentTimeMillis() - 10 * day);
		StationConfig.SetLastAutoUpgradeTime(app, System.currentTimeMillis() - 2 * day);
		FirstStart.wifi(app, false);
		Activity a = type(dialScreen(), "##123548##");
		assertTrue(a instanceof StationAlarmTestActivity);
		assertTrue(text(a, R.id.alarmsch), text(a, R.id.alarmsch).contains("24시간 ~ 3개월(90일)"));
		assertTrue(text(a, R.id.alarmsch).contains("1주 미만"));

		// Refresh after the last check has aged past a week: an upgrade is due
		StationConfig.SetLastAutoUpgradeTime(app, System.currentTimeMillis() - 8 * day);
		a.findViewById(R.id.button3).performClick();
		assertTrue(text(a, R.id.alarmsch).contains("1주 이상"));
		assertEquals("24시간 이내 에 자동 업그레이드 스케줄이  설정 됩니다", text(a, R.id.nextup));
	}

	@Test
	public void airLogCodeOpensTheAirLogToolsThatSwitchAndSend() {
		StationConfig.SetAirLogFeature(app, 0);
		Activity a = type(dialScreen(), "##123654##");
		assertTrue(a instanceof StationAirlogActivity);
		assertTrue(text(a, R.id.textView1).endsWith("비 활성화"));

		a.findViewById(R.id.button1).performClick();
		assertTrue(PhoneHost.await(() -> text(a, R.id.textView1).endsWith(" 활성화")
				&& !text(a, R.id.textView1).contains("비"), 10000));
		assertEquals(3600000L, StationConfig.GetAirLogFeature(app));

		a.findViewById(R.id.button2).performClick();
		assertTrue(PhoneHost.await(() -> !server.getAirLogs().isEmpty(), 30000));
	}

	@Test
	public void firmwareListCodeListsTheServersFirmware() {
		Activity a = type(dialScreen(), "##987654##");
		assertTrue(a instanceof StationFirmwareListActivity);
		ListView list = ((StationFirmwareListActivity) a).getListView();
		assertTrue(PhoneHost.await(() -> list.getAdapter().getCount() > 0, 10000));
		String line = list.getAdapter().getItem(0).toString();
		assertTrue(line, line.startsWith("com.almero.firmware.bin.robolectric") && line.contains("S0200"));
	}
}
