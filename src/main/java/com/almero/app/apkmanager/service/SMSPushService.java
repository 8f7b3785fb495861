/*
 * Handles a push-triggered firmware check on the wakeful-service worker thread, with a class-wide
 * lock so that only one check runs at a time. doWakefulWork goes on only when the intent carries
 * an "sms_magic_str" extra and a protocolServiceManger can be built with the configured network
 * setting. It then dispatches the fixed check command, which compares the installed firmware
 * version name with the one the server reports. When that comparison returns 1000, a stored
 * package record that does not compare as 1001 against the server is cleared, and either the
 * emergency auto-upgrade service is started or the upgrade notification is posted.
 */
package com.almero.app.apkmanager.service;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.almero.app.apkmanager.StationBroadCast;
import com.almero.app.apkmanager.StationConfig;
import com.almero.app.apkmanager.StationEnv;
import com.almero.app.apkmanager.StationProtocolControl;
import com.almero.app.apkmanager.StationUIControl;
import com.almero.app.apkmanager.database.DBControl;
import com.almero.app.apkmanager.database.DBInfo;
import com.almero.app.apkmanager.file.StationFirmwareFS;
import com.almero.app.apkmanager.protocol.protocolException;
import com.almero.app.apkmanager.protocol.protocolPkgInfo;
import com.almero.app.apkmanager.protocol.protocolServiceManger;
import com.almero.app.apkmanager.type.ProtocolType;

import java.io.IOException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class SMSPushService extends WakefulIntentService{
    private static final String CMD_CHECK_NOTI = "STATION_NOTI_CHECK";
    /**
     * Static, so every instance of the service shares it; holding it across the whole of
     * doWakefulWork makes overlapping pushes run one after another.
     */
    private static final Lock lock = new ReentrantLock();
    
    private Context mContext;

    public SMSPushService() {
        super("SMSPushService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = this; 
    }

    @Override
    void doWakefulWork(Intent intent) {
        // Taken before the try so that each early return below still passes through the finally
        // block and releases it.
        lock.lock();
        try {
            Bundle extras = intent.getExtras();
            if(extras == null){
                return;
            }
        
            // Only the presence of this extra is checked; its value is not read.
            String magic_num_str = extras.getString("sms_magic_str");
            if(magic_num_str == null){
                return;
            }
        
            int net_use = StationConfig.GetNetUse(mContext);
            try {
                // Building the manager is used as a gate: any of the four checked exceptions ends
                // the push handling. The instance itself is discarded.
                new protocolServiceManger(mContext, net_use);
            } catch (protocolException ex) {
                return;
            } catch (IOException ex) {
                return;
            } catch (ParserConfigurationException ex) {
                return;
            } catch (SAXException ex) {
                return;
            }
        
            // The command is fixed here rather than read from the intent, so proc_server_cmd
            // always takes the check branch.
            String server_cmd = CMD_CHECK_NOTI;

            proc_server_cmd(server_cmd);
        } finally {
            lock.unlock();
        }
    }
    
    private void proc_server_cmd(String server_cmd){
        // The match ignores case; any other command does nothing.
        if(CMD_CHECK_NOTI.equalsIgnoreCase(server_cmd)){
            push_sw_check();
        }
    }

    private void push_sw_check(){
        Log.d("STATION", "*** SMS PUSH Receive ***");

        // Filled from the installed firmware. Only versionName is read below.
        protocolPkgInfo apkginfo_install = new protocolPkgInfo(StationEnv.getFirmwarePkgName(),
                StationProtocolControl.getFirmwareVersionCode(mContext), StationProtocolControl.getFirmwareVersionName(mContext),null,null);
        ProtocolType apkinfo_server = StationProtocolControl.getPkgInfoSvr(mContext, StationEnv.getFirmwarePkgName());
        // The check stops if the server reply is missing, has no package, or carries a negative
        // result code.
        if(apkinfo_server == null){
            return;
        }
        
        if(apkinfo_server.pkg == null){
            return;
        }
        
        if(apkinfo_server.result < 0){
            return;
        }
        
        int ver_comp = StationProtocolControl.compareSWVer(apkginfo_install.versionName, apkinfo_server.pkg.versionName);
        // Only a result of 1000 leads to any action; every other value leaves state and
        // notifications unchanged.
        if(ver_comp == 1000){
            DBInfo dbinfo = DBControl.GetPkgDBInfo(mContext, false, StationEnv.getFirmwarePkgName(), null);
            if(dbinfo != null){
                // The stored download record is compared against the same server version. Any
                // result other than 1001 drops both the package database and its files, so a
                // package registered under a different version is not reused.
                ver_comp = StationProtocolControl.compareSWVer(dbinfo.versionName, apkinfo_server.pkg.versionName);
                if(ver_comp != 1001){ //다른 버전으로 등록
                    StationFirmwareFS.delete_db(mContext);
                    StationFirmwareFS.deleteAllFile(mContext);
                    
                    Log.d("STATION", "PUSH version miss match delete.");
                }
            }

            // A versionCode ending in "e", for example "105e", starts the emergency upgrade. A
            // null or other code posts the regular upgrade notification instead.
            if( (apkinfo_server.pkg.versionCode != null) &&
                    apkinfo_server.pkg.versionCode.endsWith("e") ){
                StationBroadCast.startPkgService(mContext, StationService.EMERGENCY_AUTO_UPGRADE, null, null, 0);
            }
            else{
                StationUIControl.SetStateNotification(mContext, StationUIControl.STATE_NOTI_UPGRADE, 7777);
            }
            
            // The stop notification is removed on both branches.
            StationUIControl.DelStateNotification(mContext, StationUIControl.STATE_NOTI_SW_STOP_ID);
        }
    }
}
