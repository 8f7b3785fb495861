/*
 * Makes sure the factory shutdown property reads "1". The current value is read through
 * factoryProp_proc and written with the SET command only when it differs, and a null read skips
 * the write. A class-wide lock serializes concurrent runs.
 */
package com.almero.app.apkmanager.service;

import android.content.Context;
import android.content.Intent;

import com.almero.app.apkmanager.StationProtocolControl;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ShutDownService extends WakefulIntentService{
    private static final String SHUTDOWN_CMD_GET_FACTORY_PROPERTY = "FACTORY_PROPERTY:GET vega.station.shutdown";
    /**
     * Public so UpdaterService can write value 1 before an immediate upgrade reboot.
     */
    public static final String SHUTDOWN_CMD_SET_FACTORY_PROPERTY = "FACTORY_PROPERTY:SET vega.station.shutdown 1";
    /**
     * Writes value 2 instead; SmartChargerService sends it when scheduling the upgrade for the
     * next boot.
     */
    public static final String NEXTBOOT_CMD_SET_FACTORY_PROPERTY = "FACTORY_PROPERTY:SET vega.station.shutdown 2";
    private static final String SHUTDOWN_CMD_SET_VALUE = "1";

    private static final Lock lock = new ReentrantLock();
    private Context mContext;

    public ShutDownService() {
        super("ShutDownService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = this;
    }

    @Override
    void doWakefulWork(Intent intent) {
        lock.lock();
        try {
            String factory_property = StationProtocolControl.factoryProp_proc(mContext, SHUTDOWN_CMD_GET_FACTORY_PROPERTY);
            if(factory_property == null){
                return;
            }
    
            // For example, a read of "2" is overwritten with "1", while a read of "1" writes
            // nothing.
            if(!factory_property.equals(SHUTDOWN_CMD_SET_VALUE)){
                StationProtocolControl.factoryProp_proc(mContext, SHUTDOWN_CMD_SET_FACTORY_PROPERTY);
            }
        } finally {
            lock.unlock();
        }
    }
}
