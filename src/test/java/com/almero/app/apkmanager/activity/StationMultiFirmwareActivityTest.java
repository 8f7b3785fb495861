package com.almero.app.apkmanager.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import com.almero.app.apkmanager.FirmwarePhoneTest;
import com.almero.app.apkmanager.R;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

import java.util.Collections;

/** The multi-firmware screen, which no code opens: opened by its class, as the manifest allows. */
public class StationMultiFirmwareActivityTest extends FirmwarePhoneTest {

	@Test
	public void newerFirmwareIsDownloadedVerifiedAndInstalledNow() throws Exception {
		startApp();
		assertOpenToThePhone(StationMultiFirmwareActivity.class);
		app.startActivity(new Intent(app, StationMultiFirmwareActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		Activity fw = open();
		assertTrue(await(() -> fw.findViewById(R.id.upgrade_version) != null
				&& ((TextView) fw.findViewById(R.id.upgrade_version)).getText().length() > 0, 10000));
		assertEquals(fw.getString(R.string.str_upgrade_new_version) + "S0200",
				((TextView) fw.findViewById(R.id.upgrade_version)).getText().toString());

		Button start = fw.findViewById(R.id.Button01);
		assertEquals(fw.getString(R.string.str_btn_start_upgrade), start.getText().toString());
		start.performClick();
		assertTrue(await(() -> !device.reboots().isEmpty(), 40000));
		assertEquals(Collections.singletonList("update"), device.updateRequests());
		assertTrue(FileUtils.contentEquals(CATALOG_FIRMWARE, STAGED_UPDATE));
	}
}
