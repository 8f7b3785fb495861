/*
 * Activity shown once a firmware package has been downloaded. It lets the user upgrade now, get a
 * reminder after a set delay, or reserve the upgrade for the next boot. onResume reads the package
 * record from the database and draw_ui lays out the screen from that record's state. The buttons
 * either start worker threads or open a choice dialog. The dialog's radio selection is stored
 * through StationConfig.SetNotiInformPeriod and read back when OK is pressed. A receiver is
 * registered in onResume and unregistered in onPause, and it redraws the screen whenever an
 * upgrade_nextboot broadcast arrives. Before each action, getEncryptionCheck may wipe the
 * downloaded firmware and close the screen.
 */
package com.almero.app.apkmanager.activity;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.Html;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.almero.app.apkmanager.R;
import com.almero.app.apkmanager.StationBroadCast;
import com.almero.app.apkmanager.StationConfig;
import com.almero.app.apkmanager.StationEnv;
import com.almero.app.apkmanager.StationFeature;
import com.almero.app.apkmanager.StationProtocolControl;
import com.almero.app.apkmanager.StationUIControl;
import com.almero.app.apkmanager.database.DBControl;
import com.almero.app.apkmanager.database.DBInfo;
import com.almero.app.apkmanager.file.FileSecure;
import com.almero.app.apkmanager.file.StationFirmwareFS;
import com.almero.app.apkmanager.protocol.protocolException;
import com.almero.app.apkmanager.protocol.protocolServiceManger;
import com.almero.app.apkmanager.service.StationReceiver;
import com.almero.app.apkmanager.ui.stationUiDialog;
import com.almero.app.apkmanager.service.StationService;

import java.io.IOException;
import java.net.UnknownHostException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;


public class StationFirmwareGuideActivity extends Activity {
	protected static final String TAG = "StationFirmwareGuideActivity";
	private Context mContext;
	private SetUpdateRequestTask mSetRequestTask;
	private SetUpdateRebootTask mSetUpdateTask;

	private stationUiDialog mUiDialog;
	private DBInfo mDbInfo;
	/**
	 * Copy of the package record's state, which draw_ui uses to choose button labels and enabled
	 * flags; the values handled are 204, 211, 212, 213 and 214.
	 */
	private int mState;
	public final static String UPGRADE_NEXTBOOT = "__UPGRADE_NEXT_BOOT__";
	public final static String EMERGENCY_FIRMWARE = "__EMERGENCY_FIRMWARE__";
	/**
	 * Set by draw_ui when the record's versionCode ends in "e". In that case the "later" layout is
	 * hidden, so the user can only upgrade now.
	 */
	private boolean mEmergenyFirmware = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		setContentView(R.layout.skystation_down_complete);
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (getEncryptionCheck()) {
			this.finish();
		}
		registerReceiver();
		// The record is read again on every resume, so changes made while the screen was hidden
		// show up.
		mDbInfo = DBControl.GetPkgDBInfo(mContext, false, StationEnv.getFirmwarePkgName(), null);

		// With no record there is nothing to install. The error toast is shown, the next-boot
		// notification is removed, the firmware database and files are cleared, and the activity
		// closes.
		if (mDbInfo == null) {
			StationUIControl.ErrToastMsg(mContext, null, -1, 3000,0);	
			StationUIControl.DelStateNotification(mContext, StationUIControl.STATE_NOTI_UPGRADE_NEXT_BOOT);
			StationFirmwareFS.delete_db(mContext);
			StationFirmwareFS.deleteAllFile(mContext);
			this.finish();
		} else {
			mState = mDbInfo.state;
			draw_ui();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back and Search are consumed, so the screen can only be left through its buttons or the
		// dialog.
		synchronized (this) {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				switch (keyCode) {
				case KeyEvent.KEYCODE_BACK:
					return true; /* CONSUME */
				case KeyEvent.KEYCODE_SEARCH:
					return true; /* CONSUME */
				}
			}
			return super.onKeyDown(keyCode, event);
		}
	}

	private void draw_ui() {
		Button goButton = (Button) findViewById(R.id.Button01);
		Button laterButton = (Button) findViewById(R.id.Button02);
		TextView version = (TextView) findViewById(R.id.txt_versionname);
		TextView datainit = (TextView) findViewById(R.id.txt_upgrade_datainit);
		TextView pkgDescription = (TextView) findViewById(R.id.txt_upgrade_detail);
		LinearLayout pkgDescLayout = (LinearLayout) findViewById(R.id.layout_pkgdetail);
		TextView guide = (TextView) findViewById(R.id.txt_upgrade_guide);
		TextView question = (TextView) findViewById(R.id.txt_question);
		LinearLayout laterLayout = (LinearLayout) findViewById(R.id.laterBtn_layout);

		goButton.setOnClickListener(startUpgrade);
		laterButton.setOnClickListener(laterUpgrade);


		// For example, a versionCode of "123e" marks emergency firmware, while "123" or a null
		// value does not.
		if(mDbInfo.versionCode != null && mDbInfo.versionCode.endsWith("e")){
		    mEmergenyFirmware = true;
		}else{
		    mEmergenyFirmware = false;
		}
		
		// The name is cut to the length of the local firmware version code; see getVersionText.
		String versionName = getVersionText(mDbInfo.versionName);

		if(mEmergenyFirmware) {
			laterLayout.setVisibility(View.GONE);
		}else{
			laterLayout.setVisibility(View.VISIBLE);
		}
		
		String ver = getResources().getText(R.string.str_upgrade_new_version).toString();
		ver = ver + " " + versionName;
		version.setText(ver);
		
		String content_str = "";
		// Choice of guide text. Without billing, dataInit alone picks the "init" or plain message.
		// With billing, the same choice is made only if the non-billing config is set or the
		// carrier matches "SKT-KOR", ignoring case. Otherwise content_str stays "" and only the
		// dialog description follows.
		if(!StationFeature.is_billing) {
			if( mDbInfo.dataInit !=0 ) {
				datainit.setVisibility(View.VISIBLE);
				content_str = getString(R.string.str_data_free_down_complete_init) +"\n";
			}else {

				datainit.setVisibility(View.GONE);
				content_str = getString(R.string.str_data_free_down_complete) +"\n";
			}
		}else {
			if(StationConfig.GetNonBilling(mContext)) {
				if( mDbInfo.dataInit !=0 ) {
					datainit.setVisibility(View.VISIBLE);
					content_str = getString(R.string.str_data_free_down_complete_init) +"\n";
				}else {

					datainit.setVisibility(View.GONE);
					content_str = getString(R.string.str_data_free_down_complete) +"\n";
				}
			}
			if(StationFeature.mCarrierInfo.equalsIgnoreCase("SKT-KOR")) {
				if( mDbInfo.dataInit !=0 ) {
					datainit.setVisibility(View.VISIBLE);
					content_str = getString(R.string.str_data_free_down_complete_init) +"\n";
				}else {

					datainit.setVisibility(View.GONE);
					content_str = getString(R.string.str_data_free_down_complete) +"\n";
				}		
			}
		}
		content_str += getString(R.string.str_sw_msg_dialog_desc);
		
		if(content_str != null){
			// Html.fromHtml does not keep plain newlines, so each "\n" is turned into "<br>" first
			// to keep the line breaks.
			String replaceStr = content_str.replace("\n", "<br>");
			Spanned ss = Html.fromHtml(replaceStr);
			CharSequence relpacedMsg = (CharSequence) ss;
			guide.setText(relpacedMsg);

		}

		if(mDbInfo.pkgDescription != null) {
			pkgDescLayout.setVisibility(View.VISIBLE);
			pkgDescription.setText(mDbInfo.pkgDescription);			
		}else {
			pkgDescLayout.setVisibility(View.GONE);
		}

		
		// 204 and 214 enable both buttons. 211 and 212 disable both and replace the guide text.
		// 213 enables both, sets the completion text and shows the question. Any other state keeps
		// the layout defaults, apart from the click listeners.
		switch (mState) {
		case 204:
		case 214:
			goButton.setText(R.string.str_swupgrade_noti_inform_now);
			laterButton.setText(R.string.str_next_boot_reserved);
			goButton.setEnabled(true);
			laterButton.setEnabled(true);
			question.setVisibility(View.GONE);			
			break;
		case 211:
		case 212:
			goButton.setText(R.string.str_swupgrade_noti_inform_now);
			laterButton.setText(R.string.str_next_boot_modify);
			goButton.setEnabled(false);
			laterButton.setEnabled(false);
			guide.setText(R.string.str_next_boot_process);
			question.setVisibility(View.GONE);			
			break;
		case 213: 
			goButton.setText(R.string.str_swupgrade_noti_inform_now);
			laterButton.setText(R.string.str_next_boot_modify);
			goButton.setEnabled(true);
			laterButton.setEnabled(true);
			guide.setText(R.string.str_next_boot_complete);
			question.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
	}
	
	
	public View.OnClickListener startUpgrade = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (getEncryptionCheck()) {
				finish();
			}else {
				// Any earlier reboot thread is interrupted before a new one starts. The interrupt
				// can only cut short its Thread.sleep.
				if (mSetUpdateTask != null) mSetUpdateTask.stopTask();

				mSetUpdateTask = new SetUpdateRebootTask();
				mSetUpdateTask.start();
			}
		}
	};
	
	public View.OnClickListener laterUpgrade = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			
			makePopButtonList();
		}
	};
	
	private void makePopButtonList() {
		uiDialogDissMiss();
		mUiDialog = new stationUiDialog(mContext);
		// The first list item, the 30-minute reminder, is preselected.
		int mchoice = 0;
		
		String ok_str =  getString(R.string.str_btn_ok);
		String cancel_str = getString(R.string.str_btn_cancel);
		String strtitle = mContext.getResources().getString(R.string.str_swupgrade_noti_inform);
		String[] strItem = new String[] {
				mContext.getResources().getString(R.string.str_swupgrade_noti_inform_30min) + " " +
						mContext.getResources().getString(R.string.str_swupgrade_noti_unit_min),
				mContext.getResources().getString(R.string.str_swupgrade_noti_inform_1hour) + " " +
						mContext.getResources().getString(R.string.str_swupgrade_noti_unit_hour),							
				mContext.getResources().getString(R.string.str_swupgrade_noti_inform_6hour) + " " +
						mContext.getResources().getString(R.string.str_swupgrade_noti_unit_hour),
				mContext.getResources().getString(R.string.str_swupgrade_noti_inform_12hour) + " " +
						mContext.getResources().getString(R.string.str_swupgrade_noti_unit_hour),
				mContext.getResources().getString(R.string.str_upgrade_next_boot)
		};
		
		// The stored period is reset to 0 so that pressing OK without touching the list means the
		// preselected first item.
		StationConfig.SetNotiInformPeriod(mContext, (long) 0);
		
		mUiDialog.makeListAlertDialog(strtitle, strItem,  ok_str, DpopButtonOkListener, cancel_str, DpopButtonCancelListener, DpopUpRadioClickListener,  mchoice);
		
		Dialog dialog = mUiDialog.getDialog();
		if(dialog != null) {
			dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					// Back and Search are swallowed, so the dialog closes only through OK or
					// Cancel.
					if ((event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK)
							|| (keyCode == KeyEvent.KEYCODE_BACK)
							|| (keyCode == KeyEvent.KEYCODE_SEARCH)) {
						return true;
					}
					return false;
				}
			});
		}
		mUiDialog.show();
	}
	
	
	private final DialogInterface.OnClickListener DpopButtonOkListener =
		    new DialogInterface.OnClickListener() {
				@Override
		        public void onClick(DialogInterface dialog, int which) {
					uiDialogDissMiss();
					if(getEncryptionCheck()) {
						finish();
						return;
					}                    
                    
					// The stored period is the list position: 0 to 3 pick a delay and 4 reserves
					// next boot. For example, index 2 gives 60*1000*60*6 = 21,600,000 ms, which is
					// 6 hours.
					long per_val = StationConfig.GetNotiInformPeriod(mContext);
                    
                    switch((int)per_val) {
                    case 0: 
                    	reg_alarm_sw_auto_up((long)(60*1000*30));
                    	break;
                    case 1:
                    	reg_alarm_sw_auto_up((long)(60*1000*60));
                    	break;
                    case 2:
                    	reg_alarm_sw_auto_up((long)(60*1000*60*6));
                    	break;
                    case 3:
                    	reg_alarm_sw_auto_up((long)(60*1000*60*12));
                    	break;
                    case 4:
                    	setUpgradeNextBoot(true);
                    	break;
                    }
                    
                    // The activity closes after any OK press, including an index no case matches.
                    StationFirmwareGuideActivity.this.finish();
				}
			};
	
	private final DialogInterface.OnClickListener DpopButtonCancelListener =
		    new DialogInterface.OnClickListener() {
				@Override
		        public void onClick(DialogInterface dialog, int which) {
					uiDialogDissMiss();
				}
			};
	
	private final DialogInterface.OnClickListener DpopUpRadioClickListener =
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// which is the position of the tapped item in strItem, and the OK listener's
					// switch reads it back.
					StationConfig.SetNotiInformPeriod(mContext, (long) which);
				}
			};
			
	private void uiDialogDissMiss() {
		if(mUiDialog != null) {
			Dialog dialog = mUiDialog.getDialog();
			if(dialog != null) {
				// The dismiss listener is cleared before dismissing, so closing the dialog in code
				// triggers no dismiss callback.
				dialog.setOnDismissListener(null);
			}
			mUiDialog.dissmiss();
			mUiDialog = null;
		}
	}
	
	/**
	 * If the record is in states 211–214, the next-boot reservation is cancelled through
	 * setUpgradeNextBoot(false). The plain upgrade notification is then removed and a wake-up
	 * alarm is set for now plus con_time. The alarm fires an explicit broadcast to StationReceiver
	 * with the reserve action.
	 */
	private void reg_alarm_sw_auto_up(long con_time) {
		DBInfo dbinfo = DBControl.GetPkgDBInfo(mContext, false, StationEnv.getFirmwarePkgName(), null);
		if(dbinfo != null) {
			if(dbinfo.state >= 211 && 
				dbinfo.state <= 214) {
				setUpgradeNextBoot(false);
			}
		}
		StationUIControl.DelStateNotification(mContext, StationUIControl.STATE_NOTI_UPGRADE);
		
        AlarmManager alarms =  (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        if (alarms != null) {
            Intent intent = new Intent("com.almero.app.apkmanager.action.Reservie_SW_ALARM");
            intent.setClassName("com.almero.app.apkmanager", StationReceiver.class.getName());
            // RTC_WAKEUP uses wall-clock time and wakes the device when the alarm fires.
            alarms.set(AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis() + con_time,
                    PendingIntent.getBroadcast(
                            mContext, 0,
                            intent,
                            PendingIntent.FLAG_ONE_SHOT));
        }
		
	}
	
	private void setUpgradeNextBoot(boolean set) {
		if(getEncryptionCheck()) {
			this.finish();
		}
		// Reserving resets the reserve count and reads the record again with the flag set to true.
		// If the record is already in 211–214, a report thread runs only when the next-boot report
		// flag is set. Otherwise the record moves to 211, the notifications are swapped, the
		// service is started with UPGRADE_NEXTBOOT, and an upgrade_nextboot broadcast makes this
		// activity's own receiver redraw.
		if(set) {
			StationConfig.SetUpgradeReserveCount(mContext, 0);
			
			DBInfo dbinfo = DBControl.GetPkgDBInfo(mContext, true, StationEnv.getFirmwarePkgName(), null);

			if(dbinfo != null) {
				if(dbinfo.state >= 211 && dbinfo.state <= 214) {
					if(StationConfig.GetUpgradeNextBootReport(mContext)) {
						if(mSetRequestTask != null) mSetRequestTask.stopTask();
						mSetRequestTask = new SetUpdateRequestTask(true);
						mSetRequestTask.start();
					}
				} else {
					StationProtocolControl.factoryProp_proc(mContext, "FACTORY_PROPERTY:SET vega.station.shutdown 2");
					
					DBControl.updateItem(mContext, dbinfo.id, "_state", 211);
					StationConfig.SetUpgradeNextBootReport(mContext, true);
					StationUIControl.DelStateNotification(mContext, StationUIControl.STATE_NOTI_UPGRADE);
					StationUIControl.SetStateNotification(mContext, StationUIControl.STATE_NOTI_UPGRADE_NEXT_BOOT, 0);
					StationBroadCast.startPkgService(mContext, StationService.UPGRADE_NEXTBOOT, null, null, 0);
					Intent intent = new Intent("com.almero.app.apkmanager.upgrade_nextboot");
					mContext.sendBroadcast(intent);
				}
			}else {
				// Same cleanup as a missing record in onResume, but the activity is not closed
				// here; the OK listener closes it afterwards.
				StationUIControl.ErrToastMsg(mContext, null, -1, 3000,0);	
				StationUIControl.DelStateNotification(mContext, StationUIControl.STATE_NOTI_UPGRADE_NEXT_BOOT);
				StationFirmwareFS.delete_db(mContext);
				StationFirmwareFS.deleteAllFile(mContext);
			}
		} else {
			// Cancelling a reservation runs on a worker thread, because
			// SetUpdateRequestTask(false) makes the protocol call.
			if(mSetRequestTask != null) mSetRequestTask.stopTask();
			mSetRequestTask = new SetUpdateRequestTask(false);
			mSetRequestTask.start();
		}
	}
	
	/**
	 * Worker thread for reserving or cancelling. With mSet true it records the report flag,
	 * requests an image update, moves the record to 213 and shows the next-boot notification. With
	 * mSet false it sends the init-update request and moves the record to 214 if the report flag
	 * is set, or to 204 if not. It uses the id of mDbInfo from the last onResume or receiver read.
	 */
	private class SetUpdateRequestTask extends Thread{
		private boolean mSet;
		public SetUpdateRequestTask(boolean set){
			mSet = set;
		}
		public void stopTask() {
	    	interrupt();
	    }
		@Override
		public void run() {
			if(mSet) {
				StationConfig.SetUpgradeNextBootReport(mContext, true);
				StationProtocolControl.requestImageUpdate(mContext);
				DBControl.updateItem(mContext, mDbInfo.id, "_state", 213);
				StationUIControl.DelStateNotification(mContext, StationUIControl.STATE_NOTI_FIRMWARE_PROGRESS_ID);
				StationUIControl.SetStateNotification(mContext, StationUIControl.STATE_NOTI_UPGRADE_NEXT_BOOT, 0);
			} else {
				StationProtocolControl.pam_proc(mContext, "INIT_UPDATE:SKY");
				if (StationConfig.GetUpgradeNextBootReport(mContext)) {
					DBControl.updateItem(mContext, mDbInfo.id, "_state", 214);
				} else {
					DBControl.updateItem(mContext, mDbInfo.id, "_state", 204);
				}
				StationUIControl.DelStateNotification(mContext, StationUIControl.STATE_NOTI_UPGRADE_NEXT_BOOT);
			}
		}
	}

	private class SetUpdateRebootTask extends Thread {

        public SetUpdateRebootTask() {}

        public void stopTask() {
            interrupt();
        }

        @Override
        public void run() {
        	updateRequest();
        }

        /**
         * The reserve count is reset first. States 211 and 212 only remove the stop notification
         * and close. States 213 and 214 broadcast the reboot action, set the factory property,
         * optionally request the image update, and reboot into recovery. Every other state opens
         * StationFirmwareActivity.
         */
        private void updateRequest() {
        	StationConfig.SetUpgradeReserveCount(mContext, 0);
        	
        	if(mDbInfo.state >= 211 && mDbInfo.state <= 212) {
        		StationUIControl.DelStateNotification(mContext, StationUIControl.STATE_NOTI_SW_STOP_ID);
        		StationFirmwareGuideActivity.this.finish();
        		return;
        	}       	
        	if(mDbInfo.state == 213 || mDbInfo.state == 214) {
        		PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
        		Intent ri = new Intent("com.almero.app.apkmanager.update.reboot");
                mContext.sendBroadcast(ri);
        		StationProtocolControl.factoryProp_proc(mContext, "FACTORY_PROPERTY:SET vega.station.shutdown 2");
        		if(StationConfig.GetUpgradeNextBootReport(mContext)) {
        			StationUIControl.DelStateNotification(mContext, StationUIControl.STATE_NOTI_FIRMWARE_PROGRESS_ID);
              		StationProtocolControl.requestImageUpdate(mContext);
        		}
        		// PowerManager.reboot needs the platform REBOOT permission. When it works, the
        		// code after it does not run.
        		pm.reboot("recovery");
        		try {
        			// If the process is still alive 3 seconds later, a second reboot attempt is
        			// made through the local shell channel.
        			Thread.sleep(3000);
        		}catch(InterruptedException e) {
        			
        		}
        		protocolServiceManger pm2 = null;
				try {
					pm2 = new protocolServiceManger(mContext, true);
				} catch (protocolException | ParserConfigurationException
						| SAXException | IOException e) {
					
				}
        		// If the constructor throws, pm2 stays null and the thread returns without
        		// removing the notification or closing the activity.
        		if(pm2 == null) return;
        		try {
					// The command string ends with a NUL character, and every exception from the
					// call is ignored.
					pm2.protocolServiceToLocalShell("EXEC:reboot\0");
				} catch (NumberFormatException e) {
					
				}
				catch (UnknownHostException e) {
					
				} catch (IOException e) {
					
				}
        		
        	} else {
        		Intent temp_intent = new Intent(mContext, StationFirmwareActivity.class);
        		startActivity(temp_intent);
        	}
        	// Reached after the shell reboot call returns, and for states other than 211–214 after
        	// StationFirmwareActivity is started.
        	StationUIControl.DelStateNotification(mContext, StationUIControl.STATE_NOTI_SW_STOP_ID);
			StationFirmwareGuideActivity.this.finish();
        }
	}
	
	private class UpgradeNextBootReceiver  extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// An ENC_NOTSD extra of true closes the screen. Otherwise the record is read again and
			// the screen is redrawn, with the same cleanup as onResume when the record is gone.
			if(intent.getBooleanExtra("ENC_NOTSD",  false)) {
				StationFirmwareGuideActivity.this.finish();
			} else {
				mDbInfo =  DBControl.GetPkgDBInfo(mContext, false, StationEnv.getFirmwarePkgName(), null);		
				if(mDbInfo != null){
					mState = mDbInfo.state;
					draw_ui();
				} else {
					StationUIControl.ErrToastMsg(mContext, null, -1, 3000,0);	
					StationUIControl.DelStateNotification(mContext, StationUIControl.STATE_NOTI_UPGRADE_NEXT_BOOT);
					StationFirmwareFS.delete_db(mContext);
					StationFirmwareFS.deleteAllFile(mContext);
					StationFirmwareGuideActivity.this.finish();
				}
			}
		}
		
	}
	
	
	/**
	 * A single instance is created when the activity is constructed, so onPause unregisters the
	 * same object that onResume registered.
	 */
	private UpgradeNextBootReceiver mUpgradeNextBootReceiver = new UpgradeNextBootReceiver();
	
	private void registerReceiver() {
		IntentFilter sw_upgrade_state = new IntentFilter("com.almero.app.apkmanager.upgrade_nextboot");
		registerReceiver(mUpgradeNextBootReceiver, sw_upgrade_state);
	}
	
	private void unregisterReceiver() {
		unregisterReceiver(mUpgradeNextBootReceiver);
	}
	
	/**
	 * Returns a prefix of versionName as long as the local firmware version code. For example, a
	 * 5-character local code and an 8-character name give the first 5 characters. A name no longer
	 * than the local code is returned whole.
	 */
	private String getVersionText(String versionName) {
		String str, localVer;
		localVer =StationProtocolControl.getFirmwareVersionCode(mContext);
		
		if(versionName.length() > localVer.length()) {
			str = versionName.substring(0, localVer.length());
			versionName.substring(localVer.length(),versionName.length());
		}
		else {
			str = versionName;
		}
		
		return str;
	
	}
	
	/**
	 * Returns true only when FileSecure reports encryption status 3 and no external SD card is
	 * mounted. In that case it first removes the next-boot notification, shows the encryption
	 * toast and deletes the firmware database and files. Callers close the activity when it
	 * returns true.
	 */
	private boolean getEncryptionCheck() {		
		if(FileSecure.getDeviceEncryptionStatus(mContext) == 3) {
			if(!FileSecure.getExternalSDcardMounted()) {
				StationUIControl.DelStateNotification(mContext, StationUIControl.STATE_NOTI_UPGRADE_NEXT_BOOT);
				StationUIControl.ErrToastMsg(mContext, null, mContext.getString(R.string.staion_encrypt_disable_sdcard), 3000, 0);	

				StationFirmwareFS.delete_db(mContext);
				StationFirmwareFS.deleteAllFile(mContext);
				return true;
			}
		}
		return false;
		
		
	}
}
