/*
 * Runs one queued DMSCommand per service start, one at a time under a static lock. start() stores
 * the command in the intent and takes the wake lock before starting the service, and
 * onStartCommand adds the start id to the intent. For commands other than 4 and 1024,
 * doWakefulWork first checks the command's state bits and the device hold value. It ends the
 * command through DMSTask with code 16 or 16384 instead of running it when either check fails.
 * Each run finishes by stopping the service with its own start id.
 */
package com.almero.app.apkmanager.service;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.almero.app.apkmanager.StationProtocolControl;
import com.almero.app.apkmanager.dms.DMSCommand;
import com.almero.app.apkmanager.dms.DMSTask;
import com.almero.app.apkmanager.dms.StationDMSUtil;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Pattern;

public class DMSCommandService extends WakefulIntentService {

    private Context mContext;

    protected static final String TAG = "DMSCommandService";

    /**
     * Shared by every instance, so commands never run concurrently.
     */
    private static final Lock lock = new ReentrantLock();
    private static final int HOLD_MASK_IS_SET = 1;
    private static final int HOLD_MASK_IS_ACT = 2;

    protected static void log(String msg) {
    }

    public DMSCommandService() {
        super("DMSCommandService");
    }

    @Override
    public void onCreate() {
        log("onCreate()");
        super.onCreate();
        mContext = this;
    }

    /**
     * start id를 intent에 담아 작업 종료 시 해당 id로 service를 종료
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        log("onStartCommand(" + startId + ")");
        // Carrying the start id lets doWakefulWork call stopSelf(startId), which only stops the
        // service if no newer start has arrived, so later queued commands still run.
        intent.putExtra("SERVICE_ID", startId);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        log("onDestroy()");
        super.onDestroy();
    }

    @Override
    void doWakefulWork(Intent intent) {
        int service_id = -1;
        
        lock.lock();

        try {
            DMSCommand dmsCommand = (DMSCommand) intent.getExtras().getParcelable("data");
            service_id = intent.getIntExtra("SERVICE_ID", -1);
            
            log("dmsCommand : " + dmsCommand.toString());
            log("SERVICE_ID : " + intent.getIntExtra("SERVICE_ID", -1));

            // Commands 4 and 1024 skip both the state check and the hold check and run directly.
            if (4 != dmsCommand.getCommand() && 1024 != dmsCommand.getCommand()) {
                int state = dmsCommand.getState();
                StationDMSUtil.trackerLog("DMS state : " + state);
                // State bit 16 (for example state 17) ends the command with code 16 without
                // running it.
                if ((state & 16) == 16) {
                    DMSTask.getInstance().endDMSService(mContext, dmsCommand.getIndex(),
                            16);
                    return;
                }

                String getHold = StationProtocolControl.pam_proc(mContext, "DMS_GET_HOLD:SKY");
                int holdInfo;
                try {
                    log("getHold : " + getHold);
                    // A null or non-numeric reply makes parseInt throw NumberFormatException,
                    // which ends the command with 16384.
                    holdInfo = Integer.parseInt(getHold);
                } catch (NumberFormatException e) {
                    StationDMSUtil.trackerLog("Remote Control disabled state(" + getHold + ")");
                    DMSTask.getInstance().endDMSService(mContext, dmsCommand.getIndex(), 16384);
                    return;
                }

                // For example, hold 3 has bit 2 set and the command proceeds, while hold 1 is
                // treated as disabled.
                if ((holdInfo & HOLD_MASK_IS_ACT) != HOLD_MASK_IS_ACT) {
                    StationDMSUtil.trackerLog("Remote Control disabled state(" + holdInfo + ")");
                    DMSTask.getInstance().endDMSService(mContext, dmsCommand.getIndex(), 16384);
                    return;
                }
            }

            dmsCommand.run(mContext);

        } finally {
            // A value of -1 means the start id was never read, for example after an exception
            // before it, so stopSelf() stops the service unconditionally.
            if ( service_id != -1 ) {
                stopSelf(service_id);
            } else {
                stopSelf();
            }
            
            Log.e(TAG, "stopSelf(" + service_id + ")");
            lock.unlock();
        }
    }

    @SuppressWarnings("unused")
    public boolean isNumeric(String s){
        // Accepts an optional sign followed by digits only: "-12" matches, while "1.5" and "" do
        // not.
        Pattern pattern = Pattern.compile("[+-]?\\d+");
        return pattern.matcher(s).matches();
    }
    
    /**
     * The lock is acquired before startService, matching the order used by the other start helpers
     * in this package.
     */
    public static void start(Context context, final DMSCommand serverCmd) {
        log("start(" + serverCmd.getIndex() + ") start");
        Intent intent = new Intent(context, DMSCommandService.class);
        intent.putExtra("data", serverCmd);
        acquireStaticLock(context);
        context.startService(intent);
        log("start() end");
    }

}
