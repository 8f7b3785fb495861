package com.almero.app.apkmanager.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.almero.app.apkmanager.FirmwarePhoneTest;
import com.almero.app.apkmanager.R;

import org.junit.Test;

import java.util.List;
import java.util.Map;

/** The firmware result report, with the system MD5 check, once the phone has restarted. */
public class FirmwareReportTest extends FirmwarePhoneTest {

	@Test
	public void updatedPhoneReportsItsResultAfterTheRestart() {
		int reported = server.getUpgradeReports().size();
		Activity fw = tapMenu(startApp(), R.string.str_entry_sw);
		assertTrue(await(() -> fw.findViewById(R.id.Button01) != null
				&& fw.getString(R.string.str_btn_start_upgrade).equals(((android.widget.Button) fw.findViewById(R.id.Button01)).getText().toString()), 10000));
		fw.findViewById(R.id.Button01).performClick();
		assertTrue(await(() -> !device.reboots().isEmpty(), 40000));
		assertEquals("0", device.getUaResult());
		assertTrue(server.getUpgradeReports().size() == reported);

		// restarted with the new system, the app's update alarm reports the result
		app.sendBroadcast(new Intent(StationReceiver.ACTION_SW_ALARM).setClass(app, StationReceiver.class));
		assertTrue(await(() -> server.getUpgradeReports().size() > reported, 20000));
		List<Map<String, String>> reports = server.getUpgradeReports();
		Map<String, String> report = reports.get(reports.size() - 1);
		assertEquals(PHONE_VERSION, report.get("FRV"));
		assertEquals("S0200", report.get("TOV"));
		assertEquals("TMOK", report.get("URS"));
		assertTrue(device.commands().contains("VERIFY_CHECK_SYSTEM:/system"));
	}
}
