/*
 * Acts as a pass-through for the update-notification setting tap. It starts
 * StationNotiSetActivity, clears the STATE_SET_UPDATENOTI notification and finishes with no exit
 * animation, showing nothing itself.
 */
package com.almero.app.apkmanager.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.almero.app.apkmanager.StationUIControl;

public class NotiSettingActivity extends Activity {
	protected static final String TAG = "NotiSettingActivity";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent temp_intent = new Intent(this, StationNotiSetActivity.class); 
		startActivity(temp_intent);
		//Notification Delete 
		StationUIControl.DelStateNotification(this, StationUIControl.STATE_SET_UPDATENOTI);
		// Zero for both resources suppresses the transition.
		overridePendingTransition(0,0);	
		finish();
	}
}
