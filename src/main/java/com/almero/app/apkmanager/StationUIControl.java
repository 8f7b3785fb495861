/*
 * Posts and clears status-bar notifications keyed by state ids, turns numeric result codes into
 * toast or dialog text, and resumes pending package work found in the package database.
 * SetStateNotification picks the icon, target activity, text and ongoing flag for each id, then
 * posts the notification under that id. The static mIsUpgradeNextBoot flag ties two paths
 * together: posting the next-boot notice turns it on and blocks the plain upgrade notice until
 * DelStateNotification cancels the next-boot id. ErrToastMsg maps a code to text and passes it to
 * SendToastMsg, which hands it to a background StationThread along with the caller's handler.
 * AutoAppInstall walks the database rows and dispatches each by state to download, install, delete
 * or progress calls, then refreshes or clears the progress notifications.
 */
package com.almero.app.apkmanager;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;

import com.almero.app.apkmanager.activity.NotiMainActivity;
import com.almero.app.apkmanager.activity.NotiNewAppActivity;
import com.almero.app.apkmanager.activity.NotiSettingActivity;
import com.almero.app.apkmanager.activity.NotiUpgradeActivity;
import com.almero.app.apkmanager.activity.NotiUpgradeStopActivity;
import com.almero.app.apkmanager.database.DBControl;
import com.almero.app.apkmanager.database.DBInfo;
import com.almero.app.apkmanager.file.APKFileControl;
import com.almero.app.apkmanager.net.WIFIControl;
import com.almero.app.apkmanager.sysmanager.sysServiceManager;
import com.almero.app.apkmanager.ui.stationUiDialog;
import com.almero.app.apkmanager.util.DebugPrint;

public class StationUIControl {
	
	/**
	 * Values passed as next_activity to the toast methods, where they travel in the thread info's
	 * second int field.
	 */
	public static final int NEXT_ACTIVITY_NONE = 0;
	public static final int NEXT_ACTIVITY_WIFI_SET = 1;
	public static final int NEXT_PROGRESS_ACTIVITY_WIFI_SET = 2;
	
	/**
	 * State ids serve both as NotificationManager ids and as PendingIntent request codes in
	 * SetStateNotification. Only 201, 202, 203, 206, 209, 211 and 212 have a case there; the
	 * progress ids fall to default and post nothing through that method.
	 */
	public static final int STATE_NOTI_NEW_AND_UPDATE = 201;
	public static final int STATE_SET_UPDATENOTI = 202;
	public static final int STATE_NOTI_UPGRADE = 203;
	public static final int STATE_NOTI_PROGRESS_ID = 204;
	public static final int STATE_NOTI_BACKUP_PROGRESS_ID = 205;
	public static final int STATE_NOTI_SW_STOP_ID = 206;
	public static final int STATE_NOTI_NEW_PROGRESS_ID = 207;
	public static final int STATE_NOTI_FIRMWARE_PROGRESS_ID = 208;
	public static final int STATE_NOTI_AGREE = 209;
	public static final int STATE_NOTI_SHORTCUT_PROGRESS_ID = 210;
	public static final int STATE_NOTI_SW_AUTO_TEST = 211;
	public static final int STATE_NOTI_UPGRADE_NEXT_BOOT = 212;
	
	/**
	 * Labels passed as the third argument of StationNotification.AddItem; AutoAppInstall uses the
	 * firmware and new-download labels.
	 */
	public static final String STATUS_PROGRESS_PKG_DN_NAME = "STATUS_PKG_DOWN_PROGRESS";
	public static final String STATUS_PROGRESS_PKG_FIRMWARE_DN_NAME = "STATUS_PKG_FIRMWARE_DOWN_PROGRESS";
	public static final String STATUS_PROGRESS_PKG_NEW_DN_NAME = "STATUS_PKG_NEW_DOWN_PROGRESS";
	public static final String STATUS_PROGRESS_PKG_ANDROIAN_DN_NAME = "STATUS_PKG_ANDROIAN_DOWN_PROGRESS";
	public static final String STATUS_PROGRESS_PKG_BACKUP_NAME = "STATUS_PKG_BACKUP_PROGRESS";

	/**
	 * For STATE_NOTI_UPGRADE with a SW notification setting other than 0 or 1, a dn_cnt equal to
	 * this value is the only one that opens message activity 2.
	 */
	public static final int LGT_FOTA_SMS_POPUP_INT = 7777;
	public static final int UI_TOAST_DISPLAY_TIME = 3000;
	/**
	 * True from posting STATE_NOTI_UPGRADE_NEXT_BOOT until that id is cancelled. While it is true,
	 * SetStateNotification returns early for STATE_NOTI_UPGRADE.
	 */
	public static boolean mIsUpgradeNextBoot = false;
	/**
	 * One dialog reference is shared by both error-dialog methods, and each method dismisses the
	 * previous dialog before creating a new one.
	 */
	private static stationUiDialog mUiDialog = null;
	
	/**
	 * Cancelling the next-boot id also resets the flag, which lets the plain upgrade notice be
	 * posted again.
	 */
	public static void DelStateNotification(Context context, int id){
		NotificationManager mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancel(id);

		if ( id == STATE_NOTI_UPGRADE_NEXT_BOOT )
			mIsUpgradeNextBoot = false;
	}

	/**
	 * Same as the four-argument form, with no extras bundle.
	 */
	public static void SetStateNotification(Context context, int id, int dn_cnt){
		SetStateNotification(context, id, dn_cnt, null);
	}
	
	/**
	 * The switch fills in the icon, intent, text and flag, and the shared tail then builds and
	 * posts the notification. dn_cnt means something different per id: for STATE_NOTI_UPGRADE a
	 * nonzero value allows a popup, and for STATE_NOTI_SW_STOP_ID zero selects network-error text.
	 * An unknown id returns without posting anything.
	 */
	public static void SetStateNotification(Context context, int id, int dn_cnt, Bundle args){
		
		String description = "";
		Intent intent = null;
		int icon_id = 0;
		// Any nonzero value makes the notification ongoing, so the user cannot swipe it away.
		int nFlag = 0;	
		
		switch(id){
		case STATE_NOTI_NEW_AND_UPDATE: 
			icon_id = R.drawable.ef10_new_app;
			intent = new Intent(context, NotiNewAppActivity.class);
			description = context.getString(R.string.str_appstate_new_noti);
		break;
		case STATE_SET_UPDATENOTI: 
			icon_id = R.drawable.ef10_upgrade_off;

			// Tablets open the main activity at fragment index 4; other devices open the settings
			// notice activity.
			if( StationConfig.isTablet(context) ){
				intent = new Intent(context, APKMainActivity.class);
				intent.putExtra("activeFragment", 4);
			}else{
			    intent = new Intent(context, NotiSettingActivity.class);
			}
			
			description = context.getString(R.string.str_appstate_set_update_noti);
		break;
		case STATE_NOTI_UPGRADE: 
			// A SW notification setting of 0 disables this notice entirely, with no notification
			// and no popup.
			if ( StationConfig.GetSWNoti(context) == 0 ) {
				return;
			}
			
			// While a next-boot upgrade notice is showing, the plain upgrade notice is suppressed.
			if( mIsUpgradeNextBoot ) {				
				return;	
			}
			
			intent = new Intent(context, NotiUpgradeActivity.class);
			icon_id = R.drawable.ef10_firmware_upgrade;
			description = context.getString(R.string.str_appstate_sw_upgrade_noti);
			nFlag = Notification.FLAG_ONGOING_EVENT;

			if (StationConfig.GetUpdateNoti(context) == true){
				StationConfig.SetIsSW(context, true);
			}
			
			// A popup is considered only for a nonzero dn_cnt and only when neither firmware
			// activity is on top. Example: setting 1, dn_cnt 3, firmware row in state 100 opens
			// message 2. Setting 2 with dn_cnt 7777 opens message 2, but setting 2 with dn_cnt 3
			// shows no popup. A firmware row in state 110 or higher opens message 5.
			if ( (dn_cnt != 0)&&(StationConfig.GetSWNoti(context) != 0) ){
				
				sysServiceManager sys_manager = new sysServiceManager(context);
				if( (sys_manager.isThisClassIsTop("com.almero.app.apkmanager.activity.StationFirmwareActivity") != true) &&
					(sys_manager.isThisClassIsTop("com.almero.app.apkmanager.activity.StationMultiFirmwareActivity") != true) ){
					// A missing firmware row, or a state below 110, leads to message 2; any other
					// state leads to message 5, with args forwarded when given.
					DBInfo dbinfo = DBControl.GetPkgDBInfo(context, false, StationEnv.getFirmwarePkgName(), null);
					if((dbinfo==null)||(dbinfo.state < 110)){
						if(StationConfig.GetSWNoti(context)==1){
							StationBroadCast.startMessageActivity(context, 2);
						}
						
						if((StationConfig.GetSWNoti(context)!=0)&&(StationConfig.GetSWNoti(context)!=1)&&(dn_cnt == LGT_FOTA_SMS_POPUP_INT)){
							StationBroadCast.startMessageActivity(context, 2);
						}
					}else{
						if (null != args) {
							StationBroadCast.startMessageActivity(context, 5, args);
						} else {
							StationBroadCast.startMessageActivity(context, 5);
						}
					}
				}
			}			
		break;
		case STATE_NOTI_SW_AUTO_TEST: 
			intent = new Intent(context, NotiUpgradeActivity.class);
			icon_id = R.drawable.ef10_firmware_upgrade;
			description = context.getString(R.string.str_sw_auto_test);
			nFlag = Notification.FLAG_ONGOING_EVENT;
		break;
		case STATE_NOTI_SW_STOP_ID: 
			
			// Both branches open the same activity; only tablets add fragment index 2.
			if( StationConfig.isTablet(context) ){
				intent = new Intent(context, NotiUpgradeStopActivity.class);
				intent.putExtra("activeFragment", 2);
			}else{
			    intent = new Intent(context, NotiUpgradeStopActivity.class);
			}
			
		    icon_id = R.drawable.ef10_firmware_upgrade;
			// With dn_cnt 0, a WIFIControl status of 2 chooses the network-check guide and any
			// other status chooses the server-connection error. A nonzero dn_cnt chooses the
			// user-stopped text.
			if ( dn_cnt == 0 ) {
			    
			    if (WIFIControl.checkStatus(context) == 2) {
			        description = context.getString(R.string.str_sw_net_check_guide);
			    } else {
			        description = context.getString(R.string.str30_svr_con_err);
			    }
				
			} else {
			    
				description = context.getString(R.string.str_sw_ing_user_stop);
			}
		break;
		
		case STATE_NOTI_AGREE:
			// The agree notice is ongoing and opens fragment 1 on tablets, or the main notice
			// activity on other devices.
			icon_id = R.drawable.ef10_upgrade_off; 

			if( StationConfig.isTablet(context) ){
				intent = new Intent(context, APKMainActivity.class);
				intent.putExtra("activeFragment", 1);
			}else{
			    intent = new Intent(context, NotiMainActivity.class);
			}

			
			description = context.getString(R.string.str_appstate_set_update_noti_with_agree);
			nFlag = Notification.FLAG_ONGOING_EVENT;
			break;

		case STATE_NOTI_UPGRADE_NEXT_BOOT:	
		    // Sets the flag and removes any plain upgrade notice before this one replaces it.
		    mIsUpgradeNextBoot = true;
			DelStateNotification(context, STATE_NOTI_UPGRADE);
			
			intent = new Intent(context, NotiUpgradeActivity.class);
			if ( null != args )
				intent.putExtras(args);

			icon_id = R.drawable.ef10_firmware_upgrade;
			// The text and ongoing flag come from the firmware row state: 213 gives the next-boot
			// text, and 211 or 212 gives the in-progress text. A missing row or any other state
			// leaves the text empty and the notice dismissible.
			DBInfo dbinfo = DBControl.GetPkgDBInfo(context, false, StationEnv.getFirmwarePkgName(), null);
			if ( null != dbinfo ) {
				switch ( dbinfo.state ) {
					case 213 :
						description = context.getString(R.string.str_noti_next_boot);
						nFlag = Notification.FLAG_ONGOING_EVENT;
						break;
					case 211 :
					case 212 :					
						description = context.getString(R.string.str_noti_next_boot_process);
						nFlag = Notification.FLAG_ONGOING_EVENT;
						break;
					default :
						break;
				}		
			}
			break;
		default:
			return ;
		}

		Notification.Builder nb = new Notification.Builder(context);
		nb.setSmallIcon(icon_id);
		nb.setContentText(description);
		nb.setTicker(description);
		
		// Big-text style lets the long agree message expand, and a when of 0 is set for it.
		if (id == STATE_NOTI_AGREE ) {
			nb.setStyle(new Notification.BigTextStyle().bigText(description));
			nb.setWhen(0);
		}
		
		if (nFlag != 0) {
			nb.setOngoing(true);
		}		
		
		String title = context.getString(R.string.str_app_name);

		// The state id is the request code, and the current extras replace any held by an
		// existing PendingIntent for an equal intent.
		nb.setContentIntent(PendingIntent
		        .getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT));
		nb.setContentTitle(title);
		
		NotificationManager mNotificationMgr = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

		// Posting again with the same id replaces the earlier notification for that state.
		mNotificationMgr.notify(id, nb.build());
	}
	
	public static void SendToastMsg(Context context, Handler handler, String msg, int time, int next_activity){
		// Each call starts a new StationThread carrying code 500, the message, the display time
		// and the next-activity value, together with the caller's handler.
		StationThreadInfo info = new StationThreadInfo(context, 500, handler);
		info.mInputStr1 = msg;
		info.mInputInt1 = time;
		info.mInputInt2 = next_activity;
		StationThread background = new StationThread(info);
		background.start();
	}
	
	/**
	 * Positive codes map to success texts and negative codes to error texts. Any unlisted code
	 * gets the generic unknown text with the code appended, e.g. -999 gives "<unknown text>( -999
	 * ) ".
	 */
	public static void ErrToastMsg(Context context, Handler handler, int err, int time, int next_activity){
		String msg = null;
		int save_path = 0;
		String memory_info_str = null;

		switch(err){
		    // The backup-success text is prefixed with a storage label. With more than one SD card
		    // and save path 0 it uses the external-memory label; in every other case it uses the
		    // sdcard label. The result has the form "label > success".
		    case 2:
				save_path = StationConfig.GetAppSavePath(context);
				if(APKFileControl.is_muti_sd()>0){
					if(save_path==0){
						memory_info_str = context.getResources().getString(R.string.str_external_memory1);
					}else{				
						memory_info_str = context.getResources().getString(R.string.str_new_menu_save_path_sdcard);
					}
				}else{
					memory_info_str = context.getResources().getString(R.string.str_new_menu_save_path_sdcard);
				}
				msg = context.getString(R.string.str_d_backup_success);
				msg = memory_info_str + " > " + msg;
				break;
			case 3:
				msg = context.getString(R.string.str_app_uninstall_success);
				break;
			case 9: 
				msg = context.getString(R.string.str_d_install_success);
				break;
			 case 10: 		
				msg = context.getString(R.string.str_err_execute_failed); 
 				break;
			
			case -512: 
				msg = context.getString(R.string.str_new_server_no_check);
				break;
			case -102: 
				msg = context.getString(R.string.str_err_SD_NOT_EXIT_ERROR);
				break;
			case -401: 
			case -103:
				msg = context.getString(R.string.str_err_copy_error);
				break;
			case -104: 
				msg = context.getString(R.string.str_err_SD_NOT_EXIT_ERROR);
				break;
			case -402:
				msg = context.getString(R.string.str_err_FS_NOT_ENOUGH_SPACE_ERROR);
				break;
			case -403:
				msg = context.getString(R.string.str_err_FS_NOT_ENOUGH_SPACE_DATA_DN_ERROR);
				break;
			case -404:
				msg = context.getString(R.string.str_err_not_found_failed);
				break;
			case -510: 
				msg = context.getString(R.string.str_al_no_select);
				break;
			case -204:
				msg = context.getString(R.string.str_err_NET_WIFI_DISABLE_ERROR);
				break;
			case -201 :
				msg = context.getString(R.string.str_err_netexception);
				break;
			case -203:
				msg = context.getString(R.string.str_err_NET_PERMISSION_DENIED);
				break;
			case -207:
				msg = context.getString(R.string.str_err_connect_push_server);
				break;
			case -202:
				msg = context.getString(R.string.str_net_disable_err);
				break;
			case -206: 
				msg = context.getString(R.string.str_net_3g_size_err1);
				// The message is built as the first fragment, the firmware size limit formatted by
				// byteSizeToString, then the second fragment, joined by spaces.
				msg += " "+APKFileControl.byteSizeToString(StationConfig.getFirmwareUpdateLimitSize(context));
				msg += " "+context.getString(R.string.str_net_3g_size_err2);
				break;
			case -205:
				msg = context.getString(R.string.str_d_wifi_not_connect);
				break;
			case -506: 
                msg = context.getString(R.string.str_app_uninstall_error);
                break;
			case -514 :
				msg = context.getString(R.string.str_err_re_all_update);
				break;
			case -513 :
				msg = context.getString(R.string.str_new_install_wait);
				break;
                case -509:   
                    msg = context.getString(R.string.str_upgrade_battery_not_enough);
                    break;
                case -602:   
                    msg = context.getString(R.string.str_upgrade_lastest);
                    break;
                case -604:   
                    msg = context.getString(R.string.str_shortcut_not_found);
                    break;
                case -601:
                	msg = context.getString(R.string.str_err_SYSTEM_APP_INSTALL_ERROR);
                	break;
			default:
				msg = context.getString(R.string.str_err_Unknown_ERROR);
				msg += "( "+err+" ) ";
				break;
		}
		SendToastMsg(context, handler, msg, time, next_activity);
	}
	
	/**
	 * Forwards already-built text unchanged.
	 */
	public static void ErrToastMsg(Context context, Handler handler, String err_msg, int time, int next_activity){
		SendToastMsg(context, handler, err_msg, time, next_activity);
	}

	/**
	 * Rebuilds the three progress notifiers from the database rows and restarts work that each
	 * row's state calls for. Returns -1 when the query yields no cursor, after cancelling all
	 * three notifiers' notifications; otherwise returns 0.
	 */
	public static int AutoAppInstall(Context context, StationNotification new_notify, StationNotification firmware_notify, StationNotification ShortCutNotifier){
		// The notifiers are cleared first so their totals reflect only this scan.
		new_notify.ClearItem();
		firmware_notify.ClearItem();
		ShortCutNotifier.ClearItem();
		
		String new_status_title_str = context.getString(R.string.str_progress_title);
		String new_status_desc_str = context.getString(R.string.str_new_inuse_progress_new);
		
		String firmware_status_title_str = context.getString(R.string.str_progress_title);
		String firmware_status_desc_str = context.getString(R.string.str_new_inuse_progress_sw);
		
		String shortcut_status_desc_str = context.getString(R.string.str_new_inuse_progress_shortcut);
		
		// Selects rows whose _is_shortcut is not the literal text 'null', ordered by package name.
		String szSelection = "_is_shortcut != 'null'";
		String sOrder = "_packagename ASC";
		Cursor cursor = DBControl.queryItemCursor(context, szSelection, sOrder);
		
		if (null == cursor) {
			new_notify.mNotificationMgr.cancelAll();
			firmware_notify.mNotificationMgr.cancelAll();
			ShortCutNotifier.mNotificationMgr.cancelAll();

			// The upgrade notice is posted again with dn_cnt 0, which shows no popup, when the SW
			// flag is set and the firmware activity is not running.
			if (StationConfig.GetIsSW(context) == true) {
				sysServiceManager sys_manager = new sysServiceManager(context);
				if (sys_manager != null
						&& !sys_manager
								.isThisClassIsRun("com.almero.app.apkmanager.activity.StationFirmwareActivity")) {
					SetStateNotification(context, STATE_NOTI_UPGRADE, 0);
				}
			}

			return -1;
		}
		
		try {
			// The cursor advances before the row is processed, so the loop condition is already
			// computed for the next pass. A row that yields no DBInfo ends the loop and leaves the
			// later rows unhandled.
			cursor.moveToFirst();
			boolean isAfterLast = cursor.isAfterLast();
			while(!isAfterLast) {
				DBInfo dbinfo = DBControl.getDbInfoFromCursor(cursor);
				if(null == dbinfo) {
					break;
				}
				cursor.moveToNext();
				isAfterLast = cursor.isAfterLast();

				// For the firmware row, states 100 and 101 count as an active download: the row is
				// added to the firmware progress notifier and the upgrade notice is removed. Any
				// other state re-posts the upgrade notice instead.
				if(StationEnv.getFirmwarePkgName().equals(dbinfo.packageName)) {
                    if (dbinfo.state != 100
	                    && dbinfo.state != 101) {
	                    if (StationConfig.GetIsSW(context) == true) {
	                        sysServiceManager sys_manager = new sysServiceManager(context);
	                        if (sys_manager != null &&
	                            !sys_manager.isThisClassIsRun("com.almero.app.apkmanager.activity.StationFirmwareActivity")) {
	                            SetStateNotification(context, STATE_NOTI_UPGRADE, 0);
	                        }
	                    }
	                } else {
	                    firmware_notify.AddItem(STATE_NOTI_FIRMWARE_PROGRESS_ID, firmware_status_title_str,
	                            STATUS_PROGRESS_PKG_FIRMWARE_DN_NAME, firmware_status_desc_str, (int)dbinfo.currentbyte,
	                            (int)dbinfo.pkgSize);
	                    if (StationConfig.GetIsSW(context) == true) {
	                        DelStateNotification(context, STATE_NOTI_UPGRADE);
	                    }
	                }
				}else{
					final String pkg_size_str = Long.toString(dbinfo.pkgSize);
					
					// The remaining rows are dispatched by state. State 100 shows progress only
					// when this process owns the row, matched by pid. State 101 restarts the
					// download when another process owns the row, and shows progress when this
					// process owns it.
					switch(dbinfo.state) {
					case 100:
						if (android.os.Process.myPid() == dbinfo.pid) {
							if(dbinfo.isshortcut){
								ShortCutNotifier.AddItem(STATE_NOTI_SHORTCUT_PROGRESS_ID, dbinfo.appName,
									dbinfo.packageName, shortcut_status_desc_str, (int)dbinfo.currentbyte,
									(int)dbinfo.pkgSize,dbinfo.id, dbinfo.pkgCreateDate);
							} else {
								new_notify.AddItem(STATE_NOTI_NEW_PROGRESS_ID,
									new_status_title_str, STATUS_PROGRESS_PKG_NEW_DN_NAME, new_status_desc_str,
									(int) dbinfo.currentbyte, (int) dbinfo.pkgSize);
							}
						}
						break;
		            case 101 :
		                if (android.os.Process.myPid() != dbinfo.pid) {
		                    StationProtocolControl.downloadPkg(context, false, dbinfo.packageName, dbinfo.versionCode,
		                            pkg_size_str, dbinfo.appName, dbinfo.versionName, dbinfo.savepath);
		                } else {
		                	if(dbinfo.isshortcut){
		                		ShortCutNotifier.AddItem(STATE_NOTI_SHORTCUT_PROGRESS_ID, dbinfo.appName,
									dbinfo.packageName, shortcut_status_desc_str, (int) dbinfo.currentbyte,
									(int) dbinfo.pkgSize, dbinfo.id, dbinfo.pkgCreateDate);
		                	} else {
		                		new_notify.AddItem(STATE_NOTI_NEW_PROGRESS_ID, new_status_title_str,
			                            STATUS_PROGRESS_PKG_NEW_DN_NAME, new_status_desc_str, (int) dbinfo.currentbyte,
			                            (int) dbinfo.pkgSize);
		                	}
		                }
		                break;
		            // Shows progress and then requests installation, whichever process owns the
		            // row.
		            case 110:
		        		if(dbinfo.isshortcut){
		        			ShortCutNotifier.AddItem(STATE_NOTI_SHORTCUT_PROGRESS_ID, dbinfo.appName,
		        				dbinfo.packageName, shortcut_status_desc_str, (int) dbinfo.currentbyte,
		        				(int) dbinfo.pkgSize, dbinfo.id, dbinfo.pkgCreateDate);
		        		} else {
		        			new_notify.AddItem(STATE_NOTI_NEW_PROGRESS_ID, new_status_title_str,
		                            STATUS_PROGRESS_PKG_NEW_DN_NAME, new_status_desc_str, (int) dbinfo.currentbyte,
		                            (int) dbinfo.pkgSize);
		        		}
		        		StationProtocolControl.installPkg(context, dbinfo.packageName, dbinfo.versionCode);
		        		
		                break;
		            case 300:
            		// Asks the package service to install only when no thread named "InstallThread
            		// Service" is running.
            		if (!StationEnv.isRunThread("InstallThread Service")) {
    					StationBroadCast.startPkgService(context,
    						200,
                            dbinfo.packageName,
                            dbinfo.versionCode,
                            300);
    				    DebugPrint.println("Install Request");
                    }
					break;
		            case 301:
		                // The install is issued only for rows owned by another process.
		                if(android.os.Process.myPid() != dbinfo.pid){
		                    StationProtocolControl.installPkg(context, dbinfo.packageName, dbinfo.versionCode);
		                }
		                break;
		            case 302:
		                // The delete runs for rows owned by another process, and separately for
		                // any shortcut row.
		                if(android.os.Process.myPid() != dbinfo.pid){
		                    StationProtocolControl.deletePkg(context, dbinfo.packageName, dbinfo.versionCode);
		                }
		                if(dbinfo.isshortcut){
		                	StationProtocolControl.deletePkg(context, dbinfo.packageName, dbinfo.versionCode);
		                }
		                break;
		            case 310:
		                // States 310, 400 and 401 always request deletion.
		                StationProtocolControl.deletePkg(context, dbinfo.packageName, dbinfo.versionCode);
		                break;
					case 400:
						StationProtocolControl.deletePkg(context, dbinfo.packageName, dbinfo.versionCode);
						break;
					case 401:
						StationProtocolControl.deletePkg(context, dbinfo.packageName, dbinfo.versionCode);
						break;
		            default:
		                break;
					}
				}
			}
		}finally{
		    // The cursor is closed even if a notifier or protocol call throws.
		    cursor.close();
		}
		
		// An empty new-download or firmware notifier has its notification cancelled. The shortcut
		// notifier is only refreshed when it is non-empty and is never cancelled here.
		if(new_notify.getTotalSize()<=0){
		    DelStateNotification(context, STATE_NOTI_NEW_PROGRESS_ID);
		}else{
		    new_notify.updateNotification();
		}
		
		if(firmware_notify.getTotalSize()<=0){
		    DelStateNotification(context, STATE_NOTI_FIRMWARE_PROGRESS_ID);
		}else{
		    firmware_notify.updateNotification();
		}
		
		if(ShortCutNotifier.getTotalSize()>0){
			ShortCutNotifier.updateNotification();				
		}
		
		return 0;
	}

	/**
	 * Replaces any open dialog with a colored message dialog showing the given title, the message
	 * and one OK button; touching outside the dialog cancels it.
	 */
	public static void ErrDialogMsgCustom(Context mContext, String title, String msg) {
		
		if( mUiDialog != null ) {
			mUiDialog.dissmiss();
			mUiDialog = null;
		}
		
		mUiDialog = new stationUiDialog(mContext);

			
		String ok_str = mContext.getString(R.string.str_btn_ok);

		mUiDialog.makeColorMsgAlertDialog(null, title, null, msg, null, ok_str, null,null, null);
		
		mUiDialog.setCanceledOnTouchOutside(true);
		mUiDialog.show();
		
	}
	
	/**
	 * -509 maps to the battery text, and -402 and -403 map to the low-space text. Every other code
	 * shows the unknown-error text with the code appended, all under the same disabled-update
	 * title.
	 */
	public static void ErrDialogMsg(Context mContext, int id) {
		if( mUiDialog != null ) {
			mUiDialog.dissmiss();
			mUiDialog = null;
		}
		String msg = null;
		String title = null;

		switch(id) {
			case -509 : 		
				title = mContext.getString(R.string.str_err_sw_disable_title);
				msg = mContext.getString(R.string.str_upgrade_battery_not_enough);
				break;
	        case -403 :    
	        case -402 :    
	            title = mContext.getString(R.string.str_err_sw_disable_title);
	            msg = mContext.getString(R.string.str_err_not_enough_space);
	            break;
	        default:
	            title = mContext.getString(R.string.str_err_sw_disable_title);
	            msg = mContext.getString(R.string.str_err_Unknown_ERROR);
	            msg += "( "+id+" ) ";
	            break;
		}

		// The dialog is created only after any previous one has been dismissed and the reference
		// reset above.
		mUiDialog = new stationUiDialog(mContext);
		String ok_str = mContext.getString(R.string.str_btn_ok);

		mUiDialog.makeColorMsgAlertDialog(null, title, null, msg, null, ok_str, null,null, null);

		mUiDialog.setCanceledOnTouchOutside(true);
		mUiDialog.show();
	}
}
