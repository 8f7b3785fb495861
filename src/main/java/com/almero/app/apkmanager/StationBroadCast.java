/*
 * Wraps the app's Android intents in static helpers, so callers send broadcasts, start activities
 * or start services without building intents themselves. Broadcast helpers pack status, progress
 * or response values into extras under fixed keys, and receivers must read them with the same
 * keys. Activity helpers add FLAG_ACTIVITY_NEW_TASK because the Context passed in need not be an
 * Activity. Service helpers pass a numeric command and data in extras to StationService,
 * syscacheService or GoogleAccountService. The C2DM methods register or unregister with a push
 * service by broadcast, gated on values kept in StationConfig.
 */
package com.almero.app.apkmanager;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.almero.app.apkmanager.activity.MessageActivity;
import com.almero.app.apkmanager.activity.stationEmergencyActivity;
import com.almero.app.apkmanager.service.GoogleAccountService;
import com.almero.app.apkmanager.service.StationService;
import com.almero.app.apkmanager.service.WakefulIntentService;
import com.almero.app.apkmanager.service.syscacheService;

public class StationBroadCast {
    
    static final String TAG = "StationBroadCast";
    
    /**
     * On non-tablet devices, startStationActivity uses the first five of these actions, one per
     * progress status token, to pick the screen to open.
     */
    public final static String INTENT_ACTION_ENTRY = "com.almero.app.apkmanager.appexe";
    public final static String INTENT_ACTION_MANAGER = "com.almero.app.apkmanager.action.manager";
    public final static String INTENT_ACTION_ANDROIAN = "com.almero.app.apkmanager.action.androian";
    public final static String INTENT_ACTION_NEWANDUPDATE = "com.almero.app.apkmanager.action.newandupdate";
    public final static String INTENT_ACTION_FIRMWARE = "com.almero.app.apkmanager.action.firmware";     
    public final static String INTENT_ACTION_DMS_LINK = "com.almero.app.apkmanager.action.dmslink";
	
	public static final String INTENT_ACTION_C2DM_RESULT = "almero.c2dm.intent.action.C2DM_RESULT";
    
    public final static String ACTION_LIST = "com.almero.app.apkmanager.action.DOWNLOAD_LIST";
    public final static String ACTION_OPEN = "com.almero.app.apkmanager.action.DOWNLOAD_OPEN";
    public final static String ACTION_RETRY = "com.almero.app.apkmanager.action.DOWNLOAD_WAKEUP";
    public final static String ACTION_HIDE = "com.almero.app.apkmanager.action.DOWNLOAD_HIDE";
    
	public final static String SW_UPGRADE_NEXTBOOT_RECEIVER = "com.almero.app.apkmanager.upgrade_nextboot";
	
	public final static String SW_STATUS_RECEIVER = "com.almero.app.apkmanager.swunzip.status";
	public final static String SW_STATUS_REBOOT = "com.almero.app.apkmanager.update.reboot";
	
	/**
	 * Action of the broadcast sent by sendCmdInfoBroadcast; the command int travels under
	 * STATION_THREAD_INFO_CMD_NAME, and the keys that follow name extras read from such
	 * broadcasts.
	 */
	public final static String STATION_THREAD_INFO_CMD_RECEIVER = "com.almero.app.apkmanager.receiver.stationthreadinfocmd";
	public final static String STATION_THREAD_INFO_CMD_NAME = "NAME";
	
	public final static String STATION_THREAD_INFO_BUNDLE_RESULT = "RESULT";
	public final static String STATION_THREAD_INFO_BUNDLE_FILE_NAME = "FILE_NAME";
	public final static String STATION_THREAD_INFO_BUNDLE_PKG_POS = "PKG_POS";
	public final static String STATION_THREAD_INFO_BUNDLE_PKG_NAME = "PKG_NAME";
	public final static String STATION_THREAD_INFO_BUNDLE_PKG_SIZE = "PKG_SIZE";
	public final static String STATION_THREAD_INFO_BUNDLE_PKG_SUM_SIZE = "PKG_SUM_SIZE";
	public final static String STATION_THREAD_INFO_BUNDLE_PKG_TOTAL_SIZE = "PKG_TOTAL_SIZE";
	public final static String STATION_THREAD_INFO_BUNDLE_PKG_TOTAL_NUM = "PKG_TOTAL_NUM";
	public final static String STATION_THREAD_INFO_BUNDLE_IS_MULTI = "IS_MULTI";
	
	public final static String PROGRESS_CMD_MD5_VALIDATION_CHECK_RESPONSE = "com.almero.app.apkmanager.action.PMD5_VAL_RESPONSE";
	
	public final static String SHORTCUT_RESPONSE_BROADCAST = "com.almero.app.apkmanager.action.SHORTCUT_RESPONSE";
    
	/**
	 * sendPkgBroadcast puts the package name under "name" and the int result under "result" on
	 * this action.
	 */
	public static final String APP_EXE_RESULT_RECEIVER = "com.almero.app.apkmanager.receiver.AppExeResult";
	public static final String APP_EXE_Extra_NAME = "name";
	public static final String APP_EXE_Extra_RESULT = "result";	
    
	/**
	 * The broadcast carries no extras, so receivers act on the action alone.
	 */
	public static void sendCmdDmsLink(Context context) {
		
        final Intent intent = new Intent(INTENT_ACTION_DMS_LINK);
        context.sendBroadcast(intent);		
	}
	
	/**
	 * The caller's bundle is merged after the command extra, so a bundle entry keyed "NAME" would
	 * replace the command value.
	 */
	public static void sendCmdInfoBroadcast(Context context, int cmd, Bundle bundle) {
		final Intent intent = new Intent(STATION_THREAD_INFO_CMD_RECEIVER);

		//additional Data
		intent.putExtra(STATION_THREAD_INFO_CMD_NAME, cmd);

		//Bundle Data
		intent.putExtras(bundle);

		//Broadcast
		context.sendBroadcast(intent);
	}
	
	
	/**
	 * State goes in as an int and the two sizes as longs under "STATE", "TOTAL" and "CUR"; any
	 * ratio such as 250 of 1000 (25%) is left to the receiver to compute.
	 */
	public static void sendSWStatusBroadcast (Context context, int state, long total, long cur) {
		final Intent intent = new Intent(SW_STATUS_RECEIVER);

		//additional Data
		Bundle b = new Bundle();
		b.putInt("STATE", state);
		b.putLong("TOTAL", total);
		b.putLong("CUR", cur);
		intent.putExtras(b);

		//Broadcast
		context.sendBroadcast(intent);
	}	
	
	/**
	 * Maps a status token to a screen; a null value starts nothing, and any string other than the
	 * five tokens is treated as a package name.
	 */
	public static void startStationActivity(Context context, String pkg_name) { 
		
		if(pkg_name != null) {
        	
    		// make start activity intent
			
			Intent intent;

			// On tablets every token opens APKMainActivity with an "activeFragment" index: 1 for
			// download, Androian and new progress, 3 for backup, and 2 for firmware.
			if(StationConfig.isTablet(context)) {
				if("STATUS_PKG_DOWN_PROGRESS".equals(pkg_name)) {
					intent = new Intent(context, APKMainActivity.class);
					intent.putExtra("activeFragment", 1);
				} else if("STATUS_PKG_BACKUP_PROGRESS".equals(pkg_name)) {
					intent = new Intent(context, APKMainActivity.class);
					intent.putExtra("activeFragment", 3);
				} else if("STATUS_PKG_ANDROIAN_DOWN_PROGRESS".equals(pkg_name)) {
					intent = new Intent(context, APKMainActivity.class);
					intent.putExtra("activeFragment", 1);
				} else if("STATUS_PKG_NEW_DOWN_PROGRESS".equals(pkg_name)) {
					intent = new Intent(context, APKMainActivity.class);
					intent.putExtra("activeFragment", 1);
				} else if("STATUS_PKG_FIRMWARE_DOWN_PROGRESS".equals(pkg_name)) {
					intent = new Intent(context, APKMainActivity.class);
					intent.putExtra("activeFragment", 2);
				} else {
					// Fallback path: the value is not a known token, so it is passed under
					// "package" to the download action.
					intent = new Intent("com.almero.app.apkmanager.action.download");
					final Bundle bundle = new Bundle();
					bundle.putString("package", pkg_name);
					intent.putExtras(bundle);
				}
			} else {
				if("STATUS_PKG_DOWN_PROGRESS".equals(pkg_name)) {
					intent = new Intent(INTENT_ACTION_ENTRY);				
				} else if("STATUS_PKG_BACKUP_PROGRESS".equals(pkg_name)) {
					intent = new Intent(INTENT_ACTION_MANAGER);				
				} else if("STATUS_PKG_ANDROIAN_DOWN_PROGRESS".equals(pkg_name)) {
					intent = new Intent(INTENT_ACTION_ANDROIAN);				
				} else if("STATUS_PKG_NEW_DOWN_PROGRESS".equals(pkg_name)) {
					intent = new Intent(INTENT_ACTION_NEWANDUPDATE);				
				} else if("STATUS_PKG_FIRMWARE_DOWN_PROGRESS".equals(pkg_name)) {
					intent = new Intent(INTENT_ACTION_FIRMWARE);				
				} else {
					intent = new Intent("com.almero.app.apkmanager.action.download");
					final Bundle bundle = new Bundle();
					bundle.putString("package", pkg_name);
					intent.putExtras(bundle);
				}
			}
			if(intent != null) {

				// Starting an activity from a non-Activity Context without NEW_TASK throws an
				// AndroidRuntimeException, so the flag is needed here.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			}
    	}
    }


	/**
	 * Uses the same download action and "package" extra as the fallback in startStationActivity,
	 * with no token mapping; a null name starts nothing.
	 */
	public static void startShortCutActivity(Context context, String pkg_name) { 

		if(pkg_name != null) {

			// make start activity intent
			Intent intent = new Intent("com.almero.app.apkmanager.action.download");
			final Bundle bundle = new Bundle();
			bundle.putString("package", pkg_name);
			intent.putExtras(bundle);
			if(intent != null) {

				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			}
		}
	}
	
	/**
	 * Opens whatever activity handles the certusremotemain action, with NEW_TASK like the other
	 * starters.
	 */
	public static void startCertusSettingActivity(Context context) {
		// make start activity intent
		Intent intent = new Intent("com.almero.app.apkmanager.action.certusremotemain");

		if(intent != null) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
	}	
	
	/**
	 * Uses the same three keys as sendProgrssAutoMd5valResponseBroadcast; only the action differs,
	 * so receivers tell the two apart by action.
	 */
	public static void sendShortCutResponseBroadcast(Context context, String pkgName, String verName, int res)
	{
		final Intent intent = new Intent(SHORTCUT_RESPONSE_BROADCAST);
		
    	Bundle b = new Bundle();
    	b.putString("PACKAGENAME", pkgName);
    	b.putString("VERSIONNAME", verName);
    	b.putInt("RESPONSE", res);
    	intent.putExtras(b);
    	
		context.sendBroadcast(intent);
	}
	
	/**
	 * A null message starts nothing; otherwise the text reaches stationEmergencyActivity under
	 * "EMERGENCY_MSG".
	 */
	public static void startEmeregencyActivity(Context context, String msg) { 

		if(msg != null) {

			// make start activity intent
			Intent intent = new Intent(context, stationEmergencyActivity.class);
			intent.putExtra("EMERGENCY_MSG", msg);
			if(intent != null) {

				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			}
		}
	}	
	
	public static void sendProgrssAutoMd5valResponseBroadcast(Context context, String pkgName, String verName, int res)
	{
		final Intent intent = new Intent(PROGRESS_CMD_MD5_VALIDATION_CHECK_RESPONSE);
		
    	Bundle b = new Bundle();
    	b.putString("PACKAGENAME", pkgName);
    	b.putString("VERSIONNAME", verName);
    	b.putInt("RESPONSE", res);
    	intent.putExtras(b);
    	
		context.sendBroadcast(intent);
	}	
	
    public static void sendPkgBroadcast(Context context, String packagename, int result) {

        Intent i = new Intent(APP_EXE_RESULT_RECEIVER);
        i.putExtra(APP_EXE_Extra_NAME, packagename);
        i.putExtra(APP_EXE_Extra_RESULT, result);
        context.sendBroadcast(i);
    	
    }	
    
    /**
     * Starts StationService with the command, package name, version code
     * and request state of the package.
     */
    public static void startPkgService(Context context, int cmd, String pkg_name, String version_code, int req_state) {
    	Intent i = new Intent();
    	// StationService also receives toast requests from startToastService, and both carry their
    	// command under "CMD"; the version is passed as a string under "PKG_VERSION".
    	i.setClass(context, StationService.class);    
    	
    	Bundle b = new Bundle();
    	b.putInt("CMD", cmd);
    	b.putString("PKG_NAME", pkg_name);
    	b.putString("PKG_VERSION", version_code);
    	b.putInt("PKG_REQUEST_STATE", req_state);
    	
    	i.putExtras(b);
    	
        context.startService(i);
    }	
    
    /**
     * The action argument becomes the intent's action, and only the package name goes into extras;
     * cmd and req_state are not put into the intent.
     */
    public static void startCacheService(Context context, int cmd, String pkg_name, String action, int req_state) {
    	Intent i = new Intent();
    	i.setClass(context, syscacheService.class);
    	i.setAction(action);
    	Bundle b = new Bundle();
    	
    	b.putString("PKG_NAME", pkg_name);
    	i.putExtras(b);
    	
        context.startService(i);
    }	
    

	/**
	 * Shares StationService with startPkgService, but puts the message under "DISP_MSG" and the
	 * time under "DISPLAY_TIME" instead of package fields.
	 */
	public static void startToastService(Context context, int cmd, String msg, int time) {
		Intent i = new Intent();
		i.setClass(context, StationService.class);    

		Bundle b = new Bundle();
		b.putInt("CMD", cmd);
		b.putString("DISP_MSG", msg);
		b.putInt("DISPLAY_TIME", time);

		i.putExtras(b);        
		context.startService(i);		
	}	    
	
	
	/**
	 * With CLEAR_TOP, if MessageActivity is already in the task, the activities above it are
	 * closed rather than a second copy being stacked on top.
	 */
	public static void startMessageActivity(Context context, int message_id) { 
		// make start activity intent
		Intent intent = new Intent(context, MessageActivity.class);
		
		Bundle bundle = new Bundle();
		bundle.putInt("__MESSAGE_ID__", message_id);
		intent.putExtras(bundle);
				
		if(intent != null) {

			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			
			context.startActivity(intent);
		}
	}
	
	/**
	 * Writes the id into the caller's own bundle, so that bundle is changed and any
	 * "__MESSAGE_ID__" it held is overwritten; a null bundle throws NullPointerException at
	 * putInt.
	 */
	public static void startMessageActivity(Context context, int message_id, Bundle bundle) { 
		// make start activity intent
		Intent intent = new Intent(context, MessageActivity.class);
		
		bundle.putInt("__MESSAGE_ID__", message_id);
		intent.putExtras(bundle);
				
		if(intent != null) {

			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			
			context.startActivity(intent);
		}
	}	
	
	/**
	 * Only for id 88, this starts a thread that sleeps 100 ms and ends; the method returns at once
	 * without waiting, and it starts no activity.
	 */
	public static void startMessageActivity_wait (Context context, int message_id) {
		// for message 88, start a background thread that sleeps briefly
		if(message_id == 88) {
			new Thread(new Runnable() {
				public void run() {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) { }
				}
			}).start();		}	
	}
	
	/**
	 * The static lock is acquired before startService, so it is already held when
	 * GoogleAccountService begins.
	 */
	public static void startGoogleAccountService(Context context, int message_id) { 
		Intent intent = new Intent();
		
		Bundle bundle = new Bundle();
		bundle.putInt("__MESSAGE_ID__", message_id);
		intent.putExtras(bundle);
				
		if(intent != null) {

			intent.setClass(context, GoogleAccountService.class);
	        WakefulIntentService.acquireStaticLock(context);

			context.startService(intent);
		}
	}	
	

    /**
     * Registers only when no registration time is stored (value 0 or below) and a registration id
     * exists; unreg_c2dm_user resets that time to 0, which opens this path again.
     */
    public static void reg_c2dm_user(Context context) {

    	long reg_time = StationConfig.GetC2DMRegTime(context);
    	if(reg_time <= 0) {
    		String c2dm_reg_id = StationProtocolControl.getC2DMRegID(context);
    		
    		if(c2dm_reg_id != null) {
		    	final Intent intent = new Intent("almero.c2dm.intent.action.C2DM_APP_REGI");
				// FLAG_INCLUDE_STOPPED_PACKAGES lets the broadcast reach receivers in apps in the
				// stopped state, which broadcasts skip by default.
				intent.addFlags (Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
				intent.putExtra("almero.c2dm.intent.extra.flag.AUTO_INSERTION", true);
				intent.putExtra("almero.c2dm.intent.extra.C2DM_SENDER_APP_PACKAGE", "com.almero.app.apkmanager");
				intent.putExtra("almero.c2dm.intent.extra.C2DM_APP_REQUEST_CODE", "STATION_REG_CODE");
				intent.putExtra("almero.c2dm.intent.extra.C2DM_SERVICE_NAME", "SKYStation");
				intent.putExtra("almero.c2dm.intent.extra.C2DM_RECEIVER_ID", c2dm_reg_id);
				context.sendBroadcast(intent);
    		}
    	}
    }
    
    
  /**
   * Sends the same registration broadcast as reg_c2dm_user but skips the stored-time check, so it
   * sends every time a registration id exists.
   */
  public static void reg_certus_c2dm_user(Context context) {
		
		
		String c2dm_reg_id = StationProtocolControl.getC2DMRegID(context);
		
		if(c2dm_reg_id != null) {
	    	final Intent intent = new Intent("almero.c2dm.intent.action.C2DM_APP_REGI");
			intent.addFlags (Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
			intent.putExtra("almero.c2dm.intent.extra.flag.AUTO_INSERTION", true);
			intent.putExtra("almero.c2dm.intent.extra.C2DM_SENDER_APP_PACKAGE", "com.almero.app.apkmanager");
			intent.putExtra("almero.c2dm.intent.extra.C2DM_APP_REQUEST_CODE", "STATION_REG_CODE");
			intent.putExtra("almero.c2dm.intent.extra.C2DM_SERVICE_NAME", "SKYStation");
			intent.putExtra("almero.c2dm.intent.extra.C2DM_RECEIVER_ID", c2dm_reg_id);
			context.sendBroadcast(intent);
		}
    	
 
    }    
    
    
    public static void unreg_c2dm_user(Context context) {
    	
    	// Unregisters only when both use-confirm values are 0, so registration stays while either
    	// feature is on; the time is cleared to 0 first so a later reg_c2dm_user call registers
    	// again.
    	if((StationConfig.GetStationUseConfirm(context) == 0) && (StationConfig.GetCertusUseConfirm(context) == 0)) {
    	    StationConfig.SetC2DMRegTime(context, 0);
	    	final Intent intent = new Intent("almero.c2dm.intent.action.C2DM_APP_UNREGI");
			intent.addFlags (Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
			intent.putExtra("almero.c2dm.intent.extra.C2DM_SENDER_APP_PACKAGE", "com.almero.app.apkmanager");
			intent.putExtra("almero.c2dm.intent.extra.C2DM_APP_REQUEST_CODE", "STATION_UNREG_CODE");
			intent.putExtra("almero.c2dm.intent.extra.C2DM_SERVICE_NAME", "SKYStation");
			context.sendBroadcast(intent);
			
    	}
    }
    
	public static void skt_update_dn_complete(Context context, String sw_ver, String sw_change_desc) {

		final Intent intent = new Intent("com.skt.t_smart_charge.RECEIVE_SWUPDATE_DOWNLOAD_COMPLETE");
		intent.addFlags (Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
		// Nothing is sent without a version; a null description becomes "" so the "msg" extra is
		// always a string.
		if (sw_ver != null) {
			if(sw_change_desc == null) sw_change_desc = "";
			intent.putExtra("version", sw_ver);
			intent.putExtra("msg", sw_change_desc);
			context.sendBroadcast(intent);
		}

	}   
    

	public static void skt_update_ua_complete(Context context, String sw_ver, String sw_change_desc) {

		final Intent intent = new Intent("com.skt.t_smart_charge.RECEIVE_SWUPDATE_INSTALL_COMPLETE");
		intent.addFlags (Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
		// Unlike the download-complete broadcast, only the version is sent, with no message extra.
		if (sw_ver != null) {
			intent.putExtra("version", sw_ver);
			context.sendBroadcast(intent);
		}
	}   
	
    
}
