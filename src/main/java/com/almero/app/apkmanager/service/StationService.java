/*
 * Runs a background Android service that downloads, installs, removes and reports on packages and
 * firmware tracked in a local database, driven by command codes carried in start intents. onStart
 * reads the SERVICE_CMD extra and posts a matching event to a ServiceHandler on its own
 * HandlerThread. Each handler case starts a dedicated worker Thread only if none of that kind has
 * been created, guarded by synchronized(this) on the service. Each worker checks that it is the
 * registered instance, usually holds a static ReentrantLock for its kind of work, then calls
 * stopSelf. Workers pass work on to each other through DB _state values, StationConfig flags and
 * AlarmManager broadcasts that later lead to new commands.
 */
package com.almero.app.apkmanager.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.text.format.DateUtils;
import android.util.Log;
import android.widget.Toast;

import com.almero.app.apkmanager.APKMainActivity;
import com.almero.app.apkmanager.ApkManager;
import com.almero.app.apkmanager.R;
import com.almero.app.apkmanager.StationBroadCast;
import com.almero.app.apkmanager.StationConfig;
import com.almero.app.apkmanager.StationDownloadInfo;
import com.almero.app.apkmanager.StationDownloadThread;
import com.almero.app.apkmanager.StationEnv;
import com.almero.app.apkmanager.StationFeature;
import com.almero.app.apkmanager.StationNotification;
import com.almero.app.apkmanager.StationProtocolControl;
import com.almero.app.apkmanager.StationUIControl;
import com.almero.app.apkmanager.database.DBControl;
import com.almero.app.apkmanager.database.DBInfo;
import com.almero.app.apkmanager.dms.StationDMSUtil;
import com.almero.app.apkmanager.file.APKFileControl;
import com.almero.app.apkmanager.file.APKFileUtils;
import com.almero.app.apkmanager.file.FileSecure;
import com.almero.app.apkmanager.file.StationFirmwareFS;
import com.almero.app.apkmanager.net.EasyUp;
import com.almero.app.apkmanager.net.WIFIControl;
import com.almero.app.apkmanager.protocol.protocolException;
import com.almero.app.apkmanager.protocol.protocolPkgInfo;
import com.almero.app.apkmanager.protocol.protocolServiceManger;
import com.almero.app.apkmanager.sysmanager.sysServiceManager;
import com.almero.app.apkmanager.type.ProtocolType;
import com.almero.app.apkmanager.util.DebugPrint;
import com.almero.app.apkmanager.util.MD5Sum;
import com.almero.app.apkmanager.util.Time;
import com.almero.app.apkmanager.util.sCarrierInfo;

import java.io.File;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Random;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Unbound service, since onBind returns null; all work arrives through start intents. The fields
 * below hold per-instance worker threads, notifiers and the extras of the latest start intent.
 */
public class StationService extends Service {
	
	/**
	 * Command codes carried in the SERVICE_CMD extra. onStart maps each one to a private EVENT_
	 * code for the handler, except TOASTMSG, which it handles directly on the calling thread.
	 */
	public static final int DOWNLOAD = 100;
	public static final int INSTALL = 200;
	
	public static final int STATUS = 300;
	public static final int NOTI_CHECK = 400;
	public static final int BOOTCOMPLETE = 500;
	public static final int TOASTMSG = 600;
	public static final int STATUS_REMOVED = 700;
	public static final int SDMOUNT = 800;
	public static final int UPGRADE_REPORT_CMD = 1000;
	public static final int AUTO_UPGRADE = 1001;
	public static final int SHORTCUT_BACKGROUND = 1100;
	public static final int SHORTCUT_GETPACKAGE = 1200;
	public static final int AUTO_PROGRESS_MD5_VALIDATION_CHECK = 1300;
	public static final int DM_LOG_DISABLE_SERVICE = 1350;
	public static final int UPGRADE_NEXTBOOT = 1400;
	public static final int EMERGENCY_AUTO_UPGRADE = 1500;
	public static final int UPGRADE_NEXTBOOT_CANCEL = 1600;

	public static final String INSTALL_SERVICE_THREAD_NAME = "InstallThread Service";
	protected static final String TAG = "StationService";
	
	/**
	 * Extra keys for start intents. onStart reads SERVICE_CMD, PKG_NAME, PKG_VERSION,
	 * PKG_REQUEST_STATE, DISP_MSG and DISP_TIME from them.
	 */
	public static final String SERVICE_CMD = "CMD";
	public static final String PKG_SIZE = "PKG_SIZE";
	public static final String PKG_NAME = "PKG_NAME";
	public static final String PKG_VERSION = "PKG_VERSION";
	public static final String PKG_DIR_ = "PKG_DIR";
	public static final String PKG_REQUEST_STATE = "PKG_REQUEST_STATE";
	public static final String APP_NAME = "APP_NAME";
	public static final String LIST_TYPE = "LIST_TYPE";
	
	
	public static final String DISP_MSG = "DISP_MSG";
	public static final String DISP_TIME = "DISPLAY_TIME";

	static final int IS_NOT_DATA_PKG = -1;

	//Handler Event 
	private static final int EVENT_PRINT_REQUEST 			= 1;
	/**
	 * Events posted to ServiceHandler. The values are private to this class and only need to be
	 * distinct from each other.
	 */
	private static final int EVENT_DOWNLOAD	 				= 2;
	private static final int EVENT_INSTALL					= 3;
	private static final int EVENT_STATUS 					= 4;
	private static final int EVENT_UPDATECYCLE  			= 5;
	private static final int EVENT_BOOTCOMPLETE 			= 6;
	private static final int EVENT_STATUS_REMOVED 			= 7;	
	private static final int EVENT_SD_MOUNT					= 8;	
	private static final int EVENT_UPGRADE_REPORT				= 9;
	private static final int EVENT_AUTO_UPGRADE				= 10;
	private static final int EVENT_SHORTCUT_BACKGROUND			= 11;
	private static final int EVENT_SHORTCUT_GETPACKAGE		= 12;
	private static final int EVENT_PROGRESS_AUTO_MD5VAL		= 18;
	private static final int EVENT_DM_LOG_DISABLE				= 19;
	private static final int EVENT_UPGRADE_NEXTBOOT			= 20;
	private static final int EVENT_EMERGENCY_AUTO_UPGRADE		= 21;
	private static final int EVENT_UPGRADE_NEXTBOOT_CANCEL 	= 22;
	
	
	private static final int EVENT_QUIT  		 = 100;	
	
	/**
	 * Five minutes in ms. It is used to re-arm the auto upgrade alarm in test mode (value 11) and
	 * after requesting an upgrade report outside test mode.
	 */
	private static final int SWUP_TEST_RETRY_CON_TIME = 1000 * 60 * 5;
	private static final int SWUP_INIT_RETRY_CON_TIME = 1000 * 60 * 1;
	/**
	 * Handler on the APKServiceHandler looper. Every event runs on it one at a time, so each start
	 * method returns quickly and hands the real work to a thread.
	 */
	private ServiceHandler mServiceHandler;
	private Looper mServiceLooper;
    private DownloadThread downloadthread;
    private InstallThread installThread;
    private StatusThread statusThread;
    /**
     * Static locks shared by every instance of this service, each serialising one kind of job.
     * sw_up_lock is taken by both AutoUpgradeThread and upgradeNextBootThread, so their locked
     * sections run one at a time.
     */
    private static final Lock status_lock = new ReentrantLock();
    private static final Lock install_lock = new ReentrantLock();
    private static final Lock down_lock = new ReentrantLock();
    private static final Lock sw_up_lock = new ReentrantLock();
    private static final Lock sw_report_lock = new ReentrantLock();
    private static final Lock get_shortcut_lock = new ReentrantLock();

    /**
     * One worker field per job kind. Its start method assigns it only while it is null, and the
     * thread's run compares the field with itself before doing any work.
     */
    private CheckNotiThread checkupdatecycleThread;
    private BootCompleteThread bootcompleteThread;
    private SDMountThread sdmountThread;
    private AutoUpgradeThread autoupgradeThread;
    private UpgradeReportThread supgradereportThread;
    private ShortCutBackGroundDownloadThread shortCutBackGroundDownloadThread;
    private ShortCutGetPackageThread  shortCutGetPackageThread;
    private dmlogdisableServiceThread dmlogdisableThread;
    private upgradeNextBootThread upgradeNextBootThread;
    private progressAutomd5ValidationThread progressmd5valThred;
    private static final Lock get_progress_auto_md5_lock = new ReentrantLock();
    /**
     * Download entries built by insertDownload, inserted at the position that download_provider
     * counts up as rows are accepted.
     */
    private ArrayList<StationDownloadInfo> mDownloads;
    private Context mContext;
    /**
     * Notifiers for ordinary, firmware and shortcut downloads. StatusThread passes all three to
     * AutoAppInstall and checks the first two for remaining size; proc_delete and proc_install
     * remove shortcut entries from the third.
     */
    private StationNotification mNewNotifier;
    private StationNotification mFirmwareNotifier;
    private StationNotification mShortCutNotifier;
    /**
     * Extras from the latest start intent; every onStart whose intent has extras overwrites all
     * six.
     */
    private String mPkg_name;
    private String mPkg_ver;
    private int mReq_state;
    private String mDisp_msg;
    private int mDisp_time;

    @Override
    public void onCreate() {
        // One looper thread serves all events for the service's lifetime, and onDestroy quits it.
        HandlerThread thread = new HandlerThread("APKServiceHandler");
        thread.start();

        mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);
        mDownloads = new ArrayList<StationDownloadInfo>();
        // The service itself is the Context handed to every helper call in the workers.
        mContext = this;
        mNewNotifier =  new StationNotification(this);
        mFirmwareNotifier =  new StationNotification(this);
        mShortCutNotifier =  new StationNotification(this);
    }
    
    @Override
    public void onStart(Intent intent, int startId) {   
        // A null intent, or one without extras, is ignored. getInt returns 0 for a missing
        // SERVICE_CMD, which matches no case and falls to default.
        if( null != intent ) {
        	Bundle extras = intent.getExtras();
        	if (extras != null) {
        		int cmd = extras.getInt(SERVICE_CMD);
        		mPkg_name = extras.getString(PKG_NAME);
        		mPkg_ver = extras.getString(PKG_VERSION);
        		mReq_state = extras.getInt(PKG_REQUEST_STATE);
        		mDisp_msg = extras.getString(DISP_MSG);
        		mDisp_time = extras.getInt(DISP_TIME);
        		// STATUS and both shortcut events carry the package name in msg.obj; the handler
        		// reads msg.obj for no other event.
        		String pkg_name = mPkg_name;
            	switch (cmd) {
            	case DOWNLOAD:
            		msgSendToHandler( EVENT_DOWNLOAD);
            		break;
            	case INSTALL:
            		msgSendToHandler( EVENT_INSTALL);
            		break;
            	case STATUS:
            		msgSendToHandler( EVENT_STATUS, pkg_name);
            		break;
            	case NOTI_CHECK:
            		msgSendToHandler( EVENT_UPDATECYCLE);
            		break;
            	case BOOTCOMPLETE:
            		msgSendToHandler( EVENT_BOOTCOMPLETE);
            		break;
            	// Shown right away instead of through the handler; ToastMsgProc then calls
            	// stopSelf.
            	case TOASTMSG:
            		ToastMsgProc(mDisp_msg, mDisp_time);
            		break;
            	case STATUS_REMOVED:
            		msgSendToHandler( EVENT_STATUS_REMOVED);
            		break;
            	case SDMOUNT:
            		msgSendToHandler( EVENT_SD_MOUNT);
            		break;
            	case UPGRADE_REPORT_CMD:
            		msgSendToHandler( EVENT_UPGRADE_REPORT);
            		break;
            	case AUTO_UPGRADE:
            		msgSendToHandler( EVENT_AUTO_UPGRADE);
            		break;
            	case SHORTCUT_BACKGROUND:
            		msgSendToHandler(EVENT_SHORTCUT_BACKGROUND, pkg_name);
            		break;
            	case SHORTCUT_GETPACKAGE:
            		msgSendToHandler(EVENT_SHORTCUT_GETPACKAGE, pkg_name);
            		break;
            	case AUTO_PROGRESS_MD5_VALIDATION_CHECK:
            		msgSendToHandler(EVENT_PROGRESS_AUTO_MD5VAL);
            		break;
            	case DM_LOG_DISABLE_SERVICE:
            		msgSendToHandler(EVENT_DM_LOG_DISABLE);
            		break;
            		
            	case UPGRADE_NEXTBOOT:
            		msgSendToHandler(EVENT_UPGRADE_NEXTBOOT);
            		break;
            		
            	case EMERGENCY_AUTO_UPGRADE:
            		msgSendToHandler(EVENT_EMERGENCY_AUTO_UPGRADE);
            		break;
            		
            	case UPGRADE_NEXTBOOT_CANCEL:
            		msgSendToHandler(EVENT_UPGRADE_NEXTBOOT_CANCEL);
            		break;
            		
            	default:
            		break;
            	}
        	}
        }       
    }
    
    /**
     * Only the looper is stopped here. Worker threads that are already running keep going until
     * their run returns, because quitting a looper does not touch other threads.
     */
    @Override
    public void onDestroy() {
    	mServiceLooper.quit();
    }
    
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * obtainMessage takes a Message from the pool with this handler as its target; if it yields
	 * null the event is only traced and dropped.
	 */
	private void msgSendToHandler(int send_event)
	{
		Message msg;
		msg = mServiceHandler.obtainMessage(send_event);
		if (msg == null) {
			DebugPrint.Trace();
		} else {
			msg.arg1 = 1;
			mServiceHandler.sendMessage(msg);
		} 
	}

	/**
	 * Same as the single-argument form, but also stores the package name in msg.obj for the
	 * handler case to cast back to String.
	 */
	private void msgSendToHandler(int send_event, String object)
	{
		Message msg;
		msg = mServiceHandler.obtainMessage(send_event);
		if (msg == null) {
			DebugPrint.Trace();
		} else {
			msg.arg1 = 1;
			msg.obj = object;
			mServiceHandler.sendMessage(msg);
		} 
	}
	
  /**
   * Dispatches each event to its start method. Apart from EVENT_STATUS_REMOVED and EVENT_QUIT,
   * those methods only create and start a thread.
   */
  private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }
        
        @Override
        public void handleMessage(Message msg) {
        	switch (msg.what) {
        		case EVENT_DOWNLOAD:
        			DownloadFromProvider();
            		break;
        		case EVENT_INSTALL:
        			installFromProvider();
        			break;
        		case EVENT_STATUS:        			
        			statusFromProvider((String)msg.obj);
	        		break;
        		case EVENT_UPDATECYCLE:
        			checkUpdateFromServer();
        			break;	
        		case EVENT_BOOTCOMPLETE:
        			BootCompleteFromProvider();
        			break;	
        		case EVENT_STATUS_REMOVED:        			
        			statusRemoved();
    	        	break;
        		case EVENT_SD_MOUNT:        			
        			sdmountFromProvider();
        			break;	
        		case EVENT_UPGRADE_REPORT:        			
        			supgradeReportSend();
        			break;	
        			
        		case EVENT_AUTO_UPGRADE:        			
        			autoUpgradeFromProvider();
        			break;	

        		case EVENT_SHORTCUT_BACKGROUND:        			
        			shortCutBackGroundDownload((String)msg.obj);
        			break;	
        		case EVENT_SHORTCUT_GETPACKAGE:        			
        			shortCutGetPackage((String)msg.obj);
        			break;	
        			
        		case EVENT_PROGRESS_AUTO_MD5VAL:        				
        			progressAutoMd5Validation();
        			break;
        			
        		case EVENT_DM_LOG_DISABLE:        				
        			dmlog_disable();
        			break;
        			
        		case EVENT_UPGRADE_NEXTBOOT:
        			upgradeNextBootProvider();
        			break;
        			
        		case EVENT_EMERGENCY_AUTO_UPGRADE:
        			EmergencyAutoUpgradeFromProvider();
        			break;
        			
        		case EVENT_UPGRADE_NEXTBOOT_CANCEL:
        			upgradeNextBootCancelProvider();
        			break;
        			
        		// Quits this handler's looper, after which no later event is processed.
        		case EVENT_QUIT:
        			getLooper().quit();
        			break;
        		default:
        			break;
        	}
        }
	}

	/**
	 * FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a Service context, which
	 * has no task of its own.
	 */
	private void startMainActivity(){
		 Intent intent = new Intent(this, APKMainActivity.class);
		 intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		 mContext.startActivity(intent);
	}

	/**
	 * Starts a DownloadThread only if none has been created. The synchronized block pairs with the
	 * identity check in the thread's run.
	 */
	private void DownloadFromProvider() {
		
		synchronized (this) {
	    if (downloadthread == null) {
		    	downloadthread = new DownloadThread();
		    	downloadthread.start();
			}
		}		
	}
	
	/**
	 * Shows a short toast when msg is non-null, then calls stopSelf whether or not a toast was
	 * shown.
	 */
	private void ToastMsgProc(String msg, int time) {
		if(msg != null)
		{
		    Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
		}
		stopSelf();
	}
	
	/**
	 * Same pattern as DownloadFromProvider, for the install and delete pass.
	 */
	private void installFromProvider() {
		
		synchronized (this) {
	    if (installThread == null) {
		    	installThread = new InstallThread();
		    	installThread.start();
			}
		}		
	}

	/**
	 * Only the first StatusThread created captures a package name. Later STATUS events start
	 * nothing while the field is set.
	 */
	private void statusFromProvider(String pkgName) {
		
		synchronized (this) {
	    if (statusThread == null) {
		    	statusThread = new StatusThread(pkgName);
		    	statusThread.start();
			}
		}		
	}	

	/**
	 * Runs inline on the handler thread; it only marks the application object that a package was
	 * removed.
	 */
	private void statusRemoved() {
		ApkManager station = ((ApkManager)getApplication());
		station.setPKGRemoved(true);		
	}
	
	private void checkUpdateFromServer() {
		synchronized (this) {
	    	if (checkupdatecycleThread == null) {
	    		checkupdatecycleThread = new CheckNotiThread();
	    		checkupdatecycleThread.start();
			}
		}
	}
	
	private void BootCompleteFromProvider() {
		
		synchronized (this) {
	    if (bootcompleteThread == null) {
	    	bootcompleteThread = new BootCompleteThread();
	    	bootcompleteThread.start();
			}
		}		
	}
	
	private void sdmountFromProvider() {
		
		synchronized (this) {
	    if (sdmountThread == null) {
	    	sdmountThread = new SDMountThread();
	    	sdmountThread.start();
			}
		}		
	}
	
	/**
	 * Normal and emergency runs share the autoupgradeThread field, so whichever is created first
	 * keeps the other from starting.
	 */
	private void autoUpgradeFromProvider() {
		synchronized (this){
			if( autoupgradeThread==null){
				autoupgradeThread = new AutoUpgradeThread();
				autoupgradeThread.start();
			}
		}
	}

	/**
	 * Same as autoUpgradeFromProvider, but builds the thread in emergency mode.
	 */
	private void EmergencyAutoUpgradeFromProvider() {
		synchronized (this){
			if( autoupgradeThread==null){
				autoupgradeThread = new AutoUpgradeThread(true);
				autoupgradeThread.start();
			}
		}
	}
	
	/**
	 * Also called from BootCompleteThread while it holds the service monitor. Java monitors are
	 * reentrant, so this synchronized block does not wait on that thread.
	 */
	private void upgradeNextBootProvider() {
		synchronized (this){
			if( upgradeNextBootThread==null){
				upgradeNextBootThread = new upgradeNextBootThread();
				upgradeNextBootThread.start();
			}
		}
	}

	/**
	 * Only signals a next-boot thread that has been created. Its overridden interrupt sets
	 * isBreak, which run and the extraction wait loop both check.
	 */
	private void upgradeNextBootCancelProvider() {
		synchronized (this){
			if( upgradeNextBootThread!=null){
				upgradeNextBootThread.interrupt();
			}
		}
	}

	/**
	 * Same start-once pattern, for sending the upgrade report.
	 */
	private void supgradeReportSend() {
		synchronized (this){
			if( supgradereportThread==null){
				supgradereportThread = new UpgradeReportThread();
				supgradereportThread.start();
			}
		}
	}	
	
	/**
	 * Connectivity is checked before any thread is created. When offline, the shortcut's package
	 * entry is deleted and error code -205 is shown for 3 seconds.
	 */
	private void shortCutBackGroundDownload(String pkgName) {
		if( EasyUp.is_connect(mContext) ){
			synchronized (this) {
				if( shortCutBackGroundDownloadThread ==null){
					shortCutBackGroundDownloadThread = new ShortCutBackGroundDownloadThread(pkgName);
					shortCutBackGroundDownloadThread.start();
				}
			}
		}
		else
		{
			// A null package name skips the delete, but the error toast is still shown.
			if( pkgName != null){
				StationProtocolControl.deletePkg(mContext, pkgName, null);
			}
			StationUIControl.ErrToastMsg(mContext, null, -205, 3 * 1000, 0);
		}
	}
		
	/**
	 * Unlike the background download, this checks connectivity inside the thread, so an offline
	 * request still gets a response broadcast.
	 */
	private void shortCutGetPackage(String pkgName) {
			synchronized (this){
				if( shortCutGetPackageThread==null){
					shortCutGetPackageThread = new ShortCutGetPackageThread(pkgName);
					shortCutGetPackageThread.start();
				}
			}
	}

	private void dmlog_disable() {
		synchronized (this){
			if( dmlogdisableThread==null){
				dmlogdisableThread = new dmlogdisableServiceThread();
				dmlogdisableThread.start();
			}
		}
	}

	private void progressAutoMd5Validation() {
		synchronized (this){
			if( progressmd5valThred==null){
				progressmd5valThred = new progressAutomd5ValidationThread();
				progressmd5valThred.start();
			}
		}
	}
	
	/**
	 * Reads pending rows under down_lock, starts a StationDownloadThread for each accepted row,
	 * then calls stopSelf.
	 */
	private class DownloadThread extends Thread {
	      public DownloadThread() {
	          super("Download Service");
	      }
	      
	      public void run() {
	    	// Guards against a second instance: run proceeds only for the thread stored in the
	    	// field, and otherwise it throws.
	    	if( downloadthread != this )
	    		throw new IllegalStateException("multiple InstallThread in DownloadService");
	  		down_lock.lock();
	  		try
	  		{
	  			download_provider();
	  		}
	  		finally
	  		{
	  			down_lock.unlock();
	  		}
	  		// Every worker ends with stopSelf(). Without a start id, this asks to stop the service
	  		// whatever other commands have arrived since.
	  		stopSelf();
	      }
	      
	      /**
	       * Walks rows in state 100 or 200 while StationEnv.getCountThread("STATION_DOWN::")
	       * returns at most 2. Once that count reaches 3, the remaining rows wait for a later
	       * DOWNLOAD command.
	       */
	      private void download_provider()
	      {
	    	int arrayPos = 0;	    	
    		// SQL selection for rows whose _state is 100 or 200, the same pair that insertDownload
    		// checks again per row.
    		String szSelection = "_state == '100'";	    		
	    	szSelection += " or _state== '200'";
	    	Cursor cursor = DBControl.queryItemCursor(mContext, szSelection);
	    	
	    	if (cursor != null) {
	    		try {
	    			cursor.moveToFirst();
	    			
	    			boolean isAfterLast = cursor.isAfterLast();
	    			while (!isAfterLast &&  StationEnv.getCountThread("STATION_DOWN::") <= 2)
	    			{
		    			// arrayPos grows only when a row is accepted, so mDownloads receives
		    			// entries in cursor order without gaps.
		    			boolean is_insert = insertDownload(cursor, arrayPos);
		    			if( is_insert ) arrayPos++;
		    			cursor.moveToNext();
		    			isAfterLast = cursor.isAfterLast();
	    			}
	    		} finally {
                    // Closed in finally, so an exception from insertDownload still releases the
                    // cursor.
                    cursor.close();
	    				}
		    		}
	    	}
	  }

	/**
	 * Synchronized on the service, so the 300 ms pause after starting the downloader also holds
	 * off other synchronized start methods. An interrupt during the pause is ignored.
	 */
	private synchronized void downloadstart(StationDownloadInfo info) {
		StationDownloadThread downloader = new StationDownloadThread(this, info);
		// Marks the entry active with status 192 before its thread starts.
		info.status = 192;
		info.hasActiveThread = true;
		downloader.start();
		try
		{
			Thread.sleep(300);
		}catch(InterruptedException e){}
	}

	// queues a reserved (100) or started (200) entry and starts its download thread
	private synchronized boolean insertDownload(Cursor cursor, int arrayPos) {
		boolean inserted = false;
		// Rows whose package already has a running download thread are skipped, so repeated
		// DOWNLOAD commands do not start duplicates.
		DBInfo dbinfo = DBControl.getDbInfoFromCursor(cursor);
		if( dbinfo != null && ( dbinfo.state == 100 || dbinfo.state == 200 )
				&& !StationEnv.isRunDownloadThread(dbinfo.packageName))
		{
			// For the firmware package, the upgrade report flag is cleared as its download starts.
			if( dbinfo.packageName.contains(StationConfig.STATION_FIRMWARE_PACKAGE) ){
				StationConfig.SetFirmWareUpgradReport(mContext, false);
			}
			StationDownloadInfo info = new StationDownloadInfo();
			info.mProtocolInfo = new protocolPkgInfo();
			info.mProtocolInfo.sapkid = dbinfo.id;
			info.mProtocolInfo.sVerPkgId = dbinfo.pkgid;
			info.mProtocolInfo.packageName = dbinfo.packageName;
			info.mProtocolInfo.app_name = dbinfo.appName;
			info.mProtocolInfo.versionCode = dbinfo.versionCode;
			info.mProtocolInfo.versionName = dbinfo.versionName;
			// protocolPkgInfo stores the size as text; for example, 5242880 becomes "5242880".
			info.mProtocolInfo.pkgSize = Long.toString(dbinfo.pkgSize);
			info.mProtocolInfo.sOurceDir = dbinfo.savepath;
			info.mProtocolInfo.pkgDescription = dbinfo.pkgDescription;
			info.mProtocolInfo.pkgdataInit = dbinfo.dataInit;
			mDownloads.add(arrayPos, info);
			// The state moves up by one before the thread starts, for example 100 to 101 or 200 to
			// 201. A later query for 100 or 200 therefore no longer picks up this row.
			DBControl.updateItem(mContext, dbinfo.id, "_state", dbinfo.state + 1);
			downloadstart(info);
			inserted = true;
		}
		return inserted;
	}
      
      /**
       * Processes install, update and delete requests from the DB under install_lock, then calls
       * stopSelf.
       */
      private class InstallThread extends Thread {
    	  /**
    	   * 10 MiB (10485760 bytes), kept free on top of twice the package size before installing
    	   * or updating.
    	   */
    	  private final int LIMIT_FREE_OPERATION_SPACE = 10*1024*1024;

    	  public InstallThread() {
	          super(INSTALL_SERVICE_THREAD_NAME);
	      }
	      
	      public void run() {
	    	synchronized (StationService.this) {
	        if (installThread != this)
	        	throw new IllegalStateException("multiple InstallThread in DownloadService");
	    		}
	    	install_lock.lock();
	    	try
	    	{
	    		proc_install_and_delete();
	    	}
	    	finally
	    	{
	    		install_lock.unlock();
	    	}
	    	
	    	stopSelf();
	      }
	      
	      /**
	       * Acts on each row by state: 400 deletes the entry, 300 installs it and 205 updates it;
	       * other states are left as they are.
	       */
	      private void proc_install_and_delete()
	      {
	    		sysServiceManager sysM = new sysServiceManager(mContext);
	    		boolean isExit = false;
	    		// Every row except those whose package name is the literal 'empty'.
	    		String szSelection = "_packagename != 'empty'";
	    		Cursor cursor = DBControl.queryItemCursor(mContext, szSelection);
	    		
	    		if (cursor != null) {
		    		try {		    			
		    			cursor.moveToFirst();
		    			boolean isAfterLast = cursor.isAfterLast();
		    			while (!isAfterLast)
		    			{
		    				DBInfo info = DBControl.getDbInfoFromCursor(cursor);

			    			// The cursor moves on before the row is handled, so each continue
			    			// below still goes to the next row.
			    			cursor.moveToNext();
			    			isAfterLast = cursor.isAfterLast();
			    			
			    			// Firmware rows are never installed or deleted by this loop.
			    			if( StationEnv.getFirmwarePkgName().equals( info.packageName) ){
			    				continue;
			    			}
			    			
			    			switch(info.state){
			    			case 400:
			    				proc_delete( info);
			    				break;	
			    			
			    			case 205:
			    			case 300:
			    				APKFileControl.updateMemoryStatus();
			    				long data_avail = APKFileControl.mDataAvail;
			    				
			    				// Needs more free space than 10 MiB plus twice the package size.
			    				// For example, a 20 MiB package (20971520 bytes) needs more than
			    				// 52428800 bytes free; otherwise the entry is deleted and error
			    				// -403 is shown.
			    				if( data_avail <= LIMIT_FREE_OPERATION_SPACE + info.pkgSize*2){
			    					proc_delete( info);
		    						StationUIControl.ErrToastMsg(mContext, null, -403, 3000, 0);
			    					continue;
			    				}

			    				// The MD5 check runs only when the row stores a hash. A mismatch
			    				// shows error -601 and deletes the entry.
			    				if( info.md5 != null ) {
				    				//makemd5sum ...
				    				String md5_str = APKFileUtils.get_file_md5_str(info.savepath);
				    				if( !MD5Sum.is_ok_md5sum(md5_str, info.md5)){
		    							StationUIControl.ErrToastMsg(mContext, null, -601, 3000, 0);			
				    					proc_delete( info);
				    					continue;
				    		    	}
			    				}
			    				
			    				File tmpapk = null;
			    				// index is -1 for ordinary packages and 0 or more when the name
			    				// contains the firmware data package name. Data packages are not
			    				// copied and are installed straight from savepath.
			    				int index = info.packageName.indexOf("com.almero.firmware.dat", 0);

			    				if( index == -1 && info.savepath != null )
			    				{
			    					tmpapk = APKFileControl.coyptoHome(mContext, info.savepath);
			    				}
			    				
			    				// State 300 is a fresh install, which can report that this app
			    				// itself was installed; state 205 is an update.
			    				if (info.state == 300) 
			    				{
			    					isExit = proc_install(sysM, isExit, info, tmpapk, index);
			    				}
			    				else if (info.state == 205) 
			    				{
			    					proc_update(sysM, info, tmpapk);
			    				}
			    				
			    				// After each install or update attempt, the noti broadcast alarm
			    				// is re-armed.
			    				delete_temp_file_alarm();
		    				
			    				break;
			    			default:
		    		    		break;
			    			}
			    		}
		    		} finally {
	                    cursor.close();
		    		}
	    		}
	      }
	    
	    /**
	     * Deletes the saved file, ignoring IO errors, then the DB row. For shortcut rows it waits
	     * 300 ms before clearing the shortcut's state notification and notifier entry.
	     */
	    private void proc_delete( DBInfo info) {
				File del_file = null;
				if( info.savepath != null ){
					del_file = new File(info.savepath);
				}
				
				if( del_file != null )
				{
					try{
						APKFileUtils.forceDelete(del_file);
					}
					catch(IOException e){
					}
				}
				
				DBControl.deleteItem(mContext, info.id);
				// The 300 ms sleep ignores interrupts.
				if( info.isshortcut ){  // shortcut
					try
					{
						Thread.sleep(300);
					}catch(InterruptedException e){}
					StationUIControl.DelStateNotification(mContext, info.id);
					mShortCutNotifier.RemoveItem(info.packageName);
		    		mShortCutNotifier.getTotalSize();
				}
	    }

    /**
     * Update state changes: with no copied APK the row goes to 207. Otherwise it goes to 206, or
     * to 210 at once for this app's own package, before installing. It then ends at 210 on a
     * result of 0 or more, and at 207 on a negative result or either exception.
     */
    private void proc_update(sysServiceManager sysM, DBInfo info, File tmpapk) {
		if( tmpapk == null )
		{
			DBControl.updateItem(mContext, info.id, "_state", 207);
		}
		else
		{
			try {
				// For this app's own package, the final state, auto-start flag and follow-up alarm
				// are written before the install call. Replacing an app's own package stops its
				// process, so code after the call may not run.
				if (info.packageName.equals("com.almero.app.apkmanager")) 
				{
					DBControl.updateItem(mContext, info.id, "_state", 210);
					StationConfig.SetAutoStart(mContext, true);
					delete_temp_file_alarm();
				}
				else
					DBControl.updateItem(mContext, info.id, "_state", 206);

				// The install result is signed: any negative value counts as failure.
				int ret = sysM.InstallFileBackGround(tmpapk.getAbsolutePath());
				if( ret < 0)
				{
					DBControl.updateItem(mContext, info.id, "_state", 207);
				}
				else
				{
					DBControl.updateItem(mContext, info.id, "_state", 210);					
				}
			} catch (IOException e) {
				DBControl.updateItem(mContext, info.id, "_state", 207);
			} catch (InterruptedException e) {
				DBControl.updateItem(mContext, info.id, "_state", 207);
			}
		}
	}
	      
	      
    	  
	    /**
	     * Installs each file listed by getListMultiInstallFile when its package is missing from
	     * the system or compareVer returns 1000. It then deletes the whole multi-install
	     * directory, but only when the list was non-null.
	     */
	    private void multi_apk_install()
	    {
	    	Collection<File> found = APKFileControl.getListMultiInstallFile();
	    	if( found != null ){
		    	for(File f : found){
		    		protocolPkgInfo pkginfo = StationProtocolControl.getPkgInfoFS(mContext, f.getAbsolutePath());
		    		if( pkginfo != null ){
		    			pkginfo.sOurceDir = f.getAbsolutePath();
		    			if( pkginfo.sOurceDir != null )
						{
							// timestamp , filesize set
							APKFileControl apkfile = new APKFileControl();
							// A file that cannot be opened as an APK is skipped and removed with
							// the directory below.
							boolean open_flag = apkfile.open_apk(pkginfo.sOurceDir);
							if( !open_flag )
							{
								continue;
							}
							pkginfo.pkgSize =Long.toString( apkfile.get_size());
							long date = apkfile.get_date();
							pkginfo.pkgCreateDate =Long.toString(date);
							apkfile.close_apk();
						}
			    		// A null pkg from getPkgInfoSys leads to a plain install. Otherwise only a
			    		// compareVer result of 1000 installs the file.
			    		ProtocolType sys_protocol = StationProtocolControl.getPkgInfoSys(mContext, pkginfo.packageName);
			    		
			    		if( sys_protocol.pkg == null )
			    		{
			    			StationProtocolControl.installSDPkg(mContext, pkginfo.sOurceDir);
			    		}
			    		else
			    		{
			    			int nRes = StationProtocolControl.compareVer(sys_protocol.pkg.versionCode, pkginfo.versionCode);
			    			if( nRes == 1000 )
			    			{
			    				StationProtocolControl.installSDPkg(mContext, pkginfo.sOurceDir);
			    			}
			    		}
		    		}
		    	}
				// delete all
		    	String multi_install_path_str = APKFileControl.get_path_multi_install();
				// The directory delete runs after the loop, and IO errors from it are ignored.
				File del_dir = new File( multi_install_path_str);
				try{
					APKFileUtils.forceDelete( del_dir);
				}
				catch(IOException e){				
				}
	    	}
	    }
		/**
		 * With the auto-up-next-exe flag set, arms the SW_ALARM broadcast 10 seconds out and
		 * ignores wakeUp. Otherwise it arms the noti broadcast after wakeUp ms; for example, 2000
		 * from proc_install gives now + 2 s. Setting an alarm with an equal PendingIntent replaces
		 * the earlier one.
		 */
		private void status_reg_alarm_selfup( long wakeUp) {
			 
			if( StationConfig.GetAutoUpNextExe(mContext))
			{
				AlarmManager alarms = (AlarmManager)getSystemService(ALARM_SERVICE);
		    	Intent intent = new Intent("com.almero.app.apkmanager.action.SW_ALARM");
		    	alarms.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1000 * 10, 
		    			PendingIntent.getBroadcast(StationService.this, 0, intent, PendingIntent.FLAG_ONE_SHOT));			
			}
			else
			{
		    	AlarmManager alarms = (AlarmManager)getSystemService(ALARM_SERVICE);
		    	if (alarms == null) {
		          Log.e(TAG, "couldn't get alarm manager");
				} else {
			    	Intent intent = new Intent("com.almero.app.apkmanager.APKManagerReceiver.noti");
			    	intent.setClassName("com.almero.app.apkmanager", StationReceiver.class.getName());
			    			
			    	alarms.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + wakeUp, 
			    			PendingIntent.getBroadcast(StationService.this, 0, intent, PendingIntent.FLAG_ONE_SHOT));
				}
			}		
    	}
	    /**
	     * Returns isExit, which is set to true only when this app's own package goes down the
	     * install path. States: 302 when there is nothing to install, the install fails or an
	     * exception occurs; 301 while installing other packages; 310 for this app up front and for
	     * any success.
	     */
	    private boolean proc_install( sysServiceManager sysM, boolean isExit, DBInfo info,File tmpapk, int index) {
		if( tmpapk == null && index == -1 )
		{
			DBControl.updateItem(mContext, info.id, "_state", 302);
		}
		else
		{
			try {
				// Written before the install, as in proc_update, because replacing this app's own
				// package stops its process. The self-update alarm fires 2 s later.
				if (info.packageName.equals("com.almero.app.apkmanager")) 
				{						
					DBControl.updateItem(mContext, info.id, "_state", 310);
					StationConfig.SetAutoStart(mContext, true);
					status_reg_alarm_selfup(2000);
					isExit = true;
				}
				else
				{
					DBControl.updateItem(mContext, info.id, "_state", 301);
				}
				int ret = -1;
				if( index != -1 ) 
				{
					// A data package installs from savepath and then triggers the multi-install
					// pass over extra files.
					ret = sysM.InstallFileBackGround(info.savepath);
					multi_apk_install();
				}
				else
				{						
					if( tmpapk != null )
					{
						ret = sysM.InstallFileBackGround(tmpapk.getAbsolutePath(), isExit);
					}
				}

				// Shortcut rows are removed through deletePkg on either result, with toast code
				// -601 on failure and 9 on success.
				if( ret < 0)
				{
					DBControl.updateItem(mContext, info.id, "_state", 302);
					if( info.isshortcut ){  // shortcut
						StationProtocolControl.deletePkg(mContext, info.packageName, null);
						StationUIControl.ErrToastMsg(mContext, null, -601, 3 * 1000, 0);
					}
				}
				else
				{
					DBControl.updateItem(mContext, info.id, "_state", 310);
					if( info.isshortcut ){  // shortcut
						StationProtocolControl.deletePkg(mContext, info.packageName, null);
						StationUIControl.ErrToastMsg(mContext, null, 9, 3 * 1000, 0);
					}						            		
				}
				
				// Data package entries are removed completely after the attempt, file and DB row,
				// whatever the result.
				if( index != -1 ){
					File del_file = null;
					if( info.savepath != null ){
						del_file = new File(info.savepath);
					}
					
					if( del_file != null )
					{
						try{
							APKFileUtils.forceDelete(del_file);
						}
						catch(IOException e){
							
						}
					}
					DBControl.deleteItem(mContext, info.id);
					
					if( info.isshortcut ){  // shortcut
						StationUIControl.DelStateNotification(mContext, info.id);
						mShortCutNotifier.RemoveItem(info.packageName);		    		
					}
					
	                // Sends a package broadcast with value 1 for the data package.
	                StationBroadCast.sendPkgBroadcast(mContext, info.packageName, 1);
                }
			} catch (IOException e) {
				DBControl.updateItem(mContext, info.id, "_state", 302);
				if( info.isshortcut ){  // shortcut
					StationProtocolControl.deletePkg(mContext, info.packageName, null);
					StationUIControl.ErrToastMsg(mContext, null, -601, 3 * 1000, 0);
				}
			} catch (InterruptedException e) {
				DBControl.updateItem(mContext, info.id, "_state", 302);
				if( info.isshortcut ){  // shortcut
					StationProtocolControl.deletePkg(mContext, info.packageName, null);
					StationUIControl.ErrToastMsg(mContext, null, -601, 3 * 1000, 0);
				}
			}
		}
		return isExit;
	    }

	/**
	 * Arms the noti broadcast 10 minutes and 100 ms out, or 5 seconds out when the auto-start flag
	 * is set. For example, after proc_update marks this app for auto-start, the broadcast fires in
	 * about 5 s.
	 */
	private void delete_temp_file_alarm() {
	    	AlarmManager alarms = (AlarmManager)getSystemService(ALARM_SERVICE);
	    	if ( alarms == null) {
	          Log.e(TAG, "couldn't get alarm manager");
			} else {
	    		// 10 * 60 * 1000 + 100 = 600100 ms.
	    		long alarm_time = System.currentTimeMillis() + 10 * 60 * 1000 + 100;

	    		boolean auto_start_cfg = StationConfig.GetAutoStart(mContext);
	    		if ( auto_start_cfg )
	    			alarm_time = System.currentTimeMillis() + 1000 * 5;

				Intent intent = new Intent("com.almero.app.apkmanager.APKManagerReceiver.noti");
				intent.setClassName("com.almero.app.apkmanager", StationReceiver.class.getName());
				alarms.set(AlarmManager.RTC_WAKEUP, alarm_time,
						PendingIntent.getBroadcast(StationService.this, 0, intent, PendingIntent.FLAG_ONE_SHOT));
			}
		}
	}

	/**
	 * Housekeeping pass for status events. It finishes a self-update restart, installs ready
	 * items, clears temp files, reports user agreement, schedules downloads and the next alarm,
	 * and syncs the next-boot notification.
	 */
	private class StatusThread extends Thread {
		String mPkgName = null;
	    public StatusThread(String msg) {
	        super("Status Service");
	        mPkgName = msg;
	    }
	    
		public void run() {
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
	  		// Long.MAX_VALUE means no alarm; download_schedule lowers it to 1100 ms while
	  		// downloads run.
	  		long wakeUp = Long.MAX_VALUE;
			synchronized (StationService.this) {
				if( statusThread != this)
		    		throw new IllegalStateException("multiple UpdateThreads in DownloadService");
			}
	  		status_lock.lock();
	  		try
	  		{
	  			// Needs the package name captured from the STATUS event that created this thread.
	  			station_update_next_start(mPkgName);

	  			// Hands over all three notifiers for the automatic install step.
	  			StationUIControl.AutoAppInstall(mContext, mNewNotifier, mFirmwareNotifier, mShortCutNotifier);
	  			
	  			APKFileControl.deleteTempFiles(10*60*1000);
	  			
	  			user_agree_to_server();

	  			// The returned value goes straight to status_reg_alarm, so the alarm is armed only
	  			// when downloads were seen running.
	  			wakeUp = download_schedule(wakeUp);
		  		status_reg_alarm(wakeUp);

		  		
		  		// The next-boot notification follows the firmware row: it is shown at state 213,
		  		// removed for any other state, and left alone when there is no row.
		  		DBInfo dbinfo = DBControl.GetPkgDBInfo(mContext, false,
						StationEnv.getFirmwarePkgName(), null);	    			
				 
				if ( dbinfo != null){
					if( dbinfo.state == 213) {
						StationUIControl.SetStateNotification(mContext, StationUIControl.STATE_NOTI_UPGRADE_NEXT_BOOT, 0);
					}
					else {
						StationUIControl.DelStateNotification(mContext, StationUIControl.STATE_NOTI_UPGRADE_NEXT_BOOT);
					}
				}
	  		}
	  		finally
	  		{
	  			status_lock.unlock();
	  		}
	  		stopSelf();
	    }
		
		/**
		 * Acts only when the status event names this app's package and auto-start is set, which
		 * proc_install and proc_update do before installing it. It clears auto-start, then either
		 * clears the forced-up flag or opens the main activity.
		 */
		private void station_update_next_start(String pkgName) {
			boolean auto_start_cfg = StationConfig.GetAutoStart(mContext);
			boolean bForceUp = StationConfig.GetAutoUpNextExe(mContext);

		  	if(  auto_start_cfg && pkgName != null && "com.almero.app.apkmanager".equals(pkgName))
		  	{
		  		StationConfig.SetAutoStart(mContext, false);
		  		if( bForceUp )
		  		{
		  			StationConfig.SetAutoUpNextExe(mContext, false);
		  		}
		  		else
		  		{
		  			startMainActivity();
		  		}
		  	}
		}

		/**
		 * Sends the agreement once. A confirm value of 1 plus connectivity sends AGREE, and a
		 * non-negative result moves the value to 2 so later passes skip it; the user is then
		 * registered through reg_c2dm_user.
		 */
		private void user_agree_to_server() {
			if( StationConfig.GetStationUseConfirm(mContext) == 1 
					&& EasyUp.is_connect(mContext)){
		  		ProtocolType protocol = StationProtocolControl.setUserInfoAgree(mContext, "AGREE");
		  		if( protocol.result >= 0){
		  			StationConfig.SetStationUseConfirm(mContext, 2);
		  			StationBroadCast.reg_c2dm_user(mContext);
		  		}
			}
		}
		/**
		 * With one download thread running, wakeUp becomes 1100, so status_reg_alarm re-arms in
		 * 1.1 s, and download_request still runs because 1 < 2. With none running, wakeUp stays
		 * MAX_VALUE, so no alarm is set, but pending rows are still requested.
		 */
		private long download_schedule(long wakeUp) {
			 int dn_thread_cnt = StationEnv.getCountThread("STATION_DOWN::");
		  		
    		// No download threads: both progress notifications are removed, and when IsSW is set
    		// the upgrade notification is shown unless either firmware activity is running.
    		if( dn_thread_cnt == 0 )
    		{
    			StationUIControl.DelStateNotification(mContext, StationUIControl.STATE_NOTI_NEW_PROGRESS_ID);
    			StationUIControl.DelStateNotification(mContext, StationUIControl.STATE_NOTI_FIRMWARE_PROGRESS_ID);
    			if(StationConfig.GetIsSW(mContext)){
       				sysServiceManager sys_manager = new sysServiceManager(mContext);
    				if( sys_manager != null
    						&& !sys_manager.isThisClassIsRun("com.almero.app.apkmanager.activity.StationFirmwareActivity")
    								&& !sys_manager.isThisClassIsRun("com.almero.app.apkmanager.activity.StationMultiFirmwareActivity"))
    				StationUIControl.SetStateNotification(mContext, StationUIControl.STATE_NOTI_UPGRADE, 0);
    			}
    		}
    		else
    		{
    			// While downloads run, a progress notification is removed once its notifier
    			// reports a total size of 0 or less.
    			wakeUp = 1100;
    			if( mNewNotifier.getTotalSize() <= 0 )
    				StationUIControl.DelStateNotification(mContext, StationUIControl.STATE_NOTI_NEW_PROGRESS_ID);
    			if( mFirmwareNotifier.getTotalSize() <= 0 )
    				StationUIControl.DelStateNotification(mContext, StationUIControl.STATE_NOTI_FIRMWARE_PROGRESS_ID);
    		}
    		
    		// Two or more running download threads means no new request this pass.
    		if( dn_thread_cnt < 2)
    		{
    	  		download_request();
    		}
    		return wakeUp;
		}
		
		/**
		 * Arms the noti broadcast wakeUp ms from now; MAX_VALUE skips it, so idle passes leave no
		 * alarm behind.
		 */
		private void status_reg_alarm(long wakeUp) {
			
			if( wakeUp != Long.MAX_VALUE ){
		    	AlarmManager alarms = (AlarmManager)getSystemService(ALARM_SERVICE);
		    	if (alarms == null) {
		          Log.e(TAG, "couldn't get alarm manager");
				} else {
			    	Intent intent = new Intent("com.almero.app.apkmanager.APKManagerReceiver.noti");
			    	intent.setClassName("com.almero.app.apkmanager", StationReceiver.class.getName());
			    			
			    	alarms.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + wakeUp, 
			    			PendingIntent.getBroadcast(StationService.this, 0, intent, PendingIntent.FLAG_ONE_SHOT));
				}
			}
	}
	
	/**
	 * Only counts pending rows. The download itself is requested with the DOWNLOAD command through
	 * StationBroadCast.startPkgService.
	 */
	private void download_request() {
		String szSelection = "_state == '100'";	    		
	    	szSelection += " or _state== '200'";
		Cursor dn_cursor = DBControl.queryItemCursor(mContext, szSelection);
		
		if (dn_cursor != null) {
			// The count is read before the cursor is closed; zero pending rows sends nothing.
			int down_request_cnt = dn_cursor.getCount();

			dn_cursor.close();

			if ( down_request_cnt > 0 ){
				StationBroadCast.startPkgService(mContext, StationService.DOWNLOAD, null, null, 100);
			}
		}
	}
	}
	
	  /**
	   * Sets the notification polling period from the time since first start and calls check_noti
	   * when that period has passed since the last check.
	   */
	  private class CheckNotiThread extends Thread {	
	      public CheckNotiThread() {
		  super("check noti Service");
	      }
	      
		public void run() {
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
			// The whole check, including network calls, runs while holding the service monitor, so
			// start methods on the handler thread wait on their synchronized blocks until it
			// finishes.
			synchronized (StationService.this) {
				
				if( checkupdatecycleThread != this)
					throw new IllegalStateException("multiple UpdateThreads in DownloadService");
				
				// The firmware version name is refreshed even when the check below is skipped.
				String frimware_version_name = StationProtocolControl.getFirmwareVersionName(mContext);
		  		if( frimware_version_name != null )
		  			StationConfig.SetFirmwareVerName(mContext, frimware_version_name);
				
				// Needs a non-zero confirm value, the update-notification setting and
				// connectivity.
				if( StationConfig.GetStationUseConfirm(mContext) != 0
						&& StationConfig.GetUpdateNoti(mContext) && EasyUp.is_connect(mContext)) {
					long now_time = System.currentTimeMillis();
					
					long last_check_time = StationConfig.GetLastNotiTime(mContext);

					// Month lengths are fixed day counts: 90, 180 and 360 days.
					long time_ms_24_hour = (24L*60*60*1000);
					long time_ms_3_month = time_ms_24_hour * 90L;
					long time_ms_6_month = time_ms_3_month * 2L;
					long time_ms_12_month = time_ms_6_month * 2L;
					
					// A stored first-start time below the fixed base_time counts as unset and is
					// replaced by now, which makes the elapsed time 0.
					long first_up_time = StationConfig.getFirstStartTime(mContext);
					long base_time = 1325834729297L;
					if( first_up_time < base_time) {
						StationConfig.setFirstStartTime(mContext, now_time);
						first_up_time = now_time;
					}
					
					long opening_elapsed_time = now_time - first_up_time;

					long noti_check_elapsed_time = now_time - last_check_time;
					
					// On Wi-Fi the elapsed time is pinned to exactly 90 days. That is not greater
					// than time_ms_3_month, so the 7-day tier is chosen.
					if( WIFIControl.IsConnect(mContext)){
						opening_elapsed_time = time_ms_3_month;
					}
					Log.d("STATION", "now=" + now_time + " opening_elapsed_time=" + opening_elapsed_time
							+ " noti_check_elapsed_time=" + noti_check_elapsed_time);
					
					// Example: 200 days since first start is over 180 but not over 360, so the
					// period stored is 28 days. Over 360 days gives 168 days, over 90 gives 14,
					// and anything less gives 7.
					if(opening_elapsed_time > time_ms_12_month) {
						StationConfig.setNotiPollingTime(mContext, time_ms_24_hour * 168L);
					}
					else if(opening_elapsed_time > time_ms_6_month){
						StationConfig.setNotiPollingTime(mContext, time_ms_24_hour * 28L);
					}
					else if( opening_elapsed_time > time_ms_3_month){
						StationConfig.setNotiPollingTime(mContext, time_ms_24_hour * 14L);
					}
					else {
						StationConfig.setNotiPollingTime(mContext, time_ms_24_hour * 7L);
					}
									
					long poll_time = StationConfig.getNotiPollingTime(mContext);
					
					// Wi-Fi forces a 7-day poll for this check without changing the stored period.
					if( WIFIControl.IsConnect(mContext)){
						poll_time = time_ms_24_hour * 7L;
					}
					// Time.is_expire decides using now, the last check time and poll_time;
					// check_noti also receives poll_time.
					if( Time.is_expire(now_time , last_check_time, poll_time )) {
						StationProtocolControl.check_noti(mContext, poll_time );
					}
				}
			}
			stopSelf();
		}		
	}	
	  
	  /**
	   * Runs on SD mount. It deletes all tracked packages, clears temp files with any exception
	   * ignored, and clears one delete-data flag bit, all while holding the service monitor.
	   */
	  private class SDMountThread extends Thread {	
	      public SDMountThread() {
		  super("SDMountThread Service");
	      }
	      
		public void run() {
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
			synchronized (StationService.this) 
			{
				if( sdmountThread !=this)
				{
					throw new IllegalStateException("multiple sdmountThread in BootCompleteThread");
				}
				
				// Clearing tracked packages before the temp files means no row is left pointing at
				// a removed file.
				StationProtocolControl.deleteAllPkg(mContext);
		    	try{
		    		APKFileControl.deleteTempFiles(20 * 1000);
		    	}
		    	catch(Exception e)
		    	{
		    	}

		    	dms_ex_sd_format();
	    	}
		stopSelf();
		}
	}
	  
	  
	  /**
	   * Reads a bit field through pam_proc and clears its 4 bit if that bit is set. Example: a
	   * reply of "6" (binary 110) has the bit set, so "DMS_SET_DEL_DATA:2" is sent; a reply of "3"
	   * sends nothing.
	   */
	  private void dms_ex_sd_format() {
		String del_data = StationProtocolControl.pam_proc(mContext, "DMS_GET_DEL_DATA:");

		int bit_field = 0;
		try
		{
			// A null or non-numeric reply makes parseInt throw. The catch leaves bit_field at 0,
			// so nothing is written back.
			bit_field = Integer.parseInt(del_data);
		}
		catch ( Exception e){
		}

		if( ( bit_field & 4) == 4 )
		{
			// bit 3 is off...
			bit_field = ( bit_field & ~4);
			StationProtocolControl.pam_proc(mContext, "DMS_SET_DEL_DATA:" + bit_field);
		}
	}
	  
	  
	  /**
	   * Looks up the package on the server and starts a download when it is not installed locally
	   * or compareVer returns 1000. Nothing happens for a null name or when the server has no
	   * entry.
	   */
	  private class ShortCutBackGroundDownloadThread extends Thread {	
		String mPkgName =null;
	      public ShortCutBackGroundDownloadThread(String msg) {
			  super("ShortCutBackGroundDownload Service");
			  mPkgName = msg;
	      }
	      
		public void run() {
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
			synchronized (StationService.this) 
			{
				if( shortCutBackGroundDownloadThread !=this)
				{
					throw new IllegalStateException("multiple UpdateThreads in DownloadService");
				}
			}
			if( mPkgName !=null)
			{
				ProtocolType protocol = StationProtocolControl.getPkgInfoSvr(mContext, mPkgName);
				// The same downloadPkg call is made for a missing local package and for a newer
				// server version.
				if( protocol.pkg !=null)
				{
					ProtocolType protocol_lo = StationProtocolControl.getPkgInfoSys(mContext, mPkgName);
					
					if( protocol_lo.pkg !=null)
					{
						int res_comp = StationProtocolControl.compareVer(protocol_lo.pkg.versionCode, protocol.pkg.versionCode);
						if (res_comp ==1000){
							StationProtocolControl.downloadPkg(mContext, true, protocol.pkg.packageName
									, protocol.pkg.versionCode
									, protocol.pkg.pkgSize
									, protocol.pkg.app_name 
									, protocol.pkg.versionName
									, protocol.pkg.sOurceDir);
						}
					}
					else
					{
						StationProtocolControl.downloadPkg(mContext, true, protocol.pkg.packageName
								, protocol.pkg.versionCode
								, protocol.pkg.pkgSize
								, protocol.pkg.app_name 
								, protocol.pkg.versionName
								, protocol.pkg.sOurceDir);						
					}
					
				}
			}
			stopSelf();
		}		
	  }
	  
	  /**
	   * Works out a result code under get_shortcut_lock and broadcasts it together with the server
	   * version name when there is one.
	   */
	  private class ShortCutGetPackageThread extends Thread {	
		String mPkgName =null;
	      public ShortCutGetPackageThread(String msg) {
			  super("ShortCutGetPackageThread Service");
			  mPkgName = msg;
	      }
	      
		public void run() {
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
			synchronized (StationService.this) 
			{
				if( shortCutGetPackageThread !=this)
				{
					throw new IllegalStateException("multiple UpdateThreads in DownloadService");
				}
			}
			
			get_shortcut_lock.lock();
			try
			{
				// res stays -1 only when the device is connected but no package name was given.
				int res = -1;
				String version_name = null;
				
				if( EasyUp.is_connect(mContext) ){
	
					if( mPkgName !=null)
					{
						ProtocolType protocol = StationProtocolControl.getPkgInfoSvr(mContext, mPkgName);
						
						// Codes sent: -204 offline; -201 when the server result is -1; -203 when
						// there is no server package or an unhandled compare result; 1001 for
						// compare results 1001 or 1002; 1000 with the version name when the
						// package is missing locally or compare gives 1000.
						if( protocol.result ==-1)
						{
							res = -201;
						}
						else if( protocol.pkg !=null)
						{
							ProtocolType protocol_lo = StationProtocolControl.getPkgInfoSys(mContext, mPkgName);
							
							if( protocol_lo.pkg !=null)
							{
								int res_comp = StationProtocolControl.compareVer(protocol_lo.pkg.versionCode, protocol.pkg.versionCode );
								if (res_comp ==1000)
								{
									res = 1000;
									version_name = protocol.pkg.versionName;
								}
								else if (res_comp == 1001 || res_comp == 1002 )
								{
									res = 1001;
								}
								else
								{
									res = -203;
								}
							}
							else
							{
								res = 1000;
								version_name = protocol.pkg.versionName;
							}
						}
						else
						{
							res = -203;
						}
					}
				}
				else
				{
					res = -204;
				}
		    	// The broadcast is sent inside the try, so the lock is released only after it
		    	// returns.
		    	StationBroadCast.sendShortCutResponseBroadcast(mContext, mPkgName, version_name, res);
			}
			
			finally
			{
				get_shortcut_lock.unlock();
			}
			stopSelf();
		}		
	  }
	  /**
	   * Boot-time setup. The main block runs only while station.isReady() is false; the
	   * delete-data bit and the auto-upgrade test mode are handled on every run.
	   */
	  private class BootCompleteThread extends Thread {
	      public BootCompleteThread() {
			  super("BootCompleteThread Service");
	      }
	      
		public void run() {
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
			synchronized (StationService.this) 
			{
				if( bootcompleteThread !=this)
				{
					throw new IllegalStateException("multiple bootcompleteThread in BootCompleteThread");
				}
		    	
		        ApkManager station = ((ApkManager)getApplication());
		        
		        Log.e("STATION", "Station is ready = " + String.valueOf(station.isReady()));
		    	// Everything up to reg_alarm_date_change depends on the application reporting not
		    	// ready.
		    	if( !station.isReady() )
		    	{
		    		String accounts = StationProtocolControl.pam_proc(getApplicationContext(), "DMS_GET_ACCOUNT:SKY");
					
					// An account string that splits on ";;" into more than two parts sets the
					// confirm value to 1; for example, "a;;b;;c" gives three parts.
					if( accounts != null && accounts.length() !=0 )
					{
						String []  account = accounts.split(";;");
						
						StationDMSUtil.trackerLog( accounts 
								+ ", Agree : " + StationConfig.GetCertusUseConfirm(mContext));
						
						if( account.length > 2)
						{
							StationConfig.SetCertusUseConfirm(mContext, 1);
						}
					}

			    	// Refreshes the stored firmware version, BSN and PAM version, each skipped
			    	// when its read returns null. The firmware name is reused below for the report
			    	// check.
			    	String firmware_version_name = StationProtocolControl.getFirmwareVersionName(mContext);
			  		if( firmware_version_name != null )
			  			StationConfig.SetFirmwareVerName(mContext, firmware_version_name);

			  		String bsn_str = StationProtocolControl.getBSN(mContext);
			  		if( bsn_str != null )
			  			StationConfig.SetBSN(mContext, bsn_str);
			  		
			  		String pam_ver = StationProtocolControl.getPamVer(mContext);
			  		if( pam_ver != null )
			  			StationConfig.SetPamVer(mContext, pam_ver);
			  		
			  		// Tracked packages and recent temp files are cleared on each ready-state boot.
			  		StationProtocolControl.deleteAllPkg(mContext);
			  		
			    	try{
			    		APKFileControl.deleteTempFiles(20 * 1000);
			    	}
			    	catch(Exception e)
			    	{
			    	}
			  		
					// With a pending firmware report, and unless the shutdown factory property is
					// "1" or "2", this appends a From/To/Cur line with the current date to
					// UpdateLog.log. It sends completion notices when the versions match, then
					// deletes the firmware DB and files.
					if ( StationConfig.GetFirmWareUpgradReport(mContext) )
					{
						String factory_property = StationProtocolControl.factoryProp_proc(
								mContext, "FACTORY_PROPERTY:GET vega.station.shutdown");
						 // A null property counts as neither value, so the report branch runs.
						 if( factory_property == null 
								 || !( factory_property.equals("1") || factory_property.equals("2") )
								 )
						 {							
						 	//log update
						 	String up_ver_str = StationConfig.GetFirmWareUpgradToVer(mContext);
							if( firmware_version_name != null && up_ver_str != null )
							{
								try
								{
									String currentDateTimeString = DateFormat
								    		.getDateTimeInstance()
								    		.format(new Date());
									String fromVer = StationConfig.GetFirmWareUpgradFromVer(mContext);
									String logString = "From:"+ fromVer +" " +
													"To:"+ up_ver_str +" "+
											"Cur:"+ firmware_version_name +" "+ currentDateTimeString;
									String path = mContext.getFilesDir().getAbsolutePath() + "/UpdateLog.log";
									APKFileUtils.appendToFile(path, logString);
								}
								catch (Exception e)
								{
									
								}

								// A match means the device now runs the version the upgrade was
								// aiming for.
								if(firmware_version_name.equals(up_ver_str))
								{
									// The completion notice needs the smart charger feature and a
									// firmware row at state 204 or above.
									if ( StationFeature.is_support_smart_charger){
			        	    			DBInfo dbinfo = DBControl.GetPkgDBInfo(mContext,false,StationEnv.getFirmwarePkgName(), null);
			        	    			
			        	    			if (dbinfo != null && dbinfo.state >= 204) {
			        	    				StationBroadCast.skt_update_ua_complete(mContext,
			        	    						StationProtocolControl.getUserVersion(dbinfo.versionName) , dbinfo.pkgDescription);
			        	    				Log.d("STATION_SCH", "UPDATE Complete "
			        	    						+"VER: "  + StationProtocolControl.getUserVersion(dbinfo.versionName)
			        	    						+" DESC : " +dbinfo.pkgDescription);
			        	    			}
									}
									 // The result popup is shown once: its flag is cleared after
									 // the optional message activity starts.
									 if( StationConfig.GetUpgradeReportPopUp(mContext) ){
										 if ( StationFeature.is_sw_up_result ){
											 StationBroadCast.startMessageActivity(mContext, 7);
										 }
										 StationConfig.SetUpgradeReportPopUp(mContext, false);
									 } 
									
								}
							}
							StationFirmwareFS.delete_db(mContext);
							StationFirmwareFS.deleteAllFile(mContext);
							Log.d("STATION", "init : sw package delete");
						 }
					}
					
			  		// The upgrade notification is restored and the stop notification removed while
			  		// IsSW is set.
			  		if ( StationConfig.GetIsSW(mContext)  )
					{
			  			StationUIControl.SetStateNotification(mContext, StationUIControl.STATE_NOTI_UPGRADE, 0);
						StationUIControl.DelStateNotification(mContext, StationUIControl.STATE_NOTI_SW_STOP_ID);
					}
			  		
			  		// Property "2" is what proc_upgrade_nextboot writes before extraction. If
			  		// encryption status is not 3 and the firmware row is at state 211 or 212, the
			  		// next-boot upgrade is started again.
			  		String factory_property = StationProtocolControl.factoryProp_proc(
							mContext, "FACTORY_PROPERTY:GET vega.station.shutdown");
					 if( factory_property != null
							 && factory_property.equals("2") 
							 && FileSecure.getDeviceEncryptionStatus(mContext) != 3)
					 {
						 DBInfo dbinfo = DBControl.GetPkgDBInfo(mContext, 
								 false, StationEnv.getFirmwarePkgName(),	null);
						
						 if( dbinfo != null 
								 && (dbinfo.state >= 211 && dbinfo.state <= 212 ))
						 {
							 // Called while holding the service monitor; the reentrant monitor
							 // lets its synchronized block proceed.
							 upgradeNextBootProvider();
						 }
					 }
					 else {
					 		// Otherwise, a leftover next-boot report flag clears the firmware
					 		// files, the flag itself and the next-boot notification.
					 		if( StationConfig.GetUpgradeNextBootReport(mContext) ){
					 			StationFirmwareFS.delete_db(mContext);
								StationFirmwareFS.deleteAllFile(mContext);
								
								StationConfig.SetUpgradeNextBootReport(mContext, false);
								StationUIControl.DelStateNotification(mContext, StationUIControl.STATE_NOTI_UPGRADE_NEXT_BOOT);
					 		}
					 }
					 
					 // The daily date-change alarm is armed only on this not-ready path.
					 station.requestUpdateBootComplete();
					 reg_alarm_date_change();
		    	}
		    	
		    	// Runs on every boot, whether or not the application was ready.
		    	dms_ex_sd_format();
			}
			
			// Test mode value 11 re-arms the auto upgrade alarm in 1 minute. Otherwise, a pam_proc
			// reply of "1" enters test mode, records the current firmware as the target, turns on
			// the report and popup flags, and arms the same alarm.
			int autotest = StationConfig.getAutoUpgradeValue();
			
			if ( autotest == 11 )
			{
				reg_alarm_sw_auto_up( 1000 * 60 *1);
				StationUIControl.SetStateNotification(mContext, StationUIControl.STATE_NOTI_SW_AUTO_TEST, 0);
			}
			else
			{
				//auto upgrade test point check
				String ret_st = StationProtocolControl.pam_proc(mContext, "GET_SW_AUTO_TEST:SKY");
				Log.d("STATION", "init : AUTO TEST MODE = " + ret_st);
				
				// A null reply or anything other than "1" leaves test mode off.
				if( ret_st != null && "1".equals( ret_st))
				{
					Log.d("STATION", "init : AUTO TEST MODE START **** ");
					APKFileControl.MakeInitDir();
					StationConfig.setAutoUpgradeValue(mContext, 11);
					StationConfig.SetFirmWareUpgradReport(mContext, true);
					StationConfig.SetFirmWareUpgradToVer(mContext,
							StationProtocolControl.getFirmwareVersionName(mContext));
					StationConfig.SetUpgradeReportPopUp(mContext,true);
					reg_alarm_sw_auto_up( 1000 * 60 * 1);
					StationUIControl.SetStateNotification(mContext, StationUIControl.STATE_NOTI_SW_AUTO_TEST, 0);
				}
			}
			stopSelf();
		}
		
		/**
		 * Arms a daily repeating DATE_CHANGED broadcast starting at the next local midnight. For
		 * example, at 22:30 triggerAtTime is 00:00 the next day and diff logs 90 min.
		 */
		private void reg_alarm_date_change() {
			Calendar calendar = Calendar.getInstance();
		 	// Calendar.add rolls over month and year ends, so 31 Dec moves to 1 Jan.
		 	calendar.add(Calendar.DAY_OF_MONTH, 1);
		 	calendar.set(Calendar.HOUR_OF_DAY, 0); 
		 	calendar.set(Calendar.MINUTE, 0); 
		 	calendar.set(Calendar.SECOND, 0); 
		 	calendar.set(Calendar.MILLISECOND, 0);	

			long triggerAtTime = calendar.getTimeInMillis();
			long now_time = System.currentTimeMillis();
			// Whole minutes until the trigger, used only in the log line.
			long diff_time = ( triggerAtTime - now_time) / 1000 / 60;
			
			final int flags =  DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE;
			String stime = DateUtils.formatDateTime(mContext, triggerAtTime, flags);
			Log.d("STATION", stime + " curtime = " + now_time + "  triggerAtTime= " + triggerAtTime + " diff=" + diff_time + " min");
			AlarmManager alarms = (AlarmManager)getSystemService(ALARM_SERVICE);
	    	
	    	if ( alarms == null) {
	          Log.e(TAG, "couldn't get alarm manager");
			} else {
					Intent intent = new Intent("com.almero.app.apkmanager.action.ACTION_APKMANAGER_DATE_CHANGED");
			    	intent.setClassName("com.almero.app.apkmanager", StationReceiver.class.getName());
			    	
			    	// Flags 0 here, not FLAG_ONE_SHOT, because the repeating alarm reuses the
			    	// PendingIntent every day.
			    	alarms.setRepeating(AlarmManager.RTC_WAKEUP, triggerAtTime, AlarmManager.INTERVAL_DAY, 
			    			PendingIntent.getBroadcast(StationService.this, 0, intent, 0));
			}
		}

	  }
	  
	  /**
	   * Runs the automatic firmware upgrade check under sw_up_lock and a partial wake lock.
	   * Emergency mode bypasses the alarm gate and the auto-update setting, and does not show the
	   * upgrade notification.
	   */
	  private class AutoUpgradeThread extends Thread {
		    /**
		     * One hour, added to the random offset before re-arming SW_ALARM.
		     */
		    private static final int SWUP_START_CON_TIME = 1000 * 60 * 60;
		    /**
		     * Set only by the one-argument constructor used for EMERGENCY_AUTO_UPGRADE.
		     */
		    private boolean mEmergencyMode = false;
		    
		    public AutoUpgradeThread()
		  	{
		          super("AUTO_SW_UP");
		    }
		    
		    public AutoUpgradeThread(boolean emergency)
		  	{
		          super("AUTO_SW_UP");
		          mEmergencyMode = emergency;
		    }

		    public void run()
		 	{
		    	android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
		    	Log.d("STATION", "*** AUTO SW START *** alarm="
		    			+ StationConfig.GetAutoSWAlarm(mContext));
		    	
		    	synchronized (StationService.this) 
				{
					if( autoupgradeThread !=this)
					{
						throw new IllegalStateException("multiple AutoUpgradeThread");
					}
				}
		    	sw_up_lock.lock();	    
		    	// The wake lock keeps the CPU running through the long sleeps and polling below;
		    	// it is released in finally with sw_up_lock.
		    	PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
				PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
				    		"com.almero.app.apkmanager.sw_alarm");

				try
				{					
					wl.acquire();
					proc_sw_autoup();
					// Runs even when proc_sw_autoup returns early, so test mode re-arms its alarm
					// every 5 minutes.
					proc_sw_autoup_test();
				}
				finally
				{
					wl.release();
					sw_up_lock.unlock();
				}

				stopSelf();
			}
		    
		    private void proc_sw_autoup_test()
		    {
				int autotest = StationConfig.getAutoUpgradeValue();
				if ( autotest == 11 )
				{ 
					reg_alarm_sw_auto_up( SWUP_TEST_RETRY_CON_TIME);
				}
		    }
		    
		    /**
		     * Decides in stages whether to self-upgrade, download firmware or just re-arm alarms;
		     * many stages end the run with a return.
		     */
		    private void proc_sw_autoup()
		    {
				// Factory processing ends the run before anything else.
				if ( StationProtocolControl.is_factory_process(mContext) )
				{
					Log.d("STATION", "AUTO UPGRADE fcatory process exit************");
					return;
				}
				
				ApkManager station = ((ApkManager)getApplication());
				int autotest = StationConfig.getAutoUpgradeValue();
				
				// Test mode forces the settings the later checks need: SW notification 2,
				// auto-update on, last time 0, alarm flag set, confirm value 1 and net use 1.
				if ( autotest == 11 ){
					StationConfig.SetSWNoti(mContext, 2);
					StationConfig.SetAutoUpdateSet(mContext, true);
					StationConfig.SetLastAutoUpgradeTime(mContext, 0);
					StationConfig.SetAutoSWAlarm(mContext, true);
					StationBroadCast.reg_c2dm_user(mContext);
					StationConfig.SetStationUseConfirm(mContext, 1);
					StationUIControl.DelStateNotification(mContext, StationUIControl.STATE_NOTI_AGREE);
					StationConfig.SetNetUse(mContext, 1);
					// 2147483648 bytes (2 GiB), so the mobile-data size limit below does not stop
					// a test download.
					StationConfig.SetFirmwareUpdateLimitSize(mContext, 2147483648L);

					StationBroadCast.startMessageActivity(mContext, 8);
					// Wi-Fi is switched on and given 10 seconds before the checks below; an
					// interrupt only shortens the wait.
					if( !WIFIControl.IsConnect(mContext))
					{
						WIFIControl.SetEnable(mContext, true);
						Log.d("STATION", "AUTO UPGRADE WIFI Enable ************");
						try{
						Thread.sleep(10*1000);
						}catch(InterruptedException e){}
					}
				}
				
				// Needs either the skip-agree feature or a non-zero confirm value; otherwise the
				// run does nothing.
				if( StationFeature.is_auto_sw_skip_agree
						|| StationConfig.GetStationUseConfirm(mContext)!= 0){
					
	    	    		//battery check
	    	     Intent bat = mContext.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
	             
	    	     int battLevel = bat.getIntExtra("level", -1);
		    	// Below 30 percent, or -1 when the level is missing, the run only logs, and no
		    	// alarm is re-armed in this branch.
		    	if(  battLevel < 30 ){
		    		Log.d("STATION", "BatteryLevel : " + battLevel);
		    	}
		    	else
		    	{
		    		// random offset for the next alarms
		    		long now_time = System.currentTimeMillis();
		    		Random r = new Random();
		    		// Random offset in [0, 5 h) in ms, shared by both alarms below.
		    		long con_time = r.nextInt(1000 * 60 * 60 * 5);
		    		Log.d("STATION", "random time = " + con_time);
		    	    // Without the alarm flag and outside emergency mode, an expired notification
		    	    // period arms the autoupdate broadcast 12 hours plus con_time later.
		    	    if(!StationConfig.GetAutoSWAlarm(mContext) &&  !mEmergencyMode ){
		    		boolean update_noti_cfg = StationConfig.GetUpdateNoti(mContext);
		    		
					if( update_noti_cfg ){
			    		long noti_period_time = StationConfig.getNotiPollingTime(mContext);
						long last_check_time = StationConfig.GetLastNotiTime(mContext);
						
						Log.d("STATION", "last_noti=" + last_check_time 
								+ " noti_period=" + noti_period_time + " cur=" + now_time);
						
						if( Time.is_expire(now_time , last_check_time, noti_period_time)) {
				    		reg_alarm_check_noti(con_time);

						}
					}
		    	    }
						    	
		    	    // Same condition as above: SW_ALARM is re-armed at con_time + 1 h (for
		    	    // example, a random 2 h gives 3 h) and nothing else happens this run. With the
		    	    // flag set or in emergency mode, the upgrade work goes ahead.
		    	    if(!StationConfig.GetAutoSWAlarm(mContext) &&  !mEmergencyMode ){
							con_time = con_time + SWUP_START_CON_TIME;
							reg_alarm_sw_auto_up( con_time);
						}
						else
						{

							Boolean bReport = StationConfig.GetFirmWareUpgradReport(mContext);
							
							// A pending report is requested and, outside test mode, the alarm is
							// re-armed in 5 minutes; no download happens in this run.
							if ( bReport )
							{
								StationBroadCast.startPkgService(mContext, StationService.UPGRADE_REPORT_CMD, 
										null, null, 0);
								if ( autotest != 11 )
								{
									reg_alarm_sw_auto_up( SWUP_TEST_RETRY_CON_TIME);
								}
							}
							else{
								// Either the auto-update setting or emergency mode allows the
								// download path.
								boolean is_autoupgrade = StationConfig.GetAutoUpdateSet(mContext);
								if( is_autoupgrade || mEmergencyMode ){
									DBInfo dbinfo_firmware = DBControl.GetPkgDBInfo(mContext,
											false, StationEnv.getFirmwarePkgName(), null);
									
									// A firmware row at 102 or 103 resets the last auto upgrade
									// time to 0, which makes the elapsed time huge so the interval
									// checks below pass.
									if( dbinfo_firmware != null ) {
										if( dbinfo_firmware.state == 102
												|| dbinfo_firmware.state == 103)
										{
											StationConfig.SetLastAutoUpgradeTime(mContext, 0);
										}
									}
									long last_auto_upgrade_time = StationConfig.GetLastAutoUpgradeTime(mContext);
									
									// Same fixed 90, 180 and 360 day tiers as CheckNotiThread.
									long time_ms_24_hour = (24L*60*60*1000);
									long time_ms_3_month = time_ms_24_hour * 90L;
									long time_ms_6_month = time_ms_3_month * 2L;
									long time_ms_12_month = time_ms_6_month * 2L;
									
									long first_up_time = StationConfig.getFirstStartTime(mContext);
									long base_time = 1325834729297L;
									if( first_up_time < base_time) {
										StationConfig.setFirstStartTime(mContext, now_time);
										first_up_time = now_time;
									}
									long opening_elapsed_time = now_time - first_up_time;

									long sw_auto_check_elapsed_time = now_time - last_auto_upgrade_time;
									
									if ( WIFIControl.IsConnect(mContext))
										opening_elapsed_time = time_ms_3_month;
									
									Log.d("STATION", "now=" + now_time + " opening_elapsed_time=" + opening_elapsed_time
											+ " sw_auto_check_elapsed_time=" + sw_auto_check_elapsed_time);
									
									// The minimum gap between automatic runs grows with time since
									// first start: over 360 days needs 84 days, over 180 needs 42,
									// over 90 needs 14, over one day needs 7, and the first day
									// has no gap. Example: 100 days in with 10 days since the last
									// run returns. Wi-Fi pins the elapsed time to 90 days, which
									// falls into the 7-day tier.
									if(opening_elapsed_time > time_ms_12_month) {
										if( sw_auto_check_elapsed_time < time_ms_24_hour * 84L ){
											Log.d("STATION", "time_ms_12_month return");
											return;
										}
									}
									else if(opening_elapsed_time > time_ms_6_month){
										if( sw_auto_check_elapsed_time < time_ms_24_hour * 42L)
										{
											Log.d("STATION", "time_ms_6_month return");
											return;
										}
									}
									else if( opening_elapsed_time > time_ms_3_month){
										if( sw_auto_check_elapsed_time < time_ms_24_hour * 14L)
										{
											Log.d("STATION", "time_ms_3_month return");
											return;
										}
									}
									else if( opening_elapsed_time > time_ms_24_hour){
										if( sw_auto_check_elapsed_time < time_ms_24_hour * 7L)
										{
											Log.d("STATION", "time_ms_24_hour return");
											return;
										}
						
									}
									
									// No connectivity ends the run without recording a time.
									if( !EasyUp.is_connect(mContext))
									{
										Log.d("STATION", "auto update net disable.");
										return;
									}

		
									// Self-upgrade comes first. A server version name ending in
									// "e" plus compareVer 1000 against the installed app queues
									// this app's download, sets the auto-up-next-exe flag, and
									// ends the run.
									ProtocolType app_apkinfo_server = StationProtocolControl
											.getPkgInfoSvr(mContext, "com.almero.app.apkmanager");
									
									if( app_apkinfo_server != null)
									{
										if( app_apkinfo_server.pkg != null ){
											if ( app_apkinfo_server.pkg.versionName != null
													&& app_apkinfo_server.pkg.versionName.endsWith("e")){
												ProtocolType protocol = StationProtocolControl
														.getPkgInfoSys(mContext, "com.almero.app.apkmanager");

												if( protocol.pkg != null)
												{
													int nRes = StationProtocolControl.compareVer(protocol.pkg.versionCode, app_apkinfo_server.pkg.versionCode);
													
													if( nRes == 1000 ) {
														Log.d("STATION", "*** STATION auto app self upgrade *** ");
														protocolPkgInfo apkinfo = new protocolPkgInfo( 
																				"com.almero.app.apkmanager"
																				, null
																				, null
																				, null
																				, null
																				, null
																				, null);
														
														ProtocolType downProtocol = new ProtocolType(); 
														
														downProtocol.net_use = StationConfig.GetNetUse(mContext);
														downProtocol.pkg = apkinfo;
														
														StationConfig.SetAutoUpNextExe(mContext, true);
														
														StationProtocolControl.download_protocol(mContext, downProtocol);
														
														return;
													}
												}
											}
										}
									}
									
									// Firmware download runs only when the SW notification setting
									// is 2, which test mode sets.
									if ( StationConfig.GetSWNoti(mContext) == 2 )
									{
										Log.d("STATION", "*** Auto SW Download Start ***");
										// Holds the running firmware's version code and name for
										// the comparison with the server.
										protocolPkgInfo apkginfo_install =
												new protocolPkgInfo(
														StationEnv.getFirmwarePkgName(),
														StationProtocolControl.getFirmwareVersionCode(mContext),
														StationProtocolControl.getFirmwareVersionName(mContext),
														null,
														null);
										int re_info_ver_cnt = 0;
							            ProtocolType apkinfo_server;
							            
							            // Up to four server queries. The loop stops on a null
							            // reply or a result of 0 or more, and between failures
							            // sleeps 3, 10 and 30 s, so queries go out at about 0, 3,
							            // 13 and 43 s. An interrupt during a sleep leaves the loop
							            // with the last reply.
							            retry_loop:
							            do{
							            	apkinfo_server = StationProtocolControl
												.getPkgInfoSvr(mContext, 
														StationEnv.getFirmwarePkgName());
							            	re_info_ver_cnt++;
								        	
							            	if( apkinfo_server == null || apkinfo_server.result >= 0 )
							            	{
							            		Log.d("STATION", "*** result : sw reg ***");
							            		break;
							            	}
								        	
								        	Log.d("STATION", "sw check from server.");
								        	
								        	if( re_info_ver_cnt > 3 )
								        	{
								        		break;
								        	}
								        	
								    		switch( re_info_ver_cnt)
								    		{
								    		case 1: // 00 sec
							    				try{Thread.sleep(3000);}catch(InterruptedException e){break retry_loop;}
							    				break;
								    		case 2: // 03 sec
							    				try{Thread.sleep(10000);}catch(InterruptedException e){break retry_loop;}
							    				break;
								    		case 3: // 13 sec
							    				try{Thread.sleep(30000);}catch(InterruptedException e){break retry_loop;}
							    				break;
								    		}
							            	
							            }while(true);
							            
							        	// Proceeds only with a server package and a non-negative
							        	// result; any other case reaches the not-registered branch
							        	// at the end.
							        	if( apkinfo_server != null && apkinfo_server.pkg != null
							        			&& apkinfo_server.result >= 0 )
							        	{
							        		//all zero check
							        		if( autotest == 11
							        				&& "00000000000000000000000000000000".equals( apkinfo_server.pkg.strCheckSum))
							        		{
							        			// In test mode, a server checksum equal to the
							        			// constant string ends test mode: the value becomes
							        			// 12, both pam flags are cleared and the test
							        			// notification is removed.
							        			StationConfig.setAutoUpgradeValue(mContext, 12);
							        			StationProtocolControl.pam_proc(mContext, "SET_SW_AUTO_TEST:0");
							        			StationProtocolControl.pam_proc(mContext, "SET_EFS_INIT:0");
							        			StationUIControl.DelStateNotification(mContext, StationUIControl.STATE_NOTI_SW_AUTO_TEST);
							        			return;
							        		}
							        		if( autotest != 11 )
							        		{
							        			// Outside test mode, compareSWVer must return 1000
							        			// against the running firmware. Any other result
							        			// records the check time, clears IsSW and removes
							        			// the upgrade notification.
							        			int sw_up_ver_check =
							        					StationProtocolControl.compareSWVer(apkginfo_install.versionName,
							        							apkinfo_server.pkg.versionName);
							        			
							        			if( sw_up_ver_check != 1000){
							        				StationConfig.SetLastAutoUpgradeTime(mContext,now_time);
							        				StationConfig.SetIsSW(mContext, false);
							        				StationUIControl.DelStateNotification(mContext, StationUIControl.STATE_NOTI_UPGRADE);
							        				return;
							        			}
							        		}
							        		
							        		DBInfo dbinfo =
							        				DBControl.GetPkgDBInfo(mContext,
							        						false, StationEnv.getFirmwarePkgName(), null);	
							        		// A stored firmware row is kept only when compareSWVer
							        		// against the server version returns 1001; otherwise
							        		// its DB entry and files are deleted before a fresh
							        		// download.
							        		if( dbinfo != null ){
							        			int db_ver_check = StationProtocolControl.compareSWVer(dbinfo.versionName,
							        					apkinfo_server.pkg.versionName);
							        			if( db_ver_check != 1001){
							        				StationFirmwareFS.delete_db(mContext);
							        				StationFirmwareFS.deleteAllFile(mContext);
							        				Log.d("STATION", "version miss match delete.");
							        			}
							        		}
							        		
							        		// Emergency runs do not show the upgrade notification.
							        		if( !mEmergencyMode ){
							        			StationUIControl.SetStateNotification(mContext, StationUIControl.STATE_NOTI_UPGRADE, 0);	
							        		}
							        		StationUIControl.DelStateNotification(mContext, StationUIControl.STATE_NOTI_SW_STOP_ID);
							        		
							        		// With encryption status 3, the run continues only
							        		// when an external SD card is mounted and
							        		// check_download_size_external returns 0 or less.
							        		if( FileSecure.getDeviceEncryptionStatus( mContext) == 3
							        				&& ( !FileSecure.getExternalSDcardMounted()
							        						|| StationProtocolControl.check_download_size_external(mContext,
							        								apkinfo_server.pkg.packageName, apkinfo_server.pkg.pkgSize,
							        								apkinfo_server.pkg.strUnZipsize) > 0 ) ) {
							        			return;
							        		}
							            	
							            	// pkgSize is text; Long.parseLong throws
							            	// NumberFormatException if it is not a plain number.
							            	long num_pkg_size = Long.parseLong(apkinfo_server.pkg.pkgSize);
					    					
								           	 // Off Wi-Fi, billing rules can end the run after
								           	 // recording the time. When the billing-only-notify
								           	 // feature is on and the non-billing flag is not set,
								           	 // the run stops.
								           	 if( !WIFIControl.IsConnect(mContext))
								           	 {
								        		 if( StationFeature.is_billing
								        				 && !StationFeature.mCarrierInfo.equalsIgnoreCase("SKT-KOR") )
								        		 {
									        		if( StationFeature.is_auto_sw_billing_only_noti )
									        		{
									        			if( !StationConfig.GetNonBilling(mContext))
									        			{
									        				StationConfig.SetLastAutoUpgradeTime(mContext, now_time);
									        				return;
									        			}
									        		}
								        		 }
								        		 
								        		 long limit_3g_size = StationConfig.getFirmwareUpdateLimitSize(mContext);
								        		 
								        		 // A package larger than the mobile-data limit ends
								        		 // the run. When the carrier check matches, a set
								        		 // non-billing flag is cleared first.
								        		 if( num_pkg_size > limit_3g_size)
								        		 {
								        			 if( StationFeature.is_skt_non_billing_push 
								        					 && !WIFIControl.IsConnect(mContext))
							        					{
							        						sCarrierInfo carrier_info = new sCarrierInfo(mContext);
							        						if( carrier_info.iscarrierSKT())
							        						{
							        							if( StationConfig.GetNonBilling(mContext) == false ){
							        								
							        							}
							        							else
							        							{
							        								StationConfig.SetNonBilling(mContext, false);
							        							}
							        						}
							        					}
								        			 
								        			 
								        			 Log.d("STATION", "wifi disable , size limit over. size=" + limit_3g_size);
								        			 return;
								        		 }
								           	 }
					        
					        	// Starts the firmware download, then waits on its DB row.
					        	ProtocolType sw_start_dn_protocol = new ProtocolType();
					        	sw_start_dn_protocol.net_use = StationConfig.GetNetUse(mContext);
					        	sw_start_dn_protocol.pkg =  apkinfo_server.pkg;
					        	sw_start_dn_protocol.save_file_name = APKFileControl.getFirmwarePkgFileName();
					        	
					        	StationProtocolControl.download_protocol(mContext, sw_start_dn_protocol);
					        	
				        		long dn_size = 0;
				        		int retry_count = 0;
				        		DBInfo db_info;
				        		int autoRet = 0;
				        		// Polls the DB row every 10 s while its state is 100, 101 or 102.
				        		// retry_count resets whenever currentbyte changes. With no byte
				        		// progress, the seventh poll sees retry_count 6 (> 5) and fails,
				        		// about 70 s after the last progress. A missing row or an
				        		// interrupt also fails.
				        		do{
	        						try {Thread.sleep(1000 * 10);}catch(InterruptedException e){ autoRet = -1; break;}

	        						db_info = DBControl.GetPkgDBInfo(mContext, false,
	        								apkinfo_server.pkg.packageName,
	        								apkinfo_server.pkg.versionCode);
        	
        							if( db_info == null ){
        								Log.d("STATION", "download db err.");
        								autoRet = -1;
        								break;
        							}
        	
        							if( retry_count > 5){
        								Log.d("STATION", "retry download err.");
        								autoRet = -1;
        								break;
        							}
        	
        							retry_count+=1;
    								// dn_size starts at 0, so a download that has not written any
    								// bytes yet still counts toward the retry limit.
    								if( dn_size != db_info.currentbyte){
    									dn_size = db_info.currentbyte; 
    									retry_count = 0;
    								}
    								
    								// resume a paused download unless the firmware screen handles it
			        				if( db_info.state == 102 )
			        				{
			        					sysServiceManager sys_manager =
			        							new sysServiceManager(mContext);
			        					if( !sys_manager.isThisClassIsRun("com.almero.app.apkmanager.activity.StationFirmwareActivity") )
			        					{
			        						ProtocolType sw_dn_protocol = new ProtocolType();
			        						sw_dn_protocol.net_use = StationConfig.GetNetUse(mContext);
			        						sw_dn_protocol.pkg = apkinfo_server.pkg;
			        						sw_dn_protocol.save_file_name = APKFileControl.getFirmwarePkgFileName();
			        						StationProtocolControl.download_protocol(mContext, sw_dn_protocol);
			        						StationUIControl.DelStateNotification(mContext, StationUIControl.STATE_NOTI_SW_STOP_ID);
			        					}
			        				}
				        		}while( db_info.state == 100 || db_info.state == 101 || db_info.state == 102 );
		
				        		// Any failure in the wait loop removes the firmware DB and files.
				        		if( autoRet == -1 )
						        {
				        			StationFirmwareFS.delete_db(mContext);
				        			StationFirmwareFS.deleteAllFile(mContext);
				        			return;
						        }
		
				        		db_info = DBControl.GetPkgDBInfo(mContext, false,
				        				apkinfo_server.pkg.packageName,
				        				apkinfo_server.pkg.versionCode);
				 				
				 				// A state below 110 after the loop is a failed download, and the
				 				// files are kept only for state 103. At 110 or above, the download
				 				// counts as complete and the time is recorded.
				 				if( db_info != null )
				 				{
				 					if( db_info.state < 110)
				 					{
				 						Log.d("STATION", "download after  download err."+db_info.state);
				 						if( db_info.state != 103 )
				 						{
					 						StationFirmwareFS.delete_db(mContext);
											StationFirmwareFS.deleteAllFile(mContext);
				 						}
				 					}
				 					else
				 					{
					 					// After success the stop notification is removed; only
					 					// test mode continues past this point.
					 					StationUIControl.DelStateNotification(mContext, StationUIControl.STATE_NOTI_SW_STOP_ID);
										StationConfig.SetLastAutoUpgradeTime(mContext, now_time);
										Log.d("STATION", "*** AUTO SW END ***");
								 		if ( autotest == 11 )
										{
											Log.d("STATION", "*** AUTO SW TEST START ***");
											// Extraction state 2 skips this block. Otherwise the
											// state is set to 1, SwExtractService starts under a
											// static wake lock, and the thread polls every 10 s
											// until that service's thread is gone, calling
											// StationEnv.StationExit(0) after 100 polls (about
											// 1000 s).
											if( station.getSwExtractState() != 2 )
											{
												station.setSwExtractState(1);
												WakefulIntentService.acquireStaticLock(mContext);
												mContext.startService(new Intent(mContext, SwExtractService.class));
								
												int i = 0;
												while(true){
													try{Thread.sleep(1000 * 10);}catch(InterruptedException e){
													}
													i+=1;
													if (i >= 100){
														StationEnv.StationExit(0);
													}
													if ( StationEnv.isRunThread("SwExtractService") == false )
														break;
												}
							   	       		
												// An extraction state of 0 afterwards starts
												// UpdaterService, first setting the EFS init flag
												// when pkgdataInit is 1. Any other state deletes the
												// firmware files.
												boolean bcheckupdatezipok = true;
												if( bcheckupdatezipok && station.getSwExtractState() ==0 )
						   	        			{
													if( apkinfo_server.pkg.pkgdataInit == 1 ){
														StationProtocolControl.pam_proc(mContext, "SET_EFS_INIT:1");
													}
													WakefulIntentService.acquireStaticLock(mContext);
													mContext.startService(new Intent(mContext, UpdaterService.class));
												}
												else
												{
													StationFirmwareFS.delete_db(mContext);
													StationFirmwareFS.deleteAllFile(mContext);
												}

												Log.d("STATION", "*** AUTO SW TEST END ***");
											}
											
											return;
										}
							 		}
				 				}
							        	}
							        	else
							        	{
							        		// Reached when the server query failed or returned no
							        		// package: the check time is recorded, IsSW is cleared
							        		// and the upgrade notification is removed.
							        		StationConfig.SetLastAutoUpgradeTime(mContext, now_time);
							        		StationConfig.SetIsSW(mContext, false);
							        		StationUIControl.DelStateNotification(mContext, StationUIControl.STATE_NOTI_UPGRADE);
							        		Log.d("STATION", "sw no reg server.");
							        	}
									}
		           	 
								}
								else
								{
									Log.d("STATION", "auto update disable.");
								}
							}
						}
					}
				}
		    }
		 
		 /**
		  * Arms the autoupdate broadcast at now + con_time + 12 h; for example, a con_time of 1 h
		  * fires 13 h from now.
		  */
		 private void reg_alarm_check_noti(long con_time) {

			 	    	AlarmManager alarms = (AlarmManager)getSystemService(ALARM_SERVICE);
			 	    	if ( alarms == null) {
			 	          Log.e(TAG, "couldn't get alarm manager");
			 			} else {
				     	Intent intent = new Intent("com.almero.app.apkmanager.APKManagerReceiver.autoupdate");
				    	intent.setClassName("com.almero.app.apkmanager", StationReceiver.class.getName());
				    	
				    	// 1000 * 60 * 60 * 12 = 43200000 ms. con_time stays below 18000000, so the
				    	// sum fits easily in a long.
				    	long alarm_time = System.currentTimeMillis() + con_time + 1000 * 60 * 60 * 12;
				    	final int flags =  DateUtils.FORMAT_SHOW_TIME
				                | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE;
				    	
				    	String stime = DateUtils.formatDateTime(mContext, alarm_time, flags);
				    	Log.d("STATION", "reg check noti time = " + stime);
		 				alarms.set(AlarmManager.RTC_WAKEUP, alarm_time
		 						,
		 	        			PendingIntent.getBroadcast(StationService.this, 0,
		 	                            intent, PendingIntent.FLAG_ONE_SHOT));
		 			}
			 }
			
	  }

	  /**
	   * Arms the SW_ALARM broadcast con_time ms from now and logs the formatted time. A later call
	   * replaces an alarm armed here earlier, because the PendingIntents are equal.
	   */
	  private void reg_alarm_sw_auto_up(long con_time) {
			
			    	AlarmManager alarms = (AlarmManager)getSystemService(ALARM_SERVICE);
			    	if ( alarms == null) {
			          Log.e(TAG, "couldn't get alarm manager");
			    	} else {
			    		Intent intent = new Intent("com.almero.app.apkmanager.action.SW_ALARM");

			    		long alarm_time = System.currentTimeMillis() + con_time;
							final int flags =  DateUtils.FORMAT_SHOW_TIME
					                | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE;
			    		String stime = DateUtils.formatDateTime(mContext, alarm_time, flags);
			    		Log.d("STATION", "reg auto sw time = " + stime);


			    		intent.setClassName("com.almero.app.apkmanager", StationReceiver.class.getName());
			    		
			    		alarms.set(AlarmManager.RTC_WAKEUP, alarm_time, 
		    			PendingIntent.getBroadcast(StationService.this, 0, intent, PendingIntent.FLAG_ONE_SHOT));
			    	}
	  }

	  /**
	   * Sends the firmware upgrade report under sw_report_lock, then calls stopSelf.
	   */
	  private class UpgradeReportThread extends Thread {
	      public UpgradeReportThread() {
			  super("SW_REPORT");
	      }
	      
		public void run() {
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
			synchronized (StationService.this) 
			{
				if( supgradereportThread !=this)
				{
					throw new IllegalStateException("multiple UpgradeReportThread");
				}
			}
			
			sw_report_lock.lock();
			try
			{
				proc_sw_report();
			}
			finally
			{
				sw_report_lock.unlock();
			}
			stopSelf();
		}	
		
		/**
		 * Reports only when the report flag is set and the network is up. After do_system_md5
		 * returns 0, getCheckmd5Validation(4) runs and the report and ready flags are cleared.
		 */
		private void proc_sw_report()
		{
			boolean bReport = StationConfig.GetFirmWareUpgradReport(mContext);
			
			if( bReport ) {
				if( EasyUp.is_connect(mContext) )
				{
					ProtocolType protocol = StationProtocolControl.do_system_md5(mContext);
					
					if( protocol.result == 0 ){
					
						try{
							int net_use = StationConfig.GetNetUse(mContext);
														
							protocolServiceManger service_manager = 
									new protocolServiceManger(  mContext, net_use );

							service_manager.getCheckmd5Validation(4);
							
							// Cleared only after the validation call returns. Any listed exception
							// leaves both flags set, so a later run tries again.
							StationConfig.SetFirmWareUpgradReport(mContext, false);
							StationConfig.SetFirmWareUpgradReady( mContext, false);
							
							if ( StationFeature.is_skt_non_billing_push){
								sCarrierInfo carrier_info = new sCarrierInfo(mContext);
								if( carrier_info.iscarrierSKT() &&
										StationConfig.GetNonBilling(mContext) == true ){
									skt_non_billing_push_sw_report_proc();
								}
							}
						}
						catch (protocolException e) {
							
						} catch (ParserConfigurationException e) {
							
						} catch (SAXException e) {
							
						} catch (IOException e) {
							
						}
					}
				}
			}
		}


		/**
		 * Clears the non-billing flag after a successful report when the carrier check matched.
		 */
		private void skt_non_billing_push_sw_report_proc()
	    {
	        StationConfig.SetNonBilling(mContext, false);
	    }
	}
	  
	  
	  /**
	   * Stops DM logging if it is running, then calls stopSelf.
	   */
	  private class dmlogdisableServiceThread extends Thread { 
		  
	    public dmlogdisableServiceThread() {
		  super("dmlogdisableServiceThread Service");
	      }
	      
	    public void run() {
	    	synchronized (StationService.this) 
			{
				if( dmlogdisableThread !=this)
				{
					throw new IllegalStateException("multiple dmlogdisableServiceThread ");
				}
			}
	    	String dmStatus = StationProtocolControl.
	    			pam_proc(mContext, "DML_IS_RUN:SKY");

	    	// The stop command is sent only when the status reply is exactly "1"; null or any
	    	// other reply does nothing.
	    	if ( dmStatus != null && dmStatus.equals("1")){
	    		StationProtocolControl.pam_proc(mContext, "DML_STOP:SKY");
	    	}
	    	stopSelf();
	    }		
		}
	  
	  private class progressAutomd5ValidationThread  extends Thread { 
		  
		/**
		 * Result sent in the response broadcast at the end of run.
		 */
		int thredRet = 0;
		
	    public progressAutomd5ValidationThread() {
		  super("progressAutomd5ValidationThread Service");
	      }
	      
	    public void run() {
	    	
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DEFAULT);
	    	synchronized (StationService.this) 
			{
				if( progressmd5valThred !=this)
				{
					throw new IllegalStateException("multiple progressmd5valThred ");
				}
			}
	    	get_progress_auto_md5_lock.lock();
	    	try
	    	{    		
	    		// Net use is fixed at 3 here, whereas UpgradeReportThread reads it from config.
	    		int net_use = 3;

				try {
					protocolServiceManger sm = new protocolServiceManger(mContext, net_use);	
					thredRet = sm.getCheckmd5Validation(3);
					// Result 14 leads to do_system_md5 and a second validation call with 2, whose
					// result is sent, or -1 if the md5 step fails. Any other first result is
					// replaced by 16, and every listed exception gives -1.
					if ( thredRet == 14 )
					{
						DebugPrint.Trace();
						ProtocolType protocol = StationProtocolControl.do_system_md5(mContext);
						DebugPrint.Trace();
						if( protocol.result == 0 ){
							thredRet = sm.getCheckmd5Validation(2);
						}
						else
						{
							thredRet = -1;
						}
					}
					else
					{
						thredRet = 16;
					}
				} catch (SocketTimeoutException e) {
					thredRet = -1;
				} catch (protocolException e) {
					thredRet = -1;
				} catch (ParserConfigurationException e) {
					thredRet = -1;
				} catch (SAXException e) {
					thredRet = -1;
				} catch (IOException e) {
					thredRet = -1;
				} 
	    	}
			finally
	    	{
	    		get_progress_auto_md5_lock.unlock();
	    	}
	    	
	    	// The response broadcast goes out after stopSelf, from this worker thread.
	    	stopSelf();
	    	StationBroadCast.sendProgrssAutoMd5valResponseBroadcast(mContext, null, null, thredRet);
	    }		
		}
	  
	  
	  /**
	   * Prepares a firmware upgrade applied on the next boot. It sets the shutdown property to 2,
	   * runs extraction, then starts UpdaterService with the next-boot extra. isBreak, set by
	   * interrupt or by the encryption check, aborts the upgrade and removes the firmware files.
	   */
	  private class upgradeNextBootThread extends Thread {
		  
		  private boolean isBreak = false;
		  
		    public upgradeNextBootThread() {
			  super("UPGRADE_NEXTBOOT");
		      }
		      
		    /**
		     * Overrides Thread.interrupt so that a cancel also sets isBreak. The interrupt itself
		     * only wakes a sleep, whose exception the wait loop ignores; the loop then exits on
		     * its isBreak check.
		     */
		    public void interrupt() {
		    	isBreak = true;
		    	super.interrupt();
		    }
		    
		    public void run() {

		    	//// encrypt check
				 if( FileSecure.getDeviceEncryptionStatus(mContext) == 3
						  && !FileSecure.getExternalSDcardMounted()) {
						  
					isBreak = true;
					
				    StationUIControl.ErrToastMsg(mContext, null,
							 mContext.getString(R.string.staion_encrypt_disable_sdcard), 3 * 1000, 0);
				}
		    	
				// Cancelled runs return without calling stopSelf and without taking sw_up_lock.
				if( isBreak ){
					//DB file delete...
	   				StationUIControl.DelStateNotification(mContext, StationUIControl.STATE_NOTI_UPGRADE_NEXT_BOOT);
	   				   				
	   				StationFirmwareFS.delete_db(mContext);
	   				StationFirmwareFS.deleteAllFile(mContext);
	   				
	   				return;
				}
				else
				{
		    		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
		    		Log.d("STATION", "*** UPGRADE NEXTBOOT START *** ");
		    		
		    		// The identity check comes after the early cancel, so a cancelled duplicate
		    		// returns instead of throwing.
		    		synchronized (StationService.this) 
					{
						if( upgradeNextBootThread !=this)
						{
							throw new IllegalStateException("multiple upgradeNextBootThread");
						}
					}
		    		sw_up_lock.lock();	    
		    		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		    		PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
					    		"com.almero.app.apkmanager.sw_alarm");
	
					try
					{					
						wl.acquire();
						proc_upgrade_nextboot();
					}
					finally
					{
						wl.release();
						sw_up_lock.unlock();
					}
	
					stopSelf();
				}
			}
		    
		    /**
		     * Order matters here: notifications are swapped, the shutdown property and report flag
		     * are written, and extraction is started before the DB row is updated and waited on.
		     */
		    private void proc_upgrade_nextboot()
		    {
		    	ApkManager station = ((ApkManager)getApplication());
		    	
	    		StationUIControl.DelStateNotification(mContext, StationUIControl.STATE_NOTI_UPGRADE);
	    		
	    		StationUIControl.SetStateNotification(mContext, StationUIControl.STATE_NOTI_UPGRADE_NEXT_BOOT, 0);
	    		
				// BootCompleteThread reads this property value "2" to resume the upgrade on a
				// later boot.
				StationProtocolControl.factoryProp_proc(
						mContext,
						"FACTORY_PROPERTY:SET vega.station.shutdown 2");
				StationConfig.SetUpgradeNextBootReport(mContext, true);
				
				station.setSwExtractState(1);
				WakefulIntentService.acquireStaticLock(mContext);
				mContext.startService(new Intent(mContext, SwExtractService.class));
				
				DBInfo dbinfo = DBControl.GetPkgDBInfo(mContext, true, StationEnv.getFirmwarePkgName(), null);

				if ( dbinfo != null )
				{
					// State 212 marks the row while extraction runs; BootCompleteThread resumes
					// rows at 211 or 212.
					DBControl.updateItem(mContext, dbinfo.id, "_state", 212);
					int retry_count = 0;
					// Polls every 10 s until the SwExtractService thread is gone or isBreak is
					// set. StationEnv.StationExit(0) is called after 100 polls, about 1000 s.
					while(true){
						try{Thread.sleep(1000 * 10);}catch(InterruptedException e){
						}
						retry_count+=1;
						if (retry_count >= 100){
							StationEnv.StationExit(0);
						}
						if ( StationEnv.isRunThread("SwExtractService") == false || isBreak)
							break;
					}
					
					// A cancel during extraction removes the next-boot notification and firmware
					// files, then returns.
					if( isBreak )
					{
						//DB file delete...
		   				StationUIControl.DelStateNotification(mContext, StationUIControl.STATE_NOTI_UPGRADE_NEXT_BOOT);
		   				   				
		   				StationFirmwareFS.delete_db(mContext);
		   				StationFirmwareFS.deleteAllFile(mContext);
		   				
		   				return;
					}

					boolean bcheckupdatezipok = true;
					// Extraction state 0 starts UpdaterService with the next-boot extra, plus the
					// emergency extra when the row's versionCode ends in "e". Any other state
					// removes the notification and the firmware files.
					if( bcheckupdatezipok && station.getSwExtractState() == 0 && !isBreak)
					{
						WakefulIntentService.acquireStaticLock(mContext);
						Intent i = new Intent(mContext, UpdaterService.class);
						i.putExtra("__UPGRADE_NEXT_BOOT__", true);
						if( dbinfo.versionCode.endsWith("e") ) 
						{
							i.putExtra("__EMERGENCY_FIRMWARE__", true);
						}
						mContext.startService(i);
					}
					else
					{
						if( isBreak )
						{
							
						}
						
						//DB file delete...
		   				StationUIControl.DelStateNotification(mContext, StationUIControl.STATE_NOTI_UPGRADE_NEXT_BOOT);
		   				   				
		   				StationFirmwareFS.delete_db(mContext);
		   				StationFirmwareFS.deleteAllFile(mContext);
					}
				}
				else
				{
					//DB file delete...
	   				StationUIControl.DelStateNotification(mContext, StationUIControl.STATE_NOTI_UPGRADE_NEXT_BOOT);
	   				   				
	   				StationFirmwareFS.delete_db(mContext);
	   				StationFirmwareFS.deleteAllFile(mContext);
				}
		    }
		  }
	  
	 
}
