package com.almero.app.apkmanager.dms;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Parcel;

import com.almero.app.apkmanager.StationProtocolControl;

public class RemoteCommand extends DMSCommand {
    private final int MODE_RING = 0x00000001;
    private final int MODE_MUTE = 0x00000002;
    private final int MODE_VIB = 0x00000004;

    public RemoteCommand(int index, int command, String returnPhone, String password, byte isSmsType) {
        super(index, command, returnPhone, password, isSmsType);
    }

    public RemoteCommand(Parcel source) {
        super(source);
    }

    @Override
    public void run(Context context) {
        if(getCommand() == 256 && isSmsType() == true && (getState() | 0x10)  == 16 ){
            DMSTask.getInstance().endDMSService(context, getIndex(), 16);
            log("state cancel");
            return;
        }

        String pw = StationProtocolControl.pam_proc(context, "DMS_GET_PW:SKY");
        log("PAM saved password : " + pw);

        if(!getPassword().equals(pw)){
            StationDMSUtil.trackerLog("Remote command result : Wrong Passwrod");
            DMSTask.getInstance().endDMSService(context, getIndex(), 4096);
            return;
        }

        Intent remote_intent = new Intent("com.almero.app.pps.dms.remote_control");

        log(String.valueOf(getCommand()));

        if(getCommand() == 128){
        	int mode = getDelMask();

            /* Report the battery level, packed above the result code */
            if (mode == 0) {
         	   Intent intent       = null;
         	   IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
       		   intent = context.registerReceiver(null, ifilter);

         	   int battery_info = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
         	   battery_info = 2 | (battery_info*(0x6000));
         	   DMSTask.getInstance().endDMSService(context, getIndex(), battery_info);
             } else if (mode == 1) {
         	   Intent intent = new Intent ("com.almero.app.pps.dms.enable_eco");
         	   context.sendBroadcast(intent);
         	   DMSTask.getInstance().endDMSService(context, getIndex(), 2);
             }
        } else if(getCommand() == 512){

        	int mode = getDelMask();
        	AudioManager am =(AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        	switch(mode){
	        	case MODE_RING:
	        		am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
	        		break;
	        	case MODE_MUTE:
	        		am.setRingerMode(AudioManager.RINGER_MODE_SILENT);
	        		break;
	        	case MODE_VIB:
	        		am.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
	        		break;
        	}
        	DMSTask.getInstance().endDMSService(context, getIndex(), 2);
        }else{
            remote_intent.putExtra("command", getCommand());
            remote_intent.putExtra("set_mask", getDelMask());
            remote_intent.putExtra("return_num", getReturnPhone());
            remote_intent.putExtra("return_email", getHoldString());

            context.sendBroadcast(remote_intent);

            log(StationDMSUtil.getDMSValues(context));

            DMSTask.getInstance().endDMSService(context, getIndex(), 2);
        }
    }
    @Override
    protected void log (String s) {
    }

}
