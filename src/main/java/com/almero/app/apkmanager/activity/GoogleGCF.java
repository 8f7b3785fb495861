/*
 * Asks the user to confirm an account password before unlocking a hold. On creation a background
 * task fetches the account name through StationProtocolControl and fills the read-only account
 * field, and typing a password enables the login button. Login shows a progress dialog and starts
 * a second task that checks the account and password through protocolServiceManger. A reply of
 * "IS" returns RESULT_OK and closes; any other reply clears the password and shows an alert chosen
 * by network state. mTaskDialog is shared: the click handler and the login task each dismiss any
 * old dialog before making a new one, and onPause dismisses it.
 */
package com.almero.app.apkmanager.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.almero.app.apkmanager.R;
import com.almero.app.apkmanager.StationConfig;
import com.almero.app.apkmanager.StationProtocolControl;
import com.almero.app.apkmanager.protocol.protocolException;
import com.almero.app.apkmanager.protocol.protocolServiceManger;

import java.io.IOException;
import java.net.SocketTimeoutException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class GoogleGCF extends VProtectionActivity implements View.OnClickListener{
	private Button mLogin, mCancel;
	private EditText mAccount, mPassword;
	private PamServerSendCmdTask mSendCmd;
	protected AlertDialog mAlertDialog; 
	private ProgressDialog mTaskDialog;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.google_gcf);
		
		getActionBar().setTitle(R.string.unlock_hold);
		mPassword = (EditText)findViewById(R.id.password);
		mAccount = (EditText)findViewById(R.id.account_selection);
		// The account comes only from the background lookup, so touch cannot focus or edit this
		// field.
		mAccount.setClickable(false);
		mAccount.setFocusableInTouchMode(false);
		mLogin = (Button)findViewById(R.id.login);
		mCancel = (Button)findViewById(R.id.cancel);
		// Stays disabled until the password is non-empty, so login never starts with an empty
		// password.
		mLogin.setEnabled(false);
		mLogin.setOnClickListener(this);
		mCancel.setOnClickListener(this);
		
		mPassword.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Rechecked after every edit, including the setText("") after a failed login,
				// which disables the button again.
				if(mPassword.getText().toString().length()==0)
				{
					mLogin.setEnabled(false);
				}
				else
				{
					mLogin.setEnabled(true);
				}
			}
		});

		
		mSendCmd = new PamServerSendCmdTask();
		// Runs once per creation, and its result reaches the account field on the UI thread in
		// onPostExecute.
		mSendCmd.execute();
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mPassword.getWindowToken(), 0);
		// Any pause closes this screen, so a later visit starts with a fresh account lookup.
		GoogleGCF.this.finish();
		// Dismissed here as the activity finishes, so the dialog does not outlive its window.
		if(mTaskDialog!=null && mTaskDialog.isShowing())
			mTaskDialog.dismiss();
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId())
		{
		case R.id.login:
			// Any earlier progress dialog is dismissed and dropped before a new one is made, so
			// only one is referenced at a time.
			if(mTaskDialog!=null){
				mTaskDialog.dismiss();
				mTaskDialog = null;
			}
			mTaskDialog = new ProgressDialog(this);
			dialogFeatureSet();
			mTaskDialog.setMessage(getString(R.string.str_certus_checking_google_account));
			mTaskDialog.setTitle(getString(R.string.str_certus_checking_google_account_title));
			mTaskDialog.setCancelable(false);
			mTaskDialog.show();
			doLogin();
			break;
		case R.id.cancel:
			GoogleGCF.this.finish();
			break;
		default:  break;
		}
	}
	
	private void dialogFeatureSet(){
		if(mTaskDialog!=null)
		{
			WindowManager.LayoutParams lp = mTaskDialog.getWindow().getAttributes();
			// Dims the content behind the dialog to 85 percent, and blocks outside touches from
			// closing it.
			lp.dimAmount = 0.85f;
			lp.windowAnimations = android.R.style.Animation_Dialog;
			mTaskDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			mTaskDialog.setCanceledOnTouchOutside(false);
		}
	}
	
	private void doLogin(){
		new VegaAccountLogIn().execute();
	}
	
	private class VegaAccountLogIn extends AsyncTask<String, String, String>{
		/**
		 * The constructor runs on the caller's thread, here the UI thread from onClick, so it can
		 * show its own non-cancelable progress dialog before the background work starts.
		 */
		VegaAccountLogIn(){
			if(mTaskDialog!=null){
				mTaskDialog.dismiss();
				mTaskDialog = null;
			}
			mTaskDialog = new ProgressDialog(GoogleGCF.this);
			dialogFeatureSet();
			mTaskDialog.setMessage(getString(R.string.str_certus_ivega_checking));
			mTaskDialog.setTitle(getString(R.string.str_certus_ivega_login_title));
			mTaskDialog.setCancelable(false);
			mTaskDialog.show();
		}

		@Override
		protected String doInBackground(String... params) {
			String id, passwd;
			// Both values are read once, when the background work begins.
			id = mAccount.getText().toString();
			passwd = mPassword.getText().toString();
			
			int net_use = StationConfig.GetNetUse(getApplicationContext());
			// Stays "FAIL" when any of the listed exceptions is caught, and onPostExecute treats
			// that like any other reply that is not "IS".
			String response = "FAIL";
			
			protocolServiceManger vegaMgr;
			try {
				vegaMgr = new protocolServiceManger(getApplicationContext(), net_use, "https://service-host.example/apkmanager/Process/dms/dms_40_server.php", false);
				response = vegaMgr.checkVegaAccount(id, passwd);
			} catch (SocketTimeoutException e) {
				e.printStackTrace();
			} catch (protocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			} catch(NullPointerException e){
				e.printStackTrace();
			}
			
			return response;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Only the exact reply "IS" counts as success; null, "FAIL" or any other text leads to
			// the alert.
			if("IS".equals(result))
			{
				setResult(RESULT_OK);
				GoogleGCF.this.finish();
			}
			else
			{
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(GoogleGCF.this);
				int msgIndex;
				ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		        // Wifi and mobile are checked separately to pick the message: with neither
		        // connected the user sees the network-disabled text, otherwise the
		        // account-confirmation text.
		        boolean isWifiConn = networkInfo != null && networkInfo.isConnected();
		        networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		        boolean isMobileConn = networkInfo != null && networkInfo.isConnected();
				
		        if(!isWifiConn && !isMobileConn){
		        	msgIndex = R.string.str_net_disable_err;
		        }
		        else{
		        	msgIndex= R.string.confirm_id;
		        }
				
				// Clearing the password also disables the login button through the text watcher.
				mPassword.setText("");
				alertDialogBuilder
				.setMessage(msgIndex)
				.setPositiveButton(R.string.str_ask_yes, 
						new android.content.DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface arg0,
									int arg1) {
							}
				});
				mAlertDialog = alertDialogBuilder.create();
				// Skipped when the activity is already finishing, because showing a dialog on a
				// closing window can throw.
				if(!GoogleGCF.this.isFinishing())
					mAlertDialog.show();
			}
			// Dismisses the progress dialog on both the success path and the failure path.
			if(mTaskDialog.isShowing())
				mTaskDialog.dismiss();
		}		
	}

	private class PamServerSendCmdTask extends AsyncTask<Void, Void, String>{

		@Override
		protected String doInBackground(Void... params){
			String account = null; 
			// A failed request answers "NOK" or null, and both leave the account null.
			String response = StationProtocolControl.pam_proc(getApplicationContext(), "DMS_GET_ACCOUNT:SKY");
			
			// response is "<account>;;..." unless the request failed
			if(response != null && !response.equals("NOK"))
			{
				// For example, "abc;;def" splits into two parts and gives "abc", while "abc;;"
				// drops its trailing empty part, leaves one element and so gives null.
				String[] results =  response.split(";;");
				if(results != null && results.length >= 2){
					account = results[0];
				}
			}
			return account;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// A null result leaves the account field empty, and the password watcher is
			// unaffected.
			mAccount.setText(result);
		}
	}
}
