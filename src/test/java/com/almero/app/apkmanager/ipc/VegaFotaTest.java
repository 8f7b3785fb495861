package com.almero.app.apkmanager.ipc;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.almero.app.apkmanager.PhoneTest;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.net.ServerSocket;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import stubs.PhoneHost;

/** An outside updater's FOTA requests through VegaFotaAPI, answered by IPCService. */
public class VegaFotaTest extends PhoneTest {
	private static final String UPDATER = "com.skt.skaf.OA00412131";
	private static final File IMAGE = new File("/sdcard/image/vega_update_img.zip");
	private static final File UPDATE_ZIP = new File("/data/data/com.almero.app.apkmanager/files/update.zip");

	private final ExecutorService updater = Executors.newSingleThreadExecutor();

	/** A server that an earlier test's IPCService started stays up for a while: each test its own port. */
	@Before
	public void freshPort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			System.setProperty(VegaFotaServer.PORT_PROPERTY, String.valueOf(s.getLocalPort()));
		}
	}

	@After
	public void cleanUp() {
		updater.shutdownNow();
		FileUtils.deleteQuietly(IMAGE);
		FileUtils.deleteQuietly(UPDATE_ZIP);
	}

	private void installUpdater(boolean system) {
		PackageInfo pi = new PackageInfo();
		pi.packageName = UPDATER;
		pi.versionName = "1.0";
		pi.applicationInfo = new ApplicationInfo();
		pi.applicationInfo.packageName = UPDATER;
		pi.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
		shadowOf(app.getPackageManager()).installPackage(pi);
	}

	/** The outside updater calls the API on its own thread; the phone runs meanwhile. */
	private int call(Callable<Integer> api) throws Exception {
		Future<Integer> f = updater.submit(api);
		assertTrue("no answer", PhoneHost.await(f::isDone, 20000));
		return f.get();
	}

	/**
	 * The updater's image is the server's firmware package; the phone's package manager reads its
	 * version where the app moves it (Robolectric cannot parse archives itself).
	 */
	private void putImage() throws Exception {
		FileUtils.copyFile(new File("stubs/data/store/catalog/firmware/firmware.zip"),
				new File(VegaFotaAPI.iplGetPackageFilePathName("1")));
		PackageInfo image = new PackageInfo();
		image.packageName = "com.almero.firmware.bin.robolectric";
		image.versionName = "S0200";
		shadowOf(app.getPackageManager()).setPackageArchiveInfo(UPDATE_ZIP.getPath(), image);
	}

	@Test
	public void updaterImageIsTakenAndUpdateRequested() throws Exception {
		installUpdater(true);
		putImage();
		FileUtils.deleteQuietly(UPDATE_ZIP);

		assertEquals(1, call(() -> VegaFotaAPI.iplUpdate(app)));

		assertTrue(UPDATE_ZIP.isFile());
		assertFalse("the image is moved", IMAGE.exists());
		assertEquals(1, device.updateRequests().size());
		// pending update: not completed yet
		assertEquals(0, call(() -> VegaFotaAPI.iplIsUpdateCompleted(app)));
	}

	@Test
	public void anUnsignedImageFailsTheSignatureCheck() throws Exception {
		putImage();
		assertFalse("the package carries no signature", VegaFotaAPI.iplValidateDigitalSignature());
	}

	@Test
	public void noImageAnswersZero() throws Exception {
		installUpdater(true);
		FileUtils.deleteQuietly(IMAGE);

		assertEquals(0, call(() -> VegaFotaAPI.iplUpdate(app)));
		assertTrue(device.updateRequests().isEmpty());
		// nothing pending: completed
		assertEquals(1, call(() -> VegaFotaAPI.iplIsUpdateCompleted(app)));
	}

	@Test
	public void updaterThatIsNotSystemAppGetsNoServer() throws Exception {
		installUpdater(false);
		putImage();

		assertEquals(0, call(() -> VegaFotaAPI.iplUpdate(app)));
		assertTrue(IMAGE.isFile());
		assertTrue(device.updateRequests().isEmpty());
	}
}
