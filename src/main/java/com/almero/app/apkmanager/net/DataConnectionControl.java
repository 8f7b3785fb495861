/*
 * Brings up a data link and then starts the message service, falling back to the service itself
 * when no link comes up. openDataConnection tries mobile data, then Wi-Fi, rechecking the link
 * with checkNetStatus after each fixed wait. closeDataConnection switches both radios off. Mobile
 * data is toggled by looking up a ConnectivityManager method by name and invoking it through
 * reflection, because that method is not public API.
 */
package com.almero.app.apkmanager.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.util.Base64;
import android.util.Log;

import com.almero.app.apkmanager.dms.StationDMSUtil;
import com.almero.app.apkmanager.service.DmsGetMsgService;
import com.almero.app.apkmanager.service.StationReceiver;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class DataConnectionControl {
	protected static final String TAG = "DataConnectionControl";
    protected void log(String msg) {
	}
	
	private Context mContext = null;
	
	public DataConnectionControl(Context context){
		mContext = context;
	}
		
	
	/**
	 * Blocks the calling thread for up to 30 seconds in total: 10 s after enabling mobile data and
	 * 20 s after enabling Wi-Fi.
	 */
	public void openDataConnection(StationReceiver.SMSCommand smsCmd) {
		String serverCmd = null;

		log("openDataConnection()");

		//1.  Phone + 3G 접속 시도..
		if (false == StationDMSUtil.isUsimAbsent(mContext)) {
			connectMobile();
			sleep(10000);
		}
		
		//2. 1.실패했다면 Phone + Wifi접속 시도..
		if (WIFIControl.NETWORK_NONE == checkNetStatus()) {
			connectWifi();
			sleep(20000);
		}

		//3. 1,2에 실패시 skyEntry앱이 대신 시도 할 수 있도록 위임한다....
		if (WIFIControl.NETWORK_NONE == checkNetStatus()) {
			DmsGetMsgService.startDmsGetMsgService(mContext);
		} else {
		
			String groupIndex = smsCmd.getGroupIndex();
			if (groupIndex != null) {
				
				try {
					// The group index is sent as UTF-8 bytes, Base64-encoded and prefixed with
					// "DMS:". Base64.DEFAULT wraps lines and ends the output with a newline.
					serverCmd = "DMS:" + Base64.encodeToString(groupIndex.getBytes("UTF-8"), Base64.DEFAULT);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				// serverCmd stays null only if UTF-8 encoding fails; in that case no service start
				// is made.
				if (serverCmd != null) {
					DmsGetMsgService.startDmsGetMsgService(mContext, serverCmd);
				}
			}
		}
	}

	public void closeDataConnection() {
	    WifiManager wifi = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE); 
		wifi.setWifiEnabled(false);
		// Both Wi-Fi and mobile data are switched off here, whichever of them openDataConnection
		// used.
		setMobileDataEnabled(false);
	}
	
	/**
	 * Returns NETWORK_WIFI when Wi-Fi is connected, NETWORK_3G when only mobile is connected, and
	 * otherwise NETWORK_NONE. A device with no mobile NetworkInfo returns NETWORK_NONE early.
	 */
	public int checkNetStatus() {
		int rc = WIFIControl.NETWORK_NONE;
	    ConnectivityManager cm = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo wi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	    NetworkInfo mn = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

	    if (wi.isAvailable() ) {
			log("WIFI is available!");
		} else {
			log("WIFI is not available!");
		}
	    
	    if (wi.isConnected()) {
			log("WIFI is connected!");
		} else {
			log("WIFI is not connected!");
		}
	    
	    if (!wi.isConnected()) {
	    	if (mn == null) return rc;
		    if (mn.isAvailable()) {
				log("Mobile is available!");
			} else {
				log("Mobile is not available!");
			}
		    if (mn.isConnected()) {
				log("Mobile is connected!");
			} else {
				log("Mobile is not connected!");
			}
		    
		    if (mn.isConnected()) {
		    	rc = WIFIControl.NETWORK_3G;
		    }
	    } else {
	    	rc = WIFIControl.NETWORK_WIFI;
	    }
	    return rc;
	}

	public void connectMobile() {
		log("connectMobile()");
		setMobileDataEnabled(true);
		ConnectivityManager cm = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Asks for the high-priority mobile route ("enableHIPRI") on top of enabling mobile data.
		cm.startUsingNetworkFeature(ConnectivityManager.TYPE_MOBILE, "enableHIPRI");
	}
	
	public void connectWifi(){
		log("connectWifi()");
		WifiManager wifi = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE); 
		wifi.setWifiEnabled(true);
	}
	
	// Toggles mobile data through the hidden ConnectivityManager method via reflection
	private void setMobileDataEnabled(boolean enabled) {
		ConnectivityManager cm = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		Method setMobileDataEnabledMethod = getMethodFromClass(cm, "setMobileDataEnabled");
		runMethodofClass(cm, setMobileDataEnabledMethod, enabled);	
	}
	
	/**
	 * Searches only methods declared on the object's own runtime class, not inherited ones. Names
	 * are matched by substring, and when several match, the last one listed wins.
	 */
	private Method getMethodFromClass(Object className, String methodName) {
		Class<?> whichClass = null;
		 try {
			 whichClass = Class.forName(className.getClass().getName());
		 } catch (ClassNotFoundException e) {
			 Log.e("getMethodFromClass", "class not found");
		 }
		 Method whichSetMethod = null;
		 try {
			 Method[] methods = whichClass.getDeclaredMethods();
			 for (Method method : methods) {
				 if (method.getName().contains(methodName)) {
					 whichSetMethod = method;
				 }
			 }
		 } catch (SecurityException se) {
			 Log.e("getMethodFromClass", "SecurityException for " + methodName);
		 }
		 return whichSetMethod;
	}
	
	/**
	 * Returns null when no method was found or the call throws; the three reflection failures are
	 * only logged, so callers cannot tell these apart from a null result.
	 */
	private Object runMethodofClass(Object className, Method setMethod, Object... values) {
		Object result = null;
		 if (setMethod != null) {
			setMethod.setAccessible(true);
			 try {
				 result = setMethod.invoke(className, values);
			 } catch (IllegalArgumentException e) {
				 log("IllegalArgumentException for " + setMethod.getName());
			 } catch (IllegalAccessException e) {
				 log("IllegalAccessException for " + setMethod.getName());
			 } catch (InvocationTargetException e) {
				 log("InvocationTargetException for " + setMethod.getName() + "; Reason: " + e.getLocalizedMessage());
			 }
		 }
		 
		 return result;
	}
	
	/**
	 * An interrupt ends the wait early and is only logged, so the caller goes on as if the full
	 * time had passed.
	 */
	private void sleep(int mSec) {
		try {
			Thread.sleep(mSec);
		} catch (InterruptedException e) {
			log(e.toString());
		}
	}
}
