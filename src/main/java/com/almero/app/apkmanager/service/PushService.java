/*
 * Handles a push wake-up: the intent's auth_magic_str extra is exchanged with the server for a
 * command string, which is then dispatched. doWakefulWork holds a static lock for the whole run
 * and waits two seconds. For NOBILL_ pushes it may switch on network use and non-billing, then it
 * calls protocolServiceManger.GetPushMsg with the current net-use value. proc_server_cmd turns the
 * command into StationConfig changes or service starts, and sends anything it does not match to
 * AirLogPush; push_set_pref applies SET_CFG key=value settings.
 */
package com.almero.app.apkmanager.service;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.almero.app.apkmanager.StationBroadCast;
import com.almero.app.apkmanager.StationConfig;
import com.almero.app.apkmanager.StationEnv;
import com.almero.app.apkmanager.StationFeature;
import com.almero.app.apkmanager.StationProtocolControl;
import com.almero.app.apkmanager.StationThread;
import com.almero.app.apkmanager.StationThreadInfo;
import com.almero.app.apkmanager.StationUIControl;
import com.almero.app.apkmanager.airlog.AirLogPush;
import com.almero.app.apkmanager.dms.StationDMSUtil;
import com.almero.app.apkmanager.net.WIFIControl;
import com.almero.app.apkmanager.protocol.protocolServiceManger;
import com.almero.app.apkmanager.util.sCarrierInfo;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class PushService extends WakefulIntentService {
	/**
	 * proc_server_cmd compares the plain commands whole with equalsIgnoreCase, while it finds
	 * MAX_3GNET_LIMITSIZE_CHANGE with contains and DMS, LINK, SET_CFG and GET_APP_RANKING as
	 * prefixes.
	 */
	private static final String CMD_NON_BILLING_AUTO_UPGRADE_NOW 	= "NONBILLING_AUTO_UPGRADE_NOW";
	private static final String CMD_CHECK_NOTI 						= "STATION_NOTI_CHECK";
	private static final String CMD_USER_DMS_MESSAGE 				= "DMS";
	private static final String CMD_AUTO_UPGRADE					= "AUTO_UPGRADE";
	private static final String CMD_AUTO_UPGRADE_NOW				= "AUTO_UPGRADE_NOW";
	private static final String CMD_NONBILLING						= "NONBILLING_AUTO_UPGRADE";
	private static final String CMD_LINK 							= "LINK";
	private static final String CMD_SET_CFG							= "SET_CFG";
	private static final String CMD_MAX_3GNET_LIMITSIZE_CHANGE 		= "MAX_3GNET_LIMITSIZE_CHANGE";
	private static final String CMD_GET_APP_RANK 					= "GET_APP_RANKING";
	private static final String CMD_NO_LIMIT_AUTO_UPGRADE			= "NO_LIMIT_AUTO_UPGRADE";
	private static final String CMD_NO_LIMIT_AUTO_UPGRADE_NOW		= "NO_LIMIT_AUTO_UPGRADE_NOW";
	
	/**
	 * The marker is searched for anywhere in auth_magic_str, not only at its start.
	 */
	private static final String NOBILL_KEY							= "NOBILL_";
	
	private Context mContext;
	/**
	 * Static and shared by all instances, so pushes are processed one at a time.
	 */
	private static final Lock lock = new ReentrantLock();
		
	public PushService() {
		super("PushService");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		mContext = this;
	}

	@Override
	void doWakefulWork(Intent intent) {
		lock.lock();		
		try {
			// An intent with no extras ends the run before the delay or any server call.
			Bundle bundle = intent.getExtras();
			if (bundle == null)
				return;
			
			String magic_num_str = bundle.getString("auth_magic_str");
			
			try {
				// The delay comes before the null check on the magic string; if it is interrupted,
				// the trace is printed and processing continues.
				Thread.sleep(2000);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			
			if (magic_num_str == null)
				return;
			
			int net_use = StationConfig.GetNetUse(mContext);
			
			// SKT 상용 서버에서 non billing push가 오면, non billing 설정 및 네트워크 사용 허용.
			if(StationFeature.is_skt_non_billing_push && 
					magic_num_str.contains(NOBILL_KEY) && is_carrier_SKT() && !WIFIControl.IsConnect(mContext)){
				// This is reached only when the feature flag is on, the marker is present,
				// is_carrier_SKT is true and Wi-Fi is not connected. A net_use of 0 is raised to 1
				// and other values are kept, then net_use is read again so the service manager
				// gets the updated value.
				if(net_use == 0)
					StationConfig.SetNetUse(mContext, 1);

				StationConfig.SetNonBilling(mContext, true);
				
				net_use = StationConfig.GetNetUse(mContext);
			}
			
   			String server_cmd = null;
   			try{
   	   			// Any exception from building the manager or calling GetPushMsg is logged and
   	   			// leaves server_cmd null, which ends the run after the tracker log below.
   	   			protocolServiceManger svcMgr = new protocolServiceManger(mContext, net_use, null, false);
   	   			server_cmd = (String)svcMgr.GetPushMsg(magic_num_str, null);
   			}
   			catch(Exception e){	
   				StationDMSUtil.trackerLog("Get PushMsg error : " + e.toString());
   			}
   			StationDMSUtil.trackerLog("Get PushMsg : " + server_cmd);
   			
   			if (server_cmd == null)
   				return;
   			
   			proc_server_cmd(server_cmd);
		}
		
		finally {
			lock.unlock();
		}
	}
	
	/**
	 * The order of the checks matters: exact commands first, then MAX_3GNET anywhere in the
	 * string, then prefixes. A string starting with DMS that also contains SMS_CMD_PRIM therefore
	 * goes to the DMS service.
	 */
	private void proc_server_cmd(String server_cmd)
	{
		if (server_cmd != null) {
			if (CMD_CHECK_NOTI.equalsIgnoreCase(server_cmd)) {
				// The time is cleared whatever the user's setting, but the check service is
				// started only when GetUpdateNoti is true.
				StationConfig.SetLastNotiTime(mContext, 0);
				if (StationConfig.GetUpdateNoti(mContext))
					// 즉시 알람 동작 설정시, 업데이트 체크 서비스 시작.
					StationBroadCast.startPkgService(mContext, StationService.NOTI_CHECK, null, null, 0);
			}
			else if (CMD_AUTO_UPGRADE.equalsIgnoreCase(server_cmd)) {
				// AUTO_UPGRADE and NONBILLING only clear the last auto-upgrade time and start no
				// service.
				StationConfig.SetLastAutoUpgradeTime(mContext, 0);
			}
			else if (CMD_NONBILLING.equalsIgnoreCase(server_cmd)) {
				StationConfig.SetLastAutoUpgradeTime(mContext, 0);
			}
			else if (CMD_AUTO_UPGRADE_NOW.equalsIgnoreCase(server_cmd)) {
				// The _NOW variants also set the auto SW alarm flag and start the AUTO_UPGRADE
				// service immediately.
				StationConfig.SetAutoSWAlarm(mContext, true);
				StationConfig.SetLastAutoUpgradeTime(mContext, 0);
				// 즉시 업데이트를 위해서 기존에 자동업데이트 인지 Flag TRUE로 동작.
				StationBroadCast.startPkgService(mContext, StationService.AUTO_UPGRADE, null, null, 0);
			}
			else if (CMD_NON_BILLING_AUTO_UPGRADE_NOW.equalsIgnoreCase(server_cmd)) {
				StationConfig.SetAutoSWAlarm(mContext, true);
				StationConfig.SetLastAutoUpgradeTime(mContext, 0);
				// 즉시 업데이트를 위해서 기존에 자동업데이트 인지 Flag TRUE로 동작.
				StationBroadCast.startPkgService(mContext, StationService.AUTO_UPGRADE, null, null, 0);
			}
			else if (CMD_NO_LIMIT_AUTO_UPGRADE.equalsIgnoreCase(server_cmd)) {
				// The NO_LIMIT variants store this fixed limit size first; only the _NOW one also
				// starts the service.
				StationConfig.SetFirmwareUpdateLimitSize(mContext, 10737418240L);
				StationConfig.SetLastAutoUpgradeTime(mContext, 0);
			}
			else if (CMD_NO_LIMIT_AUTO_UPGRADE_NOW.equalsIgnoreCase(server_cmd)) {
				StationConfig.SetFirmwareUpdateLimitSize(mContext, 10737418240L);
				StationConfig.SetAutoSWAlarm(mContext, true);
				StationConfig.SetLastAutoUpgradeTime(mContext, 0);
				// 즉시 업데이트를 위해서 기존에 자동업데이트 인지 Flag TRUE로 동작.
				StationBroadCast.startPkgService(mContext, StationService.AUTO_UPGRADE, null, null, 0);
			}
			else if (server_cmd.contains(CMD_MAX_3GNET_LIMITSIZE_CHANGE)) {
				// A split limit of 2 keeps any later colons in the parameter. For example,
				// "MAX_3GNET_LIMITSIZE_CHANGE:50" stores 50 × 1048576 = 52428800 bytes; without a
				// colon the limit is left unchanged.
				String[] cmd_and_param_arr = server_cmd.split(":", 2);
				String server_cmd_llimisize_change = null;
				String server_param_llimisize = null;
				if (cmd_and_param_arr.length == 2){
					server_cmd_llimisize_change = cmd_and_param_arr[0];
					server_param_llimisize = cmd_and_param_arr[1];
				}

				if (CMD_MAX_3GNET_LIMITSIZE_CHANGE.equalsIgnoreCase(server_cmd_llimisize_change) &&
					server_param_llimisize != null){
					// MB 단위 값을 byte로 변환
					long llimitsize = 1048576 * Long.parseLong(server_param_llimisize);
					StationConfig.SetFirmwareUpdateLimitSize(mContext, llimitsize);
				}

				// After any limit-size command, non-billing is switched off when the feature flag
				// is on and the carrier check passes, even if no limit was stored.
				if(StationFeature.is_skt_non_billing_push){
					if(is_carrier_SKT()){
						if(StationConfig.GetNonBilling(mContext)){
							StationConfig.SetNonBilling(mContext, false);
						}
					}
				}
			}
			else if (server_cmd.startsWith(CMD_USER_DMS_MESSAGE)) {
				// The whole command string is passed on unchanged.
				DmsGetMsgService.startDmsGetMsgService(mContext, server_cmd);
			}
			else if (server_cmd.contains(StationDMSUtil.SMS_CMD_PRIM))
			{
				StationDMSUtil dmsUtil = new StationDMSUtil(this);
				// String.split treats SMS_CMD_PRIM as a regular expression. params[0] becomes the
				// first sendSMS argument and the marker is put back in front of params[1]; any
				// text after a second marker is dropped.
				String[] params = server_cmd.split(StationDMSUtil.SMS_CMD_PRIM);
				if (params.length >= 2) {
					dmsUtil.sendSMS(params[0], StationDMSUtil.SMS_CMD_PRIM + params[1], true);
				}
			} else if (server_cmd.startsWith(CMD_LINK)) {
				// The link check service starts only when the parameter after "LINK:" equals this
				// device's C2DM registration id.
				String[] cmd_and_param_arr = server_cmd.split(":", 2);
				if (cmd_and_param_arr != null && cmd_and_param_arr.length == 2) {
					String parm_str = cmd_and_param_arr[1];
					
					String c2dm_id = StationProtocolControl.getC2DMRegID(mContext);
					if (c2dm_id.equals(parm_str)) {
						DmsCheckPushLinkService.start(mContext);
					}
				}
			} else if (server_cmd.startsWith(CMD_SET_CFG)) {
				// Expects "SET_CFG:key=value"; without a colon nothing is applied.
				String[] cmd_and_param_arr = server_cmd.split(":", 2);
				
				String push_cfg_key_and_val = null;
				if (cmd_and_param_arr.length == 2)
					push_cfg_key_and_val = cmd_and_param_arr[1];
				
				if (push_cfg_key_and_val != null) {
					push_set_pref(push_cfg_key_and_val);
				}
			} else if (server_cmd.startsWith(CMD_GET_APP_RANK)) {
				// The work runs on a newly started StationThread, so this method returns without
				// waiting for it.
				StationThreadInfo info = new StationThreadInfo(mContext, 200, null);
				info.id = 0;
				StationThread background = new StationThread(info);
				background.start();
			} else {
				// Any command not matched above is handed to AirLogPush as is.
				AirLogPush.proc_airlog_cmd(mContext, server_cmd);
			}
		}
	}
	
	// SKT 상용 non-billing push 수신을 위한 함수.
	private boolean is_carrier_SKT(){
		// A new sCarrierInfo is built on each call, so the carrier is checked fresh every time.
		sCarrierInfo carrier_info;
		carrier_info = new sCarrierInfo(mContext);
		return carrier_info.iscarrierSKT();
	}

	/**
	 * Splits at the first '=', so "AUTO_SW_TEST=ON" gives key AUTO_SW_TEST and value ON. Unknown
	 * keys do nothing, and any exception is swallowed.
	 */
	private void push_set_pref(String key_and_val) {
		try{
			String[] key_and_val_arr = key_and_val.split("=", 2);
			
			String push_cfg_cmd		= null;
			String push_cfg_val		= null;
			
			if (key_and_val_arr.length == 2) {
				push_cfg_cmd = key_and_val_arr[0];
				push_cfg_val = key_and_val_arr[1];
			}

			// 쿼리 변경 파라미터 이름 :  SET_CFG, 설정명 AUTO_SW_TEST, 설정값 ON or OFF
			if(push_cfg_cmd != null && push_cfg_val != null){
				Log.d("STATION", "cmd=" + push_cfg_cmd + " val=" +push_cfg_val);
				if("AUTO_SW_TEST".equals(push_cfg_cmd)){
					// Values are compared case-sensitively, so only "ON" and "OFF" change
					// anything.
					if(push_cfg_val.equals("ON")){
						StationConfig.setAutoUpgradeValue(mContext, 11);
						StationProtocolControl.pam_proc(mContext,"SET_SW_AUTO_TEST:1");
						StationUIControl.SetStateNotification(mContext, StationUIControl.STATE_NOTI_SW_AUTO_TEST, 0 );
					}
					else if(push_cfg_val.equals("OFF")){
						StationConfig.setAutoUpgradeValue(mContext, 12);
						StationProtocolControl.pam_proc(mContext,"SET_SW_AUTO_TEST:0");
						// Turning the test off also sends SET_EFS_INIT:0 and removes the state
						// notification that was added when it was turned on.
						StationProtocolControl.pam_proc(mContext,"SET_EFS_INIT:0");
						StationUIControl.DelStateNotification(mContext, StationUIControl.STATE_NOTI_SW_AUTO_TEST);
					}
				}
				else if("OPENING_ELAPSED_TIME".equals(push_cfg_cmd)){
					// define ELAPSED TIME (ms) = 1주일 단위.
					long week_time = 0;

					long now_time = System.currentTimeMillis();

					try{
						// The value is a count of weeks: "2" gives 2 × A_WEEK_TIME_MS. A parse
						// failure leaves 0, which makes the first start time equal to now.
						week_time = Long.parseLong(push_cfg_val);
						week_time *= StationEnv.A_WEEK_TIME_MS;
					}
					catch(Exception e){}

		        	// The last auto-upgrade time is set to now whether or not the value parsed.
		        	StationConfig.SetLastAutoUpgradeTime(mContext, now_time);
		        	long open_elasped_time = now_time - week_time;
		        	// If the elapsed span is at least as large as now, the difference is ≤ 0 and
		        	// the first start time falls back to now.
		        	if(open_elasped_time <= 0){
		        		open_elasped_time = now_time;
		        	}
					StationConfig.setFirstStartTime(mContext, open_elasped_time);	// 현재 시간(ms) - 경과시간
				}
			}
		}
		catch(Exception e){}
	}

}
