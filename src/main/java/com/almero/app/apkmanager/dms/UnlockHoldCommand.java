package com.almero.app.apkmanager.dms;

import android.content.Context;
import android.os.Parcel;

import com.almero.app.apkmanager.StationProtocolControl;

public class UnlockHoldCommand extends DMSCommand {

    public UnlockHoldCommand(int index, int command, String returnPhone, String password, byte isSmsType) {
        super(index, command, returnPhone, password, isSmsType);
    }

    public UnlockHoldCommand(Parcel source) {
        super(source);
    }

    @Override
    public void run(Context context) {
        String res = null;
        String pw = StationProtocolControl.pam_proc(context, "DMS_GET_PW:SKY");
        log("PAM saved password : " + pw);
        if( !getPassword().equals(pw) ){
            StationDMSUtil.trackerLog("Remote unlock result : Wrong Passwrod");
            DMSTask.getInstance().endDMSService(context, getIndex(), 4096);
            return;
        }

        int getHold = Integer.parseInt(StationProtocolControl.pam_proc( context, "DMS_GET_HOLD:SKY"));
        getHold &= ~0x00000001;

        StationProtocolControl.pam_proc( context, "DMS_SET_HOLD:" + getHold );

        StationDMSUtil.trackerLog("Remote unlock result : "+StationProtocolControl.pam_proc(context, "DMS_GET_HOLD:SKY"));
        DMSTask.getInstance().endDMSService(context, getIndex(), 2);
        
        log("Disply unlock result : " + res);
    }
    
    @Override
    protected void log (String s) {
    }

}
