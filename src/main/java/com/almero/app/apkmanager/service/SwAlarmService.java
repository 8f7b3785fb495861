/*
 * Reminds the user about a completed software download when the firmware screen is not showing.
 * Under a class-wide lock, it checks the stored software flag and whether StationFirmwareActivity
 * is the top activity. When the flag is set and the screen is not on top, it posts the upgrade
 * notification and removes the stop notification; otherwise nothing changes.
 */
package com.almero.app.apkmanager.service;

import android.content.Context;
import android.content.Intent;

import com.almero.app.apkmanager.StationConfig;
import com.almero.app.apkmanager.StationUIControl;
import com.almero.app.apkmanager.sysmanager.sysServiceManager;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class SwAlarmService extends WakefulIntentService{
    private static final Lock lock = new ReentrantLock();
    
    private Context mContext;

    public SwAlarmService() {
        super("SwAlarmService");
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
            sw_check_dn_complete_alarm(); //다운로드 설치 완료 되었지만, 화면 UI 가 떠 있지 않은 경우
        } finally {
            lock.unlock();
        }
    }
    
    private void sw_check_dn_complete_alarm(){
        boolean is_sw = StationConfig.GetIsSW(mContext);
        if(is_sw) {
            sysServiceManager sysapi = new sysServiceManager(mContext);
            // The activity is identified by its fully qualified class name, so this string has to
            // match that class's package and name.
            boolean check = sysapi.isThisClassIsTop("com.almero.app.apkmanager.activity.StationFirmwareActivity");
            if(!check){ // 화면 UI 가 떠 있지 않다면
                // Posted with argument 1, unlike the 7777 used by the push check.
                StationUIControl.SetStateNotification(mContext, StationUIControl.STATE_NOTI_UPGRADE, 1);
                StationUIControl.DelStateNotification(mContext, StationUIControl.STATE_NOTI_SW_STOP_ID);
            }
        }
    }

}
