package com.almero.app.apkmanager.util;

/**
 * Elapsed-time texts and the polling expiry test.
 */
public class Time {

	private static final long MS_SECOND	= 1000L;
	private static final long MS_MINUTE	= 60L * MS_SECOND;
	private static final long MS_HOUR	= 60L * MS_MINUTE;
	private static final long MS_DAY	= 24L * MS_HOUR;

	/**
	 * An elapsed time in milliseconds as days and h:mm:ss, e.g. 93784000 gives "1일 02:03:04".
	 * A negative time is shown with a leading "-".
	 */
	public static String longToTime(long ms) {
		String sign = "";
		if (ms < 0) {
			sign = "-";
			ms = -ms;
		}
		long days = ms / MS_DAY;
		long hours = (ms % MS_DAY) / MS_HOUR;
		long minutes = (ms % MS_HOUR) / MS_MINUTE;
		long seconds = (ms % MS_MINUTE) / MS_SECOND;
		return String.format("%s%d일 %02d:%02d:%02d", sign, days, hours, minutes, seconds);
	}

	/**
	 * Seconds as minutes and seconds with the given labels: 125 gives "2" + minLabel + " 5" +
	 * secLabel, and under a minute only the seconds part.
	 */
	public static String secToMinSec(long sec, String minLabel, String secLabel) {
		if (sec < 0) {
			sec = 0;
		}
		long min = sec / 60;
		long rest = sec % 60;
		if (min > 0) {
			return min + minLabel + " " + rest + secLabel;
		}
		return rest + secLabel;
	}

	/**
	 * True when period milliseconds have passed since lastTime, or when lastTime lies after
	 * nowTime (the clock was set back), so that a check is never postponed for good.
	 */
	public static boolean is_expire(long nowTime, long lastTime, long period) {
		if (lastTime > nowTime) {
			return true;
		}
		return (nowTime - lastTime) >= period;
	}
}
