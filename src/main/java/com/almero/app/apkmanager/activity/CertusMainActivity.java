/*
 * Shows the remote-control settings screen and drives turning that control on or off. Each resume
 * runs isSetRemoteControlTask, which reads the hold value through pam_proc, sets
 * mControlOnOffState and rebuilds the layout, then chains into isSetAgreeTask, which asks the
 * server whether the user's agreement is still on record. If the device thinks control is on but
 * the server reports no agreement, the local hold, password and account are cleared and the screen
 * closes. The single button leads either to CertusPWsetActivity, whose OK result runs
 * disagree_task, or, after SIM, phone-number and device-ID checks, to CertusAgreeActivity. Every
 * dialog builder here first closes the shared mAlertDialog and mUiDialog through uiDialogDissMiss.
 */
package com.almero.app.apkmanager.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.almero.app.apkmanager.R;
import com.almero.app.apkmanager.StationBroadCast;
import com.almero.app.apkmanager.StationConfig;
import com.almero.app.apkmanager.StationProtocolControl;
import com.almero.app.apkmanager.StationUIControl;
import com.almero.app.apkmanager.dms.StationDMSUtil;
import com.almero.app.apkmanager.net.EasyUp;
import com.almero.app.apkmanager.type.ProtocolType;
import com.almero.app.apkmanager.ui.stationUiDialog;

public class CertusMainActivity extends VProtectionActivity implements View.OnClickListener {
	public static final int CMD_SET_FORWARD = 0x100;
	public static final int CMD_SET_SETTING = 0x200;
	public static final String KEY_CALL_ACTIVITY = "KEY_CALL_ACTIVITY";
	public static final String CONTROL_ONOFF_STATE = "control_on_off_state";
	/**
	 * Request codes handed to startActivityForResult; onActivityResult tells the outcomes apart
	 * only by these values.
	 */
	private static final int REQUEST_CODE_DISAGREE = 1;
	private static final int REQUEST_CODE_NO_USE = 0;

	public static final String DMS_USE_START = "DMS_USE_START";
	public static final String USE_DISAGREE_START = "USE_DISAGREE_START";
	public static final String DMS_DISABLE_FLAG = "0";

	/**
	 * Result codes from getCertusUserInfoAgree; only AGREE counts as agreement, and DISAGREE,
	 * NOT_FOUND or any other non-negative value count as none.
	 */
	public static final int PROTOCOL_CMD_CERTUS_DISAGREE = 1;
	public static final int PROTOCOL_CMD_CERTUS_AGREE = 2;
	public static final int PROTOCOL_CMD_CERTUS_AGREE_NOT_FOUND = 3;
	protected static final String TAG = "CertusMainActivity";

	/**
	 * Written by isSetAgreeTask from the server answer; stays false until a server reply says
	 * AGREE.
	 */
	private boolean mServerAgree = false;
	/**
	 * Re-derived from the hold value on every resume and false when the reply cannot be parsed; it
	 * picks the button label and whether a click disables or enables.
	 */
	private boolean mControlOnOffState = false;
	private ProgressBar mProgress;
	private stationUiDialog mUiDialog;
	private AlertDialog mAlertDialog;
	private ProgressDialog mTaskDialog;

	private TextView mMobilAppLink;
	/**
	 * Created with the activity so the same instance registered in onCreate is the one
	 * unregistered in onDestroy.
	 */
	private CertusStateChangeReceiver mReceiver = new CertusStateChangeReceiver();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.certus_main_enable);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		// Any broadcast with this action closes the screen, so other screens can end it after they
		// change the state.
		registerReceiver(mReceiver, new IntentFilter("com.almero.app.apkamanger.certus_state_change"));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, not only on creation, so coming back from the agree or password
		// screen re-reads the state from pam_proc and the server.
		new isSetRemoteControlTask().execute();

	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mReceiver);
	}

	private class CertusStateChangeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Finishes whatever the intent carries; no extras are read.
			finish();
		}
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.certus_use_start_layout:
			// When control is on, a click goes to the password screen for disabling, and its
			// answer returns to onActivityResult under REQUEST_CODE_DISAGREE.
			if (mControlOnOffState) {
				startPWsetActivity(REQUEST_CODE_DISAGREE);
			} else {
				// Enabling checks run in order: SIM, then phone number, then device ID; the first
				// one missing shows a dialog and stops the flow.
				if (StationDMSUtil.isUsimAbsent(this)) {
					draw_UsimAbsent_ui();
				} else {
					String phoneNum = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getLine1Number();
					// A null number and an empty one are both treated as absent.
					if (phoneNum == null || phoneNum.length() == 0) {
						drawAbsentUI(getString(R.string.str_title_phonenumber_absent),
								getString(R.string.str_phonenumber_absent_desc));
					} else {
						String imeistring = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE))
								.getDeviceId();
						if (imeistring == null || imeistring.length() == 0) {
							drawAbsentUI(getString(R.string.str_title_imei_absent),
									getString(R.string.str_imei_absent_desc));
						} else {
							// Started without asking for a result; the new state is picked up by
							// the refresh in onResume.
							startActivity(new Intent(this, CertusAgreeActivity.class));
						}
					}
				}
			}

			break;
		default:
			break;
		}
	}

	/**
	 * A one-button notice whose OK only closes the dialog.
	 */
	private void draw_UsimAbsent_ui() {
		uiDialogDissMiss();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(getString(R.string.str_title_usim_absent)).setMessage(
				getString(R.string.str_usim_absent_desc));

		builder.setPositiveButton(R.string.str_btn_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				uiDialogDissMiss();
			}
		});

		mAlertDialog = builder.create();
		mAlertDialog.show();
	}

	private void drawAbsentUI(String title, String message) {
		uiDialogDissMiss();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(title).setMessage(message);

		builder.setPositiveButton(R.string.str_btn_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				uiDialogDissMiss();
			}
		});

		mAlertDialog = builder.create();
		mAlertDialog.show();

	}

	/**
	 * Replaces the whole content view, so the button listener and link text must be bound again on
	 * each call, after the state read and after a configuration change.
	 */
	void initUiForEnable(boolean enable) {
		setContentView(R.layout.certus_main_enable);
		Button btn = (Button) findViewById(R.id.certus_use_start_layout);
		btn.setOnClickListener(this);

		// The link is built as an HTML anchor around localized text; Html.fromHtml turns it into a
		// span, and LinkMovementMethod is what makes a tap on it open the target.
		String link = getString(R.string.str_mobile_app_link) + " "
				+ "<a href='market://details?id=com.almero.app.vprotection'>"
				+ getString(R.string.str_mobile_app_go_download) + "</a>";
		mMobilAppLink = (TextView) findViewById(R.id.remote_control_desc_app_link);
		mMobilAppLink.setText(Html.fromHtml(link));
		Linkify.addLinks(mMobilAppLink, Linkify.WEB_URLS);
		mMobilAppLink.setMovementMethod(LinkMovementMethod.getInstance());
		
		// True means control is currently on, so the button offers to disable it.
		if (enable) {
			btn.setText(R.string.str_remote_control_disable_btn);
		} else {
			btn.setText(R.string.str_remote_control_enable_btn);
		}
	}

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// OK from the password screen under REQUEST_CODE_DISAGREE starts the server-side
		// withdrawal; any other result code leaves the state untouched.
		if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE_DISAGREE) {
			new disagree_task().execute();
		}
		if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE_NO_USE) {
			StationUIControl.SendToastMsg(getApplicationContext(), null,
					getString(R.string.str_certus_control_disabled_toast_msg), 3000, 0);
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}


	private void startPWsetActivity(int request_code) {
		Intent intent = new Intent(this, CertusPWsetActivity.class);
		// CLEAR_TOP with SINGLE_TOP reuses a password screen already on the stack instead of
		// stacking a second one.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		Bundle bundle = new Bundle();
		// Passes the current on/off state and a caller tag so the password screen knows its
		// context.
		bundle.putBoolean(CONTROL_ONOFF_STATE, mControlOnOffState);
		bundle.putString(KEY_CALL_ACTIVITY, "MAIN_ACTIVITY");
		intent.putExtras(bundle);
		startActivityForResult(intent, request_code);
	}

	/**
	 * Chains from a first notice to the disagree confirmation dialog.
	 */
	public DialogInterface.OnClickListener okUseOnClick = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
			uiDialogDissMiss();
			draw_dialog_confirm_privacy_disagree();
		}
	};

	public DialogInterface.OnClickListener exitUseOnClick = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
			uiDialogDissMiss();
		}
	};

	private void draw_dialog_confirm_privacy_disagree() {
		uiDialogDissMiss();
		String confirm_str = getString(R.string.str_btn_ok);
		String cancel_str = getString(R.string.str_btn_cancel);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(getString(R.string.str_certus_confirm_title_disagree)).setMessage(
				Html.fromHtml(getString(R.string.str_certus_confirm_content_disagree)));

		builder.setPositiveButton(confirm_str, this.onclick_ok_disagree);

		builder.setNegativeButton(cancel_str, this.onclick_cancel_disagree);

		// Back on key-down closes the dialog; every other back event and search return true, so
		// they never reach the default handling.
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK)) {
					uiDialogDissMiss();
					return true;
				}
				if ((keyCode == KeyEvent.KEYCODE_BACK) || (keyCode == KeyEvent.KEYCODE_SEARCH)) {
					return true;
				}
				return false;
			}
		});

		mAlertDialog = builder.create();
		mAlertDialog.show();
	}

	/**
	 * Confirming runs disagree_task, which does the withdrawal off the UI thread.
	 */
	public DialogInterface.OnClickListener onclick_ok_disagree = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			new disagree_task().execute();
		}
	};
	public DialogInterface.OnClickListener onclick_cancel_disagree = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
			uiDialogDissMiss();
		}
	};

	/**
	 * result_msg holds -1 for no connection, -2 for a server refusal and 1 for success, and
	 * onPostExecute reads it on the UI thread.
	 */
	private class disagree_task extends AsyncTask<Void, Void, Void> {
		int result_msg = -1;

		protected Void doInBackground(Void... params) {
			// Uses is_connect, while isSetAgreeTask checks is_net_available instead.
			if (EasyUp.is_connect(getApplicationContext()) == true) {
				ProtocolType protocol_type = StationProtocolControl.setCertusUserInfoAgree(getApplicationContext(),
						"DISAGREE");
				// Local state is cleared only after the server accepts the withdrawal, so a
				// failure leaves the device settings as they were.
				if (protocol_type.result >= 0) {
					StationConfig.SetCertusUseConfirm(getApplicationContext(), 0);
					StationProtocolControl.pam_proc(getApplicationContext(), "DMS_SET_HOLD:0");
					StationProtocolControl.pam_proc(getApplicationContext(), "DMS_SET_PW:");
					StationProtocolControl.pam_proc(getApplicationContext(), "DMS_SET_ACCOUNT:");
					StationBroadCast.unreg_c2dm_user(getApplicationContext());
					result_msg = 1;
					// Tells the remote-control component about the change with command
					// CMD_SET_FORWARD and set_mask -1.
					Intent remote_intent = new Intent("com.almero.app.pps.dms.remote_control");
					remote_intent.putExtra("command", CMD_SET_FORWARD);
					remote_intent.putExtra("set_mask", -1);
					sendBroadcast(remote_intent);
				} else {
					result_msg = -2;
				}
			} else {
				result_msg = -1;
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The dialog must be assigned before dialogFeatureSet, which does nothing when
			// mTaskDialog is null.
			mTaskDialog = new ProgressDialog(CertusMainActivity.this);
			dialogFeatureSet();
			mTaskDialog.setMessage(getString(R.string.str_certus_agree_delete_ing));
			mTaskDialog.setTitle(getString(R.string.str_certus_personal_info_title));
			mTaskDialog.setCancelable(true);
			// Cancelling with back asks the task to stop with interrupt; onPostExecute then does
			// not run, so no toast appears and the screen stays.
			mTaskDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					disagree_task.this.cancel(true);
				}
			});
			mTaskDialog.show();
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(Void result) {
			// Checked because the dialog may already be gone.
			if (mTaskDialog.isShowing()) {
				mTaskDialog.dismiss();
			}
			switch (result_msg) {
			case -1:
				// The no-connection case shows the shared error toast for code -202.
				StationUIControl.ErrToastMsg(getApplicationContext(), null, -202, 3000,
						0);
				break;
			case -2:
				StationUIControl.SendToastMsg(getApplicationContext(), null,
						getString(R.string.str30_svr_con_err), 3000, 0);
				break;
			case 1:
				StationUIControl.SendToastMsg(getApplicationContext(), null,
						getString(R.string.str30_svr_user_confirm_disagree), 3000, 0);
				// Only success closes the screen; both failures leave it open for another try.
				finish();
				break;
			default:
				break;
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * Null checks let this run when nothing is showing, and clearing the fields keeps a later call
	 * from dismissing the same dialog twice.
	 */
	private void uiDialogDissMiss() {
		if (mUiDialog != null) {
			mUiDialog.dissmiss();
			mUiDialog = null;
		}
		if (mAlertDialog != null) {
			mAlertDialog.dismiss();
			mAlertDialog = null;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The action-bar up arrow just closes this screen.
		case android.R.id.home:
			this.finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Dims the background to 0.85 and uses the dialog animation; outside touches do not cancel,
	 * though back still can, since setCancelable is true.
	 */
	private void dialogFeatureSet() {

		if (mTaskDialog != null) {
			WindowManager.LayoutParams param = mTaskDialog.getWindow().getAttributes();
			param.dimAmount = 0.85F;
			param.windowAnimations = android.R.style.Animation_Dialog;
			mTaskDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			mTaskDialog.setCanceledOnTouchOutside(false);
		}
	}
	

	private class isSetRemoteControlTask extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			// Logs the current DMS values before the hold value is read.
			StationDMSUtil.trackerLog(StationDMSUtil.getDMSValues(getApplicationContext()));
			// The raw reply string is parsed on the UI thread in onPostExecute.
			return StationProtocolControl.pam_proc(getApplicationContext(),
					"DMS_GET_HOLD:SKY");
		}

		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try {
				// bit 2 of the hold value marks remote control as enabled
				mControlOnOffState = ((Integer.valueOf(result).intValue() & 2) == 2);
			} catch (NumberFormatException e) {
				// A null or non-numeric reply lands here and counts as off; for example "6" gives
				// 6 & 2 = 2, on, while "4" gives 0, off.
				mControlOnOffState = false;
				Log.e(TAG, "Error pam server!");
			}
			
			initUiForEnable(mControlOnOffState);
			
			// Chained so the server check gets the freshly parsed local state.
			new isSetAgreeTask().execute(mControlOnOffState);
		}
	}
	
	
	/**
	 * Returns -1 with no network, -2 on a server error, 1 once the server answered, or -3 when the
	 * local state was reset.
	 */
	private class isSetAgreeTask extends AsyncTask<Boolean, Void, Integer> {
		@Override
		protected Integer doInBackground(Boolean... params) {
			int result_msg = -1;
			boolean result = params[0];
			if (EasyUp.is_net_available(getApplicationContext()) == true) {
				ProtocolType protocol_type = StationProtocolControl.getCertusUserInfoAgree(getApplicationContext(),
						null);
				if (protocol_type.result >= 0) {
					switch (protocol_type.result) {
					case PROTOCOL_CMD_CERTUS_AGREE:
						mServerAgree = true;
						break;
					case PROTOCOL_CMD_CERTUS_DISAGREE:
					case PROTOCOL_CMD_CERTUS_AGREE_NOT_FOUND:
					default:
						mServerAgree = false;
						break;
					}
					result_msg = 1;
				} else {
					result_msg = -2;
				}
			} else {
				result_msg = -1;
			}
			
			// For example, local state on and a server result of 1 (DISAGREE) or 3 (NOT_FOUND)
			// resets everything and returns -3; with local state off, a mismatch is left alone.
			if (result_msg == 1 && result && (mServerAgree == false)) {
				StationConfig.SetCertusUseConfirm(getApplicationContext(), 0);
				StationProtocolControl.pam_proc(getApplicationContext(), "DMS_SET_HOLD:0");
				StationProtocolControl.pam_proc(getApplicationContext(), "DMS_SET_PW:");
				StationProtocolControl.pam_proc(getApplicationContext(), "DMS_SET_ACCOUNT:");
				StationBroadCast.unreg_c2dm_user(getApplicationContext());
				Intent remote_intent = new Intent("com.almero.app.pps.dms.remote_control");
				remote_intent.putExtra("set_mask", -1);
				remote_intent.putExtra("command", CMD_SET_FORWARD);

				sendBroadcast(remote_intent);
				return -3;
			}
			return result_msg;
		}

		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// Only hides the bar when one has been assigned.
			if (mProgress != null) {
				mProgress.setVisibility(View.GONE);
			}
			switch (result) {
			case -1:
				StationUIControl.ErrToastMsg(getApplicationContext(), null, -202, 3000,
						0);
				break;
			case -2:
				StationUIControl.SendToastMsg(getApplicationContext(), null,
						getString(R.string.str30_svr_con_err), 3000, 0);
				break;
			case -3:
				StationUIControl.SendToastMsg(getApplicationContext(), null,
						getString(R.string.str_use_certus_disagree_from_server), 3000, 0);
				finish();
				break;
			case 1:
				// Stores the server answer as the local confirm flag, 1 for agreement and 0
				// otherwise.
				StationConfig.SetCertusUseConfirm(getApplicationContext(), mServerAgree ? 1:0 );
				
				
				break;
			default:
				break;
			}
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Rebuilds the layout from the cached state without a new query to pam_proc or the server.
		initUiForEnable(mControlOnOffState);
	}
}
