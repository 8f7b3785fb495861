/*
 * Screen that switches the air-log feature on and off, asks for its logs to be sent, and starts
 * recording or replaying PPS key events. Button taps start one of three AsyncTasks so that the
 * StationConfig and StationProtocolControl calls run off the UI thread. The toggle task writes the
 * new feature value. Back on the UI thread it then calls initUI, which refreshes the status text
 * and the airlog_flag that the next tap reads, and starts AirlogService. The PPS buttons confirm
 * through a dialog, check the typed number and pass a single command string to the protocol layer.
 */
package com.almero.app.apkmanager.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.almero.app.apkmanager.R;
import com.almero.app.apkmanager.StationConfig;
import com.almero.app.apkmanager.StationProtocolControl;
import com.almero.app.apkmanager.service.AirlogService;
import com.almero.app.apkmanager.service.WakefulIntentService;

public class StationAirlogActivity extends StationCommonActivity {

	Context mContext;
	/**
	 * True when the stored feature is 0, so the next toggle tap enables the feature; initUI keeps
	 * it in step with the stored value.
	 */
	boolean airlog_flag = false;
	private static final String CMD_START_EVENT_PLAY 	= "EXEC:8640000:pps_tool -e sendevent -c ";
	private static final String CMD_START_EVENT_REC 	= "EXEC:8640000:pps_tool -e getevent -t ";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mContext = this;
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.airlog_activity_layout);
		initUI();
		
		Button btn1 = (Button) findViewById(R.id.button1);
		btn1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The argument is not read; possible_airlog_task reads airlog_flag itself when it
				// runs.
				toggleLogging(airlog_flag);
			}
		});
		
		Button btn2 = (Button) findViewById(R.id.button2);
		btn2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				sendLog();
			}
		});
		
		//PPS event record
		Button pps_rec_bt = (Button) findViewById(R.id.pps_event_record_bt);
		pps_rec_bt.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				draw_dialog_response("PPS EVENT Recording","sec time 0 일 경우 Power KEY를 4초 안에 3회 연속 입력 하면 진동이 울리며 Event 기록이 시작 됩니다."
						+ "sec time 0 이 아닐 경우 time 시간 경과 후 진동이 울린 이후 Event 기록이 시작 됩니다."
						+ "\n 기록 종료는 Power KEY를 4초 안에 3회 연속 입력 하면 됩니다.",
						new DialogInterface.OnClickListener() {
	                        public void onClick(DialogInterface dialog, int whichButton) {
	                        	EditText rec_time_txt = (EditText) findViewById(R.id.pps_rec_start_time);
	                        	// Only a digits-only value is appended to the command, so text
	                        	// such as "5; x" is refused with a toast instead of being sent.
	                        	String rec_time = numericArg(rec_time_txt.getText());
	                        	if (rec_time == null) {
	                        		Toast.makeText(mContext, "숫자를 입력하세요.", Toast.LENGTH_SHORT).show();
	                        		return;
	                        	}
	                        	// For input "30" the command sent is the record prefix followed
	                        	// directly by "30".
	                        	new pps_tool_task().execute(CMD_START_EVENT_REC + rec_time);
	                        }
	                    });

			}
		});
		
		//PPS event play
		Button pps_play_bt = (Button) findViewById(R.id.pps_event_play_bt);
		pps_play_bt.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				draw_dialog_response("PPS EVENT Playing","20 초 후  진동이 울리며  Event Playing을 시작 하게 됩니다 "
						+ "Power KEY를 4초 안에 3회 연속 입력 하면 진동이 울리면 Event Playing 을 중시 하게 됩니다.",
						new DialogInterface.OnClickListener() {
	                        public void onClick(DialogInterface dialog, int whichButton) {
	                        	EditText repeat_txt = (EditText) findViewById(R.id.pps_repeat_cnt_txt);
	                        	String repeat_cnt = numericArg(repeat_txt.getText());
	                        	if (repeat_cnt == null) {
	                        		Toast.makeText(mContext, "숫자를 입력하세요.", Toast.LENGTH_SHORT).show();
	                        		return;
	                        	}
	                        	new pps_tool_task().execute(CMD_START_EVENT_PLAY + repeat_cnt);
	                        }
	                    });

			}
		});
	}
	
	/**
	 * Returns the trimmed text when it is one or more ASCII digits, else null; null or blank input
	 * gives null, " 12 " gives "12", and signs or decimals are refused.
	 */
	private static String numericArg(CharSequence text) {
		String value = (text == null) ? "" : text.toString().trim();
		if (!value.matches("[0-9]+")) {
			return null;
		}
		return value;
	}

	/**
	 * The positive button runs the given listener and the negative button only dismisses the
	 * dialog. Any exception while building or showing the dialog is swallowed, so the action is
	 * then simply not offered.
	 */
	private void draw_dialog_response(String Title,String desc,
			android.content.DialogInterface.OnClickListener positiveListener) {
		try {
			AlertDialog alertDialog = null;
			AlertDialog.Builder builder = new AlertDialog.Builder(this,
					AlertDialog.THEME_HOLO_LIGHT).setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(Title)
					.setMessage(desc)
					.setPositiveButton("확인", positiveListener)
					.setNegativeButton("취소", null);
			alertDialog = builder.show();
		} catch(Exception e) {

		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
	
	/**
	 * A stored value of 0 shows the disabled label and arms the next tap to enable, and a positive
	 * value shows the enabled label and arms it to disable. A negative value leaves both the text
	 * and airlog_flag as they were.
	 */
	private void initUI() {
		
		long lFeature = StationConfig.GetAirLogFeature(mContext);
		TextView txt1 = (TextView)findViewById(R.id.textView1);
		String info = "현재상태 : ";
		if (lFeature == 0) {
			info += "비 활성화";
			airlog_flag = true;
			txt1.setText(info);
		}
		else if (lFeature > 0) {
			info += "활성화";
			airlog_flag = false;
			txt1.setText(info);
		}
	}

	private void toggleLogging(boolean bFlag) {
		new possible_airlog_task().execute();	
	}
	
	private void sendLog() {
		new sendLog_task().execute();
	}
	
	private void StartAirLogService(Context context) {
		
		Intent temp_intent = new Intent(context, AirlogService.class);
		// The WakefulIntentService static lock is taken before AirlogService is asked to start.
		WakefulIntentService.acquireStaticLock(context);
		context.startService(temp_intent);
	}
	
	private class sendLog_task extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			// If the feature is already on, the service is started as is; otherwise the feature is
			// switched on just for this send and the saved value is put back afterwards.
			long curFlag = StationConfig.GetAirLogFeature(mContext);
			if (curFlag > 0) {
				StartAirLogService(mContext);
			}
			else {
				//temporary enable
				StationConfig.SetAirLogFeature(mContext, 3600000);

				StartAirLogService(mContext);
				try {
					// Keeps the temporary value stored for half a second after the start request,
					// before the original is written back.
					Thread.sleep(500);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				//restore
				StationConfig.SetAirLogFeature(mContext, curFlag);
			}
			
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
		}
	}

	private class possible_airlog_task extends AsyncTask<Void, Void, Void> {

		/**
		 * Written on the background thread and read in onPostExecute; AsyncTask makes the write
		 * visible to the UI thread.
		 */
		boolean isPossible_service = true;

		@Override
		protected Void doInBackground(Void... params) {

			// check if device supports airlog service
			String path = StationProtocolControl.airLog_proc(mContext, "GET_AIRLOG_PATH:SKY");
			// A null path means the device has no air-log support, so the feature is forced off
			// whatever airlog_flag says.
			if (path == null) {
				isPossible_service = false;			
				//disable airlog service
				StationConfig.SetAirLogFeature(mContext, 0);
			} else {
				//if airlog_flag is true, then enable service, otherwise disable it
				if (airlog_flag == true) {
					// airlog_flag was set by initUI from the old value, so this writes the
					// opposite state.
					StationConfig.SetAirLogFeature(mContext, 3600000);
				} else {
					StationConfig.SetAirLogFeature(mContext, 0);
				}
			}
			
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (isPossible_service == false) {
				Toast.makeText(mContext, "단말기가 Airlog 기능을 지원하지 않아 활성화 할 수 없습니다.", Toast.LENGTH_LONG).show();
			} else {
				// initUI rereads the new value, updating the label and flipping airlog_flag for
				// the next tap; the service is then started whether the feature went on or off.
				initUI();
				StartAirLogService(mContext);
			}
			
			super.onPostExecute(result);
		}
	}
	private class pps_tool_task extends AsyncTask<String, Void, Void> {

		@Override
		protected Void doInBackground(String... params) {
			String pps_cmd = params[0];
			
			// The return value is ignored; the task only sends the command.
			StationProtocolControl.airLog_proc(mContext, pps_cmd);
			
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			
			super.onPostExecute(result);
		}
	}
}
