package com.almero.app.apkmanager.net;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class WIFIControlTest {

	private static NetworkInfo net(int type, boolean available) {
		NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, type, 0, available,
				NetworkInfo.State.DISCONNECTED);
		return info;
	}

	/** The main menu's data-use message rests on which network is available. */
	@Test
	public void checkStatusTellsWifiMobileAndNone() {
		Context context = RuntimeEnvironment.getApplication();
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, net(ConnectivityManager.TYPE_WIFI, false));
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, net(ConnectivityManager.TYPE_MOBILE, true));
		assertEquals(WIFIControl.NETWORK_3G, WIFIControl.checkStatus(context));

		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, net(ConnectivityManager.TYPE_MOBILE, false));
		assertEquals(WIFIControl.NETWORK_NONE, WIFIControl.checkStatus(context));

		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, net(ConnectivityManager.TYPE_WIFI, true));
		assertEquals(WIFIControl.NETWORK_WIFI, WIFIControl.checkStatus(context));
	}
}
