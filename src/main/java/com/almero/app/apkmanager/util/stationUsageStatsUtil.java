package com.almero.app.apkmanager.util;

import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.os.Build;

import com.almero.app.apkmanager.item.stationUsageStats;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The apps' launch counts and last launch times for the store's ranking, taken from the phone's
 * UsageStatsManager (foreground events; Android 5.1 and later, with the usage-access permission)
 * and kept in the station's own copy, files/usagestats.txt, between the ranking passes.
 *
 * The usage list text (getUsageList, copyUsageStatsToStation, and the stored copy) is one line
 * per package, tab separated: packageName, launch count, last launch time (ms); before them a
 * header line "#" + first time + tab + last time (ms) of the period it covers.
 */
public class stationUsageStatsUtil {

	private static final long MS_DAY			= 24L * 60 * 60 * 1000;
	/** Usage is gathered and copied at most once in this period. */
	private static final long RANKING_PERIOD	= MS_DAY;
	/** How far back the phone's usage history is read. */
	private static final long USAGE_HISTORY		= 30L * MS_DAY;
	private static final String USAGE_FILE		= "usagestats.txt";

	private Context mContext;

	public stationUsageStatsUtil(Context context) {
		mContext = context;
	}

	/** True when the ranking period has passed since lastDate (or the clock went back). */
	public boolean is_Expire(long nowDate, long lastDate) {
		return Time.is_expire(nowDate, lastDate, RANKING_PERIOD);
	}

	/**
	 * The phone's launches of the last 30 days as usage list text, or null when the phone keeps
	 * no usage statistics for this app or none were recorded.
	 */
	public String getUsageList() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
			return null;
		}
		UsageStatsManager usm = (UsageStatsManager) mContext.getSystemService(Context.USAGE_STATS_SERVICE);
		if (usm == null) {
			return null;
		}
		long end = System.currentTimeMillis();
		UsageEvents events = usm.queryEvents(end - USAGE_HISTORY, end);
		if (events == null) {
			return null;
		}

		Map<String, stationUsageStats> launches = new LinkedHashMap<String, stationUsageStats>();
		long first = 0;
		UsageEvents.Event event = new UsageEvents.Event();
		while (events.hasNextEvent()) {
			events.getNextEvent(event);
			if (event.getEventType() != UsageEvents.Event.MOVE_TO_FOREGROUND) {
				continue;
			}
			String pkg = event.getPackageName();
			long time = event.getTimeStamp();
			if (pkg == null) {
				continue;
			}
			if (first == 0 || time < first) {
				first = time;
			}
			stationUsageStats stats = launches.get(pkg);
			if (stats == null) {
				launches.put(pkg, new stationUsageStats(pkg, 1, time));
			} else {
				stats.mLaunchCount++;
				if (time > stats.mLaunchTime) {
					stats.mLaunchTime = time;
				}
			}
		}
		if (launches.isEmpty()) {
			return null;
		}
		return toText(first, end, new ArrayList<stationUsageStats>(launches.values()));
	}

	/**
	 * Stores usage list text as the station's copy: with bReplace it replaces the copy, otherwise
	 * it is added to it (counts summed, the later launch time kept, the period widened). Returns
	 * the number of days the stored copy covers (a started day counts), 0 when the text holds
	 * no package or the copy cannot be written.
	 */
	public int copyUsageStatsToStation(String usageList, boolean bReplace) {
		long[] period = new long[2];
		List<stationUsageStats> list = parse(usageList, period);
		if (list == null || list.isEmpty()) {
			return 0;
		}
		if (!bReplace) {
			long[] oldPeriod = new long[2];
			List<stationUsageStats> old = parse(readCopy(), oldPeriod);
			if (old != null) {
				for (stationUsageStats o : old) {
					stationUsageStats n = findByPkgName(list, o.mPkgName);
					if (n == null) {
						list.add(o);
					} else {
						n.mLaunchCount += o.mLaunchCount;
						n.mLaunchTime = Math.max(n.mLaunchTime, o.mLaunchTime);
					}
				}
				if (oldPeriod[0] > 0) {
					period[0] = (period[0] > 0) ? Math.min(period[0], oldPeriod[0]) : oldPeriod[0];
					period[1] = Math.max(period[1], oldPeriod[1]);
				}
			}
		}
		try {
			FileUtils.writeStringToFile(getCopyFile(), toText(period[0], period[1], list),
					StandardCharsets.UTF_8, false);
		} catch (IOException e) {
			return 0;
		}
		if (period[0] <= 0 || period[1] < period[0]) {
			// a text without its period covers at least the day it was taken on
			return 1;
		}
		return (int) Math.max(1, (period[1] - period[0] + MS_DAY - 1) / MS_DAY);
	}

	/** The station's stored copy as a list, or null when there is no copy. */
	public ArrayList<stationUsageStats> getUsageStats() {
		return parse(readCopy(), new long[2]);
	}

	/** The entry of pkgName in list, or null. */
	public stationUsageStats findByPkgName(List<stationUsageStats> list, String pkgName) {
		if (list == null || pkgName == null) {
			return null;
		}
		for (stationUsageStats stats : list) {
			if (pkgName.equals(stats.mPkgName)) {
				return stats;
			}
		}
		return null;
	}

	private File getCopyFile() {
		return new File(mContext.getFilesDir(), USAGE_FILE);
	}

	private String readCopy() {
		File file = getCopyFile();
		if (!file.isFile()) {
			return null;
		}
		try {
			return FileUtils.readFileToString(file, StandardCharsets.UTF_8);
		} catch (IOException e) {
			return null;
		}
	}

	private static String toText(long first, long last, List<stationUsageStats> list) {
		StringBuilder sb = new StringBuilder();
		sb.append('#').append(first).append('\t').append(last).append('\n');
		for (stationUsageStats stats : list) {
			sb.append(stats.mPkgName).append('\t')
				.append(stats.mLaunchCount).append('\t')
				.append(stats.mLaunchTime).append('\n');
		}
		return sb.toString();
	}

	/** Parses usage list text; period receives its first and last time. Null for null text. */
	private static ArrayList<stationUsageStats> parse(String text, long[] period) {
		if (text == null) {
			return null;
		}
		ArrayList<stationUsageStats> list = new ArrayList<stationUsageStats>();
		for (String line : text.split("\n")) {
			String[] parts = line.trim().split("\t");
			try {
				if (line.startsWith("#")) {
					if (parts.length == 2) {
						period[0] = Long.parseLong(parts[0].substring(1));
						period[1] = Long.parseLong(parts[1]);
					}
				} else if (parts.length == 3 && parts[0].length() > 0) {
					list.add(new stationUsageStats(parts[0], Integer.parseInt(parts[1]),
							Long.parseLong(parts[2])));
				}
			} catch (NumberFormatException e) {
				// a damaged line is left out
			}
		}
		return list;
	}
}
