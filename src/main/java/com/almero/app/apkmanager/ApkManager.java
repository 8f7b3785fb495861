/*
 * Runs once per process as the Application: it reads its own version code, treats the run as the
 * first one when a station preferences file is absent, and applies exactly one carrier or tablet
 * feature profile by writing static flags into StationFeature and settings through StationConfig.
 * It then starts a background HandlerThread and posts a boot-start request to it. TaskHandler
 * processes two messages in arrival order: one starts the boot-complete package service while boot
 * is not yet complete, and the other marks boot complete and launches follow-up services. The
 * other getters and setters hold shared state for other components.
 */
package com.almero.app.apkmanager;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;

import com.almero.app.apkmanager.protocol.protocolPkgInfo;
import com.almero.app.apkmanager.service.AirlogService;
import com.almero.app.apkmanager.service.WakefulIntentService;
import com.almero.app.apkmanager.util.sCarrierInfo;
import com.almero.app.apkmanager.service.StationService;

import java.io.File;
import java.lang.reflect.Method;

public class ApkManager extends Application {

	protected static final String TAG = "ApkManager"; 

	/**
	 * Handler messages are handled in order on this thread's looper, off the main thread.
	 */
	private HandlerThread mTaskThread;
    private TaskHandler mTaskHandler;
    
    /**
     * Set true only while handling MESSAGE_COMPLETE_BOOT_SERVICE and cleared by reInit; it decides
     * whether a start request still launches the boot service.
     */
    private boolean mIsBootComplete;
    /**
     * Computed once in onCreate before load_config, so the profile loaders can write size limits
     * only on the first run.
     */
    private boolean mIsFirstRun;
    private boolean bPkgRemoved = false;
    private boolean bNetTimeOut = false;
    
    private Context mContext;
    private int mSwExtractState;
    
    private SharedPreferences mPrefs;
    private String mVersion = null;
    private String mAppInfoWorkingPackage = null;
    private protocolPkgInfo mPkgInfo = null;

    /**
     * Stays -1 until loadConfigruration_task sets it to 1.
     */
    private int stationConfigDone = -1;
    private int nActiveFragment = -1;

    /**
     * Set true during boot completion when the boot count property is present and is neither "E"
     * nor "0"; nothing here sets it back to false.
     */
    public boolean isReset = false;
    
	/**
	 * The L on the last factor makes the final multiply long: 2048*1024 = 2,097,152 as int, times
	 * 1024L gives 2,147,483,648, which would overflow an int.
	 */
	public final long SIZE_2048MB	= 2048*1024*1024L;
	public final long SIZE_100MB	= 100*1024*1024L;
	public final long SIZE_30MB		= 30*1024*1024L;
	
	public boolean bEnableNewApp = false;

    @Override
    public void onCreate() {
        mVersion = getVersionString(this);
        mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Must run before load_config because every profile loader reads mIsFirstRun.
        mIsFirstRun = checkIfIsFirstRun();
        
		// Assigned before load_config because load_config and the loaders pass mContext to
		// StationConfig and StationProtocolControl.
		mContext = this;

        mTaskThread = new HandlerThread("ApkManager-AsyncThread");
        mTaskThread.start();
        // getLooper is called after start, so the thread's looper exists when the handler is bound
        // to it.
        mTaskHandler = new TaskHandler(mTaskThread.getLooper());

       load_config(mContext);
       
        // Config is already loaded at this point, so the boot service starts with the profile
        // flags applied.
        requestStartBootService();		
    }

    /**
     * Stores the first start time only while it is still 0, then applies one profile in priority
     * order: firmware name containing "KBTW", then "KCTW", then KT, LGT, SKT, CJ, then tablet. For
     * example, a name like "xxKBTWxx" selects the Maruko profile even on a KT carrier. If no
     * branch matches, StationFeature keeps its current values.
     */
    private void load_config(Context context) {
    	
		if(StationConfig.getFirstStartTime(context) == 0) {
			long now_time = System.currentTimeMillis();
			StationConfig.setFirstStartTime(context, now_time);
		}
		
		// A null version name skips both TW branches and falls through to the carrier checks.
		String Carrier_Version = StationProtocolControl.getFirmwareVersionName(mContext);

        sCarrierInfo carrier_info = new sCarrierInfo(context);

        if(Carrier_Version != null && Carrier_Version.contains("KBTW")) 
        {
        	load_TW_MARUKO_feature();
        }
        else if(Carrier_Version != null && Carrier_Version.contains("KCTW")) 
        {
        	load_TW_NO6_feature();
        } else if(carrier_info.iscarrierKT()){
        	load_kt_feature();
        } else if(carrier_info.iscarrierLGT()) {
        	load_lgt_feature();
        } else if(carrier_info.iscarrierSKT()) {
        	load_skt_feature();
        } else if(carrier_info.iscarrierCJ()) {
        	load_cj_feature();
        } else if(StationConfig.isTablet(context)) {
        	load_tablet_feature();
        }  
    }

//TW Maruko
private void load_TW_MARUKO_feature() {
	
	// The shared TW settings run first, so the carrier tag set after them is the one that stays.
	load_TW_feature();

	StationFeature.mCarrierInfo = "KBTW";
}

//TW NO6
private void load_TW_NO6_feature() {
	
	load_TW_feature();

	StationFeature.mCarrierInfo = "KCTW";
}

// TW
	private void load_TW_feature() {

		// Only the unset value 0 is replaced, so a value already stored is kept.
		if(StationConfig.GetStationUseConfirm(mContext) == 0)
			StationConfig.SetStationUseConfirm(mContext, 2);
		
		// Ranking is turned off on every start, not only on the first run.
		if(StationConfig.GetRankingEnable(mContext))
			StationConfig.SetRankingEnable(mContext, false);
			
		StationFeature.Feature_NewAndUpdatable_App = false;
		StationFeature.Feature_DownloadActivity = false;
		StationFeature.Feature_Skip_Privacy_Info = true;
		StationFeature.is_billing = true;
		StationFeature.is_setting_network = true;
		StationFeature.is_auto_sw_skip_agree = true;
		StationFeature.is_sw_up_result = false;
		StationFeature.is_sw_up_reserved_noti = false;
		// Net use is forced to 0 on every start, while CJ and tablet set it only on the first run.
		StationConfig.SetNetUse(mContext, 0);
		StationFeature.is_all_billing = true;
		StationFeature.Feature_ContactAddress = false;
		StationFeature.Feature_SupportLandScape = false;
		
		// Limits are written only on the first run, so values changed later survive restarts;
		// 100*1024*1024L is 104,857,600 bytes.
		if(this.mIsFirstRun)
		{
			StationConfig.SetRankingEnable(mContext, false);
			
			StationConfig.SetUpdateLimitSize(mContext, 100*1024*1024L);
			StationConfig.SetFirmwareUpdateLimitSize(mContext,100*1024*1024L);
		}
		
		
	}
    //LG U+
    private void load_lgt_feature() {

        StationFeature.is_billing = false;
        StationFeature.is_setting_network = false;
        StationFeature.is_auto_sw_skip_agree = true;
        StationFeature.is_sw_up_result = true;
        StationFeature.is_sw_up_reserved_noti = true;
        StationConfig.SetNetUse(mContext, 1);
        StationFeature.mCarrierInfo = "LG U+";
        
        
		if(this.mIsFirstRun) 
		{
			// 2048*1024*1024L is 2,147,483,648 bytes, the same as SIZE_2048MB.
			StationConfig.SetUpdateLimitSize(mContext, 2048*1024*1024L);
			StationConfig.SetFirmwareUpdateLimitSize(mContext,2048*1024*1024L);
		}
    }

    //KT
    private void load_kt_feature() {

        StationFeature.is_billing = false;
        StationFeature.is_setting_network = false;
        StationFeature.is_auto_sw_skip_agree = false;
        StationFeature.is_sw_up_result = false;
        StationFeature.is_sw_up_reserved_noti = false;
        // Net use is forced to 1 on every start.
        StationConfig.SetNetUse(mContext, 1);
		StationFeature.mCarrierInfo = "KT-KOR"; 

		if(this.mIsFirstRun) {
			StationConfig.SetUpdateLimitSize(mContext, 100*1024*1024L);
			StationConfig.SetFirmwareUpdateLimitSize(mContext,100*1024*1024L);
		}
    }
    //SKT
    private void load_skt_feature() {

        StationFeature.is_billing = true;
        StationFeature.is_setting_network = true;
        StationFeature.is_auto_sw_skip_agree = false;
        StationFeature.is_sw_up_result = false;
        StationFeature.is_sw_up_reserved_noti = false;
        StationFeature.is_auto_sw_billing_only_noti = true;
        StationFeature.is_support_smart_charger = true;
        StationConfig.SetNetUse(mContext, 1);
		StationFeature.mCarrierInfo = "SKT-KOR"; 

		if(this.mIsFirstRun) 
		{
			StationConfig.SetUpdateLimitSize(mContext, 100*1024*1024L);
			StationConfig.SetFirmwareUpdateLimitSize(mContext,100*1024*1024L);
		}
    }
    //CJ
    private void load_cj_feature() {

	        StationFeature.is_billing = true;
	        StationFeature.is_setting_network = true;
	        StationFeature.is_auto_sw_skip_agree = false;
	        StationFeature.is_sw_up_result = false;
	        StationFeature.is_sw_up_reserved_noti = false;
    		StationFeature.mCarrierInfo = "CJ-KOR"; 
    		
            // On the first run only, this sets net use to 0 and both limits to 30*1024*1024L,
            // which is 31,457,280 bytes.
            if(this.mIsFirstRun) {  
            	StationConfig.SetNetUse(mContext, 0); 
            	StationConfig.SetUpdateLimitSize(mContext, 30*1024*1024L);
    			StationConfig.SetFirmwareUpdateLimitSize(mContext,30*1024*1024L);
            }
    }
    
    //Tablet
    private void load_tablet_feature() {

        // The tablet profile sets no carrier tag and no size limits.
        StationFeature.is_billing = true;
        StationFeature.is_setting_network = false;
        StationFeature.is_auto_sw_skip_agree = false;
        StationFeature.is_sw_up_result = false;
        StationFeature.is_sw_up_reserved_noti = false;
        
        if(this.mIsFirstRun) {  
        	StationConfig.SetNetUse(mContext, 0);
        }
    }
    
    
    /**
     * Looks up the hard-coded package name and returns versionCode as a decimal string. A missing
     * package becomes a RuntimeException, which fails onCreate.
     */
    private static String getVersionString(Context context) {
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo("com.almero.app.apkmanager", 0);
            return String.valueOf(pi.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    public void setCurAppInfo(protocolPkgInfo pi) {
    	mPkgInfo = pi;
    }

    public protocolPkgInfo getCurAppInfo() {
    	return mPkgInfo;
    }

    public String getVersion() {
        // Returns "" instead of null if onCreate has not yet set the version.
        return (mVersion != null) ? mVersion : "";
    }

    public String getPamVersion() {
        // Returns null when the "PAM_VER" key was never stored.
        return mPrefs.getString("PAM_VER", null);
    }
    
    public boolean getIsFirstRun() {
    	return this.mIsFirstRun;
    }

    // First run is detected by the absence of the station preferences file
    private boolean checkIfIsFirstRun() {
    	// Only the file's existence is checked; its contents are not read.
    	File file = new File("/data/data/com.almero.app.apkmanager/shared_prefs/station_810.pref.xml");
		return !file.exists();
    }

    public boolean isReady() {
        return mIsBootComplete;
    }
    
    /**
     * Clearing the flag first lets the re-posted start message launch the boot service again.
     */
    public void reInit() {
    	mIsBootComplete = false;
        requestStartBootService();
    }
    
    public void setPKGRemoved(boolean bR) {
    	this.bPkgRemoved = bR;
    }
    
    public boolean IsPKGRemoved() {
    	return this.bPkgRemoved;
    }
    
    public void setNetTimeOut(boolean b) {
    	this.bNetTimeOut = b;
    }
    
    public boolean getNetTimeOut() {
    	return this.bNetTimeOut;
    }
    
    public String getAppInfoWorkingPackage() {
    	return this.mAppInfoWorkingPackage;
    }
    
    public void setAppInfoWorkingPackage(String pkg) {
    	this.mAppInfoWorkingPackage = pkg;
    }

    public void requestStartBootService() {
        // The handler checks mIsBootComplete when it handles the message, not when the message is
        // sent.
        mTaskHandler.sendMessage(mTaskHandler.obtainMessage(TaskHandler.MESSAGE_START_BOOT_SERVICE));
    }

    public void requestUpdateBootComplete() {
        mTaskHandler.sendEmptyMessage(TaskHandler.MESSAGE_COMPLETE_BOOT_SERVICE);
    }

    public void setSwExtractState(int state) {
    	mSwExtractState = state;
    }

    public int getSwExtractState() {
    	return mSwExtractState;
    }

    public int getStationConfigDone() {
        return stationConfigDone;
    }

    public void setStationConfigDone(int stationConfigDone) {
        this.stationConfigDone = stationConfigDone;
    }

    public int getnActiveFragment() {
        return nActiveFragment;
    }

    public void setnActiveFragment(int nActiveFragment) {
        this.nActiveFragment = nActiveFragment;
    }
    
    /**
     * Runs on mTaskThread, so the two cases never overlap and see each other's writes to
     * mIsBootComplete.
     */
    private class TaskHandler extends Handler {
        private static final int MESSAGE_COMPLETE_BOOT_SERVICE = 1;
        private static final int MESSAGE_START_BOOT_SERVICE = 2;

        public TaskHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MESSAGE_START_BOOT_SERVICE:
                    // A start request handled after completion does nothing.
                    if (!mIsBootComplete) { 
                    	 StationBroadCast.startPkgService(mContext ,StationService.BOOTCOMPLETE, null, null, 100);
                    }
                break;

                case MESSAGE_COMPLETE_BOOT_SERVICE:
                    // Marked ready before the follow-up services start, so isReady returns true
                    // from this point on.
                    mIsBootComplete = true;
                    boolean auto_start_cfg = StationConfig.GetAutoStart(mContext);
					if(auto_start_cfg) {
						StationBroadCast.startPkgService(mContext,StationService.STATUS, "com.almero.app.apkmanager", null, 0);
					}
					
					Boolean bReport = StationConfig.GetFirmWareUpgradReport(mContext);
					if(bReport) {
						StationBroadCast.startPkgService(mContext,StationService.UPGRADE_REPORT_CMD, null, null, 0);
					}
					
					// Read the boot count property through reflection (hidden API)
					String reset = null;
					try{
						// SystemProperties is reached by reflection. Any failure is swallowed and
						// leaves reset null, so isReset stays unchanged.
						Class<?> systemProperties = Class.forName("android.os.SystemProperties");
						Method systemProperties_get = systemProperties.getMethod("get", String.class, String.class);
						reset = (String)systemProperties_get.invoke(null, "dev.bootcount.if", null);
					} catch (Exception e) {
					}
					
					// For example, "3" sets isReset, while "0", "E" or a missing value leave it as
					// it is.
					if(reset != null && !reset.equals("E") && !reset.equals("0")){
						isReset = true;
					}
					
					Intent temp_intent = new Intent(mContext, AirlogService.class);
					// The static wake lock is taken before startService, so it is already held
					// when AirlogService is started.
					WakefulIntentService.acquireStaticLock(mContext);
					mContext.startService(temp_intent);

					break;
				default:
			}
		}
	}
    
    /**
     * doInBackground does nothing; all the work runs in onPostExecute on the main thread. There it
     * reloads the config, marks config done, and broadcasts command 600 with an empty bundle.
     */
    private class loadConfigruration_task extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			
			load_config(mContext);

			// The flag is set before the broadcast, so receivers that call getStationConfigDone
			// already see 1.
			setStationConfigDone(1);
			
			Bundle prev_bundle = new Bundle();
			StationBroadCast.sendCmdInfoBroadcast(mContext, 600, prev_bundle);
			
			super.onPostExecute(result);
		}
	}
}
