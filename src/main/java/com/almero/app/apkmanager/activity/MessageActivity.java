/*
 * Shows one of several full-screen prompts chosen by an integer message id in the launching
 * intent's extras: service-terms agreement (on first boot or on request), software update offers,
 * download-complete notices, post-upgrade results and a reminder-period picker. onStart reads the
 * id into mMessageId, and procIntent sends it to a builder that replaces the shared mUiDialog,
 * wires its button and key listeners, and shows it. Button handlers drop the dialog through
 * uiDialogDissMiss. They then start the updater service, open the firmware or main screen,
 * schedule a reminder alarm, or chain to another prompt, and most of them finish. For the
 * first-boot terms prompt, leaving by a user navigation or destroying the activity runs a setup
 * step that is guarded by a persisted property.
 */
package com.almero.app.apkmanager.activity;

import android.app.ActionBar;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.almero.app.apkmanager.APKMainActivity;
import com.almero.app.apkmanager.ApkManager;
import com.almero.app.apkmanager.R;
import com.almero.app.apkmanager.StationConfig;
import com.almero.app.apkmanager.StationEnv;
import com.almero.app.apkmanager.StationFeature;
import com.almero.app.apkmanager.StationUIControl;
import com.almero.app.apkmanager.database.DBControl;
import com.almero.app.apkmanager.database.DBInfo;
import com.almero.app.apkmanager.net.EasyUp;
import com.almero.app.apkmanager.service.StationAgreementTask;
import com.almero.app.apkmanager.service.StationReceiver;
import com.almero.app.apkmanager.service.UpdaterService;
import com.almero.app.apkmanager.service.WakefulIntentService;
import com.almero.app.apkmanager.sysmanager.sysServiceManager;
import com.almero.app.apkmanager.ui.stationUiDialog;
import com.almero.app.apkmanager.util.stationDeviceUtil;
import com.almero.app.apkmanager.util.stationsndutil;

import java.io.File;

public class MessageActivity extends StationCommonActivity {
	
	/*
	 * IDs for Message Window
	*/
	public static final String MESSAGE_ID = "__MESSAGE_ID__";

	/**
	 * Values accepted under MESSAGE_ID, each mapped to one builder in procIntent. Any other value,
	 * including the 0 that Bundle.getInt returns when the key is absent, matches no case and
	 * leaves the activity open with no dialog.
	 */
	public final static int UPDATE_CONFIRM = 1;
	public final static int DOWNLOAD_CONFIRM = 2;
	public final static int DOWNLOAD_ONLY_WIFI_CONFIRM = 3;
	public final static int SWUPGRADE_PERIOD_NOTIFICATION = 4;
	public final static int DOWNLOAD_COMPLETE = 5;
	public final static int DOWNLOAD_COMPLETE_ALARM = 6;
	public final static int SW_UP_SUCCESS_RESULT = 7;
	public final static int SW_UP_AUTO_TEST = 8;
	
	final int MAX_USER_REBOOT_CONFIRM_WAIT_TIME = 30;	
	
	/**
	 * Besides selecting the first-boot terms prompt, onStop and onDestroy compare against this id
	 * to decide whether the first-boot setup step runs.
	 */
	public final static int USER_CONFIRM_POPUP_ON_BOOT = 88;
	
	/**
	 * Selects the terms prompt without the first-boot window-flag clearing and with a decline
	 * label instead of a later label.
	 */
	public final static int USER_CONFIRM_POPUP = 99;	

	/**
	 * Set in onStart from the current intent. onStop and onDestroy read it later, so it holds the
	 * id of the last prompt dispatched.
	 */
	private int mMessageId;	
	private Context mContext;
	/**
	 * The single dialog the activity owns at a time. Some builders reuse it when non-null; others
	 * call uiDialogDissMiss first and create a fresh one. uiDialogDissMiss always leaves it null.
	 */
	private stationUiDialog mUiDialog;
	protected static final String TAG = "MessageActivity";
	boolean buseOldDialog = false;

	/**
	 * Set by onUserLeaveHint and cleared in onResume. onStop checks it so the first-boot step runs
	 * only when the activity was left by a user navigation and not by another stop.
	 */
	boolean isPressHome = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;

		// Lets the prompt appear over the keyguard and wake the screen. onDestroy clears the same
		// two flags, and the first-boot prompt clears them as soon as it is drawn.
		getWindow().addFlags( WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
				WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		
		ActionBar actionBar = getActionBar();
		
		if (actionBar != null)
			actionBar.hide();
	}

	/**
	 * One-button exit used by the disabled-state notice: drop the dialog first so no dismiss
	 * listener fires, then close.
	 */
	public DialogInterface.OnClickListener okExitOnClick = new DialogInterface.OnClickListener(){
		public void onClick(DialogInterface dialog, int whichButton){
			uiDialogDissMiss();
			finish();
        }

	};
	
	/**
	 * Fires once the dialog is on screen to mark its title selected. The null check covers the
	 * dialog having been dropped before the callback arrives.
	 */
	private DialogInterface.OnShowListener onUidialogShowListener = new DialogInterface.OnShowListener() {	
		@Override
		public void onShow(DialogInterface dialog) {
			if(mUiDialog != null){
				mUiDialog.setTitleSelected(true);
			}
		}
	};

	protected void onDestroy() {	
		super.onDestroy();			
		
		// Drops the dialog before the window goes away so it does not outlive its activity.
		uiDialogDissMiss();
		
		getWindow().clearFlags( WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
				WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);		
		
		// The first-boot step can run here and also from onStop. Inside, it does nothing once the
		// persisted property reads "1", which its first run writes.
		if (USER_CONFIRM_POPUP_ON_BOOT == mMessageId)
		{		
			callVegaAppInstallApp();						
		}
	}
	
	protected void onPause() {
		super.onPause();		
	}
	
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	}

	protected void onPostResume() {
		super.onPostResume();
	}
	
	protected void onRestart() {
		super.onRestart();
	}
	
	protected void onResume() {
		super.onResume();

		// Clearing here means a later onStop caused by anything other than a new user navigation
		// does not trigger the first-boot step.
		if (isPressHome)
			isPressHome = false;
	}

	protected void onStart() {
		super.onStart();
		
		// The id is read on every start, not only in onCreate, so returning to the activity
		// rebuilds the prompt for the current intent. Extras with no MESSAGE_ID give id 0, which
		// procIntent ignores. No extras at all closes the activity at once, and a null intent does
		// nothing.
		Intent intent = getIntent();
		if( null != intent )
		{
			Bundle bundle = intent.getExtras();
			if( null != bundle ){
				mMessageId = bundle.getInt(MESSAGE_ID);
				procIntent();
			}
			else
				finish();
		}			
	}
	
	protected void onStop() {
		super.onStop();
		
		if (isPressHome)
		{
			// Runs the first-boot step once per user navigation away from the first-boot prompt,
			// then resets the flag.
			if (USER_CONFIRM_POPUP_ON_BOOT == mMessageId){			
				callVegaAppInstallApp();
				isPressHome = false;
			}
		}
				
		// Whenever sysServiceManager reports the firmware activity class as running, this prompt
		// closes itself, for example after start_download_ui opened that screen without finishing.
		sysServiceManager oSysServiceManager = new sysServiceManager(mContext);
		if (oSysServiceManager.isThisClassIsRun("com.almero.app.apkmanager.activity.StationFirmwareActivity")) {
			uiDialogDissMiss();
			finish();
		}
	}

	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replacing the stored intent makes the following onStart read the newer message id
		// instead of the one that created the activity.
		setIntent(intent);		
	}

	/**
	 * Builds a one-button notice. OK and Back on key-down both close the activity, and the key
	 * listener returns true for every key, so no key reaches the dialog's default handling.
	 */
	private void drawStationUnablestate() {
		String title = getString(R.string.skt_easy_dialog_title);
		String desc = getString(R.string.staion_encrypt_disable);
		
		if(mUiDialog==null)
			mUiDialog = new stationUiDialog(mContext);
		
        String yes_str = getString(R.string.str_btn_ok);
        mUiDialog.makeAlertDialog(null, title, null, desc, null, yes_str, okExitOnClick, null, null);
        mUiDialog.setOnShowListener(onUidialogShowListener);
        
        Dialog dialog = mUiDialog.getDialog();
        if(dialog != null){
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, android.view.KeyEvent event) {
    	        if (event.getAction()==KeyEvent.ACTION_DOWN && keyCode==KeyEvent.KEYCODE_BACK) {
    	        	uiDialogDissMiss();
    	            finish();            	  
    	        }
                return true;
            }
        }); 
        }
        mUiDialog.show();
	}	
	
	/**
	 * The dismiss listener is removed before dismissing, so handlers such as
	 * onUidialogDismissListener (which starts the updater) do not run when the code itself drops
	 * the dialog. The field is then set to null so the next builder creates a new one. Does
	 * nothing when no dialog is held.
	 */
	private void uiDialogDissMiss()
	{		
		if(mUiDialog != null)
		{	
			Dialog dialog = mUiDialog.getDialog();
            if( dialog != null )
            	dialog.setOnDismissListener( null );
            
            mUiDialog.dissmiss();
			mUiDialog = null;
		}
	}
	
	/**
	 * Accept button of both terms prompts. It records consent as 1, removes the pending agreement
	 * notification, executes a StationAgreementTask, and then closes.
	 */
	public DialogInterface.OnClickListener okUseOnClick = new DialogInterface.OnClickListener(){
		public void onClick(DialogInterface dialog, int whichButton){
			uiDialogDissMiss();
			StationConfig.SetStationUseConfirm(mContext, 1);
			StationUIControl.DelStateNotification(mContext, StationUIControl.STATE_NOTI_AGREE);
			StationAgreementTask oAgreementTask = new StationAgreementTask(mContext);
			oAgreementTask.execute();
			finish();
        }

	};
	
	/**
	 * Decline or later button of the terms prompts. It closes without writing the consent setting
	 * or touching the agreement notification.
	 */
	public DialogInterface.OnClickListener exitUseOnClick = new DialogInterface.OnClickListener(){
		public void onClick(DialogInterface dialog, int whichButton){
			uiDialogDissMiss();
			finish();
        }
	};
	
	/**
	 * Terms prompt for USER_CONFIRM_POPUP. The dialog body is the outline, a blank line, then the
	 * full terms, with accept and decline buttons.
	 */
	private void drawStationUseConfirm_only()
	{
		String title = getString(R.string.str_service_term_title);
		String desc = getString(R.string.str_new_personal_info_1);
		desc += "\n";
		desc += getString(R.string.str_new_personal_info_2);
		desc += "\n";
		desc += getString(R.string.str_new_personal_info_3);
		
		if(mUiDialog==null)
			mUiDialog = new stationUiDialog(mContext);	

		String yes_str = getString(R.string.str_new_personal_info_yes);
		String no_str = getString(R.string.str_new_personal_info_no);
		
		String CustomMsg = getString(R.string.str_service_term_outline);	
		CustomMsg += " \n\n";
		CustomMsg += getString(R.string.str_service_term_total);			
		
		mUiDialog.makedummyListAlertDialog(title, CustomMsg, yes_str, okUseOnClick, no_str, exitUseOnClick);
		mUiDialog.setOnShowListener(onUidialogShowListener);
		
		Dialog dialog = mUiDialog.getDialog();
		if (dialog != null) {
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, android.view.KeyEvent event) {
                if (event.getAction()==KeyEvent.ACTION_DOWN && keyCode==KeyEvent.KEYCODE_BACK) {
    	        	uiDialogDissMiss();
    	            finish();
                }
                // Back and Search are consumed so the dialog's own key handling never runs for
                // them. Back on key-down also drops the dialog and closes the activity.
                return (keyCode == KeyEvent.KEYCODE_BACK) || (keyCode == KeyEvent.KEYCODE_SEARCH);
            }
        });
		}
        mUiDialog.show();        
   		
	}
	
	/**
	 * Same terms content and accept handler as drawStationUseConfirm_only, but the negative button
	 * carries the later label. The show-when-locked and turn-screen-on flags set in onCreate are
	 * cleared before drawing.
	 */
	private void drawStationUseConfirm_on_FirstBoot() {		
		getWindow().clearFlags( WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
				WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);	
		
		String title = getString(R.string.str_service_term_title);		
		
		String desc = getString(R.string.str_new_personal_info_1);
		desc += "\n";
		desc += getString(R.string.str_new_personal_info_2);
		desc += "\n";
		desc += getString(R.string.str_new_personal_info_3);
		
		if(mUiDialog==null)
			mUiDialog = new stationUiDialog(mContext);	
		
		String yes_str = getString(R.string.str_new_personal_info_yes);
		String no_str = getString(R.string.str_later);
		
		String CustomMsg = getString(R.string.str_service_term_outline);	
		CustomMsg += " \n\n";
		CustomMsg += getString(R.string.str_service_term_total);
		
		mUiDialog.makedummyListAlertDialog(title, CustomMsg, yes_str, okUseOnClick, no_str, exitUseOnClick);
		mUiDialog.setOnShowListener(onUidialogShowListener);		
		
		Dialog dialog = mUiDialog.getDialog();
		if (dialog != null) {
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, android.view.KeyEvent event) {
            	
            	if (event.getAction()==KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
            		uiDialogDissMiss();
                    finish();
            	}
                
            	if (event.getAction()==KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_HOME) {
                    uiDialogDissMiss();
                    finish();
            	}                

            	// Only Back and Search are reported as consumed. Any other key, including the Home
            	// branch above, still returns false after its action.
            	return (keyCode == KeyEvent.KEYCODE_BACK) || (keyCode == KeyEvent.KEYCODE_SEARCH);
            }
        });
		}
        mUiDialog.show();
	}
	
	/**
	 * Launches the setup wizard at most once per persisted flag. When the property does not read
	 * "1", it starts the wizard action in a new task only if isFactoryReset returns true and the
	 * network is online, then writes "1" whether or not it launched. For example, on the first
	 * call with no marker file and a connection, the wizard starts and the property is set; every
	 * later call sees "1" and returns immediately.
	 */
	private void callVegaAppInstallApp()
	{
		String persistedValue = "1";
		String command_for_status = "FACTORY_PROPERTY:GET persist.station.firstboot";
		String command_for_save = "FACTORY_PROPERTY:SET persist.station.firstboot 1";			
		
		boolean isReset = false;
		
		if(stationDeviceUtil.getPersistCmd(mContext, command_for_status).equals(persistedValue) == false)
		{
			isReset = isFactoryReset();
			
			if (isReset && stationDeviceUtil.isNetworkOnline(mContext))
			{			
				// Any failure to start the wizard, such as no activity handling the action, is
				// swallowed so the property is still written below.
				try {
					Intent oIntent = new Intent();
					oIntent.setAction("com.almero.app.appsplay.action.VEGAAPP_SETUP_WIZARD");
					oIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(oIntent);
				} catch(Exception e) {}
			}
			
			stationDeviceUtil.setPersistCmd(mContext, command_for_save);
		}
	}
	

	/**
	 * Returns true when the marker file is absent and false when it exists. Only existence is
	 * checked, never the file's contents.
	 */
	private boolean isFactoryReset()
	{
		boolean isReset = true;		
		
		File checkFile = new File("/data/vegahome_check_factory_reset_info");
		
		if(checkFile.exists() == true)
		{
			Log.d("minus", "first boot"); 
			isReset = false; 			
		}
		else
		{			
			Log.d("minus", "factory reset");
		}		

		return isReset;
	}
	

	/**
	 * Each case builds and shows its own dialog. The activity stays open until a button or key
	 * handler calls finish or a later onStop closes it.
	 */
	public void procIntent() {
		switch(mMessageId) 
		{
			case USER_CONFIRM_POPUP_ON_BOOT:						
				drawStationUseConfirm_on_FirstBoot();					
				break;
				
			case UPDATE_CONFIRM:
				startAutoUpgrade();			
				break;
				
			case DOWNLOAD_CONFIRM:
				start_download_ui();
				break;
				
			case DOWNLOAD_ONLY_WIFI_CONFIRM:
				start_download_wifi_guide();
				break;
				
			case SWUPGRADE_PERIOD_NOTIFICATION:
				start_swupgrade_period_noti_guide();
				break;
				
			case DOWNLOAD_COMPLETE:
				sw_download_complete_ui();
				break;				
				
			case DOWNLOAD_COMPLETE_ALARM: 
				sw_download_complete_ui_alarm();
				break;
				
			case SW_UP_SUCCESS_RESULT: 
				sw_up_success_result_ui();
				break;			
				
			case SW_UP_AUTO_TEST: 
				sw_up_auto_test_ui();
				break;		
				
			case USER_CONFIRM_POPUP: 
				drawStationUseConfirm_only();
				break;									

		}
	}

	/**
	 * Confirm handler for the upgrade prompts. It takes WakefulIntentService's static lock before
	 * starting UpdaterService, then closes. It shares its name with the startAutoUpgrade() method,
	 * but Java keeps fields and methods apart, so references without parentheses mean this
	 * listener.
	 */
	public DialogInterface.OnClickListener startAutoUpgrade = new DialogInterface.OnClickListener(){
		public void onClick(DialogInterface dialog, int whichButton){
			uiDialogDissMiss();
			
			WakefulIntentService.acquireStaticLock(mContext);
			mContext.startService(new Intent(mContext, UpdaterService.class));

			finish();
        }
	};
	
	/**
	 * Declining the upgrade prompt only drops the dialog and closes, so UpdaterService is not
	 * started.
	 */
	public DialogInterface.OnClickListener cancelAutoUpgrade = new DialogInterface.OnClickListener(){
		public void onClick(DialogInterface dialog, int whichButton){
			uiDialogDissMiss();
			
			finish();
        }
	};
	
	/**
	 * Passed to makeLoadingAlertDialog in startAutoUpgrade. Any dismissal not made through
	 * uiDialogDissMiss (which strips this listener first) starts the updater exactly as confirming
	 * does, then closes.
	 */
	private DialogInterface.OnDismissListener onUidialogDismissListener = new DialogInterface.OnDismissListener() {	
		@Override
		public void onDismiss(DialogInterface dialog) {	
			WakefulIntentService.acquireStaticLock(mContext);
			mContext.startService(new Intent(mContext, UpdaterService.class));	

			if(mUiDialog != null){
				uiDialogDissMiss();
			}				
			finish();
		}
	};
	
	/**
	 * Dismiss handler for the auto-test dialog: it only drops the dialog and closes, starting
	 * nothing.
	 */
	private DialogInterface.OnDismissListener on_sw_auto_test_ui_DismissListener = new DialogInterface.OnDismissListener() {	
		@Override
		public void onDismiss(DialogInterface dialog) {	
			if(mUiDialog != null){
				uiDialogDissMiss();
			}	
			finish();
		}
	};	

	/**
	 * Replaces any current dialog with a loading-style yes/no prompt. Yes starts the updater, no
	 * closes, and Back on key-down closes without starting anything.
	 */
	private void startAutoUpgrade() {
		uiDialogDissMiss();

        mUiDialog = new stationUiDialog(mContext);
		String confirm_str = getString(R.string.str_btn_ok);
		String canel_str = getString(R.string.str_btn_cancel);
		String confirm_str2 = getString(R.string.str_ask_yes);
		String canel_str2 = getString(R.string.str_ask_no);

        mUiDialog.makeLoadingAlertDialog(null, getString(R.string.skt_easy_dialog_title), 
        		getString(R.string.skt_reset_confirm), null, null, 
        		confirm_str2,startAutoUpgrade,
    			canel_str2,cancelAutoUpgrade,
    			onUidialogDismissListener,0);	      

		mUiDialog.show();	

		Dialog dialog = mUiDialog.getDialog();
        
        if (dialog != null) {
        	dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
	            @Override
	            public boolean onKey(DialogInterface dialog, int keyCode, android.view.KeyEvent event) {
        			if (event.getAction()==KeyEvent.ACTION_DOWN && keyCode==KeyEvent.KEYCODE_BACK) {
        	        	uiDialogDissMiss();
        	            finish();
                    }		                
	                return (keyCode == KeyEvent.KEYCODE_BACK) || (keyCode == KeyEvent.KEYCODE_SEARCH);
	            }
	        });
        }

		mUiDialog.show();
	}
	
	/**
	 * Shows the same title, text and listeners as the auto-upgrade prompt, but in a plain alert
	 * with OK and Cancel labels.
	 */
	private void start_download_wifi_guide() {
		uiDialogDissMiss();

        mUiDialog = new stationUiDialog(mContext);
		String confirm_str = getString(R.string.str_btn_ok);
		String canel_str = getString(R.string.str_btn_cancel);		

        mUiDialog.makeAlertDialog(null, getString(R.string.skt_easy_dialog_title), null, 
        		getString(R.string.skt_reset_confirm), null, 
        		confirm_str, startAutoUpgrade,
    			canel_str, cancelAutoUpgrade);	      		
        
        Dialog dialog = mUiDialog.getDialog();
        
        if (dialog != null) {
        	dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
	            @Override
	            public boolean onKey(DialogInterface dialog, int keyCode, android.view.KeyEvent event) {
        			if (event.getAction()==KeyEvent.ACTION_DOWN && keyCode==KeyEvent.KEYCODE_BACK) {
        	        	uiDialogDissMiss(); 
        	            finish();
                    }		                
	                return (keyCode == KeyEvent.KEYCODE_BACK) || (keyCode == KeyEvent.KEYCODE_SEARCH);
	            }
	        });
        }

		mUiDialog.show();
	}
	
	private void start_download_ui() {

		// When DOWN_NOTI_ONLY is set, no prompt is shown. The firmware screen opens and the stop
		// notification is removed. This branch does not call finish; onStop closes the activity
		// once the firmware activity is reported running.
		if (StationConfig.DOWN_NOTI_ONLY){
	
			Intent temp_intent = new Intent(mContext, StationFirmwareActivity.class);
			startActivity(temp_intent);			
			StationUIControl.DelStateNotification(mContext, StationUIControl.STATE_NOTI_SW_STOP_ID);
			
		}else{
		
			uiDialogDissMiss();
	        mUiDialog = new stationUiDialog(mContext);
			String confirm_str = getString(R.string.str_yes);
			String canel_str = getString(R.string.str_no);
			String desc;
			// A sound plays each time the update offer is built.
			stationsndutil sndutil = new stationsndutil(mContext);
			sndutil.playsnd();
			// Devices without billing, and billing devices whose carrier string equals the checked
			// id ignoring case, get the free-update wording; every other billing device gets the
			// no-free wording.
			if (StationFeature.is_billing == false ){
				desc = getString(R.string.str_sw_update_description);
			} else if(	StationFeature.mCarrierInfo.equalsIgnoreCase("SKT-KOR"))
				desc = getString(R.string.str_sw_update_description);
			else {
				desc = getString(R.string.str_sw_update_description_no_free);
			}
		        mUiDialog.makeColorMsgAlertDialog(null, getString(R.string.str_sw_update_title), null, 
		        		desc, null, 
		        		confirm_str, startswUpgrade,
	        			canel_str, cancelswUpgrade);	      		        
	        
	        Dialog dialog = mUiDialog.getDialog();
	        
	        if (dialog != null) {
	        	dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
		            @Override
		            public boolean onKey(DialogInterface dialog, int keyCode, android.view.KeyEvent event) {
	        			if (event.getAction()==KeyEvent.ACTION_DOWN && keyCode==KeyEvent.KEYCODE_BACK) {
	        	        	uiDialogDissMiss();
		        	        // With reserved reminders enabled, Back replaces the offer with the
		        	        // reminder-period picker instead of closing.
		        	        if(StationFeature.is_sw_up_reserved_noti != true)
		        	            finish();
		        	        else {
		        	        	start_swupgrade_period_noti_guide();
		        	        }
	                    }		                
		                return (keyCode == KeyEvent.KEYCODE_BACK) || (keyCode == KeyEvent.KEYCODE_SEARCH);
		            }
		        });
	        }
	        
			mUiDialog.show();
		}
	}
	
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);		
	}	

	@Override
	protected void onUserLeaveHint() {
		// Marks a user navigation away, such as Home, before the following onStop so that onStop
		// can run the first-boot step.
		isPressHome = true;		
		super.onUserLeaveHint();
	}				

	/**
	 * Install handler shared by the offer and the download-complete prompts. Tablets open the main
	 * activity on fragment index 2, set both as an intent extra and on the application object;
	 * other devices open the firmware screen. In both cases the stop notification is removed
	 * before closing.
	 */
	public DialogInterface.OnClickListener startswUpgrade = new DialogInterface.OnClickListener(){
		public void onClick(DialogInterface dialog, int which) {
			uiDialogDissMiss();

			if (StationConfig.isTablet(mContext) == true) {
				Intent temp_intent = new Intent(mContext, APKMainActivity.class);
				temp_intent.putExtra("activeFragment", 2);
				
				ApkManager mg = (ApkManager)getApplication();
				mg.setnActiveFragment(2);
				startActivity(temp_intent);
			} else {
				Intent temp_intent = new Intent(mContext, StationFirmwareActivity.class);
				startActivity(temp_intent);
			}

			StationUIControl.DelStateNotification(mContext, StationUIControl.STATE_NOTI_SW_STOP_ID);
			
			finish();
			
	        }
	};

	public DialogInterface.OnClickListener sw_success_result_onclick = new DialogInterface.OnClickListener(){
		public void onClick(DialogInterface dialog, int which) {
			uiDialogDissMiss();

			// Open the main screen only while a network is connected
			if (EasyUp.is_connect(mContext) == true) {
				Intent temp_intent = new Intent(mContext, APKMainActivity.class);
				startActivity(temp_intent);
			}
			
			// The stop notification is removed whether or not the main screen was opened.
			StationUIControl.DelStateNotification(mContext, StationUIControl.STATE_NOTI_SW_STOP_ID);
			
			finish();
        }

	};	
	
	/**
	 * Declining the download-complete alarm prompt always moves to the reminder-period picker and
	 * keeps the activity open.
	 */
	public DialogInterface.OnClickListener cancelswUpgrade_TO = new DialogInterface.OnClickListener(){
		public void onClick(DialogInterface dialog, int which) {
			uiDialogDissMiss();		
			start_swupgrade_period_noti_guide();
        }
	};
	
	
	/**
	 * Decline handler of the update offer. It closes unless reserved reminders are enabled, in
	 * which case the reminder picker replaces the dialog.
	 */
	public DialogInterface.OnClickListener cancelswUpgrade = new DialogInterface.OnClickListener(){
		public void onClick(DialogInterface dialog, int which) {
			uiDialogDissMiss();
			
	        if(StationFeature.is_sw_up_reserved_noti != true)
	            finish();
	        else {
		  		start_swupgrade_period_noti_guide();
	
	        }
        }
	};

	/**
	 * Decline handler of the download-complete prompt, with the same close-or-picker rule as
	 * cancelswUpgrade.
	 */
	public DialogInterface.OnClickListener cancel_sw_download_complete = new DialogInterface.OnClickListener(){
		public void onClick(DialogInterface dialog, int which) {
			uiDialogDissMiss();
			
	        if(StationFeature.is_sw_up_reserved_noti != true)
	            finish();
	        else {
		  		start_swupgrade_period_noti_guide();
	
	        }
        }
	};
	
	/**
	 * Loading-style prompt with only a yes button and 15000 as the final argument to
	 * makeLoadingAlertDialog. Yes reuses the success-result handler, and a dismissal from outside
	 * the code drops the dialog and closes.
	 */
	private void sw_up_auto_test_ui() {
		uiDialogDissMiss();
        mUiDialog = new stationUiDialog(mContext);
		String confirm_str = getString(R.string.str_ask_yes);

        mUiDialog.makeLoadingAlertDialog(null, getString(R.string.str_sw_msg_dialog_title), 
        		getString(R.string.str_sw_auto_test), null, null, 
        		confirm_str,sw_success_result_onclick,
    			null,null,
    			on_sw_auto_test_ui_DismissListener,15000);


        Dialog dialog = mUiDialog.getDialog();
        
        if (dialog != null) {
        	dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
	            @Override
	            public boolean onKey(DialogInterface dialog, int keyCode, android.view.KeyEvent event) {
        			if (event.getAction()==KeyEvent.ACTION_DOWN && keyCode==KeyEvent.KEYCODE_BACK) {
        	        	uiDialogDissMiss();
        	            finish();
                    }
	                
	                return (keyCode == KeyEvent.KEYCODE_BACK) || (keyCode == KeyEvent.KEYCODE_SEARCH);
	            }
	        });
        }

		mUiDialog.show();		
	}


	/**
	 * One-button result notice. Its button uses the same handler as the auto-test prompt, and Back
	 * on key-down closes.
	 */
	private void sw_up_success_result_ui() {

		uiDialogDissMiss();
        mUiDialog = new stationUiDialog(mContext);
		String confirm_str = getString(R.string.str_ask_yes);

        mUiDialog.makeColorMsgAlertDialog(null, getString(R.string.str_sw_msg_dialog_title), null, 
        		getString(R.string.str_data_free_sw_up_success), null, 
        		confirm_str, sw_success_result_onclick,
    			null,null);

        Dialog dialog = mUiDialog.getDialog();
        
        if (dialog != null) {
        	dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
	            @Override
	            public boolean onKey(DialogInterface dialog, int keyCode, android.view.KeyEvent event) {
        			if (event.getAction()==KeyEvent.ACTION_DOWN && keyCode==KeyEvent.KEYCODE_BACK) {
        	        	uiDialogDissMiss();
        	            finish();
                    }
	                
	                return (keyCode == KeyEvent.KEYCODE_BACK) || (keyCode == KeyEvent.KEYCODE_SEARCH);
	            }
	        });
        }

		mUiDialog.show();		
	}

	private void sw_download_complete_ui() {
		
		uiDialogDissMiss();
		// With DOWN_NOTI_ONLY set, the guide screen opens instead and this activity finishes at
		// once.
		if(StationConfig.DOWN_NOTI_ONLY) {
			Intent temp_intent = new Intent(mContext, StationFirmwareGuideActivity.class);
			startActivity(temp_intent);			
			finish();
		}else {
			mUiDialog = new stationUiDialog(mContext);
			String install_now;
			String install_later;
			// With reserved reminders enabled, the buttons read as install now or later; otherwise
			// they read as yes or no. The handlers are the same either way.
			if (StationFeature.is_sw_up_reserved_noti)
			{
				install_now = getString(R.string.str_swupgrade_noti_inform_now);
				install_later = getString(R.string.str_swupgrade_noti_inform_later);

			}else{
				install_now = getString(R.string.str_yes);
				install_later = getString(R.string.str_no);

			}
			String content_str = "";
			// For billing devices the non-billing check and the carrier check each append the
			// free-data line on their own, so when both hold the line appears twice before the
			// description.
			if (StationFeature.is_billing == false ){
				content_str += getString(R.string.str_data_free_down_complete) + "\n";
			} else {
				if ( StationConfig.GetNonBilling(mContext) == true) {
					content_str += getString(R.string.str_data_free_down_complete) + "\n";
				}
				if(	StationFeature.mCarrierInfo.equalsIgnoreCase("SKT-KOR")) {
					content_str += getString(R.string.str_data_free_down_complete) + "\n";
				}
			}
		    
			content_str += getString(R.string.str_sw_msg_dialog_desc);

			mUiDialog.makeColorMsgAlertDialog(null, getString(R.string.str_sw_update_title), null, 
			           content_str, null, 
					install_now, startswUpgrade,
	     			install_later, cancel_sw_download_complete);

			Dialog dialog = mUiDialog.getDialog();
			if (dialog != null) {
				dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, android.view.KeyEvent event) {
				// Back and Search are swallowed without any action, so Back leaves the prompt on
				// screen and the two buttons are the way forward.
				return ((event.getAction()==KeyEvent.ACTION_DOWN) && (keyCode==KeyEvent.KEYCODE_BACK)) ||
					(keyCode == KeyEvent.KEYCODE_BACK) || (keyCode == KeyEvent.KEYCODE_SEARCH);
				}
			    });
			}

			mUiDialog.show();
		}
	}
	
	/**
	 * Variant of the download-complete prompt with no DOWN_NOTI_ONLY branch and no non-billing
	 * check. No and Back on key-down both lead to the reminder picker instead of closing.
	 */
	private void sw_download_complete_ui_alarm() {
		uiDialogDissMiss();
        mUiDialog = new stationUiDialog(mContext);
		String confirm_str = getString(R.string.str_yes);
		String canel_str = getString(R.string.str_no);
		
		String content_str = "";
		if (StationFeature.is_billing == false ){
			content_str += getString(R.string.str_data_free_down_complete) + "\n";
		} else if(	StationFeature.mCarrierInfo.equalsIgnoreCase("SKT-KOR")) {
			content_str += getString(R.string.str_data_free_down_complete) + "\n";
		}
		content_str += getString(R.string.str_sw_msg_dialog_desc);		
        mUiDialog.makeColorMsgAlertDialog(null, getString(R.string.str_sw_msg_dialog_title), null, 
                content_str, null, 
    		confirm_str, startswUpgrade,
			canel_str, cancelswUpgrade_TO);
        
        
        
        Dialog dialog = mUiDialog.getDialog();
        
        if (dialog != null) {
        	dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
	            @Override
	            public boolean onKey(DialogInterface dialog, int keyCode, android.view.KeyEvent event) {
        			if (event.getAction()==KeyEvent.ACTION_DOWN && keyCode==KeyEvent.KEYCODE_BACK) {
        	        	uiDialogDissMiss();
        	        	start_swupgrade_period_noti_guide();        	            
                    }
	                
	                return (keyCode == KeyEvent.KEYCODE_BACK) || (keyCode == KeyEvent.KEYCODE_SEARCH);
	            }
	        });
        }
        
		mUiDialog.show();
		
		
	}
	
	/**
	 * Entry point of the reminder flow, reached from the decline and Back paths when reserved
	 * reminders apply. It builds the period picker.
	 */
	private void start_swupgrade_period_noti_guide() {
		
		makePopButtonList();
				
	}
	
	/**
	 * Removes the upgrade notification, then schedules a one-shot RTC_WAKEUP broadcast, delivered
	 * explicitly to StationReceiver, con_time milliseconds after the current wall-clock time. No
	 * alarm is set if the alarm service is unavailable.
	 */
	private void reg_alarm_sw_auto_up(long con_time) {					
		
		StationUIControl.DelStateNotification(mContext, StationUIControl.STATE_NOTI_UPGRADE);
		
		AlarmManager alarms = (AlarmManager) getSystemService(ALARM_SERVICE);
		
		if (alarms != null) {
			Intent intent = new Intent("com.almero.app.apkmanager.action.Reservie_SW_ALARM");
			intent.setClassName("com.almero.app.apkmanager",StationReceiver.class.getName());
			alarms.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + con_time,
					PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_ONE_SHOT));
		}
		
	}
	
/**
 * Reads the period index stored by the radio listener (reset to 0 when the picker opens). It maps
 * 0 to 1,800,000 ms (30 min), 1 to 3,600,000 ms (1 h), 2 to 21,600,000 ms (6 h) and 3 to
 * 43,200,000 ms (12 h). Index 4 means install now: it opens the firmware screen on non-tablets and
 * clears the stop notification. Other values schedule nothing, and the activity finishes in every
 * case.
 */
private final DialogInterface.OnClickListener DpopButtonOkListener = new DialogInterface.OnClickListener(){
public void onClick(DialogInterface dialog, int whichButton){
		
		uiDialogDissMiss();
		long per_val = StationConfig.GetNotiInformPeriod(mContext); 
		switch((int)per_val)	
		{
    		case 0:
    			reg_alarm_sw_auto_up(1800000L);
    			break;
    		case 1:
    			reg_alarm_sw_auto_up(3600000L);    		
    			break;
    		case 2:
    			reg_alarm_sw_auto_up(21600000L);    		
    			break;
    		case 3:
    			reg_alarm_sw_auto_up(43200000L);    		
    			break;
    		case 4:
    			if (StationConfig.isTablet(mContext) != true) {
    				Intent temp_intent = new Intent(mContext, StationFirmwareActivity.class);
    				startActivity(temp_intent);
    			}
    				StationUIControl.DelStateNotification(mContext, StationUIControl.STATE_NOTI_SW_STOP_ID);    	
    			break;
    		default:
    			break;
			}   
		finish();
        }

};

/**
 * Cancel goes back to the matching earlier prompt using the firmware package record. A state of
 * 110 or higher shows the download-complete prompt; a lower state, or no record, shows the
 * download offer.
 */
private final DialogInterface.OnClickListener DpopButtonCancelListener = new DialogInterface.OnClickListener(){
public void onClick(DialogInterface dialog, int whichButton){
		// 설치안함 
	uiDialogDissMiss();
	
	DBInfo dbinfo = DBControl.GetPkgDBInfo(mContext, false, StationEnv.getFirmwarePkgName(), null);
	if (null != dbinfo && dbinfo.state >= 110)
	{		
		sw_download_complete_ui();
	}
	else
	{		
		start_download_ui();
	}
}
};

	/**
	 * Stores the tapped row index immediately, so OK acts on the last row tapped. Row indices
	 * match strItem and the cases in DpopButtonOkListener.
	 */
	private final DialogInterface.OnClickListener DpopUpRadioClickListener = new DialogInterface.OnClickListener()
	{
		@Override
		public void onClick(DialogInterface dialog, int which){	
			StationConfig.SetNotiInformPeriod(mContext, which); 		
		}			
	};	
	
	/**
	 * Must equal the number of strItem rows filled below and the picker indices (0 to 4) that
	 * DpopButtonOkListener handles.
	 */
	final int POP_RADIO_INFORM_MENU_COUNT = 5;	
	private void makePopButtonList(){
		uiDialogDissMiss();

		mUiDialog = new stationUiDialog(mContext);

		int mchoice = 0 ;
		String ok_str = getString(R.string.str_btn_ok);
		String cancel_str = getString(R.string.str_btn_cancel);	
		String strtitle = mContext.getResources().getString(R.string.str_swupgrade_noti_inform);
		String[] strItem = new String[POP_RADIO_INFORM_MENU_COUNT];

		strItem[0] = mContext.getResources().getString(R.string.str_swupgrade_noti_inform_30min)
				+ " " 
				+ mContext.getResources().getString(R.string.str_swupgrade_noti_unit_min);

		strItem[1] = mContext.getResources().getString(R.string.str_swupgrade_noti_inform_1hour)
				+ " "
				+ mContext.getResources().getString(R.string.str_swupgrade_noti_unit_hour);

		strItem[2] = mContext.getResources().getString(R.string.str_swupgrade_noti_inform_6hour)
				+ " "
				+ mContext.getResources().getString(R.string.str_swupgrade_noti_unit_hour);

		strItem[3] = mContext.getResources().getString(R.string.str_swupgrade_noti_inform_12hour)
				+ " "
				+ mContext.getResources().getString(R.string.str_swupgrade_noti_unit_hour);
		
		strItem[4] = mContext.getResources().getString(R.string.str_swupgrade_noti_inform_now);

		// 디폴트는 첫번째 항목으로 정한다. 
		StationConfig.SetNotiInformPeriod(mContext,0L); 

		
		// The stored period was reset to 0 just above, and mchoice preselects row 0. This keeps
		// the saved value in step with the highlighted row until the user taps another, so OK
		// without a tap schedules the 30-minute alarm.
		mUiDialog.makeListAlertDialog( strtitle, strItem,
				ok_str, DpopButtonOkListener, cancel_str, DpopButtonCancelListener, DpopUpRadioClickListener, mchoice);

		Dialog dialog = mUiDialog.getDialog();
        if (dialog != null) {
        	dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
	            @Override
	            public boolean onKey(DialogInterface dialog, int keyCode, android.view.KeyEvent event) {
        			// Back and Search are swallowed, so Back leaves the picker open and the user
        			// moves on with OK or Cancel.
        			return ((event.getAction()==KeyEvent.ACTION_DOWN) && (keyCode==KeyEvent.KEYCODE_BACK)) ||
        (keyCode == KeyEvent.KEYCODE_BACK) || (keyCode == KeyEvent.KEYCODE_SEARCH);
	            }
	        });
        }        

        mUiDialog.show();
	}

}
