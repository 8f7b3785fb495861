package com.almero.app.apkmanager.activity;

import android.app.Activity;

/**
 * Common base of the station screens. The screens extending it use only what Activity offers.
 */
public abstract class StationCommonActivity extends Activity {
}
