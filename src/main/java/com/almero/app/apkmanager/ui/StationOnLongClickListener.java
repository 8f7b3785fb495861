/*
 * Long-click listener with a public position field; onLongClick passes it to an empty log and
 * returns false, leaving the long click unconsumed.
 */
package com.almero.app.apkmanager.ui;

import android.view.View;

public class StationOnLongClickListener implements View.OnLongClickListener {
	protected static final String TAG = "StationOnLongClickListener";
	
    protected void log(String msg) {
    }
    
	public int position;
	@Override
	public boolean onLongClick(View v) {
		log("StationOnLongClickListener:" + position);
		return false;
	}

}
