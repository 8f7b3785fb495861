/*
 * Acts as a pass-through screen that, on creation, locks tablets to landscape and immediately
 * opens APKMainActivity, adding the extra activeFragment=5 only on tablets, then finishes.
 * Transitions are disabled both when the new screen opens and, through the finish override, when
 * this one closes, so the hop is not visible.
 */
package com.almero.app.apkmanager.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.almero.app.apkmanager.APKMainActivity;
import com.almero.app.apkmanager.StationConfig;

public class StationEasyUpActivity extends StationCommonActivity {

	private Context mContext;

	private void StartUpdateAlarmSet() {
		if(StationConfig.isTablet(mContext)){
			Intent temp_intent = new Intent(mContext, APKMainActivity.class);
			temp_intent.putExtra("activeFragment", 5);
			startActivity(temp_intent);
		}else{
			Intent temp_intent = new Intent(this, APKMainActivity.class);
			startActivity(temp_intent);
		}
		// Zero animations suppress the transition into APKMainActivity.
		overridePendingTransition(0,0);
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		if(StationConfig.isTablet(mContext) ){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		StartUpdateAlarmSet();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
    protected void onDestroy() {
        super.onDestroy();
    }

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(0, 0);
	}
}
