/*
 * Starts and stops timers, each a StationThread running command 1 with a timer id, tracked in a
 * caller-owned thread list.
 */
package com.almero.app.apkmanager;

import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;

public class StationTimer {

	public static final int INIT = 0;
	public static final int MANAGER_EDIT_KEY = 1;

	/**
	 * Starts a new timer only when no command-1 entry with this timer_id is in the list, and
	 * returns true in that case; it returns false if one already exists. sleep_time is stored in
	 * mInputInt1.
	 */
	public static boolean start(Context context, ArrayList<StationThread> thread_list, 
			Handler handler, int timer_id, int sleep_time) {

		StationThreadInfo thread_info;
		StationThread backgound;
		boolean result = false;
		
		// command 1: timer thread
		int ret = StationEnv.getPosCmdThread(thread_list, 1, timer_id);
		if(ret < 0){
			thread_info = new StationThreadInfo(context, 1, handler);
			thread_info.id = timer_id;
			thread_info.mInputInt1 = sleep_time;
			backgound = new StationThread(thread_info);
			StationEnv.addCmdThread(thread_list, 0, backgound);
			backgound.start();
			result = true;
		} 
		return result;
	}
	
	public static void stop(ArrayList<StationThread> thread_list, int timer_id) {
		StationThreadInfo thread_info;
		thread_info = StationEnv.getInfoCmdThread(thread_list, 1, timer_id);
		if(thread_info != null) {
			thread_info.DeActiveThead();
			// Resetting id to 0 lets a later start with the same timer_id create a new timer even
			// though this entry stays in the list.
			thread_info.id = 0;
			thread_info.mHandler = null;
		}
	}

}
