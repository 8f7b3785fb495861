/*
 * Runs one StationThreadInfo command on its own thread named STATION_CMD:: plus the command
 * number, which StationEnv's name lookups rely on. run calls CmdProcess and passes its result to
 * NotifyResult.
 */
package com.almero.app.apkmanager;

public class StationThread extends Thread {

	protected static final String TAG = "StationThread";
	private volatile boolean mRunning = false;
	private StationThreadInfo mInfo;
	
	public StationThread(StationThreadInfo info) {
		super(StationEnv.CMD_THREAD_PRE_FIX + info.mCmd);
		mInfo = info;
	}
	
	boolean isRunning() {
		return mRunning;
	}
	
	public StationThreadInfo GetStationThreadInfo() {
		return mInfo;
	}
	
	public void run() {
		int ret;
		mRunning = true;
		ret = mInfo.CmdProcess();
		mInfo.NotifyResult(ret);
		mRunning = false;
	}
}
