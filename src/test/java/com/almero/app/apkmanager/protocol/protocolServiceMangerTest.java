package com.almero.app.apkmanager.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;

import com.almero.app.apkmanager.ApkManager;
import com.almero.app.apkmanager.PhoneTest;
import com.almero.app.apkmanager.StationConfig;
import com.almero.app.apkmanager.StationError;
import com.almero.app.apkmanager.StationProtocolControl;
import com.almero.app.apkmanager.StationThreadInfo;
import com.almero.app.apkmanager.database.DBControl;
import com.almero.app.apkmanager.database.DBInfo;
import com.almero.app.apkmanager.file.APKFileControl;
import com.almero.app.apkmanager.file.APKFileUtils;
import com.almero.app.apkmanager.type.ProtocolType;
import com.almero.app.apkmanager.util.MD5Sum;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.PhoneHost;

/**
 * The store protocol as the app's callers use it (StationThreadInfo, StationProtocolControl and
 * StationService's download thread over protocolServiceManger), against the store server and the
 * phone's privileged service of stubs/.
 */
public class protocolServiceMangerTest extends PhoneTest {

	@Before
	public void newProcess() throws Exception {
		// protocolServiceManger keeps the server's permission for the life of the app's process
		Field permit = protocolServiceManger.class.getDeclaredField("nprotocolServicEnable");
		permit.setAccessible(true);
		permit.setBoolean(null, false);
		StationConfig.SetStationUseConfirm(app, 1);	// the terms accepted at the first start
		wifi(true);
		// 4 GB free on the phone's data partition
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000000, 1000000, 1000000);
		// the phone's firmware, older than the catalog's S0200 for this model
		ShadowSystemProperties.override("ro.product.baseband_ver_hidden", "S0100");
	}

	/** The main menu's counts: the compared list parsed into the categories StationThreadInfo counts. */
	@Test
	public void entryInfoCountsTheServersCategoriesAgainstTheInstalledApps() {
		install("com.almero.sample.calc", 1, "1.0");	// catalog has 3: an update
		install("com.almero.sample.memo", 2, "1.1");	// catalog has 2: nothing to offer
		// com.almero.firmware.dat.maps is not installed: the data category offers it

		StationThreadInfo info = new StationThreadInfo(app, StationThreadInfo.CMD_PROTOCOL_ENTRY_INFO, null);
		assertEquals(0, info.CmdProcess());

		assertEquals("updates + new + data", 2, info.mOutInt1);
		assertEquals("firmware", 1, info.mOutInt3);
		List<String> names = new ArrayList<String>();
		for (protocolPkgInfo p : info.mInOutAPKList)
			names.add(p.packageName + ":" + p.versionCode);
		assertEquals(Arrays.asList("com.almero.sample.calc:3", "com.almero.firmware.dat.maps:1"), names);
		protocolPkgInfo calc = info.mInOutAPKList.get(0);
		assertEquals("Calculator", calc.app_name);
		assertEquals(new File(System.getProperty("stubs.apks"), "calc.apk").length(), Long.parseLong(calc.pkgSize));
	}

	/** A stopped download started again goes on from the bytes it has and ends with the server's file. */
	@Test
	public void restartedDownloadResumesFromThePartialFile() throws Exception {
		// the boot pass of the app's start clears unfinished downloads: let it end first
		assertTrue(PhoneHost.await(() -> ((ApkManager) app).isReady(), 10000));
		File apk = new File(System.getProperty("stubs.apks"), "memo.apk");
		byte[] whole = FileUtils.readFileToByteArray(apk);
		ProtocolType protocol = StationProtocolControl.getPkgInfoSvr(app, "com.almero.sample.memo");
		assertNotNull("the server's detail", protocol.pkg);
		protocol.net_use = StationConfig.GetNetUse(app);
		protocolPkgInfo pkg = protocol.pkg;

		// a first try, stopped by the user after half the package had arrived
		StationProtocolControl.download_protocol(app, protocol);
		StationProtocolControl.stopDownloadPkg(app, false, pkg.packageName, pkg.versionCode, pkg.pkgSize, pkg.app_name,
				pkg.versionName, null);
		APKFileControl part = new APKFileControl();
		part.set_path(StationConfig.GetSavePath(app));
		part.open_apk(pkg.packageName);
		int half = whole.length / 2;
		part.write_apk(whole, 0, half);
		part.close_apk();
		DBInfo row = DBControl.GetPkgDBInfo(app, false, pkg.packageName, pkg.versionCode);
		assertEquals(103, row.state);
		DBControl.updateItem(app, row.id, "_savepath", part.get_path());
		DBControl.updateItem(app, row.id, "_currentbyte", (long) half);

		// started again
		StationProtocolControl.download_protocol(app, protocol);
		assertTrue("download complete", PhoneHost.await(() -> state(pkg) == 110, 20000));

		assertEquals(Arrays.asList(Long.valueOf(half)), server.getDownloadSkips().get("memo"));
		assertArrayEquals(whole, FileUtils.readFileToByteArray(new File(part.get_path())));
		// the check the install step makes against the MD5 the server gave
		row = DBControl.GetPkgDBInfo(app, false, pkg.packageName, pkg.versionCode);
		assertTrue("the server's MD5", MD5Sum.is_ok_md5sum(APKFileUtils.get_file_md5_str(row.savepath), row.md5));
		assertEquals(Integer.valueOf(1), server.getDownloadsCompleted().get("memo"));
	}

	/** The codes the callers turn into their messages: no usable network, and a terminal the server refuses. */
	@Test
	public void entryInfoReportsNoNetworkAndRefusedTerminal() {
		wifi(false);
		StationConfig.SetNetUse(app, 0);	// mobile data not allowed
		assertEquals(StationError.NET_DISABLE_STATE, new StationThreadInfo(app, StationThreadInfo.CMD_PROTOCOL_ENTRY_INFO, null).CmdProcess());

		wifi(true);
		// the server lists this phone's serial, which the app reads from the privileged service
		device.setSerial("BLOCKED0001");
		assertEquals(StationError.NET_PERMISSION_DENIED, new StationThreadInfo(app, StationThreadInfo.CMD_PROTOCOL_ENTRY_INFO, null).CmdProcess());
	}

	private int state(protocolPkgInfo p) {
		DBInfo row = DBControl.GetPkgDBInfo(app, false, p.packageName, p.versionCode);
		return row == null ? -1 : row.state;
	}

	private void install(String pkg, int versionCode, String versionName) {
		PackageInfo pi = new PackageInfo();
		pi.packageName = pkg;
		pi.versionCode = versionCode;
		pi.versionName = versionName;
		pi.applicationInfo = new ApplicationInfo();
		pi.applicationInfo.packageName = pkg;
		pi.applicationInfo.sourceDir = "/data/app/" + pkg + ".apk";
		shadowOf(app.getPackageManager()).installPackage(pi);
	}

	private void wifi(boolean on) {
		WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		wm.setWifiEnabled(on);
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo.State s = on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, on, s));
	}
}
