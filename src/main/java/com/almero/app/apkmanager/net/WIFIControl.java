/*
 * Static and instance helpers around Wi-Fi. They classify the network (NETWORK_WIFI, NETWORK_3G,
 * NETWORK_NONE), check for a real Wi-Fi connection and switch the radio on or off. They also open
 * the system Wi-Fi settings and ask for a host route over Wi-Fi. checkStatus tests only whether a
 * network is available, while IsConnect requires an actual Wi-Fi connection.
 */
package com.almero.app.apkmanager.net;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class WIFIControl {

	public static final int NETWORK_WIFI = 0;
	public static final int NETWORK_3G = 1;
	public static final int NETWORK_NONE = 2;

	protected static final String TAG = "WIFIControl";

    protected void log(String paramString) {
	}	

	public static int ipToInt(InetAddress ipAddr) {
		int compacted = 0;
		byte[] bytes = ipAddr.getAddress();
 		for (int i = 0; i < bytes.length; i++) {
 			compacted += (bytes[i] & 0xff) * (long) Math.pow(256, 4 - i - 1);
 		}
 		return compacted;
	}
	
    public boolean URLRouteToWIFI(Context context, String urlstring)
    {
    	boolean isRoute = false;
		
    	ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    	
    	int inetAddr;
    	Uri uri = Uri.parse(urlstring);
    	String hostname = uri.getHost();
		InetAddress inetaddr;
		try {
			inetaddr = InetAddress.getByName(hostname);
			inetAddr = ipToInt(inetaddr);		
			if(inetAddr == -1){
				return isRoute;
			}
		} catch (UnknownHostException e) {
			return isRoute;
		}
		
		connMgr.requestRouteToHost(	ConnectivityManager.TYPE_WIFI, inetAddr );
		
    	return true;
    }
    
    
    public boolean Open()
    {
    	
    	return false;
    }
    
    public boolean Close()
    {
    	return false;
    }
    
    /**
     * If no activity handles the settings intent, the call does nothing and gives no feedback.
     */
    public static void GoWIFISettings(Context context)
    {
		try
		{
			Intent it = new Intent(Settings.ACTION_WIFI_SETTINGS);
			context.startActivity(it);
		}
		catch(ActivityNotFoundException ex)
		{		
		}
    }
    
    /**
     * FLAG_ACTIVITY_NEW_TASK is what lets this start from a non-activity context such as a service
     * or receiver.
     */
    public static void GoWifiSetWithNewTask(Context context)
    {
		try
		{			
			Intent it = new Intent(Settings.ACTION_WIFI_SETTINGS);
			it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(it);
		}
		catch(ActivityNotFoundException ex)
		{		
		}
    }

    
	/**
	 * Starts from NETWORK_WIFI and only falls back when Wi-Fi is not available. An available but
	 * unconnected Wi-Fi still reports NETWORK_WIFI.
	 */
	public static int checkStatus(Context context){

		int rc = NETWORK_WIFI;

	    ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

	    NetworkInfo wi = conn.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	    NetworkInfo mn = conn.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

	    //wifi check
	    if ( wi.isAvailable() == false ) {

		    if ( mn == null || mn.isAvailable() == false ) {
				rc = NETWORK_NONE;
		    } else {
		    	rc = NETWORK_3G;
		    }
	    }
	    
		return rc;
	}

	/**
	 * Each failed step returns false: no WifiManager, Wi-Fi not enabled, an exception from the
	 * state or info calls, a null SSID, or no ConnectivityManager. The answer then rests on the
	 * Wi-Fi NetworkInfo reporting connected.
	 */
	public static boolean IsConnect(Context context)
	{

		boolean bResult = false;
		
		WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		if(wifiManager == null)
			return bResult;
		
		try
		{
			if(wifiManager.getWifiState() !=  WifiManager.WIFI_STATE_ENABLED)
				return bResult;
		}
		catch(SecurityException e)
		{
			return bResult;
		}
		
		WifiInfo info = null;
		try
		{
			info = wifiManager.getConnectionInfo();
		}
		catch(Exception e)
		{
			return bResult;
		}
		
		String ssid_name = info.getSSID();
		if(ssid_name==null)
			return bResult;

		
		
		ConnectivityManager conmgr =  (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if(conmgr == null)
			return bResult;
		
		NetworkInfo ncon_info = conmgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if(ncon_info != null && ncon_info.isConnected())
			bResult = true;
		else
			bResult = false;
		
		return bResult;
	}
	
	/**
	 * Returns the platform's answer to the enable request, or false when no WifiManager is
	 * available.
	 */
	public static boolean SetEnable(Context context, boolean on_off)	{
		
		WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		if(wifiManager == null)
			return false;
		
		return wifiManager.setWifiEnabled(on_off);
	}
	
	
}
