package com.almero.app.apkmanager.dms;

import android.content.Context;
import android.content.res.Configuration;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.almero.app.apkmanager.R;
import com.almero.app.apkmanager.StationProtocolControl;
import com.almero.app.apkmanager.file.APKFileControl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Helpers of the lost-phone (remote management) service: the SMS command marker and sending, the
 * tracker log, a summary of the values the privileged service keeps, the USIM check and the theme
 * and icon of the set-up screens.
 */
public class StationDMSUtil {
	private static final String TAG = "StationDMS";

	/**
	 * Marks a remote command in an SMS. A push "<phone number>" + SMS_CMD_PRIM + "<command>" has the
	 * phone send SMS_CMD_PRIM + "<command>" to that number. Used as a regular expression by split,
	 * so it holds no special characters.
	 */
	public static final String SMS_CMD_PRIM = "VDMS#";

	/** The tracker log, kept in the app's files folder; it starts over past MAX_TRACKER_LOG. */
	public static final String TRACKER_LOG_FILE = APKFileControl.NEW_WORK_PATH + "/dms_tracker.log";
	private static final long MAX_TRACKER_LOG = 256 * 1024;

	private Context mContext;

	public StationDMSUtil(Context context) {
		mContext = context;
	}

	/**
	 * Sends body to phone as a text SMS, in parts when it is longer than one message. bLog also
	 * writes the send to the tracker log.
	 */
	public void sendSMS(String phone, String body, boolean bLog) {
		if (phone == null || phone.trim().length() == 0 || body == null) {
			return;
		}
		phone = phone.trim();
		SmsManager sms = SmsManager.getDefault();
		ArrayList<String> parts = sms.divideMessage(body);
		if (parts.size() > 1) {
			sms.sendMultipartTextMessage(phone, null, parts, null, null);
		} else {
			sms.sendTextMessage(phone, null, body, null, null);
		}
		if (bLog) {
			trackerLog("SMS sent to " + phone + " : " + body);
		}
	}

	public static synchronized void trackerLog(String msg) {
		Log.d(TAG, String.valueOf(msg));
		File log = new File(TRACKER_LOG_FILE);
		File dir = log.getParentFile();
		if (dir == null || !dir.isDirectory()) {
			return;
		}
		if (log.length() > MAX_TRACKER_LOG) {
			log.delete();
		}
		String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()) + " " + msg + "\n";
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(log, true);
			out.write(line.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			Log.w(TAG, "tracker log: " + e);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * The remote-management values of the privileged service, for the logs: hold bits, hold
	 * message, delete mask and whether a lock password is set (not the password itself).
	 */
	public static String getDMSValues(Context context) {
		String hold = StationProtocolControl.pam_proc(context, "DMS_GET_HOLD:SKY");
		String holdInfo = StationProtocolControl.pam_proc(context, "DMS_GET_HOLD_INFO:");
		String delData = StationProtocolControl.pam_proc(context, "DMS_GET_DEL_DATA:");
		String pw = StationProtocolControl.pam_proc(context, "DMS_GET_PW:SKY");
		boolean pwSet = pw != null && pw.length() != 0 && !pw.equals("NOK");
		return "HOLD=" + hold + ", HOLD_INFO=" + holdInfo + ", DEL_DATA=" + delData + ", PW=" + (pwSet ? "set" : "none");
	}

	public static boolean isUsimAbsent(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getSimState() == TelephonyManager.SIM_STATE_ABSENT;
	}

	/** The black theme while the phone is in night mode, otherwise the light one. */
	public static int getCertusTheme(Context context) {
		int night = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
		if (night == Configuration.UI_MODE_NIGHT_YES) {
			return R.style.Theme_BlackPT;
		}
		return android.R.style.Theme_Holo_Light;
	}

	/** The action bar icon of the set-up screens. */
	public static int getCertusIcon(Context context) {
		return R.drawable.sky_station_icon;
	}
}
