/*
 * Click listener with a public position field that callers set before onClick; the base onClick
 * only hands it to an empty log.
 */
package com.almero.app.apkmanager.ui;

import android.view.View;

public class StationOnClickListener implements View.OnClickListener {
	public int position;
	protected static final String TAG = "StationOnClickListener";
	
    protected void log(String msg) {
    }
	
	@Override
	public void onClick(View v) {
		log("StationOnClickListener:" + position);
	}

}
