/*
 * Routes a new-app notification tap to the new-and-update list: tablets open the main activity on
 * fragment 1, and other devices open StationNewAndUpdateActivity directly. It then clears the
 * new-and-update notification and finishes without a transition animation.
 */
package com.almero.app.apkmanager.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.almero.app.apkmanager.APKMainActivity;
import com.almero.app.apkmanager.ApkManager;
import com.almero.app.apkmanager.StationConfig;
import com.almero.app.apkmanager.StationUIControl;

public class NotiNewAppActivity extends Activity {
	protected static final String TAG = "NotiNewAppActivity";
	Context mContext = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		if(StationConfig.isTablet(mContext)) {
          	Intent temp_intent = new Intent(mContext,APKMainActivity.class);
          	// Index 1 is set both as an intent extra and on the application object before the main
          	// activity starts.
          	temp_intent.putExtra("activeFragment", 1);
          	((ApkManager)getApplication()).setnActiveFragment(1);
        	startActivity(temp_intent);	
		} else {
							
			Intent temp_intent = new Intent(this, StationNewAndUpdateActivity.class); 
			startActivity(temp_intent);
		}
		StationUIControl.DelStateNotification(this, StationUIControl.STATE_NOTI_NEW_AND_UPDATE);
		// Passing zero for both animations hides the switch through this pass-through screen.
		overridePendingTransition(0,0);  
		finish();
	}
}
