/*
 * Checks the downloaded firmware package and broadcasts the result under a class-wide lock.
 * Nothing is done once the upgrade-ready flag is set. is_valid_pkg checks that the package file
 * exists, that a stored record exists and that the file's MD5 matches the record. A missing file
 * clears only the database; other failures clear database and files and broadcast status -1;
 * success broadcasts 0. The application's extract state is reset to 0 on every path past the
 * ready-flag check.
 */
package com.almero.app.apkmanager.service;

import android.content.Context;
import android.content.Intent;

import com.almero.app.apkmanager.ApkManager;
import com.almero.app.apkmanager.StationBroadCast;
import com.almero.app.apkmanager.StationConfig;
import com.almero.app.apkmanager.StationEnv;
import com.almero.app.apkmanager.database.DBControl;
import com.almero.app.apkmanager.database.DBInfo;
import com.almero.app.apkmanager.file.APKFileControl;
import com.almero.app.apkmanager.file.APKFileUtils;
import com.almero.app.apkmanager.file.StationFirmwareFS;
import com.almero.app.apkmanager.util.MD5Sum;

import java.io.File;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class SwExtractService extends WakefulIntentService{
    private static final Lock lock = new ReentrantLock();
    
    private Context mContext;

    ApkManager mStation;

    /**
     * Set only by a successful validation; a failure broadcast sends whatever these hold, which is
     * 0 for a fresh instance.
     */
    private long mTotalSize;
    private long mCurSize;

    public SwExtractService() {
        super("SwExtractService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = this; 
        
        mStation = (ApkManager)getApplication();
    }

    @Override
    void doWakefulWork(Intent intent) {
            lock.lock();
            try {
                // Returning here also skips the setSwExtractState(0) reset below.
                if(StationConfig.GetFirmWareUpgradReady(mContext) == true){
                    return;
                }

                int ret = is_valid_pkg();
                // With no file there is nothing to delete on disk, so only the database is cleared
                // and no status is broadcast.
                if(ret == -404){ // 다운로드 파일 없음
                    StationFirmwareFS.delete_db(mContext);
                }
                else if(ret < 0){
                    StationFirmwareFS.delete_db(mContext);
                    StationFirmwareFS.deleteAllFile(mContext);
                    StationBroadCast.sendSWStatusBroadcast(mContext, -1, mTotalSize, mCurSize);
                }
                else{
                    StationBroadCast.sendSWStatusBroadcast(mContext, 0, mTotalSize, mCurSize);
                }
                
                mStation.setSwExtractState(0);
            } finally {
                lock.unlock();
            }
    }
    
    /**
     * Returns 0 on success, -404 when the package file is absent, and -1 when the record is
     * missing or the MD5 differs.
     */
    private int is_valid_pkg(){
        String zipfilename = APKFileControl.getFirmwarePkgFileName();

        //check file
        File dn_file = new File(zipfilename);
        if(!dn_file.exists()){
            return -404;
        }

        //check info
        DBInfo dbinfo = DBControl.GetPkgDBInfo(mContext, false, StationEnv.getFirmwarePkgName(), null);
        if(dbinfo == null){
            return -1;
        }
        
        //check md5
        String md5_str = APKFileUtils.get_file_md5_str(zipfilename);
        boolean is_ok_md5sum = MD5Sum.is_ok_md5sum(md5_str, dbinfo.md5);
        if(!is_ok_md5sum){
            return -1;
        }

        // Both are set to the unzip size so the success broadcast reports a finished state, for
        // example 5000 of 5000.
        mTotalSize = dbinfo.unzip_size;
        mCurSize = mTotalSize;
        
        return 0;
    }
}
