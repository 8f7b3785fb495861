package com.almero.app.apkmanager.service;

import static com.almero.app.apkmanager.activity.PhoneApps.*;
import static org.junit.Assert.*;

import android.content.Intent;

import com.almero.app.apkmanager.PhoneTest;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.File;

import stubs.PhoneHost;

/** PreloadService installs the preloaded apps on first boot and on new firmware. */
public class PreloadServiceTest extends PhoneTest {
	private static final String PREINSTALL = "persist.station.preinstall";
	private static final String FIRMWARE = "IM-A850K-1.050";

	@Before
	public void phoneWithPreloads() throws Exception {
		freshPhone();
		FileUtils.copyFile(apk("memo"), new File(PRELOAD_DIR, "Memo.apk"));
		FileUtils.copyFile(apk("calc"), new File(PRELOAD_DIR, "Calculator.apk"));
		ShadowSystemProperties.override("ro.product.software_ver_detail", FIRMWARE);
	}

	private void boot() {
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertTrue(PhoneHost.await(() -> FIRMWARE.equals(device.getFactoryProperty(PREINSTALL)), 10000));
	}

	@Test
	public void firstBootInstallsEveryPreloadedApp() {
		boot();
		assertTrue(installed(app, MEMO));
		assertTrue(installed(app, CALC));
	}

	/** New firmware updates only the preloaded apps still installed in an older version. */
	@Test
	public void newFirmwareUpdatesOnlyOlderInstalledApps() throws Exception {
		device.setFactoryProperty(PREINSTALL, "IM-A850K-1.040");
		systemApp(app, MEMO, "Memo", "memo", 1); // the previous firmware's Memo 1
		boot();
		assertEquals(2, app.getPackageManager().getPackageInfo(MEMO, 0).getLongVersionCode());
		assertFalse(installed(app, CALC));
	}
}
