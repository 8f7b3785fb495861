/*
 * Runs the download-and-install flow for one package named by the launching intent's "package"
 * extra. If the station terms are not yet agreed, a terms dialog comes first; otherwise getPackage
 * starts a StationThread with command 216. Its result comes back through mUIHandler, which stores
 * the package list in mAPKList, checks it, and usually asks for confirmation before
 * download_protocol starts the download. Progress is then read from the provider database: the
 * content observer calls procChangeDB, which redraws the bar and the download/install step labels
 * from that package's row. Most failure or cancel paths call deletePkg for mPackageName and then
 * finish(). At most one dialog lives in mUiDialog, and it is dismissed before it is replaced.
 */
package com.almero.app.apkmanager.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.almero.app.apkmanager.R;
import com.almero.app.apkmanager.StationConfig;
import com.almero.app.apkmanager.StationEnv;
import com.almero.app.apkmanager.StationFeature;
import com.almero.app.apkmanager.StationProtocolControl;
import com.almero.app.apkmanager.StationThread;
import com.almero.app.apkmanager.StationThreadInfo;
import com.almero.app.apkmanager.StationUIControl;
import com.almero.app.apkmanager.database.DBControl;
import com.almero.app.apkmanager.database.DBInfo;
import com.almero.app.apkmanager.database.DBProvider;
import com.almero.app.apkmanager.net.EasyUp;
import com.almero.app.apkmanager.net.WIFIControl;
import com.almero.app.apkmanager.protocol.protocolPkgInfo;
import com.almero.app.apkmanager.service.StationAgreementTask;
import com.almero.app.apkmanager.type.ProtocolType;
import com.almero.app.apkmanager.ui.stationUiDialog;
import com.almero.app.apkmanager.ui.uiUtil;

import java.util.ArrayList;
import java.util.List;

public class StationDownloadActivity extends Activity {

	private String 		TAG = "DownloadActivity";
	
	private Context mContext;
	private stationUiDialog mUiDialog;
	
	private String mPackageName;

	/**
	 * Package list returned by the command-216 thread. It stays null until that result arrives,
	 * getPackage clears it, and every reader uses only element 0.
	 */
	private List<protocolPkgInfo> mAPKList;
	private ProgressBar mUpgradeProgress;
	private TextView mTxtDescPercent;
	private TextView mTxtHeader;
	private TextView mTxtPercent;
	private TextView mTxtSize;

	// Thread collection
	private ArrayList<StationThread> mStationThreads;
	
	/**
	 * A single receiver instance is registered under four filters, so the one unregisterReceiver
	 * call in unregisterIntentReceivers removes all of them.
	 */
	private final BroadcastReceiver mApplicationsReceiver = new ApplicationsIntentReceiver();
	private final DBChangeObserver mObserver = new DBChangeObserver();
	/**
	 * Guards registerIntentReceivers, because onStart can run many times while the activity stays
	 * alive.
	 */
	private boolean mRegIntentReceiver = false;
	/**
	 * Becomes true once downprogressInfo has shown a progress value. onCreate and onNewIntent
	 * reset it. mUIHandler checks it to skip the confirm dialog, and onResume checks it to detect
	 * a download record that has vanished.
	 */
	private boolean mDownloadProgress = false;
	
	/**
	 * The Handler is built while the activity's fields are initialised, so it binds to the main
	 * looper and onChange can touch views directly.
	 */
	private class DBChangeObserver extends ContentObserver {
		public DBChangeObserver() {
			super(new Handler());
		}

		@Override
		public void onChange(boolean selfChange) {
				procChangeDB();
		}
	}
	
	private class ApplicationsIntentReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String action = intent.getAction();
			// On a connectivity change nothing happens while Wi-Fi is connected; the cleanup runs
			// only when Wi-Fi is down and EasyUp also reports no connection.
			if("android.net.conn.CONNECTIVITY_CHANGE".equals(action))
			{
				if(WIFIControl.IsConnect(mContext) == true)
				{		
				}
				else
				{
					if(EasyUp.is_connect(mContext) == false)
					{
						StationUIControl.ErrToastMsg(mContext, mUIHandler, -204, 3000, 1);
						// Selects every row flagged as a shortcut, so each such package is
						// deleted, not only mPackageName. This flag matches the is_shortcut = true
						// that downloadPackage sets.
						String szSelection = "_is_shortcut = \'1\'";
						Cursor cursor = DBControl.queryItemCursor(context, szSelection);
						if(cursor != null)
						{
							cursor.moveToFirst();
							boolean isEof = cursor.isAfterLast();
							while(isEof == false)
							{
								DBInfo dbinfo = DBControl.getDbInfoFromCursor(cursor);
								if(dbinfo == null)
								{
									// Stops at the first row that cannot be turned into a DBInfo;
									// rows after it are left in place.
									break;
								}
							
								// dbinfo already holds the row's values, so the cursor can advance
								// before deletePkg changes the table.
								cursor.moveToNext();
								StationProtocolControl.deletePkg(mContext, dbinfo.packageName, null);
								isEof = cursor.isAfterLast();
							}
							
							cursor.close();
						}
				
						finish();
					}
				}
			}
			else if("com.almero.app.apkmanager.receiver.AppExeResult".equals(action))
			{
				
				Bundle bundle = intent.getExtras();
				
				if(bundle != null)
				{
					String name = bundle.getString("name");
					// Bundle.getInt returns 0 when "result" is missing, and procPkgResultBroadcast
					// ignores a 0.
					int    result = bundle.getInt("result");

					if(name != null)
					{
						procPkgResultBroadcast(name, result);
					}
				}
			}
			else if("com.almero.app.apkmanager.receiver.stationthreadinfocmd".equals(action))
			{
				Bundle bundle = intent.getExtras();
				if(bundle != null)
				{
					int cmd = bundle.getInt("NAME");
					procCmdBroadcast(cmd, bundle);
				}
			}
		}
	}


	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// finish() does not end onCreate by itself, so onCreate returns right after this call.
		if(StationFeature.Feature_DownloadActivity == false)
		{
			finish();
			return;
		}
		
		mDownloadProgress = false;
		
		mContext = this;
		
		// Must exist before getPackage, which adds the worker thread to this list.
		mStationThreads = new ArrayList<StationThread>();
		setContentView(R.layout.skystation_shortcut_download);
		// initUI uses findViewById, so it has to run after setContentView.
		initUI();
		
		// The loading panel stays visible until the thread's result or a dialog replaces it.
		loadingUIStart();
		
		Bundle bundle =  getIntent().getExtras();
		if(bundle != null)
		{
			mPackageName = bundle.getString("package");
			
			if(mPackageName == null)
			{
				StationUIControl.ErrToastMsg(mContext, null, -601, 3000, 0);
				finish();
			}
			else
			{
				// A stored value of 0 leads to the terms dialog; startStationUseOnClick stores 1
				// and then carries on to getPackage.
				if(StationConfig.GetStationUseConfirm(mContext) == 0)
				{
					drawStationUseConfirm();
				}
				else
				{
					if(EasyUp.is_connect(mContext) == true)
					{
						getPackage();
					}
					else
					{
						// With no connection the pending record for this package is removed before
						// the activity closes.
						StationProtocolControl.deletePkg(mContext, mPackageName, null);
						finish();
						// finish() only schedules closing, so the toast can still use this
						// context.
						StationUIControl.ErrToastMsg(mContext, null, -205, 3000, 1);
					}
				}
			}
		}
		else
		{
			StationUIControl.ErrToastMsg(mContext, null, -601, 3000, 0);
			finish();
		}
	}

	@Override
	protected void onNewIntent (Intent intent) 
	{
		// A reused instance goes back to the loading state and drops any open dialog before it
		// handles the new request.
		loadingUIStart();
		
		mDownloadProgress = false;

		if(mUiDialog != null)
		{
			mUiDialog.dissmiss();
			mUiDialog = null;
		}
		
		Bundle bundle =  intent.getExtras();
		if(bundle != null)
		{
			mPackageName = bundle.getString("package");
			
			if(mPackageName == null)
			{
				StationUIControl.ErrToastMsg(mContext, null, -601, 3000, 0);
				finish();
				return;
			}
			else
			{
				if(StationConfig.GetStationUseConfirm(mContext) == 0)
				{
					drawStationUseConfirm();
					return;
				}
				else
				{
					if(EasyUp.is_connect(mContext) == true)
					{
						getPackage();
					}
					else
					{
					    //cancel download
						StationProtocolControl.deletePkg(mContext, mPackageName, null);
						finish();
						StationUIControl.ErrToastMsg(mContext, null, -205, 3000, 1);
					}
				}
			}
		}
		else
		{
		    // An intent with no extras reuses the mPackageName kept from the earlier request, so
		    // the same package is fetched again.
		    if(mPackageName == null)
		    {
		        StationUIControl.ErrToastMsg(mContext, null, -601, 3000, 0);
		        finish();
		        return;
		    }
		    else
		    {
		        if(StationConfig.GetStationUseConfirm(mContext) == 0)
		        {
		            drawStationUseConfirm();
		            return;
		        }
		        else
		        {
		            if(EasyUp.is_connect(mContext) == true)
		            {
		                getPackage();
		            }
		            else
		            {
		                //cancel download
		                StationProtocolControl.deletePkg(mContext, mPackageName, null);
		                finish();
		                StationUIControl.ErrToastMsg(mContext, null, -205, 3000, 1);
		            }
		        }
		    }
		}
		
		super.onNewIntent(intent);
	}
	
	private void initUI()
	{		
		
		Button cancelBtn = (Button)findViewById(R.id.button4);
		cancelBtn.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				// Cancel removes the pending record only when a package name was read; either way
				// the activity closes.
				if(mPackageName != null)
				{
						StationProtocolControl.deletePkg(mContext, mPackageName, null);
				}
				finish();
			}
		});
		
		mTxtHeader 				= (TextView)findViewById(R.id.appTitleTxt);
		mTxtPercent 			= (TextView)findViewById(R.id.percent_txt);
		mTxtSize 				= (TextView)findViewById(R.id.dnsize_txt);
		mUpgradeProgress 		= (ProgressBar)findViewById(R.id.upgrade_dn_progress);
		mTxtDescPercent 		 = (TextView)findViewById(R.id.desc_percent_txt);
	}
	
	//////////////
	// LoadingUI
	////////////
	
	private void loadingUIStop()
	{
		// Hides the loading panel and shows the progress text panel; loadingUIStart does the
		// reverse swap.
		LinearLayout layout = (LinearLayout)findViewById(R.id.loadingLayout);
		layout.setVisibility(View.GONE);
		
		LinearLayout progress_layout = (LinearLayout)findViewById(R.id.progressTextLayout);
		progress_layout.setVisibility(View.VISIBLE);
	}
	
	private void loadingUIStart()
	{
		LinearLayout layout = (LinearLayout)findViewById(R.id.loadingLayout);
		layout.setVisibility(View.VISIBLE);

		LinearLayout progress_layout = (LinearLayout)findViewById(R.id.progressTextLayout);
		progress_layout.setVisibility(View.GONE);
	}
	
	//////////////
	// drawPopup
	////////////

	private void drawShortCutDialog(boolean conState)
	{
		// The loading panel is hidden here, so the package info shown by drawUpdateProgress stays
		// visible behind the dialog.
		loadingUIStop();
		
		if(mUiDialog != null)
		{
			mUiDialog.dissmiss();
			mUiDialog = null;
		}
		
		String title = getString(R.string.str_shortcut_dialog_title);
		String desc = "";	
		
		// conState is the Wi-Fi state passed by mUIHandler. For example, with Wi-Fi off and
		// is_billing true, desc becomes the shortcut text + "<br>" + the 3G confirm text; with
		// Wi-Fi on it is only the shortcut text.
		if(conState == true)
		{
			desc = getString(R.string.str_shortcut_dialog_desc);
		}
		else
		{
			if(StationFeature.is_billing ==  false)
			{
				desc += getString(R.string.str_shortcut_dialog_desc);
				desc += "<br>";
			}
			else
			{	
				desc += getString(R.string.str_shortcut_dialog_desc);
				desc += "<br>";
				desc += getString(R.string.str_shortcut_3g_confirm);
			}
		}
		
			
		
		mUiDialog = new stationUiDialog(mContext);
		
		Drawable conIcon;
		// The default install icon is used until the package list arrives; after that, the first
		// package's icon replaces it.
		conIcon = mContext.getResources().getDrawable(R.drawable.sky_station_icon_install);
		if(mAPKList != null)
		{
			protocolPkgInfo pi = mAPKList.get(0);
			conIcon = pi.iCon;					
		}
		
		String yes_str 	= getString(R.string.str_ask_yes);
		String no_str 	= getString(R.string.str_ask_no);

		mUiDialog.makeColorMsgAlertDialog(null, title, null, desc, conIcon, 
					yes_str, startSelfUpdateOnClick, no_str, cancelSelfUpdateOnClick);
		
		Dialog dialog = mUiDialog.getDialog();
		
		if(dialog != null)
		{					
			// Back on key-down dismisses the dialog, deletes the pending record and closes. Back
			// on key-up and Search also return true and are consumed; every other key returns
			// false and keeps its usual handling.
			dialog.setOnKeyListener(new  DialogInterface.OnKeyListener() {
				
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) 
				{
					boolean ret = true;

					
					if(event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK)
					{
						if(mUiDialog != null)
						{
							mUiDialog.dissmiss();
							mUiDialog = null;
						}
						
						StationProtocolControl.deletePkg(mContext, mPackageName, null);
						finish();
					}
					else if(keyCode != KeyEvent.KEYCODE_BACK && keyCode != KeyEvent.KEYCODE_SEARCH)
					{
						ret = false;
					}
					
					return ret;
				}
			});
		}
		
		if(mUiDialog != null)
		{
			// Any exception from show() is ignored, so the activity stays open without a dialog.
			try {
				mUiDialog.show();
			}
			catch (Exception e) 
			{
				
			}
		}
	}
	
	// Handler for receiving thread status
	public Handler mUIHandler = new Handler() 
	{
		public void handleMessage(Message msg) 
		{
			// Finds the thread entry whose command matches msg.what; a message with no matching
			// entry is dropped without any UI change.
			StationThreadInfo info = StationEnv.getInfoCmdThread(mStationThreads, msg.what);
			
			if(info != null)
			{		
				switch(msg.what)
				{	
					// 216 is the command id that getPackage gives its StationThreadInfo.
					case 216:
					{
						int net_response = info.mOutInt3;
						int update_info = info.mOutInt1;


						
						// The network response is checked before the result code, so a -201 ends
						// the request whatever mOutInt1 holds.
						if(net_response == -201)
						{
							if(mUiDialog != null)
							{
								mUiDialog.dissmiss();
								mUiDialog = null;
							}
							StationUIControl.ErrToastMsg(mContext, mUIHandler, -201, 3000, 0);
							StationProtocolControl.deletePkg(mContext, mPackageName, null);
							loadingUIStop();
							finish();
						}
						else
						{
							if(update_info == 1000)
							{			
								mAPKList = info.mInOutAPKList;
								
								protocolPkgInfo pi = mAPKList.get(0);
								// checkDownloadable has already shown any toast, so a negative
								// code only needs cleanup and close here; the break still reaches
								// the thread removal below.
								int ret = checkDownloadable(pi);
								if(ret < 0)
								{
									StationProtocolControl.deletePkg(mContext, mPackageName, null);
									loadingUIStop();
									finish();
									break;
								}
								
								drawUpdateProgress();
								// If the database already has a progress row for this process,
								// procChangeDB sets mDownloadProgress, and the confirm dialog
								// below is skipped.
								procChangeDB();
								
								if(mDownloadProgress == false)
								{
									// The confirm dialog is shown only when EasyUp reports a
									// connection; otherwise the screen keeps the package info that
									// drawUpdateProgress drew, with no dialog.
									if(WIFIControl.IsConnect(mContext) == true)
									{
										if(EasyUp.is_connect(mContext) == true)
											drawShortCutDialog(true);					
									}
									else
									{
										if(EasyUp.is_connect(mContext) == true)
											drawShortCutDialog(false);
									}
								}
							}
							else if ((  update_info == 1001)  ||
									(	  update_info == 1002))
							{
								
								StationUIControl.ErrToastMsg(mContext, mUIHandler, -602, 3000, 0);
								StationProtocolControl.deletePkg(mContext, mPackageName, null);
								loadingUIStop();
								finish();
							}
							else
							{
								if(mUiDialog != null)
								{
									mUiDialog.dissmiss();
									mUiDialog = null;
								}
								
								StationUIControl.ErrToastMsg(mContext, mUIHandler, -604, 3000, 0);
								StationProtocolControl.deletePkg(mContext, mPackageName, null);
								loadingUIStop();
								finish();
							}
						}
					}
					break;
					default:
					break;
				}
				
				// The handled thread entry is removed on every path, including the ones that
				// called finish().
				StationEnv.removeCmdThread(mStationThreads, StationEnv.getPosCmdThread(mStationThreads, msg.what), true);
			}
		}
	};
	
	public DialogInterface.OnClickListener startSelfUpdateOnClick = new DialogInterface.OnClickListener() 
	{
		public void onClick(DialogInterface dialog, int whichButton) 
		{
			if(mUiDialog != null)
			{
				mUiDialog.dissmiss();
				mUiDialog = null;
			}
			// Closing the dialog first keeps mUiDialog empty while the download starts.
			downloadPackage();
		}
   };
   
   public DialogInterface.OnClickListener cancelSelfUpdateOnClick = new DialogInterface.OnClickListener() 
   {
		public void onClick(DialogInterface dialog, int whichButton) 
		{
			if(mUiDialog != null)
			{
				mUiDialog.dissmiss();
				mUiDialog = null;
			}
			
			// Unlike exitStationUseOnClick, declining the download also removes the pending
			// record.
			StationProtocolControl.deletePkg(mContext, mPackageName, null);
			finish();
		}
		
   };
   
   public DialogInterface.OnClickListener startStationUseOnClick = new DialogInterface.OnClickListener() 
   {	
		public void onClick(DialogInterface dialog, int which) 
		{
			if(mUiDialog != null)
			{
				mUiDialog.dissmiss();
				mUiDialog = null;
			}
			
			// Storing 1 keeps onCreate, onNewIntent and onStart from showing the terms dialog
			// again.
			StationConfig.SetStationUseConfirm(mContext, 1);
			StationUIControl.DelStateNotification(mContext, StationUIControl.STATE_NOTI_AGREE);
			if(EasyUp.is_connect(mContext) == true)
			{
				// The agreement task runs on its own, and getPackage does not wait for it.
				new StationAgreementTask(mContext).execute();
				getPackage();
			}
			else
			{
				StationProtocolControl.deletePkg(mContext, mPackageName, null);
				finish();			
				StationUIControl.ErrToastMsg(mContext, null, -205, 3000, 1);
			}
		}
	};
	
	public DialogInterface.OnClickListener exitStationUseOnClick = new DialogInterface.OnClickListener() 
	{
		public void onClick(DialogInterface dialog, int which) 
		{
			if(mUiDialog != null)
			{
				mUiDialog.dissmiss();
				mUiDialog = null;
			}
			
			// Leaving the terms dialog closes the activity without calling deletePkg.
			finish();
		}
	};
	
	
	private void drawUpdateProgress()
	{
		// Hides the loading panel, then fills the title and total size from the first package.
		loadingUIStop();
		
		if(mAPKList !=null)
		{
			protocolPkgInfo apkinfo  = mAPKList.get(0);

			if(apkinfo != null)
			{
				// pkgSize holds the size as a decimal string, which Long.parseLong requires.
				long pkg_size_long = Long.parseLong(apkinfo.pkgSize);
				String  szSize = uiUtil.convertSizeStr(pkg_size_long);
					
				mTxtSize.setText(szSize);
				mTxtHeader.setText(apkinfo.app_name);
			}
		}
	}
	
	private void getPackage()
	{
		// Clearing the list keeps a stale package from being shown if the handler reads mAPKList
		// before the new result arrives.
		if(mAPKList != null)
			mAPKList = null;

		StationThreadInfo sti = new StationThreadInfo(mContext, 216, mUIHandler);
		sti.mPackageName = mPackageName;
		
		StationThread 	st = new StationThread(sti);
		// The thread is added to mStationThreads before it starts, so mUIHandler can find its
		// entry by command id when the reply comes.
		StationEnv.addCmdThread(mStationThreads, 0, st); 
		
		st.start();
	}
	
	private void downloadPackage()
	{
		// Without a connection this shows a toast and returns, leaving the activity open so the
		// user can retry.
		if(EasyUp.is_connect(mContext) == false)
		{
			StationUIControl.ErrToastMsg(mContext, mUIHandler, -204, 3000, 1);
			return;
		}
		
		if(mAPKList != null)
		{
			protocolPkgInfo apkinfo = mAPKList.get(0);
			
			ProtocolType pt = new ProtocolType();
			pt.net_use = StationConfig.GetNetUse(mContext);
			pt.pkg = apkinfo;
			// Marks the download as a shortcut, which the connectivity receiver's _is_shortcut
			// selection relies on.
			pt.is_shortcut = true;
			
			StationProtocolControl.download_protocol(mContext, pt);			
			// Progress values arrive later through the content observer and procChangeDB; this
			// call only redraws name and total size.
			drawUpdateProgress();
		}
	}
	

	private int checkDownloadable(protocolPkgInfo pi)
	{
		// Returns the environment check code unchanged; the caller treats any negative value as a
		// failure.
		int ret = StationProtocolControl.check_download_env_install(mContext, pi.packageName, pi.pkgSize, pi.strUnZipsize);
		
		
		
		switch(ret)
		{
			case  -403:
			{
				StationUIControl.ErrToastMsg(mContext, null, -403, 3000, 0);
			}
			break;
			
			// -402 shows the same message as -403.
			case  -402:
			{
				StationUIControl.ErrToastMsg(mContext, null, -403, 3000, 0);
			}
			break;
			
			case  -206:
			{
				StationUIControl.ErrToastMsg(mContext, null, ret, 3000, 0);
			}
			break;
			
			case  -204:
			{
				StationUIControl.ErrToastMsg(mContext, null, -204, 3000, 1);
			}
			break;
			
			case  -104:
			{
				StationUIControl.ErrToastMsg(mContext, null, ret, 3000, 0);
			}
			// A code missing from these cases shows no toast, so a negative one closes the
			// activity silently.
			break;
		}
		
		return ret;
	}

    private void  drawStationUseConfirm()
    {
    	
    	
    	String titleStr = "";
    	String TmpStr = "";
    	String YesStr = "";
    	String NoStr = "";
    	String CustomMsg = ""; 
    	
    	// Any previous dialog is dismissed first, so mUiDialog is always null when the check below
    	// runs.
    	if(mUiDialog != null)
		{
			mUiDialog.dissmiss();
			mUiDialog = null;
		}
    	
    	titleStr = getString(R.string.str_service_term_title);
    	TmpStr = getString(R.string.str_new_personal_info_1);
    	TmpStr +="\n";
    	TmpStr += getString(R.string.str_new_personal_info_2);
    	TmpStr +="\n";
    	TmpStr += getString(R.string.str_new_personal_info_3);
    	TmpStr +="\n";
    	
    	if(mUiDialog == null )
    		mUiDialog = new  stationUiDialog(mContext);
    	
    	YesStr = getString(R.string.str_new_personal_info_yes);
    	NoStr = getString(R.string.str_new_personal_info_no);
    	
    	CustomMsg = getString(R.string.str_service_term_outline);
    	CustomMsg += " \n\n" + getString(R.string.str_service_term_total);
    	
    	// Agree goes to startStationUseOnClick and decline goes to exitStationUseOnClick.
    	mUiDialog.makedummyListAlertDialog(titleStr, CustomMsg, YesStr, startStationUseOnClick, NoStr, exitStationUseOnClick);
    	Dialog dialog = mUiDialog.getDialog();
    	
    	if(dialog != null)
		{					
			dialog.setOnKeyListener(new  DialogInterface.OnKeyListener() 
			{				
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) 
				{
					boolean ret = true;
					
					// Back on key-down always dismisses the dialog; it finishes only when the
					// terms are still not agreed. Otherwise it falls through and returns true, so
					// the key is consumed.
					if(event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK)
					{
						if(mUiDialog != null)
						{
							mUiDialog.dissmiss();
							mUiDialog = null;
						}
						
						if(StationConfig.GetStationUseConfirm(mContext) == 0)// 약관 동의가 되어 있지 않아면 Pause로 가지 않고 Exit함.
						{
							finish();
							return ret;
						}
					}
					
					if(keyCode != KeyEvent.KEYCODE_BACK && keyCode != KeyEvent.KEYCODE_SEARCH)
					{
						ret = false;
					}
					
					return ret;
				}
			});
		}
		mUiDialog.show();
    }

    public void DialogBtnFocusClear()
    {
    }
    
	/////////	
	// Event
	/////////

	@Override
	protected void onResume()
	{
		super.onResume();
		
		// Checks a download already under way. If mDownloadProgress is true but checkDB finds no
		// row for that name and versionCode, the record is deleted and the activity closes. If no
		// progress was seen yet, nothing happens.
		if(checkDB() == true && mDownloadProgress == true)
		{
			
		}
		else
		{
			if(mDownloadProgress == true)
			{
				StationProtocolControl.deletePkg(mContext, mPackageName, null);
				finish();
			}
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		
		DialogBtnFocusClear();

	}
	@Override
	protected void onRestart()
	{
		super.onRestart();
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		// Receivers and the observer are registered on each start; both register methods keep this
		// from creating duplicates.
		registerIntentReceivers();
		registerContentObservers();
		// Shows the terms dialog again when the user left without agreeing; drawStationUseConfirm
		// dismisses any dialog already open.
		if(StationConfig.GetStationUseConfirm(mContext) == 0)
			drawStationUseConfirm();
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		// Worker threads still listed are removed when the activity stops, so their results are no
		// longer tied to this screen.
		StationEnv.removeAllCmdThread(mStationThreads, true);
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Receivers and the observer are released here, not in onStop.
		unregisterIntentReceivers();
		unregisterContentObservers();
		
		if(mUiDialog != null)
		{
			mUiDialog.dissmiss();
			mUiDialog = null;
		}
	}

	public void onBackPressed()
	{
		super.onBackPressed();	
	}
	
	private void registerIntentReceivers() 
	{
		if(mRegIntentReceiver == false)
		{
			//PackageInstall
			IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
			filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
			filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
			filter.addDataScheme("package");
			registerReceiver(mApplicationsReceiver, filter);
			
			//Connectivity change
			IntentFilter wifi_filter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
			registerReceiver(mApplicationsReceiver, wifi_filter);
			
			//pkg result for install
			IntentFilter app_exe_result_filter = new IntentFilter("com.almero.app.apkmanager.receiver.AppExeResult");
			registerReceiver(mApplicationsReceiver, app_exe_result_filter);
			
			//for thread command
			IntentFilter station_thread_info_filter = new IntentFilter("com.almero.app.apkmanager.receiver.stationthreadinfocmd");
			registerReceiver(mApplicationsReceiver, station_thread_info_filter);
			
			mRegIntentReceiver = true;
		}
	}

	private void unregisterIntentReceivers() 
	{
		if(mRegIntentReceiver == true)
		{
			unregisterReceiver(mApplicationsReceiver);
			mRegIntentReceiver = false;
		}
	}
	
	private void registerContentObservers() 
	{
		ContentResolver resolver = getContentResolver();
		// Unregistering first leaves exactly one registration, even after repeated onStart calls.
		resolver.unregisterContentObserver(mObserver);
		// With notifyForDescendants set to true, changes under child URIs of CONTENT_URI also
		// reach onChange.
		resolver.registerContentObserver(DBProvider.CONTENT_URI, true, mObserver);
	}
	
	private void unregisterContentObservers() 
	{
		getContentResolver().unregisterContentObserver(mObserver);
	}
	
	private boolean checkDB()
	{
		// Returns true only when the list is loaded and the database has a row for the first
		// package's name and versionCode.
		boolean found = false;
		if(mAPKList != null)
		{
			protocolPkgInfo apkinfo = mAPKList.get(0);
			if(apkinfo != null)
			{
				DBInfo dbinfo = DBControl.GetPkgDBInfo(mContext, false, apkinfo.packageName, apkinfo.versionCode);
				if(dbinfo != null)
				{
					found = true;
				}
			}
		}

		return found;
	}
	
	private void procPkgResultBroadcast(String pkg_name, int err)
	{
		// These three error codes delete the pending record and toast that same code; result 1
		// closes without deleting; any other value is ignored.
		switch(err)
		{
			case  -402:
			case  -201:
			case  -102:
			{
				if(mPackageName != null)
				{
					StationProtocolControl.deletePkg(mContext, mPackageName, null);
				}
				StationUIControl.ErrToastMsg(mContext, null, err, 3000, 0);
				finish();
			}
			break;
			case  1:
				finish();
			break;
			
		}
	}
	
	private void procCmdBroadcast(int cmd, Bundle bundle)
	{
	}	

	private void procChangeDB()
	{
		// Does nothing until mAPKList is set, so observer callbacks that arrive before the thread
		// result are ignored.
		if(mAPKList != null)
		{
			protocolPkgInfo apkinfo = mAPKList.get(0);
			if(apkinfo != null)
			{
				DBInfo dbinfo = DBControl.GetPkgDBInfo(mContext, false, apkinfo.packageName, apkinfo.versionCode);
				if(dbinfo != null)
				{
					// Each state picks which step label is highlighted. For example, state 101 in
					// a row whose pid matches this process redraws the bar from currentbyte and
					// highlights the download step.
					switch(dbinfo.state)
					{
						case 100:
						{
							setStatusDownload();	
						}
						break;
						
						case 101:
						{
							// Only the process that owns the row updates progress or closes;
							// another pid changes only the step labels.
							if(android.os.Process.myPid() == dbinfo.pid)
							{
								drawUpdateProgress();
								downprogressInfo(dbinfo.currentbyte);	
							}
							setStatusDownload();
						}
						break;
						
						case 110:
						{
							if(android.os.Process.myPid() == dbinfo.pid)
							{
								drawUpdateProgress();
								downprogressInfo(dbinfo.currentbyte);	
							}
							setStatusInstall();
						}
						break;
						
						case 300:
						case 301:
						{
							if(android.os.Process.myPid() == dbinfo.pid)
							{
								drawUpdateProgress();
								downprogressInfo(dbinfo.currentbyte);	
							}
							setStatusInstall();
						}
						break;
						
						case 102:
						case 103:
						case 302:
						{
							// In these states the owning process removes the record, shows the
							// -601 message and closes.
							if(android.os.Process.myPid() == dbinfo.pid)
							{
								StationProtocolControl.deletePkg(mContext, mPackageName, null);
								
								StationUIControl.ErrToastMsg(mContext, null, -601, 3000, 0);
								finish();
							}
						}
						break;
						
						case 310:
						{
						    // State 310 closes the activity without a toast, after redrawing the
						    // package info and deleting the record.
						    if(android.os.Process.myPid() == dbinfo.pid)
                            {
                                drawUpdateProgress();
                                StationProtocolControl.deletePkg(mContext, mPackageName, null);
                                
                                finish();
                            }
						    
							setStatusInstall();
						}
						break;
					}	
				}
			}
		}
	}
	
	private void downprogressInfo(long size)
	{
		if(mAPKList != null)
		{
			// Setting the flag here tells onResume and mUIHandler that a download is running for
			// this screen.
			mDownloadProgress = true;
			long totalSize = Long.parseLong(mAPKList.get(0).pkgSize);
			// The same percent value drives both text labels and the progress bar.
			int nPercent = uiUtil.getPercent(size, totalSize);

			// This call passes sizes as strings, while drawUpdateProgress passes a long to
			// convertSizeStr.
			String curSize = uiUtil.convertSizeStr(Long.toString(size)) +
			" / " + uiUtil.convertSizeStr(Long.toString(totalSize));
			
			mTxtPercent.setText(Integer.toString(nPercent) + "%");
			mTxtDescPercent.setText(Integer.toString(nPercent) + "% " + getString(R.string.str_upgrade_progress_title));
			mTxtSize.setText(curSize);
			
			mUpgradeProgress.setProgress(nPercent);
		}
	}
	
	@Override
	public void finish()
	{
		super.finish();
		
		// Each close path goes through here, so the dialog is dismissed along with the activity.
		if(mUiDialog != null)
		{
			mUiDialog.dissmiss();
			mUiDialog = null;
		}
	}
	
	private void setStatusDownload()
	{
		TextView mDownTxt = (TextView)findViewById(R.id.download_txt);
		if(mDownTxt != null)
		{
			// Highlights the download step with white text and dims the install step to grey;
			// setStatusInstall applies the opposite styles.
			mDownTxt.setBackgroundResource(R.drawable.skystation_firmware_level_bg_01);
			mDownTxt.setTextColor(Color.parseColor("#ffffff"));
		}
		
		TextView mInstallTxt = (TextView)findViewById(R.id.install_txt);
		if(mInstallTxt != null)
		{
			mInstallTxt.setBackgroundResource(R.drawable.skystation_firmware_level_bg_02_sel);
			mInstallTxt.setTextColor(Color.parseColor("#ababab"));
		}
	}
	
	private void setStatusInstall()
	{
		// The null checks let this run on a layout without these labels.
		TextView mDownTxt = (TextView)findViewById(R.id.download_txt);
		if(mDownTxt != null)
		{
			mDownTxt.setBackgroundResource(R.drawable.skystation_firmware_level_bg_01_sel);
			mDownTxt.setTextColor(Color.parseColor("#ababab"));
		}
		
		TextView mInstallTxt = (TextView)findViewById(R.id.install_txt);
		if(mInstallTxt != null)
		{
			mInstallTxt.setBackgroundResource(R.drawable.skystation_firmware_level_bg_02);
			mInstallTxt.setTextColor(Color.parseColor("#ffffff"));
		}
	}
	
}
