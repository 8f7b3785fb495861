package com.almero.app.apkmanager.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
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
import android.os.AsyncTask;
import android.os.BatteryManager;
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
import com.almero.app.apkmanager.file.FileSecure;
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

/**
 * Keeps all upgrade state in instance fields and swaps the content view between
 * skystation_sw_upgrade, skystation_sw_upgrade_ing and skystation_sw_upgrade_nopkg, so many view
 * lookups are null-checked against whichever layout is current.
 */
public class StationFirmwareActivity extends Activity {
	private static final String TAG = "StationFirmwareActivity";

	//UI STATE
	final static private int DRAW_LOADING_UI = 1;
	/**
	 * With DRAW_LOADING_UI these are the values held in mUiState; onConfigurationChanged switches
	 * on them to redraw the matching screen, and the initial 0 matches no case, so nothing is
	 * redrawn before the first screen is drawn.
	 */
	final static private int DRAW_INIT_UI = 2;
	final static private int DRAW_ENTRY_UI = 3;
	final static private int DOWNLOAD_ING_UI_INIT = 4;
	final static private int DRAW_DN_STOP_UI = 5;
	final static private int DRAW_UNZIP_UI = 6;
	final static private int DRAW_UNZIP_STOP = 7;	
	final static private int DRAW_UNZIP_ERROR_UI = 8;	
	final static private int DRAW_UNZIP_COMPLETE = 9;	

	/**
	 * Radio choice in the backup dialog: true only after item 0 is picked; it is reset when the
	 * dialog opens and when it is cancelled, so a stale choice cannot carry into the next dialog.
	 */
	private boolean 				isClickedBackupRadio = false;

	/**
	 * Filled from the first entry of the command 401 result; code that reads the DB row by package
	 * name with a null version uses this field's packageName.
	 */
	private protocolPkgInfo 		mLocalPkgInfo;
	/**
	 * Filled from the command 210 result and set back to null when the server gave no versionCode;
	 * much of the code treats null as "no package available".
	 */
	private protocolPkgInfo 		mServerPkgInfo;

	private stationUiDialog			mUiDialog;
	private ProgressBar 			mUpgradeProgress;
	private Context 				mContext;
	
	private MeasureDownloadSpeed 	mBPS;
	
	/**
	 * Set when command 210 reports failures; while it is true, draw_entry_ui keeps the IsSW flag
	 * and get_server_ver_task does not delete the stored download.
	 */
	private boolean					mIsServerConErr = false;	
	/**
	 * Set by the cancel button during extraction so that, when the extract service later reports
	 * an unfinished exit, do_unzip_exit_task deletes the DB row and files instead of showing the
	 * stopped screen; cleared in onStop and by each delete.
	 */
	private boolean					mDelSWDBFile = false;
	/**
	 * Limits the -204 disconnect toast to one per outage; cleared again when WIFIControl reports a
	 * connection.
	 */
	private boolean					mGoWifiSet = false;
	/**
	 * One receiver registered against five filters in registerIntentReceivers, so the single
	 * unregisterReceiver call in onStop removes all of them.
	 */
	private final BroadcastReceiver mApplicationsReceiver = new ApplicationsIntentReceiver();
	private final DBChangeObserver 	mObserver = new DBChangeObserver();

	/**
	 * Running command threads; StationEnv looks entries up by command id, and mUIHandler ignores
	 * any message whose id no longer has an entry here.
	 */
	private ArrayList<StationThread> mStationThreads;
	
	/**
	 * Incremented for each install timer; the handler acts on command 1 only when the thread info
	 * id equals the latest value, so an earlier timer that fires late is ignored.
	 */
	private int						mIncrementId = 0;
	/**
	 * Set once the user accepts the data-init dialog, so starting extraction later does not ask a
	 * second time within this activity instance.
	 */
	private Boolean 				already_agree_PkgdataInit = false;

	private int 	mUiState = 0;

	/**
	 * Null until onCreateOptionsMenu runs; draw_entry_ui shows it, while the no-package screen and
	 * the start of a download hide it.
	 */
	private MenuItem itemBackup = null;
	
	// /////////////////////////////////////////////////////////////
	// Bottom button bar states
	// /////////////////////////////////////////////////////////////
	final int GUI_STATE_IS_INIT 				= 99;
	/**
	 * Values passed to helpLineCtrl to choose the labels and click listeners of Button01 and
	 * Button02; GUI_STATE_IS_INIT matches no case there, so it only makes the bar visible, and
	 * GUI_STATE_IS_INSTALL_COMPLETE hides the bar.
	 */
	final int GUI_STATE_IS_DOWN_NEW 			= 100;
	final int GUI_STATE_IS_DOWN_INIT 			= 101;
	final int GUI_STATE_IS_DOWN_CONTINUE 		= 102;
	final int GUI_STATE_IS_EXTRACT_INIT 		= 103;
	final int GUI_STATE_IS_EXTRACT_START 		= 104;
	final int GUI_STATE_IS_EXTRACT_STOP  		= 105;	
	final int GUI_STATE_IS_EXTRACT_EXIT 		= 106;
	final int GUI_STATE_IS_EXTRACT_CANCEL  		= 107;
	final int GUI_STATE_IS_INSTALL_COMPLETE		= 108;
	
	/**
	 * Package name used both to test whether the backup app is installed and to get its launch
	 * intent.
	 */
	private static final String COM_ALMERO_APP_SKYBACKUP = "com.almero.app.backup";
	/**
	 * Implicit action used by callSKYBackup only when the package manager returns no launch
	 * intent.
	 */
	private static final String BACKUP_ACTION = "com.almero.app.backup.START";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window keeps the screen on and turns it on while the upgrade screen is showing, so a
		// long download or extraction is not interrupted by the display timing out.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		mContext = this;

		// Tablets are forced to landscape, but the portrait request below is applied afterwards,
		// so when landscape is not supported portrait wins even on a tablet.
		if(StationConfig.isTablet(mContext)) { 
			setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		if(StationFeature.Feature_SupportLandScape == false) {
			setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		mBPS = new MeasureDownloadSpeed();
		mStationThreads = new ArrayList<StationThread>();

		
		// Runs before setContentView, so the button-bar lookup happens against a window that has
		// no content layout yet.
		actionBarSetting(GUI_STATE_IS_INIT, null, null) ;
		setContentView(R.layout.skystation_sw_upgrade);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pending delayed DB checks are removed before the handler is cleared; DBChangeObserver
		// checks mUIHandler for null before posting.
		mUIHandler.removeCallbacks(DBUpdateCheckRunable);
		mUIHandler = null;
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
		// All registration and the version lookup run on every start, balancing the teardown in
		// onStop.
		onstart_main();
	}
	
	/**
	 * Clears the stop and upgrade notifications, registers listeners, then either restarts the
	 * version lookup or restores the in-progress screen from the DB.
	 */
	private void onstart_main() {

		StationUIControl.DelStateNotification(mContext, StationUIControl.STATE_NOTI_SW_STOP_ID);
		StationUIControl.DelStateNotification(mContext, StationUIControl.STATE_NOTI_UPGRADE);
		
		registerContentObservers();
		registerIntentReceivers();

		// A visible loading spinner means the version lookup has not finished, so it is restarted;
		// otherwise, when a server package is known and needs no data init, onstart_task re-reads
		// the DB row to redraw the right screen.
		if(is_loading_ui() == true) {
			get_sw_ver_local_thread();
			DebugPrint.Trace();
		} else {
			DebugPrint.Trace();
			if(mServerPkgInfo != null && mServerPkgInfo.pkgdataInit != 1) {
				new onstart_task().execute();
			}			
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		
		// Redraws happen only when landscape is supported; otherwise orientation is fixed and the
		// current views are kept.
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
				stop_loading_ui(); // is_loading_ui() will be false
				draw_entry_ui();
				break;
			case DOWNLOAD_ING_UI_INIT :
				download_ing_ui_init();				
				break;
			case DRAW_DN_STOP_UI :
				download_ing_ui_init();
				// The stopped-download screen re-reads the DB row so the rebuilt view shows the
				// current byte counts.
				DBInfo dbinfo = DBControl.GetPkgDBInfo(mContext, false, mServerPkgInfo.packageName, mServerPkgInfo.versionCode);
				draw_dn_stop_ui(dbinfo);
				break;
			case DRAW_UNZIP_UI :
				draw_unzip_ui();
				break;
			case DRAW_UNZIP_STOP :
				// draw_unzip_stop does not set a layout or the step highlights itself, so both are
				// restored here before it runs.
				setContentView(R.layout.skystation_sw_upgrade_ing);
				draw_unzip_stop_step_image();
				draw_unzip_stop();
				break;
			case DRAW_UNZIP_ERROR_UI :
				draw_unzip_error_ui();
				break;
			case DRAW_UNZIP_COMPLETE :
				setContentView(R.layout.skystation_sw_upgrade_ing);	
				// On the completed screen the download progress bar is hidden, since only the
				// guide and reboot text remain.
				mUpgradeProgress = (ProgressBar) findViewById(R.id.upgrade_dn_progress);
				mUpgradeProgress.setVisibility(View.GONE);
				draw_unzip_complete();
				break;
			default :
				break;
			
			}
		}
		
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Marks the download step as done (selected background, grey text) and the extract step as
	 * active (white text) in the current layout.
	 */
	private void draw_unzip_stop_step_image() {

		TextView mGuideTxt = (TextView) findViewById(R.id.guide1_txt);
		if (mGuideTxt != null) {
			String sw_dn_complete_unzip_start_str = getString(R.string.str30_unzip_apk_guide);
			mGuideTxt.setText(sw_dn_complete_unzip_start_str);
			mGuideTxt.setVisibility(View.VISIBLE);
		}

		TextView mDownTxt = (TextView) findViewById(R.id.download_txt);
		if (mDownTxt != null) {
			mDownTxt.setBackgroundResource(R.drawable.skystation_firmware_level_bg_01_sel);
			mDownTxt.setTextColor(Color.parseColor("#ababab"));
		}

		TextView mUnzipTxt = (TextView) findViewById(R.id.unzip_txt);
		if (mUnzipTxt != null) {
			mUnzipTxt.setBackgroundResource(R.drawable.skystation_firmware_level_bg_02);
			mUnzipTxt.setTextColor(Color.parseColor("#ffffff"));
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Asks a running extraction to stop; stop_unzip changes the shared state only when it is
		// 1.
		stop_unzip();
		mDelSWDBFile = false;
		// When the IsSW flag is set, StationService gets a STATUS command as the activity leaves
		// the foreground.
		if(StationConfig.GetIsSW(mContext)) {
			StationBroadCast.startPkgService(mContext, StationService.STATUS, null, null, 0);			
		}
		unregisterContentObservers();
		unregisterIntentReceivers();
		// Drops every remaining command thread, so late results for 210, 401, 402 or the install
		// timer find no entry in mUIHandler and are ignored.
		StationEnv.removeAllCmdThread(mStationThreads, true);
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

	private void registerContentObservers() {
		ContentResolver resolver = getContentResolver();
		// The second argument is true, so changes on URIs below DBProvider.CONTENT_URI also reach
		// mObserver.
		resolver.registerContentObserver(DBProvider.CONTENT_URI, true, mObserver);
	}

	private void unregisterContentObservers() {
		getContentResolver().unregisterContentObserver(mObserver);
	}
	
	/**
	 * Runnable target for DB changes: resets the observer's start_timer so the next change can
	 * schedule another check, then reads the row off the main thread.
	 */
	private void on_change_db() {
		if(mObserver != null) {
			mObserver.start_timer = 0;
		}
		if(mServerPkgInfo != null) {
			new proc_change_db_task().execute();			
		}
	}
	
	/**
	 * Applies one DB row to the screen: states 100 and 101 show live speed and remaining time, 102
	 * and 103 show the stopped screen, 110 starts extraction, 211 to 214 open the guide activity,
	 * and 300 leaves the screen unchanged; the other paths that fall through end by updating the
	 * percent bar.
	 */
	private void proc_change_db(DBInfo dbinfo) {
		String pkg_size_str = null;
		long dn_bps = 0;
		long dn_sec = 0;
		
		if(mServerPkgInfo != null && dbinfo != null) {
			try{
				// On failure the download is removed through command 402 and nothing else is
				// drawn.
				pkg_size_str = Long.toString(dbinfo.pkgSize);
			}catch(Exception e) {
				delete_sw_thread();
				return;
			}
			// Switches on the row's numeric state; only some cases reach the percent update after
			// the switch, because 110 and 300 return early.
			switch(dbinfo.state) {
			case 100:
			case 101:
				// When the row's pid is not this process, the download is requested again from
				// this process using the row's own package, version, size, name and save path.
				if(android.os.Process.myPid() != dbinfo.pid) {
					StationProtocolControl.downloadPkg(mContext, false, dbinfo.packageName, dbinfo.versionCode, pkg_size_str, dbinfo.appName, dbinfo.versionName, dbinfo.savepath);	
				}
				
				// Download BPS & Download Time
				dn_bps = mBPS.getBPS(dbinfo.currentbyte, dbinfo.pkgSize);
				// The speed and estimate come from mBPS, which draw_unzip_ui and do_download_task
				// reset at each new phase.
				dn_sec = mBPS.getSurmiseSec(dbinfo.currentbyte, dbinfo.pkgSize);

				TextView timeInfoTxt = (TextView) findViewById(R.id.time_info_txt);
				if (timeInfoTxt != null) {
					// The stop listener and label are bound only when Button01 does not already
					// show the stop text, so repeated progress updates do not re-bind it or clear
					// the notification each time.
					Button start_bt = (Button) findViewById(R.id.Button01); ///
					if(start_bt != null) {
						String stop_dn_str = getString(R.string.str_upgrade_stop);
						if(stop_dn_str != null && (stop_dn_str.equals(start_bt.getText()) == false)) {
							StationUIControl.DelStateNotification(mContext, StationUIControl.STATE_NOTI_SW_STOP_ID);
							start_bt.setOnClickListener(mDownloadStopListener);
							start_bt.setText(stop_dn_str);
							start_bt.setVisibility(View.VISIBLE); ///
						}
					}

					String dn_info;
					// A negative estimate shows the time-check text, 0 shows the completed text,
					// and otherwise speed and time are joined; for example dn_bps 524288 and
					// dn_sec 75 produce the speed label, byteSizeToString(524288) and "/sec", then
					// the time label with Time.secToMinSec(75, min, sec).
					if (dn_sec < 0) {
						dn_info = getString(R.string.str30_down_time_check);
					} else if(dn_sec == 0) {
						dn_info = getString(R.string.str30_down_complete);
					} else {
						dn_info = getString(R.string.str30_down_speed) +" : " +  APKFileControl.byteSizeToString(dn_bps) + "/sec"
								+ "     " + getString(R.string.str30_unzip_time) + ": " + Time.secToMinSec(dn_sec, getString(R.string.str30_down_min), getString(R.string.str30_down_sec));
					}
					timeInfoTxt.setText(dn_info);
				}				
				
				break;
			case 102:
			case 103:
				draw_dn_stop_ui(dbinfo);
				break;
			case 110:
				// Encrypted device without a mounted external SD card cannot hold the package
				if(FileSecure.getDeviceEncryptionStatus(mContext) == DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE && FileSecure.getExternalSDcardMounted() == false) {
				
					// The unable dialog and entry screen are shown, and the DB row and files are
					// removed, because this device cannot continue.
					drawStationUnablestate();
					draw_init_ui();
					
					StationFirmwareFS.delete_db(mContext);
					StationFirmwareFS.deleteAllFile(mContext);
					
					return;
				}	
				
				// Extraction does not start on low battery; the stopped-extract screen is shown so
				// the user can retry from Button01.
				int	battery_ret = checkBattery();
				if (battery_ret != 0) {
					lowBatteryDialog();
					draw_unzip_stop();
					return;
				}				
				
				if(mServerPkgInfo != null) {
					// do_unzip_start_task sets the row to state 300 before extraction is requested
					// or confirmed.
					new do_unzip_start_task().execute();									
				}
				// Returns so the download percent update after the switch is skipped for this
				// state.
				return;
			case 211:
			case 212:
			case 213:
			case 214:
				// For these states the upgrade continues in StationFirmwareGuideActivity and this
				// screen closes.
				Intent i = new Intent(mContext, StationFirmwareGuideActivity.class);
				mContext.startActivity(i);
				finish();
				break;
			case 300:
				// Rows in state 300 trigger no redraw, so progress coming from extraction is not
				// overdrawn by download progress.
				return;
			default:
				break;
			}
			
			// The percent is drawn only when the total is positive, so a row without a size never
			// reaches the percent calculation.
			if(dbinfo.pkgSize > 0) {
				draw_dn_size_percent(dbinfo.currentbyte, dbinfo.pkgSize);
			}
		}
	}

	private void registerIntentReceivers() {
		//Receive network change
		IntentFilter wifi_filter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
		// Connectivity changes drive the once-per-outage toast in ApplicationsIntentReceiver.
		registerReceiver(mApplicationsReceiver, wifi_filter);

		//Receive "SW Update Extract Status"
		IntentFilter sw_status_filter = new IntentFilter("com.almero.app.apkmanager.swunzip.status");
		registerReceiver(mApplicationsReceiver, sw_status_filter);

		//Receive "PKG Result"
		IntentFilter app_exe_result_filter = new IntentFilter("com.almero.app.apkmanager.receiver.AppExeResult");
		registerReceiver(mApplicationsReceiver, app_exe_result_filter);
		
		// for Station Thread Info Command Broadcast
		IntentFilter station_thread_info_filter = new IntentFilter("com.almero.app.apkmanager.receiver.stationthreadinfocmd");
		registerReceiver(mApplicationsReceiver, station_thread_info_filter);		
		
		// for Reboot / Finish Broadcast
		IntentFilter finish_filter = new IntentFilter("com.almero.app.apkmanager.update.reboot");
		registerReceiver(mApplicationsReceiver, finish_filter);

	}

	private void unregisterIntentReceivers() {
		unregisterReceiver(mApplicationsReceiver);
	}
	
	/**
	 * Replaces any earlier command 210 thread, clears the connection-error flag and starts a
	 * thread with a one-entry list holding only the firmware package name; mUIHandler case 210
	 * reads that same entry back as mServerPkgInfo.
	 */
	private void get_swver_server_thread() {

		int ret = StationEnv.getPosCmdThread(mStationThreads, 210);
		if(ret >= 0) {
			StationEnv.removeCmdThread(mStationThreads, ret, true);
		}
		mIsServerConErr = false;
		List<protocolPkgInfo> work_apk_list = new ArrayList<protocolPkgInfo>();		
		StationThreadInfo info = new StationThreadInfo(mContext, 210, mUIHandler);

		protocolPkgInfo pinfo = new protocolPkgInfo(StationEnv.getFirmwarePkgName(), null, null, null, null);
		work_apk_list.add(pinfo);
		info.mInOutAPKList = work_apk_list;

		StationThread background = new StationThread(info);
		StationEnv.addCmdThread(mStationThreads, 0, background);
		background.start();
	}
	
	// Returns -509 when the battery level is below 30%
	private int	checkBattery() {
		// Passing a null receiver returns the last sticky ACTION_BATTERY_CHANGED intent;
		// EXTRA_LEVEL is compared with 30 directly, not scaled by EXTRA_SCALE, and a missing level
		// (-1) also counts as low; for example level 29 gives -509 and level 30 gives 0.
		Intent intent = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		int status = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		if(status < 30) {
			return -509;
		}
		return 0;
	}
	/**
	 * Any open dialog is dismissed first, so the battery error is the only dialog on screen.
	 */
	private void lowBatteryDialog() {
		dialog_dissmiss_ui();
		StationUIControl.ErrDialogMsg(mContext, -509);
	}
	
	/**
	 * Returns 0 when the stored download may be kept: no DB row, or no server info, or
	 * compareSWVer(row, server) returns 1001 and the checksums match or either one is missing; it
	 * returns -1 otherwise and when local info is missing. Callers delete the DB row and files on
	 * a non-zero result.
	 */
	private int check_db_server_info() {
		int ret = -1;
	
		if(mLocalPkgInfo != null) {
			DBInfo dbinfo = DBControl.GetPkgDBInfo(mContext, false, mLocalPkgInfo.packageName, null);
			if(dbinfo == null) {
				ret = 0;
			} else if(mServerPkgInfo == null || (StationProtocolControl.compareSWVer(dbinfo.versionName, mServerPkgInfo.versionName) == 1001 && (mServerPkgInfo.strCheckSum == null || dbinfo.md5 == null || mServerPkgInfo.strCheckSum.equals(dbinfo.md5) == true))) {
				ret = 0;
			}
		}
		return ret;
	}
	
	/**
	 * Shows the extraction screen and, unless an extraction is already running or a stop is
	 * pending, marks the state 1 and starts SwExtractService under a wake lock.
	 */
	private void draw_unzip_ui() {

		mUiState = DRAW_UNZIP_UI;
		// Resets speed measurement so extraction speed is not averaged with the earlier download.
		mBPS.init();
		// Inflates the ing layout; because mUiState is already DRAW_UNZIP_UI, download_ing_ui_init
		// keeps that value for rotation.
		download_ing_ui_init();
		
		Button start_bt = (Button)findViewById(R.id.Button01); ///
		if(start_bt != null) {
			// If either bottom button is missing, the method returns before touching the progress
			// bar or the service.
			start_bt.setOnClickListener(mExtractStopListener);		
		}else{
			return;
		}
		
		Button cancel_bt = (Button)findViewById(R.id.Button02); ///
		if(cancel_bt != null) {
			cancel_bt.setOnClickListener(mUpgradeCancel);		
		} else {
			return;
		}
		
		// The download bar is hidden and replaced by the extract bar, so mUpgradeProgress
		// afterwards points at the bar that draw_dn_size_percent updates during extraction.
		if (mUpgradeProgress != null){
			mUpgradeProgress.setVisibility(View.GONE);
			mUpgradeProgress = null;
		}

		mUpgradeProgress = (ProgressBar)findViewById(R.id.upgrade_extract_progress);
		mUpgradeProgress.setVisibility(View.VISIBLE);

		if (mUpgradeProgress != null)
		{
			mUpgradeProgress.setProgress(0);
			TextView mPercentTxt = (TextView)findViewById(R.id.percent_txt);
			if (mPercentTxt != null) {
				mPercentTxt.setText(null);
			}
			TextView mSizeTxt = (TextView)findViewById(R.id.dnsize_txt);
			if (mSizeTxt != null){
				mSizeTxt.setText(null);
				mSizeTxt.setVisibility(View.VISIBLE);
			}
			TextView mTotalSizeTxt = (TextView)findViewById(R.id.dn_total_size_txt);
			if (mTotalSizeTxt != null) {
				mTotalSizeTxt.setText(null);
				mTotalSizeTxt.setVisibility(View.VISIBLE);
			}
			TextView mGuideTxt = (TextView)findViewById(R.id.guide1_txt);
			if (mGuideTxt != null) {
				String sw_dn_complete_unzip_start_str = getString(R.string.str30_unzip_apk_guide);
				mGuideTxt.setText(sw_dn_complete_unzip_start_str);
				mGuideTxt.setVisibility(View.VISIBLE);
			}

			TextView mDownTxt = (TextView)findViewById(R.id.download_txt);
			if (mDownTxt != null) {
				mDownTxt.setBackgroundResource(R.drawable.skystation_firmware_level_bg_01_sel);				
				mDownTxt.setTextColor(Color.parseColor("#ababab"));
			}

			TextView mUnzipTxt = (TextView)findViewById(R.id.unzip_txt);
			if (mUnzipTxt != null) {
				mUnzipTxt.setBackgroundResource(R.drawable.skystation_firmware_level_bg_02);				
				mUnzipTxt.setTextColor(Color.parseColor("#ffffff"));
			}
		}
		// State 2 means a stop was requested, so the cancelled layout is shown; a state other than
		// 1 or 2 starts a new extraction; state 1 only redraws the screen for the running service.
		if(get_state_sw_unzip() == 2){
			unzip_cancel();
			
		} else if(get_state_sw_unzip() != 1) {
			set_state_sw_unzip(1);
			WakefulIntentService.acquireStaticLock(mContext);
			mContext.startService(new Intent(mContext, SwExtractService.class));
		} 
	}	
	
	/**
	 * Replaces any earlier command 401 thread, shows the spinner and starts the lookup; mUIHandler
	 * case 401 stores the result and continues with get_sw_ver_local_handler_task.
	 */
	private void get_sw_ver_local_thread() {
		int ret = StationEnv.getPosCmdThread(mStationThreads, 401);
		if(ret >= 0) {
			StationEnv.removeCmdThread(mStationThreads, StationEnv.getPosCmdThread(mStationThreads, 401), true);
		}
		
		draw_loading_ui();
		
		StationThreadInfo info = new StationThreadInfo(mContext, 401, mUIHandler);
		StationThread background = new StationThread(info);
		StationEnv.addCmdThread(mStationThreads, 0, background);
		background.start();
	}
	
	/**
	 * Clears the pending-delete flag and the progress and next-boot notifications, then removes
	 * the DB row and all firmware files; the tasks call it from doInBackground.
	 */
	private void delete_sw_db_and_file() {
		mDelSWDBFile = false;
		StationUIControl.DelStateNotification(mContext, StationUIControl.STATE_NOTI_FIRMWARE_PROGRESS_ID);
		StationUIControl.DelStateNotification(mContext, StationUIControl.STATE_NOTI_UPGRADE_NEXT_BOOT);
		StationFirmwareFS.delete_db(mContext);
		StationFirmwareFS.deleteAllFile(mContext);
	}
	
	/**
	 * Same removal as delete_sw_db_and_file but run as command 402 on a StationThread; mUIHandler
	 * case 402 then hides the loading spinner.
	 */
	private void delete_sw_thread() {
		mDelSWDBFile = false;
		StationUIControl.DelStateNotification(mContext, StationUIControl.STATE_NOTI_FIRMWARE_PROGRESS_ID);
		StationEnv.removeCmdThread(mStationThreads, StationEnv.getPosCmdThread(mStationThreads, 402), true);	
		StationThreadInfo info = new StationThreadInfo(mContext, 402, mUIHandler);
		StationThread background = new StationThread(info);
		StationEnv.addCmdThread(mStationThreads, 0, background);
		background.start();
	}	
	
	private View.OnClickListener mDownloadStopListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {	
			new on_click_dn_stop_task().execute();
		}
	};

	/**
	 * When the server package needs data init, the backup choice is offered first if the backup
	 * app is installed and no DB row exists for this version; otherwise the data-init confirmation
	 * is shown. Packages without data init start downloading at once.
	 */
	private View.OnClickListener mDownloadStartListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			
			if(mServerPkgInfo != null && mServerPkgInfo.pkgdataInit == 1){
				boolean isInstalled = isInstalledPackage(COM_ALMERO_APP_SKYBACKUP);
				DBInfo backup_dbinfo = null;
				if(mServerPkgInfo != null) {
					backup_dbinfo = DBControl.GetPkgDBInfo(mContext, false, mServerPkgInfo.packageName, mServerPkgInfo.versionCode);
				}
				
				if(isInstalled && backup_dbinfo == null) {
					drawBackupConfirm();
				} else {
					drawDataInitConfirm();
				}
			}else{
				new do_download_task().execute();
			}
		}
	};

	private View.OnClickListener mDownloadContinueListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			    new do_download_task().execute();
		}
	};
	
	/**
	 * Battery is checked first; packages that need data init ask for consent once before
	 * extraction begins.
	 */
	private View.OnClickListener mExtractStartListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			
			int	battery_ret = checkBattery();
			if (battery_ret != 0) {
				lowBatteryDialog();
				return;
			}
			
			if(mServerPkgInfo != null) {
				if(mServerPkgInfo.pkgdataInit == 1 && already_agree_PkgdataInit == false) {
					drawDataInitUnzipConfirm();
				} else {
					draw_unzip_ui();		
				}
			} else {
				draw_unzip_ui();
			}
			// The bar switches to the extract-init buttons on every path, including when the
			// confirmation dialog was just shown.
			actionBarSetting(GUI_STATE_IS_EXTRACT_INIT, null, null) ;
		}
	};

	private View.OnClickListener mUpgradeCancel = new View.OnClickListener() {
		@Override
		public void onClick(View view) {   
			
			StationUIControl.DelStateNotification(mContext, StationUIControl.STATE_NOTI_SW_STOP_ID);
			
			// While extraction runs or a delete is already pending, this only requests a stop and
			// flags the delete; the actual removal happens when the service reports exit and
			// do_unzip_exit_task runs. Otherwise the cancel task removes the row and files at
			// once.
			if(get_state_sw_unzip() == 1 || mDelSWDBFile) {
				stop_unzip();
				mDelSWDBFile = true;
				actionBarSetting(GUI_STATE_IS_EXTRACT_START, getString(R.string.str30_cmd_wait), getString(R.string.str30_cmd_wait)) ;
			} else {
				if(StationFeature.is_skt_non_billing_push) {
					skt_non_billing_SWup_cancel_proc();
				}
				new do_upgrade_cancel_task().execute();
			}
		}
	};
	
	/**
	 * Bound to both buttons while a stop is in progress, so taps only show a toast until the
	 * extract service reports back.
	 */
	private View.OnClickListener mWaitClick = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			StationUIControl.SendToastMsg(mContext, null, getString(R.string.str_err_re_all_update), 3000, 0);
		}
	};

	/**
	 * Requests the stop and switches both buttons to the wait labels; the stopped screen is drawn
	 * later from the service's status broadcast.
	 */
	private View.OnClickListener mExtractStopListener  = new View.OnClickListener() {
		@Override
		public void onClick(View view) {    
			stop_unzip();	
			actionBarSetting(GUI_STATE_IS_EXTRACT_EXIT, null, null) ;
			if(StationFeature.is_skt_non_billing_push) {
				skt_non_billing_SWup_cancel_proc();
			}
		}
	};
	/**
	 * Handles completion messages from command threads and the install timer, running on the main
	 * thread that created it.
	 */
	private Handler mUIHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
		   
			// A null info means the thread was already removed, for example by onStop, so the
			// message is dropped.
			StationThreadInfo info = StationEnv.getInfoCmdThread(mStationThreads, msg.what);
		
			if(info != null) {
				switch(msg.what) {
					case 1:
					{
						// Install timer started by draw_unzip_complete()
						if(info.id == mIncrementId) {
							new do_update_request_task().execute();
						}
					}
					break;

					case 210:
					{
						
						// The first entry is the one added by get_swver_server_thread, now filled
						// by the thread; failures raise a toast and set mIsServerConErr before the
						// version check.
						mServerPkgInfo = info.mInOutAPKList.get(0);
						if(info.mOutFailList != null && info.mOutFailList.size() > 0) {
							StationUIControl.SendToastMsg(mContext, null, getString(R.string.str30_svr_con_err), 3000, 0);
							mIsServerConErr = true;
						}
						
						// A server entry without a versionCode is treated as no package available.
						if (mServerPkgInfo.versionCode == null) {
							mServerPkgInfo = null;
						}						
						new get_server_ver_task().execute();
					}
					break;
					
					case 401:
					{
						if(info.mInOutAPKList.size() > 0) {
							// Local info is replaced only when the thread returned at least one
							// entry, so an empty result keeps any earlier value.
							mLocalPkgInfo = info.mInOutAPKList.get(0);
						}
						new get_sw_ver_local_handler_task().execute();
					}
					break;	
					case 402:
					{
						stop_loading_ui();
					}
					break;
					default:
						break;
				}
				// The handled thread is removed, so a second message with the same id is ignored.
				StationEnv.removeCmdThread(mStationThreads, StationEnv.getPosCmdThread(mStationThreads, msg.what), true);
			}
		}
	};

	/**
	 * Sets the bottom bar for one GUI_STATE value: visibility, labels (strbtn1 and strbtn2
	 * override the defaults) and the click listener of each button.
	 */
	private void helpLineCtrl(int type, String strbtn1, String strbtn2) {
		LinearLayout helplayout = (LinearLayout)findViewById(R.id.helpLineButton); ///
		if (helplayout != null) {
			// Type 0 and GUI_STATE_IS_INSTALL_COMPLETE hide the bar; every other type shows it and
			// gives it focus.
			if (type == 0 || type == GUI_STATE_IS_INSTALL_COMPLETE) {
				helplayout.setVisibility(View.GONE);
			} else {
				helplayout.setVisibility(View.VISIBLE);
				helplayout.requestFocus();

				Button button = (Button)findViewById(R.id.Button01);
				Button button1 = (Button)findViewById(R.id.Button02);				
					
				switch (type) {
				
				// New upgrade: Button01 starts the download, and Button02 with LinearLayout06 is
				// hidden; isUpgradeStartUI relies on this hidden Button02.
				case GUI_STATE_IS_DOWN_NEW :
					{
						Button bntOk = (Button)findViewById(R.id.Button01); ///
						String strbutton01;
						
						if (strbtn1 != null) {
							strbutton01 = strbtn1;
						} else {
							strbutton01 = mContext.getString(R.string.str_btn_start_upgrade);
						}						    
						bntOk.setCompoundDrawables(null, null, null, null);
						bntOk.setText(strbutton01);
						bntOk.setOnClickListener(mDownloadStartListener);
						bntOk.requestFocus();
						bntOk.setFocusable(true);

						((Button)findViewById(R.id.Button02)).setVisibility(View.GONE); ///
						((LinearLayout)findViewById(R.id.LinearLayout06)).setVisibility(View.GONE); ///
					}
					break;

				// Download running: Button01 stops the download and Button02 cancels the upgrade.
				case GUI_STATE_IS_DOWN_INIT :	
					{
						StationUIControl.DelStateNotification(mContext, StationUIControl.STATE_NOTI_SW_STOP_ID);

						Button bntOk = (Button)findViewById(R.id.Button01); ///
						String strbutton01;

						if (strbtn1 != null) {
							strbutton01 = strbtn1;
						} else {
							strbutton01 = mContext.getString(R.string.str_upgrade_stop);
						}						    
						Drawable iconOk = mContext.getResources().getDrawable(R.drawable.bottom_bar_btn_icon_stop);
						bntOk.setText(strbutton01);
						bntOk.setOnClickListener(mDownloadStopListener);
						bntOk.requestFocus();					
						bntOk.setFocusable(true);

						Button bntCancel = (Button)findViewById(R.id.Button02);
						{
							bntCancel.setOnClickListener(mUpgradeCancel);
							bntCancel.setFocusable(true);
						}
					}
					break;

				// Download stopped: Button01 resumes through do_download_task and Button02
				// cancels.
				case GUI_STATE_IS_DOWN_CONTINUE :
					{
						Button bntOk = (Button)findViewById(R.id.Button01); ///
						String strbutton01;

						if (strbtn1 != null) {
							strbutton01 = strbtn1;
						} else {
							strbutton01 = mContext.getString(R.string.str_btn_start);
						}						    
						Drawable iconOk = mContext.getResources().getDrawable(R.drawable.bottom_bar_btn_icon_check);
						bntOk.setText(strbutton01);
						bntOk.setOnClickListener(mDownloadContinueListener);
						bntOk.requestFocus();
						bntOk.setFocusable(true);

						Button bntCancel = (Button)findViewById(R.id.Button02);
						{
							bntCancel.setOnClickListener(mUpgradeCancel);
							bntCancel.setFocusable(true);
						}
						
						Button cancel_bt = (Button)findViewById(R.id.Button02);
						if(cancel_bt != null) {
							cancel_bt.setOnClickListener(mUpgradeCancel);							
						}
					}
					break;

				// Extraction starting: Button01 stops extraction and Button02 cancels.
				case GUI_STATE_IS_EXTRACT_INIT :
					{
						Button bntOk = (Button)findViewById(R.id.Button01); ///
						String strbutton01;

						if (strbtn1 != null) {
							strbutton01 = strbtn1;
						} else {
							strbutton01 = mContext.getString(R.string.str_upgrade_stop);
						}						    
						Drawable iconOk = mContext.getResources().getDrawable(R.drawable.bottom_bar_btn_icon_stop);
						bntOk.setText(strbutton01);
						bntOk.setOnClickListener(mExtractStopListener);
						bntOk.requestFocus();
						bntOk.setFocusable(true);

						Button bntCancel = (Button)findViewById(R.id.Button02);
						{
							bntCancel.setOnClickListener(mUpgradeCancel);
							bntCancel.setFocusable(true);
						}
					}
					break;

				// Used with the wait labels while a cancel is pending: Button01 is bound to the
				// extract-start listener and Button02 to cancel.
				case GUI_STATE_IS_EXTRACT_START :
					{
						Button bntOk = (Button)findViewById(R.id.Button01); ///
						String strbutton01;

						if (strbtn1 != null) {
							strbutton01 = strbtn1;
						} else {
							strbutton01 = mContext.getString(R.string.str_upgrade_stop);
						}						    
						Drawable iconOk = mContext.getResources().getDrawable(R.drawable.bottom_bar_btn_icon_stop);
						bntOk.setText(strbutton01);
						bntOk.setOnClickListener(mExtractStartListener);
						bntOk.requestFocus();
						bntOk.setFocusable(true);

						Button bntCancel = (Button)findViewById(R.id.Button02);
						String strbutton02;
						
						if (strbtn2 != null) {
							strbutton02 = strbtn2;
						} else {
							strbutton02 = mContext.getString(R.string.str_btn_extract);
						}						    
		
						if (strbutton02 != null){
							bntCancel.setText(strbutton02);
						}
						bntCancel.setOnClickListener(mUpgradeCancel);
						bntCancel.setFocusable(true);
					}
					break;					

				// Extraction stopped: Button01 restarts extraction and Button02 cancels.
				case GUI_STATE_IS_EXTRACT_STOP :
					{
						Button bntOk = (Button)findViewById(R.id.Button01); ///
						String strbutton01;

						if (strbtn1 != null) {
							strbutton01 = strbtn1;
						} else {
							strbutton01 = mContext.getString(R.string.str_btn_extract);
						}						    
						Drawable iconOk = mContext.getResources().getDrawable(R.drawable.bottom_bar_btn_icon_check);
						bntOk.setText(strbutton01);
						bntOk.setOnClickListener(mExtractStartListener);
						bntOk.requestFocus();
						bntOk.setFocusable(true);

						Button bntCancel = (Button)findViewById(R.id.Button02);
						String strbutton02;
						
						if (strbtn2 != null) {
							strbutton02 = strbtn2;
						} else {
							strbutton02 = mContext.getString(R.string.str_btn_cancel);
						}						    	
						
						if (strbutton02 != null){
							bntCancel.setText(strbutton02);
						}
						bntCancel.setOnClickListener(mUpgradeCancel);
						bntCancel.setFocusable(true);
					}
					break;					
				// Stop in progress: both buttons show the wait text and only toast when tapped.
				case GUI_STATE_IS_EXTRACT_EXIT :
					{
						Button bntOk = (Button)findViewById(R.id.Button01); ///
						String strbutton01;

						if (strbtn1 != null) {
							strbutton01 = strbtn1;
						} else {
							strbutton01 = mContext.getString(R.string.str30_cmd_wait);
						}						    
						Drawable iconOk = mContext.getResources().getDrawable(R.drawable.bottom_bar_btn_icon_check);
						bntOk.setText(strbutton01);
						bntOk.setOnClickListener(mWaitClick);
						bntOk.requestFocus();
						bntOk.setFocusable(true);

						Button bntCancel = (Button)findViewById(R.id.Button02);
						String strbutton02;

						if (strbtn2 != null) {
							strbutton02 = strbtn2;
						} else {
							strbutton02 = mContext.getString(R.string.str30_cmd_wait);
						}						    

						if (strbutton02 != null){
							bntCancel.setText(strbutton02);
						}
						bntCancel.setOnClickListener(mWaitClick);
						bntCancel.setFocusable(true);
					}
					break;

				// Extraction cancelled: Button01 restarts extraction and Button02 cancels.
				case GUI_STATE_IS_EXTRACT_CANCEL :
					{
						Button bntOk = (Button)findViewById(R.id.Button01); ///
						String strbutton01;

						if (strbtn1 != null) {
							strbutton01 = strbtn1;
						} else {
							strbutton01 = mContext.getString(R.string.str30_cmd_wait);
						}						    
						Drawable iconOk = mContext.getResources().getDrawable(R.drawable.bottom_bar_btn_icon_check);
						bntOk.setText(strbutton01);
						bntOk.setOnClickListener(mExtractStartListener);
						bntOk.requestFocus();
						bntOk.setFocusable(true);

						Button bntCancel = (Button)findViewById(R.id.Button02);
						String strbutton02;

						if (strbtn2 != null) {
							strbutton02 = strbtn2;
						} else {
							strbutton02 = mContext.getString(R.string.str30_cmd_wait);
						}						    

						if (strbutton02 != null){
							bntCancel.setText(strbutton02);
						}
						
						bntCancel.setOnClickListener(mUpgradeCancel);
						bntCancel.setFocusable(true);
					}
					break;
				}
			}
		}
	}
	
	private void actionBarSetting(int type, String strbtn1, String strbtn2) {
		helpLineCtrl(type, strbtn1, strbtn2);
	}
	
	/**
	 * Draws the entry screen from local and server info; it returns without changing mUiState when
	 * local info is missing.
	 */
	private void draw_entry_ui() {
		String LocalVerCode;

		if(mLocalPkgInfo == null) {
			return;
		}
		mUiState = DRAW_ENTRY_UI;
		if(itemBackup != null) {
			itemBackup.setVisible(true);
		}		
		// LOCAL SW 버전 표시.
		TextView local_cerrent_ver = (TextView)findViewById(R.id.cur_version_txt);
		if(local_cerrent_ver != null){
			local_cerrent_ver.setText(mLocalPkgInfo.versionCode);
		}
		setEntryPkgInfoUI();
		TextView cur_text_view = (TextView)findViewById(R.id.cur_version);
		if (cur_text_view != null) {
			if(mLocalPkgInfo.versionCode != null) {
				String cur_ver_str = getString(R.string.str_upgrade_version);
				cur_ver_str = cur_ver_str + mLocalPkgInfo.versionCode;
				cur_text_view.setText(cur_ver_str);
				cur_text_view.setVisibility(View.VISIBLE);
			}
			
			boolean isInstalled = isInstalledPackage(COM_ALMERO_APP_SKYBACKUP);
			
			// Without a server package the no-package layout is shown; IsSW is cleared only when
			// the missing info was not caused by a server connection error, and an offline device
			// also gets the -512 toast.
			if(mServerPkgInfo == null) {
				setContentView(R.layout.skystation_sw_upgrade_nopkg);
				if(itemBackup != null) {
					itemBackup.setVisible(false);
				}					
				
				TextView local_cerrent_version = (TextView)findViewById(R.id.cur_version_txt);
				local_cerrent_version.setText(mLocalPkgInfo.versionCode);
				setNopkgContactLay();
				
				if(mIsServerConErr == false) {		
					StationConfig.SetIsSW(mContext, false);
				}
				
				if(EasyUp.is_connect(mContext) == false) {
					StationUIControl.ErrToastMsg(mContext, null, -512, 3000, 0);
				} 
			} else {
				LocalVerCode = mLocalPkgInfo.versionCode;
				String ServerVerCode = mServerPkgInfo.versionName;
				if(ServerVerCode.length() > LocalVerCode.length()) {
					ServerVerCode = ServerVerCode.substring(0,LocalVerCode.length());
				}
				int usr_ver_ret = StationProtocolControl.compareVer(LocalVerCode, ServerVerCode);		
				// The full versionName values decide the branch: a result of 1000 draws the
				// upgrade screen with a start button, and any other result clears IsSW, removes
				// the upgrade notification and shows the latest-version text.
				int hidden_ver_ret =  StationProtocolControl.compareSWVer(mLocalPkgInfo.versionName, mServerPkgInfo.versionName);
				if (hidden_ver_ret == 1000) {
					// IsSW is set only when update notifications are enabled in StationConfig.
					if (StationConfig.GetUpdateNoti(mContext) == true) {
						StationConfig.SetIsSW(mContext, true);
					}
					
					// Low battery shows the dialog, but the entry screen is still drawn so the
					// user sees the available version.
					int	battery_ret = checkBattery();
					if (battery_ret != 0) {
						lowBatteryDialog();
					}
					// When the shortened user-visible version also compares as 1000, the new
					// version string and the data-init label are shown as well; the description
					// text is built the same way on both branches.
					if(usr_ver_ret == 1000) {
						TextView upgrade_description_text_view = (TextView)findViewById(R.id.upgrade_text);
						if (mServerPkgInfo != null) {
							if(mServerPkgInfo.pkgdataInit == 1) {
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
							}else{								
								String upgrade_description = getString(R.string.str_upgrade_description);		
								if(StationFeature.Feature_ContactAddress){
									upgrade_description += getString(R.string.str_upgrade_description_contact);
								}								
								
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
						if (svr_text_view != null) {
							svr_text_view.setText(svr_ver_str);
							svr_text_view.setVisibility(View.VISIBLE);
							
							svr_text_view.setTextColor(getResources().getColor(R.color.upgrade_server_ver)); 
						}
					} else {
						TextView upgrade_description_text_view = (TextView)findViewById(R.id.upgrade_text);
						if (mServerPkgInfo != null) {
							if(mServerPkgInfo.pkgdataInit == 1) {
								String upgrade_description = getString(R.string.str_upgrade_init_description);
								
								if(isInstalled) {
									String backup_recommend = getString(R.string.str_upgrade_backup_recommend);
									upgrade_description = backup_recommend + upgrade_description;
								}
								
								upgrade_description_text_view.setText(upgrade_description);								
							}else {						
								String upgrade_description = getString(R.string.str_upgrade_description);		
								if(StationFeature.Feature_ContactAddress){
									upgrade_description += getString(R.string.str_upgrade_description_contact);
								}								
								
								if(isInstalled) {
									String backup_recommend = getString(R.string.str_upgrade_backup_recommend);
									upgrade_description = backup_recommend + upgrade_description;
								}								
								
								upgrade_description_text_view.setText(upgrade_description);
							}
						}
						setContactTextView();						
					}
					actionBarSetting(GUI_STATE_IS_DOWN_NEW, null, null) ;
				} else {
					StationConfig.SetIsSW(mContext, false);
					StationUIControl.DelStateNotification(mContext, StationUIControl.STATE_NOTI_UPGRADE);
					TextView upgrade_description_text_view = (TextView)findViewById(R.id.upgrade_text);
					if (upgrade_description_text_view != null) {
						String upgrade_description = getString(R.string.str_upgrade_description);		
						if(StationFeature.Feature_ContactAddress){
							upgrade_description += getString(R.string.str_upgrade_description_contact);
						}								
						
						if(isInstalled) {
							String backup_recommend = getString(R.string.str_upgrade_backup_recommend);
							upgrade_description = backup_recommend + upgrade_description;
						}
						
						upgrade_description_text_view.setText(upgrade_description);
					}
					setContactTextView();	
					
					TextView svr_text_view = (TextView)findViewById(R.id.upgrade_version);
					String svr_ver_str = getString(R.string.str_upgrade_lastest);
					svr_text_view.setText(svr_ver_str);
					svr_text_view.setVisibility(View.VISIBLE);
				}
			}
		}
	}			

	/**
	 * Inflates the download layout, fills the package details and the download-step highlight, and
	 * binds the stop and cancel buttons; setSWdetailInfo reads both mServerPkgInfo and
	 * mLocalPkgInfo.
	 */
	private void download_ing_ui_init() {

		// A call from draw_unzip_ui keeps DRAW_UNZIP_UI, so a later rotation redraws the
		// extraction screen rather than the download one.
		if(mUiState == DRAW_UNZIP_UI) { //for extract cancel state
			mUiState = DRAW_UNZIP_UI;
		} else {
			mUiState = DOWNLOAD_ING_UI_INIT;
		}
			
		setContentView(R.layout.skystation_sw_upgrade_ing);
		
		setSWdetailInfo();
		mUpgradeProgress = (ProgressBar)findViewById(R.id.upgrade_dn_progress);

		TextView mGuideTxt = (TextView)findViewById(R.id.guide1_txt);
		String sw_down_form_svr = getString(R.string.str30_down_from_svr);
		mGuideTxt.setText(sw_down_form_svr);		
		mGuideTxt.setVisibility(View.VISIBLE);

		TextView mGuideTxt2 = (TextView)findViewById(R.id.guide2_txt);
		mGuideTxt2.setText("");
		mGuideTxt2.setVisibility(View.GONE);

		TextView mDownTxt = (TextView)findViewById(R.id.download_txt);
		mDownTxt.setBackgroundResource(R.drawable.skystation_firmware_level_bg_01);				
		mDownTxt.setTextColor(Color.parseColor("#ffffff"));
		
		actionBarSetting(GUI_STATE_IS_DOWN_INIT, null, null) ;
	}
	
	/**
	 * Shows the stopped-download screen with the last known progress, inflating the download
	 * layout first when it is not current.
	 */
	private void draw_dn_stop_ui(DBInfo dbinfo) {

		mUiState = DRAW_DN_STOP_UI;
		mUpgradeProgress = (ProgressBar)findViewById(R.id.upgrade_dn_progress);
		if (mUpgradeProgress == null){
			download_ing_ui_init();
		}

		TextView timeInfoTxt = (TextView)findViewById(R.id.time_info_txt);
		String dn_info;
		if (timeInfoTxt != null) {
			dn_info = getString(R.string.str30_down_stop);
			timeInfoTxt.setText(dn_info);
		}

		if(mServerPkgInfo != null && dbinfo != null) {
			if(dbinfo.pkgSize > 0) {
				draw_dn_size_percent(dbinfo.currentbyte, dbinfo.pkgSize);
			} 
		}
		String continu_dn_str;
		// Rows at state 110 or beyond label Button01 with the start text; earlier states label it
		// with the continue text, and both bind the continue listener.
		if(dbinfo != null && dbinfo.state >= 110) {
			continu_dn_str = getString(R.string.str_btn_start);
		} else {
			continu_dn_str = getString(R.string.str_btn_continue);
		}
		actionBarSetting(GUI_STATE_IS_DOWN_CONTINUE, continu_dn_str, null) ;
	}
	
	/**
	 * A current size above the total is treated as an inconsistent download: it is removed through
	 * command 402, the entry screen is redrawn and -515 is shown.
	 */
	private void draw_dn_size_percent(long nCurrentSize, long nTotalSize) {

		if(nCurrentSize > nTotalSize) {
			delete_sw_thread();
			draw_init_ui();
			StationUIControl.ErrToastMsg(mContext, null, -515, 3000, 0);
		} else {
			// The percent comes from uiUtil.getPercent and is shown as, for example, "25 %" beside
			// the converted current size and " / " plus the converted total.
			int nPercent = uiUtil.getPercent(nCurrentSize, nTotalSize);
	
			if (mUpgradeProgress != null) {
				mUpgradeProgress.setProgress(nPercent);
	
				String szPercent = Integer.toString(nPercent) + " %";
				String szSize = uiUtil.convertSizeStr(nCurrentSize);
				String total_size = " / " + uiUtil.convertSizeStr(nTotalSize);
	
				TextView mPercentTxt = (TextView)findViewById(R.id.percent_txt);
				if (mPercentTxt != null){
					mPercentTxt.setText(szPercent);
				}
				TextView mSizeTxt = (TextView)findViewById(R.id.dnsize_txt);
				if (mSizeTxt != null) {
					mSizeTxt.setText(szSize);
				}
				TextView mTotalSizeTxt = (TextView)findViewById(R.id.dn_total_size_txt);
				if (mTotalSizeTxt != null) {
					mTotalSizeTxt.setText(total_size);
				}
			}
		}
	}	
	
	private void ProcStationThreadInfoCmd(int cmd, Bundle bundle) {
	}

	/**
	 * Reads STATE, TOTAL and CUR from the extract service broadcast: 1 reports progress, -1 an
	 * error, and 0 the end of the run.
	 */
	private void proc_unzip_broadcast(Bundle bundle) {
		int state = bundle.getInt("STATE");
		long total_size = bundle.getLong("TOTAL");
		long cur_size = bundle.getLong("CUR");

		long bps;
		long dn_sec;

		if(state == 1) {
			// Before any bytes are reported the time-check text is shown, because no speed can be
			// measured yet.
			if(cur_size != 0) {
				bps = mBPS.getBPS(cur_size, total_size);
				dn_sec = mBPS.getSurmiseSec(cur_size, total_size);
				progress_unzip(bps, dn_sec);
			} else {
				progress_unzip(0, -1);
			}
			draw_dn_size_percent(cur_size, total_size);
		} else if(state == -1){
			draw_unzip_error_ui();		
		} else if(state == 0) {
			// A run that ends with every byte done (for example TOTAL 1000, CUR 1000) completes;
			// an end with CUR 400 goes to do_unzip_exit_task, which shows the stopped screen or
			// deletes the download.
			if(cur_size == total_size && total_size > 0) {
				bps = mBPS.getBPS(cur_size, total_size);
				dn_sec = mBPS.getSurmiseSec(cur_size, total_size);
				progress_unzip(bps, dn_sec);
				draw_dn_size_percent(cur_size, total_size);
				draw_unzip_complete();
			} else {
				new do_unzip_exit_task().execute();				
			}
		}
	}	

	/**
	 * Only -402, -201 and -102 for a named package produce a toast; -102 also clears the progress
	 * notification and redraws the entry screen, and other codes or a null name are ignored.
	 */
	private void procPkgResult(String pkg_name, int err) {		
		if(pkg_name != null) {
			switch (err) {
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
	 * Button02 is hidden only by the GUI_STATE_IS_DOWN_NEW bar, so GONE here means the download
	 * has not started yet.
	 */
	private boolean isUpgradeStartUI() {
		Button mDeleteBtn = (Button)findViewById(R.id.Button02); ///
		if(View.GONE == mDeleteBtn.getVisibility()) {
			return true;
			
		} else {
			return false;
		}
	}
	
	/**
	 * Asks for data-init consent before extraction; declining, or pressing back on key down,
	 * leaves the stopped-extract screen.
	 */
	private void drawDataInitUnzipConfirm() { 
		dialog_dissmiss_ui();
		String title = getString(R.string.str_d_firmware_data_init_confirm_title);
		String desc = getString(R.string.str_d_firmware_data_init_confirm_desc);
		
		mUiDialog = new stationUiDialog(mContext);
		String yes_str = getString(R.string.str_new_personal_info_yes);
		String no_str = getString(R.string.str_new_personal_info_no);
		
		mUiDialog.makeColorMsgAlertDialog(null, title, null, desc, null, yes_str, DataInitUnzipOKOnClick, no_str, DataInitUnzipCancelOnClick);
		Dialog dialog = mUiDialog.getDialog();
		if(dialog != null) {
			dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

					boolean ret = false;
					// Back on key down dismisses the dialog; other back and search events return
					// true so the dialog does not handle them.
					if(event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
						dialog_dissmiss_ui();
						draw_unzip_stop();
						ret= true;
					} else if(keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_SEARCH) {
						ret= true;
					}

					return ret; 
				}
			});
		}
		mUiDialog.show();
	}
	
	/**
	 * On consent the row is set to state 300 so later DB notifications hit the early return in
	 * proc_change_db, and extraction starts; the dialog is dismissed only when the row exists.
	 */
	public DialogInterface.OnClickListener DataInitUnzipOKOnClick = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			if(mServerPkgInfo != null) {
				already_agree_PkgdataInit = true;
				DBInfo dbinfo = DBControl.GetPkgDBInfo(mContext, false, mServerPkgInfo.packageName, mServerPkgInfo.versionCode);
				if(dbinfo != null) {
					DBControl.updateItem(mContext, dbinfo.id, "_state", 300);	
					
					draw_unzip_ui();
					dialog_dissmiss_ui();
				}
			}
		}
	};
	
	public DialogInterface.OnClickListener DataInitUnzipCancelOnClick = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			dialog_dissmiss_ui();
			draw_unzip_stop();
		}
	};
	
	private void drawDataInitConfirm() { 
		dialog_dissmiss_ui();
		String title = getString(R.string.str_d_firmware_data_init_confirm_title);
		String desc = getString(R.string.str_d_firmware_data_init_confirm_desc);
		
		mUiDialog = new stationUiDialog(mContext);
		String yes_str = getString(R.string.str_new_personal_info_yes);
		String no_str = getString(R.string.str_new_personal_info_no);
		
		mUiDialog.makeColorMsgAlertDialog(null, title, null, desc, null, yes_str, DataInitOKOnClick,no_str, DataInitCancelOnClick);	
		mUiDialog.show();
	}
	
	
	/**
	 * The consent flag is set only when server info exists; the download starts either way.
	 */
	public DialogInterface.OnClickListener DataInitOKOnClick = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			
			if (mServerPkgInfo != null)
				already_agree_PkgdataInit = true;
			
			dialog_dissmiss_ui();
			new do_download_task().execute();		
		}
	};
	
	/**
	 * Declining leaves the upgrade: a download already past the start screen is stopped first,
	 * then the activity finishes.
	 */
	public DialogInterface.OnClickListener DataInitCancelOnClick = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			
			dialog_dissmiss_ui();
			
			if(isUpgradeStartUI() != true)
				new on_click_dn_stop_task().execute();
			finish();
		}
	};	
	
	/**
	 * Negative speed shows the stop text and a negative time the time-check text; a positive time
	 * shows speed and remaining time, and a time of exactly 0 leaves the line empty.
	 */
	private void progress_unzip(long unzip_bps, long unzip_time) {
		TextView timeInfoTxt = (TextView)findViewById(R.id.time_info_txt);
		String dn_info = "";

		if (timeInfoTxt != null) {
			if (unzip_bps < 0) {
				dn_info = getString(R.string.str30_unzip_stop);
			} else if(unzip_time < 0) {
				dn_info = getString(R.string.str30_unzip_time_check);
			 } else if(unzip_time > 0) {
				dn_info = getString(R.string.str30_unzip_speed) +" : " +  APKFileControl.byteSizeToString(unzip_bps) + " /sec" + "     "
						+ getString(R.string.str30_unzip_time) + " : " + Time.secToMinSec(unzip_time, getString(R.string.str30_down_min), getString(R.string.str30_down_sec));
			} 
			
			timeInfoTxt.setText(dn_info);
		}
	}	

	/**
	 * Clears the non-billing flag, but only when it is set and sCarrierInfo reports the matching
	 * carrier.
	 */
	private void skt_non_billing_SWup_cancel_proc() {
		
		if(StationConfig.GetNonBilling(mContext)) {
			sCarrierInfo carrier_info = new sCarrierInfo(mContext);
			if (carrier_info.iscarrierSKT()) {
				StationConfig.SetNonBilling(mContext, false);
			}
		}
	}
	
	/**
	 * Checks storage, battery and network off the main thread, starts the download when the
	 * environment check returns 0, and then draws the resulting screen.
	 */
	private class do_download_task extends AsyncTask<Void, Void, Void> {
		
		DBInfo dbinfo = null;
		int chk_dn_env = -1;
		/**
		 * The initial 2 is the network-unavailable value that onPostExecute tests, and it stays 2
		 * when the network check is never reached.
		 */
		int avail_network = 2;
		ProtocolType protocol;
		int battery_ret = 0;
		boolean encStatus = true;
		long encNeedSize = 0;
		long needSize = 0;
		
		@Override
		protected Void doInBackground(Void... params) {
			
			// Encrypted device: the package has to go to the external SD card
			if(FileSecure.getDeviceEncryptionStatus(mContext) == DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE) {
				if(FileSecure.getExternalSDcardMounted() == false) {
					encStatus = false;
					
					return null;
				} else {
					// With a mounted SD card, a non-zero result here is the space still needed,
					// and onPostExecute reports it.
					encNeedSize = StationProtocolControl.check_download_size_external(mContext, mServerPkgInfo.packageName, mServerPkgInfo.pkgSize, mServerPkgInfo.strUnZipsize);
				}
			}

			battery_ret = checkBattery();			
			if(battery_ret == 0) {

				avail_network = WIFIControl.checkStatus(mContext);
				if(avail_network != 2 && mServerPkgInfo != null) {
					chk_dn_env = StationProtocolControl.check_download_env(mContext, mServerPkgInfo.packageName, mServerPkgInfo.pkgSize,  mServerPkgInfo.strUnZipsize);
	
					//needSize is File Size 
					needSize = StationProtocolControl.check_download_size(mContext, mServerPkgInfo.packageName, mServerPkgInfo.pkgSize,  mServerPkgInfo.strUnZipsize);
					// A missing row means no usable earlier download, so any leftover files are
					// removed before the new one starts.
					dbinfo = DBControl.GetPkgDBInfo(mContext, false, mServerPkgInfo.packageName, mServerPkgInfo.versionCode);
					
					if(dbinfo == null) {
						delete_sw_db_and_file();
					}
								
					if(chk_dn_env == 0) {
						protocol = new ProtocolType();
				
						// The download uses the configured network setting, the server package and
						// the firmware file name from APKFileControl; mBPS is reset so speed is
						// measured from this start.
						protocol.net_use = StationConfig.GetNetUse(mContext);
						protocol.pkg = mServerPkgInfo;
						protocol.save_file_name = APKFileControl.getFirmwarePkgFileName();
						StationProtocolControl.download_protocol(mContext, protocol);
						mBPS.init();	
					}
				}
			}
			return null;
		}
		
		@Override 
		protected void onPostExecute(Void result) {

			// Order matters: encryption errors, then battery, then network, then the environment
			// result each decide the screen before the download UI is drawn.
			if(encStatus == false) {
				drawStationUnablestate();
				draw_init_ui();
				return;
			} else if(encNeedSize != 0) {

				String errString = mContext.getString(R.string.staion_encrypt_disable_sdcard);
				errString += ("\n\n");
				errString += mContext.getString(R.string.str_err_not_enough_space);
				errString += "\n(";
				errString += mContext.getString(R.string.str_sw_update_needsize);
				errString += " : ";
				errString += uiUtil.convertSizeStr(encNeedSize);
				errString += ")";				
				StationUIControl.ErrDialogMsgCustom(mContext, mContext.getString(R.string.str_err_sw_disable_title), errString);	
				draw_init_ui();				
				return;
			}

			// On low battery the upgrade is cancelled outright, which deletes the stored row and
			// files.
			if(battery_ret != 0) {
				StationUIControl.DelStateNotification(mContext, StationUIControl.STATE_NOTI_SW_STOP_ID);
				if(StationFeature.is_skt_non_billing_push) {
					skt_non_billing_SWup_cancel_proc();
				}				
				new do_upgrade_cancel_task().execute();
			} else {
				if(avail_network == 2) {	
					String description = getString(R.string.str_sw_net_check_guide);
					StationUIControl.SendToastMsg(mContext, null, description, 3000, 0);	
				} else {
			
					switch(chk_dn_env){
					// For -104 and -206 the error is shown and the screen returns to entry; -204
					// only shows the error and leaves the screen unchanged.
					case -104:
					case -206:
						StationUIControl.ErrToastMsg(mContext, null, chk_dn_env, 3000, 0);
						StationUIControl.DelStateNotification(mContext, StationUIControl.STATE_NOTI_FIRMWARE_PROGRESS_ID);
						draw_init_ui();
						return;
					case -204:
						StationUIControl.ErrToastMsg(mContext, null, -204, 3000, 1);
						return;
					case -403:
					case -402:
						// Not enough space does not block a download that already has a row; it
						// falls through and resumes the display. A new download shows the space
						// dialog with the needed size when one is known.
						if(dbinfo != null) {
							break;
						} 
						dialog_dissmiss_ui();
						String errString = mContext.getString(R.string.str_err_not_enough_space);

						if(needSize != 0) {
							errString +=  "\n(";
							errString +=  mContext.getString(R.string.str_sw_update_needsize);
							errString +=  " : ";
							errString +=  uiUtil.convertSizeStr(needSize);
							errString +=  ")";
						}
						StationUIControl.ErrDialogMsgCustom(mContext, mContext.getString(R.string.str_err_sw_disable_title), errString);	
						draw_init_ui();
						return;
					default:
						break;
					}
		
					if (itemBackup != null) {
						itemBackup.setVisible(false);
					}
					
					download_ing_ui_init();		
					if (dbinfo != null) {
						// An existing row in state 110 or 211 to 214 is handed to proc_change_db,
						// which starts extraction or opens the guide; a higher state goes straight
						// to the extraction screen.
						if (dbinfo.state == 110 || (dbinfo.state >= 211 && dbinfo.state <= 214)) {
							
							if (mServerPkgInfo != null) {
								proc_change_db(dbinfo);
							}
							return;
						} else if (dbinfo.state > 110) {
							draw_unzip_ui();
							return;
						}
					}
					actionBarSetting(GUI_STATE_IS_DOWN_INIT, null, null) ;
					super.onPostExecute(result);
				}
			}
		}	
	}
	
	/**
	 * The extract state is stored on the ApkManager application object, so it outlives this
	 * activity instance.
	 */
	private void set_state_sw_unzip(int state) {
		ApkManager station = (ApkManager) getApplication();
		station.setSwExtractState(state);
	}
	
	private int get_state_sw_unzip() {
		ApkManager station = (ApkManager) getApplication();
		return station.getSwExtractState();
	}
	
	/**
	 * Only a running extraction (1) moves to 2; any other value is left unchanged.
	 */
	private void stop_unzip() {
		if(get_state_sw_unzip() == 1){
			set_state_sw_unzip(2);
		} 
	}
	
	/**
	 * Draws the stopped-extract bar and clears the progress text on the current layout without
	 * calling setContentView.
	 */
	private void draw_unzip_stop() {	
		mUiState = DRAW_UNZIP_STOP;
		actionBarSetting(GUI_STATE_IS_EXTRACT_STOP, getString(R.string.str_btn_extract), getString(R.string.str_btn_cancel)) ;
		mUpgradeProgress = (ProgressBar)findViewById(R.id.upgrade_extract_progress);
		
		if (mUpgradeProgress != null){
			mUpgradeProgress.setProgress(0);
			TextView mPercentTxt = (TextView)findViewById(R.id.percent_txt);
			if (mPercentTxt != null) {
				mPercentTxt.setText(null);
			}
			TextView mSizeTxt = (TextView)findViewById(R.id.dnsize_txt);
			if (mSizeTxt != null) {
				mSizeTxt.setText(null);
				mSizeTxt.setVisibility(View.VISIBLE);
			}
			TextView mTotalSizeTxt = (TextView)findViewById(R.id.dn_total_size_txt);
			if (mTotalSizeTxt != null) {
				mTotalSizeTxt.setText(null);
				mTotalSizeTxt.setVisibility(View.VISIBLE);
			}
		}

		TextView timeInfoTxt = (TextView)findViewById(R.id.time_info_txt);
		
		if (timeInfoTxt != null){
			String dn_info = getString(R.string.str30_unzip_stop);
			timeInfoTxt.setText(dn_info);
		}
	}	
	
	/**
	 * Hides the spinner and its container; this has no effect when the current layout has no
	 * ProgressBar01.
	 */
	private void stop_loading_ui() {
		ProgressBar pb = (ProgressBar)findViewById(R.id.ProgressBar01);
		if(pb != null) {
			pb.setVisibility(View.GONE);
			LinearLayout ly = (LinearLayout)findViewById(R.id.LinearLayout01);
			ly.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Shared check between onstart_main and the loading flow: true only while ProgressBar01 exists
	 * and is visible.
	 */
	private boolean is_loading_ui() {
		ProgressBar pb = (ProgressBar)findViewById(R.id.ProgressBar01);
		if(pb != null && pb.getVisibility() == View.VISIBLE) {
			return true;
		}
		
		return false;
	}
	
	private void draw_loading_ui() {
		mUiState = DRAW_LOADING_UI;
		ProgressBar pb = (ProgressBar)findViewById(R.id.ProgressBar01);
		if(pb != null) {
			pb.setVisibility(View.VISIBLE);
			LinearLayout ly = (LinearLayout)findViewById(R.id.LinearLayout01);
			ly.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Shows the ready and reboot guide, then starts a 2000 ms timer under a new mIncrementId;
	 * mUIHandler case 1 runs do_update_request_task only for the latest timer.
	 */
	private void draw_unzip_complete() {
		mUiState = DRAW_UNZIP_COMPLETE;
		TextView mGuideTxt = (TextView) findViewById(R.id.guide1_txt);
		if (mGuideTxt != null) {
			String guide_str = getString(R.string.str30_sw_upgrade_ready);
			mGuideTxt.setText(guide_str);
			mGuideTxt.setVisibility(View.VISIBLE);
		}
		
		TextView mGuideTxt2 = (TextView) findViewById(R.id.guide2_txt);
		if (mGuideTxt2 != null) {
			mGuideTxt2.setText(getString(R.string.str30_sw_install_guide));
			mGuideTxt2.setVisibility(View.VISIBLE);
		}
		
		TextView time_info_txt = (TextView) findViewById(R.id.time_info_txt);
		if (time_info_txt != null) {
			time_info_txt.setText(getString(R.string.str30_unzip_complete));
		}
		
		setRebootGuide();
		
		mIncrementId += 1;
		StationTimer.start(mContext, mStationThreads, mUIHandler, 
				mIncrementId, 2000);	
	}
	
	/**
	 * Offline, the stored download is checked against local info, deleted if it cannot be kept,
	 * and the entry screen drawn; online, the server lookup runs next and get_server_ver_task does
	 * the check.
	 */
	private class get_sw_ver_local_handler_task extends AsyncTask<Void, Void, Void> {
		int db_chk_ret = -1;
		boolean is_con = false;
		
		@Override
		protected Void doInBackground(Void... params) {
			is_con = EasyUp.is_connect(mContext);
			if(is_con == false) {
				db_chk_ret = check_db_server_info();
				if(db_chk_ret != 0) {
					delete_sw_db_and_file();
				}
			}
			return null;
		}
		
		@Override 
		protected void onPostExecute(Void result) {
			if(is_con) {
				get_swver_server_thread();
			} else {
				stop_loading_ui(); // is_loading_ui() will be false
				draw_entry_ui();
			}
		}	
	}	
	
	/**
	 * Restores the screen on restart from the server package row: state 204 or below goes through
	 * proc_change_db, 211 to 214 open the guide, and higher states show extraction; with no row
	 * the version lookup starts again.
	 */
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
	
	/**
	 * Runs when the install timer fires: a row at state 110 or beyond starts UpdaterService under
	 * a wake lock and highlights the install step; otherwise the download is deleted and the entry
	 * screen returns.
	 */
	private class do_update_request_task extends AsyncTask<Void, Void, Void> {

		DBInfo dbinfo = null;
		int menu_type = 0;
		
		@Override
		protected Void doInBackground(Void... params) {

			dbinfo = DBControl.GetPkgDBInfo(mContext, false, mLocalPkgInfo.packageName, null);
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
				if(menu_type == 1) {
					TextView mUnzipTxt = (TextView)findViewById(R.id.unzip_txt);
					if (mUnzipTxt != null){
						mUnzipTxt.setBackgroundResource(R.drawable.skystation_firmware_level_bg_02_sel);				
						mUnzipTxt.setTextColor(Color.parseColor("#ababab"));
					}

					TextView mSWReplaceTxt = (TextView)findViewById(R.id.sw_install_txt);
					if(mSWReplaceTxt != null){
						mSWReplaceTxt.setBackgroundResource(R.drawable.skystation_firmware_level_bg_03);				
						mSWReplaceTxt.setTextColor(Color.parseColor("#ffffff"));
					}

					WakefulIntentService.acquireStaticLock(mContext);
					mContext.startService(new Intent(mContext, UpdaterService.class));
					actionBarSetting(GUI_STATE_IS_INSTALL_COMPLETE, null, null) ;
				} else {
					draw_init_ui();
					super.onPostExecute(result);
				}
		}
	}	
	
	/**
	 * Shows the cancelled-extraction bar and clears the progress text and bar on the current
	 * layout.
	 */
	private void unzip_cancel() {
		actionBarSetting(GUI_STATE_IS_EXTRACT_CANCEL, getString(R.string.str_btn_extract), null) ;
		mUpgradeProgress = (ProgressBar)findViewById(R.id.upgrade_dn_progress);
		if (mUpgradeProgress != null){
			mUpgradeProgress.setProgress(0);
			TextView mPercentTxt = (TextView)findViewById(R.id.percent_txt);
			if (mPercentTxt != null) {
				mPercentTxt.setText(null);
			}
			TextView mSizeTxt = (TextView)findViewById(R.id.dnsize_txt);
			if (mSizeTxt != null){
				mSizeTxt.setText(null);
			}
			TextView mTotalSizeTxt = (TextView)findViewById(R.id.dn_total_size_txt);
			if (mTotalSizeTxt != null){
				mTotalSizeTxt.setText(null);
			}
		}
		TextView timeInfoTxt = (TextView)findViewById(R.id.time_info_txt);
		if (timeInfoTxt != null){
			String dn_info = getString(R.string.str30_unzip_stop);
			timeInfoTxt.setText(dn_info);
		}
	}	
	
	private void draw_unzip_error_ui() {
		mUiState = DRAW_UNZIP_ERROR_UI;
		draw_init_ui();
		StationUIControl.ErrToastMsg(mContext, null, -1, 3000, 0);
	}	
	
	/**
	 * Rebuilds the entry screen from scratch; mUiState is set last, after draw_entry_ui set
	 * DRAW_ENTRY_UI, so a rotation redraws through draw_init_ui.
	 */
	private  void draw_init_ui() {
		setContentView(R.layout.skystation_sw_upgrade);
		stop_loading_ui(); // is_loading_ui() will be false
		draw_entry_ui();
		mUiState = DRAW_INIT_UI;
	}
	
	/**
	 * The row is read before it is deleted, so draw_dn_stop_ui can draw once from the last values
	 * before draw_init_ui replaces the screen.
	 */
	private class do_upgrade_cancel_task extends AsyncTask<Void, Void, Void> {
		
		DBInfo dbinfo = null;
		
		@Override
		protected Void doInBackground(Void... params) {
			
			if (mServerPkgInfo != null) {
				dbinfo = DBControl.GetPkgDBInfo(mContext, false, mServerPkgInfo.packageName, mServerPkgInfo.versionCode);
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
	
	/**
	 * Dismisses and forgets the current dialog, so each draw method that opens a dialog starts
	 * with at most one on screen.
	 */
	private void dialog_dissmiss_ui() {
		if (mUiDialog != null) {
			mUiDialog.dissmiss();
			mUiDialog = null;
		}
	}
	
	/**
	 * After the server lookup, decides between entry, resumed download and stopped download from
	 * the stored row.
	 */
	private class get_server_ver_task extends AsyncTask<Void, Void, Void> {
		
		DBInfo dbinfo = null;
		int db_ret = -1;
		public static final int UI_ENTRY = 0;
		public static final int UI_DOWNLOAD = 1;
		public static final int UI_DOWNLOAD_STOP = 2;
		int ui_display_type = UI_ENTRY;
		
		@Override
		protected Void doInBackground(Void... params) {
			
			db_ret = check_db_server_info();
			
			dbinfo = DBControl.GetPkgDBInfo(mContext, false, mLocalPkgInfo.packageName, null);
			if(db_ret == 0) {
				// A usable row with server info resumes: states 102 and 103 show the stopped
				// screen and other states restart do_download_task.
				if(dbinfo != null  && mServerPkgInfo != null) {
					if (dbinfo.state == 103 || dbinfo.state == 102) {	
						ui_display_type = UI_DOWNLOAD_STOP;				
					} else {
						ui_display_type = UI_DOWNLOAD;
					}
				} else {
					// With no usable row, leftovers are deleted only when the device is connected
					// and the server answered without errors.
					if(EasyUp.is_connect(mContext) == true) { 
						if(mIsServerConErr == false) {
							delete_sw_db_and_file();
						}
					}
				}
			} else {
				delete_sw_db_and_file();
			}		
			return null;
		}
		
		@Override 
		protected void onPostExecute(Void result) {
			
			// The spinner is hidden before any screen is drawn, so is_loading_ui turns false for
			// later onstart_main calls.
			stop_loading_ui();	
			
			switch(ui_display_type) {
			case UI_ENTRY: 
				draw_entry_ui();
				break;
			case UI_DOWNLOAD:
				new do_download_task().execute();
				break;
			case UI_DOWNLOAD_STOP:			
				draw_dn_stop_ui(dbinfo);
				break;
			default:
				draw_entry_ui();
				break;
			}
			super.onPostExecute(result);
		}	
	}	
	
	/**
	 * Stops the server package download, then reads the row by local package name so the stopped
	 * screen shows its progress.
	 */
	private class on_click_dn_stop_task extends AsyncTask<Void, Void, Void> {
		
		DBInfo dbinfo = null;
		
		@Override
		protected Void doInBackground(Void... params) {
			if(mServerPkgInfo != null) {
				StationProtocolControl.stopDownloadPkg(mContext, false, mServerPkgInfo.packageName, mServerPkgInfo.versionCode, 
						mServerPkgInfo.pkgSize, mServerPkgInfo.app_name, mServerPkgInfo.versionName, mServerPkgInfo.sOurceDir);
			}
			dbinfo = DBControl.GetPkgDBInfo(mContext, false, mLocalPkgInfo.packageName, null);
			return null;
		}
		
		@Override 
		protected void onPostExecute(Void result) {
			draw_dn_stop_ui(dbinfo);
			super.onPostExecute(result);
		}	
	}		
	
	/**
	 * Sets the row to state 300 before extraction, so DB notifications while the user confirms or
	 * extraction runs cause no redraw.
	 */
	private class do_unzip_start_task extends AsyncTask<Void, Void, Void> {
		
		DBInfo dbinfo = null;
		
		@Override
		protected Void doInBackground(Void... params) {
			dbinfo = DBControl.GetPkgDBInfo(mContext, false, mLocalPkgInfo.packageName, null);
			DBControl.updateItem(mContext, dbinfo.id, "_state", 300);
			return null;
		}
		
		@Override 
		protected void onPostExecute(Void result) {
			
			if(mServerPkgInfo != null) {
				if(mServerPkgInfo.pkgdataInit == 1 && already_agree_PkgdataInit == false) {
					drawDataInitUnzipConfirm();
				} else {
					draw_unzip_ui();				
				}
			}
			super.onPostExecute(result);
		}	
	}	
	
	/**
	 * After an unfinished extraction exit, deletes the download when it can no longer be kept or a
	 * cancel is pending; otherwise it shows the stopped screen.
	 */
	private class do_unzip_exit_task extends AsyncTask<Void, Void, Void> {
		
		int ui_type = 0;
		
		@Override
		protected Void doInBackground(Void... params) {
			
			if(check_db_server_info() != 0) {
				delete_sw_db_and_file();
			} else if(mDelSWDBFile) {
				mDelSWDBFile = false;
				delete_sw_db_and_file();
			} else {
				ui_type = 1;
			}
			
			return null;
		}
		
		@Override 
		protected void onPostExecute(Void result) {
			
			if(ui_type == 1) {
				draw_unzip_stop();			
			} else {
				draw_init_ui();
			}
			super.onPostExecute(result);
		}
	}	
	
	/**
	 * Reads the row by local package name with no version and hands it to proc_change_db on the
	 * main thread.
	 */
	private class proc_change_db_task extends AsyncTask<Void, Void, Void> {
		
		DBInfo dbinfo = null;
		
		@Override
		protected Void doInBackground(Void... params) {
			dbinfo = DBControl.GetPkgDBInfo(mContext, false, mLocalPkgInfo.packageName, null);	
			return null;
		}
		
		@Override 
		protected void onPostExecute(Void result) {
			proc_change_db(dbinfo);
			super.onPostExecute(result);
		}	
	}			
	
	/**
	 * The Handler is created on the thread that builds this field, the main thread here, so
	 * onChange runs there.
	 */
	private class DBChangeObserver extends ContentObserver {
		
		/**
		 * Stays 1 from the first notification until on_change_db resets it, so every change within
		 * the 700 ms window leads to one DB read.
		 */
		public int start_timer = 0;
	    public  DBChangeObserver() {
	        super(new Handler());
	    }
	
	    @Override
	    public void onChange(boolean selfChange) { 
	    	// Coalesce DB change notifications into one delayed check
	    	if (mUIHandler != null && start_timer == 0) {
	    		start_timer = 1;
	    		mUIHandler.removeCallbacks(DBUpdateCheckRunable);
	    		mUIHandler.postDelayed(DBUpdateCheckRunable, 700L);
	    	} 
	    }
	}
	
	private Runnable DBUpdateCheckRunable = new Runnable() {
		@Override
		public void run() {
			on_change_db();
		}
	};

	private class ApplicationsIntentReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			// A Wi-Fi connection clears the toast guard; a loss of all connectivity shows -204
			// once until the next connection.
			if ("android.net.conn.CONNECTIVITY_CHANGE".equals(action)) {	
				if(WIFIControl.IsConnect(mContext) == true) { //Connect
					mGoWifiSet = false;
					
				} else {
					if(EasyUp.is_connect(mContext) == false) {
						DebugPrint.Trace();
						if(mGoWifiSet == false) {
							StationUIControl.ErrToastMsg(mContext, null, -204, 3000, 1);
							mGoWifiSet = true;
						}
					}
				}
			} else if("com.almero.app.apkmanager.receiver.AppExeResult".equals(action)){
	
				Bundle bundle  = intent.getExtras();
				if(bundle  != null) {
					String pkg_name = bundle.getString("name");
					int result = bundle.getInt("result");
					
					procPkgResult(pkg_name, result);
				}
	
			} else if("com.almero.app.apkmanager.receiver.stationthreadinfocmd".equals(action)){
				
				Bundle bundle  = intent.getExtras();
				if(bundle  != null) {
					int cmd = bundle.getInt("NAME");			
					ProcStationThreadInfoCmd(cmd, bundle);
				} 
			} else if("com.almero.app.apkmanager.swunzip.status".equals(action)){

				Bundle bundle = intent.getExtras();
				if(bundle != null) {
					proc_unzip_broadcast(bundle);
				}
				
			} else if("com.almero.app.apkmanager.update.reboot".equals(action)){
				finish();
			}
		}
	}
	
	/**
	 * Returns true when PackageManager finds the package, and false on NameNotFoundException.
	 */
	private boolean isInstalledPackage(String strPack) {
		
		boolean ret = false;
		
		PackageManager pm = mContext.getPackageManager();
		
		try {
			PackageInfo pi = pm.getPackageInfo(strPack, PackageManager.GET_PERMISSIONS);
			if(pi != null) ret = true ;
		} catch (PackageManager.NameNotFoundException e) {
			ret = false;
		}
		return ret;
	}

	/**
	 * Offers a back-up or continue choice before the upgrade; isClickedBackupRadio starts false,
	 * so OK without a selection continues the upgrade.
	 */
	private void drawBackupConfirm() {	
		dialog_dissmiss_ui();
		isClickedBackupRadio = false;
		
		String title = mContext.getString(R.string.str_upgrade);
		String desc = mContext.getString(R.string.str_backup_detail);
		String ok_str = getString(R.string.str_btn_ok);
		String cancel_str = getString(R.string.str_btn_cancel);
		String[] strItems;
		
		strItems = new String[2];
		strItems[0] = mContext.getResources().getString(R.string.str_backup_backup);
		strItems[1] = mContext.getResources().getString(R.string.str_backup_upgrade);
		
		mUiDialog = new stationUiDialog(mContext);
		mUiDialog.makeListAlertDialog(title, strItems, ok_str, backupBtnOkListener, cancel_str, backupBtnCancelListener, radioListClickListener, 1);
		
		Dialog dialog = mUiDialog.getDialog();
		if(dialog != null){
			dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					// Back on key down cancels the choice and closes the dialog; other back and
					// search events are consumed.
					if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
						isClickedBackupRadio = false;
						dialog_dissmiss_ui();
						return true;
					}  else if(keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_SEARCH) {
						return true;
					}
			
					return false; 
				}
			});
		}
		mUiDialog.show();
	}
	
	private final DialogInterface.OnClickListener radioListClickListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
			
			if (whichButton == 0) {
				isClickedBackupRadio = true;
			} else if(whichButton == 1) {
				isClickedBackupRadio = false;
			}
		}
	};
	
	/**
	 * A back-up choice launches the backup app; otherwise the flow continues as from the start
	 * button, with the data-init confirmation when required.
	 */
	private final DialogInterface.OnClickListener backupBtnOkListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			
			dialog_dissmiss_ui();
			if(isClickedBackupRadio) {
				callSKYBackup();
			} else {
				if(mServerPkgInfo != null && mServerPkgInfo.pkgdataInit == 1) {
					drawDataInitConfirm();
				}else{
					new do_download_task().execute();
				}
			}
		}
	};

	private final DialogInterface.OnClickListener backupBtnCancelListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			dialog_dissmiss_ui();
			isClickedBackupRadio = false;
		}
	};
	
	/**
	 * The launch intent is started only if some activity resolves it; without one the implicit
	 * BACKUP_ACTION intent is started.
	 */
	private void callSKYBackup() {
		Intent intent = getPackageManager().getLaunchIntentForPackage(COM_ALMERO_APP_SKYBACKUP);
		
		if(intent != null) {
			if(isRightIntent(intent)) {
				mContext.startActivity(intent);
			}
		} else {
			intent = new Intent(BACKUP_ACTION);
			mContext.startActivity(intent);
		}
	}
	
	/**
	 * True when at least one activity matches the intent with MATCH_DEFAULT_ONLY.
	 */
	private boolean isRightIntent(Intent intent) {
		List<ResolveInfo> ri = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		
		if(ri.size() > 0) return true;
		else return false;
	}	
	
	/**
	 * Fills the package details on the download layout: "[ version title ]" plus the update size,
	 * with the version shortened to the local versionCode length as in draw_entry_ui.
	 */
	private void setSWdetailInfo() {
		TextView ServerPkg_version_txt = (TextView)findViewById(R.id.sw_pkg_info_sub_title);
		if(ServerPkg_version_txt != null) {
			if(mServerPkgInfo.versionName != null) {
				String verName = mServerPkgInfo.versionName;
				
				if(mLocalPkgInfo.versionCode != null && mServerPkgInfo.versionName.length() > mLocalPkgInfo.versionCode.length()) {
					verName = verName.substring(0,mLocalPkgInfo.versionCode.length());
				}
				String sub_title = getString(R.string.str_sw_new_func_sub_title);
				
				sub_title = "["  + " " + verName + " " + sub_title + " ]";
				sub_title += ("\n" + getString(R.string.str_sw_update_size) + " : " +  uiUtil.convertSizeStr(mServerPkgInfo.pkgSize));
				ServerPkg_version_txt.setText(sub_title);
			}
		}
		
		TextView sw_pkg_info_desc_tv = (TextView)findViewById(R.id.sw_pkg_info_desc);
		if(sw_pkg_info_desc_tv != null) {
			String pkg_info_desc = null;
			
			// Without a server description, the detail titles are hidden and the guide text with
			// its own title is shown instead.
			if(mServerPkgInfo.pkgDescription != null) {
				pkg_info_desc = mServerPkgInfo.pkgDescription;
			} else {
				setPkgInfoDescTitlesGone();
				pkg_info_desc = getUpdateGuideStr();
				
				TextView sw_pkg_info_title =  (TextView)findViewById(R.id.sw_pkg_info_title);
				if(sw_pkg_info_title != null) {
					sw_pkg_info_title.setText(getString(R.string.str_sw_update_guide_title));
					sw_pkg_info_title.setVisibility(View.VISIBLE);
				}
			}
			sw_pkg_info_desc_tv.setText(pkg_info_desc);
		}
		
		if(StationFeature.Feature_ContactAddress == false) {		
			delContactUrl();				
		}
	}
	
	/**
	 * Unlike draw_entry_ui, this always puts the backup recommendation first, whether or not the
	 * backup app is installed; it returns an empty string when there is no server info.
	 */
	private String getUpdateGuideStr() {
		String description = "";
		boolean is_notice = true;
		if(mServerPkgInfo != null) {
			if(mServerPkgInfo.pkgdataInit == 1) {
				String upgrade_description = getString(R.string.str_upgrade_init_description);
				String backup_recommend = getString(R.string.str_upgrade_backup_recommend);
				description =  backup_recommend + upgrade_description;
				is_notice = false;
			}  
			
			if(is_notice){
				String upgrade_description = getString(R.string.str_upgrade_description);
				String backup_recommend = getString(R.string.str_upgrade_backup_recommend);
				description =  backup_recommend + upgrade_description;
			}
		}
		
		return description;
	}
	
	/**
	 * Replaces the package detail area with the reboot guide; nothing changes when the current
	 * layout lacks the detail area.
	 */
	private void setRebootGuide() {
		
		LinearLayout sw_pkg_info_lay = (LinearLayout)findViewById(R.id.sw_pkg_info_lay);
		LinearLayout reboot_guide_lay = (LinearLayout)findViewById(R.id.reboot_guide_lay);
		
		if(sw_pkg_info_lay != null) {
			sw_pkg_info_lay.setVisibility(View.GONE);
			
			if(reboot_guide_lay != null) {
				TextView reboot_guide_title = (TextView)findViewById(R.id.reboot_guide_title);
				TextView reboot_guide_detail = (TextView)findViewById(R.id.reboot_guide_detail);
				reboot_guide_title.setText(getString(R.string.str_new_install_wait));
				reboot_guide_detail.setText(getString(R.string.str_sw_reboot_guide_desc));
				reboot_guide_lay.setVisibility(View.VISIBLE);				
			}
		}
	}
	
	private void setPkgInfoDescTitlesGone() {
		
		TextView sw_pkg_info_title =  (TextView)findViewById(R.id.sw_pkg_info_title);
		TextView sw_pkg_info_sub_title =  (TextView)findViewById(R.id.sw_pkg_info_sub_title);
		
		if(sw_pkg_info_title != null) {
			sw_pkg_info_title.setVisibility(View.GONE);
		}
		
		if(sw_pkg_info_sub_title != null) sw_pkg_info_sub_title.setVisibility(View.GONE);
	}	
	
		/**
		 * On the entry layout, a server description fills the detail area; without one, the detail
		 * area is hidden in favour of the simple version layout.
		 */
		private void setEntryPkgInfoUI() {
		
			if(mServerPkgInfo != null) {
				if(mServerPkgInfo.pkgDescription != null) {
					TextView ServerPkg_version_txt = (TextView)findViewById(R.id.sw_pkg_info_sub_title);
					if(ServerPkg_version_txt != null) {
						if(mServerPkgInfo.versionName != null) {
							String verName = mServerPkgInfo.versionName;
							
							if(mLocalPkgInfo.versionCode != null && mServerPkgInfo.versionName.length() > mLocalPkgInfo.versionCode.length()) {
								verName = verName.substring(0,mLocalPkgInfo.versionCode.length());
							}
							String sub_title = getString(R.string.str_sw_new_func_sub_title);
							
							sub_title = "["  + " " + verName + " " + sub_title + " ]";
							sub_title += ("\n" + getString(R.string.str_sw_update_size) + " : " +  uiUtil.convertSizeStr(mServerPkgInfo.pkgSize));
							ServerPkg_version_txt.setText(sub_title);
						}
					}
					
					TextView sw_pkg_info_desc_tv = (TextView)findViewById(R.id.sw_pkg_info_desc);
					if(sw_pkg_info_desc_tv != null) {
						String pkg_info_desc = mServerPkgInfo.pkgDescription;
						sw_pkg_info_desc_tv.setText(pkg_info_desc);
					}
					
				} else {
					LinearLayout sw_pkg_info_lay = (LinearLayout)findViewById(R.id.sw_pkg_info_lay);
					LinearLayout simple_version_disp_lay = (LinearLayout)findViewById(R.id.simple_version_disp_lay);
					
					if(sw_pkg_info_lay != null) {
						sw_pkg_info_lay.setVisibility(View.GONE);
						simple_version_disp_lay.setVisibility(View.VISIBLE);
					}					
				}
			}
		}
	
	/**
	 * Hides the contact URL area on the no-package layout when the contact feature is off.
	 */
	private void setNopkgContactLay() {
		
		if(StationFeature.Feature_ContactAddress == false) {		
			LinearLayout contact_url_layout = (LinearLayout)findViewById(R.id.contact_url_layout);
			if(contact_url_layout != null){
				contact_url_layout.setVisibility(View.GONE);
			}
		}
	}
	
	private void setContactTextView() {
		
		if(StationFeature.Feature_ContactAddress) {
			
		} else {

		}
	}
	
	/**
	 * Hides the service phone and URL area when the contact feature is off.
	 */
	private void delContactUrl() {
		
		LinearLayout service_phone_url_info = (LinearLayout)findViewById(R.id.service_phone_url_info);
		if(service_phone_url_info != null) {
			service_phone_url_info.setVisibility(View.GONE);
		}
	}	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		// Menu item id 10 is the backup entry; it starts hidden, and draw_entry_ui shows it.
		itemBackup = menu.add(0, 10, 0, R.string.str_backup_skybackup); 
		itemBackup.setIcon(R.drawable.station_optionmenu_backup);
		itemBackup.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		itemBackup.setVisible(false);

		return super.onCreateOptionsMenu(menu);
	}	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		int id = item.getItemId();

		switch(id) {
		// The backup app is launched only when it is installed and no download row exists for the
		// server version.
		case 10:	
			{
				boolean isInstalled = isInstalledPackage(COM_ALMERO_APP_SKYBACKUP);
				DBInfo backup_dbinfo = null;
				if(mServerPkgInfo != null) {
					backup_dbinfo = DBControl.GetPkgDBInfo(mContext, false, mServerPkgInfo.packageName, mServerPkgInfo.versionCode);
				}
				if(isInstalled && backup_dbinfo == null) {
					callSKYBackup();
				}
			}
			break;
			default:
				break;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Reuses an existing dialog object instead of dismissing it first, then shows the encryption
	 * and SD card message with a single OK button.
	 */
	private void drawStationUnablestate() {
		String title 	= getString(R.string.skt_easy_dialog_title);
		String desc 	= getString(R.string.staion_encrypt_disable_sdcard);
		if(mUiDialog == null) {
			mUiDialog = new stationUiDialog(mContext);
		}
		String yes_str 	= getString(R.string.str_btn_ok);
		mUiDialog.makeAlertDialog(null, title, null, desc, null, yes_str, null, null, null);
		mUiDialog.show();
		
	}
}
