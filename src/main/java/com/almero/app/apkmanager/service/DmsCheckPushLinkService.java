/*
 * Reports a successful push link to the server. On a non-negative result it records the C2DM
 * receive flag as 1 and broadcasts the DMS link command. A static lock serialises runs, and any
 * exception is only logged.
 */
package com.almero.app.apkmanager.service;

import android.content.Context;
import android.content.Intent;

import com.almero.app.apkmanager.StationBroadCast;
import com.almero.app.apkmanager.StationConfig;
import com.almero.app.apkmanager.StationProtocolControl;
import com.almero.app.apkmanager.dms.StationDMSUtil;
import com.almero.app.apkmanager.net.EasyUp;
import com.almero.app.apkmanager.type.ProtocolType;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class DmsCheckPushLinkService extends WakefulIntentService {
	private static final Lock lock = new ReentrantLock();
	private static final int PROTOCOL_CMD_CERTUS_AGREE = 2;
	
    public DmsCheckPushLinkService() {
        super("DmsCheckPushLinkService");
    }

    private void log(String msg) {
    }
    
    @Override
    public void onCreate() {
        log("onCreate()");
        super.onCreate();
    }
    
    @Override
    public void onDestroy() {
        log("onDestroy()");
        super.onDestroy();
    }
    
    /**
     * Returns false when no network is available. Otherwise a negative server result or
     * PROTOCOL_CMD_CERTUS_AGREE (2) gives true, and any other result gives false.
     */
    boolean isSetAgree() {
    	if(EasyUp.is_net_available(getApplicationContext())) {
        	ProtocolType pt = StationProtocolControl.getCertusUserInfoAgree(getApplicationContext(), null);
            StationDMSUtil.trackerLog("server is set : " + pt.result);
            
            if(pt.result < 0 ) return true;
            switch(pt.result) {
            case PROTOCOL_CMD_CERTUS_AGREE: return true;
            default : break;
            //초기값 또는 에러
            }
        }
    	
        return false;
    }
    
    @Override
    void doWakefulWork(Intent intent) {
        lock.lock();
           try {
                ProtocolType pt = StationProtocolControl.setCertusUserInfoAgree(getApplicationContext(), "SUCESS_C2DM_LINK");
                // A negative result leaves the stored flag unchanged and sends no broadcast.
                if(pt.result >= 0) {
                    StationConfig.SetCertusC2DMRecv(getApplicationContext(), 1);
                    StationBroadCast.sendCmdDmsLink(getApplicationContext());
                }
           } catch(Exception e) {
            log("maybe not support");
        } finally {
            lock.unlock();
        }
    }
    
    /**
     * Takes the static wake lock before starting the service.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, DmsCheckPushLinkService.class);
        acquireStaticLock(context);
        context.startService(intent);
    }
}
