/*
 * Finalizes a downloaded firmware upgrade and reboots into recovery. doWakefulWork returns at once
 * if the upgrade-ready flag is already set. When the encryption status is 3 it requires a mounted
 * external card and sets bEncStatus, which decides how renameUnzip publishes the package.
 * renameUnzip moves the package into the app's files directory, then either copies it to the
 * card's image folder or links it from the media image folder through a local shell command. After
 * a successful move the service resets schedules, sets the report and ready flags, records the
 * from and to versions and requests an image update. A next-boot request then stops at a
 * notification; any other request broadcasts a reboot, calls PowerManager.reboot("recovery") and,
 * if execution continues, sends a shell reboot command.
 */
package com.almero.app.apkmanager.service;

import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.almero.app.apkmanager.R;
import com.almero.app.apkmanager.StationConfig;
import com.almero.app.apkmanager.StationEnv;
import com.almero.app.apkmanager.StationProtocolControl;
import com.almero.app.apkmanager.StationUIControl;
import com.almero.app.apkmanager.activity.StationFirmwareGuideActivity;
import com.almero.app.apkmanager.database.DBControl;
import com.almero.app.apkmanager.database.DBInfo;
import com.almero.app.apkmanager.file.APKFileControl;
import com.almero.app.apkmanager.file.APKFileUtils;
import com.almero.app.apkmanager.file.APKZipUtils;
import com.almero.app.apkmanager.file.FileSecure;
import com.almero.app.apkmanager.file.StationFirmwareFS;
import com.almero.app.apkmanager.protocol.protocolException;
import com.almero.app.apkmanager.protocol.protocolServiceManger;

import java.io.File;
import java.io.IOException;
import java.net.UnknownHostException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class UpdaterService extends WakefulIntentService{
    private Context mContext;
    /**
     * Set in doWakefulWork before renameUnzip reads it; true selects the copy to the external card
     * instead of the symlink.
     */
    boolean bEncStatus = false;
    
    public UpdaterService() {
        super("UpdaterService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = this; 
    }

    @Override
    void doWakefulWork(Intent intent) {
        // This guard stops a second run from moving the package and rebooting again once an
        // earlier run has set the flag further down.
        if(StationConfig.GetFirmWareUpgradReady(mContext) == true){ //이미 업데이트 재부팅 요청이 이루어졌음
            return;
        }
        // An encryption status of 3 with no external card shows an error toast, discards the
        // database and files, and stops.
        if(FileSecure.getDeviceEncryptionStatus(mContext) == 3){
            if(!FileSecure.getExternalSDcardMounted()){
                StationUIControl.ErrToastMsg(mContext, null, getString(R.string.staion_encrypt_disable_sdcard), 3000, 0);
                StationFirmwareFS.delete_db(mContext);
                StationFirmwareFS.deleteAllFile(mContext);
                return;
            }
            else{
                bEncStatus = true;
            }
        }
        
        boolean bUpNextboot = false;
        boolean bEmergencyFirmware = false;
        // Both extras are read only when DOWN_NOTI_ONLY is on; otherwise both stay false and a
        // successful move always ends in the recovery reboot path.
        if(StationConfig.DOWN_NOTI_ONLY){
            bUpNextboot = intent.getBooleanExtra("__UPGRADE_NEXT_BOOT__", false);
            bEmergencyFirmware = intent.getBooleanExtra("__EMERGENCY_FIRMWARE__", false);
        }
        
        int ret = renameUnzip();
        if(ret != 0){
            // A failed next-boot request clears everything and re-broadcasts upgrade_nextboot. Any
            // other failed request returns silently and leaves the files in place.
            if(bUpNextboot){
                StationUIControl.ErrToastMsg(mContext, null, -1, 3000, 0);
                StationUIControl.DelStateNotification(mContext, StationUIControl.STATE_NOTI_UPGRADE_NEXT_BOOT);
                StationFirmwareFS.delete_db(mContext);
                StationFirmwareFS.deleteAllFile(mContext);
                Intent re_push = new Intent("com.almero.app.apkmanager.upgrade_nextboot");
                mContext.sendBroadcast(re_push);
            }
            return;
        }
        
        long now_time = System.currentTimeMillis();
        StationConfig.SetLastAutoUpgradeTime(mContext, now_time);
        // Both the auto-upgrade and polling intervals are reset to two weeks after a successful
        // move.
        StationConfig.setAutoUpgradeTime(mContext, StationEnv.A_2_WEEK_TIME_MS);
        StationConfig.setNotiPollingTime(mContext, StationEnv.A_2_WEEK_TIME_MS);
        // The first start time is placed one week before now: 60*60*24*7*1000 = 604,800,000 ms.
        // The long literal keeps the multiplication in long, and the result is clamped to 0 only
        // when the clock reads earlier than that.
        long last_time = now_time - (60 * 60 * 24 * 7)*1000L;
        if(last_time < 0){
          last_time = 0;
        }
        StationConfig.setFirstStartTime(mContext, last_time);
        
        // Only immediate upgrades write shutdown property value 1; the next-boot path leaves the
        // property as it is.
        if(!bUpNextboot){
            StationProtocolControl.factoryProp_proc(mContext, ShutDownService.SHUTDOWN_CMD_SET_FACTORY_PROPERTY);
        }
        
        StationConfig.SetFirmWareUpgradReport(mContext, true);
        // Set only after the package is in place, so the ready-flag guards here, in
        // SwExtractService and in SmartChargerService see a completed move.
        StationConfig.SetFirmWareUpgradReady(mContext, true); //이제 업데이트 재부팅 요청이 이루어지면 됨
        
        StationConfig.SetIsSW(mContext, false);
        
      // The running firmware's version name is recorded as the from version before the image
      // update is requested.
      StationConfig.SetFirmWareUpgradFromVer(mContext, StationProtocolControl.getFirmwareVersionName(mContext));
        
        DBInfo dbinfo = DBControl.GetPkgDBInfo(mContext, false, StationEnv.getFirmwarePkgName(), null);
        if(dbinfo != null){
            // The to version and the report popup are set only when a stored record exists.
            StationConfig.SetFirmWareUpgradToVer(mContext, dbinfo.versionName);
            StationConfig.SetUpgradeReportPopUp(mContext, true);
        }
       
        StationConfig.SetFirmwareVerName(mContext, null);

        StationUIControl.DelStateNotification(mContext, StationUIControl.STATE_NOTI_FIRMWARE_PROGRESS_ID);
        StationProtocolControl.requestImageUpdate(mContext);
        StationConfig.SetUpgradeReserveCount(mContext, 0);
        
        
        
        try {  
            // A three-second pause before either branch below; an interrupt only ends the pause
            // early.
            Thread.sleep(3*1000);    //3초 대기
        }  
        catch( InterruptedException e )
        {
        }

        // The next-boot path marks the record with state 213, shows the next-boot notification,
        // sets its report flag and returns without rebooting.
        if(StationConfig.DOWN_NOTI_ONLY && bUpNextboot){
            if(dbinfo != null){
                DBControl.updateItem(mContext, dbinfo.id, "_state", 213);
            }
            StationUIControl.SetStateNotification(mContext, StationUIControl.STATE_NOTI_UPGRADE_NEXT_BOOT, 0);
            
            StationConfig.SetUpgradeNextBootReport(mContext, true);
            if(bEmergencyFirmware){
                Intent i = new Intent(mContext, StationFirmwareGuideActivity.class);
                // NEW_TASK is required to start an activity from a service context.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(i);
            }
            else{
                Intent re_push = new Intent("com.almero.app.apkmanager.upgrade_nextboot");
                mContext.sendBroadcast(re_push);
            }
            
            return;
        }

        // The reboot broadcast goes out before the reboot call so receivers get it first.
        Intent reboot = new Intent("com.almero.app.apkmanager.update.reboot");
        mContext.sendBroadcast(reboot);

        //recovery reboot
        PowerManager power = (PowerManager)getSystemService(Context.POWER_SERVICE);
        // Code after this runs only if the call returns, and then the seven-second wait and shell
        // reboot act as a second attempt.
        power.reboot("recovery");

        try {  
            Thread.sleep(7*1000);    //7초 대기
        }  
        catch( InterruptedException e )
        {
        }

        //re boot!!!
        protocolServiceManger protocol = null;
        try {
            protocol = new protocolServiceManger(mContext, true);
        } catch (protocolException ex) {
        } catch (IOException ex) {
        } catch (ParserConfigurationException ex) {
        } catch (SAXException ex) {
        }

        if(protocol != null){
            try {
                // Commands to the local shell are sent with a trailing NUL character, as in
                // renameUnzip. Every exception here is ignored.
                protocol.protocolServiceToLocalShell("EXEC:reboot"+"\0");
            } catch (UnknownHostException e) {
            } catch (NumberFormatException e) {
            } catch (IOException e) {
            }
        }

    }
    
    /**
     * Returns 0 or -1. The package is moved with File.renameTo, which does not copy and returns
     * false when it cannot move, for example across mount points; that case yields -1.
     */
    private int renameUnzip(){
        String zipfilename = APKFileControl.getFirmwarePkgFileName();
        String stractivepath = "/data/data/com.almero.app.apkmanager/files";
        stractivepath = stractivepath + "/update.zip";

        // A false result aborts before anything is moved.
        boolean mkdir_ret = APKZipUtils.PathToMakeDir(stractivepath);
        if(mkdir_ret == false){
            return -1;
        }
            
        File src = new File(zipfilename);
        File dst = new File(stractivepath);

        boolean renOK=src.renameTo(dst);

        if(!renOK){
            return -1;
        }
        else if(bEncStatus){
            String sExternalImagePath = "/storage/sdcard1/image";
            File ExternalImagePath = new File(sExternalImagePath);
            if(! ExternalImagePath.exists()){
                ExternalImagePath.mkdirs();
            }

            File ExternalImageFile = new File("/storage/sdcard1/image/update.zip");
            // Any earlier copy is removed first, so the copy starts from an absent file.
            if(ExternalImageFile.exists()){
                ExternalImageFile.delete();
            }
            
            try {
                APKFileUtils.copyFile(dst, ExternalImageFile);
            } catch (IOException e) {
                return -1;
            }
        }
        else{
            // The symlink /data/media/0/image/update.zip points at the moved file, so the package
            // is exposed there without a second copy.
            String sourcePath = dst.getAbsolutePath();
            String softLinkPath = "/data/media/0/image";
            File sourceFile = new File(softLinkPath);
            if(! sourceFile.exists()){
                sourceFile.mkdirs();
            }
            
            String buff = "ln -s "+sourcePath+" "+softLinkPath+"/update.zip";

            protocolServiceManger protocol = null;
            try {
                protocol = new protocolServiceManger(mContext, true);
            } catch (protocolException ex) {
            } catch (IOException ex) {
            } catch (ParserConfigurationException ex) {
            } catch (SAXException ex) {
            }
            
            // If the manager cannot be built, no link is made and -1 is returned.
            if(protocol == null) return -1;

            try {
                protocol.protocolServiceToLocalShell("EXEC:"+buff+"\0");
            } catch (UnknownHostException e) {
                return -1;
            } catch (NumberFormatException e) {
            } catch (IOException e) {
                return -1;
            }
       }
       return 0;
    }

}
