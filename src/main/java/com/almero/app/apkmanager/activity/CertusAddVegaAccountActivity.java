package com.almero.app.apkmanager.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.almero.app.apkmanager.R;
import com.almero.app.apkmanager.StationBroadCast;
import com.almero.app.apkmanager.StationConfig;
import com.almero.app.apkmanager.StationProtocolControl;
import com.almero.app.apkmanager.dms.StationDMSUtil;
import com.almero.app.apkmanager.protocol.protocolServiceManger;
import com.almero.app.apkmanager.type.ProtocolType;

/**
 * Step 2 of the lost-phone set-up: the user's account. The id and password are checked with the
 * server as GoogleGCF does ("IS" means valid), the account is stored in the privileged service as
 * "<id>;;<google accounts joined by &>;;<phone number>;;<USIM serial>" (DmsBootCheckService reads
 * the last two), and the agreement is sent to the server under it. Then the password step follows.
 * Opened from CertusCheckAccount (extra KEY_CALL_ACTIVITY = CALL_FROM_CHECK_ACCOUNT) it only stores
 * the account and returns, since CertusRemoteControlActivity sends the agreement in that flow.
 */
public class CertusAddVegaAccountActivity extends VProtectionActivity implements View.OnClickListener {
	public static final String KEY_CALL_ACTIVITY = "KEY_CALL_ACTIVITY";
	public static final String CALL_FROM_CHECK_ACCOUNT = "CHECK_ACCOUNT";
	private static final String ACCOUNT_SERVER = "https://service-host.example/apkmanager/Process/dms/dms_40_server.php";
	private static final String GOOGLE_ACCOUNT_TYPE = "com.google";
	private static final String UNDEFINED_FLAG_RESULT = "NOK";

	private static final int RESULT_DONE = 0;
	private static final int RESULT_WRONG_ACCOUNT = -1;
	private static final int RESULT_NOT_STORED = -2;
	private static final int RESULT_NOT_AGREED = -3;

	private EditText mAccount, mPassword;
	private Button mLogin, mCancel;
	private ProgressDialog mTaskDialog;
	private AlertDialog mAlertDialog;
	private boolean mFromCheckAccount = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		mFromCheckAccount = intent != null && CALL_FROM_CHECK_ACCOUNT.equals(intent.getStringExtra(KEY_CALL_ACTIVITY));

		setContentView(R.layout.google_gcf);
		getActionBar().setTitle(R.string.str_title_remote_control_enable);

		mAccount = (EditText) findViewById(R.id.account_selection);
		mPassword = (EditText) findViewById(R.id.password);
		mLogin = (Button) findViewById(R.id.login);
		mCancel = (Button) findViewById(R.id.cancel);
		mLogin.setEnabled(false);
		mLogin.setOnClickListener(this);
		mCancel.setOnClickListener(this);

		TextWatcher watcher = new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				mLogin.setEnabled(mAccount.getText().toString().trim().length() != 0
						&& mPassword.getText().toString().length() != 0);
			}
		};
		mAccount.addTextChangedListener(watcher);
		mPassword.addTextChangedListener(watcher);

		new LoadAccountTask().execute();
	}

	@Override
	protected void onDestroy() {
		dismissDialogs();
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.login:
			dismissDialogs();
			mTaskDialog = new ProgressDialog(this);
			mTaskDialog.setTitle(getString(R.string.str_certus_ivega_login_title));
			mTaskDialog.setMessage(getString(R.string.str_certus_ivega_checking));
			mTaskDialog.setCancelable(false);
			mTaskDialog.show();
			mLogin.setEnabled(false);
			new AddAccountTask().execute(mAccount.getText().toString().trim(), mPassword.getText().toString());
			break;
		case R.id.cancel:
			finish();
			break;
		default:
			break;
		}
	}

	private void dismissDialogs() {
		if (mTaskDialog != null && mTaskDialog.isShowing()) {
			mTaskDialog.dismiss();
		}
		mTaskDialog = null;
		if (mAlertDialog != null && mAlertDialog.isShowing()) {
			mAlertDialog.dismiss();
		}
		mAlertDialog = null;
	}

	private void startPwActivity() {
		Intent intent = new Intent(this, CertusPWsetActivity.class);
		Bundle b = new Bundle();
		b.putBoolean(CertusAgreeActivity.CONTROL_ONOFF_STATE, false);
		b.putString(KEY_CALL_ACTIVITY, CertusPWsetActivity.REMOTE_ACTIVITY);
		intent.putExtras(b);
		startActivity(intent);
	}

	/** The account already stored, if any, fills the id field. */
	private class LoadAccountTask extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			String account = StationProtocolControl.pam_proc(getApplicationContext(), "DMS_GET_ACCOUNT:SKY");
			if (account == null || account.equals(UNDEFINED_FLAG_RESULT)) {
				return null;
			}
			String id = account.split(";;")[0];
			return (id.length() == 0) ? null : id;
		}

		@Override
		protected void onPostExecute(String id) {
			if (id != null && mAccount.getText().length() == 0) {
				mAccount.setText(id);
			}
		}
	}

	private class AddAccountTask extends AsyncTask<String, Void, Integer> {
		@Override
		protected Integer doInBackground(String... params) {
			Context context = getApplicationContext();
			String id = params[0];
			String passwd = params[1];

			String response = "FAIL";
			try {
				protocolServiceManger sm = new protocolServiceManger(context, StationConfig.GetNetUse(context),
						ACCOUNT_SERVER, false);
				response = sm.checkVegaAccount(id, passwd);
			} catch (Exception e) {
				StationDMSUtil.trackerLog("Account check failed : " + e);
			}
			if (!"IS".equals(response)) {
				return RESULT_WRONG_ACCOUNT;
			}

			String account = id + ";;" + getGoogleAccounts(context) + ";;" + getPhoneInfo(context, true) + ";;"
					+ getPhoneInfo(context, false);
			StationProtocolControl.pam_proc(context, "DMS_SET_ACCOUNT:" + account);
			String stored = StationProtocolControl.pam_proc(context, "DMS_GET_ACCOUNT:SKY");
			if (stored == null || !id.equals(stored.split(";;")[0])) {
				return RESULT_NOT_STORED;
			}
			StationConfig.SetVegaID(context, id);
			StationDMSUtil.trackerLog("Account stored : " + id);

			if (!mFromCheckAccount && StationConfig.GetCertusUseConfirm(context) == 0) {
				ProtocolType protocol = StationProtocolControl.setCertusUserInfoAgree(context, "AGREE");
				if (protocol.result < 0) {
					return RESULT_NOT_AGREED;
				}
				StationConfig.SetCertusUseConfirm(context, 1);
				StationBroadCast.reg_c2dm_user(context);
			}
			return RESULT_DONE;
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (isFinishing()) {
				return;
			}
			dismissDialogs();
			if (result.intValue() == RESULT_DONE) {
				if (!mFromCheckAccount) {
					startPwActivity();
				}
				finish();
				return;
			}

			int msg;
			if (result.intValue() == RESULT_WRONG_ACCOUNT) {
				msg = isNetConnected() ? R.string.confirm_id : R.string.str_net_disable_err;
				mPassword.setText("");
			} else {
				msg = R.string.str30_svr_con_err;
				mLogin.setEnabled(true);
			}
			mAlertDialog = new AlertDialog.Builder(CertusAddVegaAccountActivity.this)
					.setMessage(msg)
					.setPositiveButton(R.string.str_ask_yes, null)
					.create();
			mAlertDialog.show();
		}
	}

	private boolean isNetConnected() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = (cm == null) ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/** The Google account names, each followed by "&", as CertusRemoteControlActivity lists them. */
	private static String getGoogleAccounts(Context context) {
		StringBuilder sb = new StringBuilder();
		for (Account account : AccountManager.get(context).getAccounts()) {
			if (GOOGLE_ACCOUNT_TYPE.equals(account.type)) {
				sb.append(account.name).append('&');
			}
		}
		return sb.toString();
	}

	/** The phone number (number true) or the USIM serial; "" when the phone does not give it. */
	private static String getPhoneInfo(Context context, boolean number) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String value = null;
		try {
			if (tm != null) {
				value = number ? tm.getLine1Number() : tm.getSimSerialNumber();
			}
		} catch (SecurityException e) {
		}
		return (value == null) ? "" : value;
	}
}
