/*
 * Runs after an update step completes and acts only when the stored firmware package record has
 * state 110 or higher. If the upgrade-ready flag is still clear at that point, it writes the
 * next-boot factory property, moves the record to state 211, swaps the upgrade notification for
 * the next-boot one and starts the next-boot upgrade service. It then polls the ready flag once a
 * second for roughly five minutes and reboots the device only if the flag is set afterwards. No
 * lock is used here, unlike the sibling services.
 */
package com.almero.app.apkmanager.service;

import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

import com.almero.app.apkmanager.StationBroadCast;
import com.almero.app.apkmanager.StationConfig;
import com.almero.app.apkmanager.StationEnv;
import com.almero.app.apkmanager.StationProtocolControl;
import com.almero.app.apkmanager.StationUIControl;
import com.almero.app.apkmanager.database.DBControl;
import com.almero.app.apkmanager.database.DBInfo;

public class SmartChargerService extends WakefulIntentService{
    private Context mContext;

    public SmartChargerService() {
        super("SmartChargerService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = this; 
    }

    @Override
    void doWakefulWork(Intent intent) {
        
        Log.d("STATION_SCH", "UPDATE Complete");

        // With no stored record, the method logs and returns without touching notifications or
        // properties.
        DBInfo dbinfo = DBControl.GetPkgDBInfo(mContext, true, StationEnv.getFirmwarePkgName(), null);
        if(dbinfo == null){
            Log.d("STATION_SCH", "NO Package Info");
            return;
        }

        if(dbinfo.state >= 110){ // 챠져 업그레이드 준비가 되면
            boolean factory = StationConfig.GetFirmWareUpgradReady(mContext);
            if(!factory){ //차져 업그레이드가 되지 않았음 - prop설정 재업그레이드
                //이때는 상태메세지는 초기상태로 전환, 설치(확인) 메세지 설치완료로 전환
                StationProtocolControl.factoryProp_proc(mContext, ShutDownService.NEXTBOOT_CMD_SET_FACTORY_PROPERTY);
                DBControl.updateItem(mContext, dbinfo.id, "_state", 211);

                StationUIControl.DelStateNotification(mContext, StationUIControl.STATE_NOTI_UPGRADE);
                StationUIControl.SetStateNotification(mContext, StationUIControl.STATE_NOTI_UPGRADE_NEXT_BOOT, 0);
                StationBroadCast.startPkgService(mContext, StationService.UPGRADE_NEXTBOOT, null, null, 0);

            }

            // Counts the one-second sleeps taken while the ready flag is still clear.
            int check_max_cnt = 0;

            while(true){
                // Once the flag is seen, one more second passes before leaving the loop and
                // rebooting.
                if(StationConfig.GetFirmWareUpgradReady(mContext)){ // 정상 업그레이드 수행됨 (설정값 boolean으로 리부트 하도록)
                    try {  
                        Thread.sleep(1000);    //1초 대기
                    } 
                    catch( InterruptedException e )
                    {
                    }
                    break;
                }
                // 차져 업그레이드가 아직 안되었음 - flag대기
                try {  
                    Thread.sleep(1000);    //1초 대기
                    // Because of the pre-increment, the loop ends after the 301st sleep, about 301
                    // seconds after it started.
                    if(++check_max_cnt > 300){
                        break; // 300초 > 5분이동안 신호전달 받지 못할 경우 기본 시나리오를 강제 수행
                    } 
                } 
                catch( InterruptedException e )
                {
                    // An interrupt also ends the wait early; whether the device reboots still
                    // depends on the flag check that follows.
                    break; // 신호받음 기본 시나리오 수행
                }
            }

            // The flag is read again here, so a timeout or interrupt while it is still clear ends
            // the method without a reboot.
            if(StationConfig.GetFirmWareUpgradReady(mContext) == true) {  // 신호받았으면 기본 시나리오 설정값 리부트 
                Log.d("STATION_SCH", "REBOOT START");
                
                // This local shadows the field, and both refer to this service.
                Context mContext = this;
                
                PowerManager power = (PowerManager)mContext.getSystemService(Context.POWER_SERVICE);
                power.reboot("skt_restart");
            }
        }
        else{
            Log.d("STATION_SCH", "NOT READY Package state : "+dbinfo.state);
        }
    }
}
