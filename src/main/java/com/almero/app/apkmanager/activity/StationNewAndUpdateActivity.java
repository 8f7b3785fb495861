/*
 * Shows a pageable list of new and updatable packages and lets the user download, cancel or
 * reinstall them one at a time or all at once. Work runs on StationThread objects keyed by a
 * command code (208 list page, 202 icons, 203 download list, 206 cancel all); each thread gets
 * mUIHandler, whose handleMessage uses msg.what as that code to find the matching
 * StationThreadInfo in mStationThreads and then drops the entry. Rows in the adapter are rebuilt
 * from mAPKList in the same order, so a list position indexes both. A debounced ContentObserver on
 * DBProvider.CONTENT_URI runs proc_change_db_task to copy per-package progress and state into the
 * rows and to switch the single options-menu action between download-all and cancel-all. One
 * BroadcastReceiver handles package, connectivity and app broadcasts while the activity is
 * started.
 */
package com.almero.app.apkmanager.activity;

import android.app.Dialog;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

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
import com.almero.app.apkmanager.database.DBProvider;
import com.almero.app.apkmanager.file.APKFileControl;
import com.almero.app.apkmanager.net.EasyUp;
import com.almero.app.apkmanager.net.WIFIControl;
import com.almero.app.apkmanager.protocol.protocolPkgInfo;
import com.almero.app.apkmanager.type.ProtocolType;
import com.almero.app.apkmanager.ui.StationNewandUpListAdapter;
import com.almero.app.apkmanager.ui.StationOnClickListener;
import com.almero.app.apkmanager.ui.StationuiMainListItem;
import com.almero.app.apkmanager.ui.StationuiMainListView;
import com.almero.app.apkmanager.ui.stationUiDialog;
import com.almero.app.apkmanager.ui.uiUtil;
import com.almero.app.apkmanager.util.RecycleUtils;
import com.almero.app.apkmanager.util.sCarrierInfo;
import com.almero.app.apkmanager.service.StationService;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements OnScrollListener only so that a touch scroll can request the next page of the list.
 */
public class StationNewAndUpdateActivity extends ListActivity implements AbsListView.OnScrollListener {
	protected static final String TAG = "StationNewAndUpdateActivity";
	
	/**
	 * Grows page by page as 208 results arrive; every row in the adapter at position i comes from
	 * element i, so code indexes this list with adapter positions and the reverse.
	 */
	protected List<protocolPkgInfo> mAPKList;
	
	private Context             mContext;
	/**
	 * Running command threads; StationEnv.getPosCmdThread returns a negative value when no thread
	 * for a code is present, and every starter checks that first so at most one thread per code is
	 * started from here.
	 */
	private ArrayList<StationThread> mStationThreads;

	/**
	 * The one dialog slot; each draw method reuses or replaces it, and uiDialogDissMiss dismisses
	 * it and sets it back to null.
	 */
	private stationUiDialog          	mUiDialog;
	
	private final BroadcastReceiver mApplicationsReceiver = new ApplicationsIntentReceiver();
	private final DBChangeObserver 	mObserver = new DBChangeObserver();
	
	/**
	 * Count of packages received so far, passed as the offset of the next page request.
	 */
	protected int	mReadCount = 0;
	/**
	 * Total the server reported; paging continues only while mReadCount is below it, and a page
	 * with a null list sets it equal to mReadCount so no more pages are asked for.
	 */
	protected int	mTotalCount = 0;
	protected String SearchStr = null;
	/**
	 * Chooses between download-all and cancel-all when the all action is pressed; set after a
	 * download starts and cleared after a cancel-all or when proc_change_db_task finds no row
	 * busy.
	 */
	private boolean bWholedownload         = false;
	private boolean bCurrentDownIng         = false;
	/**
	 * Guard flags so register and unregister each run only once per pairing, even though onStart
	 * calls the register methods on every start.
	 */
	private boolean mRegIntentReceiver = false;
	private boolean mRegDBReceiver = false;
	private StationuiMainListView ui_main_list_view = null;  // UI 뷰소스 관리 데이터

	//   옵션메뉴관련 	Start
	private int mCurrnetType = 0;
	/**
	 * 202 is the normal list, where a tap starts or cancels a download; 2011 is a check mode,
	 * where a tap toggles the row check and the all action queues only the checked rows.
	 */
	private int mListType = 202;
	//   옵션메뉴관련 	End
	private int mMenuSelectPos = 0;
	private Menu mMenu;
	final  int MAX_TITLE_WIDTH                    = 260;
	final  int DEFAULT_TITLE_WIDTH                = 154;	
	
	boolean bAppInfo             = false;
	private boolean mAlertNotiEnable = false;	
	
	/**
	 * Used by the blocking dialog in drawStationUnablestate: closes the dialog and leaves the
	 * activity.
	 */
	public DialogInterface.OnClickListener okExitOnClick = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
			uiDialogDissMiss();
			finish();
		}
	};
	
	/**
	 * If the box in the alert dialog is ticked, the choice is saved so drawAppDownAlertDialog will
	 * not show the dialog again.
	 */
	public DialogInterface.OnClickListener okOnClick = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
			if (mUiDialog.getNewAppDialogImageCheckEnable() == true) {
				StationConfig.setAppAlertMsgDisable(mContext, true);
			}
			uiDialogDissMiss();
		}
	};
	public DialogInterface.OnClickListener cancelOnClick = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
			uiDialogDissMiss();
		}
	};
	
	/**
	 * Flips the local flag on each tap and pushes it to the dialog, so okOnClick can later read
	 * the box state from the dialog.
	 */
	public View.OnClickListener mEnableOnClick = new View.OnClickListener() {
		public void onClick(View v) {
			if (mUiDialog != null) {
				if (mAlertNotiEnable == false) {
					mAlertNotiEnable = true;
				} else {
					mAlertNotiEnable = false;
				}
				mUiDialog.setNewAppDialogImageCheckEnable(mAlertNotiEnable);
			}
		}
	};
	/**
	 * Saves consent as 1 so onCreate and onStart skip this dialog next time, then starts the first
	 * load from mReadCount (0 on a fresh start), or toasts -205 and hides the loading view when
	 * EasyUp reports no link.
	 */
	public DialogInterface.OnClickListener okUseOnClick = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
			StationConfig.SetStationUseConfirm(mContext, 1);
			StationUIControl.DelStateNotification(mContext, StationUIControl.STATE_NOTI_AGREE);
			uiDialogDissMiss();
			if (EasyUp.is_connect(mContext) == true) {
				StationBroadCast.startPkgService(mContext, StationService.STATUS, null, null, 0);
				getNewAndUpdateList(mReadCount, null);
			} else {	
				StationUIControl.ErrToastMsg(mContext, null, -205, 3000, 1);
				loadingUIStop();
			}
		}
	};
	public DialogInterface.OnClickListener exitUseOnClick = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
			uiDialogDissMiss();
			finish();
		}
	};
	
	/**
	 * Marks the dialog title selected once it is on screen.
	 */
	private DialogInterface.OnShowListener onUidialogShowListener = new DialogInterface.OnShowListener()
	{
         public void onShow(DialogInterface dialog) {
        	if(mUiDialog != null) {
        		mUiDialog.setTitleSelected(true);
        	}
         }
    };
    
    /**
     * Menu states: 100 shows no action, 101 shows download-all, 102 shows cancel-all.
     */
    final int GUI_STATE_IS_SHOW_INIT = 100;
    final int GUI_STATE_IS_SHOW_ALL_BUTTON = 101;		// Install
    final int GUI_STATE_IS_SHOW_ALL_CANCEL_BUTTON = 102;
    int  action_menustate = GUI_STATE_IS_SHOW_ALL_BUTTON;
    boolean bswitch = true;
   
	/**
	 * Handler for the on-screen all button, bound only when helpLineCtrl(true) runs; it does the
	 * same work as downAllOrCancleAll and also relabels the pressed button.
	 */
	public View.OnClickListener allSelectOnClick = new View.OnClickListener() {
		public void onClick(View v) {
			int nWifiOnlyDownCount = 0;
			// Starts as null, so the first concatenation yields text that begins with "null"; the
			// prefix is cut off before the toast.
			String strUnDownItem = null;
			List<protocolPkgInfo> work_apk_list = new ArrayList<protocolPkgInfo>();
			StationNewandUpListAdapter mainListAdapter = (StationNewandUpListAdapter) getListAdapter();
			// In check mode only checked rows that pass the size check are queued; checked rows
			// that fail it are named in a toast.
			if (mListType == 2011) {
				if (mAPKList == null || mAPKList.size() == 0 || mainListAdapter == null) {
					return;
				} 
				int count = mainListAdapter.getCount();
				for (int i = 0; i < count; i++) {
					StationuiMainListItem item = mainListAdapter.getItem(i);
					// Passing false makes downEnable3gdata only test the size limit, without
					// showing its dialog.
					if (downEnable3gdata(item,false) == true) {
						if (item.getCheck() == true) {
							protocolPkgInfo apkinfo = mAPKList.get(i);
							work_apk_list.add(apkinfo);						
						}
					} else {
						if (item.getCheck() == true) {
							strUnDownItem = strUnDownItem + item.getName() + " ";
							nWifiOnlyDownCount++;
						}
					}
				}
				if (nWifiOnlyDownCount > 0) {
					if (strUnDownItem != null) {
						// drop the leading "null" left by appending to a null string
						int index = strUnDownItem.indexOf("null");
						strUnDownItem = strUnDownItem.substring(index + 4) + mContext.getString(R.string.str_d_wifi_not_connect);
					}
					StationUIControl.ErrToastMsg(mContext, null, strUnDownItem, 3000,0);
					// When every row was blocked there is nothing to queue, so the menu is reset
					// to download-all and the method returns; count here is all rows, not just
					// checked ones.
					if (count == nWifiOnlyDownCount) {
						actionBarSetting(GUI_STATE_IS_SHOW_ALL_BUTTON, getString(R.string.str_btn_allapp), null);
						return;
					}
				}
				
				// Leaves check mode first, so the list is rebuilt as a normal list and the labels
				// show cancel-all only when something was queued.
				backToMainListGui(work_apk_list.size());
				// downloadList fails when WiFi is off and the net-use setting is 0, or when a 203
				// thread is already present.
				if (downloadList(work_apk_list) == false) {
					StationUIControl.ErrToastMsg(mContext, null, -514,3000,0);
				}
			} else {			
				if (mAPKList != null) {
					if (bWholedownload == false) {
						if (mAPKList == null || mAPKList.size() == 0)
							return;
						nWifiOnlyDownCount = 0;
					    int count = mainListAdapter.getCount();
					    for (int i = 0; i < count; i++) {
					    	StationuiMainListItem item = mainListAdapter.getItem(i);
					    	if (downEnable3gdata(item,false) == true) {
					    		// Every row that passes the size check is queued here, whether
					    		// checked or not.
					    		protocolPkgInfo apkinfo = mAPKList.get(i);
								work_apk_list.add(apkinfo);		
					    	} else {
								strUnDownItem = strUnDownItem + item.getName() + " ";					    		
					    		nWifiOnlyDownCount++;
					    	}
					    }
					    if (nWifiOnlyDownCount > 0) {
					    	if (strUnDownItem != null) {
					    		// drop the leading "null" left by appending to a null string
					    		int index = strUnDownItem.indexOf("null");
								strUnDownItem = strUnDownItem.substring(index + 4) + mContext.getString(R.string.str_d_wifi_not_connect);
					    	}
							StationUIControl.ErrToastMsg(mContext, null, strUnDownItem, 3000,0);							
							if (count == nWifiOnlyDownCount) {
								actionBarSetting(GUI_STATE_IS_SHOW_ALL_BUTTON, getString(R.string.str_btn_allapp), null);
								return;
							}
					    }
					    if (downloadList(work_apk_list) == false) {
					    	StationUIControl.ErrToastMsg(mContext, null, -514,3000,0);
					    } else {
						    // The button text and flag change only after the 203 thread was
						    // started.
						    bWholedownload = true;
						    ((Button) v).setText(R.string.str_new_btn_all_cancel);
					    }
					} else {
						if (mAPKList == null || mAPKList.size() == 0)
							return;
						
						// Fails only when a 206 thread is already present; the flag and label stay
						// as they were in that case.
						if (cancelDownloadAllApp() == false) {
							StationUIControl.ErrToastMsg(mContext, null, -514,3000,0);
						} else {
							bWholedownload = false;
							((Button) v).setText(R.string.str_btn_allapp);
						}
					}
				}
			}
		}
	};
	
	/**
	 * Messages for a code with no entry in mStationThreads (for example after onStop removed all
	 * threads) find no info and are ignored.
	 */
	public Handler mUIHandler = new Handler() { 
		public void handleMessage(Message msg) {
			// For the 208 result, arg1 carries a negative error code on failure.
			int  ret = msg.arg1;
			StationThreadInfo info = StationEnv.getInfoCmdThread(mStationThreads, msg.what);
			if (info != null) {
				switch (msg.what) {
				// A page of the package list came back.
				case 208 :
					loadingUIStop();
					if (ret < 0) {
						StationUIControl.ErrToastMsg(mContext, null, ret, 3000, 0);
					}
					else {
						int pos = 0;
						// The thread reports the server total in mOutInt1.
						mTotalCount = info.mOutInt1;
						if (info.mInOutAPKList != null)
							mReadCount += info.mInOutAPKList.size();
						// The first page's list becomes mAPKList itself; later pages are appended
						// element by element.
						if (mAPKList == null) {
							mAPKList = info.mInOutAPKList;
						} else {
							if (info.mInOutAPKList != null) {
								// pos is the index of the first new row. Example: 20 rows held and
								// a page of 10 arrives, so pos is 20 and mReadCount becomes 30;
								// icons are fetched and the list is scrolled from row 20.
								pos = mAPKList.size();
								for (int i = 0; i < info.mInOutAPKList.size(); i++) {
									mAPKList.add(info.mInOutAPKList.get(i));
								}
							}
						}
						
						// An empty page leaves the list and menu as they were.
						if (info.mInOutAPKList != null && info.mInOutAPKList.size() > 0) {
							
							getIconList(pos);							
							drawListUI(pos);
							refreshList();
							if (mAPKList.size() > 0) {
								// Checked after each non-empty page; the dialog only appears under
								// the conditions in drawAppDownAlertDialog.
								drawAppDownAlertDialog();
								mMenuSelectPos = 203;
								actionBarSetting(GUI_STATE_IS_SHOW_ALL_BUTTON, getString(R.string.str_btn_allapp), null);
							} else {
								actionBarSetting(GUI_STATE_IS_SHOW_INIT, null,null);
							}
						}
						if (info.mInOutAPKList == null) {
							mTotalCount = mReadCount;
						}
						if(mMenu != null)
							mMenu.close();
					}
					break;
				// A batch of icons was loaded: mInputInt1 is where it started and mOutInt1 how
				// many were loaded.
				case 202 :
					// If rows remain past this batch, the next batch is started right after it.
					// Example: start 0, 10 loaded, 25 rows, so the next request starts at 10.
					if (info.mOutInt1 > 0 && (info.mInputInt1 + info.mOutInt1 < mAPKList.size())) {
						info.mCmd = 0;
						// Changing info.mCmd and msg.what to 0 means the removal call after the
						// switch looks up command 0, not 202.
						msg.what = 0;
						getIconList(info.mInputInt1 + info.mOutInt1);
					}
					// Icons are copied into the rows from this batch's start to the end of the
					// list.
					AppListIconDraw(info.mInputInt1);
					break;				
				default :
					break;
				}
				// Drops the finished thread's entry so a later request with the same code can
				// start a new thread.
				StationEnv.removeCmdThread(mStationThreads, StationEnv.getPosCmdThread(mStationThreads, msg.what), true);
			}
		}
	};

	/**
	 * Posted with a delay by DBChangeObserver so that several quick database changes lead to one
	 * refresh.
	 */
	private Runnable DBUpdateCheckRunable = new Runnable() {
		public void run() {
			onDBListChanged();
		}
	}; 
	
	/**
	 * One instance is registered for four filters; it branches on the intent action.
	 */
	private class ApplicationsIntentReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Warns only when both WiFi and the EasyUp check report no connection.
			if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
				if ((WIFIControl.IsConnect(mContext) == false) 
						&& (EasyUp.is_connect(mContext) == false)) {
					StationUIControl.ErrToastMsg(mContext, null, -204, 3000, 1);
				}
				return;
			}
			else if ("com.almero.app.apkmanager.receiver.AppExeResult".equals(action)) {
				 Bundle bundle = intent.getExtras();
				 if (bundle != null) {
					 String  pkg_name = bundle.getString("name");
					 int     result = bundle.getInt("result");
					 if (pkg_name != null ) {
						 procPkgResultBroadcast(pkg_name, result);
					 }
				 }
			} else if ("com.almero.app.apkmanager.receiver.stationthreadinfocmd".equals(action)) {
				 Bundle bundle = intent.getExtras();
				 if (bundle != null) {
					 int     cmd = bundle.getInt("NAME");
					 procCmdBroadcast(cmd,bundle);
				 }
			} else {
				// Package broadcasts use a "package:" URI, so the scheme-specific part is the
				// package name.
				Uri data = intent.getData();
				String ssp = null;
				if (data != null) {
					ssp = data.getSchemeSpecificPart();
				}
				intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
				// Of the registered package actions, only ACTION_PACKAGE_ADDED gets past this
				// test, so an installed package's row is removed and the list is redrawn at the
				// index delAPKList returns when that is not negative.
				if (!Intent.ACTION_PACKAGE_CHANGED.equals(action)
						&& !Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
					int pos = StationProtocolControl.delAPKList(mAPKList, ssp);
					if (pos >= 0) 
						drawListUI(pos);					
				}
			}
		}
	}

	/**
	 * Reads each listed package's download record in the background and applies progress, state
	 * and menu state on the UI thread.
	 */
	private class proc_change_db_task extends AsyncTask<Void,Void,Void> {
		DBInfo dbinfo = null;
		boolean bButtonAct = false;
		List<protocolPkgInfo> apkList = null;
		DBInfo[] dbinfos = null;
		@Override
		protected void onPreExecute() {
			if (mAPKList != null) {
				// The background loop works on a copy so later changes to mAPKList do not shift
				// it; dbinfos is index-aligned with the copy.
				apkList = new ArrayList<protocolPkgInfo>(mAPKList);
				dbinfos = new DBInfo[apkList.size()];
			}
		}
		@Override
		protected Void doInBackground(Void... params) {
			if (apkList != null) {
				for (int i = 0; i < apkList.size(); i++) {
					protocolPkgInfo apkinfo = apkList.get(i);
					dbinfo = DBControl.GetPkgDBInfo(mContext, false, apkinfo.packageName, apkinfo.versionCode);
					if (dbinfo == null) {
						dbinfos[i] = null;
					} else if (android.os.Process.myPid() != dbinfo.pid) {
						dbinfos[i] = null;
						StationProtocolControl.deletePkg(mContext, apkinfo.packageName, apkinfo.versionCode);
					} else {
						 // Any row in state 100, 101, 300 or 301 sets bButtonAct, which sets both
						 // download flags true after the loop.
						 if(dbinfo.state == 101 || dbinfo.state == 100 
			    				|| dbinfo.state == 300 
			    				|| dbinfo.state == 301) {
							 bButtonAct = true;
						 }
						 dbinfos[i] = dbinfo;
					}
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			StationNewandUpListAdapter syncAdapter = (StationNewandUpListAdapter) getListAdapter();
			if (apkList != null && syncAdapter != null) {
				// Bounded by both sizes because the adapter may have been rebuilt with a different
				// row count since the snapshot.
				for (int i = 0; i < apkList.size() && i < syncAdapter.getCount(); i++) {
					if (dbinfos[i] == null) {
						setProgressInfo(false, i, 0,0, apkList.get(i).sapkid);
					} else {
						setProgressInfo(true, i, dbinfos[i].currentbyte, dbinfos[i].pkgSize, dbinfos[i].state);
					}
				}
			}
			if(bButtonAct) {
				bCurrentDownIng = true;
				bWholedownload = true;
			} else {
				bWholedownload = false;
				bCurrentDownIng = false;
			}
			StationNewandUpListAdapter mainListAdapter = (StationNewandUpListAdapter) getListAdapter();
			if (mainListAdapter != null) {
				int count = mainListAdapter.getCount();
				int temp_result = 0;
				for (int i = 0; i < count; i++) {
					// Any row with a state other than 0 switches the button and menu to
					// cancel-all; with no rows at all, the labels and menu stay as they were.
					if(mainListAdapter.getItemState(i) != 0) {
						temp_result++;
					}					
				}
				if (temp_result > 0) { 
					Button btn02 = (Button) findViewById(R.id.downAllButton);
					if (btn02 != null)
						btn02.setText(R.string.str_new_btn_all_cancel);
					actionBarSetting(GUI_STATE_IS_SHOW_ALL_CANCEL_BUTTON, getString(R.string.str_new_btn_all_cancel), null);
				} else if (count > 0) {
					Button btn02 = (Button) findViewById(R.id.downAllButton);
					if (btn02 != null) 
						btn02.setText(R.string.str_btn_allapp);
					actionBarSetting(GUI_STATE_IS_SHOW_ALL_BUTTON, getString(R.string.str_btn_allapp), null);
				}
				refreshList();
			}

			super.onPostExecute(result);
		}
	}
	
	/**
	 * start_timer is a latch: the first change posts DBUpdateCheckRunable after 700 ms, and later
	 * changes are ignored until onDBListChanged resets it. Example: five changes within 700 ms
	 * lead to one task run.
	 */
	private class DBChangeObserver extends ContentObserver {
		public int start_timer = 0;
		public DBChangeObserver( ) {
			// The no-argument Handler binds to the looper of the thread that builds this observer,
			// which is the thread constructing the activity.
			super( new Handler() );
		}
		
		@Override
		public void onChange( boolean selfChange )	{
			// After onDestroy sets mUIHandler to null, changes no longer schedule anything.
			if (mUIHandler != null && start_timer == 0) {
				start_timer = 1;
				mUIHandler.removeCallbacks(DBUpdateCheckRunable);
				mUIHandler.postDelayed(DBUpdateCheckRunable, 700);
			}
		}
	}
	
	/**
	 * Forwards row-button taps to the same logic as a row tap, using the position field it
	 * inherits from StationOnClickListener.
	 */
	class StationButtonOnclick extends StationOnClickListener {
		@Override
		public void onClick(View v) {
			itemClickListenerProcess(position, v);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (StationFeature.Feature_NewAndUpdatable_App == false) {
			finish();
		}
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		mContext = this;
		mStationThreads = new ArrayList<StationThread>();
		if (StationFeature.Feature_SupportLandScape == false) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		// The layout must contain newuprootlayout, ProgressBar01, LinearLayout01, noservice,
		// TextView01, downAllButton and helpLineButton, which are looked up by id below.
		setContentView(R.layout.skystation_theme_upandnew_lay3);
		LinearLayout rootlayout = (LinearLayout) findViewById(R.id.newuprootlayout);
		rootlayout.requestFocus();
		ListView lv = getListView();
		Drawable dd = mContext.getResources().getDrawable(R.drawable.drawable_list_divider);
		lv.setDivider(dd);
		lv.setDividerHeight(1);
		// Multiple choice mode, together with the scroll listener below, which asks for the next
		// page on touch scroll.
		lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		lv.setOnScrollListener(this);
		// Until consent is stored as non-zero, only the consent dialog is shown; loading then
		// starts from okUseOnClick.
		if (StationConfig.GetStationUseConfirm(mContext) == 0) {
			drawStationUseConfirm();
		} else {
			if (EasyUp.is_connect(mContext) == true) {
				StationBroadCast.startPkgService(mContext, StationService.STATUS, null, null, 0);
				getNewAndUpdateList(0, null);
			} else {
				StationUIControl.ErrToastMsg(mContext, null, -205, 3000, 1);
				loadingUIStop();
			}
			// The on-screen help line stays hidden, so the all action is reached through menu item
			// 7 on this path.
			helpLineCtrl(false);
		}
	}

	/**
	 * Returns to the normal list mode, rebuilds the list from the top and sets the button and menu
	 * to cancel-all when dncount is positive, or to download-all otherwise.
	 */
	private void backToMainListGui(int dncount) {
		TextView text01 = (TextView) findViewById(R.id.TextView01);
		text01.setText(R.string.str_new_updateandnew);
		if (dncount > 0) {
			bWholedownload = true;
			Button btn02 = (Button) findViewById(R.id.downAllButton);
			btn02.setText(R.string.str_new_btn_all_cancel);
		} else {
			Button btn02 = (Button) findViewById(R.id.downAllButton);
			btn02.setText(R.string.str_btn_allapp);
		}
		
		mListType = 202;
		mMenuSelectPos = -1;
		drawListUI(0);
		if (dncount > 0) {
			actionBarSetting(GUI_STATE_IS_SHOW_ALL_CANCEL_BUTTON, getString(R.string.str_new_btn_all_cancel), null);
		} else {
			actionBarSetting(GUI_STATE_IS_SHOW_ALL_BUTTON, getString(R.string.str_btn_allapp), null);
		}
	}
    
    /**
     * Sets the button image type on every row and collapses all rows, then redraws.
     */
    private void changeListButtonIcon(int nMenuType){
		StationNewandUpListAdapter mainListAdapter = (StationNewandUpListAdapter) getListAdapter();
		if (mainListAdapter != null) {
			int count = mainListAdapter.getCount();
		    for (int i = 0; i < count; i++) {
		    	StationuiMainListItem item = mainListAdapter.getItem(i);
		    	item.setButtonImageType(nMenuType);
		    	item.setBExtend(false);
		    }
		    mainListAdapter.notifyDataSetChanged();
		}
    }

    /**
     * Clearing unchecks every row; setting checks only rows that pass the size check without its
     * dialog.
     */
    private void selectWholeItemtoSet(boolean bSet){
		StationNewandUpListAdapter mainListAdapter = (StationNewandUpListAdapter) getListAdapter();
		if (mainListAdapter != null) {
			int count = mainListAdapter.getCount();
			if (bSet == false) {
			    for (int i = 0; i < count; i++) {
			    	StationuiMainListItem item = mainListAdapter.getItem(i);
			    	item.setCheck(bSet);
			    }
			} else {
			    for (int i = 0; i < count; i++) {
			    	StationuiMainListItem item = mainListAdapter.getItem(i);
			    	if (downEnable3gdata(item,false) == true) {
			    		item.setCheck(bSet);
			    	}
			    }				
			}
		    mainListAdapter.notifyDataSetChanged();
		}
    }
	
	private void optionsMenuUpdate(){
		invalidateOptionsMenu();
	}
	
	/**
	 * Only type is stored; invalidating the menu makes onPrepareOptionsMenu rebuild it from
	 * mCurrnetType.
	 */
	private void actionBarSetting(int type, String strbtn1, String strbtn2) {
		
		mCurrnetType = type;
		optionsMenuUpdate();		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		return true;
	}
	
	/**
	 * The menu is cleared and rebuilt on every call, so at most one action item (id 7) is present
	 * at a time.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		menu.clear();
		MenuItem itemAllapp = menu.findItem(-12345);
		
		if (GUI_STATE_IS_SHOW_INIT == mCurrnetType) {
			menu.clear();
		} else if (GUI_STATE_IS_SHOW_ALL_BUTTON == mCurrnetType) {
			itemAllapp = menu.add(Menu.NONE, 7,    Menu.NONE, R.string.str_btn_allapp);
			itemAllapp.setIcon(R.drawable.station_optionmenu_runall);
			itemAllapp.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			itemAllapp.setEnabled(true);
		} else if (GUI_STATE_IS_SHOW_ALL_CANCEL_BUTTON== mCurrnetType) {
			itemAllapp = menu.add(Menu.NONE, 7,    Menu.NONE, R.string.str_new_btn_all_cancel);
			itemAllapp.setIcon(R.drawable.station_optionmenu_cancelalll);
			itemAllapp.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		    itemAllapp.setEnabled(true);
		} else {
			menu.clear();
		}	
		return true;
	}
	
	/**
	 * Item 7 is the single action added in onPrepareOptionsMenu; its meaning depends on
	 * bWholedownload and mListType.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		boolean returnVal = true;
		
		switch (item.getItemId()) {
		case 7:
			downAllOrCancleAll();
			break;
		default:
			returnVal = false;
			break;
		}

		return returnVal;
	}
	
	private boolean isAPKList() {
		if (mAPKList == null || mAPKList.size() == 0) {
			return false;
		}
		return true;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters first and then removes the pending refresh, so no queued DB refresh runs
		// after this; nulling the handler also stops DBChangeObserver from posting.
		unregisterContentObservers();
		unregisterIntentReceivers();
		mUIHandler.removeCallbacks(DBUpdateCheckRunable);
		mUIHandler = null;
		if (mStationThreads != null) {
			mStationThreads = null;
		}
		StationNewandUpListAdapter app_ui_Adapter = (StationNewandUpListAdapter) this.getListAdapter();
		if (app_ui_Adapter != null) {
			// Clears adapter data and then walks the window's view tree through RecycleUtils.
			app_ui_Adapter.listClear();
			RecycleUtils.recursiveRecycle(getWindow().getDecorView());
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Both register methods are guarded by flags, so repeated starts do not register twice.
		registerContentObservers();
		registerIntentReceivers();
		// A visible progress bar means the first page has not loaded yet, so the load is started
		// again from mReadCount; a stopped loader skips this.
		if( isloadingUI() ){
			if (StationConfig.GetStationUseConfirm(mContext) == 0) {
				if (mUiDialog == null)
					drawStationUseConfirm();
			}
			else if (EasyUp.is_connect(mContext) == true) {
				StationBroadCast.startPkgService(mContext, StationService.STATUS, null, null, 0);
				getNewAndUpdateList(mReadCount, null);
			} else {
				StationUIControl.ErrToastMsg(mContext, null, -205, 3000, 1);
				loadingUIStop();
			}
		}

	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Removes every command thread entry; results that arrive later find no info in mUIHandler
		// and are dropped.
		StationEnv.removeAllCmdThread(mStationThreads,true);
	}

	@Override
	public void finish() {
		super.finish();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * Runs for a row tap or row-button tap; the action depends on list mode and the row state held
	 * by the adapter.
	 */
	private void itemClickListenerProcess(int position, View v) {
		StationNewandUpListAdapter mainListAdapter = (StationNewandUpListAdapter) getListAdapter();
		if (mainListAdapter != null) {
			int nState = mainListAdapter.getItemState(position);
			StationuiMainListItem item = mainListAdapter.getItem(position);
			// An unchecked row must pass the size check first; passing true lets downEnable3gdata
			// show its warning dialog when it fails.
			if (item.getCheck() == false) {
				boolean benable=(downEnable3gdata(item,true));
				if(!(benable))
					return;
			}
			// State 302 toggles this row's expanded view, collapses all others and asks for a
			// reinstall of the package.
			if (nState == 302) {
				for (int i = 0; i < mainListAdapter.getCount(); i++) {
					StationuiMainListItem item1 = mainListAdapter.getItem(i);
					if (i == position) {
						item1.setBEnableDelte(true);
						if (item1.isBExtend() == true) {
							item1.setBExtend(false);
						} else {
							item1.setBExtend(true);
						}
					} else {
						item1.setBExtend(false);
					}
				}
				mainListAdapter.notifyDataSetChanged();
				reinstallApp(position);
				return;
			}
			
			if (mListType == 2011){
				StationuiMainListItem item1 = mainListAdapter.getItem(position);
				if (item1.getCheck() == true) {
					item1.setCheck(false);
				} else {
					item1.setCheck(true);
				}
				mainListAdapter.notifyDataSetChanged();
			} else if (nState == 0 || nState == 102 || nState == 103) {
				if (downloadApp(position) == true) {
					mainListAdapter.setItemState(position, 101);
				} else {
					mainListAdapter.setItemState(position, 0);
				}
			} else {
				// States of 300 or more only get toast -513 and a status request to the service;
				// any other state is cancelled and set to 0.
				if( nState >= 300){
					StationUIControl.ErrToastMsg(mContext, null, -513,3000,0);
					StationBroadCast.startPkgService(mContext, StationService.STATUS, null, null, 0);
				}
				else{
					mainListAdapter.setItemState(position, 0);
					cancelDownloadApp(position);
				}
			}
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// With USE_APPVIEW the tapped package is handed to StationAppView through the application
		// object instead of being acted on here.
		if (StationConfig.USE_APPVIEW) {
			Intent i = new Intent( Intent.ACTION_MAIN );
			i.setClass(mContext, StationAppView.class);					
			protocolPkgInfo pInfo = mAPKList.get(position);
			if (pInfo != null) {
				ApkManager mg = (ApkManager)getApplication();
				mg.setCurAppInfo(pInfo);
			}		
			startActivity(i);
		} else {
			itemClickListenerProcess(position, v);
		}
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {				
		return super.dispatchKeyEvent(event);
	}
	
	/**
	 * Same selection and download or cancel logic as allSelectOnClick, run from menu item 7; the
	 * menu state is later updated by proc_change_db_task rather than here.
	 */
	public void downAllOrCancleAll() {
		int nWifiOnlyDownCount = 0;
		String strUnDownItem = null;
		List<protocolPkgInfo> work_apk_list = new ArrayList<protocolPkgInfo>();
		StationNewandUpListAdapter mainListAdapter = (StationNewandUpListAdapter) getListAdapter();
		if (mListType == 2011) {
			if (mAPKList == null || mAPKList.size() == 0 || mainListAdapter == null) {
				return;
			}
			int count = mainListAdapter.getCount();
			for (int i = 0; i < count; i++) {
				StationuiMainListItem item = mainListAdapter.getItem(i);
				if (downEnable3gdata(item,false) == true) {
					if (item.getCheck() == true) {
						protocolPkgInfo apkinfo = mAPKList.get(i);
						work_apk_list.add(apkinfo);						
					}
				} else {
					// In check mode only checked rows that fail the size check are counted and
					// named.
					if (item.getCheck() == true) {
						strUnDownItem = strUnDownItem + item.getName() + " ";
						nWifiOnlyDownCount++;
					}
				}
			}
			if (nWifiOnlyDownCount > 0) {
				if (strUnDownItem != null) {
					// drop the leading "null" left by appending to a null string
					int index = strUnDownItem.indexOf("null");
					strUnDownItem = strUnDownItem.substring(index + 4) + mContext.getString(R.string.str_d_wifi_not_connect);
				}
				StationUIControl.ErrToastMsg(mContext, null, strUnDownItem, 3000,0);
				if (count == nWifiOnlyDownCount) {
					actionBarSetting(GUI_STATE_IS_SHOW_ALL_BUTTON, getString(R.string.str_btn_allapp), null);
					return;
				}
			}
			
			// Leaves check mode before the download thread starts.
			backToMainListGui(work_apk_list.size());
			if (downloadList(work_apk_list) == false) {
				StationUIControl.ErrToastMsg(mContext, null, -514,3000,0);
			}
		} else {			
			if (mAPKList != null) {
				if (bWholedownload == false) {
					if (mAPKList == null || mAPKList.size() == 0)
						return;
					nWifiOnlyDownCount = 0;
				    int count = mainListAdapter.getCount();
				    for (int i = 0; i < count; i++) {
				    	StationuiMainListItem item = mainListAdapter.getItem(i);
				    	if (downEnable3gdata(item,false) == true) {
				    		protocolPkgInfo apkinfo = mAPKList.get(i);
							work_apk_list.add(apkinfo);		
				    	} else {
							strUnDownItem = strUnDownItem + item.getName() + " ";					    		
				    		nWifiOnlyDownCount++;
				    	}
				    }
				    if (nWifiOnlyDownCount > 0) {
				    	if (strUnDownItem != null) {
				    		// drop the leading "null" left by appending to a null string
				    		int index = strUnDownItem.indexOf("null");
							strUnDownItem = strUnDownItem.substring(index + 4) + mContext.getString(R.string.str_d_wifi_not_connect);
				    	}
						StationUIControl.ErrToastMsg(mContext, null, strUnDownItem, 3000,0);							
						if (count == nWifiOnlyDownCount) {
							actionBarSetting(GUI_STATE_IS_SHOW_ALL_BUTTON, getString(R.string.str_btn_allapp), null);
							return;
						}
				    }
				    if (downloadList(work_apk_list) == false) {
				    	StationUIControl.ErrToastMsg(mContext, null, -514,3000,0);
				    } else {
					    // Set only after the 203 thread started.
					    bWholedownload = true;
				    }
				} else {
					if (mAPKList == null || mAPKList.size() == 0)
						return;
					
					if (cancelDownloadAllApp() == false) {
						StationUIControl.ErrToastMsg(mContext, null, -514,3000,0);
					} else {
						// Cleared only when a 206 thread could be started.
						bWholedownload = false;
					}
				}
			}
		}
	}
		
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event){
		return super.onKeyUp(keyCode, event);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		return super.onKeyDown(keyCode, event);
	}
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }
	
	public void onScrollStateChanged(AbsListView view,int scrollState){
		switch (scrollState) {
		case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
			// A touch scroll asks for the next page only while rows are still missing; a request
			// is dropped in getNewAndUpdateList when a 208 thread is already present.
			if (mReadCount < mTotalCount) {
				getNewAndUpdateList(mReadCount, SearchStr);
			}
			break;
		default:
			break;
		}

	}
	
	/**
	 * Replaces the whole adapter with one built from mAPKList, in list order, so row i always
	 * matches mAPKList element i; view_pos is the row selected afterwards.
	 */
	private void drawListUI(int view_pos) {
		if (mAPKList != null) {
			if (ui_main_list_view != null) {
				ui_main_list_view.clearViewdata();
				ui_main_list_view = null;
			}
			ui_main_list_view = new StationuiMainListView();
			if (ui_main_list_view != null) {
				ui_main_list_view.setMListType(mListType);
				for (int i = 0; i < mAPKList.size(); i++) {
					protocolPkgInfo apkinfo = mAPKList.get(i);
					String size = apkinfo.pkgSize;
					String app_display_name = apkinfo.app_name;
					// Rows without an app name show the package name instead.
					if (apkinfo.app_name == null) {
						app_display_name = apkinfo.packageName;
					}
					ui_main_list_view.setItem(apkinfo.iCon, 
							app_display_name,
							size,
							apkinfo.versionName,
							apkinfo.sapkid);
				}
				StationNewandUpListAdapter mainListAdapter = ui_main_list_view.getNewandUpListAdapter(mContext);
				
				mainListAdapter.setAdapterListType(mListType);
				mainListAdapter.setOnClickListner(new StationButtonOnclick());
				
				setListAdapter(mainListAdapter);
				setSelection(view_pos);
				// Calls the observer directly so the new rows get their progress and state from
				// the database after the usual delay.
				if (mObserver != null)
					mObserver.onChange(false);
			}
		}
	}
	
	/**
	 * Starts a 208 thread to fetch the page at offset pos; the result arrives in mUIHandler.
	 */
	private void getNewAndUpdateList(int pos, String search_str) {
		// Without WiFi and with the net-use setting at 0, loading stops and the no-service text
		// shows the WiFi message instead.
		if ((WIFIControl.IsConnect(mContext) == false)
				&& (StationConfig.GetNetUse_SKT(mContext) == 0)) {
			StationUIControl.ErrToastMsg(mContext, null, -205, 3000, 1);
			loadingUIStop();
			TextView txt16 = (TextView)findViewById(R.id.noservice);
			if (txt16 != null) {
				String str = getString(R.string.str_d_wifi_not_connect);
				txt16.setText(str);
			}
			return;
		}

		int ret = StationEnv.getPosCmdThread(mStationThreads, 208);
		if (ret < 0) {
			StationThreadInfo info = new StationThreadInfo(mContext, 208, mUIHandler);
			info.mInputInt1 = pos;
			info.mInputStr1 = search_str;
			StationThread background = new StationThread(info);
			// The offset is also passed as the thread's position in mStationThreads.
			StationEnv.addCmdThread(mStationThreads, pos, background);
			background.start();
		}
	}
	
	/**
	 * mAPKList is not null whenever an adapter is set, because only drawListUI sets one and it
	 * runs only with a list.
	 */
	private void refreshList() {
		StationNewandUpListAdapter appuilistadapter = (StationNewandUpListAdapter) getListAdapter();
		if (appuilistadapter == null) {
			// With no adapter, a pending download-all state is reset to download-all.
			if (bWholedownload == true) {
				Button button = (Button) findViewById(R.id.downAllButton);
				bWholedownload = false;
				button.setText(R.string.str_btn_allapp);
				actionBarSetting(GUI_STATE_IS_SHOW_ALL_BUTTON, getString(R.string.str_btn_allapp), null);
			}
		} else {
			// An empty list hides the menu action.
			if(mAPKList.size() == 0) {
				actionBarSetting(GUI_STATE_IS_SHOW_INIT, null,null);
			} else {
				if (appuilistadapter.getCount() == 0) {
					if (bWholedownload == true) {
						Button button = (Button) findViewById(R.id.downAllButton);
						bWholedownload = false;
						button.setText(R.string.str_btn_allapp);
						actionBarSetting(GUI_STATE_IS_SHOW_ALL_BUTTON, getString(R.string.str_btn_allapp), null);
					}
				}
				appuilistadapter.notifyDataSetChanged();			
			}
		}
	}
	
	/**
	 * The thread gets mAPKList itself, not a copy; AppListIconDraw later reads the iCon fields of
	 * the same objects.
	 */
	private void getIconList(int pos) {
		int ret = StationEnv.getPosCmdThread(mStationThreads, 202);
		if (ret < 0) {
			StationThreadInfo info = new StationThreadInfo(mContext, 202, mUIHandler);
			info.mInputInt1 = pos;
			info.mInOutAPKList = mAPKList;
			StationThread background = new StationThread(info);
			StationEnv.addCmdThread(mStationThreads, pos, background);
			background.start();
		}
	}	
	
	/**
	 * Sends one download request for the row at pos and returns true once it is sent.
	 */
	private boolean downloadApp(int pos) {
		boolean bRet = false;
		if ((WIFIControl.IsConnect(mContext) == false) 
				&& (StationConfig.GetNetUse_SKT(mContext) == 0)) {
			StationUIControl.ErrToastMsg(mContext, null, -205, 3000,1);
			return bRet;
		}
		protocolPkgInfo apkinfo = mAPKList.get(pos);
		
		// Firmware data packages also need an SD card and room for twice their size plus 100 KiB.
		// Example: a 1,048,576-byte package needs 2,199,552 bytes free in APKFileControl.mSdAvail.
		if (apkinfo.packageName.contains("com.almero.firmware.dat.")) {
			if (APKFileControl.is_sdcard() == false) {
				StationUIControl.ErrToastMsg(mContext, null, -102,3000,0);
				return bRet;
			}
			if (apkinfo.pkgSize != null) {
				long pkg_size_long = Long.parseLong(apkinfo.pkgSize);
				// Refreshes mSdAvail before comparing.
				APKFileControl.updateMemoryStatus();
				pkg_size_long = (2 * pkg_size_long) + 100*1024;
				if (pkg_size_long > APKFileControl.mSdAvail) {
					StationUIControl.ErrToastMsg(mContext, null, -403,3000,0);
					return bRet;
				}
			}
		}
		ProtocolType protocol = new ProtocolType();
		protocol.net_use = StationConfig.GetNetUse(mContext);
		protocol.pkg = apkinfo;
		StationProtocolControl.download_protocol(mContext, protocol);
		bRet = true;
		bWholedownload = true;
		// Schedules a database read so the row state and menu follow the new request.
		new proc_change_db_task().execute();
		return bRet;
	}

	/**
	 * Starts a 203 thread for the given list; returns false when the network check fails or a 203
	 * thread is already present.
	 */
	private boolean downloadList(List<protocolPkgInfo> apk_list) {
		boolean bRet = false;
		if ((WIFIControl.IsConnect(mContext) == false) 
				&& (StationConfig.GetNetUse_SKT(mContext) == 0)) {
			StationUIControl.ErrToastMsg(mContext, null, -205, 3000,1);
			return bRet;
		}
		
		int ret = StationEnv.getPosCmdThread(mStationThreads, 203);
		if (ret < 0) {
			StationThreadInfo info = new StationThreadInfo(mContext, 203, mUIHandler);
			info.mInOutAPKList = apk_list;
			StationThread background = new StationThread(info);
			StationEnv.addCmdThread(mStationThreads, 0, background);
			background.start();
			bRet = true;
		}
		return bRet;
	}
	
	/**
	 * Removes the download through deletePkg for the package at pos; out-of-range positions and
	 * null entries are ignored.
	 */
	private void cancelDownloadApp(int pos) {
		if (mAPKList != null) {
			if (mAPKList.size() > pos) {
				protocolPkgInfo apkinfo = null;
				try {
					apkinfo = mAPKList.get(pos);
					if (apkinfo == null) {
						return;
					}
				} catch(IndexOutOfBoundsException e) {
					return;
				}
				StationProtocolControl.deletePkg(mContext,
						apkinfo.packageName,
						apkinfo.versionCode);
			}
		}
	}
	
	/**
	 * Like downloadList but queues the whole mAPKList.
	 */
	private boolean downloadAllApp() {
		boolean bRet = false;
		if ((WIFIControl.IsConnect(mContext) == false) 
				&& (StationConfig.GetNetUse_SKT(mContext) == 0)) {
			StationUIControl.ErrToastMsg(mContext, null, -205, 3000, 1);
			return bRet;
		}
		int ret = StationEnv.getPosCmdThread(mStationThreads, 203);
		if (ret < 0) {
			StationThreadInfo info = new StationThreadInfo(mContext, 203, mUIHandler);
			info.mInOutAPKList = mAPKList;
			StationThread background = new StationThread(info);
			StationEnv.addCmdThread(mStationThreads, 0, background);
			background.start();
			bRet = true;
		}
		return bRet;
	}

	/**
	 * Starts a 206 thread over the whole list; there is no network check here, and it fails only
	 * when a 206 thread is already present.
	 */
	private boolean cancelDownloadAllApp() {
		boolean bRet = false;
		int ret = StationEnv.getPosCmdThread(mStationThreads, 206);
		if (ret < 0) {
			StationThreadInfo info = new StationThreadInfo(mContext, 206, mUIHandler);
			info.mInOutAPKList = mAPKList;
			StationThread background = new StationThread(info);
			StationEnv.addCmdThread(mStationThreads, 0, background);
			background.start();
			bRet = true;				
		}	
		return bRet;
	}
	
	/**
	 * Asks StationProtocolControl to install the package at pos; positions past the list end are
	 * ignored.
	 */
	private void reinstallApp(int pos) {
        if (mAPKList != null) {
        	if( mAPKList.size() > pos){
	    		protocolPkgInfo apkinfo = mAPKList.get(pos);
				
		        StationNewandUpListAdapter listAdapter = (StationNewandUpListAdapter)getListAdapter();

				StationProtocolControl.installPkg(mContext, 
						apkinfo.packageName,
						apkinfo.versionCode);

	    	}
        }
	}
	
	/**
	 * Copies icons into the adapter from pos to the end of the list, skipping entries whose icon
	 * is still null, then refreshes.
	 */
	private void AppListIconDraw(int pos) {
		if (mAPKList != null) {
			if (mAPKList.size() > pos) {
				StationNewandUpListAdapter mainListAdapter = (StationNewandUpListAdapter) getListAdapter();
				if (mainListAdapter != null) {
					for (int i = pos; i < mAPKList.size(); i++) {
						protocolPkgInfo apkinfo = mAPKList.get(i);
						if (apkinfo.iCon != null) {
							mainListAdapter.setItemIcon(i, apkinfo.iCon);
						}
					}
					refreshList();
				}
			}
		}
	}

	private void registerContentObservers() {
		if (mRegDBReceiver == false) {
			ContentResolver resolver = getContentResolver();
			// With notifyForDescendants true, changes to any URI under DBProvider.CONTENT_URI
			// reach mObserver.
			resolver.registerContentObserver(DBProvider.CONTENT_URI, true, mObserver);
			mRegDBReceiver = true;
		}
	}
	
	private void unregisterContentObservers() {
		if (mRegDBReceiver == true) {
			getContentResolver().unregisterContentObserver(mObserver);
			mRegDBReceiver = false;
		}
	}
	
	private void onDBListChanged() {
		if (mObserver != null) {
			// The latch is reset before the task starts, so a change made while the task runs can
			// schedule another refresh.
			mObserver.start_timer = 0;
		}

		new proc_change_db_task().execute();
	}
	
	/**
	 * Four filters share one receiver; a single unregisterReceiver call removes all of them.
	 */
	private void registerIntentReceivers() {
		if (mRegIntentReceiver == false) {
			IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
			filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
			filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
			filter.addDataScheme("package");
			registerReceiver(mApplicationsReceiver, filter);

			IntentFilter wifi_filter = new IntentFilter(
					ConnectivityManager.CONNECTIVITY_ACTION);
			registerReceiver(mApplicationsReceiver, wifi_filter);

			IntentFilter app_exe_result_filter = new IntentFilter("com.almero.app.apkmanager.receiver.AppExeResult");
			
			registerReceiver(mApplicationsReceiver, app_exe_result_filter);

			IntentFilter station_thread_info_filter = new IntentFilter("com.almero.app.apkmanager.receiver.stationthreadinfocmd");
			
			registerReceiver(mApplicationsReceiver, station_thread_info_filter);
			
				mRegIntentReceiver = true;
		}
	}

	private void unregisterIntentReceivers() {
		if (mRegIntentReceiver == true) {
			unregisterReceiver(mApplicationsReceiver);
			mRegIntentReceiver = false;
		}
	}
	
	/**
	 * Returns false only when WiFi is off, the net-use setting allows mobile data, and the item's
	 * size is above the update limit; otherwise every item passes.
	 */
	private boolean downEnable3gdata(StationuiMainListItem iitem, boolean bsingleItem) {
		StationuiMainListItem item = iitem;
		long nSize = 0;
		if((WIFIControl.IsConnect(mContext) == false) 
			&& (StationEnv.is3Gallow(StationConfig.GetNetUse(mContext)))) {
			if (item.getSize() != null) {
				nSize = Long.parseLong(item.getSize());
			}
			long limitsize = StationConfig.getUpdateLimitSize(mContext);
			if (nSize > limitsize) {
				// Only single-item calls show the warning; bulk callers build their own toast.
				if(bsingleItem) {
					if ( mUiDialog != null) { 
						 mUiDialog.dissmiss();
						 mUiDialog = null;
					}
					mUiDialog = new stationUiDialog(mContext);
					String msg;
					if(StationFeature.is_billing) {
						// Billing builds show the limit in whole MB: 0x100000 is 1 MiB, so a 50
						// MiB limit of 52,428,800 bytes shows as 50MB.
						msg = mContext.getString(R.string.str_auto_sw_upgrade_confirm_pre) + " "
						+ (limitsize/0x100000L) + "MB "
						+ mContext.getString(R.string.str_net_3g_size_err2);
					}
					else {
						msg = mContext.getString(R.string.str_net_3g_size_err1);
						msg += " " + APKFileControl.byteSizeToString(limitsize);
						msg += " " + mContext.getString(R.string.str_net_3g_size_err2);
					}
					String confirm_str = getString(R.string.str_btn_ok);					
					mUiDialog.makeColorMsgAlertDialog(null,item.getName(),msg,null,null,
							confirm_str,onclick_ok_sw_upgrade,null, null);
					mUiDialog.show();
				}
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Shows a percent from uiUtil.getPercent when isShow is true, otherwise removes the row's
	 * progress; the state is set in both cases.
	 */
	private void setProgressInfo(boolean isShow, int position,  long nCurrentSize, long nTotalSize, int nState){
        StationNewandUpListAdapter mainListAdapter = (StationNewandUpListAdapter)getListAdapter();
        if (mainListAdapter != null) {
			if (isShow) {
				int nPercent = uiUtil.getPercent(nCurrentSize, nTotalSize);
				mainListAdapter.setItemProgress(position, nPercent);
			} else {
				mainListAdapter.deleteItemProgress(position);
			}
			setStateInfo(position, nState);
        }
    }
	
    private void setStateInfo(int position, int nState){
	    StationNewandUpListAdapter mainListAdapter = (StationNewandUpListAdapter)getListAdapter();
		if (mainListAdapter != null) {
			mainListAdapter.setItemState(position, nState);
		}
	}
	
	public DialogInterface.OnClickListener onclick_ok_sw_upgrade = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			if (mUiDialog != null) {
				mUiDialog.dissmiss();
				mUiDialog = null;
			}
		}
	};

	private void procCmdBroadcast(int cmd, Bundle bundle) {
	}
	
	/**
	 * Codes -402, -201 and -102 are shown as error toasts; code 1 for a firmware data package
	 * removes its row and redraws from there.
	 */
	private void procPkgResultBroadcast(String pkg_name, int err) {
		switch (err) {
		case -402:
		case -201:
		case -102:
			StationUIControl.ErrToastMsg(mContext, null, err,3000,0);
			break;
		case 1:
			if ((pkg_name != null) && (pkg_name.contains("com.almero.firmware.dat"))) {
				int pos = StationProtocolControl.delAPKList(mAPKList, pkg_name);
				if (pos >= 0) {
					drawListUI(pos);					
				}
			}
			break;
		default:
			break;
		}
	}
	
	private void uiDialogDissMiss() {
		if (mUiDialog != null) {
			mUiDialog.dissmiss();
			mUiDialog = null;
		}
	}
	/**
	 * Shown only when the carrier check passes, WiFi is off and the user has not turned the alert
	 * off; any open dialog is closed first.
	 */
	private void  drawAppDownAlertDialog() {
		sCarrierInfo carrier_info = new sCarrierInfo(mContext);
		if((carrier_info.iscarrierSKT()) 
				&& (WIFIControl.IsConnect(mContext) == false) 
				&& (StationConfig.getAppAlertMsgDisable(mContext) == false)) {
			uiDialogDissMiss();
			mUiDialog = new stationUiDialog(mContext);
			
			String yes_str = getString(R.string.str_ask_yes);
			String no_str  = getString(R.string.str_ask_no);
			mUiDialog.makeAlertCheckDialog(null, getString(R.string.str_btn_ok), null, 
					getString(R.string.str_net_set_app_pop_desc), null, 
					yes_str, okOnClick, no_str, cancelOnClick, 
					mEnableOnClick);
			Dialog  dialog = mUiDialog.getDialog();
			if(dialog != null) {
				dialog.setOnKeyListener(new Dialog.OnKeyListener(){
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						// Back closes only this dialog and is consumed; other keys pass through.
						if( event.getAction() == KeyEvent.ACTION_DOWN) {
							if(keyCode == KeyEvent.KEYCODE_BACK) {
								uiDialogDissMiss();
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
	
	/**
	 * Blocking dialog whose only exits are OK and Back, both of which finish the activity.
	 */
	private void drawStationUnablestate() {
		String title = getString(R.string.skt_easy_dialog_title);
		String desc = getString(R.string.staion_encrypt_disable);	
		if(mUiDialog == null){
			mUiDialog = new stationUiDialog(mContext);
		}
		String yes_str = getString(R.string.str_btn_ok);
		mUiDialog.makeAlertDialog(null, title, null, desc, null, yes_str,okExitOnClick, null, null);
		mUiDialog.setOnShowListener(onUidialogShowListener);
		Dialog  dialog = mUiDialog.getDialog();
		if(dialog != null) {
			dialog.setOnKeyListener(new Dialog.OnKeyListener(){
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if( event.getAction() == KeyEvent.ACTION_DOWN) {
						if(keyCode == KeyEvent.KEYCODE_BACK) {
							uiDialogDissMiss();
							finish();
						}
					}
					// Returning true for every key keeps any key from reaching the activity while
					// this dialog is open.
					return true;
				}
			});
		}
		mUiDialog.show();
	}
	/**
	 * Consent dialog: accepting runs okUseOnClick to store consent and load, declining finishes
	 * the activity.
	 */
	private void  drawStationUseConfirm() {
		String title = getString(R.string.str_service_term_title);
		String desc = getString(R.string.str_new_personal_info_1);
		desc += "\n" +getString(R.string.str_new_personal_info_2);
		desc += "\n" +getString(R.string.str_new_personal_info_3);
		if(mUiDialog == null){
			mUiDialog = new stationUiDialog(mContext);
		}
		String yes_str = getString(R.string.str_new_personal_info_yes);
		String no_str = getString(R.string.str_new_personal_info_no);
		String CustomMsg = getString(R.string.str_service_term_outline);
		CustomMsg += " \n\n";
		CustomMsg += getString(R.string.str_service_term_total);
		mUiDialog.makeAlertScrollDialog(null, title, null, CustomMsg, yes_str, okUseOnClick,  no_str, exitUseOnClick );
		mUiDialog.setOnShowListener(onUidialogShowListener);
		Dialog  dialog = mUiDialog.getDialog();
		if(dialog != null) {
			dialog.setOnKeyListener(new Dialog.OnKeyListener(){
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if( event.getAction() == KeyEvent.ACTION_DOWN) {
						if(keyCode == KeyEvent.KEYCODE_BACK) {
							uiDialogDissMiss();
							finish();
						}
					}
					// Back and search keys are consumed; Back also closes the dialog and finishes.
					return keyCode == KeyEvent.KEYCODE_BACK
						|| keyCode == KeyEvent.KEYCODE_SEARCH;
				}
			});
		}
		mUiDialog.show();
	}
	
	/**
	 * Showing the help line also binds allSelectOnClick to the all button and focuses it.
	 */
	private void helpLineCtrl(boolean bshow) {
		LinearLayout helplayout = (LinearLayout) findViewById(R.id.helpLineButton);
		if (helplayout != null) {
			if (bshow == true) {
				helplayout.setVisibility(View.VISIBLE);
				Button button = (Button) findViewById(R.id.downAllButton);
				button.setOnClickListener(allSelectOnClick);
				button.requestFocus();
			} else {
				helplayout.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Hides the progress bar and its container (8 is View.GONE); isloadingUI then reports false,
	 * so onStart stops retrying the first load.
	 */
	private void loadingUIStop() {
		final ProgressBar pb = (ProgressBar) findViewById(R.id.ProgressBar01);
		if(pb != null) {
			pb.setVisibility(8);
			LinearLayout ly = (LinearLayout) findViewById(R.id.LinearLayout01);
			ly.setVisibility(8);
		}
	}
	
	/**
	 * True while the progress bar is visible, which means the first page has not been handled yet.
	 */
	private boolean isloadingUI(){		
		final ProgressBar pb = (ProgressBar) findViewById(R.id.ProgressBar01);
		if(pb != null && pb.getVisibility() == ProgressBar.VISIBLE) {
			return true;
		}
		return false;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
}
