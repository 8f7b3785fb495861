/*
 * Opens the firmware screen when an upgrade-stop notification is tapped. On tablets it goes
 * through the main activity, with fragment 2 set in both the extra and the application object;
 * elsewhere it opens StationFirmwareActivity. It then removes the stop notification and finishes
 * with no transition animation.
 */
package com.almero.app.apkmanager.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.almero.app.apkmanager.APKMainActivity;
import com.almero.app.apkmanager.ApkManager;
import com.almero.app.apkmanager.StationConfig;
import com.almero.app.apkmanager.StationUIControl;

/*
 * Version Upgrade Activity
 * 
 */

public class NotiUpgradeStopActivity extends Activity{
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Main List View 
		Intent temp_intent = null;		
		// The application context is used for the tablet check and the tablet intent, while the
		// phone intent is built from the activity itself.
		if(StationConfig.isTablet(getApplicationContext())) 
  		{
			temp_intent = new Intent(getApplicationContext(), APKMainActivity.class); 
			temp_intent.putExtra("activeFragment", 2);
          	ApkManager mg = ((ApkManager)getApplication());
          	mg.setnActiveFragment(2);
  		}
  		else
  			temp_intent = new Intent(this, StationFirmwareActivity.class); 
        startActivity(temp_intent);
        //Notification Delete 
        StationUIControl.DelStateNotification(this, StationUIControl.STATE_NOTI_SW_STOP_ID);
        overridePendingTransition(0,0); 
        finish();
	}
}
