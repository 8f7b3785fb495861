/*
 * Checks whether the device has a Google account and a second service account, and sends the user
 * on only when both exist. Each onResume starts a CheckAccounts background task that builds a
 * bitmask from AccountManager and a StationProtocolControl query. onPostExecute then shows the
 * rows for missing accounts and, when both bits are set, opens the remote-control screen and
 * finishes. The rows start the matching add-account flow, and returning here runs the check again.
 */
package com.almero.app.apkmanager.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.almero.app.apkmanager.R;
import com.almero.app.apkmanager.StationProtocolControl;

public class CertusCheckAccount extends Activity implements View.OnClickListener {
	
	private static final String GOOGLE_ACCOUNT_TYPE = "com.google";
	private LinearLayout mGoogleAccount;
	private LinearLayout mIVegaAccount;
	/**
	 * Holds the running check so a later onResume can cancel it before starting a new one.
	 */
	private CheckAccounts mCheckAccount;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.certus_check_account);
		
		mGoogleAccount = (LinearLayout)findViewById(R.id.certus_google_account);
		mIVegaAccount = (LinearLayout)findViewById(R.id.certus_ivega_account);
		
        mGoogleAccount.setOnClickListener(this);
        mIVegaAccount.setOnClickListener(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Cancelling first keeps two checks from updating the screen at once. cancel(true) may
		// interrupt the background thread, and a cancelled task never reaches onPostExecute.
		if(mCheckAccount != null) {
			mCheckAccount.cancel(true);
			mCheckAccount = null;
		}
		
		mCheckAccount = new CheckAccounts();
		mCheckAccount.execute();
	}

	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.certus_google_account:
			Context context = getApplicationContext();
			
			AccountManager accManger = AccountManager.get(context);
			
			// Passing this activity lets AccountManager launch the account setup screen itself. No
			// callback is given, so the outcome is picked up by the check that runs again in
			// onResume.
			accManger.addAccount(GOOGLE_ACCOUNT_TYPE, null, null, null, this, null, null);
			
			break;
		case R.id.certus_ivega_account:
			Intent vegaaccountintent = new Intent(this, CertusAddVegaAccountActivity.class);
			// The extra tells the add-account screen that it was opened from this check.
			vegaaccountintent.putExtra(CertusAddVegaAccountActivity.KEY_CALL_ACTIVITY, CertusAddVegaAccountActivity.CALL_FROM_CHECK_ACCOUNT);
			startActivity(vegaaccountintent);
			break;
		}
	}
	
	private class CheckAccounts extends AsyncTask<Void, Void, Integer> {
		
		/**
		 * Bit flags combined into one result: 1 for Google, 2 for the other account, 3 for both.
		 */
		private static final int ACCOUNT_GOOGLE = 1;
		private static final int ACCOUNT_IVEGA = 2;
		/* (non-Javadoc)
		 * @see android.os.AsyncTask#doInBackground(Params[])
		 */
		@Override
		protected Integer doInBackground(Void... arg0) {
			int state = 0;
			boolean google = getAccountState(getApplicationContext(), GOOGLE_ACCOUNT_TYPE);
			if(google) {
				state = state | ACCOUNT_GOOGLE;
			}
			
			// A null or "NOK" reply leaves the bit clear. Otherwise the reply is split on ";;" and
			// a non-empty first field counts as an account, so "id;;x" sets the bit and ";;x" does
			// not.
			String accountInfo = StationProtocolControl.pam_proc(getApplicationContext(), "DMS_GET_ACCOUNT:SKY");
			if(accountInfo != null && !accountInfo.equals("NOK")) {
				String[] account = accountInfo.split(";;");
				if(account[0] != null && account[0].length() != 0)
					state = state | ACCOUNT_IVEGA;
			}
			Log.d("CertusCheckAccount", "Account : "+accountInfo);
			
			return Integer.valueOf(state);
		}

		/* (non-Javadoc)
		 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
		 */
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			LinearLayout checking = (LinearLayout)findViewById(R.id.checking_account);
			LinearLayout need = (LinearLayout)findViewById(R.id.need_to_add_account);
			// For example, a result of 1 hides the Google row and its divider, shows the second
			// account's row, and swaps the checking panel for the add-account prompt.
			if((result.intValue() & ACCOUNT_GOOGLE) == 0) {
				mGoogleAccount.setVisibility(View.VISIBLE);
				checking.setVisibility(View.GONE);
				need.setVisibility(View.VISIBLE);
				
			} else {
				mGoogleAccount.setVisibility(View.GONE);
				findViewById(R.id.one_line).setVisibility(View.GONE);
			}
			
			if((result.intValue() & ACCOUNT_IVEGA) == 0) {
				mIVegaAccount.setVisibility(View.VISIBLE);
				checking.setVisibility(View.GONE);
				need.setVisibility(View.VISIBLE);
				
			} else {
				mIVegaAccount.setVisibility(View.GONE);
				findViewById(R.id.two_line).setVisibility(View.GONE);
			}
			
			if(result.intValue() == (ACCOUNT_GOOGLE|ACCOUNT_IVEGA)) {
				Intent intent = new Intent(getApplicationContext(), CertusRemoteControlActivity.class);
				// CLEAR_TOP with SINGLE_TOP reuses an existing remote-control instance and drops
				// the activities above it instead of stacking a new copy.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
				finish();
				
			}
		}

        /*
         * return true - 등록된 계정이 있다. 
         */
        private boolean getAccountState(Context context, String vegaGoogle)
        {
            boolean bResult = false;
	    		 AccountManager manager = AccountManager.get(context);
	    		 Account[] accounts = manager.getAccounts();
	    		 // Only the account type is compared, and the loop stops at the first match.
	    		 for(int i=0; i<accounts.length; i++)
	    		 {
	    			if(accounts[i].type.equals(vegaGoogle)) {
	    				bResult = true;
	    				break;
	    			}
	    		 }
	    		 
            return bResult;
        }
	}
}
