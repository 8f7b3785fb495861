package com.almero.app.apkmanager.dms;

import android.content.Context;
import android.os.Parcel;

import com.almero.app.apkmanager.StationProtocolControl;

public class WipeDataCommand extends DMSCommand{

	public WipeDataCommand(int index, int command, String returnPhone, String password, byte isSmsType) {
		super(index, command, returnPhone, password, isSmsType);
	}

	public WipeDataCommand(Parcel source) {
		super(source);
	}
	
	@Override
	public void run(final Context context) {

        String pw = StationProtocolControl.pam_proc(context, "DMS_GET_PW:SKY");
		log("PAM saved password : " + pw);

		boolean bNeedPasswordCheck = true;

        if(bNeedPasswordCheck == true && !(getPassword().equals(pw)) ){
			StationDMSUtil.trackerLog("Remote Control Wrong password");

			DMSTask.getInstance().endDMSService(context, getIndex(), 4096);
			return;
		}else{
			log("valid password!");
	
			Thread t = new Thread(new Runnable() {
	            public void run() {
	            	log("Thread start");
	            	String command = "DMS_SET_DEL_DATA:" + String.valueOf(getDelMask());
	                StationDMSUtil.trackerLog("Remote Control Set Delete Area Mask : " + String.valueOf(getDelMask()));						
	                StationProtocolControl.pam_proc(context, command);
	                command = "DMS_EXE_DEL_DATA:" + String.valueOf(getDelMask());            
	                StationDMSUtil.trackerLog("Remote Control Set Delete Mask : " + command);
	                StationProtocolControl.pam_proc(context, command);
	
	                StationDMSUtil.trackerLog(StationDMSUtil.getDMSValues(context));			
	                DMSTask.getInstance().endDMSService(context, getIndex(), 2);
	            }
	        });
	        t.start();
	    }
	}
}
