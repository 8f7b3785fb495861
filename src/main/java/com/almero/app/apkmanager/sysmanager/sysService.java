/*
 * Requests package installs and deletions by broadcasting an Intent whose action is one of the two
 * constants below and whose URI extra carries the given path. Whatever receives those actions does
 * the actual work, and both methods return 0 regardless of the outcome. The ActivityManager is
 * fetched once, at construction.
 */
package com.almero.app.apkmanager.sysmanager;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

/*****************************************************
 * class name : sysService
 * function : asks the system to install or delete packages by broadcast
******************************************************/
public class sysService {
    protected static final String TAG = "sysService"; 
    protected ActivityManager mActivityManager = null;     
    
    boolean bdebug = true;
    /**
     * Only stored by setMethod and included in log text; it does not change what is broadcast.
     */
    boolean bSetMethod = false;
    private final Context mContext; 
    
    private static final String SYS_SERVICE_INSTALL = ".almero.app.apkmanager.sysmanager.install";
    private static final String SYS_SERVICE_DELETE = ".almero.app.apkmanager.sysmanager.delete";
    
    // logging is disabled
    protected void log(String msg)
	{
	}
    
    public sysService(Context mc) {    	
    	log("sysService one param");
        mContext = mc;
        initsysService();
    }
    
    private void initsysService() {
    	log("initsysService get ActivityManager---->>");
    	mActivityManager  = (ActivityManager)mContext.getSystemService(Context.ACTIVITY_SERVICE);
    }
    
    
    public void setMethod(boolean bset) {
    	log("setMethod bset"+bset);
    	bSetMethod = bset;
    }
        
    public void getTerminalInfo() {
    	// The line-1 number is read only to be passed to log.
    	TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
    	String PhoneNumber = tm.getLine1Number();
    	log("PhoneNumber:"+PhoneNumber);

    }
    
    public int installUseSystem() {
    	
    	return 0;
    }
    public int installFileUserActToTerminal(String sInPath) {
    	log("installFileToTerminal sInPath:"+sInPath +" bSetMethod:"+bSetMethod);
    	Intent inte = new Intent(SYS_SERVICE_INSTALL);    	
    	
    	inte.putExtra("URI", sInPath);
    	
    	// With no Context the broadcast is skipped, yet the method still returns 0.
    	if(mContext != null) {
    		log("mContext send broadcast--->>");
    		mContext.sendBroadcast(inte);   
    	}else {
    		log("mContext is not assign");
    	}
	    
    	return 0;
    }
    
    public int deleteFileFromTerminal(String sInPath) {
    	log("deleteFileFromTerminal sInPath:"+sInPath +" bSetMethod:"+bSetMethod);
    	Intent inte = new Intent(SYS_SERVICE_DELETE);    	
    	
    	// The receiver gets the path under the key URI, the same key the install request uses.
    	inte.putExtra("URI", sInPath);
    	
    	if(mContext != null) {
    		mContext.sendBroadcast(inte);   
    	}else {
    		log("mContext is not assign");
    	}
	    
    	return 0;
    }
    
}
