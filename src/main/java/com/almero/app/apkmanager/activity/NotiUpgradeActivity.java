/*
 * Routes an upgrade notification tap by the stored state of the firmware package, read through
 * DBControl. A record with state 110 or more opens message screen 5. A lower state opens the
 * firmware screen, as fragment 2 of the main activity on tablets or as StationFirmwareActivity
 * elsewhere. No record opens message screen 2. In every case it then clears the stop notification
 * and finishes without animation.
 */
package com.almero.app.apkmanager.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.almero.app.apkmanager.APKMainActivity;
import com.almero.app.apkmanager.ApkManager;
import com.almero.app.apkmanager.StationBroadCast;
import com.almero.app.apkmanager.StationConfig;
import com.almero.app.apkmanager.StationEnv;
import com.almero.app.apkmanager.StationUIControl;
import com.almero.app.apkmanager.database.DBControl;
import com.almero.app.apkmanager.database.DBInfo;

public class NotiUpgradeActivity extends Activity{
	private Context mContext = null;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		if(StationConfig.isTablet(mContext)) 
  		{
	        // Tablets are locked to landscape before any routing happens.
	        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE); 
		}
		DBInfo dbinfo = DBControl.GetPkgDBInfo(mContext, false, StationEnv.getFirmwarePkgName() , null);
		
		// For example, state 110 goes here and 109 takes the next branch; the null checks send a
		// missing record to the last branch.
		if(dbinfo != null && dbinfo.state >= 110)
		{
			StationBroadCast.startMessageActivity(mContext, 5);
		}
		else if(dbinfo != null && dbinfo.state < 110)
		{		
			Intent temp_intent = null;
			if(StationConfig.isTablet(mContext))
	  		{
				temp_intent = new Intent(mContext, APKMainActivity.class);
				temp_intent.putExtra("activeFragment", 2);
	          	ApkManager mg = ((ApkManager)getApplication());
	          	mg.setnActiveFragment(2);
			}
	  		else
	  			temp_intent = new Intent(this, StationFirmwareActivity.class); 
			startActivity(temp_intent);
		}
		else
		{
			StationBroadCast.startMessageActivity(mContext, 2);
		}
		
		//Notification Delete 
		StationUIControl.DelStateNotification(this, StationUIControl.STATE_NOTI_SW_STOP_ID);
		overridePendingTransition(0,0); 
		finish();
	}
}
