package com.almero.app.apkmanager;

import android.app.Application;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;

import stubs.DeviceService;
import stubs.PhoneHost;
import stubs.StoreServer;

/**
 * The phone the tests run the app on: the store server of stubs/ on a free loopback port, with
 * station.server pointing the app at it, and the phone's privileged service, started with the app.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PhoneTest {

	protected static StoreServer server;
	protected Application app;
	protected DeviceService device;

	@BeforeClass
	public static void startServer() throws IOException {
		server = StoreServer.start(0, new File("stubs/data/store"));
		System.setProperty("station.server", server.getAddress());
		System.setProperty("station.device", "127.0.0.1:" + freePort());
		System.setProperty("station.fota.port", String.valueOf(freePort()));
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void startDevice() {
		app = RuntimeEnvironment.getApplication();
		device = DeviceService.start(app);
		PhoneHost.boot(app);
	}

	@After
	public void stopDevice() {
		DeviceService.stop();
	}

	/** The manifest lets the phone's own apps open the screen by its name. */
	protected void assertOpenToThePhone(Class<?> screen) {
		try {
			org.junit.Assert.assertTrue(screen.getName(),
					app.getPackageManager().getActivityInfo(new android.content.ComponentName(app, screen), 0).exported);
		} catch (android.content.pm.PackageManager.NameNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	private static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}
}
