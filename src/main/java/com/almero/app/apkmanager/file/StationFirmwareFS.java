package com.almero.app.apkmanager.file;

import android.content.Context;

import com.almero.app.apkmanager.StationConfig;
import com.almero.app.apkmanager.StationEnv;
import com.almero.app.apkmanager.database.DBControl;
import com.almero.app.apkmanager.database.DBInfo;
import com.almero.app.apkmanager.protocol.protocolException;
import com.almero.app.apkmanager.protocol.protocolServiceManger;

import java.io.File;
import java.io.IOException;
import java.net.UnknownHostException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class StationFirmwareFS {

    public static boolean is_update_reboot() {
        boolean result = false;
        return result;
    }

    public static final String FIRMWARE_ASSET = "assets";
    public static final String FIRMWARE_EXTRACT_PATH = "/storage/sdcard0/image";
    public static final String FIRMWARE_EXTRACT_PATH_NEW = "/data/data/com.almero.app.apkmanager/files";
    public static final String FIRMWARE_EXTRACT__ENC_PATH = "/storage/sdcard1/image";

    public static final String SKY_STATION_UPDATE_MD5 = "sky_station_update.md5";

    public static final String SDCARD_WORK_SUB_FIRMWARE_PATH = "/Firmware";

    synchronized public static void deleteImageFile() {
        File del_file = new File(StationFirmwareFS.FIRMWARE_EXTRACT_PATH_NEW);
        boolean is_dir_exists = del_file.exists();
        if( is_dir_exists ){
            File updatezip = new File( StationFirmwareFS.FIRMWARE_EXTRACT_PATH_NEW +"/"+ "update.zip" );
            if( updatezip.exists() ){
                updatezip.delete();
            }
            File md5_sum_file = new File( StationFirmwareFS.FIRMWARE_EXTRACT_PATH_NEW +"/"+ SKY_STATION_UPDATE_MD5);
            if( md5_sum_file.exists() ){
                md5_sum_file.delete();
            }
        }

        File encUpdateZip = new File( StationFirmwareFS.FIRMWARE_EXTRACT__ENC_PATH +"/"+ "update.zip" );
        if( encUpdateZip.exists() ){
            encUpdateZip.delete();
        }
    }

    synchronized public static void deleteImageFile(Context context) {
        String strActiveSdPath = new StringBuilder(String.valueOf(APKFileControl.getEncrypTionStateActiveSDpath(context))).toString();

        File del_file = new File(strActiveSdPath);
        boolean is_dir_exists = del_file.exists();
        if( is_dir_exists ){
            File updatezip = new File( new StringBuilder(strActiveSdPath).append("/").append("update.zip").toString());
            if( updatezip.exists() ){
                updatezip.delete();
            }
            File md5_sum_file = new File(new StringBuilder(strActiveSdPath).append("/").append(SKY_STATION_UPDATE_MD5).toString());
            if( md5_sum_file.exists() ){
                md5_sum_file.delete();
            }
        }
    }

    synchronized public static void deleteZipFile() {
        File del_file = new File( APKFileControl.getFirmwarePkgFileName() );
        if( del_file.exists() == false )
            return;

        try{
            if (del_file != null && del_file.exists()) {
                APKFileUtils.forceDelete(del_file);
            }
        } catch(IOException e){

        }
    }

    synchronized public static void deleteZipFile(Context context) {
        File del_file = new File( APKFileControl.getFirmwarePkgFileName(context) );
        if( del_file.exists() == false )
            return;

        try{
            if (del_file != null && del_file.exists()) {
                APKFileUtils.forceDelete(del_file);
            }
        } catch(IOException e){

        }
    }

    synchronized public static void delete_db(Context context) {
        DBInfo dbinfo = null;

        dbinfo = DBControl.GetPkgDBInfo(context, false, StationEnv.getFirmwarePkgName(),null);
        if(dbinfo != null){
            DBControl.deleteItem(context, dbinfo.id);
        }
    }

     synchronized public static void deleteAllFile(Context context){
        StationConfig.SetFirmWareUpgradReady(context, false);
        deleteZipFile();
        deleteImageFile();

        protocolServiceManger pm = null;
        try {
            pm = new protocolServiceManger(context,true );
        } catch (protocolException | ParserConfigurationException | SAXException | IOException e) {
        }

        if(pm != null ){
            try {
                pm.protocolServiceToLocalShell("EXEC:rm /data/media/0/image/update.zip\0" );
            } catch (NumberFormatException | UnknownHostException e) {
            } catch (IOException e) {
            }
        }
    }

}
