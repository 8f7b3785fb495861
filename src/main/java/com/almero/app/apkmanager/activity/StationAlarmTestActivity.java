/*
 * Test screen for the automatic software-upgrade schedule. Each resume shows today's date and
 * recomputes, from the stored first-start and last-auto-upgrade times, which age band the device
 * is in, whether an upgrade is due and when the next one would be scheduled; button3 repeats that
 * computation on demand. button1 wipes the downloaded upgrade data, its database, two
 * notifications and the pending auto-update alarm. button2 opens the system date settings so the
 * clock can be moved to test the bands.
 */
package com.almero.app.apkmanager.activity;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.almero.app.apkmanager.R;
import com.almero.app.apkmanager.StationConfig;
import com.almero.app.apkmanager.StationEnv;
import com.almero.app.apkmanager.StationUIControl;
import com.almero.app.apkmanager.file.StationFirmwareFS;
import com.almero.app.apkmanager.net.WIFIControl;
import com.almero.app.apkmanager.service.StationReceiver;
import com.almero.app.apkmanager.util.Time;

public class StationAlarmTestActivity extends StationCommonActivity {

	Context mContext;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = getApplicationContext();
		setContentView(R.layout.alarmtest_activity_layout);
		initUI();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		getCurTime();	
		
		setInfo();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private void initUI() {
		Button btnDel = (Button)findViewById(R.id.button1);
		btnDel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				StationConfig.SetIsSW(mContext, false);
        		StationUIControl.DelStateNotification(mContext, StationUIControl.STATE_NOTI_UPGRADE);
        		StationUIControl.DelStateNotification(mContext, StationUIControl.STATE_NOTI_SW_STOP_ID);
        		StationFirmwareFS.delete_db(mContext);
        		StationFirmwareFS.deleteAllFile(mContext);
        		
        		//when data & DB is deleted alarm must be canceled
        		Intent intent = new Intent("com.almero.app.apkmanager.APKManagerReceiver.autoupdate");
        		// Action, target class and request code 0 must match the PendingIntent the alarm
        		// was scheduled with, since AlarmManager.cancel only removes alarms whose intent
        		// matches.
        		intent.setClassName("com.almero.app.apkmanager", StationReceiver.class.getName());
        		PendingIntent sender = PendingIntent.getBroadcast(
        		        mContext, 0, intent, PendingIntent.FLAG_ONE_SHOT);
        		AlarmManager manager = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
        		manager.cancel(sender);
        		
        		StationUIControl.SendToastMsg(mContext, null, "SW 업그레이드 다운로드 DATA 와 DB 정보가 삭제 되었습니다.", 3000, 0);
			}
		});
		
		//Add listener for setting time
		Button btnsetTime = (Button)findViewById(R.id.button2);
		btnsetTime.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				//Launch android date setting UI
				Intent i = new Intent();
				i.setAction(android.provider.Settings.ACTION_DATE_SETTINGS);
				// Needed because mContext is the application context, not an activity.
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// On a device with no date settings screen the tap simply has no effect.
				try {
					mContext.startActivity(i);
				} catch (ActivityNotFoundException e) {
					
				} catch(Exception e) {
					
				}
			}
		});
		
		Button btn3 = (Button)findViewById(R.id.button3);
		btn3.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				setInfo();			
			}
		});
		
		//show SW update policy
		TextView txt2 = (TextView)findViewById(R.id.policytxt);
		String policyText = "자동 업그레이드 정책은 다음과 같다.\n"
				+ "개통 후 바로 시도\n"
				+ "개통 후 16시간 후 시도\n"
				+ "개통 후 ~ 90일  - 7일에 한번\n"
				+ "90일 ~ 180일 - 14일에 한번\n"
				+ "180일 ~ 360일 - 42일에 한번\n"
				+ "360일 이후 - 90일에 한번";
		txt2.setText(policyText);
	}
	
	/**
	 * Besides filling the open-date, last-upgrade and schedule views, this writes the first-start
	 * time when the stored one is below the threshold, so the first call on a fresh device fixes
	 * the start of the schedule at that moment.
	 */
	private void setInfo() {
		long now_time = System.currentTimeMillis();
		long first_up_time = StationConfig.getFirstStartTime(mContext);
		String first_time = DateUtils.formatDateTime(mContext, first_up_time, DateUtils.FORMAT_SHOW_DATE|
				DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_YEAR);
		TextView txt3 = (TextView)findViewById(R.id.opendate);
		String openElapsedText = Time.longToTime(now_time - first_up_time);	
		txt3.setText("개통시간 : " + first_time + "\n경과시간 : " + openElapsedText);
		
		// Elapsed time since the last auto upgrade drives the interval checks below.
		long last_auto_upgrade_time = StationConfig.GetLastAutoUpgradeTime(mContext);
		String check_time = DateUtils.formatDateTime(mContext, last_auto_upgrade_time, 	DateUtils.FORMAT_SHOW_DATE|
				DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_YEAR);
		TextView txt5 = (TextView)findViewById(R.id.lastcheck);
		String lastElapsedText =  Time.longToTime(now_time - last_auto_upgrade_time);
		txt5.setText("마지막 자동 업그레이드 : " + check_time + "\n경과시간 : "+ lastElapsedText);
		
		//set alarm time for next automatic SW upgrade
		long time_ms_24_hour = 1000*60*60*24;
		long time_ms_3_month = time_ms_24_hour*90;
		long time_ms_6_month = time_ms_3_month*2;
		long time_ms_12_month = time_ms_6_month*2;
		long opening_elapsed_time, sw_auto_check_elapsed_time;	
		String applyText;
		long nextUpTime = 0;
		
		//a first start time earlier than this is treated as not set
		long base_time = 1325834729297L;
		// Any stored first-start time below this constant counts as unset, including 0.
		if (first_up_time < base_time) {
			//first start time not set yet, use now
			first_up_time = now_time;
			StationConfig.setFirstStartTime(mContext, now_time);
		}
		
		opening_elapsed_time = now_time - first_up_time;
		sw_auto_check_elapsed_time = now_time - last_auto_upgrade_time;

		//when wifi is connected, treat elapsed time since opening as 3 months
		if (WIFIControl.IsConnect(mContext)) {
			// Exactly 90 days fails the strict > time_ms_3_month test, so while Wi-Fi is connected
			// the 24-hour to 90-day band below always applies.
			opening_elapsed_time = time_ms_3_month;
		}
				
		// Bands are tested from oldest down with strict comparisons, so a device exactly 180 days
		// old falls in the 90-to-180 day band. In each band, if the interval has not yet passed
		// since the last auto upgrade, nextUpTime is now plus the time left; once it has passed,
		// nextUpTime stays 0.
		if (opening_elapsed_time > time_ms_12_month) {	
			//7주 =  7*7*24*3600*1000 = 4233600000, 12주 = 7257600000, 14주 = 8467200000, 90일 = 86400*90*1000 = 7776000000
			//360일 이후 - 12주에 한번
			if (sw_auto_check_elapsed_time < 7257600000L) {
				//not expired
				applyText = "적용 기간 : 12개월(360일) 이상 "
						+"\n마지막 업데이트로부터 12주 미만(자동업그레이드 X)";	
				// Example: a last auto upgrade 80 days ago gives now plus 4 days against the
				// 84-day interval.
				nextUpTime = now_time + ((7257600000L - sw_auto_check_elapsed_time));	
			} else {
				//time to upgrade
				applyText = "적용 기간 : 12개월(360일) 이상 "
						+"\n마지막 업데이트로부터 12주 이상(자동업그레이드 O)";
			}
			
		} else if (opening_elapsed_time > time_ms_6_month) {	
			//180일 ~ 360일 - 42일에 한번
			if (sw_auto_check_elapsed_time < 3628800000L) {
				//not expired
				applyText = "적용 기간 : 6개월(180일) ~12개월(360일)"
						+"\n마지막 업데이트로부터 6주 미만(자동업그레이드 X)";	
				// Example: a last auto upgrade 10 days ago gives now plus 32 days. If that lands
				// beyond opening plus 360 days, the older band's 84-day interval is used instead,
				// giving now plus 74 days.
				nextUpTime = now_time + ((3628800000L - sw_auto_check_elapsed_time));	
				if (nextUpTime > first_up_time + time_ms_12_month) {
					//overflow next up time
					nextUpTime = now_time + (7257600000L - sw_auto_check_elapsed_time);
				}
			} else {
				//time to upgrade
				applyText = "적용 기간 : 6개월(180일) ~12개월(360일)"
						+"\n마지막 업데이트로부터 6주 이상(자동업그레이드 O)";	
			}
			
		} else if (opening_elapsed_time > time_ms_3_month) {
			//90일 ~ 180일 - 14일에 한번
			if (sw_auto_check_elapsed_time < StationEnv.A_2_WEEK_TIME_MS) {
				//not expired
				applyText = "적용 기간 : 3개월(90일) ~ 6개월(180일)"
						+"\n마지막 업데이트로부터 2주 미만(자동업그레이드 X)";	
				// Same shape with the two-week interval, falling back to the 42-day interval when
				// the result passes opening plus 180 days.
				nextUpTime = now_time + ((StationEnv.A_2_WEEK_TIME_MS - sw_auto_check_elapsed_time));	
				if (nextUpTime > first_up_time + time_ms_6_month) {
					//overflow next up time
					nextUpTime = now_time + (3628800000L - sw_auto_check_elapsed_time);
				}
			} else {
				//time to upgrade
				applyText = "적용 기간 : 3개월(90일) ~ 6개월(180일)"
						+"\n마지막 업데이트로부터 2주 이상(자동업그레이드 O)";
			}
			
		} else if (opening_elapsed_time > time_ms_24_hour) {
			//24시간 ~ 3개월(90일) - 7일에 한번
			if (sw_auto_check_elapsed_time < StationEnv.A_WEEK_TIME_MS) {
				//not expired
				applyText = "적용 기간 : 24시간 ~ 3개월(90일)"
						+"\n마지막 업데이트로부터 1주 미만(자동업그레이드 X)";	
				// Same shape with the one-week interval, falling back to the two-week interval
				// when the result passes opening plus 90 days.
				nextUpTime = now_time + ((StationEnv.A_WEEK_TIME_MS - sw_auto_check_elapsed_time));	
				if (nextUpTime > first_up_time + time_ms_3_month) {
					//overflow next up time
					nextUpTime = now_time + (StationEnv.A_2_WEEK_TIME_MS - sw_auto_check_elapsed_time);
				}
			} else {
				//time to upgrade
				applyText = "적용 기간 : 24시간 ~ 3개월(90일)"
					+ "\n마지막 업데이트로부터 1주 이상(자동업그레이드 O)";
			}
			
		} else {
			//less than 24 hours since opening
			applyText = "적용 기간 : 24시간 미만"
					+ "\n(자동업그레이드 O)";
		}
		
		TextView txt4 = (TextView)findViewById(R.id.alarmsch);
		txt4.setText(applyText);
		
		String sNextUpTime;
		// nextUpTime is 0 when an upgrade is already due or the device is under 24 hours old, and
		// is then shown as within 24 hours.
		if (nextUpTime != 0) {
			sNextUpTime = DateUtils.formatDateTime(mContext, nextUpTime, DateUtils.FORMAT_SHOW_DATE|
					DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_YEAR);
		} else {
			sNextUpTime = "24시간 이내";
		}		
		TextView txt6 = (TextView)findViewById(R.id.nextup);
		txt6.setText(sNextUpTime + " 에 자동 업그레이드 스케줄이  설정 됩니다");
	}
	
	private boolean isAlarmSet() {
		
		boolean bRet = false;
		
		Intent intent = new Intent("com.almero.app.apkmanager.action.SW_ALARM");
		PendingIntent pi = PendingIntent.getBroadcast(mContext, 0, intent, 
				                          PendingIntent.FLAG_NO_CREATE| PendingIntent.FLAG_ONE_SHOT);
		
		if (pi != null) {
			bRet = true;
		}
		
		if (bRet)
			Log.d("STATION", "there's alarm");
		else
			Log.d("STATION", "there's no alarm");
		return bRet;
	}
	
	private void getCurTime() {
		long now_time = System.currentTimeMillis();
		
		// Date and year only; the time of day is not shown.
		String stime = DateUtils.formatDateTime(mContext, now_time, DateUtils.FORMAT_SHOW_DATE | 
				DateUtils.FORMAT_SHOW_YEAR);
		TextView txt1 = (TextView)findViewById(R.id.curtime);
		txt1.setText(stime); 
	}
}
