/*
 * Shows the details of one app, either an installed package or an APK file depending on the list
 * type in the launching intent, and lets the user run, install, uninstall, delete or clear its
 * data. Package info is loaded first by getPackgeInfo, and initUI then builds the layout, buttons
 * and size figures from it. Long operations run on StationThread workers registered in
 * mStationThreads, and each worker reports back through mUIHandler with its command code. Dialogs
 * are held in mUiDialog so that each new dialog first closes the previous one, and a
 * PackageDataSizeTask fills the size labels off the UI thread.
 */
package com.almero.app.apkmanager.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.XmlResourceParser;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.almero.app.apkmanager.APKMainActivity;
import com.almero.app.apkmanager.ApkManager;
import com.almero.app.apkmanager.R;
import com.almero.app.apkmanager.StationEnv;
import com.almero.app.apkmanager.StationThread;
import com.almero.app.apkmanager.StationThreadInfo;
import com.almero.app.apkmanager.StationUIControl;
import com.almero.app.apkmanager.file.APKFileControl;
import com.almero.app.apkmanager.protocol.protocolPkgInfo;
import com.almero.app.apkmanager.sysmanager.sysServiceManager;
import com.almero.app.apkmanager.ui.stationUiDialog;
import com.almero.app.apkmanager.ui.uiUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The intent extras must hold PKG_NAME, LIST_TYPE and PKG_DIR; the list type picks which system
 * query, layout and menu are used.
 */
public class StationAppInfoActivity extends Activity{
	
	protected static final String TAG = "StationAppInfoActivity";
	private Context mContext;
	/**
	 * Workers started by this screen; the handler finds each finished worker here by its command
	 * code and then removes it.
	 */
	private ArrayList<StationThread> mStationThreads;
	
	private protocolPkgInfo proPkgInfo;
	private sysServiceManager sysM = null;
	/**
	 * Raised before each worker starts, so every worker from this screen gets a distinct id.
	 */
	private int mIncrementId = 0;
	private stationUiDialog mUiDialog;

	/* Command result lists */
	private List<protocolPkgInfo>	mFailList;
	private List<protocolPkgInfo>	mSuccessList;

	private String mPackageName;
	private String mPackageDir;
	/**
	 * 0 builds an empty options menu, and any value other than 100 or 103 loads no package info.
	 */
	private int mFromListType = 0; /* 100: installed package, 103: APK file */
	
	/* duplicate click */
	private boolean mIsChangingLocation = false;
	private boolean mIsClearingData = false; /* 임시 데이터 삭제 클릭시(연속 클릭시) 중복 방지 */
	/**
	 * Only the latest size task is kept, so that a replaced task can be cancelled.
	 */
	private PackageDataSizeTask mPackageDataTask = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;

		Intent intent = getIntent();

		Bundle bundle = intent.getExtras();

		mPackageDir = (String)bundle.get("PKG_DIR");
		
		// The worker list and sysM are created before getPackgeInfo runs because that method
		// returns early when sysM is null.
		mStationThreads = new ArrayList<StationThread>();
		sysM = new sysServiceManager(mContext);
		mFromListType = bundle.getInt("LIST_TYPE");

		mPackageName = (String)bundle.get("PKG_NAME");
		
		String pkgDir = (String)bundle.get("PKG_DIR");
		mIsChangingLocation = false;
		
		getPackgeInfo();

		initUI();
		
		LinearLayout helpLine = (LinearLayout)findViewById(R.id.helpLineButton);
		if(helpLine != null){
			helpLine.setVisibility(View.GONE);
		}
		
	}
	
	/**
	 * Fills proPkgInfo from sysM; when the lookup fails or returns null, it shows a toast, opens
	 * the main list with no transition and finishes this screen.
	 */
	private void getPackgeInfo(){
		if(sysM == null || mPackageName == null)
			return;
		
		try {
			// Type 100 looks up an installed package and type 103 reads an APK file, both keyed by
			// mPackageName.
			if(mFromListType == 100){
				proPkgInfo =  (protocolPkgInfo) sysM.getPackageInfo(mPackageName);
			}
			else if(mFromListType == 103){
				proPkgInfo =  (protocolPkgInfo) sysM.getPackageFileInfo(mPackageName);
			}
		} catch (PackageManager.NameNotFoundException e) {
			proPkgInfo = null;
		}
		// exception processing.
		if(proPkgInfo == null){
			StationUIControl.SendToastMsg(mContext, null, getString(R.string.str_market_delete_app), 3000, 0);
			
			Intent temp_intent = new Intent(this, APKMainActivity.class);
			startActivity(temp_intent);
			
			// 새로운 화면을 부드럽게 전환합니다.
			overridePendingTransition(0, 0);
			finish();
		}
	}
	
	private boolean isSystemApp = false;
	/**
	 * Does nothing when proPkgInfo is null, which is the case after getPackgeInfo has already
	 * started to finish the screen.
	 */
	public void initUI(){
		if(proPkgInfo != null)
		{
			// A source path under /system/ selects the system layout, which gets no delete button
			// listener.
			if(proPkgInfo.sOurceDir.contains("/system/")){
				setContentView(R.layout.skystation_theme_system_appinfo);
				isSystemApp = true;
			}else{
				// 0x64 is 100, so this app's own entry from the installed list is treated as a
				// system app too.
				if(mPackageName.equals("com.almero.app.apkmanager") && mFromListType == 0x64){
					setContentView(R.layout.skystation_theme_system_appinfo);
					isSystemApp = true;
				}else{
					setContentView(R.layout.skystation_theme_appinfo);
				}
				Button btndelete = (Button) findViewById(R.id.button3);
				if(btndelete != null){
					btndelete.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							unInstallOrDelete(mFromListType);
						}
					});
				}
			}
			
			// The manifest install location is read only for installed packages, because
			// createPackageContext needs an installed package.
			if(mFromListType == 100)
				getInstallLocation(proPkgInfo.packageName);
			
			// Data and total size only make sense for installed packages, so an APK file shows
			// only its file size.
			if(mFromListType == 100){
				TextView textView = (TextView)findViewById(R.id.textViewAppAppDatsize);
				textView.setVisibility(View.VISIBLE);
				textView = (TextView)findViewById(R.id.textViewAppTotsize);
				textView.setVisibility(View.VISIBLE);
			}else if(mFromListType == 103){
				TextView textView = (TextView)findViewById(R.id.textViewAppAppDatsize);
				textView.setVisibility(View.GONE);
				textView = (TextView)findViewById(R.id.textViewAppTotsize);
				textView.setVisibility(View.GONE);
			}
			
			TextView textview = (TextView)findViewById(R.id.textViewAppTitle);
			textview.setText(proPkgInfo.app_name);
			textview.setSelected(true); // 타이틀 텍스트 한줄 이상 넘어갈 때 두줄같이 처리하도록 하려면 필요
			
			textview = (TextView)findViewById(R.id.textViewAppVersion);
			String srtVersion = this.getString(R.string.str30_version)+" : ";
			srtVersion += proPkgInfo.versionName;
			
			textview.setText(srtVersion);
			
			ImageView imgIcon = (ImageView)findViewById(R.id.imageView1);
			imgIcon.setBackground(proPkgInfo.iCon);
			
			// Starts the background size calculation; the labels are filled when it finishes.
			setPkgTotalSize(mFromListType);
			
			// button event register
			Button btnRun= (Button)findViewById(R.id.button4);
			if( mFromListType == 100){
				String strBtn = this.getString(R.string.str_btn_execute);
				btnRun.setText(strBtn);	
			}
			else if( mFromListType == 103){
				String strBtn = this.getString(R.string.str_btn_install);
				btnRun.setText(strBtn);	
			}
			
			btnRun.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// While a data clear is running, run and install are refused with a wait
					// toast.
					if(mIsClearingData){
						StationUIControl.SendToastMsg(mContext,null,getString(R.string.str_d_wait), 3000, 0);
						return;
					}
					InstallOrExcute();
				}
			});
			
			((LinearLayout)findViewById(R.id.BtnLayout1)).setVisibility(View.GONE);
			((LinearLayout)findViewById(R.id.BtnLayout2)).setVisibility(View.GONE);
			
			// Makes the system call onPrepareOptionsMenu again so the menu reflects the new list
			// type and isSystemApp.
			invalidateOptionsMenu(); // menu redraw
		}
	}
	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Item ids 2, 3 and 8 are the ones added in onPrepareOptionsMenu.
		switch (item.getItemId()) {
		case 2:
			{
				if(mIsClearingData){
					StationUIControl.SendToastMsg(mContext,null,getString(R.string.str_d_wait), 3000, 0);
					break;
				}
				InstallOrExcute();
			}
			break;

		case 3:
			unInstallOrDelete(mFromListType);
			break;

		case 8:
			clearData(proPkgInfo.packageName);
			break;

		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		// The menu is rebuilt from scratch on every call so that items from an earlier list type
		// do not remain.
		menu.clear();
		
		if(mFromListType == 0) // menu hidden.
			return super.onPrepareOptionsMenu(menu);
		
		MenuItem item_1;
		// For installed packages, system apps get run and clear data but no delete item; other
		// apps also get delete.
		if(mFromListType == 100){
			if(this.isSystemApp){
				item_1= menu.add(0, 2, 0, R.string.str_btn_execute);
				item_1.setIcon(R.drawable.actionbar_icon_practice_w);
				item_1.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item_1.setEnabled(true);
			}else{
				item_1= menu.add(0, 2, 0, R.string.str_btn_execute);
				item_1.setIcon(R.drawable.actionbar_icon_practice_w);
				item_1.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item_1.setEnabled(true);
				item_1= menu.add(0, 3, 0, R.string.str_info_of_delete_btn);
				item_1.setIcon(R.drawable.ic_menu_delete);
				item_1.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item_1.setEnabled(true);
			}
				item_1= menu.add(0, 8, 0, R.string.str_btn_dataremove);
				item_1.setEnabled(true);
		}
		else if(mFromListType == 103){ 
			if(this.isSystemApp){
				item_1= menu.add(0, 2, 0, R.string.str_btn_install);
				item_1.setIcon(R.drawable.stationoptionmenu_install);
				item_1.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item_1.setEnabled(true);
				item_1= menu.add(0, 3, 0, R.string.str_info_of_delete_btn);
				item_1.setIcon(R.drawable.ic_menu_delete);
				item_1.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item_1.setEnabled(true);
			}else{
				item_1= menu.add(0, 2, 0, R.string.str_btn_install);
				item_1.setIcon(R.drawable.stationoptionmenu_install);
				item_1.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item_1.setEnabled(true);
				item_1= menu.add(0, 3, 0, R.string.str_info_of_delete_btn);
				item_1.setIcon(R.drawable.ic_menu_delete);
				item_1.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item_1.setEnabled(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	// UI Refresh 를 위한 UI Handler 함수 정의 
	public Handler mUIHandler = new Handler() 
	{
		@Override
		public void handleMessage(Message msg) {
			StationThreadInfo info = null;
			int arg1 = msg.arg1;
			ApkManager mg = (ApkManager)getApplication();
			int idx = 0;
			
			info = StationEnv.getInfoCmdThread(mStationThreads, msg.what, msg.arg2);
			if(info != null){
				switch(msg.what){
				// 303 is the install result from doInstall; the loading dialog is closed and a
				// toast reports the outcome.
				case 303:
					mFailList = info.mOutFailList;
					mSuccessList = info.mOutSuccessList;
					uiDialogDissMiss();
					if(info.mInOutAPKList != null){
						drawInstallListResult(info.mInOutAPKList.size());
					}
					break;
					
				// 302 is the uninstall result from doUninstall; the screen closes because the
				// package no longer exists.
				case 302:
					mFailList = info.mOutFailList;
					mSuccessList = info.mOutSuccessList;
					uiDialogDissMiss();
					if(info.mInOutAPKList != null){
						drawDeleteListResult(info.mInOutAPKList.size());
					}
					finish();
					break;
					
				// 301 is the APK file delete result from doDelete, and the screen closes
				// afterwards.
				case 301:
					mFailList = info.mOutFailList;
					mSuccessList = info.mOutSuccessList;
					if(info.mInOutAPKList != null){
						drawDeleteListResult(info.mInOutAPKList.size());
					}
					finish();
					break;
				// 306 and 307 reload the package info and redraw the screen, show a result toast,
				// clear mIsChangingLocation and tell the application that no package is being
				// worked on.
				case 306:
					if(info.mOutInt1 == 0){
						StationUIControl.ErrToastMsg(mContext, null, 9, 3000, 0);
						getPackgeInfo();
						initUI();
					}else{
						StationUIControl.ErrToastMsg(mContext, null, -601, 3000, 0);
						getPackgeInfo();
						initUI();
					}
					mIsChangingLocation = false;
					mg.setAppInfoWorkingPackage(null);
					uiDialogDissMiss();
					break;
				case 307:
					if(info.mOutInt1 == 0){
						StationUIControl.ErrToastMsg(mContext, null, 9, 3000, 0);
						getPackgeInfo();
						initUI();
					}else{
						StationUIControl.ErrToastMsg(mContext, null, -601, 3000, 0);
						getPackgeInfo();
						initUI();
					}
					mIsChangingLocation = false;
					mg.setAppInfoWorkingPackage(null);
					uiDialogDissMiss();
					break;
				// 308 is the clear data result from clearData; on success the sizes are
				// recalculated, and in both cases the guard is released so run, install and clear
				// data work again.
				case 308:
					if(info.mOutInt1 == 0){
						StationUIControl.ErrToastMsg(mContext,null,3, 3000, 0);
						setPkgTotalSize(mFromListType);
						mIsClearingData = false;
					}else{
						StationUIControl.ErrToastMsg(mContext,null,-506, 3000, 0);
						mIsClearingData = false;
					}
					break;
				}
				// delete thread
				idx = StationEnv.getPosCmdThread(mStationThreads, msg.what, msg.arg2);
				StationEnv.removeCmdThread(mStationThreads, idx, true);
			}
		};
		
	};
	
	/**
	 * Dismissing and nulling together means a second call does nothing.
	 */
	private void uiDialogDissMiss(){
		if(mUiDialog != null){
			mUiDialog.dissmiss();
			mUiDialog = null;
		}
	}
	
	/**
	 * Keeps mUiDialog in step when the dialog closes by other means, so a later uiDialogDissMiss
	 * does not act on a closed dialog.
	 */
	private DialogInterface.OnDismissListener onUidialogDismissListener = new DialogInterface.OnDismissListener() {
		
		@Override
		public void onDismiss(DialogInterface dialog) {
			if(mUiDialog != null){
				uiDialogDissMiss();
			}
		}
	};
	
	/**
	 * Type 100 launches the installed app and closes this screen when the launch returns a
	 * non-negative result. Type 103 starts an install worker and shows a loading dialog that the
	 * 303 result later closes.
	 */
	private void InstallOrExcute(){
		if(mFromListType == 100)
		{
			if(proPkgInfo != null && proPkgInfo.packageName != null ){
				int nResult = sysM.sysPackageStart(proPkgInfo.packageName);
				if(nResult < 0){
					StationUIControl.ErrToastMsg(mContext, null, 10, 3000, 0);
				}else
				{
					// the app was started: close this screen
					finish();
				}
				
			}
		}else if(mFromListType == 103){
			if(proPkgInfo != null && proPkgInfo.sOurceDir != null){
				List<protocolPkgInfo> work_apk_list = new ArrayList<protocolPkgInfo>();
				work_apk_list.add(proPkgInfo);
				doInstall(work_apk_list);
				
				uiDialogDissMiss();
				String appname;
				if(proPkgInfo.app_name != null)
					appname = proPkgInfo.app_name;
				else
					appname = proPkgInfo.packageName;
				
				mUiDialog  = new stationUiDialog(mContext);
				// The listener clears mUiDialog if the dialog is dismissed by some other path.
				mUiDialog.makeLoadingAlertDialog(null,
						getString(R.string.str_appstate_installing),
						null,
						appname, null, null, null, null, null, 
						onUidialogDismissListener, 0);
				Dialog dialog = mUiDialog.getDialog();
				if(dialog != null)
				{
					// Back and search presses are swallowed so the loading dialog stays up until
					// the install result arrives.
					dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
						
						@Override
						public boolean onKey(DialogInterface dialog , int keyCode, KeyEvent event){
							if(event.getAction() == KeyEvent.ACTION_DOWN){
								switch(keyCode){
								case KeyEvent.KEYCODE_SEARCH:
									return true;
								case KeyEvent.KEYCODE_BACK:
									return true;
								}
							}
							return false;
						}
					});
				}
				mUiDialog.show();
			}
		}
	}
	
	/**
	 * Repeated clicks while a clear is running do nothing; the flag is reset only by the 308
	 * message in mUIHandler.
	 */
	private void clearData(String pkgName){
		if(!mIsClearingData){
			mIsClearingData = true;
			List<protocolPkgInfo> work_apk_list = new ArrayList<protocolPkgInfo>();
			work_apk_list.add(proPkgInfo);

			StationThreadInfo info = new StationThreadInfo(mContext, 308, mUIHandler);
			mIncrementId++;
			info.id = mIncrementId;
			info.mInOutAPKList = work_apk_list;

			StationThread background = new StationThread(info);
			// The worker is registered before it starts so the handler can find it whenever the
			// result arrives.
			StationEnv.addCmdThread(mStationThreads, 0, background);

			background.start();
		}
	}
	
	public DialogInterface.OnClickListener cancelUseOnClick = new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				uiDialogDissMiss();
			}
	};
	
	/**
	 * Swallows back and search key presses on a dialog, so it can only be closed from code.
	 */
	public DialogInterface.OnKeyListener onBackKeyListener = new DialogInterface.OnKeyListener() {
		
		@Override
		public boolean onKey(DialogInterface dialog , int keyCode, KeyEvent event){
			if(event.getAction() == KeyEvent.ACTION_DOWN){
				switch(keyCode){
				case KeyEvent.KEYCODE_SEARCH:
					return true;
				case KeyEvent.KEYCODE_BACK:
					return true;
				}
			}
			return false;
		}
	};
	
	/**
	 * Confirmation for uninstalling an installed package: it marks a package removal on the
	 * application, starts the 302 worker and shows a deleting dialog that cannot be dismissed with
	 * the back key.
	 */
	public DialogInterface.OnClickListener okUseOnClick = new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int whichButton) {
			ApkManager mg = (ApkManager)getApplication();
			mg.setPKGRemoved(true);
			
			uiDialogDissMiss();

			List<protocolPkgInfo> work_apk_list = new ArrayList<protocolPkgInfo>();
			work_apk_list.add(proPkgInfo);
			doUninstall(work_apk_list);

			StationAppInfoActivity.this.overridePendingTransition(0, 0);
			mUiDialog = new stationUiDialog(mContext);
			mUiDialog.makeLoadingAlertDialog(null,
					getString(R.string.str_appstate_deletiing),
					null,
					proPkgInfo.app_name, null, null, null, null, null, 
					onUidialogDismissListener, onBackKeyListener,0);
			
			mUiDialog.show();
		}
	};
	
	/**
	 * Starts a 302 worker for the given list; a null list starts nothing.
	 */
	private void doUninstall(List<protocolPkgInfo> apk_list){
		
		
		if(apk_list != null)
		{
			StationThreadInfo info = new StationThreadInfo(mContext, 302, mUIHandler);
			mIncrementId++;
			info.id = mIncrementId;
			info.mInOutAPKList = apk_list;
			
			StationThread background = new StationThread(info);
			StationEnv.addCmdThread(mStationThreads, 0, background);

			background.start();
		}
	}
	
	/**
	 * Starts a 303 worker; its result is handled by case 303 in mUIHandler.
	 */
	private void doInstall(List<protocolPkgInfo> apk_list){
		if(apk_list != null)
		{
			StationThreadInfo info = new StationThreadInfo(mContext, 303, mUIHandler);
			mIncrementId++;
			info.id = mIncrementId;
			info.mInOutAPKList = apk_list;
			
			StationThread background = new StationThread(info);
			StationEnv.addCmdThread(mStationThreads, 0, background);
			background.start();
		}
	}
	
	/**
	 * Confirmation for deleting an APK file: it marks a package removal on the application and
	 * starts the 301 worker without a progress dialog.
	 */
	public DialogInterface.OnClickListener onclick_delete_ok = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int whichButton) {
			ApkManager mg = (ApkManager)getApplication();
			mg.setPKGRemoved(true);

			uiDialogDissMiss();

			List<protocolPkgInfo> work_apk_list = new ArrayList<protocolPkgInfo>();
			work_apk_list.add(proPkgInfo);

			// delete here
			doDelete(work_apk_list);
		}

	};

	public View.OnClickListener onclick_delete_cancel = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			uiDialogDissMiss();
		}

	};
	
	/**
	 * A 301 worker is started only when none is registered yet, so a double confirm cannot run two
	 * deletes at once.
	 */
	private void doDelete(List<protocolPkgInfo> apk_list){
		int ret = StationEnv.getPosCmdThread(mStationThreads, 301);
		if(ret < 0)
		{
			StationThreadInfo info = new StationThreadInfo(mContext, 301, mUIHandler);
			mIncrementId++;
			info.id = mIncrementId;
			info.mInOutAPKList = apk_list;
			
			StationThread background = new StationThread(info);
			StationEnv.addCmdThread(mStationThreads, 0, background);

			background.start();
		}
		// no working message.
	}
	
	/**
	 * Builds a yes/no confirmation whose message is the app name, or the package name when it has
	 * none, followed by the question string. Yes leads to uninstall for type 100 and to file
	 * delete for type 103.
	 */
	private void unInstallOrDelete(int type){
		if(type == 100)
		{
			uiDialogDissMiss();
			
			String appname;
			if(proPkgInfo.app_name != null)
				appname = proPkgInfo.app_name;
			else
				appname = proPkgInfo.packageName;
			
			String yes_str = getString(R.string.str_ask_yes);
			String no_str = getString(R.string.str_ask_no);
			
			mUiDialog = new stationUiDialog(mContext);
			
			String msg = appname;
			msg += getString(R.string.str_delete_question);
			
			mUiDialog.makeAlertDialog(null, 
					getString(R.string.str_btn_delete), null, 
					msg, proPkgInfo.iCon, 
					yes_str, this.okUseOnClick, 
					no_str, this.cancelUseOnClick);
			
			mUiDialog.show();
		}else if(type == 103)
		{
			uiDialogDissMiss();
			String appname;
			if(proPkgInfo.app_name != null)
				appname = proPkgInfo.app_name;
			else
				appname = proPkgInfo.packageName;
			
			String yes_str = getString(R.string.str_ask_yes);
			String no_str = getString(R.string.str_ask_no);
			
			mUiDialog = new stationUiDialog(mContext);
			
			String msg = appname;
			msg += getString(R.string.str_delete_question);
			
			mUiDialog.makeAlertDialog(null, 
					getString(R.string.str_btn_delete), null, 
					msg, proPkgInfo.iCon, 
					yes_str, onclick_delete_ok, 
					no_str, this.cancelUseOnClick);
			
			
			mUiDialog.show();	
		}
	}

	@Override
	protected void onDestroy(){
		super.onDestroy();
		
		sysM = null;
		proPkgInfo =null;
		mUIHandler = null;
		mStationThreads = null;
		mFailList = null;
		mSuccessList = null;

		if(mPackageDataTask != null){
			mPackageDataTask.cancel(true);
			mPackageDataTask = null;
		}
	}
	
	@Override
	protected void onPause(){
		super.onPause();
	}
	
	@Override
	protected void onResume(){
		super.onResume();
	}
	
	@Override
	protected void onNewIntent(Intent intent){
		super.onNewIntent(intent);
		
		setIntent(intent);

		Bundle bundle = intent.getExtras();
		mPackageDir =  bundle.getString("PKG_DIR");
		mFromListType = bundle.getInt("LIST_TYPE");
		mPackageName = (String)bundle.get("PKG_NAME");
		
		getPackgeInfo();
		initUI();
		
		LinearLayout helpLine = (LinearLayout)findViewById(R.id.helpLineButton);
		if(helpLine != null){
			helpLine.setVisibility(View.GONE);
		}
		
		return;
	}
	
	@Override
	public void finish(){
		super.finish();
		overridePendingTransition(0, 0);
	}
	
	/**
	 * A failure takes precedence over a success; when both lists are empty, no toast is shown.
	 */
	private void drawInstallListResult(int total_num){
		if(this.mFailList.size() > 0){
			protocolPkgInfo info = mFailList.get(0);
			StationUIControl.ErrToastMsg(mContext, null, -601, 3000, 0);
		}else if(this.mSuccessList.size() > 0)
		{
			protocolPkgInfo info = mSuccessList.get(0);
			StationUIControl.ErrToastMsg(mContext, null, 9, 3000, 0);
		}
	}
	
	/**
	 * Sums file sizes under path with a stack instead of recursion. For example, a.txt of 100
	 * bytes plus sub/b.txt of 50 bytes gives 150. A missing path gives 0, and so does any
	 * directory that cannot be listed, even after other sizes have been added.
	 */
	private long dirSize(String path) {
		long result = 0;
		if(path == null) return result;

		File dir = new File(path);

		if(dir.exists() == false) { 
			return result;
		}

		Stack<File> dirlist = new Stack<File>(); 
		dirlist.clear(); 
		dirlist.push(dir); 

		while(!dirlist.isEmpty()) {   
			File dirCurrent = dirlist.pop();    
			File[] fileList = dirCurrent.listFiles();  

			if(fileList == null) return 0;
			for(int i = 0; i<fileList.length; i++) {
				if(fileList[i].isDirectory()) {
					dirlist.push(fileList[i]);
				} else { 
					result += fileList[i].length();
				}
			} 
		}
		return result; 
	} 
	
	/**
	 * Shows nothing unless both lists are set; a single failure shows the failure toast.
	 */
	private void drawDeleteListResult(int total_num){
		if(mSuccessList == null || mFailList == null) return;
		if(mFailList.size() > 0){
			StationUIControl.ErrToastMsg(mContext, null, -506, 3000, 0);
		}else{
			StationUIControl.ErrToastMsg(mContext, null, 3, 3000, 0);
		}
	}
	
	@Override
	protected void onStop(){
		// The dialog is closed when the screen leaves view so it does not outlive the window.
		uiDialogDissMiss();
		super.onStop();
	}

	/**
	 * Any running task is cancelled first so that a stale result cannot overwrite newer labels.
	 */
	private void setPkgTotalSize(int nListType)
	{
		if(mPackageDataTask != null){
			mPackageDataTask.cancel(true);
		}
		mPackageDataTask = new PackageDataSizeTask();
		mPackageDataTask.execute(nListType);
	}
	
	private class PackageDataSizeTask extends AsyncTask<Integer,Void,Boolean>{
		int task_ListType = 0;
		String task_appSize = null;
		String task_dataSize = null;
		String task_totalSize = null;
		protocolPkgInfo task_pkgInfo = null;
		sysServiceManager task_sysM = null;
		
		@Override
		protected void onPreExecute(){
			task_pkgInfo = proPkgInfo;
			task_sysM = sysM;
			
		}
		
		@Override
		protected void onPostExecute(Boolean result){
			TextView appProgramTextView = (TextView) findViewById(R.id.textViewAppAppsize);
			String str_app = mContext.getResources().getString(R.string.str_info_of_appsize);
			appProgramTextView.setText(str_app + " : " + task_appSize);
			
			TextView appDataTextview = (TextView) findViewById(R.id.textViewAppAppDatsize);
			TextView apptotTextView = (TextView) findViewById(R.id.textViewAppTotsize);
			if(result){
				appDataTextview.setText(getString(R.string.str_info_of_appdata) + " : " + task_dataSize);
				apptotTextView.setText(getString(R.string.str_info_of_apptotal) + " : " + task_totalSize);
			}
			
			if(task_ListType == 100){
				appDataTextview.setVisibility(View.VISIBLE);
				apptotTextView.setVisibility(View.VISIBLE);
				
			}else if(task_ListType == 103){
				appDataTextview.setVisibility(View.GONE);
				apptotTextView.setVisibility(View.GONE);
			}
			
		}

		@Override
		protected Boolean doInBackground(Integer... params) {
			if(task_pkgInfo == null){
				return false;
			}
			int nPKGsize = 0;
			task_ListType = params[0];
			long fileSize = 0;

			APKFileControl apkfile = new APKFileControl();
			boolean open_flag = apkfile.open_apk(task_pkgInfo.sOurceDir);
			if(open_flag){
				fileSize = apkfile.get_size();
			}
			apkfile.close_apk();
			// Integer division by 1,048,576; for example, 2,097,152 bytes gives 2.
			nPKGsize = (int) (fileSize  / (1024 * 1024));
			task_pkgInfo.pkgSize = Long.toString(fileSize);

			task_appSize = uiUtil.convertSizeStr(fileSize);

			String s = "/data/data/" + task_pkgInfo.packageName;
			String data_size;
			try {
				data_size = task_sysM.getPackageDataSizeBack("/data/data/" + task_pkgInfo.packageName);
				if(data_size == null){
					data_size = "0";
				}
			} catch (IOException e){
				return false;
			} catch (InterruptedException e) {
				return false;
			}
			task_dataSize = uiUtil.convertSizeStr(data_size);
			long totalSize = fileSize + Long.parseLong(data_size);
			task_totalSize = uiUtil.convertSizeStr(totalSize);
			
			return true;
		}
		
	}

	/**
	 * Returns -1 when the package context, its assets or the manifest parser cannot be obtained,
	 * or when parsing fails. Otherwise it returns 0, 1 or 2 from installLocation on the manifest
	 * tag, and 3 when the attribute is absent or out of range.
	 */
	private int getInstallLocation(String pkgName)
	{
		// installLocation : 0 = auto, 1 = internal only, 2 = prefer external; 3 when not declared
		int nInstall = -1;
		int nResult = 3;
		AssetManager am;
		try {
			am = createPackageContext(pkgName, 0).getAssets();
			if(am == null)
				return nInstall;
		} catch (PackageManager.NameNotFoundException e) {
			return nInstall;
		}

		XmlResourceParser xml;
		try 
		{
			xml = am.openXmlResourceParser("AndroidManifest.xml");
		} 
		catch (IOException e1) 
		{
			return nInstall;
		}
		int eventType = 0;
		try 
		{
			eventType = xml.getEventType();
		} 
		catch (XmlPullParserException e1) 
		{
			xml.close();
			return nInstall;
		}

		// Only the first start tags matter. The manifest tag is read and parsing continues, and
		// the next start tag ends the scan with the result.
		while(eventType != XmlPullParser.END_DOCUMENT)
		{
			switch(eventType)
			{
			case XmlPullParser.START_TAG:
				String tagName = xml.getName();
				
				if(tagName.matches("manifest"))
				{
					for(int i = 0; i < xml.getAttributeCount(); i++)
					{
						if(xml.getAttributeName(i).matches("installLocation"))
						{
							// A value that is not a number keeps the default 1, so it counts as
							// internal only.
							int ap = 1;
							try
							{
							ap = Integer.parseInt(xml.getAttributeValue(i));
							}
							catch(NumberFormatException nfe)
							{
								
							}
							
							switch(ap)
							{
							case 0:
								nResult = 0;
								break;
							case 1:
								nResult = 1;
								break;
							case 2:
								nResult = 2;
								break;
							}
							break;
						}
					}
					
					// This break leaves the switch, not the loop, so the next token is read.
					break;
				}
				
				// first start tag other than <manifest>: stop parsing
				xml.close();
				return nResult;
			}
			
			try 
			{
				// nextToken also returns comments and whitespace, which fall through the switch
				// and are skipped.
				eventType = xml.nextToken();
			}
			catch(XmlPullParserException e)
			{
				xml.close();
				return nInstall;
			} 
			catch (IOException e)
			{
				xml.close();
				return nInstall;
			}
		}
		
		xml.close();
		return nResult;
	}
}
