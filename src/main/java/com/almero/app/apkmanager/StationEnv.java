/*
 * Shared constants and static helpers for the station's command threads: time spans, limits,
 * thread-name prefixes, and lookups over a caller-owned ArrayList of StationThread entries. The
 * list helpers match entries by the mCmd of each entry's StationThreadInfo, sometimes narrowed by
 * id, active state or the size of mInOutAPKList. They return an index or the info object, which
 * callers then use to set or remove that slot. A second group scans every live JVM thread by name
 * and relies on StationThread naming itself CMD_THREAD_PRE_FIX plus its command number. getFilters
 * reads a bundled XML asset through DataParser.
 */
package com.almero.app.apkmanager;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;

import com.almero.app.apkmanager.protocol.DataParser;
import com.almero.app.apkmanager.protocol.protocolTag;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserException;

public class StationEnv {
	protected static final String TAG = "StationEnv";

	public static final String APK_MANAGER_PKG = "com.almero.app.apkmanager";
	public static final String APK_MANAGER_FIRMWARE_BIN_PKG = "com.almero.firmware.bin";
	public static final String APK_MANAGER_PKG_DATA = "com.almero.firmware.dat.";

	public static final String APP_PATH_SDCARD = "/mnt/asec/";
	public static final String SYSTEM_APP_PATH = "/system/";

	public static final String APK_NOT_INSTALL_PKG_PREFIX = "com.almero.firmware";

	/**
	 * Thread-name prefixes that the name-based checks below match on, so changing one changes
	 * which threads they find.
	 */
	public static final String DN_THREAD_PRE_FIX = "STATION_DOWN::";
	public static final String CMD_THREAD_PRE_FIX = "STATION_CMD::";

	public static final int BACKUP_AUTONAME_MAX = 3;
	public static final int NETWORK_WIFI_ONLY = 0;
	public static final int NETWORK_3G_ALLOW = 1;
	public static final int GET_SERVER_ICON_MAX = 4;
	public static final int GET_SERVER_ITEM_MAX = 20;
	public static final int GET_SERVER_ITEM_MIN = 6;
	public static final int DOWNLOAD_CUNCURRENT_MAX = 2;
	public static final int DIALOG_UI_COMPLETE_DELAY_TIME = 1200;
	public static final int UNINSTALL_WAIT_TIME = 2000;
	public static final int DB_ONCHANGE_SLEEP_TIME = 700;

	public static final int INSTALL_TMP_DELETE_TIME = 600000; // 10min
	public static final int INSTALL_BOOT_TMP_DELETE_TIME = 20000; // 20sec
	public static final int SD_READ_BUF_SIZE = 32 * 1024;
	public static final String STATION_HOME_TEMP_FILE_NAME = "tmp.txt";
	public static final String STATION_ALL_PKG = "ALL_UPDATE_GENERAL_PKG";
	public static final String STATION_ALL_ANDROIAN_PKG = "ALL_UPDATE_ANDROIAN_PKG";
	public static final String STATION_INSTALL_LIST_FILTER_NAME = "filters.xml";
	public static final int MINIMUM_BATTERY_LEVEL = 30;

	/**
	 * SW_UNZIP_NONE and SW_UNZIP_EXIT share the value 0, so a state of 0 cannot tell them apart.
	 */
	public static final int SW_UNZIP_ERR = (-1);
	public static final int SW_UNZIP_NONE = 0;
	public static final int SW_UNZIP_EXIT = 0;
	public static final int SW_UNZIP_START = 1;
	public static final int SW_UNZIP_STOP = 2;
	public static final String SW_EXTRACT_THREAD = "SwExtractService";

	public static final long NOTI_CHECK_DAY_INIT = 0;
	public static final long CHECK_NOTI_START_TIME_MS = 12 * 60 * 60 * 1000; // 12 h
	public static final long A_WEEK_TIME_MS = 7 * 24 * 60 * 60 * 1000; // 7 days
	public static final long A_2_WEEK_TIME_MS = 2 * 7 * 24 * 60 * 60 * 1000; // 14 days
	public static final long A_3_WEEK_TIME_MS = 3 * 7 * 24 * 60 * 60 * 1000; // 21 days
	/**
	 * From four weeks on, the first factor is long. 4*7*24*60*60*1000 is 2,419,200,000, which is
	 * past the int maximum of 2,147,483,647, so int arithmetic would wrap before widening to long.
	 * The one- to three-week products still fit in int.
	 */
	public static final long A_4_WEEK_TIME_MS = 4L * 7 * 24 * 60 * 60 * 1000; // 28 days
	public static final long A_5_WEEK_TIME_MS = 5L * 7 * 24 * 60 * 60 * 1000; // 35 days
	public static final long A_8_WEEK_TIME_MS = 8L * 7 * 24 * 60 * 60 * 1000; // 56 days
	public static final long A_24_WEEK_TIME_MS = 24L * 7 * 24 * 60 * 60 * 1000; // 168 days
	/** new sw check polling time(ms) */
	public static final long SW_NEW_CHECK_POLLING_TIME = 7 * 24 * 60 * 60 * 1000;
	public static final int SW_UNZIP_MAX_RUN_TIME = 100;
	public static final int SW_UNZIP_WAIT_ONE_TIME = 10000;
	public static final int SW_EASY_UP_TIME_RANGE = 5 * 60 * 60 * 1000; // 5h

	public static final int STATUS_UPDATE_TIME = 1100;
	public static final String UPGRADE_NEXTBOOT_THREAD = "UPGRADE_NEXTBOOT";
	public static final String SW_UPGRADE_THREAD = "AUTO_SW_UP";

	public static String getFirmwarePkgName() {
		// Appends the device model, e.g. model "X" gives "com.almero.firmware.bin.X".
		String pkg_name = APK_MANAGER_FIRMWARE_BIN_PKG + "." + Build.MODEL;
		return pkg_name;
	}

	/**
	 * True only for NETWORK_3G_ALLOW (1); every other value, including unknown ones, gives false.
	 */
	public static boolean is3Gallow(int net_use) {
		if (net_use == NETWORK_3G_ALLOW) {
			return true;
		}
		return false;
	}
	
	/**
	 * Parses the bundled filters.xml asset and returns the value stored under the second entry of
	 * PKG_FILTER_TAG in the parser's data map. Any IOException, XmlPullParserException or
	 * ParseException ends the call with null, and the finally block still closes the stream on
	 * those early returns.
	 */
	public static String getFilters(Context context){
		String filters = null;
		DataParser dataparser = new DataParser(context);
		AssetManager am = context.getAssets();
		InputStream in = null;
		try {
			in = am.open(STATION_INSTALL_LIST_FILTER_NAME);
			if (in != null) {
				dataparser.parseXml(in);
			}
		}catch (IOException e) {
			return filters;
		} catch (XmlPullParserException e) {
			return filters;
		} catch (ParseException e) {
			return filters;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
		// Reached only when both open and parseXml finished without an exception.
		filters = dataparser.getDataEntry().getMapData(
					protocolTag.PKG_FILTER_TAG[1]);
		return filters;
	}
	/**
	 * Station사용. 주어진 cmd 의 쓰레드를 ArrayList에서 찾아 그 인덱스를 반환한다.
	 * 
	 * @return 쓰레드 인덱스, 없으면 -1
	 */
	public static int getPosCmdThread(ArrayList<StationThread> thread_list, int cmd) {
		// Linear scan that returns the first match, so when cmd appears more than once the lowest
		// index wins; a null list also gives -1. Every element and its info must be non-null, or
		// the call throws NullPointerException.
		StationThreadInfo thread_info;
		StationThread station_thread;
		int i, thread_num = (-1);
		if (thread_list != null) {
			for (i = 0; i < thread_list.size(); i++) {
				station_thread = thread_list.get(i);
				thread_info = station_thread.GetStationThreadInfo();
				if (thread_info.mCmd == cmd) {
					thread_num = i;
					break;
				}
			}
		}
		return thread_num;
	}

	/**
	 * Like getPosCmdThread, but a matching entry counts only when its mInOutAPKList holds more
	 * than one item. An entry with a single-item or null list is skipped and the scan goes on to
	 * later entries.
	 */
	public static int getPosCmdThreadMulti(ArrayList<StationThread> thread_list, int cmd) {
		StationThreadInfo thread_info;
		StationThread station_thread;
		int i, thread_num = (-1);
		if (thread_list != null) {
			for (i = 0; i < thread_list.size(); i++) {
				station_thread = thread_list.get(i);
				thread_info = station_thread.GetStationThreadInfo();
				if (thread_info.mCmd == cmd) {
					if(thread_info.mInOutAPKList != null &&
							thread_info.mInOutAPKList.size() > 1){
						thread_num = i;
						break;
					}
				}
			}
		}
		return thread_num;
	}

	/**
	 * The index of the first active entry for cmd, or -1.
	 */
	public static int getPosActiveCmdThread(ArrayList<StationThread> thread_list, int cmd) {
		// Entries for cmd that IsActiveThead reports as inactive are skipped, so a deactivated
		// entry still in the list does not hide a later active one.
		StationThreadInfo thread_info;
		StationThread station_thread;
		int i, thread_num = (-1);
		if (thread_list != null) {
			for (i = 0; i < thread_list.size(); i++) {
				station_thread = thread_list.get(i);
				thread_info = station_thread.GetStationThreadInfo();
				if (thread_info.mCmd == cmd) {
					if (thread_info.IsActiveThead()) {
						thread_num = i;
						break;
					}
				}
			}
		}
		return thread_num;
	}
	
	/**
	 * Narrower form: the entry must have cmd, be active, and have an mInOutAPKList whose size
	 * equals total_num exactly. For example, total_num 3 skips an active entry holding 2 items. A
	 * null mInOutAPKList never matches, not even for total_num 0.
	 */
	public static int getPosActiveCmdThread(ArrayList<StationThread> thread_list, int cmd, int total_num) {
		StationThreadInfo thread_info;
		StationThread station_thread;
		int i, thread_num = (-1);
		if (thread_list != null) {
			for (i = 0; i < thread_list.size(); i++) {
				station_thread = thread_list.get(i);
				thread_info = station_thread.GetStationThreadInfo();
				if (thread_info.mCmd == cmd) {
					if (thread_info.IsActiveThead()) {
						if (thread_info.mInOutAPKList != null){
							if(thread_info.mInOutAPKList.size() == total_num) {
								thread_num = i;
								break;
							}
						}
					}
				}
			}
		}
		return thread_num;
	}
	
	/**
	 * Matches both cmd and id; StationTimer uses this with cmd 1 to find a timer by its id.
	 */
	public static int getPosCmdThread(ArrayList<StationThread> thread_list, int cmd,
			int id) {
		StationThreadInfo thread_info;
		StationThread station_thread;
		int i, thread_num = (-1);
		if (thread_list != null) {
			for (i = 0; i < thread_list.size(); i++) {
				station_thread = thread_list.get(i);
				thread_info = station_thread.GetStationThreadInfo();
				if (thread_info.mCmd == cmd) {
					if (thread_info.id == id) {
						thread_num = i;
						break;
					}
				}
			}
		}
		return thread_num;
	}

	/**
	 * Same first-match scan as getPosCmdThread(list, cmd), but returns the StationThreadInfo
	 * itself, or null when the list is null or nothing matches.
	 */
	public static StationThreadInfo getInfoCmdThread(ArrayList<StationThread> thread_list, int cmd) {
		StationThreadInfo thread_info;
		StationThread station_thread;
		int i;
		if (thread_list != null) {
			for (i = 0; i < thread_list.size(); i++) {
				station_thread = thread_list.get(i);
				thread_info = station_thread.GetStationThreadInfo();
				if (thread_info.mCmd == cmd) {
					return thread_info;
				}
			}
		}
		return null;
	}

	/**
	 * Returns the info of the first entry that matches both cmd and id, or null. StationTimer.stop
	 * relies on that null to do nothing for an unknown timer.
	 */
	public static StationThreadInfo getInfoCmdThread(ArrayList<StationThread> thread_list, int cmd, int id) {
		StationThreadInfo thread_info;
		StationThread station_thread;
		int i;
		if (thread_list != null) {
			for (i = 0; i < thread_list.size(); i++) {
				station_thread = thread_list.get(i);
				thread_info = station_thread.GetStationThreadInfo();
				if (thread_info.mCmd == cmd) {
					if (thread_info.id == id) {
						return thread_info;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Appends info to the end of the list; returns false only when the list is null.
	 */
	public static boolean addCmdThread(ArrayList<StationThread> thread_list, int arrayPos, StationThread info) {
		boolean result = true;
		if (thread_list == null)
			result = false;
		else
			thread_list.add(info);
		return result;
	}

	/**
	 * Replaces the entry at arrayPos. ArrayList.set throws IndexOutOfBoundsException when arrayPos
	 * is negative or not below the size, so check that an index from a getPos lookup is not -1
	 * before passing it.
	 */
	public static boolean setCmdThread(ArrayList<StationThread> thread_list, int arrayPos, StationThread info) {
		boolean result = true;
		if (thread_list == null)
			result = false;
		else
			thread_list.set(arrayPos, info);
		return result;
	}

	/**
	 * Marks every entry for cmd inactive when deactive is true, and otherwise does nothing.
	 * Entries stay in the list and their threads are not interrupted, so a caller that wants them
	 * gone must also remove them.
	 */
	public static void stopCmdThread(ArrayList<StationThread> thread_list, int cmd, boolean deactive) {
		StationThreadInfo thread_info;
		StationThread station_thread;
		int i, thsize;
		if (thread_list != null) {
			thsize = thread_list.size();
			for (i = 0; i < thsize; i++) {
				station_thread = thread_list.get(i);
				thread_info = station_thread.GetStationThreadInfo();
				if (thread_info.mCmd == cmd) {
					if (deactive)
						thread_info.DeActiveThead();
				}
			}
		}
	}

	/**
	 * Accepts -1 as returned by the getPos lookups and then does nothing. With deactive set, the
	 * info is marked inactive and its handler cleared before removal. Removal shifts every later
	 * entry down one index, so indices saved earlier past arrayPos no longer point at the same
	 * entry.
	 */
	public static void removeCmdThread(ArrayList<StationThread> thread_list, int arrayPos, boolean deactive) {
		StationThreadInfo thread_info;
		StationThread station_thread;
		if (arrayPos >= 0 && thread_list != null) {
			station_thread = thread_list.get(arrayPos);
			thread_info = station_thread.GetStationThreadInfo();
			if (deactive) {
				thread_info.DeActiveThead();
				thread_info.mHandler = null;
			}
			thread_list.remove(arrayPos);
		}
	}

	public static void removeAllCmdThread(ArrayList<StationThread> thread_list, boolean deactive) {
		int i;
		if (thread_list != null) {
			// iterate from the end so removal does not skip elements
			for (i = thread_list.size() - 1; i >= 0; i--) {
				removeCmdThread(thread_list, i, deactive);
			}
		}
	}
	
	/**
	 * Counts live threads whose name contains name_str as a substring; for example,
	 * DN_THREAD_PRE_FIX counts every download thread whatever its package.
	 * Thread.getAllStackTraces gives a snapshot, so threads that start or end during the call may
	 * or may not be counted.
	 */
	public static int getCountThread(String name_str){
		Map<Thread, StackTraceElement[]> map;
		int run_thread = 0;
		Map.Entry<Thread, StackTraceElement[]> entry;
		map = Thread.getAllStackTraces();
		Iterator<java.util.Map.Entry<Thread, StackTraceElement[]>> iter = map.entrySet().iterator();
		Thread t;
		String name;
		while(iter.hasNext()) {
			entry = iter.next();
			t = entry.getKey();
			name = t.getName();
			if(name.contains(name_str)){
				run_thread++;
			}
		}
		return run_thread++;
	}
	
	/**
	 * 쓰레드명이 STATION_CMD:: 이고 {num}이 일치하는 쓰레드를 인터럽트 시킨다.
	 * @param num
	 * @return 인터럽트 시킨 쓰레드 수
	 */
	public static int interruptThread(int num){
		Map<Thread, StackTraceElement[]> map;
		int run_thread = 0;
		Map.Entry<Thread, StackTraceElement[]> entry;
		map = Thread.getAllStackTraces();
		Iterator<java.util.Map.Entry<Thread, StackTraceElement[]>> iter = map.entrySet().iterator();
		Thread t;
		String name;
		while(iter.hasNext()) {
			entry = iter.next();
			t = entry.getKey();
			name = t.getName();
			// This uses an exact name match, so num 1 does not match STATION_CMD::12 or
			// STATION_CMD::100.
			if(name.equals(StationEnv.CMD_THREAD_PRE_FIX + num)){
				// Interrupting only sets the thread's flag or wakes a blocking call; the thread
				// stops only if its own code reacts to that.
				t.interrupt();
				run_thread++;
			}
		}
		return run_thread;
	}
	
	/**
	 * True when a live thread is named exactly DN_THREAD_PRE_FIX plus package_name. The exact
	 * match keeps a package from matching another package whose name merely starts with it.
	 */
	public static boolean isRunDownloadThread(String package_name) {
		boolean result = false;
		Map<Thread, StackTraceElement[]> map;
		map = Thread.getAllStackTraces();
		Iterator<java.util.Map.Entry<Thread, StackTraceElement[]>> iter = map.entrySet().iterator();
		Thread t;
		String name;
		while(iter.hasNext()) {
			result = false;
			Map.Entry<Thread, StackTraceElement[]> entry = iter.next();
			t = entry.getKey();
			name = t.getName();
			if(name.equals(DN_THREAD_PRE_FIX + package_name)){
				result = true;
				break;
			}
		}
		return result;
	}
	
	/**
	 * Exact-name check for the thread that StationThread creates for cmd, so cmd 1 looks for
	 * STATION_CMD::1 and ignores STATION_CMD::12.
	 */
	public static boolean isRunCmdThread(int cmd) {
		boolean result = false;
		Map<Thread, StackTraceElement[]> map;
		map = Thread.getAllStackTraces();
		Iterator<java.util.Map.Entry<Thread, StackTraceElement[]>> iter = map.entrySet().iterator();
		Thread t;
		String name;
		while(iter.hasNext()) {
			result = false;
			Map.Entry<Thread, StackTraceElement[]> entry = iter.next();
			t = entry.getKey();
			name = t.getName();
			if(name.equals(CMD_THREAD_PRE_FIX + cmd)){
				result = true;
				break;
			}
		}
		return result;
	}

	/**
	 * Substring match, unlike the two checks above, so it returns true when any live thread's name
	 * contains thread_name anywhere, for example SW_UPGRADE_THREAD as a prefix.
	 */
	public static boolean isRunThread(String thread_name) {
		boolean result = false;
		Map<Thread, StackTraceElement[]> map;
		map = Thread.getAllStackTraces();
		Iterator<java.util.Map.Entry<Thread, StackTraceElement[]>> iter = map.entrySet().iterator();
		Thread t;
		String name;
		while(iter.hasNext()) {
			result = false;
			Map.Entry<Thread, StackTraceElement[]> entry = iter.next();
			t = entry.getKey();
			name = t.getName();
			if(name.contains(thread_name)){
				result = true;
				break;
			}
		}
		return result;
	}
	
	/**
	 * Ends the whole process through System.exit, so no code after this call runs.
	 */
	public static void StationExit(int exit_code) {
		System.exit(0);
	}

}
