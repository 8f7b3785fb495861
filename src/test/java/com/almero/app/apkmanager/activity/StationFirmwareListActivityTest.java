package com.almero.app.apkmanager.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.ListActivity;
import android.content.Intent;
import android.widget.ListAdapter;

import com.almero.app.apkmanager.FirmwarePhoneTest;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The firmware list from the server, opened as the hidden code ##987654## opens it. */
public class StationFirmwareListActivityTest extends FirmwarePhoneTest {

	private ListActivity openList() {
		app.startActivity(new Intent(Intent.ACTION_MAIN).setClass(app, StationFirmwareListActivity.class)
				.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		return (ListActivity) open();
	}

	@Test
	public void listShowsTheServersFirmwareOnceTheTermsAreAccepted() {
		// before the terms are accepted the app does not ask the server
		ShadowToast.reset();
		ListActivity before = openList();
		assertTrue(await(() -> ShadowToast.getLatestToast() != null, 10000));
		assertEquals(0, before.getListAdapter().getCount());
		assertFalse(server.getRequests().contains("GFWL"));

		startApp();
		ListActivity list = openList();
		assertTrue(await(() -> list.getListAdapter().getCount() > 0, 10000));
		ListAdapter a = list.getListAdapter();
		assertEquals(1, a.getCount());
		String line = a.getItem(0).toString();
		assertTrue(line, line.startsWith("com.almero.firmware.bin.robolectric (Software update)\nver : S0200 [200]"));
		assertTrue(line, line.contains("\nid : firmware"));
	}
}
