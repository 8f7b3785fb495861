/*
 * Reuses the notification settings screen, with mEasyUpType set to 1 before the parent's onCreate
 * runs.
 */
package com.almero.app.apkmanager.activity;

import android.os.Bundle;

public class EasyUPSettingActivity extends StationNotiSetActivity {

	@Override
	public void onCreate(Bundle icicle) {
        mEasyUpType = 1;
		super.onCreate(icicle);
	}
}
