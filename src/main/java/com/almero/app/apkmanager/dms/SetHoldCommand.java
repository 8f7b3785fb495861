package com.almero.app.apkmanager.dms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Parcel;

import com.almero.app.apkmanager.StationProtocolControl;

public class SetHoldCommand extends DMSCommand {

    private boolean mIsReceiveAck;
    private SetHoldReceiever mReceiver;

    public SetHoldCommand(int index, int command, String returnPhone, String password, byte isSmsType) {
        super(index, command, returnPhone, password, isSmsType);
    }

    public SetHoldCommand(Parcel source) {
        super(source);
    }

    private class SetHoldReceiever extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            StationDMSUtil.trackerLog("INTENT : "+intent.getAction());
            if (intent.getAction().equals("com.almero.app.pps.dms.enable_hold_ack")) {
                mIsReceiveAck = true;
            }
        }
    }
    @Override
    public void run(Context context) {

        mReceiver = new SetHoldReceiever();
        context.registerReceiver(mReceiver, new IntentFilter("com.almero.app.pps.dms.enable_hold_ack"));

        String pw = StationProtocolControl.pam_proc(context, "DMS_GET_PW:SKY");
        log("PAM saved password : " + pw);

		boolean bNeedPasswordCheck = true;

		if(bNeedPasswordCheck == false || getPassword().equals(pw)){
            /* Set hold flag */
            int data = Integer.parseInt(StationProtocolControl.pam_proc(context, "DMS_GET_HOLD:SKY"));
            data |= 0x00000001;

            StationProtocolControl.pam_proc(context, "DMS_SET_HOLD:" + data);

            /* Set reply message phone Number */
            String hold_string = null;
            if (getHoldString() == null)
                hold_string = "<_PANTECHVEGA_>" + getReturnPhone();
            else
                hold_string = getHoldString() + "<_PANTECHVEGA_>" + getReturnPhone();

            if (hold_string != null && hold_string.length() > 0) {
                String command = "DMS_SET_HOLD_INFO:" + hold_string;
                log(command);
                StationProtocolControl.pam_proc(context, command);
            }

            Intent intent = new Intent("com.almero.app.pps.dms.enable_hold");
            context.sendBroadcast(intent);
            
            log(StationDMSUtil.getDMSValues(context));

            //wait up to 20 seconds for the ack
            int isWait = 20;
            while(isWait > 0 && mIsReceiveAck == false){
                isWait--;
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            context.unregisterReceiver(mReceiver);

            DMSTask.getInstance().endDMSService(context, getIndex(), 2);
        }else{
            context.unregisterReceiver(mReceiver);
            StationDMSUtil.trackerLog("Remote Control Wrong password");
            DMSTask.getInstance().endDMSService(context, getIndex(), 4096);
        }
    }
}
