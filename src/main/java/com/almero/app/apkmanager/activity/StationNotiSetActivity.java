/*
 * Settings screen for update notifications, the automatic software upgrade period, network use,
 * server notices and the privacy agreement; each choice is stored through StationConfig, and
 * matching status-bar notifications are cleared. On creation it either shows the service-use
 * confirmation dialog and stops there, or draws the loading layout and starts a local firmware
 * version query (easy-up mode), or draws the settings layout at once. Background work runs as
 * StationThread commands held in mStationThreads, and each one reports back through mUIHandler by
 * command id; the handler reads the result from that list and then removes the entry. All custom
 * dialogs share the one mUiDialog field, so each builder first dismisses the previous dialog
 * through uiDialogDissMiss. Media mount events are watched only between onResume and onPause.
 */
package com.almero.app.apkmanager.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.almero.app.apkmanager.APKMainActivity;
import com.almero.app.apkmanager.ApkManager;
import com.almero.app.apkmanager.R;
import com.almero.app.apkmanager.StationBroadCast;
import com.almero.app.apkmanager.StationConfig;
import com.almero.app.apkmanager.StationEnv;
import com.almero.app.apkmanager.StationFeature;
import com.almero.app.apkmanager.StationProtocolControl;
import com.almero.app.apkmanager.StationThread;
import com.almero.app.apkmanager.StationThreadInfo;
import com.almero.app.apkmanager.StationUIControl;
import com.almero.app.apkmanager.database.DBControl;
import com.almero.app.apkmanager.database.DBInfo;
import com.almero.app.apkmanager.file.APKFileControl;
import com.almero.app.apkmanager.file.StationFirmwareFS;
import com.almero.app.apkmanager.net.EasyUp;
import com.almero.app.apkmanager.net.WIFIControl;
import com.almero.app.apkmanager.protocol.protocolPkgInfo;
import com.almero.app.apkmanager.protocol.protocolServermsg;
import com.almero.app.apkmanager.service.StationAgreementTask;
import com.almero.app.apkmanager.ui.stationUiDialog;
import com.almero.app.apkmanager.util.sCarrierInfo;
import com.almero.app.apkmanager.service.StationService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class StationNotiSetActivity extends Activity {
	/**
	 * Values for mEasyUpType. With 0 the settings layout is drawn at once. With 1 the loading
	 * layout is shown, the action bar gets a home arrow and an update title, and the local
	 * firmware version is queried before the settings are drawn.
	 */
	public static final int NORMAL_SET_ACTIIVITY  = 0;
	public static final int EASY_UP_SET_ACTIVITY  = 1;

	public static final int ROOT_LAYOUT_HEIGHT  = 500;

    private static final String TAG = "StationNotiSetActivity";
	private static final int POLL_PERIOD_2_WEEK = 2;
	private static final int POLL_PERIOD_4_WEEK = 4;

	/**
	 * Intent extra key whose value is read into smode_string in both onCreate and onStart.
	 */
	final String SSETUP_MODE              = "SETUP_MODE";

	private Context mContext = null;
	private String smode_string = null;

	/**
	 * Save-path choice held while the save-path list dialog is open: 0 for the first item, 1 for
	 * the second. It is written to StationConfig only when OK is pressed.
	 */
	private int mSavePath = 0;

	/**
	 * Index of the server notice currently shown in the popup. The next and previous handlers keep
	 * it within 0..size-1 by wrapping around.
	 */
	private int     mServerNotiCurPos = 0;
	/**
	 * Checkbox state in the server-notice popup, flipped by mEnableImgOnClick_dialog. If it is set
	 * when the popup closes, today's day of year is stored as the notice disable day.
	 */
	private boolean mServerNotiEnable = false;
	/**
	 * Highlight color for the selected period label. mNormalTxtColor is used for the label that is
	 * not selected.
	 */
	private String mTxtColor = "#e65014";
	private String mNormalTxtColor = "#78a0a0";
	private int nScreenOrientation = 0;

	private WebView mWeb_view = null;

	/**
	 * Counter written into the id of each 210, 211 and 212 request. It only grows, so every such
	 * request gets a new id.
	 */
	private int mIncrementId = 0;

	/**
	 * Selects the screen flow, either NORMAL_SET_ACTIIVITY or EASY_UP_SET_ACTIVITY. In this class
	 * it is only read, and it keeps its initial value.
	 */
	protected int mEasyUpType = NORMAL_SET_ACTIIVITY;

	/**
	 * Firmware package info from command 210, set in mUIHandler. It is reset to null when the
	 * result has no versionCode.
	 */
	protected protocolPkgInfo mServerPkgInfo = null;
	/**
	 * Firmware package info for the device, set from the first entry of the command 401 result.
	 */
	protected protocolPkgInfo mLocalPkgInfo = null;

	/**
	 * Command threads that are still running. StationEnv helpers find, add and remove entries by
	 * command id, and onStop removes all of them.
	 */
	private ArrayList<StationThread> mStationThreads = null;
	/**
	 * Notices from the last command 211 result. The list is cleared when the popup is closed.
	 */
	private List<protocolServermsg> mServerNotiList = null;

	private final static FrameLayout.LayoutParams ZOOM_PARAMS =
        new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT,
        Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL);

	/**
	 * Spinner dialog, created once by draw_loading_popUp and reused after that.
	 */
	ProgressDialog mPD = null;
	/**
	 * The one custom dialog on screen. Each dialog builder here replaces it, and uiDialogDissMiss
	 * dismisses it and sets the field to null.
	 */
	private stationUiDialog mUiDialog = null;

	/**
	 * Used only by the download-only software notification dialog, so a second tap on the row
	 * closes the open dialog before a new one is built.
	 */
	private AlertDialog mAlertDialog = null;
	private final BroadcastReceiver mApplicationsReceiver = new ApplicationsIntentReceiver();
	/**
	 * Closes the screen in normal mode when storage is mounted, unmounted or ejected. Easy-up mode
	 * ignores these events.
	 */
	private class ApplicationsIntentReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_MEDIA_MOUNTED.equals(action) ||
            		Intent.ACTION_MEDIA_UNMOUNTED.equals(action) ||
            		Intent.ACTION_MEDIA_EJECT.equals(action)) {
            	if(mEasyUpType == NORMAL_SET_ACTIIVITY)
            		finish();
            }
		}
	}

	/**
	 * Marks the dialog title as selected once the dialog is shown. It is attached only by
	 * drawStationUnablestate.
	 */
	private DialogInterface.OnShowListener onUidialogShowListener = new DialogInterface.OnShowListener() {
		@Override
		public void onShow(DialogInterface dialog) {
			if(mUiDialog != null)
				mUiDialog.setTitleSelected(true);
		}
	};

	/**
	 * Closes the dialog and then the activity.
	 */
	public DialogInterface.OnClickListener okExitOnClick = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int whichButton) {
			uiDialogDissMiss();
			finish();
		}
	};

	/**
	 * Accept button of the first-run service-use dialog. It stores confirm state 1 and drops the
	 * agreement notification. It then does the drawing that onCreate skipped when it returned
	 * early, and starts StationAgreementTask.
	 */
	public DialogInterface.OnClickListener startStationUseOnClick = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			uiDialogDissMiss();
			StationConfig.SetStationUseConfirm(mContext, 1);
            StationUIControl.DelStateNotification(mContext, StationUIControl.STATE_NOTI_AGREE);
			// onCreate creates the thread list before this dialog is shown; the list is created
			// here only if it is still null.
			if(mStationThreads == null)
				mStationThreads = new ArrayList<StationThread>();
			// Same easy-up setup as in onCreate, which returned before it reached that code.
			if (mEasyUpType == EASY_UP_SET_ACTIVITY) {
				ActionBar actionBar = getActionBar();
				actionBar.setDisplayHomeAsUpEnabled(true);
				String title;
				if (isSKTcarrier())
					title = getString(R.string.skt_sys_version_update_title);
				else
					title = getString(R.string.ktlg_sys_version_update_title);
				actionBar.setTitle(title);
				draw_loading_ui();
				get_local_sw_version();
			} else
				draw_ui();
			new StationAgreementTask(mContext).execute();
		}
	};

	/**
	 * Declining closes the screen without changing the stored confirm state. While the agreement
	 * is not skipped, onCreate shows the same dialog again on the next launch.
	 */
	public DialogInterface.OnClickListener exitStationUseOnClick = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			uiDialogDissMiss();
			finish();
		}
	};

	/**
	 * Opens a two-item single-choice dialog, preselected with the stored app notification value.
	 * OK stores the checked row and redraws the summary row; the negative button leaves everything
	 * as it was.
	 */
	public View.OnClickListener mNewAppNotiOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int notiApp = StationConfig.GetAppNoti(mContext);

			final CharSequence[] items = {
					getString(R.string.str_setting_app_noti_sub0),
					getString(R.string.str_setting_app_noti_sub1)
			};

			new AlertDialog.Builder(mContext)
				.setTitle(getString(R.string.str_setting_app_noti))
				.setSingleChoiceItems(items, notiApp, null)
				.setPositiveButton(getString(R.string.str_ask_yes), new DialogInterface.OnClickListener()
				{
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								int selectedPosition = ((AlertDialog)dialog).getListView().getCheckedItemPosition();
								StationConfig.SetAppNoti(mContext, selectedPosition);

								// Both choices clear the pending new/update notification and reset
								// the last notification time to 0. Choice 1 also asks
								// StationService for an immediate NOTI_CHECK.
								switch (selectedPosition) {
									case 0:
										StationUIControl.DelStateNotification(mContext, StationUIControl.STATE_NOTI_NEW_AND_UPDATE);
						    			StationConfig.SetLastNotiTime(mContext, 0);
										break;

									case 1:
										StationUIControl.DelStateNotification(mContext, StationUIControl.STATE_NOTI_NEW_AND_UPDATE);
										StationConfig.SetLastNotiTime(mContext, 0);
										StationBroadCast.startPkgService(mContext, StationService.NOTI_CHECK, null, null, 0);
										break;

									default:
										break;
								}
								Draw_Noti_Setting();
							}
				})
				.setNegativeButton(getString(R.string.str_ask_no), null).show();
		}
	};

	/**
	 * Three-choice software notification dialog, used when DOWN_NOTI_ONLY is off. Choices 0 and 1
	 * turn automatic upgrade off and clear the upgrade-related notifications, and choice 1 also
	 * starts a NOTI_CHECK. Choice 2 turns automatic upgrade on and broadcasts SW_ALARM. Every
	 * choice resets the last auto-upgrade time and the last notification time to 0.
	 */
	public View.OnClickListener mNewSWNotiOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int notiSW = StationConfig.GetSWNoti(mContext);

			final CharSequence[] items = {
					getString(R.string.str_setting_sw_noti_sub0),
					getString(R.string.str_setting_sw_noti_sub1),
					getString(R.string.str_setting_sw_noti_sub2)
			};

			new AlertDialog.Builder(mContext)
				.setTitle(getString(R.string.str_setting_sw_noti))
				.setSingleChoiceItems(items, notiSW, null)
				.setPositiveButton(getString(R.string.str_ask_yes), new DialogInterface.OnClickListener()
				{
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								int selectedPosition = ((AlertDialog)dialog).getListView().getCheckedItemPosition();
								StationConfig.SetSWNoti(mContext, selectedPosition);

								switch (selectedPosition) {
									case 0:
										StationConfig.SetAutoUpdateSet(mContext, false);
										StationConfig.SetLastAutoUpgradeTime(mContext, 0);
										StationConfig.SetLastNotiTime(mContext, 0);
										StationUIControl.DelStateNotification(mContext, StationUIControl.STATE_SET_UPDATENOTI);
										StationUIControl.DelStateNotification(mContext, StationUIControl.STATE_NOTI_UPGRADE);
										StationUIControl.DelStateNotification(mContext, StationUIControl.STATE_NOTI_SW_STOP_ID);
										StationConfig.SetIsSW(mContext, false);
										break;

									case 1:
										StationConfig.SetAutoUpdateSet(mContext, false);
										StationConfig.SetLastAutoUpgradeTime(mContext, 0);
										StationConfig.SetLastNotiTime(mContext, 0);
										StationUIControl.DelStateNotification(mContext, StationUIControl.STATE_NOTI_UPGRADE);
										StationUIControl.DelStateNotification(mContext, StationUIControl.STATE_NOTI_SW_STOP_ID);
										StationUIControl.DelStateNotification(mContext, StationUIControl.STATE_SET_UPDATENOTI);
										StationConfig.SetIsSW(mContext, false);
										StationBroadCast.startPkgService(mContext, StationService.NOTI_CHECK, null, null, 0);
										break;

									case 2:
										StationConfig.SetAutoUpdateSet(mContext, true);
										StationConfig.SetLastAutoUpgradeTime(mContext, 0);
										StationConfig.SetLastNotiTime(mContext, 0);
										// schedule the auto upgrade check alarm
										Intent i = new Intent("com.almero.app.apkmanager.action.SW_ALARM");
										mContext.sendBroadcast(i);
										break;

									default:
										break;
								}
								// Both redraws read the values just stored. The second one resyncs
								// the auto-upgrade switch and the period buttons with the new
								// flag.
								Draw_Noti_Setting();
								draw_auto_sw_upgrade();
							}
				})
				.setNegativeButton(getString(R.string.str_ask_no), null).show();
		}
	};

	/**
	 * Two-item variant, used when StationConfig.DOWN_NOTI_ONLY is set. Its second row shows the
	 * same text as the third row of the three-item dialog.
	 */
	public View.OnClickListener mNewSWNotiOnlyDownOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int notiSW = StationConfig.GetSWNoti(mContext);

			final CharSequence[] items = {
					getString(R.string.str_setting_sw_noti_sub0),
					getString(R.string.str_setting_sw_noti_sub2)
			};

			// A stored 2 from the three-item dialog has no row here, so it is clamped to the last
			// index. For example, 2 becomes 1, which preselects the row with the same text.
			if(notiSW >= items.length) notiSW = items.length-1;

			if(mAlertDialog != null && mAlertDialog.isShowing())
				mAlertDialog.dismiss();

			mAlertDialog = new AlertDialog.Builder(mContext)
				.setTitle(getString(R.string.str_setting_sw_noti))
				.setSingleChoiceItems(items, notiSW, null)
				.setPositiveButton(getString(R.string.str_ask_yes), new DialogInterface.OnClickListener()
				{
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								// The row index is stored as it is, so the second row is written
								// as 1. Draw_Noti_Setting then shows the sub2 text for 1 while
								// DOWN_NOTI_ONLY is set.
								int selectedPosition = ((AlertDialog)dialog).getListView().getCheckedItemPosition();
								StationConfig.SetSWNoti(mContext, selectedPosition);

								switch (selectedPosition) {
									case 0:
										StationConfig.SetAutoUpdateSet(mContext, false);
										StationConfig.SetLastAutoUpgradeTime(mContext, 0);
										StationConfig.SetLastNotiTime(mContext, 0);
										StationUIControl.DelStateNotification(mContext, StationUIControl.STATE_SET_UPDATENOTI);
										StationUIControl.DelStateNotification(mContext, StationUIControl.STATE_NOTI_UPGRADE);
										StationUIControl.DelStateNotification(mContext, StationUIControl.STATE_NOTI_SW_STOP_ID);
										StationConfig.SetIsSW(mContext, false);
										break;

									// Case 2 cannot come from this two-row list; it shares the
									// code of case 1. Unlike choice 2 of the three-item dialog,
									// turning automatic upgrade on here also starts a NOTI_CHECK.
									case 1:
									case 2:
										StationConfig.SetAutoUpdateSet(mContext, true);
										StationConfig.SetLastAutoUpgradeTime(mContext, 0);
										StationConfig.SetLastNotiTime(mContext, 0);
										// schedule the auto upgrade check alarm
										Intent i = new Intent("com.almero.app.apkmanager.action.SW_ALARM");
										mContext.sendBroadcast(i);
										
										StationBroadCast.startPkgService(mContext, StationService.NOTI_CHECK, null, null, 0);

										break;

									default:
										break;
								}
								Draw_Noti_Setting();
								draw_auto_sw_upgrade();
							}
				})
				.setNegativeButton(getString(R.string.str_ask_no), null).show();
		}
	};
	/**
	 * Ignores isChecked and flips the stored auto-upgrade flag instead. The user's tap has already
	 * moved the switch away from the stored value, so setChecked here repeats that state and fires
	 * no second callback. Example: the flag is stored as false and the user switches on; the
	 * listener stores true, shows the period buttons as active and broadcasts SW_ALARM.
	 */
	CompoundButton.OnCheckedChangeListener mAutoUpdateSwitchListener = new CompoundButton.OnCheckedChangeListener(){
		@Override
		public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked){
            Switch sbutton_auto = (Switch) findViewById(R.id.button_auto);
			if(sbutton_auto != null) {
				if(StationConfig.GetAutoUpdateSet(mContext)) {
					sbutton_auto.setChecked(false);
					StationConfig.SetAutoUpdateSet(mContext, false);
					draw_auto_sw_up_radio_ui(false);
				} else {
					sbutton_auto.setChecked(true);
					StationConfig.SetAutoUpdateSet(mContext, true);
					draw_auto_sw_up_radio_ui(true);
					// schedule the auto upgrade check alarm
					Intent i = new Intent("com.almero.app.apkmanager.action.SW_ALARM");
					mContext.sendBroadcast(i);
				}
				// In both directions the last auto-upgrade time starts over at 0.
				StationConfig.SetLastAutoUpgradeTime(mContext, 0L);

			}
        }
	};

	/**
	 * Dismiss handler of the disagreement loading dialog. While mUiDialog is still set, it clears
	 * the field and sends DISAGREE as command 212; mUIHandler case 212 acts on the result.
	 */
	private DialogInterface.OnDismissListener onUidialogDismissListener = new DialogInterface.OnDismissListener() {
		@Override
		public void onDismiss(DialogInterface dialog) {
			if(mUiDialog != null) {
				uiDialogDissMiss();
				privacy_agree_thread("DISAGREE");
			}
		}
	};

	/**
	 * Flips the stored update-notification flag rather than reading isChecked. Turning it off
	 * clears the new/update, setting, upgrade, stop and agreement notifications and marks no
	 * software as pending. Turning it on clears the setting and agreement notifications and starts
	 * a NOTI_CHECK. Both paths reset the last notification time and the upgrade reserve count to
	 * 0.
	 */
	CompoundButton.OnCheckedChangeListener mUpdateNotiSwitchListener = new CompoundButton.OnCheckedChangeListener(){
		@Override
		public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked){
			if(StationConfig.GetUpdateNoti(mContext)) {
				StationUIControl.DelStateNotification(mContext, StationUIControl.STATE_NOTI_NEW_AND_UPDATE);
				StationUIControl.DelStateNotification(mContext, StationUIControl.STATE_SET_UPDATENOTI);
				StationUIControl.DelStateNotification(mContext, StationUIControl.STATE_NOTI_UPGRADE);
				StationConfig.SetIsSW(mContext, false);
				StationUIControl.DelStateNotification(mContext, StationUIControl.STATE_NOTI_SW_STOP_ID);
				StationUIControl.DelStateNotification(mContext, StationUIControl.STATE_NOTI_AGREE);
				StationConfig.SetUpdateNoti(mContext, false);
				StationConfig.SetLastNotiTime(mContext, 0L);
			} else {
				StationUIControl.DelStateNotification(mContext, StationUIControl.STATE_SET_UPDATENOTI);
				StationUIControl.DelStateNotification(mContext, StationUIControl.STATE_NOTI_AGREE);
				StationConfig.SetUpdateNoti(mContext, true);
				StationConfig.SetLastNotiTime(mContext, 0L);
				StationBroadCast.startPkgService(mContext, StationService.NOTI_CHECK, null, null, 0);
			}
			StationConfig.SetUpgradeReserveCount(mContext, 0);
			// Sets the switch to the value just stored. That matches the state the tap produced,
			// so this listener is not called again.
			draw_noti_on_off_ui();
		}
	};

	/**
	 * Row click that toggles the switch. The switch's own change listener then does the storing.
	 */
	public View.OnClickListener mBtUpdateNotiClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Switch sbutton_noti = (Switch) findViewById(R.id.button_noti);
			if(sbutton_noti.isChecked())
				sbutton_noti.setChecked(false);
			else
				sbutton_noti.setChecked(true);
		}
	};

	/**
	 * Row click for the auto-upgrade switch. Toggling it runs mAutoUpdateSwitchListener.
	 */
	public View.OnClickListener mBtAutoUpdateClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Switch sbutton_auto = (Switch) findViewById(R.id.button_auto);
			if(sbutton_auto.isChecked())
				sbutton_auto.setChecked(false);
			else
				sbutton_auto.setChecked(true);
		}
	};

	/**
	 * Selects the two-week period: it stores StationEnv.A_2_WEEK_TIME_MS, turns on the first
	 * button and highlights its label.
	 */
	public View.OnClickListener mBtAutoUpdateMonthClickListener1 = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			ImageButton BtUpdateMonth1 = (ImageButton) findViewById(R.id.button_auto_month1);
			ImageButton BtUpdateMonth2 = (ImageButton) findViewById(R.id.button_auto_month2);
			TextView TxtUpdateMonth1 = (TextView) findViewById(R.id.textView_auto_month1);
			TextView TxtUpdateMonth2 = (TextView) findViewById(R.id.textView_auto_month2);
			// two weeks in milliseconds
			StationConfig.setAutoUpgradeTime(mContext, StationEnv.A_2_WEEK_TIME_MS);
			BtUpdateMonth1.setBackgroundResource(R.drawable.btn_radio_on);
			BtUpdateMonth2.setBackgroundResource(R.drawable.btn_radio_off);
			TxtUpdateMonth1.setTextColor(Color.parseColor(mTxtColor));
			TxtUpdateMonth2.setTextColor(Color.parseColor(mNormalTxtColor));
		}
	};

	/**
	 * Selects the four-week period: it stores StationEnv.A_4_WEEK_TIME_MS, turns on the second
	 * button and highlights its label.
	 */
	public View.OnClickListener mBtAutoUpdateMonthClickListener2 = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			ImageButton BtUpdateMonth1 = (ImageButton) findViewById(R.id.button_auto_month1);
			ImageButton BtUpdateMonth2 = (ImageButton) findViewById(R.id.button_auto_month2);
			TextView TxtUpdateMonth1 = (TextView) findViewById(R.id.textView_auto_month1);
			TextView TxtUpdateMonth2 = (TextView) findViewById(R.id.textView_auto_month2);
			// four weeks in milliseconds
			StationConfig.setAutoUpgradeTime(mContext, StationEnv.A_4_WEEK_TIME_MS);
			BtUpdateMonth1.setBackgroundResource(R.drawable.btn_radio_off);
			BtUpdateMonth2.setBackgroundResource(R.drawable.btn_radio_on);
			TxtUpdateMonth1.setTextColor(Color.parseColor(mNormalTxtColor));
			TxtUpdateMonth2.setTextColor(Color.parseColor(mTxtColor));
		}
	};

	/**
	 * Sets network use to Wi-Fi only, stored as 0. For the fixed carrier string it goes to the
	 * carrier-specific setting, otherwise to the general one. The Wi-Fi button is then shown as
	 * selected.
	 */
	public View.OnClickListener mBtNetSetClickListener1 = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			ImageButton BtUpdateMonth1 = (ImageButton) findViewById(R.id.button_net_set_wifi);
			ImageButton BtUpdateMonth2 = (ImageButton) findViewById(R.id.button_net_set_all);
			if(StationFeature.mCarrierInfo.equalsIgnoreCase("SKT-KOR")) {
				StationConfig.SetNetUse_SKT(mContext, 0);
			} else {
				StationConfig.SetNetUse(mContext, 0);
			}
			BtUpdateMonth1.setBackgroundResource(R.drawable.btn_radio_on);
			BtUpdateMonth2.setBackgroundResource(R.drawable.btn_radio_off);
		}
	};

	/**
	 * Opens the cellular confirmation when is3Gallow rejects the general setting. For the fixed
	 * carrier string it also opens it when the carrier-specific setting is rejected.
	 */
	public View.OnClickListener mBtNetSetClickListener2 = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(!StationEnv.is3Gallow(StationConfig.GetNetUse(mContext))) {
				draw_dialog_confirm_3g();
			} else if(StationFeature.mCarrierInfo.equalsIgnoreCase("SKT-KOR")
					&& !StationEnv.is3Gallow(StationConfig.GetNetUse_SKT(mContext))) {
				draw_dialog_confirm_3g();
			}
		}
	};

	/**
	 * Same storing as mBtNetSetClickListener1, but with the buttons used as RadioButtons checked
	 * directly.
	 */
	public View.OnClickListener mBtNetSetClickListener3 = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			RadioButton BtUpdateMonth1 = (RadioButton) findViewById(R.id.button_net_set_wifi);
			RadioButton BtUpdateMonth2 = (RadioButton) findViewById(R.id.button_net_set_all);
			if(StationFeature.mCarrierInfo.equalsIgnoreCase("SKT-KOR")) {
				StationConfig.SetNetUse_SKT(mContext, 0);
			} else {
				StationConfig.SetNetUse(mContext, 0);
			}
			BtUpdateMonth1.setChecked(true);
			BtUpdateMonth2.setChecked(false);
		}
	};

	/**
	 * Shared handler for both network radio buttons; v tells which one was tapped. Wi-Fi stores 0
	 * at once. All-networks checks its button first but stores nothing; if the stored value does
	 * not allow cellular use, the confirmation dialog decides, storing 1 on OK and going back to
	 * Wi-Fi on cancel or back.
	 */
	public View.OnClickListener mBtNetSetClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			RadioButton viewin = (RadioButton) v;
			RadioButton btnlnetowifi = (RadioButton) findViewById(R.id.button_net_set_wifi);
			RadioButton btnlnetoall = (RadioButton) findViewById(R.id.button_net_set_all);
			if(btnlnetowifi == viewin) {
				if(StationFeature.mCarrierInfo.equalsIgnoreCase("SKT-KOR")) {
					StationConfig.SetNetUse_SKT(mContext, 0);
				} else {
					StationConfig.SetNetUse(mContext, 0);
				}
				btnlnetowifi.setChecked(true);
				btnlnetoall.setChecked(false);
			} else if(btnlnetoall == viewin) {
				btnlnetowifi.setChecked(false);
				btnlnetoall.setChecked(true);
				// cellular use needs a confirmation first
				if(StationFeature.mCarrierInfo.equalsIgnoreCase("SKT-KOR")) {
					if(!StationEnv.is3Gallow(StationConfig.GetNetUse_SKT(mContext)))
						draw_dialog_confirm_3g();
				} else if(!StationEnv.is3Gallow(StationConfig.GetNetUse(mContext))) {
					draw_dialog_confirm_3g();
				}
			}
		}
	};

	/**
	 * Agreeing keeps a stored 2 and otherwise stores 1. It then clears the agreement notification,
	 * asks StationService for a STATUS update of this package and starts StationAgreementTask.
	 */
	public DialogInterface.OnClickListener Donclick_privacy_agree = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			uiDialogDissMiss();
			if(StationConfig.GetStationUseConfirm(mContext) != 2)
				StationConfig.SetStationUseConfirm(mContext, 1);
			StationUIControl.DelStateNotification(mContext, StationUIControl.STATE_NOTI_AGREE);
			StationBroadCast.startPkgService(mContext, StationService.STATUS, "com.almero.app.apkmanager", null, 0);
			new StationAgreementTask(mContext).execute();
		}
	};

	/**
	 * Disagreeing only opens a second confirmation, and nothing is stored yet.
	 */
	public DialogInterface.OnClickListener Donclick_privacy_disagree = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			draw_dialog_confirm_privacy_disagree();
		}
	};

	/**
	 * Orientation is fixed first: landscape on tablets, and portrait on other devices unless
	 * landscape support is on.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;

		if(StationConfig.isTablet(mContext))
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		else if(!StationFeature.Feature_SupportLandScape)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// The list must exist before getMultiSdState adds command 405 to it.
		mStationThreads = new ArrayList<StationThread>();

		// Command 405 has no case in mUIHandler, so its result only removes its own entry.
		getMultiSdState();

		// With the agreement not skipped and the confirm state at 0, only the confirmation dialog
		// is shown. The layout waits for startStationUseOnClick.
		if(!StationFeature.is_auto_sw_skip_agree) {
			// Confirm state 0 means service use was never accepted. Only the dialog is shown here,
			// and the layout waits for startStationUseOnClick.
			if(StationConfig.GetStationUseConfirm(mContext) == 0) {
				drawStationUseConfirm();
				return;
			}
		}

		smode_string = getIntent().getStringExtra(SSETUP_MODE);
		// Easy-up mode shows the loading layout and waits for command 401 before it draws the
		// settings.
		if(mEasyUpType == EASY_UP_SET_ACTIVITY) {
			ActionBar actionBar = getActionBar();
			actionBar.setDisplayHomeAsUpEnabled(true);
			String title;
			if(isSKTcarrier())
				title = getString(R.string.skt_sys_version_update_title);
			else
				title = getString(R.string.ktlg_sys_version_update_title);
			actionBar.setTitle(title);
			draw_loading_ui();
			get_local_sw_version();
		} else
			draw_ui();
	}

	/**
	 * Clears mUIHandler, then releases the web view and any open custom dialog.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mUIHandler = null;
		destroy_web_view();
		uiDialogDissMiss();
	}

	/**
	 * Pairs with registerIntentReceivers in onResume, so the receiver is registered only while the
	 * screen is in front.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		unregisterIntentReceivers();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	/**
	 * Hides the network section when network settings are turned off. Otherwise it redraws the
	 * section, except for the fixed carrier string.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if(!StationFeature.is_setting_network)
			draw_net_set_gone_ui();
		else if(!StationFeature.mCarrierInfo.equalsIgnoreCase("SKT-KOR"))
			draw_net_set_ui();

		registerIntentReceivers();		// media mount/unmount events
	}

	/**
	 * Closes any leftover spinner. If the loading layout is still showing, it repeats the startup
	 * drawing: easy-up mode restarts the 401 query, which replaces any 401 thread still running,
	 * and normal mode draws the settings.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		stop_loading_popUp();
		smode_string = getIntent().getStringExtra(SSETUP_MODE);

		if(draw_is_loading_ui()) {
			if(mEasyUpType == EASY_UP_SET_ACTIVITY) {
				ActionBar actionBar = getActionBar();
				actionBar.setDisplayHomeAsUpEnabled(true);
				String title;
				if(isSKTcarrier())
					title = getString(R.string.skt_sys_version_update_title);
				else
					title = getString(R.string.ktlg_sys_version_update_title);
				actionBar.setTitle(title);
				draw_loading_ui();
				get_local_sw_version();
			}
	        else
	        	draw_ui();
		}
	}

	/**
	 * Removes every command thread. A result that arrives later finds no entry in the list, so
	 * mUIHandler ignores it.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		StationEnv.removeAllCmdThread(mStationThreads, true);
	}

	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data) {
	}

	/**
	 * Closes the screen without a transition animation.
	 */
	@Override
	public void finish() {
        super.finish();
		overridePendingTransition(0, 0);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean result = super.onKeyUp(keyCode, event);
		return result;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		// The home arrow, turned on in easy-up mode, closes the screen.
		case android.R.id.home:
			finish();
		    return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Uses StationFeature.mCarrierInfo when it is set, comparing it case-insensitively with the
	 * fixed carrier string. Otherwise it asks sCarrierInfo.
	 */
	private boolean isSKTcarrier() {
		boolean ret = false;
		sCarrierInfo carrier_info;
		if (StationFeature.mCarrierInfo != null)
			return StationFeature.mCarrierInfo.equalsIgnoreCase("SKT-KOR");
		carrier_info = new sCarrierInfo(mContext);
		ret = carrier_info.iscarrierSKT();
		return ret;
	}


	/**
	 * Single-button dialog. OK closes the screen, and so does back on key-down.
	 */
	private void drawStationUnablestate() {

	    String title, CustomMsg;
	    title = getString(R.string.skt_easy_dialog_title);
	    CustomMsg = getString(R.string.staion_encrypt_disable);
	    if(mUiDialog == null)
			mUiDialog = new stationUiDialog(mContext);
		String yes_str = getString(R.string.str_btn_ok);

	    mUiDialog.makeAlertDialog(null,title, null, CustomMsg, null, yes_str, okExitOnClick, null, null);
	    mUiDialog.setOnShowListener(onUidialogShowListener);
	    Dialog dialog = mUiDialog.getDialog();
		if (dialog != null) {
			dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				public boolean onKey(android.content.DialogInterface dialog,
						int keyCode, KeyEvent event) {
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						if (keyCode == KeyEvent.KEYCODE_BACK) {
							uiDialogDissMiss();
							finish();
						}
					}
					// Returns true for every key, so no key reaches the dialog's own handling.
					return true;
				}

			});
		}
		mUiDialog.show();
	}

	/**
	 * First-run service-use dialog. It hides any loading layout and shows the service terms, with
	 * accept wired to startStationUseOnClick and decline to exitStationUseOnClick.
	 */
	private void drawStationUseConfirm() {
		String title;
		uiDialogDissMiss();
	    title = getString(R.string.str_service_term_title);
		mUiDialog = new stationUiDialog(mContext);
		draw_stop_loading_ui();
	    String CustomMsg = "";
		CustomMsg = getString(R.string.str_new_personal_info_1);
		CustomMsg = CustomMsg + "\n" + getString(R.string.str_new_personal_info_2);
		CustomMsg = CustomMsg + "\n" + getString(R.string.str_new_personal_info_3);

		mUiDialog = new stationUiDialog(mContext);
	    String yes_str = getString(R.string.str_new_personal_info_yes);
		String no_str = getString(R.string.str_new_personal_info_no);

	    CustomMsg = getString(R.string.str_service_term_outline)+" \n\n"+  getString(R.string.str_service_term_total);

	    mUiDialog.makedummyListAlertDialog(title, CustomMsg, yes_str, startStationUseOnClick, no_str, exitStationUseOnClick);

		Dialog dialog = mUiDialog.getDialog();
		if (dialog != null) {
			dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				public boolean onKey(android.content.DialogInterface dialog,
						int keyCode, KeyEvent event) {
					// Back on key-down closes the dialog, and also the screen while confirm is
					// still 0. Back and search are consumed, and other keys pass on.
					boolean bReturn = true;
					if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
						uiDialogDissMiss();
						if(StationConfig.GetStationUseConfirm(mContext) == 0)
							finish();
					} else if (keyCode != KeyEvent.KEYCODE_BACK && keyCode != KeyEvent.KEYCODE_SEARCH)
						bReturn = false;
					return bReturn;
				}

			});
		}
		mUiDialog.show();
	}

	/**
	 * Sets the settings layout and wires each section to its handlers. The network section is
	 * hidden when network settings are off or the application's bEnableNewApp is false.
	 */
	private void draw_ui() {
		setContentView(R.layout.skystaion_theme_updatenoti_skt);
		ActionBar actionBar = getActionBar();
		actionBar.show();

		ApkManager mk = (ApkManager)getApplication();

		if (StationFeature.is_setting_network == false || mk.bEnableNewApp == false)
			draw_net_set_gone_ui();
		draw_noti_ui();
		draw_server_noti_ui();
		draw_auto_sw_upgrade();
		draw_net_set_ui();

		// The privacy row is hidden when Feature_Skip_Privacy_Info is set. In easy-up mode it is
		// also hidden when the agreement is skipped.
		if (mEasyUpType == NORMAL_SET_ACTIIVITY) {
			if(StationFeature.Feature_Skip_Privacy_Info)
				hide_privace_agree_ui();
			else
				draw_privacy_agree_ui();
		} else {
			if(!StationFeature.is_auto_sw_skip_agree) {
				if(StationFeature.Feature_Skip_Privacy_Info)
					hide_privace_agree_ui();
				else
					draw_privacy_agree_ui();
			} else
				hide_privace_agree_ui();
		}
		Draw_Noti_Setting();
	}

	/**
	 * Fills the app and software notification summary rows from the stored values. Example: with
	 * DOWN_NOTI_ONLY set and a stored 1, the row shows sub2, because the two-item dialog stores 1
	 * for that row. Values outside the known range show the section title.
	 */
	private void Draw_Noti_Setting() {
		ApkManager mk = (ApkManager)getApplication();

		//new app noti
		LinearLayout new_app_noti           = (LinearLayout)findViewById(R.id.new_app_noti);
		if (new_app_noti != null) {
			// With new apps turned off, both the row and its divider are hidden, and no click
			// handler is attached.
			if (mk.bEnableNewApp == false) {
				new_app_noti.setVisibility(View.GONE);

				ImageView iv = (ImageView)findViewById(R.id.new_app_noti_div);
				if (iv != null)
					iv.setVisibility(View.GONE);
			}
			else {
				int notiApp = StationConfig.GetAppNoti(mContext);

				new_app_noti.setOnClickListener(mNewAppNotiOnClickListener);
				TextView tv = (TextView) findViewById(R.id.app_noti_desc);
				if (tv != null) {
					String desc = "";
					if ( notiApp == 0 )
						desc = getString(R.string.str_setting_app_noti_sub0);
					else if ( notiApp == 1 )
						desc = getString(R.string.str_setting_app_noti_sub1);
					else
						desc = getString(R.string.str_setting_app_noti);

					tv.setText(desc);
				}
			}
		}

		//new sw noti
		LinearLayout new_sw_noti    = (LinearLayout)findViewById(R.id.new_sw_noti);
        if(new_sw_noti != null){
			int notiSW = StationConfig.GetSWNoti(mContext);

			// The row opens the two-item dialog when DOWN_NOTI_ONLY is set, and the three-item
			// dialog otherwise.
			if(StationConfig.DOWN_NOTI_ONLY)
				new_sw_noti.setOnClickListener(mNewSWNotiOnlyDownOnClickListener);
			else
				new_sw_noti.setOnClickListener(mNewSWNotiOnClickListener);
            TextView tv = (TextView) findViewById(R.id.sw_noti_desc);
            if(tv != null){
            	String desc = "";
            	if ( notiSW == 0 )
            		desc = getString(R.string.str_setting_sw_noti_sub0);
            	else if ( notiSW == 1 ){
            		if(StationConfig.DOWN_NOTI_ONLY)
            			desc = getString(R.string.str_setting_sw_noti_sub2);
            		else
            			desc = getString(R.string.str_setting_sw_noti_sub1);
            	}else if ( notiSW == 2 )
            		desc = getString(R.string.str_setting_sw_noti_sub2);
            	else
            		desc = getString(R.string.str_setting_sw_noti);

            	tv.setText(desc);
            }
        }
	}

	private void hide_privace_agree_ui() {
		LinearLayout privacy_gree_layout = (LinearLayout)findViewById(R.id.user_confirm_layout);
		if(privacy_gree_layout != null)
			privacy_gree_layout.setVisibility(View.GONE);
	}

	private void draw_privacy_agree_ui() {
		LinearLayout privacy_gree_layout = (LinearLayout)findViewById(R.id.user_confirm_layout);
		if(privacy_gree_layout != null){
			privacy_gree_layout.setVisibility(View.VISIBLE);
			privacy_gree_layout.setOnClickListener(mPrivacyOnClickListener);
		}
	}

	private void draw_sw_upgrade_ui() {
		if(StationFeature.is_billing) {
			StationFeature.mCarrierInfo.equalsIgnoreCase("SKT-KOR");
		}
	}

	/**
	 * Wires the server-notice row, which fetches notices on click.
	 */
	private void draw_server_noti_ui() {
		LinearLayout server_noti_enable_layout = (LinearLayout)findViewById(R.id.server_noti_layout);
		if(server_noti_enable_layout != null){
			server_noti_enable_layout.setOnClickListener(mServerNotiOnClickListener);
		}
	}

	/**
	 * Hides the whole network section if it exists in the current layout.
	 */
	private void draw_net_set_gone_ui() {
		LinearLayout net_set_layout = (LinearLayout)findViewById(R.id.network_layout);
		if(net_set_layout != null){
			net_set_layout.setVisibility(View.GONE);
		}
	}

	/**
	 * Sets the switch before attaching the listener, so drawing does not fire
	 * mUpdateNotiSwitchListener.
	 */
	private void draw_noti_ui() {
        Switch sbutton_noti = (Switch) findViewById(R.id.button_noti);
		if(sbutton_noti != null) {

			if(StationConfig.GetUpdateNoti(mContext)) {
				sbutton_noti.setChecked(true);
			} else {
				sbutton_noti.setChecked(false);
			}
			sbutton_noti.setOnCheckedChangeListener(mUpdateNotiSwitchListener);
		}
	}

	private void draw_net_set_ui() {
		// With billing on and any other carrier string, the description uses the billing text.
		if(StationFeature.is_billing && !StationFeature.mCarrierInfo.equalsIgnoreCase("SKT-KOR")) {
			TextView tv1 = (TextView) findViewById(R.id.textView_str_net_set_desc);
			if(tv1 != null) {
				tv1.setText (getString (R.string.str_net_set_desc_billing));
			}
		}

		LinearLayout net_wifi_only_layout = (LinearLayout)findViewById(R.id.wifi_only_layout);
		// The radio buttons are looked up only when the Wi-Fi-only layout exists. Both share
		// mBtNetSetClickListener, and setNetSetBackground1 checks them from the stored value.
		if(net_wifi_only_layout != null){
			RadioButton wifi_only_radio_button = (RadioButton) findViewById(R.id.button_net_set_wifi);
            wifi_only_radio_button.setOnClickListener(mBtNetSetClickListener);
			RadioButton net_all_radio_button = (RadioButton) findViewById(R.id.button_net_set_all);
            net_all_radio_button.setOnClickListener(mBtNetSetClickListener);
			setNetSetBackground1();
		}
	}

	/**
	 * Does nothing unless the two-week row is in the layout.
	 */
	private void draw_auto_sw_upgrade() {
		LinearLayout auto_sw_upgrade_two_week_layout = (LinearLayout)findViewById(R.id.sw_auto_two_week_layout);
		if(auto_sw_upgrade_two_week_layout != null){
			ImageButton two_week_img_button = (ImageButton) findViewById(R.id.button_auto_month1);
            two_week_img_button.setOnClickListener(mBtAutoUpdateMonthClickListener1);

            LinearLayout layout = (LinearLayout)findViewById(R.id.sw_auto_four_week_layout);
			ImageButton four_week_img_button = (ImageButton) findViewById(R.id.button_auto_month2);
			four_week_img_button.setOnClickListener(mBtAutoUpdateMonthClickListener2);

            Switch sbutton_auto = (Switch) findViewById(R.id.button_auto);
			boolean is_auto_upgrade = StationConfig.GetAutoUpdateSet(mContext);
			// The listener is detached while the switch is set from the stored flag. Otherwise
			// mAutoUpdateSwitchListener would run and flip the stored value.
			sbutton_auto.setOnCheckedChangeListener(null);

			if(is_auto_upgrade) {
				sbutton_auto.setChecked(true);
            } else {
            	sbutton_auto.setChecked(false);
            }
            sbutton_auto.setOnCheckedChangeListener(mAutoUpdateSwitchListener);

            draw_auto_sw_up_radio_ui(is_auto_upgrade);
		}
	}

    /**
     * When automatic upgrade is off, both buttons are shown off. When it is on and the stored
     * period equals the four-week value, the second button is selected. Any other stored period
     * selects the first button.
     */
    private void draw_auto_sw_up_radio_ui(boolean is_auto_upgrade){
        ImageButton BtUpdateMonth1 = (ImageButton) findViewById(R.id.button_auto_month1);
		TextView TxtUpdateMonth1 = (TextView) findViewById(R.id.textView_auto_month1);
		if(BtUpdateMonth1 != null){
            ImageButton BtUpdateMonth2 = (ImageButton) findViewById(R.id.button_auto_month2);
            TextView TxtUpdateMonth2 = (TextView) findViewById(R.id.textView_auto_month2);
            long poll_time = StationConfig.getAutoUpgradeTime(mContext);

            // any period other than four weeks is shown as two weeks
            if(!is_auto_upgrade) {
            	BtUpdateMonth1.setBackgroundResource(R.drawable.btn_radio_off);
				BtUpdateMonth2.setBackgroundResource(R.drawable.btn_radio_off);
    			TxtUpdateMonth1.setTextColor(Color.parseColor(mNormalTxtColor));
				TxtUpdateMonth2.setTextColor(Color.parseColor(mNormalTxtColor));
            } else if(poll_time == StationEnv.A_4_WEEK_TIME_MS){
            	BtUpdateMonth1.setBackgroundResource(R.drawable.btn_radio_off);
				BtUpdateMonth2.setBackgroundResource(R.drawable.btn_radio_on);
    			TxtUpdateMonth1.setTextColor(Color.parseColor(mNormalTxtColor));
				TxtUpdateMonth2.setTextColor(Color.parseColor(mTxtColor));
            }else {
				BtUpdateMonth1.setBackgroundResource(R.drawable.btn_radio_on);
				BtUpdateMonth2.setBackgroundResource(R.drawable.btn_radio_off);
    			TxtUpdateMonth1.setTextColor(Color.parseColor(mTxtColor));
				TxtUpdateMonth2.setTextColor(Color.parseColor(mNormalTxtColor));

            }
		}
	}

	/**
	 * Command 401. It replaces any running 401 thread and queries with one protocolPkgInfo naming
	 * the firmware package. The thread fills mInOutAPKList, and mUIHandler case 401 takes the
	 * first entry as mLocalPkgInfo. The new thread is put at position 0 of the list.
	 */
	private void get_local_sw_version(){
		int ret = StationEnv.getPosCmdThread(mStationThreads, 401);
		if (ret >= 0) {
			StationEnv.removeCmdThread(mStationThreads, ret, true);
		}

		List<protocolPkgInfo> work_apk_list = new ArrayList<protocolPkgInfo>();
		StationThreadInfo info = new StationThreadInfo(mContext, 401, mUIHandler);

		protocolPkgInfo pinfo = new protocolPkgInfo(StationEnv.getFirmwarePkgName(), null, null, null, null);
		work_apk_list.add(pinfo);
		info.mInOutAPKList = work_apk_list;

		StationThread background = new StationThread(info);
		StationEnv.addCmdThread(mStationThreads, 0, background);
        background.start();
	}

	/**
	 * Starts the home screen in a new task and closes this screen.
	 */
	private void go_to_home(){
    	Intent mHomeIntent = new Intent(Intent.ACTION_MAIN, null);
        mHomeIntent.addCategory(Intent.CATEGORY_HOME);
        mHomeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        mContext.startActivity(mHomeIntent);
    	finish();
    }

	/**
	 * Clears the firmware progress notification, then the firmware database and every firmware
	 * file.
	 */
	private void delete_sw_db_and_file(){
		StationUIControl.DelStateNotification(mContext, StationUIControl.STATE_NOTI_FIRMWARE_PROGRESS_ID);
        StationFirmwareFS.delete_db(mContext);
    	StationFirmwareFS.deleteAllFile(mContext);
    }

	/**
	 * Compares the local and server versions through StationProtocolControl; a result of 1000
	 * picks which version text is built. It reads mLocalPkgInfo, which case 401 sets.
	 */
	private void draw_version_sw_upgrade_ui() {
    	if( mServerPkgInfo != null ){
    		int usr_ver_ret = StationProtocolControl.compareVer(mLocalPkgInfo.versionCode, mServerPkgInfo.versionCode);
	        int hidden_ver_ret = StationProtocolControl.compareSWVer(mLocalPkgInfo.versionName, mServerPkgInfo.versionName);

	        if(hidden_ver_ret == 1000){
	        	if(usr_ver_ret == 1000){
	        		String desc2 = getString(R.string.str_upgrade_new_version);
					desc2 = desc2 + mServerPkgInfo.versionCode;
				}else{
					String desc2 = getString(R.string.str_upgrade_version);
					desc2 = desc2 + mLocalPkgInfo.versionCode;
				}
	        }
    	} else {
    		String desc2 = getString(R.string.str_upgrade_version);
			desc2 = desc2 + mLocalPkgInfo.versionCode;
    	}
    }

	/**
	 * Command 212, with agree_str as its input string. mUIHandler case 212 acts on the result.
	 */
	private void privacy_agree_thread(String agree_str){
    	int ret = StationEnv.getPosCmdThread(mStationThreads, 212);
    	if(ret >= 0)
    		StationEnv.removeCmdThread(mStationThreads, ret, true);

    	StationThreadInfo info = new StationThreadInfo(mContext, 212, mUIHandler);
    	info.id = ++mIncrementId;
    	info.mInputStr1 = agree_str;
        StationThread background = new StationThread(info);
		StationEnv.addCmdThread(mStationThreads, 0, background);
        background.start();
    }

	/**
	 * Command 210, with the firmware package name as input. Case 210 in mUIHandler takes the first
	 * entry as mServerPkgInfo, or null when that entry has no versionCode.
	 */
	private void get_sw_ver_local_thread(){
		int ret = StationEnv.getPosCmdThread(mStationThreads, 210);
		if (ret >= 0)
			StationEnv.removeCmdThread(mStationThreads, ret, true);

		List<protocolPkgInfo> work_apk_list = new ArrayList<protocolPkgInfo>();
		StationThreadInfo info = new StationThreadInfo(mContext, 210, mUIHandler);

		protocolPkgInfo pinfo = new protocolPkgInfo(StationEnv.getFirmwarePkgName(), null, null, null, null);
		work_apk_list.add(pinfo);
		info.id = ++mIncrementId;
		info.mInOutAPKList = work_apk_list;

		StationThread background = new StationThread(info);
		StationEnv.addCmdThread(mStationThreads, 0, background);
		background.start();
	}

	/**
	 * Checks the Wi-Fi-only button for a stored 0 and the all-networks button for any other value.
	 * For the fixed carrier string the value is read from the carrier-specific setting.
	 */
	private void setNetSetBackground1(){
        RadioButton BtUpdateMonth1 = (RadioButton) findViewById(R.id.button_net_set_wifi);
        RadioButton BtUpdateMonth2 = (RadioButton) findViewById(R.id.button_net_set_all);
        BtUpdateMonth1.refreshDrawableState( );
        BtUpdateMonth2.refreshDrawableState( );

        if(StationFeature.mCarrierInfo.equalsIgnoreCase("SKT-KOR")) {
        	int netuse = StationConfig.GetNetUse_SKT(mContext);
            if(netuse == 0){
            	BtUpdateMonth1.setChecked(true);
            	BtUpdateMonth2.setChecked(false);
            } else {
            	BtUpdateMonth1.setChecked(false);
            	BtUpdateMonth2.setChecked(true);
            }
        } else {
	        int netuse = StationConfig.GetNetUse(mContext);
	        if(netuse == 0){
	        	BtUpdateMonth1.setChecked(true);
	        	BtUpdateMonth2.setChecked(false);
	        } else {
	        	BtUpdateMonth1.setChecked(false);
	        	BtUpdateMonth2.setChecked(true);
	        }
        }
    }

	/**
	 * Does nothing when no dialog is open. Otherwise it dismisses the dialog and clears mUiDialog,
	 * so later null checks see no dialog.
	 */
	private void uiDialogDissMiss(){
		if(mUiDialog != null) {
			mUiDialog.dissmiss();
			mUiDialog = null;
		}
	}

	/**
	 * Privacy terms dialog opened from the settings row. Accept goes to Donclick_privacy_agree and
	 * decline to Donclick_privacy_disagree.
	 */
	private void draw_dialog_privacy_confirm() {
		String title;
		uiDialogDissMiss();
		draw_stop_loading_ui();
	    title = getString(R.string.str_service_term_title);
	    String CustomMsg = "";
	    CustomMsg = getString(R.string.str_new_personal_info_1);
		CustomMsg = CustomMsg + "\n" + getString(R.string.str_new_personal_info_2);
		CustomMsg = CustomMsg + "\n" + getString(R.string.str_new_personal_info_3);

		mUiDialog = new stationUiDialog(mContext);
	    String yes_str = getString(R.string.str_new_personal_info_yes);
		String no_str = getString(R.string.str_new_personal_info_no);

		CustomMsg = getString(R.string.str_service_term_outline)+" \n\n"+  getString(R.string.str_service_term_total);

	    mUiDialog.makedummyListAlertDialog(title, CustomMsg, yes_str, Donclick_privacy_agree, no_str, Donclick_privacy_disagree);

		Dialog dialog = mUiDialog.getDialog();
		if (dialog != null) {
			dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				public boolean onKey(android.content.DialogInterface dialog,
						int keyCode, KeyEvent event) {
					// Back on key-down closes the dialog and returns false, so the dialog's own
					// back handling also runs. Back on key-up and search are consumed, and other
					// keys pass on.
					boolean bReturn = false;
					if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
						uiDialogDissMiss();
					} else if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_SEARCH)
						bReturn = true;
					return bReturn;
				}

			});
		}
		mUiDialog.show();
	}
	/**
	 * Resyncs the switch with the stored flag while its listener stays attached. The value matches
	 * the switch's current state after a toggle, so no callback fires.
	 */
	private void draw_noti_on_off_ui() {
		//ON/OFF Setting
        Switch sbutton_noti = (Switch) findViewById(R.id.button_noti);
		if(sbutton_noti != null) {
			boolean is_on_noti = StationConfig.GetUpdateNoti(mContext);
			if(is_on_noti) {
				sbutton_noti.setChecked(true);
			} else {
		 		sbutton_noti.setChecked(false);

			}
		}
	}

	/**
	 * Command 211, which fetches server notices. mUIHandler case 211 closes the spinner and shows
	 * the popup or an empty-list toast.
	 */
	private void getServerMsgList() {
		int ret = StationEnv.getPosCmdThread(mStationThreads, 211);
		if (ret >= 0) {
			ret = StationEnv.getPosCmdThread(mStationThreads, 211);
			StationEnv.removeCmdThread(mStationThreads, ret, true);
		}

		StationThreadInfo info = new StationThreadInfo(mContext, 211, mUIHandler);
		info.id = ++mIncrementId;
		StationThread background = new StationThread(info);
		StationEnv.addCmdThread(mStationThreads, 0, background);
		background.start();
	}

	/**
	 * Tablets open APKMainActivity with the fragment extra set to 2. Other devices open
	 * StationFirmwareActivity.
	 */
	private void startSWUpgradeActivity() {
		if(StationConfig.isTablet(mContext)){
			Intent temp_intent = new Intent(mContext, APKMainActivity.class);
			temp_intent.putExtra("activeFragment", 2);
			startActivity(temp_intent);
		}else{
            Intent temp_intent = new Intent(StationNotiSetActivity.this, StationFirmwareActivity.class);
			startActivity(temp_intent);
		}
	}

	/**
	 * Stops loading and frees caches and memory before destroy, then clears the field so a second
	 * call does nothing.
	 */
	private void destroy_web_view() {
		if(mWeb_view != null) {
			mWeb_view.stopLoading();
			mWeb_view.clearCache(true);
			mWeb_view.clearView();
			mWeb_view.freeMemory();
			mWeb_view.destroyDrawingCache();
			mWeb_view.destroy();
			mWeb_view = null;
		}
	}

	/**
	 * Created with the activity on the main thread, so results are handled there. Each message's
	 * what is a command id, and info is looked up by that id. Messages whose command has no entry
	 * are ignored, and the entry is removed after handling.
	 */
	private Handler mUIHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
				StationThreadInfo info = StationEnv.getInfoCmdThread(mStationThreads, msg.what);
			if (info != null) {
				switch (msg.what) {
					case 210 : {
						// Takes the first entry of the result. A missing versionCode is treated as
						// having no server info.
						mServerPkgInfo = info.mInOutAPKList.get(0);
						if( mServerPkgInfo.versionCode == null ){
							mServerPkgInfo = null;
						}
						draw_version_sw_upgrade_ui();
						break;
					}
					case 212 : {
						// A non-negative result means the disagreement was accepted. All update
						// and agreement state is reset, confirm goes back to 0, push registration
						// and firmware files are removed, and the user is sent to the home screen.
						if(info.mOutInt1 >= 0) {
							StationConfig.setServerMsgDisableDay(mContext, 0);

							StationUIControl.DelStateNotification(mContext, StationUIControl.STATE_NOTI_NEW_AND_UPDATE);
							StationUIControl.DelStateNotification(mContext, StationUIControl.STATE_SET_UPDATENOTI);
							StationUIControl.DelStateNotification(mContext, StationUIControl.STATE_NOTI_UPGRADE);
							StationConfig.SetIsSW(mContext, false);
							StationUIControl.DelStateNotification(mContext, StationUIControl.STATE_NOTI_SW_STOP_ID);
				            StationUIControl.DelStateNotification(mContext, StationUIControl.STATE_NOTI_AGREE);
							StationConfig.SetStationUseConfirm(mContext, 0);
							StationBroadCast.unreg_c2dm_user(mContext);
							StationUIControl.SendToastMsg(mContext, null, getString(R.string.str30_svr_user_confirm_disagree), 3000, Toast.LENGTH_SHORT);
							delete_sw_db_and_file();
							go_to_home();
						}else {
							// On failure the error is shown as a toast and the settings are
							// redrawn.
							StationUIControl.SendToastMsg(mContext, null, getString(R.string.str30_svr_con_err), 3000, Toast.LENGTH_SHORT);
							draw_ui();
						}
						break;
					}
			         case 211: {
									stop_loading_popUp();
									// With no notice list, a toast is shown and focus goes back to
									// the notice row. Otherwise the popup opens at the first
									// notice.
									if ( info.mOutNotiList == null ) {
										StationUIControl.SendToastMsg(mContext, null, getString(R.string.str30_svr_noti_empty), 3000, Toast.LENGTH_SHORT);
										LinearLayout server_noti_enable_layout = (LinearLayout)findViewById(R.id.server_noti_layout);
                		                if(server_noti_enable_layout != null){
                	                    	server_noti_enable_layout.requestFocus();
                	                    }
									} else {
										mServerNotiList = info.mOutNotiList;
										mServerNotiCurPos = 0;
					                    draw_dialog_server_noti_popup();
									}
			                 break;
					}
					case 401:{
						// An empty result keeps the previous mLocalPkgInfo.
						if(info.mInOutAPKList.size() > 0)
							mLocalPkgInfo = info.mInOutAPKList.get(0);
						// A toast is shown when checkStatus returns 2 and the agreement is
						// skipped. draw_ui then replaces the loading layout, and a connected
						// device goes on to command 210.
						if(	WIFIControl.checkStatus(mContext) == 2 &&
								StationFeature.is_auto_sw_skip_agree) {
							StationUIControl.SendToastMsg(mContext, null, getString (R.string.str_sw_net_check_desc), 3000, Toast.LENGTH_SHORT);
						}
						draw_ui();
						if(EasyUp.is_connect(mContext))
							get_sw_ver_local_thread();
					}
					default : break;
				}
				// Removes the handled command by its position in the list.
				StationEnv.removeCmdThread(mStationThreads, StationEnv.getPosCmdThread(mStationThreads, msg.what), true);
			}
		}
	};

	/**
	 * Redraws the settings beneath the dialog first. mServerNotiCurPos must be a valid index into
	 * mServerNotiList. Example: three notices at position 0 give the title suffix " (1/3)".
	 */
	private void draw_dialog_server_noti_popup() {
		draw_ui();
		protocolServermsg server_msg = mServerNotiList.get(mServerNotiCurPos);
		if(server_msg != null) {
			uiDialogDissMiss();
			if(mUiDialog == null)
				mUiDialog = new stationUiDialog(mContext);
			String title_str = getString(R.string.str_d_server_noti_title) + " (" + (mServerNotiCurPos + 1) + "/" + mServerNotiList.size() + ")";
			String close_str = getString(R.string.str_btn_close);
			String CustomMsg = server_msg.msg;
			Bitmap customimg = null;
			if(server_msg.imgInfo != null)
				customimg = server_msg.imgInfo;
			// Passes the notice text, its image, the URL handler, the checkbox state and the
			// handlers for previous, next and close.
			mUiDialog.makeAlertScrollDialogServerNoti(null, title_str, null, CustomMsg, customimg, serverNotiGoUrlClick,
					server_msg.infoUrl, mEnableImgOnClick_dialog, mServerNotiList.size(), serverNotiPrevClick,
					serverNotiNextClick, mServerNotiEnable, null, null, close_str, ServerNotiCloseBtnOnClick_dialog);

			Dialog dialog = mUiDialog.getDialog();
			if (dialog != null) {
				dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
					public boolean onKey(android.content.DialogInterface dialog,
							int keyCode, KeyEvent event) {
						boolean bReturn = false;
						// Only back on key-down is consumed, and it closes the popup while the
						// notice list is kept.
						if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
							uiDialogDissMiss();
							bReturn = true;
						}
						return bReturn;
					}

				});
			}
			mUiDialog.show();
		}
	}

	/**
	 * Wraps forward. Example: with 3 notices, position 2 becomes 3, which is not below 3, so it
	 * goes back to 0.
	 */
	private void draw_next_server_noti() {
		mServerNotiCurPos++;
		if(mServerNotiCurPos >= mServerNotiList.size())
			mServerNotiCurPos = 0;
        draw_dialog_server_noti_popup();
	}

	/**
	 * Wraps backward. Example: with 3 notices, position 0 becomes -1 and then 2.
	 */
	private void draw_prev_server_noti() {
		mServerNotiCurPos--;
		if(mServerNotiCurPos < 0)
			mServerNotiCurPos = mServerNotiList.size()-1;
        draw_dialog_server_noti_popup();
	}

	/**
	 * Opens the current notice's infoUrl with an explicit browser component. If that activity is
	 * missing, the exception is caught and nothing happens.
	 */
	private View.OnClickListener serverNotiGoUrlClick = new View.OnClickListener() {
		@Override
        public void onClick(View v) {
				protocolServermsg server_msg = mServerNotiList.get(mServerNotiCurPos);
    			Intent i = new Intent();
    	    	ComponentName comp = new ComponentName("com.android.browser", "com.android.browser.BrowserActivity");
    	    	i.setComponent(comp);
    			i.setAction("android.intent.action.VIEW");
    			i.addCategory("android.intent.category.BROWSABLE");
    			Uri u = Uri.parse ( server_msg.infoUrl );
    			i.setData(u);
    			try{
    				startActivity(i);
    			}catch(ActivityNotFoundException  e){

               }
        }
	};

	private View.OnClickListener serverNotiNextClick = new View.OnClickListener() {
		@Override
        public void onClick(View v) {
            draw_next_server_noti();
        }
	};

	private View.OnClickListener serverNotiPrevClick = new View.OnClickListener() {
		@Override
        public void onClick(View v) {
            draw_prev_server_noti();
        }
	};

	/**
	 * Closing drops the list and resets the position. Example: with the checkbox set on February
	 * 1, day 32 is stored; otherwise 0 is stored.
	 */
	public DialogInterface.OnClickListener ServerNotiCloseBtnOnClick_dialog = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int whichButton) {
			mServerNotiList = null;
			mServerNotiCurPos = 0;
			if(mServerNotiEnable) {
				long now = System.currentTimeMillis();
	   			Calendar c = Calendar.getInstance();
				c.setTimeInMillis(now);
				int day = c.get(Calendar.DAY_OF_YEAR);
				StationConfig.setServerMsgDisableDay(mContext, day);
			}else
				StationConfig.setServerMsgDisableDay(mContext, 0);

			draw_ui();
		}
	};
	/**
	 * Flips the checkbox state and shows it on the open dialog.
	 */
	private View.OnClickListener mEnableImgOnClick_dialog = new View.OnClickListener() {
		@Override
				public void onClick(View v) {
			if(mUiDialog != null){
				if(!mServerNotiEnable)
					mServerNotiEnable = true;
				else
					mServerNotiEnable = false;
				mUiDialog.setDialogImageCheckEnable(mServerNotiEnable);
			}
		}
	};

	/**
	 * When connected, it starts command 211 and shows the spinner. Otherwise it shows a toast and
	 * opens the Wi-Fi settings.
	 */
	public View.OnClickListener mServerNotiOnClickListener = new View.OnClickListener() {
		@Override
        public void onClick(View v) {
            if(EasyUp.is_connect(mContext)) {
            	getServerMsgList();
            	draw_loading_popUp();
            } else {
            	StationUIControl.SendToastMsg(mContext, null, getString(R.string.str_d_wifi_not_connect), 3000, Toast.LENGTH_SHORT);
	    		WIFIControl.GoWIFISettings(mContext);
            }
        }
    };
	/**
	 * The privacy dialog opens only when connected. Otherwise the user is sent to the Wi-Fi
	 * settings.
	 */
	public View.OnClickListener mPrivacyOnClickListener = new View.OnClickListener() {
		@Override
        public void onClick(View v) {
            if(EasyUp.is_connect(mContext)) {
            	draw_dialog_privacy_confirm();
            } else {
            	StationUIControl.SendToastMsg(mContext, null, getString(R.string.str_d_wifi_not_connect), 3000, Toast.LENGTH_SHORT);
        		WIFIControl.GoWIFISettings(mContext);
            }
        }
    };
	/**
	 * Goes straight to the upgrade screen when network use is 0, when a firmware database record
	 * exists, or when billing is off. Otherwise it first shows the download-size dialog.
	 */
	public View.OnClickListener mBtUpdateClickListener = new View.OnClickListener() {
		@Override
        public void onClick(View v) {
			DBInfo dbinfo = DBControl.GetPkgDBInfo(mContext, false, StationEnv.getFirmwarePkgName(), null);
			if (StationConfig.GetNetUse(mContext) == 0 || dbinfo != null ||!StationFeature.is_billing) {
				uiDialogDissMiss();
				startSWUpgradeActivity();
			}else
				draw_dialog_sw_upgrade();
        }
	};

	public View.OnClickListener mBtnSavePathClickListener = new View.OnClickListener() {
		@Override
				public void onClick(View v) {
			popButtonMenuMake();
		}
	};
	/**
	 * Maps the tapped row to the pending path: row 0 gives 0 and any other row gives 1. The value
	 * read first is always overwritten.
	 */
	private final DialogInterface.OnClickListener DpopUpMenuClickListenerRadio = new DialogInterface.OnClickListener() {
		@Override
				public void onClick(DialogInterface dialog, int which) {
			mSavePath = StationConfig.GetAppSavePath(mContext);
			if(which == 0 ) {
				mSavePath = 0;
			} else {
				mSavePath = 1;
			}
		}
	};

	/**
	 * Only OK writes the pending path to StationConfig.
	 */
	private final DialogInterface.OnClickListener DpopUpMenuButtonOkistener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			uiDialogDissMiss();
			StationConfig.SetUpAppSavePath(mContext, mSavePath);
		}
	};

	private final DialogInterface.OnClickListener DpopUpMenuButtonCancelistener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			uiDialogDissMiss();
		}
	};
	/**
	 * Stores cellular use as 1 in the setting for the current carrier and marks the all-networks
	 * button.
	 */
	public View.OnClickListener confirm3GOnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			uiDialogDissMiss();
            RadioButton BtUpdateMonth1 = (RadioButton) findViewById(R.id.button_net_set_wifi);
            RadioButton BtUpdateMonth2 = (RadioButton) findViewById(R.id.button_net_set_all);
			if(StationFeature.mCarrierInfo.equalsIgnoreCase("SKT-KOR")) {
				StationConfig.SetNetUse_SKT(mContext, 1);
			} else {
				StationConfig.SetNetUse(mContext, 1);
			}
           	BtUpdateMonth1.setChecked(false);
           	BtUpdateMonth2.setChecked(true);
		}
	};
	/**
	 * Goes back to Wi-Fi only on screen. Nothing is stored, because the all-networks tap did not
	 * store anything.
	 */
	public View.OnClickListener cancel3GOnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			uiDialogDissMiss();
            RadioButton wifi_only_radio = (RadioButton) findViewById(R.id.button_net_set_wifi);
            RadioButton net_all_radio = (RadioButton) findViewById(R.id.button_net_set_all);
            wifi_only_radio.setChecked(true);
            net_all_radio.setChecked(false);
		}
	};
	/**
	 * OK of the cellular confirmation: it stores 1 in the setting for the current carrier and
	 * keeps all-networks checked.
	 */
	public DialogInterface.OnClickListener Dconfirm3GOnClick = new DialogInterface.OnClickListener() {
		@Override
				public void onClick(DialogInterface dialog, int which) {
			uiDialogDissMiss();
            RadioButton BtUpdateMonth1 = (RadioButton) findViewById(R.id.button_net_set_wifi);
            RadioButton BtUpdateMonth2 = (RadioButton) findViewById(R.id.button_net_set_all);
			if(StationFeature.mCarrierInfo.equalsIgnoreCase("SKT-KOR")) {
				StationConfig.SetNetUse_SKT(mContext, 1);
			} else {
				StationConfig.SetNetUse(mContext, 1);
			}

           	BtUpdateMonth1.setChecked(false);
           	BtUpdateMonth2.setChecked(true);
		}
	};

	/**
	 * Cancel of the cellular confirmation: it rechecks Wi-Fi only and leaves the stored value as
	 * it was.
	 */
	public DialogInterface.OnClickListener Dcancel3GOnClick = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			uiDialogDissMiss();
            RadioButton wifi_only_radio = (RadioButton) findViewById(R.id.button_net_set_wifi);
            RadioButton net_all_radio = (RadioButton) findViewById(R.id.button_net_set_all);
            wifi_only_radio.setChecked(true);
            net_all_radio.setChecked(false);
		}
	};
	/**
	 * Closes the dialog and opens the upgrade screen.
	 */
	public View.OnClickListener mOkSwUpgradeOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			uiDialogDissMiss();
			startSWUpgradeActivity();
		}
	};

	 public View.OnClickListener mCancelSwUpgradeClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			uiDialogDissMiss();
		}
	};

	/**
	 * OK of the download-size dialog: it closes the dialog and opens the upgrade screen.
	 */
	public DialogInterface.OnClickListener DmOkSwUpgradeOnClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				uiDialogDissMiss();
				startSWUpgradeActivity();
			}
	};

	public DialogInterface.OnClickListener DmCancelSwUpgradeClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int whichButton) {
			uiDialogDissMiss();
		}
	};

	public View.OnClickListener onclick_cancel_privacy_disagree = new View.OnClickListener() {
		@Override
        public void onClick(View v) {
			uiDialogDissMiss();
        }
	};
	/**
	 * Without an available network it only shows a toast. With one, it opens a loading dialog
	 * whose cancel goes to onclick_cancel_disagree and whose dismissal goes to
	 * onUidialogDismissListener, which sends DISAGREE; 2000 is passed to makeLoadingAlertDialog.
	 */
	public DialogInterface.OnClickListener Donclick_ok_privacy_disagree = new DialogInterface.OnClickListener() {
		@Override
				public void onClick(DialogInterface dialog, int which) {
			if(!EasyUp.is_net_available(mContext)) {
				uiDialogDissMiss();
				StationUIControl.SendToastMsg(mContext, null, getString (R.string.str_sw_net_check_desc), 3000, Toast.LENGTH_SHORT);
			}else {
				uiDialogDissMiss();
				mUiDialog = new stationUiDialog(mContext);
		        String cancel_str = getString(R.string.str_btn_cancel);
		        mUiDialog.makeLoadingAlertDialog(null, getString(R.string.str30_confirm_title_disagree), null,
		        		getString(R.string.str_personalinfo_guide1), null, null, null, cancel_str, onclick_cancel_disagree, onUidialogDismissListener, 2000);

		        Dialog Ddialog = mUiDialog.getDialog();
		        if (Ddialog != null) {
					Ddialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
						public boolean onKey(android.content.DialogInterface Ddialog, int keyCode, KeyEvent event) {
							// Back on key-down closes the dialog, and also the screen while
							// confirm is 0. Back and search are consumed, and other keys pass on.
							boolean bReturn = true;
							if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
								uiDialogDissMiss();
								if(StationConfig.GetStationUseConfirm(mContext) == 0)
									finish();
							} else if (keyCode != KeyEvent.KEYCODE_BACK && keyCode != KeyEvent.KEYCODE_SEARCH)
								bReturn = false;
							return bReturn;
						}
					});
				}
		        mUiDialog.show();
			}
		}
	};
	public DialogInterface.OnClickListener Donclick_cancel_privacy_disagree = new DialogInterface.OnClickListener() {
		@Override
				public void onClick(DialogInterface dialog, int which) {
			uiDialogDissMiss();
		}
	};

	/**
	 * Stores confirm state 2, which Donclick_privacy_agree later keeps instead of overwriting it
	 * with 1. It also clears the agreement notification.
	 */
	public DialogInterface.OnClickListener onclick_cancel_disagree = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			uiDialogDissMiss();
			StationConfig.SetStationUseConfirm(mContext, 2);
            StationUIControl.DelStateNotification(mContext, StationUIControl.STATE_NOTI_AGREE);
		}
	};

	/**
	 * setChecked(true) on an unchecked switch runs mAutoUpdateSwitchListener, which stores true
	 * and broadcasts SW_ALARM. The next lines store true again, redraw the period buttons and
	 * start AUTO_UPGRADE.
	 */
	public View.OnClickListener onclick_ok_sw_upgrade = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			uiDialogDissMiss();
			Switch auto_sw_upgrade_switch = (Switch) findViewById(R.id.button_auto);
			auto_sw_upgrade_switch.setChecked(true);
            StationConfig.SetAutoUpdateSet(mContext, true);
            draw_auto_sw_up_radio_ui(true);
        	StationBroadCast.startPkgService(mContext, StationService.AUTO_UPGRADE, null, null, 0);
		}
	};

	public View.OnClickListener onclick_cancel_sw_upgrade = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			uiDialogDissMiss();
		}
	};

	/**
	 * Dialog-button version of onclick_ok_sw_upgrade, with the same steps.
	 */
	public DialogInterface.OnClickListener Donclick_ok_sw_upgrade = new DialogInterface.OnClickListener() {
		@Override
				public void onClick(DialogInterface dialog, int which) {
			uiDialogDissMiss();
			Switch auto_sw_upgrade_switch = (Switch) findViewById(R.id.button_auto);
			auto_sw_upgrade_switch.setChecked(true);
            StationConfig.SetAutoUpdateSet(mContext, true);
            draw_auto_sw_up_radio_ui(true);
           	StationBroadCast.startPkgService(mContext, StationService.AUTO_UPGRADE, null, null,0);

		}
	};

	/**
	 * Unchecking a checked switch runs mAutoUpdateSwitchListener, which flips the stored flag,
	 * normally to false.
	 */
	public DialogInterface.OnClickListener Donclick_cancel_sw_upgrade = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
            Switch auto_sw_upgrade_switch = (Switch) findViewById(R.id.button_auto);
            auto_sw_upgrade_switch.setChecked(false);
            uiDialogDissMiss();
		}
	};

	/**
	 * Replaces the layout with the loading screen, so draw_is_loading_ui returns true until
	 * another layout is set or the wait view is hidden.
	 */
	private void draw_loading_ui() {
		setContentView(R.layout.skystation_theme_entry_loading_lay);
		LinearLayout wait_ly = (LinearLayout)findViewById(R.id.wait_ing_lay);
		wait_ly.setVisibility(View.VISIBLE);
	}

	/**
	 * Hides the wait view only if the current layout has one.
	 */
	private void draw_stop_loading_ui() {
		LinearLayout wait_ly = (LinearLayout)findViewById(R.id.wait_ing_lay);
		if(wait_ly != null)
			wait_ly.setVisibility(View.INVISIBLE);
	}

	/**
	 * Reuses a spinner that already exists by dismissing it and showing it again. The first call
	 * creates it.
	 */
	private void draw_loading_popUp() {
		if(mPD != null) {
			mPD.dismiss();
		} else {
			mPD = new ProgressDialog(mContext);
			mPD.setMessage(getString(R.string.str_d_wait));
			mPD.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		}
		mPD.show();
	}

	private void stop_loading_popUp() {
		if(mPD != null)
			mPD.dismiss();
	}

	/**
	 * True only when the loading layout is set and its wait view is visible. onStart uses this to
	 * decide whether to repeat the startup drawing.
	 */
	private boolean draw_is_loading_ui() {
		LinearLayout wait_ly = (LinearLayout)findViewById(R.id.wait_ing_lay);
		return wait_ly != null && wait_ly.getVisibility() == View.VISIBLE;
	}

	/**
	 * Requires mServerPkgInfo to be set and pkgSize to be a decimal number. Long.parseLong throws
	 * NumberFormatException otherwise.
	 */
	private void draw_dialog_sw_upgrade(){
		uiDialogDissMiss();
		mUiDialog = new stationUiDialog(mContext);
		String confirm_str = getString(R.string.str_btn_ok);
		String cancel_str = getString(R.string.str_btn_cancel);
        mUiDialog.makeColorMsgAlertDialog(null, getString(R.string.skt_easy_dialog_title), null, getString(R.string.skt_easy_sw_start1) +
        		APKFileControl.byteSizeToString(Long.parseLong(mServerPkgInfo.pkgSize)) + getString(R.string.skt_easy_sw_start2)
                           , null, confirm_str, DmOkSwUpgradeOnClickListener, cancel_str, DmCancelSwUpgradeClickListener);

		Dialog dialog = mUiDialog.getDialog();
		if (dialog != null) {
			dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				public boolean onKey(android.content.DialogInterface dialog,
						int keyCode, KeyEvent event) {
					boolean bReturn = true;
					if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
						uiDialogDissMiss();
					} else if (keyCode != KeyEvent.KEYCODE_BACK && keyCode != KeyEvent.KEYCODE_SEARCH)
						bReturn = false;
					return bReturn;
				}

			});
		}
		mUiDialog.show();
	}

	/**
	 * Second step of disagreeing. OK goes to Donclick_ok_privacy_disagree, and cancel only closes
	 * the dialog.
	 */
	private void draw_dialog_confirm_privacy_disagree() {
		uiDialogDissMiss();
		mUiDialog = new stationUiDialog(mContext);
		String confirm_str = getString(R.string.str_btn_ok);
		String cancel_str = getString(R.string.str_btn_cancel);
		mUiDialog.makeColorMsgAlertDialog(null, getString(R.string.str30_confirm_title_disagree), null,
				getString(R.string.str30_confirm_content_disagree), null, confirm_str, Donclick_ok_privacy_disagree,
				cancel_str, Donclick_cancel_privacy_disagree);

		Dialog dialog = mUiDialog.getDialog();
		if (dialog != null) {
			dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				public boolean onKey(android.content.DialogInterface dialog,
						int keyCode, KeyEvent event) {
					boolean bReturn = true;
					if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
						uiDialogDissMiss();
					} else if (keyCode != KeyEvent.KEYCODE_BACK && keyCode != KeyEvent.KEYCODE_SEARCH)
						bReturn = false;
					return bReturn;
				}

			});
		}
		mUiDialog.show();
	}

	/**
	 * The message is the carrier-specific confirmation text for the fixed carrier string and the
	 * billing text otherwise.
	 */
	private void draw_dialog_confirm_3g() {
		uiDialogDissMiss();
		mUiDialog = new stationUiDialog(mContext);
		String confirm_str = getString(R.string.str_btn_ok);
		String cancel_str = getString(R.string.str_btn_cancel);
		String desc;
		if(StationFeature.mCarrierInfo.equalsIgnoreCase("SKT-KOR")) {
	        desc = getString (R.string.skt_easy_3g_confirm);
	    } else {
	    	desc = getString (R.string.str_net_set_desc_billing);
	    }
        mUiDialog.makeColorMsgAlertDialog(null, getString(R.string.skt_easy_dialog_title), null, desc,
                          null, confirm_str, Dconfirm3GOnClick,
                          cancel_str, Dcancel3GOnClick);

		Dialog dialog = mUiDialog.getDialog();
		if (dialog != null) {
			dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				public boolean onKey(android.content.DialogInterface dialog,
						int keyCode, KeyEvent event) {
					boolean bReturn = true;
					// Back on key-down closes the dialog and goes back to Wi-Fi only on screen,
					// the same as cancel.
					if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
						uiDialogDissMiss();
			            RadioButton wifi_only_radio = (RadioButton) findViewById(R.id.button_net_set_wifi);
			            RadioButton net_all_radio = (RadioButton) findViewById(R.id.button_net_set_all);
			            wifi_only_radio.setChecked(true);
			            net_all_radio.setChecked(false);
					} else if (keyCode != KeyEvent.KEYCODE_BACK && keyCode != KeyEvent.KEYCODE_SEARCH)
						bReturn = false;
					return bReturn;
				}

			});
		}
		mUiDialog.show();
	}

	/**
	 * Command 405, started from onCreate. It replaces any running 405 thread, and no id is
	 * assigned.
	 */
	private void getMultiSdState(){
    	int ret = StationEnv.getPosCmdThread(mStationThreads, 405);
    	if(ret >= 0)
    		StationEnv.removeCmdThread(mStationThreads, ret, true);
		StationThreadInfo info = new StationThreadInfo(mContext, 405, mUIHandler);
        StationThread background = new StationThread(info);
		StationEnv.addCmdThread(mStationThreads, 0, background);
        background.start();
	}

	/**
	 * Save-path list dialog, preselected with the stored path. Taps only change mSavePath, and OK
	 * stores it.
	 */
	private void popButtonMenuMake()
	{
		uiDialogDissMiss();
		mUiDialog = new stationUiDialog(mContext);
		String ok_str = getString(R.string.str_btn_ok);
		String cancel_str = getString(R.string.str_btn_cancel);
		String itemstr = mContext.getResources().getString(R.string.str_new_menu_save_path);
		String itemstr1 = mContext.getResources().getString(R.string.str_external_memory1);
		String itemstr2 = mContext.getResources().getString(R.string.str_new_menu_save_path_sdcard);
		String[] items = { itemstr1, itemstr2 };
		mSavePath = StationConfig.GetAppSavePath(mContext);
        mUiDialog.makeListAlertDialog(itemstr, items, ok_str, DpopUpMenuButtonOkistener, cancel_str, DpopUpMenuButtonCancelistener, DpopUpMenuClickListenerRadio, mSavePath);

		Dialog dialog = mUiDialog.getDialog();
		if(dialog != null ) {

			dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				public boolean onKey(android.content.DialogInterface dialog,
						int keyCode, KeyEvent event) {
					boolean bReturn = true;
					if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
						uiDialogDissMiss();
					} else if (keyCode != KeyEvent.KEYCODE_BACK && keyCode != KeyEvent.KEYCODE_SEARCH)
						bReturn = false;
					return bReturn;
				}

			});
		}
		mUiDialog.show();

	}

	/**
	 * Media broadcasts carry a file: URI, so the filter needs that data scheme to match them.
	 */
	private void registerIntentReceivers() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		filter.addAction(Intent.ACTION_MEDIA_EJECT);
		filter.addDataScheme("file");	// media intents carry a file: URI, so the scheme is required
		registerReceiver(mApplicationsReceiver, filter);
	}

	/**
	 * Must be called only after registerIntentReceivers, because unregistering a receiver that is
	 * not registered throws.
	 */
	private void unregisterIntentReceivers() {
		unregisterReceiver(mApplicationsReceiver);
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
}
