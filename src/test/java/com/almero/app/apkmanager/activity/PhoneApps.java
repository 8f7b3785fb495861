package com.almero.app.apkmanager.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;

import org.apache.commons.io.FileUtils;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.IOException;

import stubs.DeviceService;
import stubs.PhoneHost;

/** The phone the app manager, preload and cache tests start from: its storage, folders and apps. */
public final class PhoneApps {
	public static final String MEMO = "com.almero.sample.memo";
	public static final String CALC = "com.almero.sample.calc";
	public static final String GALLERY = "com.almero.app.gallery";
	public static final File BACKUP_DIR = new File("/storage/sdcard0/VEGA Station/Backup");
	public static final File PRELOAD_DIR = new File("/system/sky_station_preload");
	public static final File CACHE = new File("/data/data/com.almero.app.apkmanager/files/filteredltllist.xml");
	private static final long DAY = 24L * 3600 * 1000;

	private PhoneApps() {}

	/** The catalog package built by the pom (stubs.apks). */
	public static File apk(String id) {
		return new File(System.getProperty("stubs.apks"), id + ".apk");
	}

	/** Mounted storage with room, and none of the files an earlier test left on this machine. */
	public static void freshPhone() throws IOException {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19);
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 1 << 20, 1 << 19, 1 << 19);
		for (File dir : new File[] { BACKUP_DIR, PRELOAD_DIR }) {
			FileUtils.deleteQuietly(dir);
			dir.mkdirs();
		}
		FileUtils.deleteQuietly(CACHE);
		FileUtils.deleteQuietly(new File("/system/app/Gallery.apk"));
	}

	/**
	 * Installs a catalog package through the phone's privileged service, as the store does, and
	 * lets the phone deliver its package broadcasts.
	 */
	public static void pmInstall(DeviceService device, String id) {
		assertEquals("SKY", device.handle("EXEC:pm install -r '" + apk(id).getPath() + "'"));
		PhoneHost.settle(200);
	}

	/** The time an installed app's package was installed, days ago. */
	public static void installedDaysAgo(Application app, String pkg, int daysAgo) throws Exception {
		File source = new File(app.getPackageManager().getApplicationInfo(pkg, 0).sourceDir);
		source.setLastModified(System.currentTimeMillis() - daysAgo * DAY);
	}

	/** An app that came with the phone's firmware: a system package with a Korean name. */
	public static void systemApp(Application app, String pkg, String label, String apkId, int versionCode) throws Exception {
		File source = new File("/system/app/Gallery.apk");
		FileUtils.copyFile(apk(apkId), source);
		PackageInfo pi = new PackageInfo();
		pi.packageName = pkg;
		pi.setLongVersionCode(versionCode);
		pi.versionName = versionCode + ".0";
		ApplicationInfo ai = new ApplicationInfo();
		ai.packageName = pkg;
		ai.sourceDir = ai.publicSourceDir = source.getPath();
		ai.nonLocalizedLabel = label;
		ai.flags = ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_INSTALLED;
		ai.enabled = true;
		pi.applicationInfo = ai;
		shadowOf(app.getPackageManager()).installPackage(pi);
		ComponentName c = new ComponentName(pkg, pkg + ".Main");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(c);
		IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
		f.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(c, f);
		installedDaysAgo(app, pkg, 2);
	}

	public static boolean installed(Application app, String pkg) {
		try {
			app.getPackageManager().getPackageInfo(pkg, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
