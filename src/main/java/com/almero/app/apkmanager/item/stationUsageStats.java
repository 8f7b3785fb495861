/*
 * Usage record for one package: how often it was launched, the launch time value and a display
 * name.
 */
package com.almero.app.apkmanager.item;

public class stationUsageStats {
	//historical stats
	public String mPkgName;
	public int mLaunchCount;
	public long mLaunchTime;
	public String mAppName;
	
	/**
	 * The display name falls back to the package name when no app name is given.
	 */
	public stationUsageStats(String pkgName, int launchCount, long launchTime){
		mPkgName 		= pkgName;
		mLaunchCount 	= launchCount;
		mLaunchTime 	= launchTime;
		mAppName 		= pkgName;
	}
	
	public stationUsageStats(String pkgName, int launchCount, long launchTime, String appName){
		mPkgName 		= pkgName;
		mLaunchCount 	= launchCount;
		mLaunchTime 	= launchTime;
		mAppName 		= appName;
	}
}
