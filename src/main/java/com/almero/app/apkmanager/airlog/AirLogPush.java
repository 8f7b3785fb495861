package com.almero.app.apkmanager.airlog;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.almero.app.apkmanager.ApkManager;
import com.almero.app.apkmanager.StationConfig;
import com.almero.app.apkmanager.StationProtocolControl;
import com.almero.app.apkmanager.protocol.protocolTag;
import com.almero.app.apkmanager.service.AirlogService;
import com.almero.app.apkmanager.service.WakefulIntentService;
import com.almero.app.apkmanager.util.stationAirLogUtil;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The air-log commands of the server's push, which PushService hands on when no command of its
 * own matches (case is ignored):
 * <ul>
 * <li>AIRLOG_ON[:minutes]: switches periodic air-log collection on, every minutes (default
 * AirlogService.AIRLOG_TIME), if the phone supports air logs. When collection was off, the
 * switch is marked as the push's (SetAirlogPushOn). AirlogService is started to collect, send
 * and set its alarm.</li>
 * <li>AIRLOG_OFF: switches collection off, only when a push switched it on; a collection the
 * user switched on in the air-log screen stays. AirlogService is started to cancel its alarm.</li>
 * <li>AIRLOG_SEND: collects the logs and uploads them once, now, whatever the switch.</li>
 * </ul>
 * Any other command is ignored.
 */
public class AirLogPush {
	private static final String TAG = "AirLogPush";

	public static final String CMD_AIRLOG_ON	= "AIRLOG_ON";
	public static final String CMD_AIRLOG_OFF	= "AIRLOG_OFF";
	public static final String CMD_AIRLOG_SEND	= "AIRLOG_SEND";

	private static final String CMD_GET_LOG_PATH = "GET_AIRLOG_PATH:SKY";
	private static final Lock lock = new ReentrantLock();

	public static void proc_airlog_cmd(Context context, String server_cmd) {
		if (context == null || server_cmd == null)
			return;

		String[] cmd_and_param_arr = server_cmd.trim().split(":", 2);
		String cmd = cmd_and_param_arr[0];
		String param = (cmd_and_param_arr.length == 2) ? cmd_and_param_arr[1].trim() : null;

		if (CMD_AIRLOG_ON.equalsIgnoreCase(cmd)) {
			airlog_on(context, param);
		} else if (CMD_AIRLOG_OFF.equalsIgnoreCase(cmd)) {
			airlog_off(context);
		} else if (CMD_AIRLOG_SEND.equalsIgnoreCase(cmd)) {
			airlog_send(context);
		} else {
			Log.d(TAG, "unknown push command: " + server_cmd);
		}
	}

	private static void airlog_on(Context context, String param) {
		long period = AirlogService.AIRLOG_TIME;
		if (param != null && param.length() > 0) {
			try {
				long minutes = Long.parseLong(param);
				if (minutes <= 0)
					return;
				period = minutes * 60 * 1000;
			} catch (NumberFormatException e) {
				return;
			}
		}

		// as StationAirlogActivity does: no log path means the phone has no air-log support
		if (StationProtocolControl.airLog_proc(context, CMD_GET_LOG_PATH) == null) {
			Log.d(TAG, "air log not supported");
			return;
		}

		if (StationConfig.GetAirLogFeature(context) <= 0)
			StationConfig.SetAirlogPushOn(context, true);
		StationConfig.SetAirLogFeature(context, period);
		startAirlogService(context);
	}

	private static void airlog_off(Context context) {
		if (!StationConfig.GetAirlogPushOn(context))
			return;
		StationConfig.SetAirLogFeature(context, 0);
		StationConfig.SetAirlogPushOn(context, false);
		startAirlogService(context);
	}

	/** The collection and upload of AirlogService, once and without its switch and timing checks. */
	private static void airlog_send(Context context) {
		lock.lock();
		try {
			stationAirLogUtil util = new stationAirLogUtil(context);
			Context app = context.getApplicationContext();
			boolean is_reset = (app instanceof ApkManager) && ((ApkManager) app).isReset;

			if (util.getAirLog(is_reset) != 0) {
				Log.d(TAG, "no air log to send");
				return;
			}
			if (util.sendAirLog(protocolTag.AIRLOG_CMD_SUB_SENDLOG) == 0) {
				StationConfig.SetAirLoggingTime(context, System.currentTimeMillis());
				if (StationConfig.GetAirlogDelete(context)) {
					util.Delete_SDcard_Log();
				} else {
					util.markSentDir();
				}
			}
			util.deleteZipFile(stationAirLogUtil.ZIP_LOG_PATH);
		} catch (Exception e) {
			Log.e(TAG, "air log send failed", e);
		} finally {
			lock.unlock();
		}
	}

	private static void startAirlogService(Context context) {
		WakefulIntentService.acquireStaticLock(context);
		context.startService(new Intent(context, AirlogService.class));
	}
}
