/*
 * Static device-state helpers. They report whether the screen is on and whether a mobile or Wi-Fi
 * network is connected. They read and write factory properties through
 * StationProtocolControl.factoryProp_proc using command strings such as the CMD_* constants. They
 * also report a factory reset when a flag file is absent. The constructor ignores its context.
 */
package com.almero.app.apkmanager.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.PowerManager;

import com.almero.app.apkmanager.StationProtocolControl;

import java.io.File;

public class stationDeviceUtil {
    /**
     * Meant as the cmd argument for getPersistCmd and setPersistCmd: GET reads
     * persist.station.firstboot and SET writes 1 to it.
     */
    public static final String CMD_GET_FISTBOOT_PERSIST    = "FACTORY_PROPERTY:GET persist.station.firstboot";
    public static final String CMD_SET_FISTBOOT_PERSIST        = "FACTORY_PROPERTY:SET persist.station.firstboot 1";

    public stationDeviceUtil(Context context) {
    }
    
    public static boolean isLcdOn(Context context){
        
        PowerManager pm = (PowerManager) context.getSystemService (Context.POWER_SERVICE);
        
        return pm.isScreenOn();
    }

    /**
     * Mobile is checked first and Wi-Fi only when mobile is not connected. Any exception prints
     * its stack trace and gives false.
     */
    public static boolean isNetworkOnline(Context context) {
        boolean status = false;
        try {
           ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
           NetworkInfo netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
           if (netInfo != null && netInfo.getState() == NetworkInfo.State.CONNECTED) {
              status = true;
           } else {
              netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
              if (netInfo != null && netInfo.getState() == NetworkInfo.State.CONNECTED)
                 status = true;
           }
        } catch (Exception e) {
           e.printStackTrace();
           status = false;
        }
        return status;
     }
    /*
     * Set Persist property
     */
    public static void setPersistCmd(Context context, String cmd){
        // Whatever factoryProp_proc returns is discarded here.
        StationProtocolControl.factoryProp_proc( context, cmd );
    }
    
    /*
     * Get Persist property
     */
    public static String getPersistCmd(Context context, String cmd){
        String factory_property = StationProtocolControl.factoryProp_proc( context, cmd );
        return factory_property;
    }    
    
    /**
     * Returns true whenever /data/ds3_factory_flag is absent, so a device where the file was never
     * created also counts as reset.
     */
    public static boolean isFactoryReset(){
        File checkFile = new File("/data/ds3_factory_flag");
        return !checkFile.exists();
    }
}
