/*
 * Static helpers that decide whether the app may use the network now. is_connect allows Wi-Fi at
 * once, refuses while the active network is roaming, and otherwise lets the user's stored
 * network-use setting decide whether mobile data is allowed. The two roaming checks differ in
 * source: telephony state versus the active network.
 */
package com.almero.app.apkmanager.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.almero.app.apkmanager.StationConfig;
import com.almero.app.apkmanager.StationEnv;

public class EasyUp {
	
	/**
	 * Reads roaming from the telephony service, so it can report roaming even when the active
	 * connection is Wi-Fi.
	 */
	public static boolean is_roaming(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		boolean isRoaming = tm.isNetworkRoaming();
		return isRoaming;
	}

	/**
	 * Returns false when there is no active network at all.
	 */
	public static boolean is_roaming_2(Context context) {
		
		boolean isroaming = false;
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if ( ni != null ) {
			isroaming = ni.isRoaming();
		}
		return isroaming;
	}
	
	/**
	 * The order matters: Wi-Fi is tested before roaming, so a roaming device on Wi-Fi still gets
	 * true.
	 */
	public static boolean is_connect( Context context ) {
		if ( WIFIControl.IsConnect(context) ) {
			return true;
		}
		
		if ( is_roaming_2(context) ) {
			return false;
		}
		
		int netuse = StationConfig.GetNetUse(context);
		return StationEnv.is3Gallow(netuse);
	}

	
	/**
	 * True only when some network is active and it is not roaming; the user's network-use setting
	 * is not consulted.
	 */
	public static boolean is_net_available(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		
		return (ni!=null) && (ni.isRoaming()==false);
	}
	

	
}
