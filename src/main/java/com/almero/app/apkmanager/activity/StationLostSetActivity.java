/*
 * Provides the settings screen for a device-loss feature by wiring six layout rows to dialogs and
 * two switches. The hold mask, password and hold string are read and written as text commands
 * through StationProtocolControl.pam_proc, such as "DMS_GET_HOLD:SKY". Each command runs in an
 * AsyncTask's doInBackground, and the resulting toasts, switch updates and dialogs happen in
 * onPostExecute. Both switches share one stored hold value, a bit mask, so each switch task first
 * reads the mask and then writes a value that keeps the other switch's bit. Passwords are encoded
 * with the DMS registration ID before they are sent or compared.
 */
package com.almero.app.apkmanager.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.Toast;

import com.almero.app.apkmanager.R;
import com.almero.app.apkmanager.StationBroadCast;
import com.almero.app.apkmanager.StationConfig;
import com.almero.app.apkmanager.StationProtocolControl;
import com.almero.app.apkmanager.StationUIControl;
import com.almero.app.apkmanager.net.EasyUp;
import com.almero.app.apkmanager.type.ProtocolType;
import com.almero.app.apkmanager.util.StationPwEncoding;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

public class StationLostSetActivity extends Activity {
	private static final String TAG = "StationLostSetActivity";
	/**
	 * Reply that the read paths treat as "nothing stored": the mask reads replace it with 0, and
	 * InitPW_task and ChangePW_task treat it like an empty password.
	 */
	private static final String UNDEFINED_FLAG_RESULT = "NOK";
	// Hold state is a bit mask: bit 0 = hold, bit 1 = lost processing
	private static final String DMS_ONLY_ENABLE = "2";
	/**
	 * The mask is 1 for hold only and 1|2 = 3 for both. Replies are compared with these strings,
	 * so a reply must match their decimal text exactly.
	 */
	private static final String HOLD_ONLY_ENABLE = "1";
	private static final String DMS_AND_HOLD_ENABLE = "3";
	/**
	 * Every task reaches the activity through this field, including from doInBackground.
	 */
	private Context mContext;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be set before draw_ui, because draw_ui starts GetHoldState_task and
		// GetLostSetState_task, whose doInBackground passes mContext to pam_proc.
		mContext = this;		
		
		draw_ui();
		ActionBar actionBar = getActionBar();
		String stitle = mContext.getString(R.string.str_title_lost_settings);			
		actionBar.setTitle(stitle);
	}

	/**
	 * The layout is inflated first, since every draw_* helper looks up its views in it. The hold
	 * and lost helpers also start the mask reads.
	 */
	private void draw_ui() {
		setContentView(R.layout.skystation_theme_lost_settings);
		ActionBar actionBar = getActionBar();
		actionBar.show();
		draw_enter_password_ui();
		draw_passwrod_change_ui();
		draw_hold_string_change_ui();
		draw_hold_enable_ui();
		draw_lostProc_enable_ui();
		draw_disagree_ui();
	}
	
	private void draw_enter_password_ui() {
		LinearLayout enter_password_layout = (LinearLayout)findViewById(R.id.lostset_child_layout1);
		enter_password_layout.setOnClickListener(mEnterPasswordLayoutClickListener);
	}
	
	private void draw_passwrod_change_ui(){
		LinearLayout change_password_layout = (LinearLayout)findViewById(R.id.lostset_child_layout2);
		change_password_layout.setOnClickListener(mChangePasswordLayoutClickListener);
	}
	
	private void draw_hold_string_change_ui() {
		LinearLayout hold_string_change_layout = (LinearLayout)findViewById(R.id.lostset_child_layout5);
		hold_string_change_layout.setOnClickListener(mHoldStringChangeLayoutClickListener);
	}
	
	/**
	 * The read task starts before the listener is attached. The listener still sees the switch
	 * update made in onPostExecute, because that runs on the UI thread after this method returns.
	 */
	private void draw_hold_enable_ui() {	
		final Switch sbutton_hold_enable_set = (Switch)findViewById(R.id.btn_lostproc_hold_enable_set);
		if(sbutton_hold_enable_set != null){
			new GetHoldState_task().execute();
			sbutton_hold_enable_set.setOnCheckedChangeListener(mHoldSetSwitchListener);
			LinearLayout hold_enable_set_layout = (LinearLayout)findViewById(R.id.lostset_child_layout3);
			hold_enable_set_layout.setOnClickListener(mHoldSetLayoutClickListener);
		}		
	}
	
	private void draw_lostProc_enable_ui() {
		final Switch sbutton_lostproc_enable_set = (Switch)findViewById(R.id.btn_lostproc_enable_set);
		if(sbutton_lostproc_enable_set != null){
			new GetLostSetState_task().execute();
			sbutton_lostproc_enable_set.setOnCheckedChangeListener(mLostSetSwitchListener);
			LinearLayout lostproc_enable_set_layout = (LinearLayout)findViewById(R.id.lostset_child_layout4);
			lostproc_enable_set_layout.setOnClickListener(mLostSetLayoutClickListener);
		}		
	}
	
	private void draw_disagree_ui() {
		LinearLayout disagree_layout = (LinearLayout)findViewById(R.id.lostset_child_layout6);
		disagree_layout.setOnClickListener(mDisagreeLayoutClickListener);
	}
	
	/**
	 * Runs inside doInBackground of InitPW_task and ChangePW_task. If StationPwEncoding.SHA1
	 * throws, the stack trace is printed and no DMS_SET_PW command is sent.
	 */
	private void SetPW(String pw) {	
		String imei = StationProtocolControl.getDMSRegID(getApplicationContext());
		try {
			String encoding_pw = StationPwEncoding.SHA1(pw, imei);		
			StationProtocolControl.pam_proc(mContext, "DMS_SET_PW:" + encoding_pw);
		} catch (NoSuchAlgorithmException e) {			
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {			
			e.printStackTrace();
		}
	}
	
	/**
	 * Same encoding as SetPW, but the result is returned instead of sent, so ChangePW_task can
	 * compare it with the stored reply. Returns null on an encoding exception, and null never
	 * equals that reply.
	 */
	private String EncodingPW(String pw) {
		String result = null;
		String imei = StationProtocolControl.getDMSRegID(getApplicationContext());
		
		try {
			result = StationPwEncoding.SHA1(pw, imei);
		} catch (NoSuchAlgorithmException e) {			
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {			
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * The input is prefilled with whatever HoldString_task fetched. The positive button hands the
	 * edited text to HoldStringChange_task, which does the empty check and the write off the UI
	 * thread.
	 */
	private void showSetHoldStringDialog(String saved_hold_str){				
		LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		final LinearLayout hold_string_dialog = (LinearLayout)inflater.inflate(R.layout.skystation_alert_input_dialog_custom, null);
		String title = mContext.getString(R.string.str_change_hold_string);
		String btn_ok = mContext.getString(R.string.str_ask_yes);
		String btn_no = mContext.getString(R.string.str_ask_no);
		
		AlertDialog.Builder mDialog = new AlertDialog.Builder(mContext);
		mDialog.setTitle(title);
		mDialog.setView(hold_string_dialog);
		
		final EditText hold_string = (EditText)hold_string_dialog.findViewById(R.id.editText1);
		hold_string.setText(saved_hold_str);
		
		mDialog.setPositiveButton(btn_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String hold_str = hold_string.getText().toString();
				new HoldStringChange_task().execute(hold_str);
			}
		})
		.setNegativeButton(btn_no, new DialogInterface.OnClickListener() {			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// 아무런 동작 없음.
			}
		}).show();		
	}
	
	/**
	 * Sets a first password only: the entered text goes to InitPW_task, which refuses when a
	 * password is already stored.
	 */
	private void showSetPWDialog(){
		LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		final LinearLayout login_dialog = (LinearLayout)inflater.inflate(R.layout.skystation_theme_lost_settings_login, null);
		String title = mContext.getString(R.string.str_title_setpw_dialog);
		String btn_ok = mContext.getString(R.string.str_ask_yes);
		String btn_no = mContext.getString(R.string.str_ask_no);
		
		AlertDialog.Builder mDialog = new AlertDialog.Builder(mContext);
		mDialog.setTitle(title);
		mDialog.setView(login_dialog);
		final EditText password = (EditText)login_dialog.findViewById(R.id.editText_pw);
		
		mDialog.setPositiveButton(btn_ok, new DialogInterface.OnClickListener() {			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String pw = password.getText().toString();
				new InitPW_task().execute(pw);
			}
		})
		.setNegativeButton(btn_no, new DialogInterface.OnClickListener() {			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// 아무 동작 하지 않음				
			}
		}).show();
	}
	
	/**
	 * Collects the current, new and confirm values in that order, because ChangePW_task reads them
	 * by position as params[0], params[1] and params[2].
	 */
	private void showChangePWDialog(){		
		LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		final LinearLayout change_pw_dialog = (LinearLayout)inflater.inflate(R.layout.skystation_theme_lost_settings_change_pw, null);
		String title = mContext.getString(R.string.str_change_password);
		String btn_ok = mContext.getString(R.string.str_ask_yes);
		String btn_no = mContext.getString(R.string.str_ask_no);
		
		AlertDialog.Builder mDialog = new AlertDialog.Builder(mContext);
		mDialog.setTitle(title);
		mDialog.setView(change_pw_dialog);
		
		final EditText password = (EditText)change_pw_dialog.findViewById(R.id.editText_pw);
		final EditText new_password = (EditText)change_pw_dialog.findViewById(R.id.editText_pw_new);
		final EditText confirm_password = (EditText)change_pw_dialog.findViewById(R.id.editText_pw_new_confirm);
		
		mDialog.setPositiveButton(btn_ok, new DialogInterface.OnClickListener() {			
			@Override
			public void onClick(DialogInterface dialog, int which) {				
				String enter_pw = password.getText().toString();
				String new_pw = new_password.getText().toString();
				String confirm_pw = confirm_password.getText().toString();
				
				new ChangePW_task().execute(enter_pw, new_pw, confirm_pw);
			}
		}).setNegativeButton(btn_no, new DialogInterface.OnClickListener() {			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// 아무 동작하지 않음				
			}
		}).show();
	}
	
	public View.OnClickListener mEnterPasswordLayoutClickListener = new View.OnClickListener() {		
		@Override
		public void onClick(View v) {
			showSetPWDialog();
		}
	};
	
	public View.OnClickListener mChangePasswordLayoutClickListener = new View.OnClickListener() {		
		@Override
		public void onClick(View v) {						
			showChangePWDialog();
		}
	};
	
	/**
	 * Tapping the row flips the switch, and setChecked then fires mLostSetSwitchListener. A row
	 * tap and a direct toggle therefore take the same path.
	 */
	public View.OnClickListener mLostSetLayoutClickListener = new View.OnClickListener() {		
		@Override
		public void onClick(View v) {
			Switch sbutton_lostproc_enable_set = (Switch)findViewById(R.id.btn_lostproc_enable_set);
			if(sbutton_lostproc_enable_set.isChecked()) {
				sbutton_lostproc_enable_set.setChecked(false);
			} else {
				sbutton_lostproc_enable_set.setChecked(true);				
			}
		}
	};
	/**
	 * Requests DMS_ONLY_ENABLE (2) when checked and 0 when not. LostSet_task merges the request
	 * with the hold bit already stored.
	 */
	CompoundButton.OnCheckedChangeListener mLostSetSwitchListener = new CompoundButton.OnCheckedChangeListener() {		
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {					
			String param = null;
			if(isChecked) param = DMS_ONLY_ENABLE;
			else param = "0";
			new LostSet_task().execute(param);
		}
	};
	/**
	 * Like the lost row, a tap flips the switch and so reaches mHoldSetSwitchListener.
	 */
	public View.OnClickListener mHoldSetLayoutClickListener = new View.OnClickListener() {		
		@Override
		public void onClick(View v) {
			Switch sbutton_hold_enable_set = (Switch)findViewById(R.id.btn_lostproc_hold_enable_set);
			if(sbutton_hold_enable_set.isChecked()) {
				sbutton_hold_enable_set.setChecked(false);
			} else {
				sbutton_hold_enable_set.setChecked(true);				
			}
		}
	};
	/**
	 * Requests 1 or 0 for the hold bit. HoldSet_task merges the request with the lost bit already
	 * stored.
	 */
	CompoundButton.OnCheckedChangeListener mHoldSetSwitchListener = new CompoundButton.OnCheckedChangeListener() {		
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {			
			String param = null;
			if(isChecked) param = "1";
			else param = "0";
			
			new HoldSet_task().execute(param);
		}
	};	
	/**
	 * Reads the stored hold string first. The dialog is shown only from that task's onPostExecute,
	 * so it always opens with the fetched text.
	 */
	public View.OnClickListener mHoldStringChangeLayoutClickListener = new View.OnClickListener() {		
		@Override
		public void onClick(View v) {
			new HoldString_task().execute();
		}
	};	
	
	/**
	 * Withdraws user consent through disagree_task. Unlike the other rows, this one shows no
	 * confirmation dialog.
	 */
	public View.OnClickListener mDisagreeLayoutClickListener = new View.OnClickListener() {		
		@Override
		public void onClick(View v) {
			new disagree_task().execute();
		}
	};
	
	@Override
    protected void onStart() {
        super.onStart();              
    }
	
	@Override
    protected void onResume() {
        super.onResume();        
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
    protected void onRestart() {
        super.onRestart();        
    }
	
	@Override
	protected void onDestroy() {
		super.onDestroy();		
	}
	
	@Override
    public void finish() {
        super.finish();
    }	
	
	/**
	 * Reads the hold mask for the hold switch. A reply of NOK is replaced by writing 0, so later
	 * reads and merges see a defined mask.
	 */
	private class GetHoldState_task extends AsyncTask<Void, Void, Void> {
		String hold_flag = null;
		
		@Override
		protected Void doInBackground(Void... params) {					
			hold_flag = StationProtocolControl.pam_proc(mContext, "DMS_GET_HOLD:SKY");
			
			if(hold_flag.equals(UNDEFINED_FLAG_RESULT)){				
				StationProtocolControl.pam_proc(mContext, "DMS_SET_HOLD:0");
				hold_flag = "0";
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			Switch sbutton_hold_enable_set = (Switch) findViewById(R.id.btn_lostproc_hold_enable_set);
			// Only bit 0 decides the switch: 1 and 3 check it, while 0, 2 and any other reply
			// clear it. The listener is already attached, so a change in checked state here also
			// starts a HoldSet_task.
			if(hold_flag != null && !hold_flag.equals(UNDEFINED_FLAG_RESULT)){
				if(hold_flag.equals("0")) {
					sbutton_hold_enable_set.setChecked(false);					
				} else if(hold_flag.equals(HOLD_ONLY_ENABLE)) {
					sbutton_hold_enable_set.setChecked(true);				
				} else if(hold_flag.equals(DMS_AND_HOLD_ENABLE)) {
					sbutton_hold_enable_set.setChecked(true);				
				} else {
					sbutton_hold_enable_set.setChecked(false);
				}
			}
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Does the same read and NOK handling as GetHoldState_task, but keeps the reply for the
	 * lost-processing switch.
	 */
	private class GetLostSetState_task extends AsyncTask<Void, Void, Void> {
		String lost_set_flag = null;
		
		@Override
		protected Void doInBackground(Void... params) {							
			lost_set_flag = StationProtocolControl.pam_proc(mContext, "DMS_GET_HOLD:SKY");
			
			if(lost_set_flag.equals(UNDEFINED_FLAG_RESULT)){				
				StationProtocolControl.pam_proc(mContext, "DMS_SET_HOLD:0");
				lost_set_flag = "0";
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			Switch sbutton_lostproc_enable_set = (Switch) findViewById(R.id.btn_lostproc_enable_set);			
			if(lost_set_flag != null && !lost_set_flag.equals(UNDEFINED_FLAG_RESULT)){
				// Tests bit 1 numerically. For example, a reply of 3 gives 3 >= 2, so the switch
				// is checked, while 1 gives unchecked. As with the hold switch, a change fires
				// mLostSetSwitchListener.
				if(Integer.valueOf(lost_set_flag) >= 2) {
					sbutton_lostproc_enable_set.setChecked(true);
				} else {
					sbutton_lostproc_enable_set.setChecked(false);
				}
			}
			super.onPostExecute(result);
		}
	}
	
	private class HoldSet_task extends AsyncTask<String, Void, Void> {
		
		@Override
		protected Void doInBackground(String... params) {				
			String hold_set_flag =  params[0];
			String saved_hold_bit = StationProtocolControl.pam_proc(mContext, "DMS_GET_HOLD:SKY");
			
			// Merges by the stored mask. With 0 or 1 the lost bit is clear, so the request is
			// written as is. With 2, only a request of 1 writes, giving 2|1 = 3. With 3, only a
			// request of 0 writes, leaving DMS_ONLY_ENABLE (2). Requests matching the stored bit
			// send nothing, and so do replies outside 0 to 3.
			if(saved_hold_bit.equals("0") || saved_hold_bit.equals("1")) {
				StationProtocolControl.pam_proc(mContext, "DMS_SET_HOLD:" + hold_set_flag);
			}else if(saved_hold_bit.equals("2")) {
				if(!hold_set_flag.equals("0")){
					int saved_hold_bit_int = Integer.valueOf(saved_hold_bit);
					int paramValue = saved_hold_bit_int | 0x01;
					String param = String.valueOf(paramValue);
					StationProtocolControl.pam_proc(mContext, "DMS_SET_HOLD:" + param);
				} 
			}else if(saved_hold_bit.equals("3")) {
				if(hold_set_flag.equals("0")) {
					StationProtocolControl.pam_proc(mContext, "DMS_SET_HOLD:" + DMS_ONLY_ENABLE);
				}
			} 
			// The reply of this final read is discarded, and the switches are not refreshed from
			// it.
			StationProtocolControl.pam_proc(mContext, "DMS_GET_HOLD:SKY");
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {			
			super.onPostExecute(result);
		}
	}
		
	private class LostSet_task extends AsyncTask<String, Void, Void> {
		
		@Override
		protected Void doInBackground(String... params) {
			String lost_set_flag =  params[0];
			String saved_lostset_bit = StationProtocolControl.pam_proc(mContext, "DMS_GET_HOLD:SKY");
			
			// Mirrors HoldSet_task for bit 1. A stored 0 or 2 takes the request directly. A stored
			// 1 with a request of 2 writes 1|2 = 3. A stored 3 with a request of 0 writes
			// HOLD_ONLY_ENABLE (1), keeping the hold bit.
			if(saved_lostset_bit.equals("0") || saved_lostset_bit.equals("2")) {
				StationProtocolControl.pam_proc(mContext, "DMS_SET_HOLD:" + lost_set_flag);				
			}else if(saved_lostset_bit.equals("1")) {
				if(!lost_set_flag.equals("0")){
					int saved_lostset_bit_int = Integer.valueOf(saved_lostset_bit);
					int paramValue = saved_lostset_bit_int | 0x02;
					String param = String.valueOf(paramValue);
					StationProtocolControl.pam_proc(mContext, "DMS_SET_HOLD:" + param);
				} 
			}else if(saved_lostset_bit.equals("3")) {
				if(lost_set_flag.equals("0")) {
					StationProtocolControl.pam_proc(mContext, "DMS_SET_HOLD:" + HOLD_ONLY_ENABLE);
				}
			} 
			// As in HoldSet_task, this closing read's reply is not used.
			StationProtocolControl.pam_proc(mContext, "DMS_GET_HOLD:SKY");
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {			
			super.onPostExecute(result);
		}
	}
	
	private class HoldString_task extends AsyncTask<Void, Void, Void> {
		String saved_hold_str = null;
		
		@Override
		protected Void doInBackground(Void... params) {		
			// The reply is passed unchanged to the dialog as its prefill text, with no check
			// against UNDEFINED_FLAG_RESULT.
			saved_hold_str = StationProtocolControl.pam_proc(mContext, "DMS_GET_HOLD_INFO:");
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {						
			showSetHoldStringDialog(saved_hold_str);
			super.onPostExecute(result);
		}
	}
	
	private class HoldStringChange_task extends AsyncTask<String, Void, Void> {
		int result_msg = 0;
		
		@Override
		protected Void doInBackground(String... params) {					
			String hold_str_input = params[0];
			// Empty input is rejected before any command is sent. Non-empty text is sent as
			// DMS_SET_HOLD_INFO and reported as saved, without reading pam_proc's reply.
			if(hold_str_input.equals("")){
				result_msg = -1;
				return null;
			} else {
				StationProtocolControl.pam_proc(mContext, "DMS_SET_HOLD_INFO:" + hold_str_input);			
				return null;
			}			
		}
		
		@Override
		protected void onPostExecute(Void result) {				
			switch (result_msg) {
			case -1:
				Toast.makeText(mContext, "입력란을 채워 주세요.", Toast.LENGTH_LONG).show();
				break;
			default:
				Toast.makeText(mContext, "Hold 문구 저장이 완료되었습니다.", Toast.LENGTH_LONG).show();
				break;
			}
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Issues the hold, password, hold-string and delete-data reads in that order and keeps none of
	 * the replies.
	 */
	private class GetAllState extends AsyncTask<Void, Void, Void> {
		
		@Override
		protected Void doInBackground(Void... params) {			
			StationProtocolControl.pam_proc(mContext, "DMS_GET_HOLD:SKY");
			StationProtocolControl.pam_proc(mContext, "DMS_GET_PW:SKY");
			StationProtocolControl.pam_proc(mContext, "DMS_GET_HOLD_INFO:");
			StationProtocolControl.pam_proc(mContext, "DMS_GET_DEL_DATA:");						
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
		}
	}
	
	private class InitPW_task extends AsyncTask<String, Void, Void> {
		int result_msg = 0;
		
		@Override
		protected Void doInBackground(String... params) {
			String init_pw = params[0];
			// Result codes: -2 for empty input, -1 when a password is already stored, and 1 when
			// written. The default of 0 shows no toast.
			if(init_pw.equals("")){
				result_msg = -2;
				return null;
			} else {
				String saved_pw = StationProtocolControl.pam_proc(mContext, "DMS_GET_PW:SKY");
				// Only NOK or an empty reply counts as "no password", so an existing password is
				// never overwritten here. Replacing it goes through ChangePW_task.
				if(saved_pw.equals(UNDEFINED_FLAG_RESULT) || saved_pw.equals("")) {
					SetPW(init_pw);
					result_msg = 1;
					return null;
				}else{
					result_msg = -1;
				}				
			}			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {						
			switch (result_msg) {
			case -2:
				Toast.makeText(mContext, "암호를 입력하지 않으셨습니다 다시 시도 해 주세요.", Toast.LENGTH_LONG).show();
				break;
			case -1:
				Toast.makeText(mContext, "이미 암호가 설정되어있습니다.", Toast.LENGTH_LONG).show();
				break;
			case 1:
				Toast.makeText(mContext, "암호 저장 완료되었습니다.", Toast.LENGTH_LONG).show();
				break;

			default:
				break;
			}
			super.onPostExecute(result);
		}
	}
	
	private class ChangePW_task extends AsyncTask<String, Void, Void> {
		int result_msg = 0;
		
		@Override
		protected Void doInBackground(String... params) {						
			String enter_pw = params[0];
			String new_pw = params[1];
			String confirm_pw = params[2];
			
			// The checks run in a fixed order, and the first failure sets the code: empty field
			// -4, no stored password -3, wrong current password -1, new and confirm differ -2. For
			// example, a wrong current password with mismatched new values reports -1, since the
			// new values are compared only after a match.
			if( enter_pw.equals("") || new_pw.equals("") || confirm_pw.equals("") ) {
				result_msg = -4;
				return null;
			}			
			
			String saved_pw = StationProtocolControl.pam_proc(mContext, "DMS_GET_PW:SKY");

			// A stored password must exist, meaning neither NOK nor empty, which is the reverse of
			// the test in InitPW_task.
			if( !saved_pw.equals(UNDEFINED_FLAG_RESULT) && !saved_pw.equals("") ) {
				String enter_pw_encoding = EncodingPW(enter_pw);					
				// The stored reply is compared with the encoded input. A match therefore needs the
				// same registration ID that SetPW used when the password was stored.
				if(saved_pw.equals(enter_pw_encoding)) {
					if(new_pw.equals(confirm_pw)) {
						// SetPW encodes the new password again and sends it. The confirm value is
						// only compared and never sent.
						SetPW(new_pw);
						result_msg = 1;
						return null;
					}else {
						result_msg = -2;
					}						
				} else {
					result_msg = -1;
				}
			} else {
				result_msg = -3;
			}			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {						
			switch (result_msg) {
			case -4:
				Toast.makeText(mContext, "해당기입란을 모두 입력하지 않으셨습니다. 다시 시도해 주세요.", Toast.LENGTH_LONG).show();
				break;
			case -3:
				Toast.makeText(mContext, "초기 암호 설정이 안되어있습니다.", Toast.LENGTH_LONG).show();
				break;
			case -2:
				Toast.makeText(mContext, "새암호와 새암호 확인값이 틀립니다.", Toast.LENGTH_LONG).show();
				break;
			case -1:
				Toast.makeText(mContext, "암호가 올바르지 않습니다.", Toast.LENGTH_LONG).show();
				break;
			case 1:
				Toast.makeText(mContext, "새로운 암호로 저장 완료되었습니다.", Toast.LENGTH_LONG).show();
				break;

			default:
				break;
			}
			super.onPostExecute(result);
		}
	}
	
	private class disagree_task extends AsyncTask<Void, Void, Void> {
		/**
		 * Starts at -1, so every path that skips the success branch ends in the error toast.
		 */
		int result_msg = -1;
		
		@Override
		protected Void doInBackground(Void... params) {
			
			// Nothing changes unless EasyUp.is_connect is true and setCertusUserInfoAgree returns
			// a result of 0 or more. Local state is then cleared in order: the use-confirm flag to
			// 0, the hold mask to 0, the password to an empty value, VegaID to null, and finally
			// StationBroadCast.unreg_c2dm_user.
			if(EasyUp.is_connect(mContext)) {
				ProtocolType protocol = StationProtocolControl.setCertusUserInfoAgree(mContext, "DISAGREE");
				if (protocol.result >= 0) {
					StationConfig.SetCertusUseConfirm(mContext, 0);
					StationProtocolControl.pam_proc(mContext, "DMS_SET_HOLD:0");
					StationProtocolControl.pam_proc(mContext, "DMS_SET_PW:");
					StationConfig.SetVegaID(mContext, null);
					StationBroadCast.unreg_c2dm_user(mContext);
					result_msg = 1;
				}								
			}			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {			
			if (result_msg == 1) {						
				Toast.makeText(mContext, "사용자 동의 삭제 성공하였습니다.", Toast.LENGTH_LONG).show();						
			}else{
				// No connection and a negative result share this one error toast through
				// StationUIControl.ErrToastMsg.
				StationUIControl.ErrToastMsg(mContext, null, -202, 3000, 0);
			}						
			super.onPostExecute(result);
		}
	}
}
