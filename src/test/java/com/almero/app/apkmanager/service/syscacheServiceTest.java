package com.almero.app.apkmanager.service;

import static com.almero.app.apkmanager.activity.PhoneApps.*;
import static org.junit.Assert.*;

import android.content.Intent;

import com.almero.app.apkmanager.PhoneTest;
import com.almero.app.apkmanager.StationBroadCast;
import com.almero.app.apkmanager.protocol.protocolPkgInfo;
import com.almero.app.apkmanager.util.stationlistUtil;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import stubs.PhoneHost;

/** The installed-list cache follows the phone's package broadcasts. */
public class syscacheServiceTest extends PhoneTest {

	@Before
	public void phoneWithMemo() throws Exception {
		freshPhone();
		pmInstall(device, "memo");
		installedDaysAgo(app, MEMO, 3);
	}

	private List<String> cached() {
		List<String> l = new ArrayList<>();
		List<protocolPkgInfo> list = new stationlistUtil(app).getlistfromxml(CACHE.getPath());
		if (list != null) for (protocolPkgInfo p : list) l.add(p.packageName);
		return l;
	}

	/** The app manager's installed list makes the cache. */
	private void listInstalledApps() {
		app.startActivity(new Intent(StationBroadCast.INTENT_ACTION_MANAGER).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		PhoneHost.openStartedActivities();
		assertTrue(PhoneHost.await(() -> cached().contains(MEMO), 5000));
	}

	@Test
	public void cacheFollowsInstallAndUninstall() {
		listInstalledApps();
		pmInstall(device, "calc");
		assertTrue(PhoneHost.await(() -> cached().contains(CALC), 5000));
		assertEquals("SKY", device.handle("EXEC:pm uninstall '" + MEMO + "'"));
		assertTrue(PhoneHost.await(() -> !cached().contains(MEMO), 5000));
		assertTrue(cached().contains(CALC));
	}

	/** An update's removed/added pair is skipped; its replaced broadcast keeps one entry. */
	@Test
	public void updateKeepsOneEntry() {
		listInstalledApps();
		int before = cached().size();
		pmInstall(device, "memo");
		PhoneHost.settle(1000);
		assertEquals(before, cached().size());
		assertEquals(1, cached().stream().filter(MEMO::equals).count());
	}
}
