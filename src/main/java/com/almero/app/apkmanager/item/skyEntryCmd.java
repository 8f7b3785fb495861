/*
 * Shared integer constants with no behaviour. Command codes are grouped by range: 100s for list
 * and menu screens, 1000s for actions on one app, 2000s for download actions, 200s and 210s for
 * protocol and detail lists, and 2100s for SD card, server and bulk tasks. Separate small code
 * sets follow for popup kinds, save-path slots, list-button states and dialog layouts. Callers
 * compare an incoming int against these values, so each command value must stay distinct from
 * every other command value.
 */
package com.almero.app.apkmanager.item;

public class skyEntryCmd {
	/*----------------------------------------------------
		Service Command Define 
		----------------------------------------------------*/
	public static final int CMD_INSTALL_APP_LIST 		= 100;
	public static final int CMD_SERVER_APP_LIST 		= 101;
	public static final int CMD_DOWNLOAD_APP_LIST 		= 102;
	public static final int CMD_SDCARD_APP_LIST 		= 103;
	public static final int CMD_SEARCH_MENU 			= 104;
	public static final int CMD_SETUP_VIEW_MENU 		= 105;
	public static final int CMD_SETUP_MENU 				= 106;
	public static final int CMD_DELETED_PRELOAD_LIST 	= 107;
	public static final int CMD_INSTALLED_PRELOAD_LIST	= 108;
	
	/**
	 * This range starts at 1000 so it cannot collide with the 100-level list and menu codes.
	 */
	public static final int CMD_UNINSTALL_APP 			= 1000;
	public static final int CMD_INSTALL_BACKUP 			= 1001;
	public static final int CMD_UPDATE_DL_APP 			= 1002;
	public static final int CMD_UPDATE_INSTALL_APP 		= 1003;
	public static final int CMD_UPDATE_CANCEL_APP 		= 1004;
	
	public static final int CMD_DOWNLOAD_START 			= 2000;
	public static final int CMD_DOWNLOAD_CANCEL 		= 2001;
	public static final int CMD_DOWNLOAD_BACKUP 		= 2002;
	public static final int CMD_DOWNLOAD_INSTALL 		= 2003;
	public static final int CMD_DOWNLOAD_DELETE 		= 2004;
	
	public static final int CMD_COMMON_NOTI_SELF_UPDATE = 3000;

	public static final int CMD_INSTALL_DETAIL_APP_LIST = 210;
	public static final int CMD_SERVER_DETAIL_APP_LIST = 211;
	public static final int CMD_SDCARD_DETAIL_APP_LIST = 212;
	public static final int CMD_DOWNLOAD_DETAIL_APP_LIST = 213;
	
	/**
	 * These share the 200s with the detail-list codes at 210 to 213; new codes here must not reach
	 * 210.
	 */
	public static final int CMD_PROTOCOL_MANGER_LIST = 200;
	public static final int CMD_PROTOCOL_ANDROIAN_LIST = 201;
	public static final int CMD_PROTOCOL_UPDATEANDNEW_LIST = 202;
	
	
	/**
	 * The value 2011 falls between the download codes (2000 to 2004) and the SD card codes (2100
	 * and up), so it collides with neither.
	 */
	public static final int CMD_PROTOCOL_UPDATEANDNEW_LIST_SELECT = 2011;
	
	//apk file install 한다.
	public static final int CMD_INSTALL_APP_FROM_SD = 2100;
	
	public static final int CMD_DELETE_APP_FROM_SD = 2101;

	public static final int CMD_GET_SERVER_NOTI = 2102;
	public static final int CMD_GET_UPDATE_CHECK = 2103;
	
	public static final int CMD_GET_ICON_FROM_SERVER = 2104;
	public static final int CMD_GET_RUN_CHECK = 2105;
	public static final int CMD_UPDATE_ALL_APK = 2106;
	
	//sd 백업 폴더의 모든 파일 삭제 
	public static final int CMD_DELETE_ALL_SD_BACKUP_APK = 2107;
	
	//db의 모든 apk 정보를 삭제한다. 
	public static final int CMD_DELETE_ALL_DB_APK = 2108;
	public static final int CMD_UI_DIALOG_SHOW = 2109;
	
	/**
	 * The value 301 sits alone in the 300s, clear of every other command range.
	 */
	public static final int CMD_BACKUP_SYSTEM = 301;
	
	
	public static final int POPUP_LIST_RADIO_DLG = 1;
	public static final int POPUP_BACKUP_LIST_RADIO_DLG =2;
	
	
	/**
	 * -1 means no slot has been chosen, so any code that uses these values as an index must test
	 * for it first; 0 and 1 select the two slots.
	 */
	public static final int SAVEPATH_NONE_SELECTED 	= -1;
	public static final int SAVEPATH_SD1 			= 0;
	public static final int SAVEPATH_SD2 			= 1;

	/**
	 * States 100 to 104 reuse the numbers of CMD_INSTALL_APP_LIST through CMD_SEARCH_MENU, so a
	 * button state and a command must never be tested in the same switch or comparison.
	 */
	public static final int BUTTON_STATE_INIT 					=0;
	public static final int BUTTON_STATE_INSTAL 				=100;
	public static final int BUTTON_STATE_DOWNLOADING 			=101;
	public static final int BUTTON_STATE_CANCEL 				=102;
	public static final int BUTTON_STATE_CONTINUE 				=103;
	public static final int BUTTON_STATE_DOWNLOAD_NOT_COMPLETE 	=104;
	public static final int BUTTON_STATE_UNKNOWN 				=-100;
	
	public static final int DIALOG_TYPE_IS_DEFAULT				=0;
	public static final int DIALOG_TYPE_TWO_BUTTON				=1;
	public static final int DIALOG_TYPE_THREE_BUTTON			=2;
}
