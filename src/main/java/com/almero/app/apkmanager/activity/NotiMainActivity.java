/*
 * Acts as a pass-through for a notification tap. It opens the main activity, removes the
 * new-and-update state notification and finishes at once, so it never shows content of its own.
 */
package com.almero.app.apkmanager.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.almero.app.apkmanager.APKMainActivity;
import com.almero.app.apkmanager.StationUIControl;

public class NotiMainActivity extends Activity {
	protected static final String TAG = "NotiMainActivity";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent temp_intent = new Intent(this,APKMainActivity.class); 
		startActivity(temp_intent);
		
		//Notification Delete 
		StationUIControl.DelStateNotification(this, StationUIControl.STATE_NOTI_NEW_AND_UPDATE);

		finish();
	}
}
