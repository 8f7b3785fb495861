/*
 * Runs a firmware upgrade screen through its stages: reading the local version, querying the
 * server version, downloading, extracting, and handing off to an install service. onStart launches
 * a background StationThread for command 401. mUIHandler receives each thread's result keyed by
 * msg.what and chains AsyncTasks that read the package database and choose the screen to draw.
 * Progress reaches the screen two ways: a ContentObserver on DBProvider that batches database
 * changes into proc_change_db, and extraction-status broadcasts handled in proc_unzip_broadcast.
 * mUiState records the drawn screen so onConfigurationChanged can redraw it, and the extraction
 * state is kept in the application object. Everything registered or started in onStart is released
 * in onStop, so the two must stay paired.
 */
package com.almero.app.apkmanager.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.almero.app.apkmanager.ApkManager;
import com.almero.app.apkmanager.R;
import com.almero.app.apkmanager.StationBroadCast;
import com.almero.app.apkmanager.StationConfig;
import com.almero.app.apkmanager.StationEnv;
import com.almero.app.apkmanager.StationFeature;
import com.almero.app.apkmanager.StationProtocolControl;
import com.almero.app.apkmanager.StationThread;
import com.almero.app.apkmanager.StationThreadInfo;
import com.almero.app.apkmanager.StationTimer;
import com.almero.app.apkmanager.StationUIControl;
import com.almero.app.apkmanager.database.DBControl;
import com.almero.app.apkmanager.database.DBInfo;
import com.almero.app.apkmanager.database.DBProvider;
import com.almero.app.apkmanager.file.APKFileControl;
import com.almero.app.apkmanager.file.StationFirmwareFS;
import com.almero.app.apkmanager.net.EasyUp;
import com.almero.app.apkmanager.net.MeasureDownloadSpeed;
import com.almero.app.apkmanager.net.WIFIControl;
import com.almero.app.apkmanager.protocol.protocolPkgInfo;
import com.almero.app.apkmanager.service.SwExtractService;
import com.almero.app.apkmanager.service.UpdaterService;
import com.almero.app.apkmanager.service.WakefulIntentService;
import com.almero.app.apkmanager.type.ProtocolType;
import com.almero.app.apkmanager.ui.stationUiDialog;
import com.almero.app.apkmanager.ui.uiUtil;
import com.almero.app.apkmanager.util.DebugPrint;
import com.almero.app.apkmanager.util.Time;
import com.almero.app.apkmanager.util.sCarrierInfo;
import com.almero.app.apkmanager.service.StationService;

import java.util.ArrayList;
import java.util.List;

public class StationMultiFirmwareActivity extends Activity {
	private static final String TAG = "StationFirmwareActivity";
	
	private Context					mContext = null;
	
	private ProgressBar					mUpgradeProgress;
	
	/**
	 * Speed and remaining-time estimator. It is reset with init() when a download or extraction
	 * starts. proc_change_db and proc_unzip_broadcast feed it current and total byte counts to get
	 * a rate and an estimate in seconds.
	 */
	private MeasureDownloadSpeed		mBPS;
	
	private stationUiDialog			mUiDialog;
	
	/**
	 * Background command threads that are still in flight. StationEnv finds an entry by command
	 * id, mUIHandler removes the entry after handling its message, and onStop removes every entry.
	 */
	private ArrayList<StationThread> 	mStationThreads = null;

	/**
	 * Set by the radio list in the backup dialog. It is true only after the first item is picked,
	 * and is reset to false whenever that dialog is opened, cancelled or closed with the back key.
	 */
	private boolean 					isClickedBackupRadio = false;
	
	/**
	 * True when the latest command 210 server query reported any failed item, and cleared at the
	 * start of each query. While it is set, get_server_ver_task keeps stored files and
	 * draw_entry_ui leaves the IsSW setting as it is.
	 */
	private boolean 					mIsServerConErr = false;
	/**
	 * Set when the user cancels while extraction is running, because files cannot be removed
	 * mid-extraction. do_unzip_exit_task deletes the row and files once the stop is reported. Both
	 * delete helpers reset it.
	 */
	private boolean 					mDelSWDBFile = false;
	
	/**
	 * Filled from the command 401 result. Several tasks dereference it without a check, so they
	 * must only run after that result has arrived.
	 */
	private protocolPkgInfo				mLocalPkgInfo;
	/**
	 * Filled from the command 210 result. It is null when no server query has finished yet or when
	 * the server returned no versionCode; most screens treat null as "no package available".
	 */
	private protocolPkgInfo 			mServerPkgInfo;

	
	/**
	 * Makes the no-network toast appear once per loss of connection; it is cleared when Wi-Fi
	 * connects again.
	 */
	private boolean mGoWifiSet = false;
	
	private final BroadcastReceiver 	mApplicationsReceiver = new ApplicationsIntentReceiver();
	
	private final DBChangeObserver 		mObserver = new DBChangeObserver();

	/**
	 * Id of the most recent completion timer. mUIHandler acts on a timer message only when its
	 * info.id equals this value, so timers from earlier completions are ignored.
	 */
	private int mIncrementId = 0;
	
	/**
	 * Remembers that the user accepted the data-init dialog, so the later extraction step does not
	 * ask a second time.
	 */
	private Boolean already_agree_PkgdataInit = false;
		
	/**
	 * Possible values of mUiState; each names the last screen drawn, and onConfigurationChanged
	 * switches on them to redraw.
	 */
	private static final int DRAW_LOADING_UI = 1;
	private static final int DRAW_INIT_UI = 2;
	private static final int DRAW_ENTRY_UI = 3;
	private static final int DOWNLOAD_ING_UI_INIT = 4;
	private static final int DRAW_DN_STOP_UI = 5;
	private static final int DRAW_UNZIP_UI = 6;
	private static final int DRAW_UNZIP_STOP = 7;
	private static final int DRAW_UNZIP_ERROR_UI = 8;
	private static final int DRAW_UNZIP_COMPLETE = 9;
	
	/**
	 * 0 means nothing has been drawn yet; onConfigurationChanged has no case for it and only calls
	 * super.
	 */
	private int mUiState = 0;
	
	/**
	 * Options menu item; it stays null until onCreateOptionsMenu runs, which is why every use
	 * checks it first.
	 */
	private MenuItem itemBackup  = null;
	
	private final static String COM_ALMERO_APP_SKYBACKUP = "com.almero.app.backup";
	
	/**
	 * Version string taken from the "VER" extra and sent as the version in the command 210
	 * request.
	 */
	String mFirmwareVer = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    	// Keeps the display on and turns it on, so a long download or extraction is not
    	// interrupted by the screen timing out.
    	getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		
    	mContext = this;		
    	
    	if(StationConfig.isTablet(mContext)) {
    		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    	}

		// Runs after the tablet check, so when landscape is unsupported portrait wins even on a
		// tablet.
		if(!StationFeature.Feature_SupportLandScape) 
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

    	mBPS = new MeasureDownloadSpeed();
    	
    	mStationThreads = new ArrayList<StationThread>();
    	
    	// Runs before setContentView, so helpLineCtrl looks up the button bar before the content
    	// layout is set.
    	actionBarSetting(GUI_STATE_IS_INIT, null, null);
    	
    	setContentView(R.layout.skystation_sw_upgrade);
    	
    	Bundle bundle = getIntent().getExtras();
    	if(bundle != null) 
    		mFirmwareVer = bundle.getString("VER");
		
    	// Without a version there is nothing to query, so the activity closes.
    	if(mFirmwareVer == null) 
			finish();
    }
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A null handler makes DBChangeObserver.onChange stop scheduling database refreshes after
		// destruction.
		mUIHandler.removeCallbacks(DBUpdateCheckRunable);
		mUIHandler 		= null;
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
		onstart_main();
	}      
	
    /**
     * Runs on every start. It clears notifications 206 and 203 and registers the observer and
     * receivers that onStop removes. If the loading spinner is still visible, meaning the first
     * load never finished, it restarts the local-version thread. Otherwise it runs onstart_task
     * only when server info is known and pkgdataInit is not 1.
     */
    private void onstart_main(){
    	StationUIControl.DelStateNotification(mContext, StationUIControl.STATE_NOTI_SW_STOP_ID);
    	StationUIControl.DelStateNotification(mContext, StationUIControl.STATE_NOTI_UPGRADE);
    	registerContentObservers();
    	registerIntentReceivers();
    	
    	if(is_loading_ui()){
    		get_sw_ver_local_thread();
    		DebugPrint.Trace();
    	} else {
    		DebugPrint.Trace();
    		if(mServerPkgInfo != null) {
    			if(mServerPkgInfo.pkgdataInit != 1) 
    	    		new onstart_task().execute();
    		}
    	}
    }

	/**
	 * Called only when the activity handles the rotation itself. Each case re-inflates its layout,
	 * either directly or through the draw method it calls, and then restores the screen named by
	 * mUiState. super is called last, after the redraw.
	 */
	public void onConfigurationChanged(Configuration newConfig) {

		if(StationFeature.Feature_SupportLandScape) {
			switch(mUiState) {
				case DRAW_LOADING_UI :
					setContentView(R.layout.skystation_sw_upgrade);
					draw_loading_ui();
					break;
				case DRAW_INIT_UI :
					draw_init_ui();
					break;
				case DRAW_ENTRY_UI : 
					setContentView(R.layout.skystation_sw_upgrade);
					stop_loading_ui();
					draw_entry_ui();
					break;
				case DOWNLOAD_ING_UI_INIT :
					download_ing_ui_init();
					break;
				case DRAW_DN_STOP_UI : 
					// The stopped-download screen is rebuilt from the downloading layout, then the
					// row for the server package and version is read again to restore the progress
					// figures.
					download_ing_ui_init();
					DBInfo dbinfo = DBControl.GetPkgDBInfo(mContext,false,mServerPkgInfo.packageName,mServerPkgInfo.versionCode);
					draw_dn_stop_ui(dbinfo);
					break;
				case DRAW_UNZIP_UI : 
					draw_unzip_ui();
					break;
				case DRAW_UNZIP_STOP :
					setContentView(R.layout.skystation_sw_upgrade_ing);
					draw_unzip_stop_step_image();
					draw_unzip_stop();
					break;
				case DRAW_UNZIP_ERROR_UI : 
					draw_unzip_error_ui();
					break;
				case DRAW_UNZIP_COMPLETE :
					// The completion screen reuses the progress layout but hides the download bar,
					// because extraction is already finished.
					setContentView(R.layout.skystation_sw_upgrade_ing);
					mUpgradeProgress = (ProgressBar) findViewById(R.id.upgrade_dn_progress);
					mUpgradeProgress.setVisibility(View.GONE);
					draw_unzip_complete();
					break;
						
			}
		} 
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Marks the step indicator with the download step dimmed and the extraction step highlighted,
	 * and shows the extraction guide, as draw_unzip_ui does. Each view is null-checked because the
	 * current layout may lack it.
	 */
	private void draw_unzip_stop_step_image() {
		TextView mGuideTxt = (TextView) findViewById(R.id.guide1_txt);
		if(mGuideTxt != null){
			String sw_dn_complete_unzip_start_str = getString(R.string.str30_unzip_apk_guide);
			mGuideTxt.setText(sw_dn_complete_unzip_start_str);
			mGuideTxt.setVisibility(View.VISIBLE);
		}
		TextView mDownTxt = (TextView) findViewById(R.id.download_txt);
		if(mDownTxt != null) {
			mDownTxt.setBackgroundResource(R.drawable.skystation_firmware_level_bg_01_sel);
			mDownTxt.setTextColor(Color.parseColor("#ababab"));
		}
		TextView mUnzipTxt = (TextView) findViewById(R.id.unzip_txt);
		if(mUnzipTxt != null) {
			mUnzipTxt.setBackgroundResource(R.drawable.skystation_firmware_level_bg_02);
			mUnzipTxt.setTextColor(Color.parseColor("#ffffff"));
		}
		
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Requests that a running extraction stop (state 1 becomes 2), so leaving the screen
		// always pauses extraction. Any pending cancel-delete is dropped.
		stop_unzip();
		mDelSWDBFile = false;
		if(StationConfig.GetIsSW(mContext)) {
			// Sends command 300 to the package service only when the IsSW setting is on.
			StationBroadCast.startPkgService(mContext, StationService.STATUS, null, null, 0);
		}
		unregisterContentObservers();
		unregisterIntentReceivers();
		// Drops every command thread, so a result that arrives later finds no matching info and
		// mUIHandler ignores it.
		StationEnv.removeAllCmdThread(mStationThreads,true);
	}
	
	@Override
	public void finish() {
		super.finish();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		return super.dispatchKeyEvent(event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return super.onKeyUp(keyCode, event);
	}
	
	//------------------------------------
	// Common Api Function
	//------------------------------------
    private void registerContentObservers()
    {
        ContentResolver resolver = getContentResolver();
        // With notifyForDescendants true, a change to any row under DBProvider.CONTENT_URI
        // triggers onChange.
        resolver.registerContentObserver(DBProvider.CONTENT_URI, true, mObserver);
    }
    
    private void unregisterContentObservers() {
		getContentResolver().unregisterContentObserver(mObserver);
	}
    
    /**
     * Resets the batching flag before the read starts, so changes that arrive during the read
     * schedule another pass. Nothing is read until server info exists.
     */
    private void on_change_db() { 
    	if (mObserver != null)
            mObserver.start_timer = 0;

    	if(mServerPkgInfo != null)
    		new proc_change_db_task().execute();
    }
    /**
     * Reads the row for the local package name, with no version argument, off the UI thread, then
     * passes it to proc_change_db on the UI thread.
     */
    private class proc_change_db_task extends AsyncTask<Void,Void,Void> {
    	
    	DBInfo dbinfo = null;
    	@Override
    	protected Void doInBackground(Void... params) {
    		dbinfo = DBControl.GetPkgDBInfo(StationMultiFirmwareActivity.this.mContext,false,mLocalPkgInfo.packageName,null);
    		return null;
    	}
    	
    	@Override
    	protected void onPostExecute(Void result) {
    		proc_change_db(dbinfo);
    		super.onPostExecute(result);
    	}
    }
    
    /**
     * Posted by DBChangeObserver 700 ms after the first change of a burst.
     */
    private Runnable DBUpdateCheckRunable = new Runnable(){
    	public void run(){
    		on_change_db();
    	}
    };
    
    /**
     * Maps a database row state to the screen. States 100 and 101 update download speed, time and
     * progress. States 102 and 103 show the stopped screen. State 110 starts extraction once the
     * battery check passes. State 300 returns with no drawing. Any other state only redraws
     * progress. Nothing happens while server info or the row is missing.
     */
    private void proc_change_db(DBInfo dbinfo) {
    	if(mServerPkgInfo != null && dbinfo != null) {
    		
    		String pkg_size_str = null;
    		
    		// Any exception while formatting the size treats the row as unusable: cleanup runs on
    		// a command 402 thread and the method returns.
    		try {
				pkg_size_str = Long.toString(dbinfo.pkgSize);
			} catch (Exception e) {
				delete_sw_thread();
				return;
			}
    		switch(dbinfo.state) {
				case 100:
				case 101:
					// When the row was written by another process id, the download is requested
					// again from this process.
					if(android.os.Process.myPid() != dbinfo.pid){
						StationProtocolControl.downloadPkg(mContext,false,  dbinfo.packageName, dbinfo.versionCode, 
								pkg_size_str, dbinfo.appName,dbinfo.versionName,dbinfo.savepath);
					}
					long dn_bps = mBPS.getBPS(dbinfo.currentbyte, dbinfo.pkgSize);
					long dn_sec = mBPS.getSurmiseSec(dbinfo.currentbyte, dbinfo.pkgSize);
					
					TextView timeInfoTxt = (TextView) findViewById(R.id.time_info_txt);
					if(timeInfoTxt != null) {
						Button start_bt = (Button)findViewById(R.id.Button01);
						if(start_bt != null) {
							String stop_dn_str = getString(R.string.str_upgrade_stop);
							// The text comparison makes the button switch to Stop only once, not
							// on every database tick.
							if(stop_dn_str != null && !stop_dn_str.equals(start_bt.getText())) {
								StationUIControl.DelStateNotification(mContext, StationUIControl.STATE_NOTI_SW_STOP_ID);
								start_bt.setOnClickListener(mDownloadStopListener);
								start_bt.setText(stop_dn_str);
								start_bt.setVisibility(View.VISIBLE);
							}
						}
						
						// A negative estimate shows the time-check text and zero shows the
						// complete text. A positive estimate shows the speed plus a time formatted
						// by Time.secToMinSec; for 125 seconds, that method receives 125 together
						// with the minute and second labels.
						String dn_info = "";
						if(dn_sec < 0) dn_info = getString(R.string.str30_down_time_check);
						else if(dn_sec == 0) dn_info = getString(R.string.str30_down_complete);
						else {
							dn_info = getString(R.string.str30_down_speed) + " : " + APKFileControl.byteSizeToString(dn_bps) + "/sec"
									+ "     " + getString(R.string.str30_unzip_time) + ": "
									+ Time.secToMinSec(dn_sec, getString(R.string.str30_down_min), getString(R.string.str30_down_sec));
						}
						timeInfoTxt.setText(dn_info);
					}
					break;
				case 102 :
				case 103 :	
					draw_dn_stop_ui(dbinfo);
					break;

				case 110 :
					// Below 30% battery, extraction is not started; the stopped-extraction screen
					// is drawn, and the return skips the progress update.
					int battery_ret = checkBattery();
	    			if(battery_ret != 0) {
	    				lowBatteryDialog();
	    				draw_unzip_stop();
	    				return;
	    			}
	    			if(mServerPkgInfo != null) 
	    				new do_unzip_start_task().execute();
					return;
    			case 300 :
    				return;
    		}
    		// Drawn only for rows with a positive total size; states 110 and 300 never reach this
    		// line because they return first.
    		if(dbinfo.pkgSize > 0 ) draw_dn_size_percent(dbinfo.currentbyte,dbinfo.pkgSize);			
    	}
	}
    
	/**
	 * Batches database change notifications. The first onChange sets start_timer to 1 and posts
	 * the refresh after 700 ms. Later changes are ignored until on_change_db sets start_timer back
	 * to 0, giving at most one refresh per burst. Its Handler is created while the activity is
	 * constructed, so onChange runs on the main thread.
	 */
	private class DBChangeObserver extends ContentObserver {
        public int start_timer = 0;
        public DBChangeObserver() {
        	super(new Handler());
        }
        @Override
        public void onChange(boolean selfChange){
        	if(mUIHandler != null) {
	        	if(start_timer == 0){
	        		start_timer = 1;
	        		mUIHandler.removeCallbacks(DBUpdateCheckRunable);
	        		mUIHandler.postDelayed(DBUpdateCheckRunable,700);	
	        	}
	        }
        }
        
    }
	
	/**
	 * One receiver is registered under four filters, and the single unregisterReceiver call in
	 * unregisterIntentReceivers removes all four registrations.
	 */
	private void registerIntentReceivers() {
		
		IntentFilter wifi_filter =
			new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(mApplicationsReceiver, wifi_filter);
		
		IntentFilter sw_status_filter =
				new IntentFilter("com.almero.app.apkmanager.swunzip.status");
			registerReceiver(mApplicationsReceiver, sw_status_filter);
		
		IntentFilter app_exe_result_filter =
				new IntentFilter("com.almero.app.apkmanager.receiver.AppExeResult");
			registerReceiver(mApplicationsReceiver, app_exe_result_filter);
		
		IntentFilter station_thread_info_filter =
				new IntentFilter("com.almero.app.apkmanager.receiver.stationthreadinfocmd");
			registerReceiver(mApplicationsReceiver, station_thread_info_filter);			
	}

	private void unregisterIntentReceivers() {
		unregisterReceiver(mApplicationsReceiver);
	}
	
	/**
	 * Dispatches on the intent action: connectivity changes, package execution results,
	 * thread-info commands and extraction status.
	 */
	private class ApplicationsIntentReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
				// A Wi-Fi connection clears the toast flag. When Wi-Fi is down, the -204 toast is
				// shown only if EasyUp also reports no connection, and only once until Wi-Fi
				// returns.
				if(WIFIControl.IsConnect(mContext)) {
					mGoWifiSet = false;
				} else {
					if (!EasyUp.is_connect(mContext))	{
						DebugPrint.Trace();
						if(!mGoWifiSet) {
							StationUIControl.ErrToastMsg(mContext, null, -204, 3000, 1);
							mGoWifiSet = true;
						}
					}
				}
			} else if("com.almero.app.apkmanager.receiver.AppExeResult".equals(action)) {
				Bundle bundle = intent.getExtras();
				if(bundle != null) {
					// Reads the "name" and "result" extras; procPkgResult ignores results with a
					// null name.
					String pkg_name =  bundle.getString("name");		
					int result = bundle.getInt("result");
					procPkgResult(pkg_name,result);
				}
			} else if("com.almero.app.apkmanager.receiver.stationthreadinfocmd".equals(action)) {
				Bundle bundle = intent.getExtras();
				if(bundle != null) {
					int cmd =  bundle.getInt("NAME");
					ProcStationThreadInfoCmd(cmd,bundle);
				}
			} else if("com.almero.app.apkmanager.swunzip.status".equals(action)) {
				Bundle bundle = intent.getExtras();
				if(bundle != null) {
					proc_unzip_broadcast(bundle);
				}
			}
		}
	}
	
	/**
	 * Cancels any running command 210 thread and clears the error flag. It then sends a one-item
	 * request holding the firmware package name and mFirmwareVer. The thread is added at index 0
	 * and started, and its result arrives in mUIHandler with what 210, where the first element of
	 * mInOutAPKList becomes mServerPkgInfo.
	 */
	private void get_swver_server_thread(){
		int ret = StationEnv.getPosCmdThread(mStationThreads,210 );
		if(ret >= 0){
			StationEnv.removeCmdThread(mStationThreads,ret, true);
		}
		mIsServerConErr = false;
		List<protocolPkgInfo> work_apk_list = new ArrayList<protocolPkgInfo>();
		StationThreadInfo info  = new StationThreadInfo(mContext,210, mUIHandler);
		
		protocolPkgInfo pinfo = new protocolPkgInfo(StationEnv.getFirmwarePkgName(),null,mFirmwareVer,null,null);
		work_apk_list.add(pinfo);
		info.mInOutAPKList = work_apk_list;
		
		StationThread background = new StationThread(info);

		StationEnv.addCmdThread(mStationThreads,0,background);
		
		background.start();
	}
	
	/**
	 * msg.what carries a command id, and the handler looks up the info of the matching thread.
	 * Messages whose thread was already removed, for example after onStop, are dropped before the
	 * switch. After any handled case, the entry for that id is removed from mStationThreads.
	 */
	private Handler mUIHandler = new Handler() {
		public void handleMessage(Message msg) {
			StationThreadInfo info = StationEnv.getInfoCmdThread(mStationThreads,msg.what);
			if(info == null) return;			
			
			switch(msg.what){
			// Command 210: any entry in the failure list shows a toast and sets mIsServerConErr. A
			// result without versionCode becomes null, so later steps treat it as "no package".
			// get_server_ver_task then decides the screen.
			case 210 :
				mServerPkgInfo  =info.mInOutAPKList.get(0);
				if(info.mOutFailList != null && info.mOutFailList.size() > 0){
					StationUIControl.SendToastMsg(mContext, null, getString(R.string.str30_svr_con_err), 3000, 0);
					mIsServerConErr = true;
				}
				if(mServerPkgInfo.versionCode == null) 
					mServerPkgInfo = null;
				
				
				new get_server_ver_task().execute();
				
				break;
			// Command 401: the local info is taken only when the list is not empty; the follow-up
			// task then decides between an online server query and the offline entry screen.
			case 401 : 
				if(info.mInOutAPKList.size() > 0) 
					mLocalPkgInfo  =info.mInOutAPKList.get(0);
				new get_sw_ver_local_handler_task().execute();
				break;
			case 402 :
				stop_loading_ui();
				break;
			// Completion timer started by draw_unzip_complete; only the latest timer id leads to
			// the update request.
			case 1 :
				
				if(info.id  == mIncrementId) {
					new do_update_request_task().execute();
				}
				break;
			default:
				break;
			}
			StationEnv.removeCmdThread(mStationThreads, StationEnv.getPosCmdThread(mStationThreads,msg.what), true);
		}
	};
	
	/**
	 * Returns 0 when the stored package row may be kept and -1 when callers should delete it.
	 * Without local info the result is -1. With no row, or with no server info, the result is 0.
	 * Otherwise the result is 0 only when compareSWVer of the row and server version names returns
	 * 1001 and the checksums are missing on either side or equal. For example, a 1001 result with
	 * server checksum "abc" and row md5 "abd" gives -1.
	 */
	private int check_db_server_info() {
		int result = -1;
		if(mLocalPkgInfo!=null){
			DBInfo dbinfo = DBControl.GetPkgDBInfo(mContext,false,mLocalPkgInfo.packageName,null);
			if(dbinfo == null) {
				result = 0;
			} else {
				if(mServerPkgInfo == null){
					result = 0;
				} else {
					if(StationProtocolControl.compareSWVer(dbinfo.versionName, mServerPkgInfo.versionName) == 1001) {
						if(mServerPkgInfo.strCheckSum == null || dbinfo.md5 == null
								|| mServerPkgInfo.strCheckSum.equals(dbinfo.md5)) {
							result = 0;
						}
					}
				}
			}
		}
		
		return result;
	}
	

	/**
	 * Type codes passed to actionBarSetting; helpLineCtrl uses them to pick button texts and click
	 * listeners.
	 */
	final int GUI_STATE_IS_INIT 	= 99;
	final int GUI_STATE_IS_DOWN_NEW 	= 100;
	final int GUI_STATE_IS_DOWN_INIT 	= 101;
	final int GUI_STATE_IS_DOWN_CONTINUE 	= 102;
	final int GUI_STATE_IS_EXTRACT_INIT 	= 103;
	final int GUI_STATE_IS_EXTRACT_START 	= 104;
	final int GUI_STATE_IS_EXTRACT_STOP 	= 105;
	final int GUI_STATE_IS_EXTRACT_EXIT 	= 106;
	final int GUI_STATE_IS_EXTRACT_CANCEL 	= 107;
	final int GUI_STATE_IS_INSTALL_COMPLETE 	= 108;

	private View.OnClickListener mDownloadStopListener = new View.OnClickListener() {
		public void onClick(View v) {
			new on_click_dn_stop_task().execute();
		}
	};
	
	/**
	 * Stops the download in the background, reads the row again for the local package, and then
	 * draws the stopped screen with its saved progress.
	 */
	private class on_click_dn_stop_task extends AsyncTask<Void,Void,Void> {
		
		DBInfo dbinfo = null;
		@Override
		protected Void doInBackground(Void... params) {
			if(mServerPkgInfo != null) {
				StationProtocolControl.stopDownloadPkg(mContext,false, mServerPkgInfo.packageName, mServerPkgInfo.versionCode
		    			,mServerPkgInfo.pkgSize,mServerPkgInfo.app_name,mServerPkgInfo.versionName,mServerPkgInfo.sOurceDir);
			}
			dbinfo =  DBControl.GetPkgDBInfo(StationMultiFirmwareActivity.this.mContext,false,mLocalPkgInfo.packageName,null);
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			draw_dn_stop_ui(dbinfo);
			super.onPostExecute(result);
		}
	}
	
	public DialogInterface.OnClickListener DataInitOKOnClick = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
        	// Agreement is recorded only when server info exists, but the download task runs
        	// either way.
        	if(mServerPkgInfo != null) already_agree_PkgdataInit = true;
        	dialog_dissmiss_ui();
        	new do_download_task().execute();
        }
	};
	
	
	public DialogInterface.OnClickListener DataInitUnzipOKOnClick = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
        	if(mServerPkgInfo != null) {
        		already_agree_PkgdataInit = true;
            	// Marks the row with state 300 and opens the extraction screen. When no row exists
            	// for this package and version, the dialog is left open.
            	DBInfo dbinfo = DBControl.GetPkgDBInfo(mContext,false,mServerPkgInfo.packageName,mServerPkgInfo.versionCode);
            	if(dbinfo != null) {
            		DBControl.updateItem(mContext, dbinfo.id, "_state", 300);
            		draw_unzip_ui();
            		dialog_dissmiss_ui();
            	}
        	}
        	
        	
        }
	};
	
	public DialogInterface.OnClickListener DataInitUnzipCancelOnClick = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
        	dialog_dissmiss_ui();
        	draw_unzip_stop();
        }
	};
	
	public DialogInterface.OnClickListener DataInitCancelOnClick = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
        	dialog_dissmiss_ui();
			// Button02 is hidden only on the entry screen, so the download is stopped only when
			// the user was already past that screen; the activity closes in both cases.
			if(!isUpgradeStartUI()){
				new on_click_dn_stop_task().execute();
			}
			finish();
        }
	};
	
	private View.OnClickListener mDownloadStartListener = new View.OnClickListener() {
		public void onClick(View v) {
			
			// When pkgdataInit is 1, the click opens the backup dialog if the backup package is
			// installed and no row exists for this version; otherwise it asks for data-init consent
			// unless already given, then starts or resumes the download. When pkgdataInit is not
			// 1, the backup menu item is hidden and the download starts.
			if(mServerPkgInfo != null && mServerPkgInfo.pkgdataInit == 1) {				
				boolean isInstalled = isInstalledPackage(COM_ALMERO_APP_SKYBACKUP);
				DBInfo dbinfo = null;
				if(mServerPkgInfo != null) 
					dbinfo = DBControl.GetPkgDBInfo(mContext, false, mServerPkgInfo.packageName, mServerPkgInfo.versionCode);
				if(isInstalled && dbinfo == null)
					drawBackupConfirm();
				else if(already_agree_PkgdataInit)
					new do_download_task().execute();
				else
					drawDataInitConfirm();
			} else {
				if(itemBackup != null) itemBackup.setVisible(false);
				new do_download_task().execute();
			}
		}
	};
	
	/**
	 * Starts or resumes the download. The background step checks battery and network, validates
	 * the download environment, and requests the transfer. onPostExecute turns the outcome into a
	 * toast, a dialog or the download screen. A row already in state 110 or above is sent on to
	 * extraction instead of redrawing the download.
	 */
	private class do_download_task extends AsyncTask<Void,Void,Void> {
		ProtocolType protocol;
		DBInfo dbinfo = null;
		/**
		 * -1 means the environment was never checked; it matches no case in the switch, so it
		 * falls through to drawing.
		 */
		int chk_dn_env = -1;
		int avail_network = 2;
		int battery_ret = 0;

		@Override
		protected Void doInBackground(Void... params) {
			
			battery_ret = checkBattery();
			// Each later check runs only if the previous one passed: battery, then a network
			// status other than 2, then server info.
			if(battery_ret == 0) {
			
			avail_network = WIFIControl.checkStatus(mContext);
			
			if(avail_network != 2) {
				if(mServerPkgInfo != null) {
					chk_dn_env = StationProtocolControl.check_download_env(mContext,mServerPkgInfo.packageName,mServerPkgInfo.pkgSize,mServerPkgInfo.strUnZipsize);
					dbinfo = DBControl.GetPkgDBInfo(mContext,false,mServerPkgInfo.packageName,mServerPkgInfo.versionCode);
					// With no row for this version, leftover rows and files are cleared before a
					// fresh download.
					if(dbinfo == null) {
						delete_sw_db_and_file();
					}
					
					if(chk_dn_env == 0) {
						protocol = new ProtocolType();
						protocol.net_use = StationConfig.GetNetUse(mContext);
						protocol.pkg = mServerPkgInfo;
						protocol.save_file_name = APKFileControl.getFirmwarePkgFileName();
						StationProtocolControl.download_protocol(mContext, protocol);
						// The speed meter is reset only when the download request was actually
						// made.
						mBPS.init();
					}
				}
			}
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			if(battery_ret != 0) {
				lowBatteryDialog();
			} else {
				if(avail_network == 2) {
					String description = getString(R.string.str_sw_net_check_guide);
					StationUIControl.SendToastMsg(mContext, null, description, 3000, 0);
					return;
				}
				switch(chk_dn_env){
					// For -403 and -402 with an existing row, break skips the error and continues
					// into the download screen; without a row, the -403 dialog is shown and the
					// entry screen is redrawn.
					case -403:
					case -402:
						if(dbinfo != null) break;
						else {
							dialog_dissmiss_ui();
							StationUIControl.ErrDialogMsg(mContext,-403);
							draw_init_ui();
							return;
						}
					case -206:
					case -104:
						StationUIControl.ErrToastMsg(mContext, null, chk_dn_env, 3000, 0);
						StationUIControl.DelStateNotification(mContext, StationUIControl.STATE_NOTI_FIRMWARE_PROGRESS_ID);
						draw_init_ui();
						return;
					case -204:
						StationUIControl.ErrToastMsg(mContext, null, -204, 3000, 1);
						return;
						
				}
				 
				download_ing_ui_init();

				if(dbinfo != null) {
					// State 110 means the download is finished, so proc_change_db starts
					// extraction; states above 110 go straight to the extraction screen.
					if(dbinfo.state == 110) {
						if(mServerPkgInfo != null)  proc_change_db(dbinfo);
						return;
					} else if(dbinfo.state > 110) {
	    				draw_unzip_ui();
	    				return;
					}
				}
				
				actionBarSetting(GUI_STATE_IS_DOWN_INIT, null, null);
				
				super.onPostExecute(result);
			}
		}
	}
	
	/**
	 * Clears the non-billing setting when it is set and sCarrierInfo reports the matching carrier.
	 */
	private void skt_non_billing_SWup_cancel_proc() {
    	if(StationConfig.GetNonBilling(mContext)) {
        	sCarrierInfo carrier_info = new sCarrierInfo(mContext);
        	if(carrier_info.iscarrierSKT()) StationConfig.SetNonBilling(mContext,false); 
    	}
	}
	
	/**
	 * Reads the row before deleting it, so draw_dn_stop_ui can still show the last progress.
	 * draw_init_ui then replaces the layout with the entry screen.
	 */
	private class do_upgrade_cancel_task extends AsyncTask<Void,Void,Void> {
		
		DBInfo dbinfo = null;
		@Override
		protected Void doInBackground(Void... params) {
			if(mServerPkgInfo != null) { 
				dbinfo = DBControl.GetPkgDBInfo(mContext,false,mServerPkgInfo.packageName,mServerPkgInfo.versionCode);
				delete_sw_db_and_file();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			draw_dn_stop_ui(dbinfo);
			draw_init_ui();
			super.onPostExecute(result);
		}
	}
	
	private View.OnClickListener mUpgradeCancel = new View.OnClickListener() {
		public void onClick(View v) {
			StationUIControl.DelStateNotification(mContext, StationUIControl.STATE_NOTI_SW_STOP_ID);
			// While extraction runs (state 1), or a cancel-delete is already pending, files cannot
			// be removed. It requests a stop (2), marks mDelSWDBFile so do_unzip_exit_task deletes
			// later, and shows the wait text on both buttons.
			if(get_state_sw_unzip() == 1 || mDelSWDBFile) {
				stop_unzip();
				mDelSWDBFile = true;
				actionBarSetting(GUI_STATE_IS_EXTRACT_START,getString(R.string.str30_cmd_wait),getString(R.string.str30_cmd_wait));
			} else {
				if(StationFeature.is_skt_non_billing_push)
					skt_non_billing_SWup_cancel_proc();
				
				new do_upgrade_cancel_task().execute();
			}
		}
	};
	
	/**
	 * Restarts the command 401 thread and shows the loading spinner; onstart_main checks that
	 * spinner on later starts.
	 */
	private void get_sw_ver_local_thread(){
		int ret = StationEnv.getPosCmdThread(mStationThreads,401 );
		if(ret >= 0){
			StationEnv.removeCmdThread(mStationThreads,StationEnv.getPosCmdThread(mStationThreads,401), true);
		}

		draw_loading_ui();
		
		StationThreadInfo info  = new StationThreadInfo(mContext,401, mUIHandler);
		StationThread background = new StationThread(info);		

		StationEnv.addCmdThread(mStationThreads,0, background);
		
		background.start();
	}
	
	/**
	 * Deletes synchronously; the tasks call it from doInBackground. It also drops any pending
	 * cancel-delete.
	 */
	private void delete_sw_db_and_file(){
		mDelSWDBFile = false;
		StationUIControl.DelStateNotification(mContext, StationUIControl.STATE_NOTI_FIRMWARE_PROGRESS_ID);
		StationFirmwareFS.delete_db(mContext);
		StationFirmwareFS.deleteAllFile(mContext);
	}
	
	/**
	 * Performs the same cleanup on a command 402 thread; the handler's 402 case then hides the
	 * loading spinner.
	 */
	private void delete_sw_thread(){
		mDelSWDBFile = false;
		StationUIControl.DelStateNotification(mContext, StationUIControl.STATE_NOTI_FIRMWARE_PROGRESS_ID);
		StationEnv.removeCmdThread(mStationThreads,StationEnv.getPosCmdThread(mStationThreads,402 ), true);
		
		StationThreadInfo info  = new StationThreadInfo(mContext,402, mUIHandler);
		StationThread background = new StationThread(info);		

		StationEnv.addCmdThread(mStationThreads,0, background);
		
		background.start();
	}
	
	/**
	 * Online, it moves on to the server query. Offline, it checks the stored row, possibly against
	 * server info from an earlier query, deletes it if the check fails, and shows the entry
	 * screen.
	 */
	private class get_sw_ver_local_handler_task extends AsyncTask<Void,Void,Void> {
		int db_chk_ret = -1;
		boolean is_con = false;
		
		@Override
		protected Void doInBackground(Void... params) {
			
			is_con = EasyUp.is_connect(mContext);
			if(!is_con) {
				db_chk_ret = check_db_server_info();
				if(db_chk_ret != 0) {
					delete_sw_db_and_file();
				}
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			if(is_con){
				get_swver_server_thread();
			} else {
				stop_loading_ui();
				draw_entry_ui();
			}
		}
	};
	
	
	/**
	 * Chooses the screen after the server query. A row that passes check_db_server_info, with
	 * server info present, resumes: states 102 and 103 show the stopped screen and any other state
	 * reruns do_download_task. If the row or server info is missing, the files are deleted only
	 * when online and the query had no errors, so a failed query keeps a partial download. A row
	 * that fails the check is always deleted.
	 */
	private class get_server_ver_task extends AsyncTask<Void,Void,Void> {
		public static final int UI_ENTRY 		= 0;
		public static final int UI_DOWNLOAD 	= 1;
		public static final int UI_DOWNLOAD_STOP 		= 2;
		
		DBInfo dbinfo = null;		
		int db_ret = -1;
		int ui_display_type = UI_ENTRY;
		
		@Override
		protected Void doInBackground(Void... params) {
			db_ret = check_db_server_info();
			dbinfo = DBControl.GetPkgDBInfo(mContext,false,mLocalPkgInfo.packageName,null);
			if(db_ret == 0) {
				if(dbinfo != null && mServerPkgInfo != null) {						
					if(dbinfo.state == 103
						|| dbinfo.state == 102) {
						ui_display_type = UI_DOWNLOAD_STOP;
					} else ui_display_type = UI_DOWNLOAD;
				} else {
					if(EasyUp.is_connect(mContext) && !mIsServerConErr){
						delete_sw_db_and_file();
					}
				}
			} else {
				delete_sw_db_and_file();
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			stop_loading_ui();
			switch(ui_display_type) {
				case UI_ENTRY :
					draw_entry_ui();
					break;
				case UI_DOWNLOAD : 
					new do_download_task().execute();
					break;
				case UI_DOWNLOAD_STOP : 
					draw_dn_stop_ui(dbinfo);
					break;
				default : draw_entry_ui();
			}
			super.onPostExecute(result);
		}
	};
	
	/**
	 * Sets up the bottom buttons for a GUI_STATE type. Without helpLineButton in the current
	 * layout it does nothing. Type 0 and GUI_STATE_IS_INSTALL_COMPLETE hide the bar. Other types
	 * show it and set Button01's text (strbtn1, or a default string) and listener, plus Button02's
	 * listener and, for the extraction types, its text.
	 */
	private void helpLineCtrl(int type,String strbtn1,String strbtn2) {

		LinearLayout helplayout = (LinearLayout) findViewById(R.id.helpLineButton);
		if (helplayout == null) {
			return;
		}
		
		switch (type) {
			case 0 :
			case GUI_STATE_IS_INSTALL_COMPLETE :
				helplayout.setVisibility(View.GONE);
				return;
			default :
		    	helplayout.setVisibility(View.VISIBLE);
		    	helplayout.requestFocus();
		}
				
		Button button = (Button) findViewById(R.id.Button01);
		button = (Button) findViewById(R.id.Button02);
    	
    	String strbutton01;
    	String strbutton02;
    	
		switch (type) {
			// Only the start button stays visible; isUpgradeStartUI relies on Button02 being GONE
			// to recognise this entry state.
			case GUI_STATE_IS_DOWN_NEW : 
				Button bntOk = (Button) findViewById(R.id.Button01);
				if (strbtn1 != null) strbutton01 = strbtn1;
				else strbutton01 = mContext.getString(R.string.str_btn_start_upgrade);
				
				bntOk.setCompoundDrawables(null, null, null, null);
				bntOk.setText(strbutton01);
				bntOk.setOnClickListener(mDownloadStartListener);
				bntOk.requestFocus();
				bntOk.setFocusable(true);
				Button btnCancelNew = (Button) findViewById(R.id.Button02);
				btnCancelNew.setVisibility(View.GONE);
				
				LinearLayout llButton = (LinearLayout) findViewById(R.id.LinearLayout06);
				llButton.setVisibility(View.GONE);
				
				break;
			case GUI_STATE_IS_DOWN_INIT : 
				StationUIControl.DelStateNotification(mContext, StationUIControl.STATE_NOTI_SW_STOP_ID);
				
				bntOk = (Button) findViewById(R.id.Button01);
				if (strbtn1 != null) strbutton01 = strbtn1;
				else strbutton01 = mContext.getString(R.string.str_upgrade_stop);
				
				Drawable dInit = mContext.getResources().getDrawable(R.drawable.bottom_bar_btn_icon_stop);
				bntOk.setText(strbutton01);
				bntOk.setOnClickListener(mDownloadStopListener);
				bntOk.requestFocus();
				bntOk.setFocusable(true);
				
				Button btnCancel = (Button) findViewById(R.id.Button02);
				btnCancel.setOnClickListener(mUpgradeCancel);
				btnCancel.setFocusable(true);
				
				break;
			// Used for both a paused download and a finished one; the caller's text decides
			// between continue and start, and the start listener reruns do_download_task.
			case GUI_STATE_IS_DOWN_CONTINUE : 
				bntOk = (Button) findViewById(R.id.Button01);
				if (strbtn1 != null) strbutton01 = strbtn1;
				else strbutton01 = mContext.getString(R.string.str_btn_start);
				
				Drawable dCont = mContext.getResources().getDrawable(R.drawable.bottom_bar_btn_icon_check);
				bntOk.setText(strbutton01);
				bntOk.setOnClickListener(mDownloadStartListener);
				bntOk.requestFocus();
				bntOk.setFocusable(true);
				
				btnCancel = (Button) findViewById(R.id.Button02);
				btnCancel.setOnClickListener(mUpgradeCancel);
				btnCancel.setFocusable(true);
				
				Button cancel_bt = (Button)findViewById(R.id.Button02);
				if(cancel_bt != null) cancel_bt.setOnClickListener(mUpgradeCancel);
				break;			
			case GUI_STATE_IS_EXTRACT_INIT: 
				bntOk = (Button) findViewById(R.id.Button01);
				if (strbtn1 != null) strbutton01 = strbtn1;
				else strbutton01 = mContext.getString(R.string.str_upgrade_stop);
				
				Drawable dCapt = mContext.getResources().getDrawable(R.drawable.bottom_bar_btn_icon_stop);
				bntOk.setText(strbutton01);
				bntOk.setOnClickListener(mExtractStopListener);
				bntOk.requestFocus();
				bntOk.setFocusable(true);
				
				btnCancel = (Button) findViewById(R.id.Button02);
				btnCancel.setOnClickListener(mUpgradeCancel);
				btnCancel.setFocusable(true);
				
				break;				
			case GUI_STATE_IS_EXTRACT_START : 
				bntOk = (Button) findViewById(R.id.Button01);
				if (strbtn1 != null) strbutton01 = strbtn1;
				else strbutton01 = mContext.getString(R.string.str_upgrade_stop);
				
				Drawable dUpgrade = mContext.getResources().getDrawable(R.drawable.bottom_bar_btn_icon_stop);
				
				bntOk.setText(strbutton01);
				bntOk.setOnClickListener(mExtractStartListener);
				bntOk.requestFocus();
				bntOk.setFocusable(true);
				
				btnCancel = (Button) findViewById(R.id.Button02);
				if (strbtn2 != null) strbutton02 = strbtn2;
				else strbutton02 = mContext.getString(R.string.str_btn_extract);
								
				if (strbutton02 != null) btnCancel.setText(strbutton02);
				btnCancel.setOnClickListener(mUpgradeCancel);
				btnCancel.setFocusable(true);
				
				break;
			case GUI_STATE_IS_EXTRACT_STOP : 
				bntOk = (Button) findViewById(R.id.Button01);
				if (strbtn1 != null) strbutton01 = strbtn1;
				else strbutton01 = mContext.getString(R.string.str_btn_extract);								

				Drawable dReUpgrade = mContext.getResources().getDrawable(R.drawable.bottom_bar_btn_icon_check);

				bntOk.setText(strbutton01);
				bntOk.setOnClickListener(mExtractStartListener);
				bntOk.requestFocus();
				bntOk.setFocusable(true);
				
				btnCancel = (Button) findViewById(R.id.Button02);
				if (strbtn2 != null) strbutton02 = strbtn2;
				else strbutton02 = mContext.getString(R.string.str_btn_cancel);								
								
				if (strbutton02 != null) btnCancel.setText(strbutton02);
				btnCancel.setOnClickListener(mUpgradeCancel);
				btnCancel.setFocusable(true);
				
				break;
			// Both buttons show the wait text and only toast, until the extraction reports that it
			// stopped.
			case GUI_STATE_IS_EXTRACT_EXIT :
				bntOk = (Button) findViewById(R.id.Button01);
				if (strbtn1 != null) strbutton01 = strbtn1;
				else strbutton01 = mContext.getString(R.string.str30_cmd_wait);

				Drawable dReUpgrade2 = mContext.getResources().getDrawable(R.drawable.bottom_bar_btn_icon_check);

				bntOk.setText(strbutton01);
				bntOk.setOnClickListener(GUI_CmdWaitListener);
				bntOk.requestFocus();
				bntOk.setFocusable(true);

				btnCancel = (Button) findViewById(R.id.Button02);
				if (strbtn2 != null) strbutton02 = strbtn2;
				else strbutton02 = mContext.getString(R.string.str30_cmd_wait);								

				if (strbutton02 != null) btnCancel.setText(strbutton02);
				btnCancel.setOnClickListener(GUI_CmdWaitListener);
				btnCancel.setFocusable(true);
				
				break;
			case GUI_STATE_IS_EXTRACT_CANCEL: 
				bntOk = (Button) findViewById(R.id.Button01);
				if (strbtn1 != null) strbutton01 = strbtn1;
				else strbutton01 = mContext.getString(R.string.str30_cmd_wait);								

				Drawable dReUpgrade3 = mContext.getResources().getDrawable(R.drawable.bottom_bar_btn_icon_check);

				bntOk.setText(strbutton01);
				bntOk.setOnClickListener(mExtractStartListener);
				bntOk.requestFocus();
				bntOk.setFocusable(true);
				
				btnCancel = (Button) findViewById(R.id.Button02);
				if (strbtn2 != null) strbutton02 = strbtn2;
				else strbutton02 = mContext.getString(R.string.str30_cmd_wait);
				
				if (strbutton02 != null) btnCancel.setText(strbutton02);
				btnCancel.setOnClickListener(mUpgradeCancel);
				btnCancel.setFocusable(true);
				
				break;
			case GUI_STATE_IS_INSTALL_COMPLETE : 
				break;
		}
	}
	
	/**
	 * Single entry point for button-bar changes; every screen goes through it.
	 */
	private void actionBarSetting(int type,String strbtn1,String strbtn2) {
		
		helpLineCtrl(type,strbtn1,strbtn2);
	}
	
	/**
	 * Returns at once when local info is missing, because every branch reads it. With no server
	 * package, it swaps in the no-package layout. Otherwise it fills in the local and server
	 * versions, the description and the start button.
	 */
	private void draw_entry_ui() {
		
		if(mLocalPkgInfo == null) return;
		
		mUiState = DRAW_ENTRY_UI;
		if(itemBackup != null) itemBackup.setVisible(true);

		TextView local_cerrent_ver = (TextView)findViewById(R.id.cur_version_txt);
		if(local_cerrent_ver!=null)
			local_cerrent_ver.setText(mLocalPkgInfo.versionCode);

		setEntryPkgInfoUI();
		
		TextView cur_text_view = (TextView)findViewById(R.id.cur_version);
		if(cur_text_view != null) {
			String cur_ver_str = "";
			if(mLocalPkgInfo.versionCode!=null){

				cur_ver_str = getString(R.string.str_upgrade_version);
				cur_ver_str = cur_ver_str + mLocalPkgInfo.versionCode;
				cur_text_view.setText(cur_ver_str);
				cur_text_view.setVisibility(View.VISIBLE);
				
			}
			boolean isInstalled = isInstalledPackage(COM_ALMERO_APP_SKYBACKUP);
			if(mServerPkgInfo == null) {
				// The views filled above belong to the replaced layout, so the local version is
				// set again on the new one.
				setContentView(R.layout.skystation_sw_upgrade_nopkg);	
				if(itemBackup != null) itemBackup.setVisible(false);
				local_cerrent_ver = (TextView)findViewById(R.id.cur_version_txt);
				local_cerrent_ver.setText(mLocalPkgInfo.versionCode);
				
				setNopkgContactLay();
				
				// The IsSW setting is cleared only when the empty result was not caused by a
				// server error.
				if(!mIsServerConErr) StationConfig.SetIsSW(mContext, false);
	    		if (!EasyUp.is_connect(mContext))
	    			StationUIControl.ErrToastMsg(mContext, null, -512, 3000, 0);
	    	} else {
				String LocalVerCode = mLocalPkgInfo.versionCode;
			    String ServerVerCode = mServerPkgInfo.versionName;
			    
			    // The server version name is cut to the length of the local versionCode before
			    // comparison and display; local "S1234" with server "S1234X99" gives "S1234".
			    if (ServerVerCode.length() > LocalVerCode.length())
			    {
			    	ServerVerCode = ServerVerCode.substring(0, LocalVerCode.length());
			    }
			    
			    int res = StationProtocolControl.compareVer(LocalVerCode, ServerVerCode);
				
				StationProtocolControl.compareSWVer(mLocalPkgInfo.versionName, mServerPkgInfo.versionName);
				// The IsSW setting is turned on only when update notifications are enabled.
				if(StationConfig.GetUpdateNoti(mContext)) StationConfig.SetIsSW(mContext, true);
				
				int battery_ret = checkBattery();
				if(battery_ret != 0) {
					lowBatteryDialog();
				}

				
				TextView upgrade_description_text_view = (TextView)findViewById(R.id.upgrade_text);
				if( mServerPkgInfo != null ) {
					// Packages that require data init show a different description and the
					// data-init notice view.
					if( mServerPkgInfo.pkgdataInit == 1 ) {
						String upgrade_description = getString(R.string.str_upgrade_init_description);
						if(isInstalled) {
							String backup_recommend = getString(R.string.str_upgrade_backup_recommend);
							upgrade_description = backup_recommend + upgrade_description;
						}
						upgrade_description_text_view.setText(upgrade_description);
						
						TextView upgrade_data_init_view = (TextView)findViewById(R.id.user_data_init);
						String usr_data_init_ver = getString(R.string.str30_data_init_ver);
						upgrade_data_init_view.setText(usr_data_init_ver);
						upgrade_data_init_view.setVisibility(View.VISIBLE);
					} else {
						String upgrade_description = getString(R.string.str_upgrade_description);
						if(StationFeature.Feature_ContactAddress)
							upgrade_description += getString(R.string.str_upgrade_description_contact); 
						if(isInstalled) {
							String backup_recommend = getString(R.string.str_upgrade_backup_recommend);
							upgrade_description = backup_recommend + upgrade_description;
						}
						upgrade_description_text_view.setText(upgrade_description);
					}
				}
				
				setContactTextView();
				
				String svr_ver_str = getString(R.string.str_upgrade_new_version);
				svr_ver_str = svr_ver_str + ServerVerCode;
				TextView svr_text_view = (TextView)findViewById(R.id.upgrade_version);
				if(svr_text_view != null) {
					svr_text_view.setText(svr_ver_str);
					svr_text_view.setVisibility(View.VISIBLE);
					svr_text_view.setTextColor(getResources().getColor(R.color.upgrade_server_ver));
				}

				actionBarSetting(GUI_STATE_IS_DOWN_NEW, null, null);
			}
    	}
	}
	
	/**
	 * Closes any open dialog first. Back on key-down acts like No: the dialog closes and the
	 * extraction stays stopped. Other back or search events are consumed, so they cannot close the
	 * dialog another way.
	 */
	private void drawDataInitUnzipConfirm() {
		dialog_dissmiss_ui();
        String title = getString(R.string.str_d_firmware_data_init_confirm_title);
        String desc = getString(R.string.str_d_firmware_data_init_confirm_desc);
        
        mUiDialog = new stationUiDialog(mContext);

        String yes_str = getString(R.string.str_new_personal_info_yes);
        String no_str = getString(R.string.str_new_personal_info_no);
        mUiDialog.makeColorMsgAlertDialog(null, title, null, desc, null,
                yes_str, DataInitUnzipOKOnClick,
                no_str, DataInitUnzipCancelOnClick);
        
        
		Dialog dialog = mUiDialog.getDialog();
		if(dialog!=null){
			dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                           public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                               if((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK)) {
                            	   dialog_dissmiss_ui();
                            	   draw_unzip_stop();
                            	   return true;
                               } else if(keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_SEARCH) {                                   
                                   return true;
                               }
                               return false;
                           }
			});
		}
        mUiDialog.show();		
	}
	
	/**
	 * Same texts as the extraction variant, but Yes starts the download and No may stop it before
	 * closing the activity.
	 */
	private void drawDataInitConfirm() {		
		dialog_dissmiss_ui();
        String title = getString(R.string.str_d_firmware_data_init_confirm_title);
        String desc = getString(R.string.str_d_firmware_data_init_confirm_desc);
        
        mUiDialog = new stationUiDialog(mContext);

        String yes_str = getString(R.string.str_new_personal_info_yes);
        String no_str = getString(R.string.str_new_personal_info_no);
        mUiDialog.makeColorMsgAlertDialog(null, title, null, desc, null,
                yes_str, DataInitOKOnClick,
                no_str, DataInitCancelOnClick);
        mUiDialog.show();	
	}
	
	/**
	 * Keeps DRAW_UNZIP_UI when draw_unzip_ui is the caller, so its state is not overwritten. It
	 * inflates the progress layout and calls setSWdetailInfo, which dereferences mServerPkgInfo,
	 * so server info must exist. It then marks the download step and sets the Stop/Cancel buttons.
	 */
	private void download_ing_ui_init() {
		if (mUiState == DRAW_UNZIP_UI) {
			mUiState = DRAW_UNZIP_UI;			
		} else {
			mUiState = DOWNLOAD_ING_UI_INIT;
		}
		setContentView(R.layout.skystation_sw_upgrade_ing);
		setSWdetailInfo();
		mUpgradeProgress = (ProgressBar) findViewById(R.id.upgrade_dn_progress);

		TextView mGuideTxt = (TextView) findViewById(R.id.guide1_txt);
		String sw_down_form_svr = getString(R.string.str30_down_from_svr);
		mGuideTxt.setText(sw_down_form_svr);
		mGuideTxt.setVisibility(View.VISIBLE);
		
		TextView mGuideTxt2 = (TextView) findViewById(R.id.guide2_txt);
		mGuideTxt2.setText("");
		mGuideTxt2.setVisibility(View.GONE);
		
		TextView mDownTxt = (TextView) findViewById(R.id.download_txt);
		mDownTxt.setBackgroundResource(R.drawable.skystation_firmware_level_bg_01);
		mDownTxt.setTextColor(Color.parseColor("#ffffff"));
		actionBarSetting(GUI_STATE_IS_DOWN_INIT, null, null);
	}
	
	
	/**
	 * If no download progress bar is found, the current layout is not the progress layout, so it
	 * is built first. A row at state 110 or above gets the start text, because the download is
	 * done and pressing it leads into extraction through do_download_task; otherwise the text is
	 * continue.
	 */
	private void draw_dn_stop_ui(DBInfo dbinfo){
		mUiState = DRAW_DN_STOP_UI;
		mUpgradeProgress = (ProgressBar)findViewById(R.id.upgrade_dn_progress);
		if(mUpgradeProgress == null){
			download_ing_ui_init();
		}

		TextView timeInfoTxt = (TextView) findViewById(R.id.time_info_txt);
		if(timeInfoTxt != null) {
			String dn_info = getString(R.string.str30_down_stop);
			timeInfoTxt.setText(dn_info);
		}
		
		if(mServerPkgInfo != null && dbinfo != null){
			if(dbinfo.pkgSize > 0 ) draw_dn_size_percent(dbinfo.currentbyte,dbinfo.pkgSize);	
		}
		
		String continu_dn_str ;
		if(dbinfo != null && dbinfo.state >= 110) {
			continu_dn_str = getString(R.string.str_btn_start);
		} else {
			continu_dn_str = getString(R.string.str_btn_continue);
		}
		actionBarSetting(GUI_STATE_IS_DOWN_CONTINUE,continu_dn_str, null);
	}
	
	/**
	 * A current size larger than the total is treated as a corrupt transfer: cleanup runs on a
	 * thread, the entry screen is drawn, and the -515 toast is shown. Otherwise the bar and the
	 * percent, current-size and total-size texts are updated.
	 */
	private void draw_dn_size_percent(long nCurrentSize,long nTotalSize){
		if(nCurrentSize > nTotalSize){
			delete_sw_thread();
			draw_init_ui();
			StationUIControl.ErrToastMsg(mContext, null, -515, 3000, 0);
		} else {
			int nPercent  = uiUtil.getPercent(nCurrentSize, nTotalSize);
			
			if(mUpgradeProgress != null) {
				mUpgradeProgress.setProgress(nPercent);
				String szPercent = Integer.toString(nPercent) + " %";
				TextView mPercentTxt = (TextView) findViewById(R.id.percent_txt);
				if(mPercentTxt != null) mPercentTxt.setText(szPercent);
				
				String szSize = uiUtil.convertSizeStr(nCurrentSize);
				String total_size = " / " + uiUtil.convertSizeStr(nTotalSize);
				TextView mSizeTxt = (TextView) findViewById(R.id.dnsize_txt);
				if(mSizeTxt != null) mSizeTxt.setText(szSize);
				TextView mTotalSizeTxt = (TextView) findViewById(R.id.dn_total_size_txt);
				if(mTotalSizeTxt != null) mTotalSizeTxt.setText(total_size);
			}
		}
	}
	
	private void ProcStationThreadInfoCmd(int cmd,Bundle bundle){
	}
	
	/**
	 * Reads the STATE, TOTAL and CUR extras. State 1 is progress; CUR 0 gives the time-check text.
	 * State -1 is an error. State 0 is a stop: only CUR equal to a positive TOTAL counts as
	 * complete, so CUR 0 with TOTAL 0 goes to the exit task.
	 */
	private void proc_unzip_broadcast(Bundle bundle){
		
		int state = bundle.getInt("STATE");
		long total_size = bundle.getLong("TOTAL");
		long cur_size = bundle.getLong("CUR");
		
		long bps;
		long dn_sec;
		
		if(state == 1) {
			if(cur_size != 0) {
				bps = mBPS.getBPS(cur_size, total_size);
				dn_sec = mBPS.getSurmiseSec(cur_size, total_size);
				progress_unzip(bps,dn_sec);
			} else { 				progress_unzip(0,-1);	}

			draw_dn_size_percent(cur_size,total_size);
		}else if(state == -1){
			draw_unzip_error_ui();
		} else if(state == 0){
			if(cur_size == total_size && total_size > 0){
				bps = mBPS.getBPS(cur_size, total_size);
				dn_sec = mBPS.getSurmiseSec(cur_size, total_size);
				progress_unzip(bps,dn_sec);
				draw_dn_size_percent(cur_size,total_size);
				draw_unzip_complete();
			} else {
				new do_unzip_exit_task().execute();
			}
		}
	}
	
	/**
	 * Runs after extraction stopped before completion. A row failing the check is deleted. A
	 * pending cancel deletes the row and files and clears the flag. Only otherwise is the
	 * stopped-extraction screen kept; deletion leads to the entry screen.
	 */
	private class do_unzip_exit_task extends AsyncTask<Void,Void,Void> {
		int ui_type = 0;
		@Override
		protected Void doInBackground(Void... params) {
			if(check_db_server_info() != 0) { 
				delete_sw_db_and_file();
			} else if(mDelSWDBFile ){
				mDelSWDBFile = false;
				delete_sw_db_and_file();
			} else {
				ui_type = 1;
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			if(ui_type == 1)
				draw_unzip_stop();
			else 
				draw_init_ui();
			
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Marks the row with state 300 before drawing. Extraction then starts, unless data init is
	 * required and not yet accepted, in which case the confirmation dialog comes first.
	 */
	private class do_unzip_start_task extends AsyncTask<Void,Void,Void> {
		DBInfo dbinfo = null;
		
		@Override
		protected Void doInBackground(Void... params) {
			dbinfo = DBControl.GetPkgDBInfo(mContext,false,mLocalPkgInfo.packageName,null);
			DBControl.updateItem(mContext, dbinfo.id, "_state", 300);
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			if(mServerPkgInfo != null) {
				if(mServerPkgInfo.pkgdataInit == 1 && !already_agree_PkgdataInit){
					drawDataInitUnzipConfirm();
				} else {
					draw_unzip_ui();
				}
			}
			super.onPostExecute(result);
		}
	}
	
	/**
	 * -402 and -201 only toast. -102 also clears notification 208 and redraws the entry screen.
	 * Every other code, and a null package name, is ignored.
	 */
	private void procPkgResult(String pkg_name,int err) {
		if(pkg_name != null) {
			switch(err) {
				case -402:
				case -201:
					break;
				case -102:
					StationUIControl.DelStateNotification(mContext, StationUIControl.STATE_NOTI_FIRMWARE_PROGRESS_ID);
					draw_init_ui();
					break;
				default:
					return;
			}
			StationUIControl.ErrToastMsg(mContext, null, err, 3000, 0);
		}
	}
	
	/**
	 * Follows the completion timer. If the row has reached state 110 or above, it marks the
	 * install step, takes the wake lock, starts UpdaterService and hides the bar. Otherwise it
	 * deletes the row and files and returns to the entry screen.
	 */
	private class do_update_request_task extends AsyncTask<Void,Void,Void> {
		DBInfo dbinfo = null;
		int menu_type = 0;
		@Override
		protected Void doInBackground(Void... params) {
			dbinfo = DBControl.GetPkgDBInfo(mContext,false,mLocalPkgInfo.packageName,null);
			if(dbinfo != null && dbinfo.state >= 110) {
				menu_type = 1;
			}
			if(menu_type != 1) { 
				delete_sw_db_and_file();
			}

			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			if(menu_type == 1){
				TextView mUnzipTxt = (TextView) findViewById(R.id.unzip_txt);
				if(mUnzipTxt != null) {
					mUnzipTxt.setBackgroundResource(R.drawable.skystation_firmware_level_bg_02_sel);
					mUnzipTxt.setTextColor(Color.parseColor("#ababab"));
				}
				
				TextView mSWReplaceTxt = (TextView) findViewById(R.id.sw_install_txt);
				if(mSWReplaceTxt != null) {
					mSWReplaceTxt.setBackgroundResource(R.drawable.skystation_firmware_level_bg_03);
					mSWReplaceTxt.setTextColor(Color.parseColor("#ffffff"));
				}

				// The lock is taken before startService, in the same order as SwExtractService in
				// draw_unzip_ui.
				WakefulIntentService.acquireStaticLock(mContext);
				mContext.startService(new Intent(mContext,UpdaterService.class));
				actionBarSetting(GUI_STATE_IS_INSTALL_COMPLETE, null, null);	
			} else {
				draw_init_ui();
				super.onPostExecute(result);
			}
		}
	}
	
	/**
	 * A negative rate shows the stop text and a negative time shows the time-check text. A
	 * positive time shows rate and time. A time of exactly 0 clears the line, because dn_info
	 * stays empty.
	 */
	private void progress_unzip(long unzip_bps, long unzip_time){
		
		TextView timeInfoTxt = (TextView) findViewById(R.id.time_info_txt);
		if(timeInfoTxt != null) {
			
			String dn_info = "";
			if(unzip_bps < 0) dn_info = getString(R.string.str30_unzip_stop);
			else if(unzip_time < 0) dn_info = getString(R.string.str30_unzip_time_check);
			else if(unzip_time > 0){
				dn_info = getString(R.string.str30_unzip_speed) + " : " +APKFileControl.byteSizeToString(unzip_bps) + " /sec"
						+"     " + getString(R.string.str30_unzip_time) + " : " + 
						Time.secToMinSec(unzip_time, getString(R.string.str30_down_min), getString(R.string.str30_down_sec));
			}
			timeInfoTxt.setText(dn_info);
		}
	}
	
	/**
	 * The state lives in the ApkManager application object, so it outlives this activity instance.
	 */
	private	void	set_state_sw_unzip(int state){
		ApkManager station = (ApkManager)getApplication();
		station.setSwExtractState(state);
	}
	
	private	int	get_state_sw_unzip(){
		ApkManager station = (ApkManager)getApplication();
		return station.getSwExtractState();
	}
	
	// 1: extracting, 2: stop requested
	private void stop_unzip() {
		// Only a running extraction is changed; any other state is left as it is.
		if(get_state_sw_unzip() == 1) { 
			set_state_sw_unzip(2);
		}
	}
	/**
	 * True on the entry screen, the only case where helpLineCtrl hides Button02.
	 */
	private boolean isUpgradeStartUI(){
		return View.GONE == ((Button)findViewById(R.id.Button02)).getVisibility();
	}

	/**
	 * Resets the extraction bar and texts and offers Extract and Cancel, with the time line
	 * showing the stop text.
	 */
	private void draw_unzip_stop(){
		mUiState = DRAW_UNZIP_STOP;
		actionBarSetting(GUI_STATE_IS_EXTRACT_STOP,getString(R.string.str_btn_extract),getString(R.string.str_btn_cancel));
		mUpgradeProgress = (ProgressBar)findViewById(R.id.upgrade_extract_progress);
		if(mUpgradeProgress != null) {
			mUpgradeProgress.setProgress(0);
			TextView mPercentTxt = (TextView) findViewById(R.id.percent_txt);
			if(mPercentTxt != null) mPercentTxt.setText(null);
			TextView mSizeTxt = (TextView) findViewById(R.id.dnsize_txt);
			if(mSizeTxt != null) {
				mSizeTxt.setText(null);
				mSizeTxt.setVisibility(View.VISIBLE);
			}
			TextView mTotalSizeTxt = (TextView) findViewById(R.id.dn_total_size_txt);
			if(mTotalSizeTxt != null) {
				mTotalSizeTxt.setText(null);
				mTotalSizeTxt.setVisibility(View.VISIBLE);
			}
			
		}

		
		
		TextView timeInfoTxt = (TextView) findViewById(R.id.time_info_txt);
		if(timeInfoTxt != null) {
			String dn_info = getString(R.string.str30_unzip_stop);
			timeInfoTxt.setText(dn_info);
		}
	}
	
	/**
	 * The visibility of the spinner is the marker that onstart_main uses to decide whether loading
	 * still has to run.
	 */
	private void stop_loading_ui(){
		ProgressBar pb  = (ProgressBar) findViewById(R.id.ProgressBar01);
		if(pb != null){
			pb.setVisibility(View.GONE);
			LinearLayout ly  = (LinearLayout) findViewById(R.id.LinearLayout01);
			ly.setVisibility(View.GONE);
		}
	}
	
	private boolean is_loading_ui(){
		ProgressBar pb  = (ProgressBar) findViewById(R.id.ProgressBar01);
		if(pb != null){
			return pb.getVisibility() == View.VISIBLE;
		}
		else return false;
	}
	
	private void draw_loading_ui() {
		mUiState = DRAW_LOADING_UI;
		ProgressBar pb  = (ProgressBar) findViewById(R.id.ProgressBar01);
		if(pb != null){
			pb.setVisibility(View.VISIBLE);
			LinearLayout ly  = (LinearLayout) findViewById(R.id.LinearLayout01);
			ly.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Shows the ready and install guides and the reboot guide. It then bumps mIncrementId and
	 * starts a 2000 ms StationTimer; the handler's case 1 compares the timer's id against this
	 * value.
	 */
	private void draw_unzip_complete(){
		mUiState = DRAW_UNZIP_COMPLETE;
				
		TextView mGuideTxt = (TextView) findViewById(R.id.guide1_txt);
		if(mGuideTxt != null) {
			String guide_str = getString(R.string.str30_sw_upgrade_ready);
			mGuideTxt.setText(guide_str);
			mGuideTxt.setVisibility(View.VISIBLE);
		}
		TextView mGuideTxt2 = (TextView) findViewById(R.id.guide2_txt);
		if(mGuideTxt2 != null) {
			mGuideTxt2.setText(getString(R.string.str30_sw_install_guide));
			mGuideTxt2.setVisibility(View.VISIBLE);
		}
		
		TextView time_info_txt = (TextView) findViewById(R.id.time_info_txt);
		time_info_txt.setText(getString(R.string.str30_unzip_complete));		
		
		setRebootGuide();
		
        mIncrementId++;
        StationTimer.start(mContext,mStationThreads,mUIHandler,mIncrementId,2000);        
	}
	
	private View.OnClickListener GUI_CmdWaitListener = new View.OnClickListener() {
		public void onClick(View v) {
			StationUIControl.SendToastMsg(mContext, null, getString(R.string.str_err_re_all_update), 3000, 0);
		}
	};
	
	/**
	 * Checks the battery first. Data-init packages that have not been accepted get the
	 * confirmation dialog; otherwise the extraction screen starts directly. The button bar is then
	 * switched to the extraction-running set.
	 */
	private View.OnClickListener mExtractStartListener = new View.OnClickListener() {
		public void onClick(View v) {
			int battery_ret = checkBattery();
			if(battery_ret != 0) {
				lowBatteryDialog();
			} else {
				if(mServerPkgInfo != null) {
					if(mServerPkgInfo.pkgdataInit == 1 && !already_agree_PkgdataInit){
						drawDataInitUnzipConfirm();
					} else {
						draw_unzip_ui();	
					}
				} else {
					draw_unzip_ui();
				}
				 
				actionBarSetting(GUI_STATE_IS_EXTRACT_INIT, null,null);
			}
		}
	};
	
	/**
	 * Only requests the stop. The buttons show the wait text until the status broadcast with state
	 * 0 arrives.
	 */
	private View.OnClickListener mExtractStopListener = new View.OnClickListener() {
		public void onClick(View v) {
			stop_unzip();
			actionBarSetting(GUI_STATE_IS_EXTRACT_EXIT, null, null);
			if(StationFeature.is_skt_non_billing_push)
				skt_non_billing_SWup_cancel_proc();
		}
	};
	
	
	/**
	 * Used when draw_unzip_ui finds a stop still pending (state 2): no new service is started, and
	 * the cancelled-extraction screen is shown with cleared progress.
	 */
	private void unzip_cancel(){
		
		actionBarSetting(GUI_STATE_IS_EXTRACT_CANCEL,getString(R.string.str_btn_extract),null);
			
		mUpgradeProgress = (ProgressBar)findViewById(R.id.upgrade_dn_progress);
		if(mUpgradeProgress != null) {
			mUpgradeProgress.setProgress(0);
			TextView mPercentTxt = (TextView) findViewById(R.id.percent_txt);
			if(mPercentTxt != null) mPercentTxt.setText(null);
			TextView mSizeTxt = (TextView) findViewById(R.id.dnsize_txt);
			if(mSizeTxt != null) mSizeTxt.setText(null);
			TextView mTotalSizeTxt = (TextView) findViewById(R.id.dn_total_size_txt);
			if(mTotalSizeTxt != null) mTotalSizeTxt.setText(null);
		}
		TextView timeInfoTxt = (TextView) findViewById(R.id.time_info_txt);
		if(timeInfoTxt != null) {
			String dn_info = getString(R.string.str30_unzip_stop);
			timeInfoTxt.setText(dn_info);
		}
	}

	private void draw_unzip_error_ui(){
		mUiState = DRAW_UNZIP_ERROR_UI;
			draw_init_ui();
			StationUIControl.ErrToastMsg(mContext, null, -1, 3000, 0);
	}
	
	/**
	 * Resets the speed meter, builds the progress layout and points the buttons at stop and
	 * cancel. It swaps the download bar for the extraction bar, clears the texts and marks the
	 * extraction step. A pending stop (2) shows the cancel screen; otherwise it sets state 1 and
	 * starts SwExtractService.
	 */
	private void draw_unzip_ui() {
		mUiState = DRAW_UNZIP_UI;
		mBPS.init();
		download_ing_ui_init();

		Button start_bt = (Button)findViewById(R.id.Button01);
		if(start_bt != null) {
			start_bt.setOnClickListener(mExtractStopListener);
			
			Button cancel_bt = (Button)findViewById(R.id.Button02);
			if(cancel_bt == null) return;
			cancel_bt.setOnClickListener(mUpgradeCancel);
			
			if(mUpgradeProgress != null) {
				mUpgradeProgress.setVisibility(View.GONE);
				mUpgradeProgress = null;
			}

			mUpgradeProgress = (ProgressBar) findViewById(R.id.upgrade_extract_progress);
			mUpgradeProgress.setVisibility(View.VISIBLE);
			
			if(mUpgradeProgress != null) {
				mUpgradeProgress.setProgress(0);
				TextView mPercentTxt = (TextView) findViewById(R.id.percent_txt);
				if(mPercentTxt != null) mPercentTxt.setText(null);
				TextView mSizeTxt = (TextView) findViewById(R.id.dnsize_txt);
				if(mSizeTxt != null) {
					mSizeTxt.setText(null);
					mSizeTxt.setVisibility(View.VISIBLE);
				}
				TextView mTotalSizeTxt = (TextView) findViewById(R.id.dn_total_size_txt);
				if(mTotalSizeTxt != null) {
					mTotalSizeTxt.setText(null);
					mTotalSizeTxt.setVisibility(View.VISIBLE);
				}
				TextView mGuideTxt = (TextView) findViewById(R.id.guide1_txt);
				if(mGuideTxt != null) {
					String sw_dn_complete_unzip_start_str = getString(R.string.str30_unzip_apk_guide);
					mGuideTxt.setText(sw_dn_complete_unzip_start_str);
					mGuideTxt.setVisibility(View.VISIBLE);
				}
				TextView mDownTxt = (TextView) findViewById(R.id.download_txt);
				if(mDownTxt != null) {
					mDownTxt.setBackgroundResource(R.drawable.skystation_firmware_level_bg_01_sel);
					mDownTxt.setTextColor(Color.parseColor("#ababab"));
				}
				TextView mUnzipTxt = (TextView) findViewById(R.id.unzip_txt);
				if(mUnzipTxt != null) {
					mUnzipTxt.setBackgroundResource(R.drawable.skystation_firmware_level_bg_02);
					mUnzipTxt.setTextColor(Color.parseColor("#ffffff"));
				}
			}
			if(get_state_sw_unzip() == 2){
				unzip_cancel();
			} else if(get_state_sw_unzip() != 1) {
				set_state_sw_unzip(1);
				WakefulIntentService.acquireStaticLock(mContext);
				mContext.startService(new Intent(mContext,SwExtractService.class));
			}
		}
	}
	
	private int checkBattery() {
		IntentFilter battery_filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		// Passing a null receiver returns the last sticky battery intent without registering
		// anything.
		Intent batteryStatus = registerReceiver(null, battery_filter);
		int power = batteryStatus.getIntExtra("level", -1);
		// Level 29 gives -509 and level 30 gives 0. A missing level reads as -1, which also gives
		// -509.
		if(power < 30) return -509; 
		else return 0;
	}
	
	/**
	 * Closes any open dialog and shows the -509 (low battery) error dialog.
	 */
	private void lowBatteryDialog() {
		dialog_dissmiss_ui();
		StationUIControl.ErrDialogMsg(mContext, -509);	
	}
	

	/**
	 * Re-inflates the entry layout, hides the spinner and redraws; DRAW_INIT_UI is stored last, so
	 * a rotation reruns this same path.
	 */
	private void draw_init_ui(){
		setContentView(R.layout.skystation_sw_upgrade);
		stop_loading_ui();
		draw_entry_ui();
		mUiState = DRAW_INIT_UI;
	}
	
	/**
	 * Nulls the reference, so a second call does nothing.
	 */
	private void dialog_dissmiss_ui() {
		if (mUiDialog != null) {
			mUiDialog.dissmiss();
			mUiDialog = null;
		}
	}
	
	private void setNopkgContactLay() {
		if(!StationFeature.Feature_ContactAddress) {
			LinearLayout contact_url_layout = (LinearLayout)findViewById(R.id.contact_url_layout);
			if(contact_url_layout != null)
				contact_url_layout.setVisibility(View.GONE);
		}
	}
	
	private void setContactTextView() {
		if(StationFeature.Feature_ContactAddress) {
		} else {
			
		}
	}
	
	/**
	 * A missing package raises NameNotFoundException and is reported as not installed.
	 */
	private boolean isInstalledPackage(String strPack) {
    	boolean isInstalled = false;
		PackageManager pm = mContext.getPackageManager();
		try {
			PackageInfo pi = pm.getPackageInfo(strPack, PackageManager.GET_PERMISSIONS);
			if (pi != null) isInstalled = true;
		} catch (PackageManager.NameNotFoundException e) {}
		return isInstalled;
    }
	
	/**
	 * Offers backup or upgrade as a radio list with item 1 preselected, which matches the flag
	 * starting false. Back on key-down closes it, and other back or search events are consumed.
	 */
	private void drawBackupConfirm() {
		
		dialog_dissmiss_ui();
		isClickedBackupRadio = false;
		
		String title = mContext.getString(R.string.str_upgrade);
		String body = mContext.getString(R.string.str_backup_detail);
		String ok_str = getString(R.string.str_btn_ok);
		String cancel_str = getString(R.string.str_btn_cancel);
		String[] strItems = {
				mContext.getResources().getString(R.string.str_backup_backup),
				mContext.getResources().getString(R.string.str_backup_upgrade)};
		
		mUiDialog = new stationUiDialog(mContext);
		mUiDialog.makeListAlertDialog(title, strItems, 
			ok_str, backupBtnOkListener, 
			cancel_str, backupBtnCancelListener, 
			radioListClickListener, 1);
        
        Dialog dialog = mUiDialog.getDialog();
        if(dialog != null) {
        	dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					boolean ret = false;
					if( (event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK) ) {
						isClickedBackupRadio = false;
						dialog_dissmiss_ui();
						ret = true;
                    } else if(keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_SEARCH) {                                   
                    	ret = true;
                    }
                    return ret;
                }
			});
        }
        mUiDialog.show();
	}
	
	private final DialogInterface.OnClickListener radioListClickListener =
			new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int select) {
			
			// Item 0 is backup and item 1 is upgrade.
			if(select == 0) isClickedBackupRadio = true;
			else if(select == 1) isClickedBackupRadio = false;
		}
	};
	
	private final DialogInterface.OnClickListener backupBtnOkListener =
		new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {

				dialog_dissmiss_ui();
				
				// Backup launches the backup app. Upgrade either asks for data-init consent or
				// starts the download.
				if(isClickedBackupRadio) {
					callSKYBackup();
				} else {
					if(mServerPkgInfo != null && mServerPkgInfo.pkgdataInit == 1){
						drawDataInitConfirm();
					}else {
						new do_download_task().execute();
					}
				}
			}
	};
	
	private final DialogInterface.OnClickListener backupBtnCancelListener =
		new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface view, int whichButton) {
			
				dialog_dissmiss_ui();
				isClickedBackupRadio = false;
			}
	};
	
	private void callSKYBackup() {
		Intent intent = getPackageManager().getLaunchIntentForPackage(COM_ALMERO_APP_SKYBACKUP);
		// The launch goes ahead only when at least one activity resolves the intent.
		if(isRightIntent(intent)) {
			mContext.startActivity(intent);
		}
	}
	
	private boolean isRightIntent(Intent intent) { 
        List<ResolveInfo> ri = getPackageManager().queryIntentActivities(intent,PackageManager.MATCH_DEFAULT_ONLY);
        return  ri.size() > 0; 
    }
	
	/**
	 * Uses the server description when one exists. Otherwise it hides the description titles and
	 * shows the guide text under the guide title. Contact details are removed when that feature is
	 * off.
	 */
	private void setSWdetailInfo(){
		TextView ServerPkg_version_txt = (TextView)findViewById(R.id.sw_pkg_info_sub_title);
		if( ServerPkg_version_txt != null){
			if(mServerPkgInfo.versionName != null){
				String sub_title = getString(R.string.str_sw_new_func_sub_title);
				sub_title = "[ " + mServerPkgInfo.versionName+" "+sub_title+" ]";
				ServerPkg_version_txt.setText(sub_title);
			}
		}
		
		TextView sw_pkg_info_desc_tv = (TextView)findViewById(R.id.sw_pkg_info_desc);
		if( sw_pkg_info_desc_tv != null){
			String pkg_info_desc = "";
			if(mServerPkgInfo.pkgDescription != null){
				pkg_info_desc = mServerPkgInfo.pkgDescription;
			}else{
				setPkgInfoDescTitlesGone();
				pkg_info_desc = getUpdateGuideStr();
				
				TextView sw_pkg_info_title = (TextView)findViewById(R.id.sw_pkg_info_title);
				if( sw_pkg_info_title != null){
					sw_pkg_info_title.setText(getString(R.string.str_sw_update_guide_title));
					sw_pkg_info_title.setVisibility(View.VISIBLE);
				}
			}
			sw_pkg_info_desc_tv.setText(pkg_info_desc);
		}
		
		if(!StationFeature.Feature_ContactAddress) delContactUrl();
	}
	
	/**
	 * Both branches put the backup recommendation first. Without server info the result is an
	 * empty string.
	 */
	private String getUpdateGuideStr(){
		String description = "";
		if( mServerPkgInfo != null ) {
			if( mServerPkgInfo.pkgdataInit == 1 ) {
				String upgrade_description = getString(R.string.str_upgrade_init_description);
				String backup_recommend = getString(R.string.str_upgrade_backup_recommend);
				description = backup_recommend + upgrade_description;
			}else{				
				String upgrade_description = getString(R.string.str_upgrade_description);
				String backup_recommend = getString(R.string.str_upgrade_backup_recommend);
				description = backup_recommend + upgrade_description;
			}
		}
		return description;
	}
	
	
	/**
	 * Replaces the package-info block with the reboot guide, but only if the layout has the info
	 * block.
	 */
	private void setRebootGuide(){
		LinearLayout sw_pkg_info_lay = (LinearLayout)findViewById(R.id.sw_pkg_info_lay);
		LinearLayout reboot_guide_lay = (LinearLayout)findViewById(R.id.reboot_guide_lay);
		
		if( sw_pkg_info_lay != null){
			sw_pkg_info_lay.setVisibility(View.GONE);
			if(reboot_guide_lay != null){
				TextView reboot_guide_title = (TextView)findViewById(R.id.reboot_guide_title);
				TextView reboot_guide_detail = (TextView)findViewById(R.id.reboot_guide_detail);
				reboot_guide_title.setText(getString(R.string.str_sw_reboot_guide_title));
				reboot_guide_detail.setText(getString(R.string.str_sw_reboot_guide_desc));
				reboot_guide_lay.setVisibility(View.VISIBLE);
			}
		}
	}
	
	private void setPkgInfoDescTitlesGone(){
		TextView sw_pkg_info_title = (TextView)findViewById(R.id.sw_pkg_info_title);
		TextView sw_pkg_info_sub_title = (TextView)findViewById(R.id.sw_pkg_info_sub_title);
		if( sw_pkg_info_title != null){
			sw_pkg_info_title.setVisibility(View.GONE);
		}
		if( sw_pkg_info_sub_title != null){
			sw_pkg_info_sub_title.setVisibility(View.GONE);
		}
	}
	
	
	/**
	 * With a server description, fills the sub-title and description. Without one, hides the info
	 * block and shows the simple version layout.
	 */
	private void setEntryPkgInfoUI(){
		if( mServerPkgInfo == null) return;
		
		if( mServerPkgInfo.pkgDescription != null){
			TextView ServerPkg_version_txt = (TextView)findViewById(R.id.sw_pkg_info_sub_title);
			if( ServerPkg_version_txt != null){
				if(mServerPkgInfo.versionName != null){
					String sub_title = getString(R.string.str_sw_new_func_sub_title);
					sub_title = "[ " + mServerPkgInfo.versionName+" "+sub_title+" ]";
					ServerPkg_version_txt.setText(sub_title);
				}
			}
			
			TextView sw_pkg_info_desc_tv = (TextView)findViewById(R.id.sw_pkg_info_desc);
			if( sw_pkg_info_desc_tv != null){
				String pkg_info_desc = mServerPkgInfo.pkgDescription;
				sw_pkg_info_desc_tv.setText(pkg_info_desc);
			}
		}else {
			LinearLayout sw_pkg_info_lay = (LinearLayout)findViewById(R.id.sw_pkg_info_lay);
			LinearLayout simple_version_disp_lay = (LinearLayout)findViewById(R.id.simple_version_disp_lay);
			if( sw_pkg_info_lay != null){
				sw_pkg_info_lay.setVisibility(View.GONE);
				simple_version_disp_lay.setVisibility(View.VISIBLE);
			}
		}
	}
	
	private void delContactUrl() {
		LinearLayout service_phone_url_info =(LinearLayout)findViewById(R.id.service_phone_url_info);
		if(service_phone_url_info != null) {
			service_phone_url_info.setVisibility(View.GONE);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Item id 10 is handled in onOptionsItemSelected. setShowAsAction(2) is
		// SHOW_AS_ACTION_ALWAYS, and the item stays hidden until draw_entry_ui shows it.
		itemBackup = menu.add(0, 10, 0,R.string.str_backup_skybackup);
		itemBackup.setIcon(R.drawable.station_optionmenu_backup);
		itemBackup.setShowAsAction(2);
		itemBackup.setVisible(false);

		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		switch (item.getItemId()) {
			case 10 :
				// Same condition as the start button: backup is offered only when the backup
				// package is installed and no row exists for this version.
				boolean isInstalled = isInstalledPackage(COM_ALMERO_APP_SKYBACKUP);
				DBInfo dbinfo = null;
				if(mServerPkgInfo != null) 
					dbinfo = DBControl.GetPkgDBInfo(mContext,false, mServerPkgInfo.packageName,mServerPkgInfo.versionCode);
				if(isInstalled && dbinfo == null) callSKYBackup();
				break;
		}
		
		return super.onOptionsItemSelected(item);
	}

	private class onstart_task extends AsyncTask<Void, Void, Void> {
		
		DBInfo dbinfo = null;
		
		@Override
		protected Void doInBackground(Void... params) {

			if(mServerPkgInfo != null) {
				dbinfo = DBControl.GetPkgDBInfo(mContext, false, mServerPkgInfo.packageName, mServerPkgInfo.versionCode);
			}
			
			return null;
		}
		
		@Override 
		protected void onPostExecute(Void result) {
			
			if(dbinfo != null) {
				if(dbinfo.state <= 204) {
					proc_change_db(dbinfo);
				} else if(dbinfo.state >= 211 && dbinfo.state <= 214) {	// for Error Case Functionality
					Intent i = new Intent(mContext, StationFirmwareGuideActivity.class);
					mContext.startActivity(i);
					finish();
				} else {
					draw_unzip_ui();
				}
			} else {
				setContentView(R.layout.skystation_sw_upgrade);
				get_sw_ver_local_thread();
			}
			super.onPostExecute(result);
		}	
	}
}
