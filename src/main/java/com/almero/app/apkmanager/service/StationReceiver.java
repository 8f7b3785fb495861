package com.almero.app.apkmanager.service;

import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import com.almero.app.apkmanager.StationBroadCast;
import com.almero.app.apkmanager.StationConfig;
import com.almero.app.apkmanager.dms.StationDMSUtil;
import com.almero.app.apkmanager.net.DataConnectionControl;

/**
 * Receives the app's alarms and the phone's broadcasts and starts the job each one stands for.
 */
public class StationReceiver extends BroadcastReceiver {
	public static final String ACTION_NOTI = "com.almero.app.apkmanager.APKManagerReceiver.noti";
	public static final String ACTION_AUTOUPDATE = "com.almero.app.apkmanager.APKManagerReceiver.autoupdate";
	public static final String ACTION_SW_ALARM = "com.almero.app.apkmanager.action.SW_ALARM";
	public static final String ACTION_RESERVE_SW_ALARM = "com.almero.app.apkmanager.action.Reservie_SW_ALARM";
	public static final String ACTION_AIRLOG_ALARM = "com.almero.app.apkmanager.action.ACTION_AIRLOG_ALARM";
	public static final String ACTION_DATE_CHANGED = "com.almero.app.apkmanager.action.ACTION_APKMANAGER_DATE_CHANGED";
	public static final String ACTION_FOTA_IPC = "com.almero.app.apkmanager.action.FOTA_IPC";
	public static final String ACTION_SIM_STATE_CHANGED = "android.intent.action.SIM_STATE_CHANGED";

	/** The push agent's extra that carries the message for PushService. */
	public static final String EXTRA_C2DM_MESSAGE = "almero.c2dm.intent.extra.C2DM_MESSAGE";
	/** An SMS holding this command is the SMS push of the firmware check. */
	public static final String SMS_PUSH_PRIM = "STATION_NOTI_CHECK";

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (action == null)
			return;

		if (ACTION_NOTI.equals(action)) {
			StationBroadCast.startPkgService(context, StationService.STATUS, intent.getStringExtra("name"), null, 0);
		} else if (ACTION_AUTOUPDATE.equals(action)) {
			StationBroadCast.startPkgService(context, StationService.NOTI_CHECK, null, null, 0);
		} else if (ACTION_SW_ALARM.equals(action)) {
			// The alarm's run does the update itself, not the scheduling of the next alarms.
			StationConfig.SetAutoSWAlarm(context, true);
			StationBroadCast.startPkgService(context, StationService.AUTO_UPGRADE, null, null, 0);
		} else if (ACTION_DATE_CHANGED.equals(action)) {
			// Each day starts with a scheduling run: it sets the day's check and update alarms.
			StationConfig.SetAutoSWAlarm(context, false);
			StationBroadCast.startPkgService(context, StationService.AUTO_UPGRADE, null, null, 0);
		} else if (ACTION_RESERVE_SW_ALARM.equals(action)) {
			startWakeful(context, new Intent(context, SwAlarmService.class));
		} else if (ACTION_AIRLOG_ALARM.equals(action)) {
			startWakeful(context, new Intent(context, AirlogService.class));
		} else if (ACTION_FOTA_IPC.equals(action)) {
			startWakeful(context, new Intent(context, IPCService.class));
		} else if (StationBroadCast.ACTION_LIST.equals(action)) {
			Uri data = intent.getData();
			if (data != null)
				StationBroadCast.startStationActivity(context, data.getSchemeSpecificPart());
		} else if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
			DmsBootCheckService.start(context, null);
			startWakeful(context, new Intent(context, PreloadService.class));
			// Terms not accepted yet (set-up wizard skipped or "later"): ask once the set-up is over.
			if (StationConfig.GetStationUseConfirm(context) == 0)
				StationBroadCast.startGoogleAccountService(context, GoogleAccountService.FIRST_BOOT_SETUP);
		} else if (AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION.equals(action)) {
			// An account added while the terms are not accepted yet: ask once the user is back home.
			if (StationConfig.GetStationUseConfirm(context) == 0)
				StationBroadCast.startGoogleAccountService(context, GoogleAccountService.GOOGLE_ACCOUNT_ADD);
		} else if (ACTION_SIM_STATE_CHANGED.equals(action)) {
			DmsBootCheckService.start(context, intent.getStringExtra("ss"));
		} else if (Intent.ACTION_PACKAGE_ADDED.equals(action) || Intent.ACTION_PACKAGE_REMOVED.equals(action)
				|| Intent.ACTION_PACKAGE_REPLACED.equals(action)) {
			Uri data = intent.getData();
			// An update sends REMOVED and ADDED before REPLACED; only REPLACED stands for it.
			boolean replacing = !Intent.ACTION_PACKAGE_REPLACED.equals(action)
					&& intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
			if (data != null && !replacing)
				StationBroadCast.startCacheService(context, 0, data.getSchemeSpecificPart(), action, 0);
		} else if (StationBroadCast.INTENT_ACTION_C2DM_RESULT.equals(action)) {
			String message = intent.getStringExtra(EXTRA_C2DM_MESSAGE);
			if (message != null) {
				Intent service = new Intent(context, PushService.class);
				service.putExtra("auth_magic_str", message);
				startWakeful(context, service);
			}
		} else if (Telephony.Sms.Intents.SMS_RECEIVED_ACTION.equals(action)) {
			onSms(context, intent);
		}
	}

	private static void startWakeful(Context context, Intent service) {
		WakefulIntentService.acquireStaticLock(context);
		context.startService(service);
	}

	private void onSms(final Context context, Intent intent) {
		SmsMessage[] msgs = Telephony.Sms.Intents.getMessagesFromIntent(intent);
		if (msgs == null || msgs.length == 0)
			return;
		StringBuilder sb = new StringBuilder();
		for (SmsMessage m : msgs) {
			if (m != null && m.getMessageBody() != null)
				sb.append(m.getMessageBody());
		}
		String body = sb.toString();

		if (body.contains(StationDMSUtil.SMS_CMD_PRIM)) {
			final SMSCommand cmd = new SMSCommand(body);
			final Context app = context.getApplicationContext();
			// Opening the data connection waits up to 30 seconds, so it runs off the main thread.
			new Thread("SMSCommand") {
				public void run() {
					PowerManager pm = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
					PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
							"com.almero.app.apkmanager:SMSCommand");
					wl.acquire(60 * 1000);
					try {
						new DataConnectionControl(app).openDataConnection(cmd);
					} finally {
						if (wl.isHeld())
							wl.release();
					}
				}
			}.start();
		} else if (body.contains(SMS_PUSH_PRIM)) {
			Intent service = new Intent(context, SMSPushService.class);
			service.putExtra("sms_magic_str", body);
			startWakeful(context, service);
		}
	}

	/**
	 * A remote-management command received by SMS: StationDMSUtil.SMS_CMD_PRIM followed by the
	 * group index of the server's message.
	 */
	public static class SMSCommand {
		private final String mGroupIndex;

		public SMSCommand(String body) {
			String rest = body.substring(body.indexOf(StationDMSUtil.SMS_CMD_PRIM)
					+ StationDMSUtil.SMS_CMD_PRIM.length()).trim();
			String[] parts = rest.split("\\s+");
			mGroupIndex = parts[0].length() > 0 ? parts[0] : null;
		}

		/** The group index, or null when the SMS names none. */
		public String getGroupIndex() {
			return mGroupIndex;
		}
	}
}
