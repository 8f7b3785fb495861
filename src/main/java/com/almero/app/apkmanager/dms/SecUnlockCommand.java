package com.almero.app.apkmanager.dms;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Parcel;

import com.almero.app.apkmanager.StationProtocolControl;
import com.almero.app.apkmanager.util.StationPwEncoding;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

public class SecUnlockCommand extends DMSCommand {

    public SecUnlockCommand(int index, int command, String returnPhone, String password, byte isSmsType) {
        super(index, command, returnPhone, password, isSmsType);
    }

    public SecUnlockCommand(Parcel source) {
        super(source);
    }

    @Override
    public void run(Context context) {

        String result = null;
        String airUnlockPassword = null;
        try {
            String serial = StationProtocolControl.pam_proc(context, "GET_BSN_PROPERTY:SKY");
            airUnlockPassword = StationPwEncoding.getSHA1forAirUnlock(serial, Build.MODEL);
            StationDMSUtil.trackerLog("Air unlock password generated");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        } finally{
            if(airUnlockPassword == null){
                DMSTask.getInstance().endDMSService(context, getIndex(), 20480);
            }
            
            if( !getPassword().equals(airUnlockPassword) ){
                StationDMSUtil.trackerLog("Air unlock result : Wrong Passwrod");
                DMSTask.getInstance().endDMSService(context, getIndex(), 20480);
                return;
            }
        }
        
        int data = Integer.parseInt(StationProtocolControl.pam_proc(context, "DMS_GET_HOLD:SKY"));
        data |= 0x00000004;

        StationProtocolControl.pam_proc(context, "DMS_SET_HOLD:" + data);

        data = Integer.parseInt(StationProtocolControl.pam_proc(context, "DMS_GET_HOLD:SKY"));

        DMSTask.getInstance().endDMSService(context, getIndex(), 2);
        Intent intent = new Intent("com.almero.app.pps.dms.unlock_sec_hold");
        context.sendBroadcast(intent);
        
        log("Disply security secret unlock result : " + result);

    }

    @Override
    protected void log (String s) {
    }
}
