/*
 * Keeps the app's shared constants and reads and writes its persisted settings. Almost every
 * accessor opens the private SharedPreferences file named by CONFIG_FILE. A getter reads one key
 * and returns a fixed default when nothing is stored; a setter writes one key and commits it with
 * apply(). All settings therefore live in one file shared by every caller in the process.
 * Software-notification values are normalized on both write and read while DOWN_NOTI_ONLY holds. A
 * separate group keeps the auto-upgrade mode in a text file on external storage:
 * setAutoUpgradeValue writes or deletes it and leaves it read-only, and getAutoUpgradeValue and
 * getAutoUpgradeResultStr read it back.
 */
package com.almero.app.apkmanager;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Calendar;

/**
 * Holds only static members. Its non-final static fields are shared across the whole process, are
 * never saved, and go back to their initial values when the process restarts.
 */
public final class StationConfig {

	/**
	 * Every accessor passes this name to getSharedPreferences, so all settings share one
	 * XML-backed file. Renaming it makes the app start from an empty file, and every getter then
	 * falls back to its default.
	 */
	public static final String CONFIG_FILE = "station_810.pref";
		
	public static final boolean BLOAD_CONFIGURATION_AYSNC = false;

	/**
	 * Screen indices run from 0 to 5. The *_FRAGMENT_TAG strings below cover only the first five;
	 * EASY_SETUP has no tag in this class.
	 */
	public static final int FRAMGMENT_ACTION_VIEW_INFO = 0;
	public static final int FRAMGMENT_ACTION_VIEW_NEW = 1;
	public static final int FRAMGMENT_ACTION_VIEW_UPSOFT = 2;
	public static final int FRAMGMENT_ACTION_VIEW_MANAGER = 3;
	public static final int FRAMGMENT_ACTION_VIEW_SETUP = 4;
    public static final int FRAMGMENT_ACTION_VIEW_EASY_SETUP = 5;

	public static final String ACTIVE_FRAGMENT = "activeFragment";
	public static final String INFO_FRAGMENT_TAG = "INFO_FRAG";
	public static final String NEWAPP_FRAGMENT_TAG = "NEWAPP_FRAG";
	public static final String UPGRADE_FRAGMENT_TAG = "UPGRADE_FRAG";
	public static final String MANAGER_FRAGMENT_TAG = "MANAGER_FRAG";
	public static final String SETUP_FRAGMENT_TAG = "SETUP_FRAG";

	public static final boolean bSoftLink = true;
	
	/**
	 * The L suffix keeps each product in long arithmetic. 0x00100000 is 1,048,576, so this value
	 * is 20,971,520; the next two are 31,457,280 and 104,857,600.
	 */
	public static final long MAX_3GNET_KT_PERMITTED_SIZE = (0x00100000L * 20L);
	public static final long MAX_3GNET_PERMITTED_SIZE = (0x00100000L * 30L);
	public static final long MAX_3GNET_PERMITTED_FIRMWARE_SIZE_SKT = (0x00100000L * 100L);
	/**
	 * 0x40000000 is 1,073,741,824, and doubling it gives 2,147,483,648. That is one past
	 * Integer.MAX_VALUE, so it would wrap negative without the long suffix. The no-limit value
	 * multiplies by five more, giving 10,737,418,240.
	 */
	public static final long MAX_3GNET_TEST_MAX_SIZE = (0x40000000L * 2L);
	public static final long NO_LIMIT_MAX_3GNET_SIZE = (0x40000000L * 2L * 5L);
	
	public static final boolean USE_ENTRY_ONESHOT = true;
	/**
	 * Not final, so it can be changed at run time. The change is process-wide, is not persisted,
	 * and reverts to true on the next process start.
	 */
	public static boolean USE_APPVIEW = true;
	public static final boolean USE_UPDATE_RESERVE_COUNT = false;
	public static final boolean UNUSE_PAM_SERVER = false;
	
	/**
	 * Both values are for the NOTI_ON key. GetUpdateNoti returns UPDATE_NOTI_ON when nothing was
	 * stored.
	 */
	public static final boolean UPDATE_NOTI_OFF = false;
	public static final boolean UPDATE_NOTI_ON = true;
	
	// push notification
	public static final int APP_NOTI_OFF 		= 0x0;
	public static final int APP_NOTI_ON			= 0x1;
	/**
	 * These are the values for the SW_NOTI_STATUS key. While DOWN_NOTI_ONLY is true, SetSWNoti and
	 * GetSWNoti both turn SW_NOTI_ON into SW_NOTI_DOWN, so 1 is never returned while the flag
	 * holds.
	 */
	public static final int SW_NOTI_OFF      = 0x0;
    public static final int SW_NOTI_ON          = 0x1;
    public static final int SW_NOTI_DOWN         = 0x2;
    
	/**
	 * The two save-path getters default differently: GetSavePath to SAVE_PATH_TO_AUTO (2) and
	 * GetAppSavePath to SAVE_PATH_TO_NAND (0). An unset state therefore means different places for
	 * the two keys.
	 */
	public static final int SAVE_PATH_TO_NAND = 0x0;
	public static final int SAVE_PATH_TO_SD = 0x1;
	public static final int SAVE_PATH_TO_AUTO = 0x2; // auto select sd or nand

	/**
	 * SetUpgradeReserveCount and GetUpgradeReserveCount store and return any int without comparing
	 * it to this limit. Any check against it happens in the caller.
	 */
	public static final int LIMIT_UPGRADE_RESERVE_COUNT = 0x5;

	/**
	 * These key strings are what is actually written to the file, and the stored text can differ
	 * from the constant's name: NET_SET_SET is stored as NET_USE_METHOD, and AUTO_UPGRADE as
	 * AUTO_UPGRADE_ENABLE. Changing a string leaves existing data under the old key, unread, so
	 * the getter returns its default.
	 */
	private static final String AUTO_UPGRADE_NEXT = "AUTO_UPGRADE_NEXT";

	// security
	public static final int DATA_ENCRYPION = 0x01;
	
	public static final int DATA_ZIP = 0x02;
	
	/**
	 * 3 equals DATA_ENCRYPION | DATA_ZIP, but DATA_ENCRYPION_ZIP is 4 rather than a bit
	 * combination. These values therefore work as distinct codes, not as flags.
	 */
	public static final int DATA_ZIP_ENCRYPION = 0x03;

	public static final int DATA_ENCRYPION_ZIP = 0x04;
	
	public static final int DATA_NO_PRCOESS = 0x0;

	/**
	 * getEncryptionDataType returns this value, which is 3.
	 */
	public static final int DEFAULT_ENCRYPTION_TYPE = DATA_ZIP_ENCRYPION;
	
	public static final String IV_VALUE = "1m88sj3j8s7sk23k";
	
	public static final boolean USE_CLIENT_PERMONACE_UP = false;
	
	public static final int USE_TEMP_USER_AGREE_SKIP = 0x3;
	public final static boolean STATION_USE_OFF = false;
	
	// shared pref key names
	private static final String APP_NOTI_STATUS = "APP_NOTI_STATUS";
	private static final String SW_NOTI_STATUS = "SW_NOTI_STATUS";
	private static final String APP_BACKUP_PATH = "APP_BACKUP_PATH";
	private static final String NOTI_INFORM_PERIOD = "NOTI_INFORM_PERIOD";
	private static final String C2DM_REG_DATE = "C2DM_REG_DATE";
	private static final String NOTI_LAST_TIME = "NOTI_LAST_TIME";
	private static final String AUTO_UPGRADE_LAST_TIME = "AUTO_UPGRADE_LAST_TIME";
	private static final String SERVER_MSG_DISABLE_DAY = "SERVER_MSG_DISABLE_DAY";
	private static final String APP_ALERT_MSG_DISABLE = "APP_ALERT_MSG_DISABLE";
	
	private static final String AUTO_UPGRADE = "AUTO_UPGRADE_ENABLE";
	private static final String NOTI_ON = "NOTI_ON_ENABLE";
	/**
	 * Stored under NET_USE_METHOD. GetNetUse defaults it to 0, while the separate
	 * NET_USE_METHOD_SKT key read by GetNetUse_SKT defaults to 1.
	 */
	private static final String NET_SET_SET = "NET_USE_METHOD";
	/**
	 * Despite its name, this key is written by SetAutoStart and read by GetAutoStart.
	 */
	private static final String STATION_INSTALLING = "STATION_INSTALLING";
	private static final String BOOT_STEP = "BOOT_STEP";
	
	private static final String NET_SET_SET_SKT = "NET_USE_METHOD_SKT";
	private static final String STATION_SW_ALARM_REG = "STATION_SW_ALARM_REG";
	private static final String DOWNLOAD_TMP_SAVE_PATH = "DOWNLOAD_TMP_SAVE_PATH";
	private static final String SW_HIDDEN_VER = "SW_VERSION_NAME";
	private static final String PRIVACY_AGREE = "PRIVACY_AGREE";
	private static final String CHARGE_LIMIT_SIZE = "CHARGE_LIMIT_SIZE";

	private static final String CERTUS_PRIVACY_AGREE = "CERTUS_PRIVACY_AGREE";
	private static final String CERTUS_RECV_C2DM = "CERTUS_RECV_C2DM";
	private static final String CERTUS_NOTI_FLAG = "CERTUS_NOTI_FLAG";
	
	private static final String VEGA_ID_STRING = "VEGA_ID_STRING";
	
	// station - auto update
	private static final String AUTO_UPGRADE_PERIOD = "AUTO_UPGRADE_PERIOD";
	
	// station - notification
	private static final String NOTI_PERIOD = "NOTI_PERIOD";
	
	private static final String FIRST_START_TIME = "FIRST_START_TIME";

    private static final String KEY_ENCRYPT_SD_STATE = "KEY_ENCRYPT_SDDATA";
    
    private static final String FIRST_BOOT_FLAG = "FIRST_BOOT_FLAG";
    private static final String FIRST_CONNECT_FLAG = "STATION_FIRST_CONNECT_FLAG";
    
    private static final String AIRLOG_FLAG = "AIRLOG_FLAG";
    private static final String AIRLOG_REG_DATE = "AIRLOG_REG_DATE";
    private static final String AIRLOG_VER = "AIRLOG_VER";
    private static final String AIRLOG_DELETE = "AIRLOG_DELETE";
    private static final String AIRLOG_PUSH_ON = "AIRLOG_PUSH_ON";
    
    private static final String GOOGLE_POPUP_FLAG = "GOOGLE_POPUP_FLAG";
    
    private static final String IS_SW_VER_FLAG = "IS_SW_VER_FLAG";
    
    private static final String IS_NON_BILLING_FLAG = "IS_NON_BILLING_FLAG";
    private static final String NO_LIMIT_UPGRADE_FLAG = "NO_LIMIT_UPGRADE_FLAG";
    
    private static final String PAM_SERVER_VER = "PAM_VER";
    private static final String KEY_MULTI_SD_STATE = "KEY_MULTI_SD";
    public static final String SIM_NETWORK_OPERATOR_SKT = "SKTelecom";
    private static final String SW_SERIAL_NUMBER = "SERIAL_NUMBER";
    private static final String CHARGE_FIRMWARE_LIMIT_SIZE = "CHARGE_FIRMWARE_LIMIT_SIZE";

    // ranking
    private static final String RANKING_DATE = "RANKING_DATE";
    private static final String RANKING_ENABLE = "RANKING_ENABLE";
    
    // carrier
    public static final String CARRIER_IS_UNKNOWN = "unknown";
    public static final String CARRIER_IS_SKT = "SKT-KOR";
    public static final String CARRIER_IS_KT = "KT-KOR";
    public static final String CARRIER_IS_LG_UPLUS = "LG U+";    
    /**
     * The stored key text is KYE_VERIFY_SET, spelled exactly as written. Both SetVerifySet and
     * getVerifySet use it.
     */
    private static final String APK_CONFIG_VERIFY_SET = "KYE_VERIFY_SET";
    private static final String APK_CARRIER_INFO = "KEY_APK_CARRIER_INFO";
    
    // SW upgrade firmware info
    private static final String APK_FIRMWARE_FROM_VER = "SW_FROM_VER";
    private static final String APK_FIRMWARE_TO_VER = "SW_TO_VER";
    private static final String APK_FIRMWARE_UPGRADE_REPORT = "SW_UPGRADE_REPORT_ENABLE";
    private static final String APK_FIRMWARE_UPGRADE_READY = "SW_UPGRADE_FILE_READY";
    private static final String APK_FIRMWARE_UPGRADE_NEXTBOOT_REPORT = "SW_UPGRADE_NEXTBOOT_REPORT_ENABLE";
    private static final String APK_FIRMWARE_UPGRADE_RESERVE_COUNT = "SW_UPGRADE_RESERVE_COUNT";
    private static final String APK_FIRMWARE_REPORT_POP_UP = "APK_FIRMWARE_REPORT_POP_UP";

    public static final int IS_MOBILE_NET_DISABLE = 0;
    // menu
    public static final int MENU_SORT = 0x1;
    public static final int MENU_SAVE = 0x2;
    public static final int MENU_DELETE = 0x3;
    public static final int MENU_SEARCH = 0x4;
    public static final int MENU_MEMORY_INFO = 0x5;

    public static final int MENU_SHOW_APP_DL_ONLY = 0x6;
    public static final int MENU_DOWN_ALL_APP = 0x7;
    public static final int MENU_CLEAR_DATA = 0x8;
    public static final int MENU_INSTALL_ALL_APP = 0x9;
    public static final int MENU_BACK_UP_APP = 0xA;
    
    public static final int MENU_SUB_SELECT_ALL = 0xC9;
    public static final int MENU_SUB_SELECT_CANCEL = 0xCA;
    public static final int MENU_SHOW_ALL_BUTTON = 0xCB;
    public static final int MENU_ENTRY_INIT = 0x12D;
    /**
     * setAutoUpgradeValue takes the modes 10, 11 and 12. The first two become the leading number
     * of each auto_up.dat record, which getAutoUpgradeValue reads back. Note that 10 is also the
     * value of MENU_BACK_UP_APP.
     */
    public static final int AUTO_UPGRADE_ONETIME = 0xA;
    public static final int AUTO_UPGRADE_ALL = 0xB;
    public static final int AUTO_UPGRADE_STOP = 0xC;
    
    public static final boolean USE_MANAGER_MARKET_INFO = false;
    public static final boolean USE_OTEHR_LOADING_DLG = true;
    public static final boolean USE_OLD_USER_CONFIRM = false;
    public static final boolean USE_ACTION_MD5_VALIDATION = false;
    /**
     * A mutable process-wide flag that is not persisted; it starts false on every process start.
     */
    public static boolean firstBoot_userAgree_popup_feature = false;
    
    // common.
    public static final int DEFAULT_QVGA_LCD_WIDTH = 320;
    public static final int HVGA_NAME_TEXTVIEW_WIDTH = 157;
    public static final int QVGA_WIDE_BUTTON_WIDTH = 268;
    public static final int QVGA_BUTTON_WIDTH = 128;
    public static final int DEFAULT_QVGA_TITLE_HEIGHT = 38;
    public static final int DEFAULT_QVGA_LCD_HEIGHT = 400;
    public static final int DEFAULT_WVGA_LCD_WIDTH = 480;
    public static final int MEDIUM_DENSITY_NAME_TEXTVIEW_WIDTH = 320;
    public static final int DEFAULT_WIDE_BUTTON_WIDTH = 420;
    
    public static final int DEFAULT_LOW_LCD_DPI = 120;
    public static final int DEFAULT_MEDIUM_LCD_DPI = 160;
    public static final int DEFAULT_HIGH_LCD_DPI = 240;
    public static final int DEFALUT_NAME_TEXTVIEW_WIDTH = 220;
    public static final int DEFALUT_LCD_MEDIUMDENSITY_WIDTH = 426;
    public static final int DEFAULT_FHD_WIDTH = 1080;
    public static final int DEFAULT_ICS_LCD_WIDTH = 720;
//------------------------------------------------------------------
// Log filter
//------------------------------------------------------------------
    public static final boolean PROFILE = false;
    public static final boolean LOGV = false;    // verbose
    public static final boolean DEBUG = false;   // debug log filter
    public static final boolean RELEASE = false;   // debug log filter
    public static final boolean LOGD = false;    // normal log filter    
    public static final boolean LOGD_DB = false;  // DB or life-Cycle log filter
    
    public static final boolean LOG_APK_MAIN_ENTRY = false;
    public static final boolean LOG_CARRIER_OPERATOR = false;
    public static final boolean LOG_UI_DIALOG = false;
    public static final boolean LOG_CMP_RULE = false;
    public static final boolean LOG_XML_CMD = false;
    
    public static final boolean LOG_DATA_PARSER = false;
    public static final boolean LOG_UI_ADAPTER_CMD = false;
    public static final boolean LOG_LIFECYCLE_ACTIVITY = false;
    public static final boolean LOG_APK_MAIN_ACTIVITY = false;
    public static final boolean LOG_SETTING_ACTIVITY = false;
    public static final boolean LOG_HOLD_SERVICE = false;
    public static final boolean LOG_STAION_UI_UTIL = false;
    public static final boolean LOG_FIRMWARE_UPDATE = false;
    public static final boolean LOG_DATA_CONNECTION = false;
    public static final boolean LOG_NET_SOCKET = false;
    public static final boolean LOG_NET_PSSERVICE = false;
    public static final boolean LOG_DMS_COMMAND_SERVICE = false;
    public static final boolean LOG_DMS_COMMAND = false;
    public static final boolean LOG_SYS_MANAGER = false;
    public static final boolean LOG_SYS_PACKMANAGER = false;
    public static final boolean LOG_UNLOCK_HOLD = false;
    public static final boolean LOG_DMS_TASK = false;
    public static final boolean LOG_SYS_OPMENU = false;
    public static final boolean LOG_FILE = false;    
    public static final boolean LOG_NEXTBOOT_PROCESS = false;
    public static final boolean LOG_WIPE_DATA = false;
    public static final boolean LOG_UI_HELPLINE = false;
    public static final boolean LOG_SET_HOLD = false;
    public static final boolean LOG_RECEVER = false;
    public static final boolean LOG_NET_HTTP = false;
    public static final boolean LOG_DOWNLOAD_THREAD = false;

	public static final boolean DEFAULT_UPDATE_NOTI_SET_DISP = false;
    
	/**
	 * Not final. While it is true, SetSWNoti and GetSWNoti map SW_NOTI_ON to SW_NOTI_DOWN; setting
	 * it false lets 1 be stored and returned.
	 */
	public static boolean DOWN_NOTI_ONLY = true;
	/**
	 * A mutable package-name string. Assigning to it lasts only for the process lifetime.
	 */
	public static String STATION_FIRMWARE_PACKAGE = "com.almero.firmware.bin";
	
    /**
     * Like every setter here, this commits with apply(). That updates the in-memory copy at once
     * and writes to disk in the background, so a getter called next in the same process already
     * sees the value. A process killed before the disk write can still lose it.
     */
    public static void SetAppNoti(Context ct, int noti_num){
        SharedPreferences prefs = ct.getSharedPreferences(CONFIG_FILE, Activity.MODE_PRIVATE);
        Editor ed = prefs.edit();
        ed.putInt(APP_NOTI_STATUS, noti_num);
        ed.apply();
    }
    /**
     * Defaults to APP_NOTI_ON, so app notifications count as on until APP_NOTI_OFF is stored.
     */
    public static int GetAppNoti(Context ct){
        SharedPreferences prefs = ct.getSharedPreferences(CONFIG_FILE, Activity.MODE_PRIVATE);
        int ret = prefs.getInt(APP_NOTI_STATUS,APP_NOTI_ON);
        return ret;
    }
    /**
     * With DOWN_NOTI_ONLY true, SetSWNoti(ct, 1) stores 2, while 0 and 2 are stored as given.
     * Values outside 0 to 2 are not rejected.
     */
    public static void SetSWNoti(Context ct, int noti_num){
        SharedPreferences prefs = ct.getSharedPreferences(CONFIG_FILE, Activity.MODE_PRIVATE);
        Editor ed = prefs.edit();
        if (DOWN_NOTI_ONLY && noti_num == SW_NOTI_ON)
            noti_num = SW_NOTI_DOWN;             
        ed.putInt(SW_NOTI_STATUS, noti_num);
        ed.apply();
    }
    
    /**
     * Normalizes on read as well. A 1 stored while DOWN_NOTI_ONLY was false comes back as 2, and
     * SetSWNoti rewrites the key so later reads need no repair. With nothing stored the result is
     * SW_NOTI_DOWN.
     */
    public static int GetSWNoti(Context ct){
        SharedPreferences prefs = ct.getSharedPreferences(CONFIG_FILE, Activity.MODE_PRIVATE);
        int noti_value = prefs.getInt(SW_NOTI_STATUS, SW_NOTI_DOWN);
        if (DOWN_NOTI_ONLY && noti_value == SW_NOTI_ON) {
            noti_value = SW_NOTI_DOWN;
            SetSWNoti(ct, noti_value);
        }        
        return noti_value;  
    }

    /**
     * The report, ready, next-boot and pop-up flags are four independent booleans. Only the pop-up
     * flag defaults to true; the other three default to false.
     */
    public static void SetFirmWareUpgradReport (Context ct, boolean mfromReport){
        SharedPreferences prefs = ct.getSharedPreferences(CONFIG_FILE, Activity.MODE_PRIVATE);
        Editor ed = prefs.edit();
        ed.putBoolean(APK_FIRMWARE_UPGRADE_REPORT, mfromReport);
        ed.apply();
    }
    
    public static boolean GetFirmWareUpgradReport(Context ct){
        SharedPreferences prefs = ct.getSharedPreferences(CONFIG_FILE, Activity.MODE_PRIVATE);
        boolean ret = prefs.getBoolean(APK_FIRMWARE_UPGRADE_REPORT, false);    
        return ret;
    }
    public static void SetFirmWareUpgradReady (Context ct, boolean mfromReport){
        SharedPreferences prefs = ct.getSharedPreferences(CONFIG_FILE, Activity.MODE_PRIVATE);
        Editor ed = prefs.edit();
        ed.putBoolean(APK_FIRMWARE_UPGRADE_READY, mfromReport);
        ed.apply();
    }
    public static boolean GetFirmWareUpgradReady(Context ct){
        SharedPreferences prefs = ct.getSharedPreferences(CONFIG_FILE, Activity.MODE_PRIVATE);
        boolean ret = prefs.getBoolean(APK_FIRMWARE_UPGRADE_READY, false);    
        return ret;
    }
    public static void SetUpgradeReportPopUp (Context ct, boolean mfromPopup){
        SharedPreferences prefs = ct.getSharedPreferences(CONFIG_FILE, Activity.MODE_PRIVATE);
        Editor ed = prefs.edit();
        ed.putBoolean(APK_FIRMWARE_REPORT_POP_UP, mfromPopup);
        ed.apply();
    }
    /**
     * Defaults to true, so the report pop-up counts as wanted until false is stored.
     */
    public static boolean GetUpgradeReportPopUp(Context ct){
        SharedPreferences prefs = ct.getSharedPreferences(CONFIG_FILE, Activity.MODE_PRIVATE);
        boolean ret = prefs.getBoolean(APK_FIRMWARE_REPORT_POP_UP, true);    
        return ret;
    }
    
    public static void SetUpgradeNextBootReport (Context ct, boolean met){
        SharedPreferences prefs = ct.getSharedPreferences(CONFIG_FILE, Activity.MODE_PRIVATE);
        Editor ed = prefs.edit();
        ed.putBoolean(APK_FIRMWARE_UPGRADE_NEXTBOOT_REPORT, met);
        ed.apply();
    }
    
    public static boolean GetUpgradeNextBootReport(Context ct){
        SharedPreferences prefs = ct.getSharedPreferences(CONFIG_FILE, Activity.MODE_PRIVATE);
        boolean ret = prefs.getBoolean(APK_FIRMWARE_UPGRADE_NEXTBOOT_REPORT, false);    
        return ret;
    }
    
    /**
     * Stores any int. GetUpgradeReserveCount returns 0 when nothing is stored.
     */
    public static void SetUpgradeReserveCount (Context ct, int mcount){
        SharedPreferences prefs = ct.getSharedPreferences(CONFIG_FILE, Activity.MODE_PRIVATE);
        Editor ed = prefs.edit();
        ed.putInt(APK_FIRMWARE_UPGRADE_RESERVE_COUNT, mcount);
        ed.apply();
    }
    
    public static int GetUpgradeReserveCount(Context ct){
        SharedPreferences prefs = ct.getSharedPreferences(CONFIG_FILE, Activity.MODE_PRIVATE);
        int ret = prefs.getInt(APK_FIRMWARE_UPGRADE_RESERVE_COUNT, 0x0);    
        return ret;
    }
    
    /**
     * The from and to versions are stored exactly as given. Passing null to putString removes the
     * key, after which the getter returns null again.
     */
    public static void SetFirmWareUpgradFromVer (Context ct, String strFrom){
        SharedPreferences prefs = ct.getSharedPreferences(CONFIG_FILE, Activity.MODE_PRIVATE);
        Editor ed = prefs.edit();
        ed.putString(APK_FIRMWARE_FROM_VER, strFrom);
        ed.apply();
    }
    
    /**
     * Returns null when no version was stored, so callers must handle null.
     */
    public static String GetFirmWareUpgradFromVer(Context ct){
        SharedPreferences prefs = ct.getSharedPreferences(CONFIG_FILE, Activity.MODE_PRIVATE);
        String filters = prefs.getString(APK_FIRMWARE_FROM_VER,null);
        return filters;
    }
    
    public static void SetFirmWareUpgradToVer (Context ct, String strTo){
        SharedPreferences prefs = ct.getSharedPreferences(CONFIG_FILE, Activity.MODE_PRIVATE);
        Editor ed = prefs.edit();
        ed.putString(APK_FIRMWARE_TO_VER, strTo);
        ed.apply();
    }
    
    public static String GetFirmWareUpgradToVer(Context ct){
        SharedPreferences prefs = ct.getSharedPreferences(CONFIG_FILE, Activity.MODE_PRIVATE);
        String filters = prefs.getString(APK_FIRMWARE_TO_VER,null);
        return filters;
    }
    
    /**
     * Stores the int unchecked. With nothing stored, GetSavePath returns SAVE_PATH_TO_AUTO, which
     * is 2.
     */
    public static void SetSavePath(Context ct, int value){
        SharedPreferences prefs = ct.getSharedPreferences(CONFIG_FILE, Activity.MODE_PRIVATE);
        Editor ed = prefs.edit();
        ed.putInt(DOWNLOAD_TMP_SAVE_PATH, value);
        ed.apply();
    }
    
    public static int GetSavePath(Context ct){
        SharedPreferences prefs = ct.getSharedPreferences(CONFIG_FILE, Activity.MODE_PRIVATE);
        int ret = prefs.getInt(DOWNLOAD_TMP_SAVE_PATH,  SAVE_PATH_TO_AUTO);
        return ret;
    }
    
    /**
     * The agreement state is an int under PRIVACY_AGREE. GetStationUseConfirm returns 0 until
     * something is stored.
     */
    public static void SetStationUseConfirm (Context ct, int user_agree_state) {
        SharedPreferences prefs = ct.getSharedPreferences(CONFIG_FILE, Activity.MODE_PRIVATE);
        Editor ed = prefs.edit();
        ed.putInt(PRIVACY_AGREE, user_agree_state);
        ed.apply();
    }

    public static int GetStationUseConfirm (Context ct) {
        SharedPreferences prefs = ct.getSharedPreferences(CONFIG_FILE, Activity.MODE_PRIVATE);
        int ret = prefs.getInt(PRIVACY_AGREE, 0);
        return ret;
    }
    
    /**
     * BOOT_STEP reads 0 when the file has no value for it. Which steps are stored is decided
     * entirely by callers.
     */
    public static void SetBootStep (Context ct, int boot_step){
        SharedPreferences prefs = ct.getSharedPreferences(CONFIG_FILE, Activity.MODE_PRIVATE);
        Editor ed = prefs.edit();
        ed.putInt(BOOT_STEP, boot_step);
        ed.apply();
    }
    
    public static int GetBootStep (Context ct) {
        SharedPreferences prefs = ct.getSharedPreferences(CONFIG_FILE, Activity.MODE_PRIVATE);
        int ret = prefs.getInt(BOOT_STEP, 0x0);
        return ret;
    }
    
    public static void SetAutoUpNextExe(Context ct, boolean bEnable){
        SharedPreferences prefs = ct.getSharedPreferences(CONFIG_FILE, Activity.MODE_PRIVATE);
        Editor ed = prefs.edit();
        ed.putBoolean(AUTO_UPGRADE_NEXT, bEnable);
        ed.apply();
    }
    
    /**
     * Returns false until SetAutoUpNextExe stores true.
     */
    public static boolean GetAutoUpNextExe(Context ct){
        SharedPreferences prefs = ct.getSharedPreferences(CONFIG_FILE, Activity.MODE_PRIVATE);
        boolean ret = prefs.getBoolean(AUTO_UPGRADE_NEXT, false);
        return ret;
    }
    
    /**
     * Kept under its own key, separate from PRIVACY_AGREE. Both this state and the receive state
     * below default to 0.
     */
    public static void SetCertusUseConfirm (Context ct, int user_agree_state) {
        SharedPreferences prefs = ct.getSharedPreferences(CONFIG_FILE, Activity.MODE_PRIVATE);
        Editor ed = prefs.edit();
        ed.putInt(CERTUS_PRIVACY_AGREE, user_agree_state);
        ed.apply();
    }

    public static int GetCertusUseConfirm (Context ct) {
        SharedPreferences prefs = ct.getSharedPreferences(CONFIG_FILE, Activity.MODE_PRIVATE);
        int ret = prefs.getInt(CERTUS_PRIVACY_AGREE, 0x0);    
        return ret;
    }
    
    public static void SetCertusC2DMRecv (Context ct, int user_agree_state) {
        SharedPreferences prefs = ct.getSharedPreferences(CONFIG_FILE, Activity.MODE_PRIVATE);
        Editor ed = prefs.edit();
        ed.putInt(CERTUS_RECV_C2DM, user_agree_state);
        ed.apply();
    }

    public static int GetCertusC2DMRecv (Context ct) {
        SharedPreferences prefs = ct.getSharedPreferences(CONFIG_FILE, Activity.MODE_PRIVATE);
        int ret = prefs.getInt(CERTUS_RECV_C2DM, 0x0);    
        return ret;
    }

	/**
	 * A boolean under NOTI_ON. GetUpdateNoti returns true when it is unset.
	 */
	public static void SetUpdateNoti(Context ct, boolean bOnOFF){
		SharedPreferences prefs = ct.getSharedPreferences(CONFIG_FILE, Activity.MODE_PRIVATE);
		Editor ed = prefs.edit();
		ed.putBoolean(NOTI_ON, bOnOFF);
		ed.apply();
	}

	public static boolean GetUpdateNoti(Context ct){
		SharedPreferences prefs = ct.getSharedPreferences(CONFIG_FILE, Activity.MODE_PRIVATE);
		boolean ret = prefs.getBoolean(NOTI_ON,  UPDATE_NOTI_ON);
		return ret;
	}
	
	/**
	 * The backup location defaults to SAVE_PATH_TO_NAND (0), unlike the download path, which
	 * defaults to SAVE_PATH_TO_AUTO.
	 */
	public static int GetAppSavePath(Context ct){
		SharedPreferences prefs = ct.getSharedPreferences(CONFIG_FILE, Activity.MODE_PRIVATE);
		int ret = prefs.getInt(APP_BACKUP_PATH,  SAVE_PATH_TO_NAND);
		return ret;
	}

	public static void SetUpAppSavePath(Context ct, int savepath){
		SharedPreferences prefs = ct.getSharedPreferences(CONFIG_FILE, Activity.MODE_PRIVATE);
		Editor ed = prefs.edit();
		ed.putInt(APP_BACKUP_PATH, savepath);
		ed.apply();
	}
	
	/**
	 * Auto update reads as enabled until SetAutoUpdateSet stores false.
	 */
	public static boolean GetAutoUpdateSet(Context ct){
		SharedPreferences prefs = ct.getSharedPreferences(CONFIG_FILE, Activity.MODE_PRIVATE);
		boolean ret = prefs.getBoolean(AUTO_UPGRADE, true);
		return ret;
	}	

	public static void SetAutoUpdateSet(Context ct, boolean bOnOFF){
		SharedPreferences prefs = ct.getSharedPreferences(CONFIG_FILE, Activity.MODE_PRIVATE);
		Editor ed = prefs.edit();
		ed.putBoolean(AUTO_UPGRADE, bOnOFF);
		ed.apply();
	}
	
	/**
	 * There are two separate network keys with different defaults: 0 for this one and 1 for
	 * GetNetUse_SKT. Writing one never changes the other.
	 */
	public static int GetNetUse(Context ct){
		SharedPreferences prefs = ct.getSharedPreferences(CONFIG_FILE, Activity.MODE_PRIVATE);
		int ret = prefs.getInt(NET_SET_SET,  0x0);	
		return ret;
	}
	
	public static void SetNetUse(Context ct, int net_use){
		SharedPreferences prefs = ct.getSharedPreferences(CONFIG_FILE, Activity.MODE_PRIVATE);
		Editor ed = prefs.edit();
		ed.putInt(NET_SET_SET, net_use);
		ed.apply();
	}

	public static int GetNetUse_SKT(Context ct){
		SharedPreferences prefs = ct.getSharedPreferences(CONFIG_FILE, Activity.MODE_PRIVATE);
		int ret = prefs.getInt(NET_SET_SET_SKT,  0x1);	
		return ret;
	}
	
	public static void SetNetUse_SKT(Context ct, int net_use){
		SharedPreferences prefs = ct.getSharedPreferences(CONFIG_FILE, Activity.MODE_PRIVATE);
		Editor ed = prefs.edit();
		ed.putInt(NET_SET_SET_SKT, net_use);
		ed.apply();
	}
	
	/**
	 * A boolean under STATION_SW_ALARM_REG that reads false until stored.
	 */
	public static void SetAutoSWAlarm(Context ct, boolean bOnOFF){
		SharedPreferences prefs = ct.getSharedPreferences(CONFIG_FILE, Activity.MODE_PRIVATE);
		Editor ed = prefs.edit();
		ed.putBoolean(STATION_SW_ALARM_REG, bOnOFF);	
		ed.apply();
	}
	
	public static boolean GetAutoSWAlarm(Context ct){
		SharedPreferences prefs = ct.getSharedPreferences(CONFIG_FILE, Activity.MODE_PRIVATE);
		boolean ret = prefs.getBoolean(STATION_SW_ALARM_REG, false);
		return ret;
	}	

	public static void SetAutoStart(Context ct, boolean bOnOFF){
		SharedPreferences prefs = ct.getSharedPreferences(CONFIG_FILE, Activity.MODE_PRIVATE);
		Editor ed = prefs.edit();
		ed.putBoolean(STATION_INSTALLING, bOnOFF);	
		ed.apply();
	}
	
	public static boolean GetAutoStart(Context ct){
		SharedPreferences prefs = ct.getSharedPreferences(CONFIG_FILE, Activity.MODE_PRIVATE);
		boolean ret = prefs.getBoolean(STATION_INSTALLING, false);
		return ret;
	}
	
    /**
     * The period is stored as a raw long and reads 0 when unset. Callers that divide by it or
     * schedule with it need to treat 0 as not yet set.
     */
    public static long GetNotiInformPeriod(Context ct){
        SharedPreferences prefs = ct.getSharedPreferences(CONFIG_FILE, Activity.MODE_PRIVATE);
        long ret = prefs.getLong(NOTI_INFORM_PERIOD, 0);
        return ret;
    }    

    public static void SetNotiInformPeriod(Context ct, long date){
        SharedPreferences prefs = ct.getSharedPreferences(CONFIG_FILE, Activity.MODE_PRIVATE);
        Editor ed = prefs.edit();
        ed.putLong(NOTI_INFORM_PERIOD, date);
        ed.apply();
    }

	/**
	 * Returns null until SetFirmwareVerName stores a name.
	 */
	public static String GetFirmwareVerName(Context ct){
		SharedPreferences prefs = ct.getSharedPreferences(CONFIG_FILE, Activity.MODE_PRIVATE);
		String filters = prefs.getString(SW_HIDDEN_VER,null);
		return filters;
	}
	
    /**
     * Carrier text comes back exactly as stored, or null when it was never set.
     */
    public static String GetCarrierInfo(Context ct){
        SharedPreferences prefs = ct.getSharedPreferences(CONFIG_FILE, Activity.MODE_PRIVATE);
        String filters = prefs.getString(APK_CARRIER_INFO,null);
        return filters;
    }

    public static void SetCarrierInfo(Context context, String info){
        SharedPreferences prefs = context.getSharedPreferences(CONFIG_FILE, Activity.MODE_PRIVATE);
        Editor ed = prefs.edit();
        ed.putString(APK_CARRIER_INFO, info);
        ed.apply();
    }

	public static void SetFirmwareVerName(Context ct, String form_str){
		SharedPreferences prefs = ct.getSharedPreferences(CONFIG_FILE, Activity.MODE_PRIVATE);
		Editor ed = prefs.edit();
		ed.putString(SW_HIDDEN_VER, form_str);
		ed.apply();
	}

    /**
     * Timestamps are stored as raw longs. Both last-time getters return 0 when nothing was stored.
     */
    public static void SetLastNotiTime(Context ct, long cur_time){
        SharedPreferences prefs = ct.getSharedPreferences(CONFIG_FILE, Activity.MODE_PRIVATE);
        Editor ed = prefs.edit();
        ed.putLong(NOTI_LAST_TIME, cur_time);
        ed.apply();
    }

    public static long GetLastNotiTime(Context ct){
        SharedPreferences prefs = ct.getSharedPreferences(CONFIG_FILE, Activity.MODE_PRIVATE);
        long ret = prefs.getLong(NOTI_LAST_TIME, 0);
        return ret;
    }
	
    public static void SetLastAutoUpgradeTime(Context ct, long cur_time){
        SharedPreferences prefs = ct.getSharedPreferences(CONFIG_FILE, Activity.MODE_PRIVATE);
        Editor ed = prefs.edit();
        ed.putLong(AUTO_UPGRADE_LAST_TIME, cur_time);
        ed.apply();

    }    

    public static long GetLastAutoUpgradeTime(Context ct){
        SharedPreferences prefs = ct.getSharedPreferences(CONFIG_FILE, Activity.MODE_PRIVATE);
        long ret = prefs.getLong(AUTO_UPGRADE_LAST_TIME, 0);
        return ret;
    }
    /**
     * A day count under SERVER_MSG_DISABLE_DAY that reads 0 when unset.
     */
    public static void setServerMsgDisableDay(Context context, int disableday) {
        SharedPreferences prefs = context.getSharedPreferences(CONFIG_FILE, Activity.MODE_PRIVATE);
        Editor ed = prefs.edit();
        ed.putInt(SERVER_MSG_DISABLE_DAY, disableday);
        ed.apply();
    }

    public static int getServerMsgDisableDay(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(CONFIG_FILE, Activity.MODE_PRIVATE);
        int ret = prefs.getInt(SERVER_MSG_DISABLE_DAY, 0);
        return ret;
    }
    public static void setAppAlertMsgDisable(Context context, boolean disable) {
        SharedPreferences prefs = context.getSharedPreferences(CONFIG_FILE, Activity.MODE_PRIVATE);
        Editor ed = prefs.edit();
        ed.putBoolean(APP_ALERT_MSG_DISABLE, disable);
        ed.apply();
    }

    public static boolean getAppAlertMsgDisable(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(CONFIG_FILE, Activity.MODE_PRIVATE);
        boolean ret = prefs.getBoolean(APP_ALERT_MSG_DISABLE, false);
        return ret;
    }    

    /**
     * The serial text is kept under the key SERIAL_NUMBER and reads null when never stored.
     */
    public static String GetBSN(Context ct){
        SharedPreferences prefs = ct.getSharedPreferences(CONFIG_FILE, Activity.MODE_PRIVATE);
        String bsn_str = prefs.getString(SW_SERIAL_NUMBER,null);
        return bsn_str;
    }

    public static void SetBSN(Context ct, String bsn_str){
        SharedPreferences prefs = ct.getSharedPreferences(CONFIG_FILE, Activity.MODE_PRIVATE);
        Editor ed = prefs.edit();
        ed.putString(SW_SERIAL_NUMBER, bsn_str);
        ed.apply();
    }    

    /**
     * Stored under PAM_VER and reads null when unset.
     */
    public static String GetPamVer(Context ct){
        SharedPreferences prefs = ct.getSharedPreferences(CONFIG_FILE, Activity.MODE_PRIVATE);
        String bsn_str = prefs.getString(PAM_SERVER_VER,null);
        return bsn_str;
    }

    public static void SetPamVer(Context ct, String bsn_str){
        SharedPreferences prefs = ct.getSharedPreferences(CONFIG_FILE, Activity.MODE_PRIVATE);
        Editor ed = prefs.edit();
        ed.putString(PAM_SERVER_VER, bsn_str);
        ed.apply();
    }    

    /**
     * Kept as a string that reads null when unset, so any parsing of it has to handle null first.
     */
    public static String GetMultiSdState(Context ct){
        SharedPreferences prefs = ct.getSharedPreferences(CONFIG_FILE, Activity.MODE_PRIVATE);
        String bsn_str = prefs.getString(KEY_MULTI_SD_STATE,null);
        return bsn_str;
    }

    public static void SetMultiSdState(Context ct, String bsn_str){
        SharedPreferences prefs = ct.getSharedPreferences(CONFIG_FILE, Activity.MODE_PRIVATE);
        Editor ed = prefs.edit();
        ed.putString(KEY_MULTI_SD_STATE, bsn_str);
        ed.apply();
    }     
    
    /**
     * The limit is stored as a long. When unset, reads return MAX_3GNET_PERMITTED_SIZE, which is
     * 31,457,280.
     */
    public static void SetUpdateLimitSize(Context ct, long str_limit){
        SharedPreferences prefs = ct.getSharedPreferences(CONFIG_FILE, Activity.MODE_PRIVATE);
        Editor ed = prefs.edit();
        ed.putLong(CHARGE_LIMIT_SIZE, str_limit);
        ed.apply();
    }

    public static long getUpdateLimitSize(Context ct){
        SharedPreferences prefs = ct.getSharedPreferences(CONFIG_FILE, Activity.MODE_PRIVATE);
        long str_limit = prefs.getLong(CHARGE_LIMIT_SIZE, MAX_3GNET_PERMITTED_SIZE);
        return str_limit;
    }

    public static void SetFirmwareUpdateLimitSize(Context ct, long str_limit){
        SharedPreferences prefs = ct.getSharedPreferences(CONFIG_FILE, Activity.MODE_PRIVATE);
        Editor ed = prefs.edit();
        ed.putLong(CHARGE_FIRMWARE_LIMIT_SIZE, str_limit);
        ed.apply();
    }
    
    /**
     * Falls back to MAX_3GNET_PERMITTED_SIZE (31,457,280), the same default as getUpdateLimitSize,
     * not the firmware-specific constant.
     */
    public static long getFirmwareUpdateLimitSize(Context ct){
        SharedPreferences prefs = ct.getSharedPreferences(CONFIG_FILE, Activity.MODE_PRIVATE);
        long str_limit = prefs.getLong(CHARGE_FIRMWARE_LIMIT_SIZE, MAX_3GNET_PERMITTED_SIZE);
        return str_limit;
    }

	/**
	 * Returns null until SetVegaID stores a value.
	 */
	public static String GetVegaID(Context ct){
		SharedPreferences prefs = ct.getSharedPreferences(CONFIG_FILE, Activity.MODE_PRIVATE);
		String vega_id_str = prefs.getString(VEGA_ID_STRING,null);
		return vega_id_str;
	}
	
	public static void SetVegaID(Context ct,String vega_id_str){
		SharedPreferences prefs = ct.getSharedPreferences(CONFIG_FILE, Activity.MODE_PRIVATE);
		Editor ed = prefs.edit();
		ed.putString(VEGA_ID_STRING,vega_id_str);
		ed.apply();
	}		

	public static void SetCertusNotiState(Context ct, boolean bFlag){
		SharedPreferences prefs = ct.getSharedPreferences(CONFIG_FILE, Activity.MODE_PRIVATE);
		Editor ed = prefs.edit();
		ed.putBoolean(CERTUS_NOTI_FLAG, bFlag);
		ed.apply();		
	}

	public static boolean GetCertusNotiState(Context ct){
		SharedPreferences prefs = ct.getSharedPreferences(CONFIG_FILE, Activity.MODE_PRIVATE);
		boolean ret = prefs.getBoolean(CERTUS_NOTI_FLAG, false);
		return ret;		
	}

    /**
     * The period falls back to StationEnv.A_2_WEEK_TIME_MS only when the key is absent. A stored 0
     * is returned as 0, not replaced by the default.
     */
    public static void setAutoUpgradeTime(Context ct,long poll_time){
        SharedPreferences prefs = ct.getSharedPreferences(CONFIG_FILE, Activity.MODE_PRIVATE);
        Editor ed = prefs.edit();
        ed.putLong(AUTO_UPGRADE_PERIOD,poll_time);
        ed.apply();
    }   
    public static long getAutoUpgradeTime(Context ct){
        SharedPreferences prefs = ct.getSharedPreferences(CONFIG_FILE, Activity.MODE_PRIVATE);
        long str_polling = prefs.getLong(AUTO_UPGRADE_PERIOD, StationEnv.A_2_WEEK_TIME_MS);
        return str_polling;
    }    

    public static void setNotiPollingTime(Context ct,long poll_time){
        SharedPreferences prefs = ct.getSharedPreferences(CONFIG_FILE, Activity.MODE_PRIVATE);
        Editor ed = prefs.edit();
        ed.putLong(NOTI_PERIOD,poll_time);
        ed.apply();
    }    

    /**
     * Falls back to StationEnv.A_WEEK_TIME_MS when nothing is stored, which is half of the
     * auto-upgrade default.
     */
    public static long getNotiPollingTime(Context ct){
        SharedPreferences prefs = ct.getSharedPreferences(CONFIG_FILE, Activity.MODE_PRIVATE);
        long str_polling = prefs.getLong(NOTI_PERIOD, StationEnv.A_WEEK_TIME_MS);
        return str_polling;
    }    

    public static void SetVerifySet(Context ct, String verify_set){
        SharedPreferences prefs = ct.getSharedPreferences(CONFIG_FILE, Activity.MODE_PRIVATE);
        Editor ed = prefs.edit();
        ed.putString(APK_CONFIG_VERIFY_SET, verify_set);
        ed.apply();
    }    
    
    /**
     * Returns null until SetVerifySet stores a value.
     */
    public static String getVerifySet(Context ct){
        SharedPreferences prefs = ct.getSharedPreferences(CONFIG_FILE, Activity.MODE_PRIVATE);
        String str_polling = prefs.getString(APK_CONFIG_VERIFY_SET, null);
        return str_polling;
    }

    public static void setFirstStartTime(Context ct,long first_time){
        SharedPreferences prefs = ct.getSharedPreferences(CONFIG_FILE, Activity.MODE_PRIVATE);
        Editor ed = prefs.edit();
        ed.putLong(FIRST_START_TIME,first_time);
        ed.apply();
    }   
    
    /**
     * A result of 0 means no first start time has been recorded yet.
     */
    public static long getFirstStartTime(Context ct){
        SharedPreferences prefs = ct.getSharedPreferences(CONFIG_FILE, Activity.MODE_PRIVATE);
        long str_polling = prefs.getLong(FIRST_START_TIME, 0);
        return str_polling;
    }    

    public static long GetLastRankingDate(Context ct){
        SharedPreferences prefs = ct.getSharedPreferences(CONFIG_FILE, Activity.MODE_PRIVATE);
        long ret = prefs.getLong(RANKING_DATE, 0);
        return ret;
    }    

    public static void SetLastRankingDate(Context ct, long date){
        SharedPreferences prefs = ct.getSharedPreferences(CONFIG_FILE, Activity.MODE_PRIVATE);
        Editor ed = prefs.edit();
        ed.putLong(RANKING_DATE, date);
        ed.apply();
    }    

    /**
     * Ranking reads as enabled until false is stored. The ranking date above reads 0 when unset.
     */
    public static boolean GetRankingEnable(Context ct){
        SharedPreferences prefs = ct.getSharedPreferences(CONFIG_FILE, Activity.MODE_PRIVATE);
        boolean ret = prefs.getBoolean(RANKING_ENABLE, true);
        return ret;
    }    

    public static void SetRankingEnable(Context ct, boolean enable){
        SharedPreferences prefs = ct.getSharedPreferences(CONFIG_FILE, Activity.MODE_PRIVATE);
        Editor ed = prefs.edit();
        ed.putBoolean(RANKING_ENABLE, enable);
        ed.apply();
    }        

    /**
     * The first-connect and first-boot flags both default to false, so a fresh settings file reads
     * false for each until it is set true.
     */
    public static void SetFirstConnect(Context ct, boolean bFlag){
        SharedPreferences prefs = ct.getSharedPreferences(CONFIG_FILE, Activity.MODE_PRIVATE);
        Editor ed = prefs.edit();
        ed.putBoolean(FIRST_CONNECT_FLAG, bFlag);
        ed.apply();
    }    
    
    public static boolean GetFirstConnect(Context ct){
        SharedPreferences prefs = ct.getSharedPreferences(CONFIG_FILE, Activity.MODE_PRIVATE);
        boolean ret = prefs.getBoolean(FIRST_CONNECT_FLAG, false);
        return ret;
    }

    public static void SetFirstBoot(Context ct, boolean bFlag){
        SharedPreferences prefs = ct.getSharedPreferences(CONFIG_FILE, Activity.MODE_PRIVATE);
        Editor ed = prefs.edit();
        ed.putBoolean(FIRST_BOOT_FLAG, bFlag);
        ed.apply();
    }
    
    public static boolean GetFirstBoot(Context ct){
        SharedPreferences prefs = ct.getSharedPreferences(CONFIG_FILE, Activity.MODE_PRIVATE);
        boolean ret = prefs.getBoolean(FIRST_BOOT_FLAG, false);
        return ret;
    }

    public static void SetGoogleAccountPopUp(Context ct, boolean bFlag){
        SharedPreferences prefs = ct.getSharedPreferences(CONFIG_FILE, Activity.MODE_PRIVATE);
        Editor ed = prefs.edit();
        ed.putBoolean(GOOGLE_POPUP_FLAG, bFlag);
        ed.apply();
    }

    /**
     * Returns false until SetGoogleAccountPopUp stores true.
     */
    public static boolean GetGoogleAccountPopUp(Context ct){
        SharedPreferences prefs = ct.getSharedPreferences(CONFIG_FILE, Activity.MODE_PRIVATE);
        boolean ret = prefs.getBoolean(GOOGLE_POPUP_FLAG, false);
        return ret;
    }    
    
    public static void SetAirLogFeature(Context ct, long time){
        SharedPreferences prefs = ct.getSharedPreferences(CONFIG_FILE, Activity.MODE_PRIVATE);
        Editor ed = prefs.edit();
        ed.putLong(AIRLOG_FLAG, time);
        ed.apply();
    }
    
    /**
     * Defaults to -1 rather than 0, so a value that was never set can be told apart from a stored
     * 0.
     */
    public static long GetAirLogFeature(Context ct){
        SharedPreferences prefs = ct.getSharedPreferences(CONFIG_FILE, Activity.MODE_PRIVATE);
        long ret = prefs.getLong(AIRLOG_FLAG, -1L);
        return ret;
    }

    public static void SetAirLoggingTime(Context ct, long date){
        SharedPreferences prefs = ct.getSharedPreferences(CONFIG_FILE, Activity.MODE_PRIVATE);
        Editor ed = prefs.edit();
        ed.putLong(AIRLOG_REG_DATE, date);
        ed.apply();
    }
    
    /**
     * Returns 0 when no time was stored. The version getter below returns null in the same case.
     */
    public static long GetAirLoggingTime(Context ct){
        SharedPreferences prefs = ct.getSharedPreferences(CONFIG_FILE, Activity.MODE_PRIVATE);
        long ret = prefs.getLong(AIRLOG_REG_DATE, 0L);
        return ret;
    }

    public static void SetAirLoggingVersion(Context ct, String ver){
        SharedPreferences prefs = ct.getSharedPreferences(CONFIG_FILE, Activity.MODE_PRIVATE);
        Editor ed = prefs.edit();
        ed.putString(AIRLOG_VER, ver);
        ed.apply();
    }
    
    public static String GetAirLoggingVersion(Context ct){
        SharedPreferences prefs = ct.getSharedPreferences(CONFIG_FILE, Activity.MODE_PRIVATE);
        String ret = prefs.getString(AIRLOG_VER, null);
        return ret;
    }
    
    public static void SetAirlogDelete(Context ct, boolean bFlag){
        SharedPreferences prefs = ct.getSharedPreferences(CONFIG_FILE, Activity.MODE_PRIVATE);
        Editor ed = prefs.edit();
        ed.putBoolean(AIRLOG_DELETE, bFlag);
        ed.apply();
    }

    public static boolean GetAirlogDelete(Context ct){
        SharedPreferences prefs = ct.getSharedPreferences(CONFIG_FILE, Activity.MODE_PRIVATE);
        boolean ret = prefs.getBoolean(AIRLOG_DELETE, false);
        return ret;
    }

    public static void SetAirlogPushOn(Context ct, boolean bFlag){
        SharedPreferences prefs = ct.getSharedPreferences(CONFIG_FILE, Activity.MODE_PRIVATE);
        Editor ed = prefs.edit();
        ed.putBoolean(AIRLOG_PUSH_ON, bFlag);
        ed.apply();
    }

    public static boolean GetAirlogPushOn(Context ct){
        SharedPreferences prefs = ct.getSharedPreferences(CONFIG_FILE, Activity.MODE_PRIVATE);
        boolean ret = prefs.getBoolean(AIRLOG_PUSH_ON, false);
        return ret;
    }    

    public static void SetIsSW(Context ct, boolean bFlag){
        SharedPreferences prefs = ct.getSharedPreferences(CONFIG_FILE, Activity.MODE_PRIVATE);
        Editor ed = prefs.edit();
        ed.putBoolean(IS_SW_VER_FLAG, bFlag);
        ed.apply();
    }
    
    /**
     * Both this flag and the non-billing flag below read false until stored.
     */
    public static boolean GetIsSW(Context ct){
        SharedPreferences prefs = ct.getSharedPreferences(CONFIG_FILE, Activity.MODE_PRIVATE);
        boolean ret = prefs.getBoolean(IS_SW_VER_FLAG, false);
        return ret;
    }
    
    public static void SetNonBilling(Context ct, boolean bFlag){
        SharedPreferences prefs = ct.getSharedPreferences(CONFIG_FILE, Activity.MODE_PRIVATE);
        Editor ed = prefs.edit();
        ed.putBoolean(IS_NON_BILLING_FLAG, bFlag);
        ed.apply();
    }
    
    public static boolean GetNonBilling(Context ct){
        SharedPreferences prefs = ct.getSharedPreferences(CONFIG_FILE, Activity.MODE_PRIVATE);
        boolean ret = prefs.getBoolean(IS_NON_BILLING_FLAG, false);
        return ret;
    }
    
    // tablet detection is switched off, so this always returns false
    public static boolean isTablet(Context context) {
        boolean bisalwaysfalse = true;
        boolean tablet = false;
        // Returns before touching the Configuration. The SDK check also keeps the reflection below
        // from running on API levels under 11.
        if (bisalwaysfalse == true || Build.VERSION.SDK_INT < 11) {
            return tablet;
        }

        Configuration con = context.getResources().getConfiguration();
        try {
           // The method is looked up by name at run time, so this class still loads where
           // Configuration lacks it. Any lookup or invoke failure is caught and printed, and
           // tablet stays false.
           Method isLayoutSizeAtLeast = con.getClass().getMethod("isLayoutSizeAtLeast", int.class);
           // invoke returns Object, which is cast to Boolean and then unboxed.
           Boolean layoutResult = (Boolean)isLayoutSizeAtLeast.invoke(con, 0x00000004);
           tablet = layoutResult.booleanValue();
        } catch (Exception x) {
           x.printStackTrace();
        }
        
        return tablet;        
    }      
    
    /**
     * The registration time is stored as a long and reads 0L when unset.
     */
    public static void SetC2DMRegTime(Context ct, long date){
        SharedPreferences prefs = ct.getSharedPreferences(CONFIG_FILE, Activity.MODE_PRIVATE);
        Editor ed = prefs.edit();
        ed.putLong(C2DM_REG_DATE, date);
        ed.apply();
    }
    
    public static long GetC2DMRegTime(Context ct){
        SharedPreferences prefs = ct.getSharedPreferences(CONFIG_FILE, Activity.MODE_PRIVATE);
        long ret = prefs.getLong(C2DM_REG_DATE, 0L);
        return ret;
    }
    
    /**
     * Reads the whole auto_up.dat text. It returns null if the file is missing, if reading throws,
     * or if close throws, because a return inside finally replaces the try's result. An existing
     * empty file gives an empty string, not null.
     */
    public static String getAutoUpgradeResultStr () {        
        FileInputStream in = null;
        StringBuilder sdataBuilder = null;
        // This absolute directory is also built by getAutoUpgradeValue and setAutoUpgradeValue, so
        // all three must change together.
        String prefix_dest_dir = "/storage/sdcard0/VEGA Station/autoup";
        File auto_up_dat = new File(prefix_dest_dir+"/auto_up.dat");
        if (auto_up_dat.exists() == false) {
            return null;
        }
        try {
            in = new FileInputStream(auto_up_dat);
            byte[] data_buf = new byte[512];            
            sdataBuilder = new StringBuilder();
            // Reads in 512-byte chunks until read returns -1 at end of file. Each chunk is decoded
            // into text on its own with the platform default charset.
            do {
                int readcount = in.read(data_buf);                
                if (readcount > 0) {
                    String tempstr = new String(data_buf, 0, readcount);                    
                    sdataBuilder.append(tempstr);
                }
                
                if (readcount <= 0)
                    break;
            } while (true);
        } catch (FileNotFoundException e) {
            return null;
        }
        catch (IOException e) {
            return null;
        }finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // Returning here also discards any text already read.
                    return null;
                }
            }
        }
        if (sdataBuilder == null)
            return null;
        return sdataBuilder.toString();
    }
    
    /**
     * Returns the number before the first colon of the first record. The result is -1 if the file
     * is missing or empty, and 0 if opening or reading throws an IOException. For example, a file
     * starting with 11: yields 11.
     */
    public static int getAutoUpgradeValue () {
        FileInputStream in = null;
        int result = -1; 
        String prefix_dest_dir = "/storage/sdcard0/VEGA Station/autoup";
        File auto_up_dat = new File(prefix_dest_dir+"/auto_up.dat");
        if (auto_up_dat.exists() == false) {
            return result;
        }
        try {
            in = new FileInputStream(auto_up_dat);
            // Only 8 bytes are read, enough for the mode number and its colon. new
            // String(data_buf) decodes all 8 bytes, so unfilled slots become zero characters after
            // the colon, and the substring cuts them off.
            byte[] data_buf = new byte[8];
            int readcount = in.read(data_buf);
            if (readcount > 0) {
                String dataString = new String(data_buf);
                int subindex = dataString.indexOf(":");
                String cmdStr = dataString.substring(0, subindex);
                result = Integer.parseInt(cmdStr);
            }            
        } catch (FileNotFoundException e) {            
            return 0;
        }
        catch (IOException e) {            
            return 0;
        }finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }
    
    /**
     * Builds local time as Date:year/month/day/AM-or-PM:hour/minute with no zero padding.
     * Calendar.MONTH counts from 0, hence the +1, and HOUR is the 12-hour field, from 0 to 11. For
     * example, 14:05 in the fourth month gives Date:<year>/4/<day>/PM:2/5.
     */
    private static String getDate() {
        long time = System.currentTimeMillis();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        int year = calendar.get(Calendar.YEAR);
        int mon = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int am_pm = calendar.get(Calendar.AM_PM);
        int hour = calendar.get(Calendar.HOUR);
        int min = calendar.get(Calendar.MINUTE);
        String retDate = new String("Date:");
        String sam_pm = null;
        if (am_pm == Calendar.AM) {
            sam_pm = "AM";
        }else {
            sam_pm = "PM";
        }
        retDate += Integer.toString(year)+"/"+Integer.toString(mon+1)+"/"+Integer.toString(day)+"/"+sam_pm+":"+Integer.toString(hour)+"/"+Integer.toString(min);
        return retDate;
    }
    
    // AUTO_UPGRADE_ONETIME rewrites the record, AUTO_UPGRADE_ALL appends to it, AUTO_UPGRADE_STOP deletes the file
    public static void setAutoUpgradeValue (Context context,int value) {
        FileOutputStream out = null;
        // The firmware version name comes from StationProtocolControl. If it is null, string
        // concatenation writes the text null into the record.
        String sparam = StationProtocolControl.getFirmwareVersionName(context);
        String prefix_dest_dir = "/storage/sdcard0/VEGA Station/autoup";
        File auto_up_dir = new File(prefix_dest_dir);
        // mkdir creates only the last directory. If its parent is absent, createNewFile then
        // throws and is ignored, the stream cannot open, and only a stack trace is printed.
        if(!auto_up_dir.exists())
            auto_up_dir.mkdir();
        File auto_up_dat = new File(prefix_dest_dir+"/auto_up.dat");
        if(!auto_up_dat.exists()){
            try {
                auto_up_dat.createNewFile();
            } catch (IOException e) {
            }
        }

        // STOP deletes the file, including one just created above, and returns before any write.
        if (value == AUTO_UPGRADE_STOP && auto_up_dat.exists() == true) {
            auto_up_dat.delete();
            return;
        }
        if(auto_up_dat.isFile()){
            // Each call ends by making the file read-only, so write permission is restored here
            // before a stream is opened on it.
            auto_up_dat.setWritable(true);
        }
        int ndata = value;
        try {
            String sdate = getDate();            
            // ONETIME truncates the file and writes one record, 10:<version>:Date:..., with no
            // newline. ALL appends 11:<version>:Date:...,\n. Any other value writes nothing, yet
            // the file still exists and is made read-only below.
            if(value == AUTO_UPGRADE_ONETIME){
                out = new FileOutputStream(auto_up_dat,false);
                String sdatavalue = Integer.toString(ndata)+":"+sparam+":"+sdate;
                out.write(sdatavalue.getBytes());
            }
            else if(value == AUTO_UPGRADE_ALL){
                out = new FileOutputStream(auto_up_dat,true);
                String sdatavalue = Integer.toString(ndata)+":"+sparam+":"+sdate+","+"\n";
                out.write(sdatavalue.getBytes());
            }
            // out stays null when no branch matched, so the flush is skipped.
            if (out != null) out.flush();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {                    
                }
            }
        }
        // Runs whether or not the write succeeded, which is why the next call depends on the
        // setWritable step above.
        if (auto_up_dat.isFile()) {
            auto_up_dat.setReadOnly();
        }
    }
    /**
     * Ignores stored settings and returns the compile-time default, 3.
     */
    public static int getEncryptionDataType () {
        return DEFAULT_ENCRYPTION_TYPE;        
    }    
}
