/*
 * Lets the user either set a new lock password by typing it twice, or confirm the stored one to
 * turn the lock off, and sends each outcome to the station as StationProtocolControl.pam_proc
 * command strings. The control_on_off_state extra picks the mode, and draw_ui wires the matching
 * button listeners. A text watcher enables the confirm button once the input is acceptable.
 * Storing and comparing run in AsyncTasks that disable the inputs first. The forget button, or
 * five wrong confirmations, opens GoogleGCF, and a RESULT_OK from it clears the password and hold
 * value.
 */
package com.almero.app.apkmanager.activity;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.almero.app.apkmanager.R;
import com.almero.app.apkmanager.StationProtocolControl;
import com.almero.app.apkmanager.dms.StationDMSUtil;
import com.almero.app.apkmanager.util.StationPwEncoding;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

/**
 * Implements OnClickListener only for the forget button; the confirm and cancel buttons get the
 * listeners for the current mode in draw_ui.
 */
public class CertusPWsetActivity extends VProtectionActivity implements View.OnClickListener {
	/**
	 * CONTROL_ON is sent to CertusResultNotiActivity under RESULT_CONTROL_ONOFF_STATE after a new
	 * password is stored.
	 */
	public static final String CONTROL_ON = "CONTROL_ON";
	public static final String CONTROL_OFF = "CONTROL_OFF";
	public static final String RESULT_CONTROL_ONOFF_STATE = "RESULT_CONTROL_ONOFF_STATE";
	public static final String REMOTE_ACTIVITY = "REMOTE_ACTIVITY";
	/**
	 * Compared with the KEY_CALL_ACTIVITY extra: only a caller marked MAIN_ACTIVITY gets RESULT_OK
	 * back after a successful confirmation.
	 */
	public static final String MAIN_ACTIVITY = "MAIN_ACTIVITY";

	private Context mContext;
	private EditText mPassword;
	/**
	 * First entry of a new password; non-null means the screen is waiting for the repeat entry. It
	 * survives recreation under the pw_1st saved-state key.
	 */
	private String pw_input_1st = null;
	/**
	 * Repeat entry, held only for the comparison and reset to null on a mismatch so the user can
	 * try again.
	 */
	private String pw_input_2nd = null;
	private boolean mControlState = false; // true:disable, false:enable
	private Button mConfirm;
	private Button mCancel;
	private Button mForget;
	private TextView mNoti1;
	private TextView mNoti2;
	/**
	 * Wrong confirmations in verify mode; on reaching 5 it goes back to 0 and the recovery dialog
	 * opens.
	 */
	private int mRetry = 0;
	private String mCallfrom;
	private static final int RESULT_GOOGLE_GCF = 1;
	/**
	 * A hold reply equal to this is treated like a missing value and read as "0".
	 */
	private static final String UNDEFINED_FLAG_RESULT = "NOK";
	private AlertDialog mAlertDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;

		Intent intent = getIntent();

		if (intent != null) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				// A missing extra gives false, so a launch without extras opens in set-password
				// mode.
				mControlState = bundle.getBoolean("control_on_off_state");
				mCallfrom = bundle.getString("KEY_CALL_ACTIVITY");
			}
		}

		if (savedInstanceState != null) {
			// Only set mode restores the first entry; verify mode always starts with nothing
			// entered.
			if (mControlState == false) {
				pw_input_1st = savedInstanceState.getString("pw_1st", null);
			}
		}

		draw_ui();
	}

	private void draw_ui() {
		setContentView(R.layout.skystation_certus_password_set);

		String stitle;

		mNoti1 = (TextView) findViewById(R.id.setpw_desc_txt1);
		mNoti2 = (TextView) findViewById(R.id.setpw_desc_txt2);
		mNoti2.setText(getString(R.string.str_set_pw_desc2));
		mNoti1.setSelected(true);

		ActionBar actionBar = getActionBar();
		 // True means verify mode: the step header is hidden and the title asks for the existing
		 // password.
		 if (mControlState == true) {
			 findViewById(R.id.header_view).setVisibility(View.GONE);
			 stitle = mContext.getString(R.string.str_edit_confirm_pw);
		 } else{
			 // Picks the step-3 image that matches the current theme.
			 if(StationDMSUtil.getCertusTheme(this) == R.style.Theme_BlackPT){
					((ImageView)findViewById(R.id.step3)).setImageResource(R.drawable.black_theme_process_step3_on);
				}else{
					((ImageView)findViewById(R.id.step3)).setImageResource(R.drawable.process_step3_on);
				}
			 
			 stitle = mContext.getString(R.string.str_title_set_pw);
		 }
		 actionBar.setTitle(stitle);

		mPassword = (EditText) findViewById(R.id.setpw_edit1);
		mPassword.setOnEditorActionListener(mEditorOnEditAction);
		mPassword.addTextChangedListener(PasswordEditBoxWatcher);

		mConfirm = (Button) findViewById(R.id.setpw_ok_btn);
		mCancel = (Button) findViewById(R.id.setpw_cancel_btn);
		mCancel.setText(getString(R.string.str_ask_no));
		mConfirm.setEnabled(false);

		mForget = (Button) findViewById(R.id.forget_id);
		mForget.setOnClickListener(this);

		// Verify mode needs a single entry, so the keyboard shows Done; set mode shows Next for
		// the first of two entries.
		if (mControlState == true) {
			mPassword.setImeOptions(EditorInfo.IME_ACTION_DONE);
			mNoti1.setText(getString(R.string.str_edit_confirm_pw));
			mConfirm.setText(getString(R.string.str_ask_yes));
			mConfirm.setOnClickListener(mDisable_OKOnClickListener);
			mCancel.setOnClickListener(mDisable_CancelOnClickListener);
		} else {
			mPassword.setImeOptions(EditorInfo.IME_ACTION_NEXT);
			mNoti1.setText(getString(R.string.str_setpw_desc1));
			// After a recreation that kept a first entry, the button already reads as the confirm
			// step.
			if (pw_input_1st != null) {
				// Confirm PW
				mConfirm.setText(getString(R.string.str_ask_yes));
			} else {
				// 1st Set PW
				mConfirm.setText(getString(R.string.str_set_pw_btn_continue));
			}
			mConfirm.setOnClickListener(mSetpwOKOnClickListener);
			mCancel.setOnClickListener(mSetpwCancelOnClickListener);
		}

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only the first entry is stored; pw_input_2nd is not saved.
		outState.putString("pw_1st", pw_input_1st);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case RESULT_GOOGLE_GCF:
			if (resultCode == RESULT_OK) {
				// setDefault runs on a worker thread, as the other pam_proc calls in this class
				// run inside AsyncTasks.
				Thread releaseRemote = new Thread(new Runnable() {
					@Override
					public void run() {
						setDefault();
						setResultFinish();
					}
				});
				releaseRemote.start();
			}
			break;
		}
	}

	/**
	 * The keyboard action key acts like the confirm button, but only while the watcher has enabled
	 * it. Returning false leaves the default IME handling in place.
	 */
	private TextView.OnEditorActionListener mEditorOnEditAction = new TextView.OnEditorActionListener() {
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			if (mConfirm.isEnabled() == true)
				mConfirm.performClick();
			return false;
		}
	};

	public View.OnClickListener mSetpwOKOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			String pw_input = mPassword.getText().toString();

			// First press stores the entry and clears the field for the repeat. Second press
			// compares the two entries.
			if (pw_input_1st == null) {
				pw_input_1st = pw_input;
				mPassword.setImeOptions(EditorInfo.IME_ACTION_DONE);
				mNoti1.setText(getString(R.string.str_edit_confirm_pw));
				mPassword.setText(null);
				mConfirm.setEnabled(false);
				mConfirm.setText(getString(R.string.str_ask_yes));
			} else if (pw_input_2nd == null) {
				pw_input_2nd = pw_input;

				if (pw_input_1st.equals(pw_input_2nd)) {
					// Only matching entries are written. The first entry is kept on a mismatch, so
					// only the repeat has to be typed again.
					new SetPW_task().execute(pw_input_1st);
				} else {
					mNoti1.setText(getString(R.string.str_set_pw_desc_not_same));
					pw_input_2nd = null;
					mPassword.setText("");
				}
			}
		}
	};

	public View.OnClickListener mSetpwCancelOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			finish();
		}
	};

	/**
	 * Writes the new password, then sets bit value 2 in the hold value, and finally opens the
	 * result screen.
	 */
	private class SetPW_task extends AsyncTask<String, Void, Void> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mPassword.setEnabled(false);
			mConfirm.setEnabled(false);
			mCancel.setEnabled(false);
		}

		@Override
		protected Void doInBackground(String... params) {
			String pw = params[0];
			String param;
			String hold_bit;
			int hold_bit_int = 0;
			String imei = StationProtocolControl.getDMSRegID(getApplicationContext());

			try {
				// The password is encoded with the getDMSRegID value before being sent.
				// ComparePW_task relies on EncodingPW producing the same string for a later match.
				String encoding_pw = StationPwEncoding.SHA1(pw, imei);

				StationProtocolControl.pam_proc(mContext, "DMS_SET_PW:" + encoding_pw);

				// Reads the current hold value so that its existing bits are kept.
				hold_bit = StationProtocolControl.pam_proc(mContext, "DMS_GET_HOLD:SKY");
				if (hold_bit == null || hold_bit.equals(UNDEFINED_FLAG_RESULT))
					hold_bit = "0";

				hold_bit_int = (hold_bit != null) ? Integer.valueOf(hold_bit) : 0;

				// Example: a stored "5" becomes 7; "0" or NOK becomes 2.
				hold_bit_int = hold_bit_int | 2;

				param = String.valueOf(hold_bit_int);
				StationProtocolControl.pam_proc(mContext, "DMS_SET_HOLD:" + param);
				StationDMSUtil.trackerLog(StationDMSUtil.getDMSValues(getApplicationContext()));
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Opens the result screen with CONTROL_ON and closes this one; this runs once
			// doInBackground has returned.
			StartResultNotiActivity(CONTROL_ON);
			finish();
			super.onPostExecute(result);
		}
	}

	public View.OnClickListener mDisable_OKOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String pw_input = mPassword.getText().toString();
			new ComparePW_task().execute(pw_input);
		}
	};

	public View.OnClickListener mDisable_CancelOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};

	/**
	 * Returns 1 when the encoded entry equals the stored password, after clearing it with
	 * setDefault, and -1 otherwise.
	 */
	private class ComparePW_task extends AsyncTask<String, Void, Integer> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mPassword.setEnabled(false);
			mConfirm.setEnabled(false);
			mCancel.setEnabled(false);
		}

		@Override
		protected Integer doInBackground(String... params) {
			String enter_pw = params[0];
			String saved_pw;
			String pw_encoding;
			int result = -1;

			// The stored value is compared in encoded form, so the typed entry goes through the
			// same EncodingPW step.
			saved_pw = StationProtocolControl.pam_proc(mContext, "DMS_GET_PW:SKY");
			pw_encoding = EncodingPW(enter_pw);

			if (saved_pw.equals(pw_encoding)) {
				setDefault();
				result = 1;
			}

			return result;
		}

		@Override
		protected void onPostExecute(Integer result) {
			mPassword.setEnabled(true);
			// Only 1 and -1 can come back, so these two cases cover every outcome.
			switch (result) {
			case 1:
				if (mCallfrom.equals(MAIN_ACTIVITY)) {
					setResultFinish();
				} else {
					finish();
				}
				break;
			case -1:
				mNoti1.setText(getString(R.string.str_set_pw_desc_not_same));
				mPassword.setText("");
				// Confirm stays disabled until the watcher sees new input in the cleared field.
				mCancel.setEnabled(true);
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(mPassword, 0);
				mRetry++;
				if (mRetry == 5) {
					mRetry = 0;
					// Any dialog still open is dismissed before a new one is built, so only one is
					// shown.
					if (mAlertDialog != null) {
						mAlertDialog.dismiss();
						mAlertDialog = null;
					}
					AlertDialog.Builder builder = new AlertDialog.Builder(CertusPWsetActivity.this);
					builder.setTitle(getString(R.string.str_edit_confirm_pw))
						   .setMessage(getString(R.string.str_certus_error_password));
					builder.setPositiveButton(R.string.str_use_google, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent i = new Intent(CertusPWsetActivity.this, GoogleGCF.class);
							startActivityForResult(i, RESULT_GOOGLE_GCF);
						}
					});
					builder.setNegativeButton(R.string.str_btn_cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Clearing the field lets the next fifth failure build a fresh dialog.
							mAlertDialog.dismiss();
							mAlertDialog = null;
						}
					});
					mAlertDialog = builder.create();
					mAlertDialog.show();
				}
				break;
			}
			super.onPostExecute(result);
		}
	}

	private void StartResultNotiActivity(String cOnOff) {
		Intent intent = new Intent(CertusPWsetActivity.this, CertusResultNotiActivity.class);
		Bundle b = new Bundle();
		b.putString(RESULT_CONTROL_ONOFF_STATE, cOnOff);
		intent.putExtras(b);
		startActivity(intent);
	}

	/**
	 * Hides the keyboard from the password field's window before returning RESULT_OK and
	 * finishing.
	 */
	private void setResultFinish() {
		EditText password_editbox = (EditText) findViewById(R.id.setpw_edit1);
		InputMethodManager imm = (InputMethodManager) mContext.getSystemService(
				INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(password_editbox.getWindowToken(), 0);
		setResult(RESULT_OK);
		finish();
	}

	/**
	 * Resets the hold value to 0 and sends an empty password, which turns the lock off.
	 */
	private void setDefault() {
		StationProtocolControl.pam_proc(mContext, "DMS_SET_HOLD:0");
		StationProtocolControl.pam_proc(mContext, "DMS_SET_PW:");
	}

	/**
	 * Returns null if either encoding exception is thrown.
	 */
	private String EncodingPW(String pw) {
		String imei;
		String result = null;

		imei = StationProtocolControl.getDMSRegID(getApplicationContext());

		try {
			result = StationPwEncoding.SHA1(pw, imei);
		} catch (NoSuchAlgorithmException e1) {
			e1.printStackTrace();
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		return result;
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.forget_id:
			Intent i = new Intent(CertusPWsetActivity.this, GoogleGCF.class);
			startActivityForResult(i, RESULT_GOOGLE_GCF);
			break;
		}
	}

	/**
	 * Sets the confirm button's state and hint text after each edit.
	 */
	private TextWatcher PasswordEditBoxWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}
		@Override
		public void afterTextChanged(Editable editable) {
			String mPasswordString = editable.toString();
			// The first entry in set mode must have at least 4 characters, all passing
			// validatePassword. For example, "ab1" gets the 4-character hint and "ab c1" gets the
			// illegal-character hint.
			if (pw_input_1st == null && mControlState == false) {
				if (mPasswordString.length() >= 4 ) {
					if(validatePassword(mPasswordString)) {
						mNoti1.setText(getString(R.string.str_set_pw_desc_touch_continue));
						mConfirm.setEnabled(true);
					}else{
						mNoti1.setText(getString(R.string.str_certus_lockpassword_illegal_character));
						mConfirm.setEnabled(false);
					}
				} else {
					mNoti1.setText(getString(R.string.str_set_pw_desc_4char));
					mConfirm.setEnabled(false);
				}
			} else{
				// The repeat entry and verify mode only need the field to be non-empty.
				if (mPasswordString.length()>0) {
					mConfirm.setEnabled(true);
				} else {
				    mConfirm.setEnabled(false);
				}
			}

		}
	};
	
	/**
	 * Accepts a string only if every char is between 0x21 and 0x7F inclusive, so spaces, control
	 * characters and non-ASCII characters fail. An empty string passes.
	 */
	private boolean validatePassword(String password) {
		char c;
		for (int i = 0; i < password.length(); i++) {
			c = password.charAt(i);
			if (c <= 0x20 || c > 0x7F) {
				return false;
			}
		}
		return true;
	}
}
