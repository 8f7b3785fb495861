/*
 * Shows a list of preloaded apps in one of two modes and lets the user install or uninstall one
 * entry or all of them. Each list fetch and each install or uninstall run happens on a
 * StationThread, which is tracked in mStationThreads by command id. Completion comes back as a
 * message on mUIHandler, whose what is the command id. Per-item progress comes back as broadcasts
 * that ApplicationsIntentReceiver passes to procCmdBroadcast. Both paths update mAPKList, rebuild
 * or refresh the adapter that drawList creates, and drive the single dialog slot mUiDialog.
 */
package com.almero.app.apkmanager.activity;

import android.app.ActionBar;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.almero.app.apkmanager.R;
import com.almero.app.apkmanager.StationEnv;
import com.almero.app.apkmanager.StationProtocolControl;
import com.almero.app.apkmanager.StationThread;
import com.almero.app.apkmanager.StationThreadInfo;
import com.almero.app.apkmanager.StationUIControl;
import com.almero.app.apkmanager.database.DBProvider;
import com.almero.app.apkmanager.protocol.protocolPkgInfo;
import com.almero.app.apkmanager.ui.StationNewandUpListAdapter;
import com.almero.app.apkmanager.ui.StationOnClickListener;
import com.almero.app.apkmanager.ui.StationuiMainListItem;
import com.almero.app.apkmanager.ui.StationuiMainListView;
import com.almero.app.apkmanager.ui.stationUiDialog;
import com.almero.app.apkmanager.ui.uiUtil;

import java.util.ArrayList;
import java.util.List;

public class PreloadActivity extends ListActivity {

	protected static final String TAG = "PreloadActivity";
	/**
	 * Rebuilt from scratch on every drawList call; refreshList only notifies the adapter this view
	 * hands out.
	 */
	private StationuiMainListView ui_main_list_view = null;
	private Context mContext;
	private BroadcastReceiver mApplicationsReceiver;
	/**
	 * Entries shown in the list. drawList adds one adapter item per entry in order, so an index
	 * here is also the adapter position. checkOfFileName, setStateInfo and the click handlers all
	 * rely on that match.
	 */
	private List<protocolPkgInfo> mAPKList;
	/**
	 * Worker threads, looked up by command id through StationEnv. A fetch is not restarted while a
	 * thread for the same command is still tracked. A thread is removed after mUIHandler handles
	 * its completion message.
	 */
	private ArrayList<StationThread> mStationThreads;
	/**
	 * Results of the last install or uninstall run, copied from the worker's info in mUIHandler.
	 * The draw*ListResult methods return early while either list is null.
	 */
	private List<protocolPkgInfo> mSuccessList;
	private List<protocolPkgInfo> mFailList;
	private Button mActionButton_main;
	/**
	 * One slot shared by the item menu, the delete confirmation and the progress dialog. Each
	 * creator dismisses the previous dialog first, so at most one of them is open.
	 */
	private stationUiDialog mUiDialog;
	private Menu mMenu;
	/**
	 * 107 selects the list fetched with command 407, where taps install. 108 selects the list
	 * fetched with command 408, where taps uninstall.
	 */
	private int mListType = 107;
	PopupMenu mPopupMenu;
	/**
	 * Bumped before each install or uninstall thread starts, so every StationThreadInfo gets a new
	 * id.
	 */
	private int mIncrementId = 0;
	private DBChangeObserver mObserver = new DBChangeObserver();
	private Drawable listselecotr = null;
	/**
	 * List position picked by a tap or long press and read later by the dialog listeners, which
	 * reset it to -1 after acting.
	 */
	private int mListWorkPosition = -1;
	private int mMenuSelectPos = 0;
	/**
	 * Last value passed to actionBarSetting. onPrepareOptionsMenu reads it to decide which action
	 * item to show.
	 */
	private int mCurrnetType = 0;

	/**
	 * GUI states for actionBarSetting: 100 shows the all-action item, 101 shows the cancel-all
	 * item, and 102 builds the custom action bar view. Any other value, such as 0, leaves the
	 * options menu empty.
	 */
	private final int GUI_STATE_IS_SHOW_ALL_BUTTON = 100;
	private final int GUI_STATE_IS_SHOW_ALL_CANCEL_BUTTON = 101;
	private final int GUI_STATE_IS_SHOW_INIT = 102;

	/**
	 * Posted by DBChangeObserver 700 ms after a change; running it reopens the observer's gate.
	 */
	private Runnable DBUpdateCheckRunable = new Runnable() {
		@Override
		public void run() {
			onDBListChanged();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.mContext = this;
		mAPKList = new ArrayList<protocolPkgInfo>();
		mStationThreads = new ArrayList<StationThread>();
		this.setContentView(R.layout.skystation_theme_upandnew_lay3);
	}

	@Override
	protected void onStart() {
		super.onStart();
		registerIntentReceivers();
		registerContentObservers();
		actionBarSetting(GUI_STATE_IS_SHOW_INIT);
		if (mListType == 107) {
			getDeletedPreloadAppList();
		} else if (mListType == 108) {
			getInstalledPreloadAppList();
		}
	}

	@Override	
	protected void onStop() {
		super.onStop();
		unregisterContentObservers();
		unregisterIntentReceivers();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mUIHandler = null;
		if (mAPKList != null) {
			mAPKList.clear();
		}
		if (this.mStationThreads != null) {
			this.mStationThreads = null;
		}
		StationNewandUpListAdapter app_ui_Adapter = (StationNewandUpListAdapter) this
				.getListAdapter();
		if (app_ui_Adapter != null) {
			app_ui_Adapter.listClear();
		}
		if (mFailList != null) {
			mFailList = null;
		}
		if (mSuccessList != null) {
			mSuccessList = null;
		}
	}

	private void registerContentObservers() {
		ContentResolver resolver = getContentResolver();
		// The true flag (notifyForDescendants) makes changes to any URI under
		// DBProvider.CONTENT_URI trigger mObserver.
		resolver.registerContentObserver(DBProvider.CONTENT_URI,
				true, mObserver);
	}

	private void unregisterContentObservers() {
		getContentResolver().unregisterContentObserver(mObserver);
	}

	/**
	 * Only reopens the debounce gate, so the next change notification can schedule another delayed
	 * run.
	 */
	private void onDBListChanged() {
		if (mObserver != null) {
			mObserver.start_timer = 0;
		}
	}

	/**
	 * getPosCmdThread returns a negative value when no 407 thread is tracked, and only then is a
	 * new fetch started. The worker fills mInOutAPKList, which mUIHandler adopts as mAPKList when
	 * the 407 message arrives.
	 */
	private void getDeletedPreloadAppList() {
		int ret = StationEnv.getPosCmdThread(this.mStationThreads, 407);
		if (ret < 0) {
			if (this.mAPKList != null) {
				this.mAPKList.clear();
			}
			StationThreadInfo info = new StationThreadInfo(this.mContext,
					407, this.mUIHandler);
			info.mInOutAPKList = null;
			StationThread background = new StationThread(info);
			StationEnv.addCmdThread(this.mStationThreads, 0, background);
			background.start();
		}
	}

	/**
	 * Same pattern as getDeletedPreloadAppList, using command 408. Its result is handled by the
	 * 408 case of mUIHandler.
	 */
	private void getInstalledPreloadAppList() {
		int ret = StationEnv.getPosCmdThread(this.mStationThreads, 408);
		if (ret < 0) {
			if (this.mAPKList != null) {
				this.mAPKList.clear();
			}
			StationThreadInfo info = new StationThreadInfo(this.mContext,
					408, this.mUIHandler);
			info.mInOutAPKList = null;
			StationThread background = new StationThread(info);
			StationEnv.addCmdThread(this.mStationThreads, 0, background);
			background.start();
		}
	}

	/**
	 * Throws away the old view data and builds a new adapter from mAPKList. An entry without
	 * app_name is listed under its packageName. view_pos is the row to scroll to. The closing
	 * onChange call arms the 700 ms observer debounce directly. Nothing happens when mAPKList is
	 * null.
	 */
	private void drawList(int view_pos) {
		if (this.mAPKList != null) {
			if (ui_main_list_view != null) {
				ui_main_list_view.clearViewdata();
				ui_main_list_view = null;
			}
			ui_main_list_view = new StationuiMainListView();
			if (ui_main_list_view != null) {
				ui_main_list_view.setMListType(mListType);
				for (int i = 0; i < this.mAPKList.size(); i++) {
					protocolPkgInfo apkinfo = this.mAPKList.get(i);
					String size = apkinfo.pkgSize;
					String app_display_name = apkinfo.app_name;
					if (apkinfo.app_name == null) {
						app_display_name = apkinfo.packageName;
					}
					ui_main_list_view.setItem(apkinfo.iCon,
							app_display_name, size, apkinfo.versionName,
							apkinfo.sapkid);
				}
				StationNewandUpListAdapter mainListAdapter = ui_main_list_view
						.getNewandUpListAdapter(this.mContext);
				mainListAdapter.setAdapterListType(this.mListType);
				mainListAdapter.setOnClickListner(new StationButtonOnclick());
				this.setListAdapter(mainListAdapter);
				this.setSelection(view_pos);
				stationmanageListViewAttach();
				if (mObserver != null)
					mObserver.onChange(false);
			}
		}
	}

	/**
	 * Redraws rows without rebuilding them. This is used after setItemState changes an item's
	 * state in place.
	 */
	private void refreshList() {
		if (ui_main_list_view != null) {
			StationNewandUpListAdapter app_ui_list = ui_main_list_view
					.getNewandUpListAdapter(this);
			if (app_ui_list != null) {
				app_ui_list.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Row buttons report their inherited position, which is passed on with the view.
	 */
	class StationButtonOnclick extends StationOnClickListener {

		@Override
		public void onClick(View v) {
			itemClickListenerProcess(
					position, v);
		}
	}

	/**
	 * In list 107, an item whose state is 300 or more gets error toast -513 instead of a new
	 * install. Example: a single install sets the state to 301 (see procCmdBroadcast), so tapping
	 * that row again only shows the toast until drawInstallListResult resets it to 0. In list 108
	 * the position is saved and a confirmation dialog is shown.
	 */
	private void itemClickListenerProcess(int position, View v) {
		StationNewandUpListAdapter mainListAdapter = (StationNewandUpListAdapter) this
				.getListAdapter();
		int nState = mainListAdapter.getItemState(position);
		StationuiMainListItem item = mainListAdapter.getItem(position);
		if (mListType == 107) {
			if (nState >= 300) {
				StationUIControl.ErrToastMsg(mContext, null,
						-513, 3 * 1000, 0);
			} else {
				installSelectedItem(position);
			}
		} else if (this.mListType == 108) {
			this.mListWorkPosition = position;
			drawDeleteConfirmDialog();
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

	}

	private void stationmanageListViewAttach() {
		ListView lv = this.getListView();
		// The list's current selector drawable is stored in listselecotr.
		listselecotr = lv.getSelector();
		lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> av, View v, int pos,
					long id) {
				return itemLongClickListenerProcess(pos);
			}
		});
	}

	/**
	 * Returning false reports the long press as not consumed.
	 */
	private boolean itemLongClickListenerProcess(int position) {
		this.mListWorkPosition = position;
		popupInstallorDelMenuMake(position);
		return (false);
	}

	/**
	 * Builds a list dialog titled with the app name, or the package name when app_name is null.
	 * Its single entry reads install or delete depending on mListType. Its click listener ignores
	 * which and acts on mListWorkPosition, which itemLongClickListenerProcess set just before.
	 */
	private void popupInstallorDelMenuMake(int pos) {
		if (this.mAPKList == null || this.mAPKList.size() == 0) {
			return;
		}
		protocolPkgInfo apkinfo = this.mAPKList.get(pos);
		String title = apkinfo.app_name;
		if (title == null) {
			title = apkinfo.packageName;
		}

		if (this.mUiDialog != null) {
			this.mUiDialog.dissmiss();
			this.mUiDialog = null;
		}
		if (this.mUiDialog == null) {
			this.mUiDialog = new stationUiDialog(mContext);
		}

		StationNewandUpListAdapter mainListAdapter = (StationNewandUpListAdapter) this
				.getListAdapter();
		StationuiMainListItem item = mainListAdapter.getItem(pos);
		ArrayList<String> arr = new ArrayList<String>();
		String itemstr = null;

		if (this.mListType == 107) {
			itemstr = mContext.getResources().getString(
					R.string.str_btn_install);
		} else if (this.mListType == 108) {
			itemstr = mContext.getResources().getString(R.string.str_btn_delete);
		}

		arr.add(itemstr);
		String[] sTemp = arr.toArray(new String[arr.size()]);
		this.mUiDialog.makeListAlertDialog(title, sTemp,
				popUpMenuInstallDeleteClickListener);
		this.mUiDialog.setCanceledOnTouchOutside(true);
		this.mUiDialog.show();
	}

	/**
	 * Dismisses the menu first, then installs or uninstalls the remembered position and clears it.
	 */
	private final DialogInterface.OnClickListener popUpMenuInstallDeleteClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (PreloadActivity.this.mUiDialog != null) {
				PreloadActivity.this.mUiDialog.dissmiss();
				PreloadActivity.this.mUiDialog = null;
			}

			if (PreloadActivity.this.mListType == 107) {
				installSelectedItem(PreloadActivity.this.mListWorkPosition);
			} else if (PreloadActivity.this.mListType == 108) {
				uninstallSelectItem(PreloadActivity.this.mListWorkPosition);
			}
			PreloadActivity.this.mListWorkPosition = -1;
		}
	};

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = null;
		menu.clear();
		if (GUI_STATE_IS_SHOW_ALL_BUTTON == mCurrnetType) {
			item = menu.add(Menu.NONE, 9, Menu.NONE, R.string.str_btn_allapp);
			item.setIcon(R.drawable.station_optionmenu_runall);
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			item.setEnabled(true);
		} else if (GUI_STATE_IS_SHOW_ALL_CANCEL_BUTTON == mCurrnetType) {
			item = menu.add(Menu.NONE, 9, Menu.NONE,
					R.string.str_new_btn_all_cancel);
			item.setIcon(R.drawable.station_optionmenu_cancelalll);
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			item.setEnabled(true);
		} else {
			menu.clear();
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Makes a new PopupMenu anchored on the action bar button on every tap. The menu resource is
	 * chosen from the current mListType.
	 */
	private View.OnClickListener installedORdeletedOnclick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			PreloadActivity.this.mPopupMenu = new PopupMenu(
					PreloadActivity.this.mContext,
					PreloadActivity.this.mActionButton_main);
			PreloadActivity.this.mMenu = PreloadActivity.this.mPopupMenu
					.getMenu();
			if (mListType == 107) {
				PreloadActivity.this.mPopupMenu.getMenuInflater()
						.inflate(R.menu.preload_installed_menu,
								PreloadActivity.this.mMenu);
			} else if (mListType == 108) {
				PreloadActivity.this.mPopupMenu.getMenuInflater().inflate(
						R.menu.preload_deleted_menu,
						PreloadActivity.this.mMenu);
			}
			PreloadActivity.this.mPopupMenu
					.setOnMenuItemClickListener(mainTab_popmenulistenr);
			PreloadActivity.this.mPopupMenu.show();
		}
	};

	/**
	 * Switches the list through deletedAppOnClick or installedAppOnClick and relabels the action
	 * bar button to match. It returns false after handling the item.
	 */
	private PopupMenu.OnMenuItemClickListener mainTab_popmenulistenr = new PopupMenu.OnMenuItemClickListener() {
		@Override
		public boolean onMenuItemClick(MenuItem item) {
			String btntxt = "";
			if (item.getItemId() == R.id.option_menu_preload_deleted_app) {
				PreloadActivity.this.deletedAppOnClick();
				btntxt = "삭제된 앱";
			} else if (item.getItemId() == R.id.option_menu_preload_installed_app) {
				PreloadActivity.this.installedAppOnClick();
				btntxt = PreloadActivity.this
						.getString(R.string.str_new_installed_app);
			}
			PreloadActivity.this.mActionButton_main.setText(btntxt);
			return false;
		}
	};

	/**
	 * Only GUI_STATE_IS_SHOW_INIT inflates and installs the custom view holding
	 * mActionButton_main. Every call records the type and invalidates the menu so
	 * onPrepareOptionsMenu redraws it. For example, actionBarSetting(0) leaves the menu empty.
	 */
	private void actionBarSetting(int type) {
		if (type == GUI_STATE_IS_SHOW_INIT) {
			ActionBar actionBar = this.getActionBar();
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setDisplayShowCustomEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(false);
			actionBar.setHomeButtonEnabled(false);
			LinearLayout actionBtnLayout = (LinearLayout) LayoutInflater.from(
					this.mContext).inflate(R.layout.station_actionmode_custom,
					null);
			mActionButton_main = (Button) actionBtnLayout
					.findViewById(R.id.action_spinner_btn);
			String btntxt = "";
			if (mListType == 107) {
				btntxt = "삭제된 앱";
			} else if (this.mListType == 108) {
				btntxt = "설치된 앱";
			}
			mActionButton_main.setText(btntxt);
			actionBar.setCustomView(actionBtnLayout);
			mActionButton_main.setOnClickListener(installedORdeletedOnclick);
		}
		mCurrnetType = type;
		this.invalidateOptionsMenu();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 9:
			if (this.mListType == 107) {
				installAllOrCancleAll();
			} else {
				uninstallAllapp();
			}
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Copies mAPKList into a new list, so the worker's input list is a different instance from
	 * mAPKList, which removeMarkList later edits.
	 */
	private void uninstallAllapp() {
		List<protocolPkgInfo> work_apk_list = new ArrayList<protocolPkgInfo>();

		for (int i = 0; i < this.mAPKList.size(); i++) {
			protocolPkgInfo apkinfo = this.mAPKList.get(i);
			work_apk_list.add(apkinfo);
		}
		doUninstall(work_apk_list, true);
	}

	/**
	 * mListType is set before the fetch so drawList and the click handlers act in the new mode.
	 * The other list's fetch thread is removed so its completion is not adopted. getInfoCmdThread
	 * in mUIHandler finds no info for it and skips it.
	 */
	private void installedAppOnClick() {
		this.mListType = 108;
		StationEnv.removeCmdThread(this.mStationThreads,
				StationEnv.getPosCmdThread(this.mStationThreads, 407), true);
		if (this.mUiDialog != null) {
			this.mUiDialog.dissmiss();
			this.mUiDialog = null;
		}
		getInstalledPreloadAppList();
	}

	/**
	 * Mirror of installedAppOnClick for list 107; it removes any tracked 408 fetch before starting
	 * the 407 fetch.
	 */
	private void deletedAppOnClick() {
		this.mListType = 107;
		StationEnv.removeCmdThread(this.mStationThreads,
				StationEnv.getPosCmdThread(this.mStationThreads, 408),
				true);
		if (this.mUiDialog != null) {
			this.mUiDialog.dissmiss();
			this.mUiDialog = null;
		}
		getDeletedPreloadAppList();
	}

	/**
	 * The same menu item toggles. While StationEnv reports a running 303 (install) thread it
	 * cancels; otherwise it installs a copy of every listed entry.
	 */
	private void installAllOrCancleAll() {
		List<protocolPkgInfo> work_apk_list = new ArrayList<protocolPkgInfo>();

		for (int i = 0; i < this.mAPKList.size(); i++) {
			protocolPkgInfo apkinfo = this.mAPKList.get(i);
			work_apk_list.add(apkinfo);
		}

		if (StationEnv.isRunCmdThread(303)) {
			cancelInstallAllApp();
		} else {
			doInstall(work_apk_list, true);
		}
	}

	/**
	 * After the install thread stops, the menu goes back to the all button if entries remain, or
	 * is cleared with state 0.
	 */
	private void cancelInstallAllApp() {
		StationEnv.stopCmdThread(this.mStationThreads, 303, true);
		if (this.mAPKList.size() > 0) {
			actionBarSetting(GUI_STATE_IS_SHOW_ALL_BUTTON);
		} else {
			actionBarSetting(0);
		}
	}

	/**
	 * For a multi run, successful entries are marked by nulling pkgSize and then removed, and the
	 * list is redrawn. Every row is unchecked and each failed entry is rechecked by its source
	 * dir. Example: total 5, 3 successes and 0 failures gives the toast "3 <success>\n2 <cancel>".
	 * Any failure shows only the failure count. A single run that fails puts the entry back,
	 * because doUninstall already removed it.
	 */
	private void drawUninstallListResult(int total_num, boolean is_multi) {
		protocolPkgInfo apkinfo = null;
		if (this.mSuccessList == null || this.mFailList == null) {
			return;
		}

		if (is_multi == true) {
			for (int i = 0; i < this.mSuccessList.size(); i++) {
				apkinfo = this.mSuccessList.get(i);
				delMarkInstallApp(apkinfo.packageName);
			}
			removeMarkList();
			drawList(0);

			this.loadingUIStop();// 로딩 다이얼로그 삭제

			StationNewandUpListAdapter mainListAdapter = (StationNewandUpListAdapter) this
					.getListAdapter();
			if (mainListAdapter != null) {
				int count = mainListAdapter.getCount();
				for (int i = 0; i < count; i++) {
					mainListAdapter.getItem(i).setCheck(false);
				}

				for (int i = 0; i < this.mFailList.size(); i++) {
					apkinfo = this.mFailList.get(i);
					checkOfFileName(apkinfo.sOurceDir); // 정상적으로 처리되지 않은 항목은 다시
														// 체크.
				}

				if (this.mFailList.size() > 0) {
					String fail_msg_str = this
							.getString(R.string.str_al_do_fail_apk);
					StationUIControl.SendToastMsg(mContext, null,
							this.mFailList.size() + " " + fail_msg_str,
							6 * 500, 0);
				} else {
					if (total_num != this.mSuccessList.size()) {
						String n_success_str = this
								.getString(R.string.str_al_do_n_success_del_apk);
						String n_cancel_str = this
								.getString(R.string.str_al_do_n_cancel_del_apk);
						String disp_str = this.mSuccessList.size() + " "
								+ n_success_str + "\n"
								+ (total_num - this.mSuccessList.size()) + " "
								+ n_cancel_str;
						StationUIControl.SendToastMsg(mContext, null,
								disp_str, 6 * 500, 0);
					} else {
						StationUIControl.ErrToastMsg(mContext, null,
								3, 6 * 500, 0);
					}
				}
			}
		} else {
			if (this.mFailList.size() > 0) {
				this.mAPKList.addAll(this.mFailList);
				drawList(0);
				StationUIControl.ErrToastMsg(mContext, null,
						-506, 6 * 500, 0);
			} else {
				StationUIControl.ErrToastMsg(mContext, null,
						3, 6 * 500, 0);
			}
		}
	}

	/**
	 * A null pkgSize is the removal marker that removeMarkList looks for. It has to run before
	 * removeMarkList.
	 */
	private void delMarkInstallApp(String pkg_name) {
		int pos = StationProtocolControl.getPosAPKList(this.mAPKList, pkg_name);
		if (pos >= 0) {
			protocolPkgInfo apkinfo = this.mAPKList.get(pos);
			apkinfo.pkgSize = null;
		}
	}

	/**
	 * i-- after a removal rechecks the element that shifted into slot i. Example: [a, x, y, b]
	 * with x and y marked removes x at i=1, steps back, then finds y at i=1 and removes it too.
	 */
	private void removeMarkList() {
		if (this.mAPKList != null) {
			for (int i = 0; i < this.mAPKList.size(); i++) {
				protocolPkgInfo apkinfo = this.mAPKList.get(i);
				if (apkinfo.pkgSize == null) {
					this.mAPKList.remove(i);
					i--;
				}
			}
		}
	}

	/**
	 * Installed entries stay in the list. For a multi run, rows are unchecked, failed ones are
	 * rechecked by source dir, and a count toast is shown as in the uninstall case. For a single
	 * run the toast comes from the first failure, or else the first success. That entry's state
	 * goes back to 0, clearing the 301 set while it installed, so it can be tapped again.
	 */
	private void drawInstallListResult(int total_num, boolean is_multi) {
		protocolPkgInfo apkinfo = null;
		if (this.mSuccessList == null || this.mFailList == null) {
			return;
		}

		if (is_multi == true) {
			StationNewandUpListAdapter mainListAdapter = (StationNewandUpListAdapter) this
					.getListAdapter();
			if (mainListAdapter != null) {
				int count = mainListAdapter.getCount();
				// With an empty adapter, a multi run shows no toast at all.
				if (count > 0) {
					for (int i = 0; i < count; i++) {
						mainListAdapter.getItem(i).setCheck(false);
					}

					for (int i = 0; i < this.mFailList.size(); i++) {
						apkinfo = this.mFailList.get(i);
						checkOfFileName(apkinfo.sOurceDir); // 정상적으로 설치가안된놈들은 다시
															// 체크.
					}

					if (this.mFailList.size() > 0) {
						String fail_msg_str = this
								.getString(R.string.str_al_do_fail_apk);
						StationUIControl.SendToastMsg(mContext, null,
								this.mFailList.size() + " " + fail_msg_str,
								6 * 500, 0);
					} else {
						if (total_num != this.mSuccessList.size()) {
							String n_success_str = this
									.getString(R.string.str_al_do_n_success_apk);
							String n_cancel_str = this
									.getString(R.string.str_al_do_n_cancel_apk);
							String disp_str = this.mSuccessList.size() + " "
									+ n_success_str + "\n"
									+ (total_num - this.mSuccessList.size())
									+ " " + n_cancel_str;
							StationUIControl.SendToastMsg(mContext, null,
									disp_str, 6 * 500, 0);
						} else {
							StationUIControl.ErrToastMsg(mContext, null,
									9, 6 * 500, 0);
						}
					}
				}
			}
		} else {
			if (this.mFailList.size() > 0) {
				apkinfo = this.mFailList.get(0);
				StationUIControl.ErrToastMsg(mContext, null,
						-601, 6 * 500, 0);
			} else if (this.mSuccessList.size() > 0) {
				apkinfo = this.mSuccessList.get(0);
				StationUIControl.ErrToastMsg(mContext, null,
						9, 6 * 500, 0);
			}

			if (apkinfo != null) {
				setStateInfo(apkinfo.sOurceDir, 0);
			}

			this.refreshList();
		}
	}

	/**
	 * Finds the entry by source dir in mAPKList and checks the row at the same adapter position.
	 */
	private void checkOfFileName(String file_name) {
		StationNewandUpListAdapter mainListAdapter = (StationNewandUpListAdapter) this
				.getListAdapter();
		int find_pos = StationProtocolControl.getPosAPKListSD(this.mAPKList,
				file_name);
		if (find_pos >= 0) {
			mainListAdapter.getItem(find_pos).setCheck(true);
		}
	}

	/**
	 * pos must be a valid index into mAPKList; the empty and null checks do not bound it.
	 */
	private void installSelectedItem(int pos) {
		if (this.mAPKList == null) {
			return;
		}
		if (this.mAPKList.size() == 0) {
			return;
		}
		List<protocolPkgInfo> work_apk_list = new ArrayList<protocolPkgInfo>();
		protocolPkgInfo apkinfo = this.mAPKList.get(pos);
		work_apk_list.add(apkinfo);
		doInstall(work_apk_list, false);
	}

	/**
	 * Same preconditions as installSelectedItem; it hands one entry to doUninstall as a single
	 * run.
	 */
	private void uninstallSelectItem(int pos) {
		if (this.mAPKList == null) {
			return;
		}
		if (this.mAPKList.size() == 0) {
			return;
		}
		List<protocolPkgInfo> work_apk_list = new ArrayList<protocolPkgInfo>();
		protocolPkgInfo apkinfo = this.mAPKList.get(pos);
		work_apk_list.add(apkinfo);
		doUninstall(work_apk_list, false);
	}

	private void removeInstallApp(String pkg_name) {
		StationProtocolControl.delAPKList(this.mAPKList, pkg_name);
	}

	/**
	 * A multi run opens the progress dialog first, sized by item count and summed pkgSize. A
	 * single run removes the entry from mAPKList and redraws at once, before the worker runs.
	 * Either way a 302 thread gets the list, and is_multi goes in mInputflag1, which mUIHandler
	 * reads back to choose how to report.
	 */
	private void doUninstall(List<protocolPkgInfo> apk_list, boolean is_multi) {
		if (apk_list != null) {
			if (is_multi == true) {
				int nSize = apk_list.size();
				makeCopyDialog(true,
						this.getString(R.string.str_new_menu_delete),
						uninstallCancelListbtn, nSize,
						makeTotalSizeFromlist(apk_list));
			} else {
				protocolPkgInfo apkinfo = apk_list.get(0);
				removeInstallApp(apkinfo.packageName);
				drawList(0);
			}
			StationThreadInfo info = new StationThreadInfo(this.mContext,
					302, this.mUIHandler);
			this.mIncrementId++;
			info.id = this.mIncrementId;
			info.mInOutAPKList = apk_list;
			info.mInputflag1 = is_multi;
			StationThread background = new StationThread(info);
			StationEnv.addCmdThread(this.mStationThreads, 0, background);
			background.start();
		}
	}

	/**
	 * The menu switches to cancel-all for single installs too. installAllOrCancleAll uses the
	 * tracked 303 thread to decide between cancelling and starting.
	 */
	private void doInstall(List<protocolPkgInfo> apk_list, boolean is_multi) {
		if (apk_list != null) {
			if (is_multi == true) {
				int nSize = apk_list.size();
				makeCopyDialog(true, this.getString(R.string.str_btn_install),
						installCancelListbtn, nSize,
						makeTotalSizeFromlist(apk_list));
			}
			actionBarSetting(GUI_STATE_IS_SHOW_ALL_CANCEL_BUTTON);
			StationThreadInfo info = new StationThreadInfo(this.mContext,
					303, this.mUIHandler);
			this.mIncrementId++;
			info.id = this.mIncrementId;
			info.mInOutAPKList = apk_list; // APK List save about install
			info.mInputflag1 = is_multi;
			StationThread background = new StationThread(info);
			StationEnv.addCmdThread(this.mStationThreads, 0, background);
			background.start();
		}
	}

	/**
	 * Handles per-item progress broadcasts from the workers. Keys missing from the bundle read as
	 * 0, false or null. PKG_POS is zero-based, so PKG_POS 2 becomes progress 3.
	 */
	private void procCmdBroadcast(int cmd, Bundle bundle) {
		String pkg_name = bundle.getString("PKG_NAME");
		String file_name = bundle.getString("FILE_NAME");
		int ret = bundle.getInt("RESULT");
		int progress = bundle.getInt("PKG_POS") + 1;
		String app_size = bundle.getString("PKG_SIZE");
		int total_num = bundle.getInt("PKG_TOTAL_NUM");
		long sum_size = bundle.getLong("PKG_SUM_SIZE");
		long total_size = bundle.getLong("PKG_TOTAL_SIZE");
		boolean is_multi = bundle.getBoolean("IS_MULTI");

		switch (cmd) {
		case 302:
			// A RESULT of 5 on a 302 broadcast only updates the dialog's current name and size.
			if (5 == ret) {
				drawCopyInfo(pkg_name, app_size);
				break;
			}
			if (is_multi == true) {
				// If the dialog is gone during a multi run, it is rebuilt when StationEnv reports
				// an active 302 thread for the same total_num. It is seeded with the running byte
				// sum and the current package name.
				if (this.mUiDialog == null) {
					int ret_cmd_pos = StationEnv.getPosActiveCmdThread(
							this.mStationThreads, 302, total_num);
					if (ret_cmd_pos >= 0) {
						this.loadingUIStop();
						makeCopyDialog(false,
								this.getString(R.string.str_new_menu_delete),
								uninstallCancelListbtn, total_num, total_size);
						if (this.mUiDialog != null) {
							this.mUiDialog.setSizeofDownLoad(sum_size);
							this.mUiDialog.setMsgAlertString(pkg_name);
							String appsize = app_size;
							if (appsize != null) {
								this.mUiDialog.setMsg2String(uiUtil
										.convertSizeStr(appsize));
							}
							this.mUiDialog.show();
						}
					}
				}

				if (this.mUiDialog != null) {
					// Progress is applied only when the dialog was built for the same item count,
					// so a dialog from a different run is not advanced.
					if (this.mUiDialog.getMContCount() == total_num) {
						this.mUiDialog.setSizeofDownLoad(sum_size);
						this.mUiDialog.setNTotalSize(total_size);
						setPosListItem(progress);
					}
				}
			}
			break;
		case 303:
			// A RESULT of 7 on a 303 broadcast updates the dialog for a multi run. For a single
			// run it sets the row's state to 301, which blocks a repeat tap until the result
			// resets it.
			if (7 == ret) {
				if (is_multi == true) {
					drawCopyInfo(pkg_name, app_size);
				} else {
					setStateInfo(file_name, 301);
					this.refreshList();
				}
				break;
			}
			if (is_multi == true) {
				if (this.mUiDialog == null) {
					int ret_cmd_pos = StationEnv.getPosActiveCmdThread(
							this.mStationThreads, 303, total_num);
					if (ret_cmd_pos >= 0) {
						makeCopyDialog(false,
								this.getString(R.string.str_btn_install),
								installCancelListbtn, total_num, total_size);
						if (this.mUiDialog != null) {
							this.mUiDialog.setSizeofDownLoad(sum_size);
							this.mUiDialog.setMsgAlertString(pkg_name);
							if (app_size != null) {
								this.mUiDialog.setMsg2String(uiUtil
										.convertSizeStr(app_size));
							}
							this.mUiDialog.show();
						}
					}
				}
				if (this.mUiDialog != null) {
					if (this.mUiDialog.getMContCount() == total_num) {
						this.mUiDialog.setSizeofDownLoad(sum_size);
						this.mUiDialog.setNTotalSize(total_size);
						this.setPosListItem(progress);
					}
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Returns 1 while value is below the dialog's max and 0 otherwise. Example: with max 5, value
	 * 3 gives 1 and value 5 gives 0. It also returns 0 when no dialog exists.
	 */
	public int setPosListItem(int value) {
		int rc = 0;
		if (this.mUiDialog != null) {
			this.mUiDialog.setMProgressVal(value);
			if (value < this.mUiDialog.getMMax()) {
				rc = 1;
			} else {
				rc = 0;
			}
		}
		return rc;
	}

	/**
	 * size must be a plain decimal number or null. Long.parseLong throws NumberFormatException on
	 * anything else. A null size counts as 0.
	 */
	private void drawCopyInfo(String pkg_name, String size) {
		if (this.mUiDialog != null) {
			this.mUiDialog.setMsgAlertString(pkg_name);
			this.mUiDialog.setMsg2String(uiUtil.convertSizeStr(size));

			long nSize = 0;
			if (size != null) {
				nSize = Long.parseLong(size);
			}
			this.mUiDialog.setMnSizeofCurrent(nSize);
		}
	}

	/**
	 * Stops the install thread and closes the progress dialog. Its completion message, if one
	 * still arrives, runs through the 303 case of mUIHandler.
	 */
	public DialogInterface.OnClickListener installCancelListbtn = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			StationEnv.stopCmdThread(PreloadActivity.this.mStationThreads,
					303, true);
			PreloadActivity.this.dialogDissmiss();
		}
	};

	/**
	 * Hides the loading views, stops the uninstall thread and closes the progress dialog.
	 */
	public DialogInterface.OnClickListener uninstallCancelListbtn = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			PreloadActivity.this.loadingUIStop();
			StationEnv.stopCmdThread(PreloadActivity.this.mStationThreads,
					302, true);
			PreloadActivity.this.dialogDissmiss();
		}
	};

	/**
	 * max is the item count. It sets the progress range and is stored as the dialog's count, which
	 * procCmdBroadcast compares with total_num. is_show false lets the caller seed values before
	 * showing.
	 */
	public void makeCopyDialog(boolean is_show, String title,
			DialogInterface.OnClickListener negativelistener, int max, long ntotalsize) {
		this.dialogDissmiss();
		this.mUiDialog = new stationUiDialog(mContext);
		String cancel_str = this.getString(R.string.str_btn_cancel);
		this.mUiDialog.makeprogressAlertDialog(null, title, null, null,
				null, null, null, cancel_str, negativelistener, null, max);
		this.mUiDialog.setMContCount(max);
		this.mUiDialog.setNTotalSize(ntotalsize);

		Dialog dialog = this.mUiDialog.getDialog();
		if (dialog != null) {
			dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					boolean rc = true;

					// Back on key-down stops every listed command and closes the dialog. Other
					// back and search events are consumed so they do not dismiss it. All other
					// keys pass through.
					if (event.getAction() == KeyEvent.ACTION_DOWN
							&& keyCode == KeyEvent.KEYCODE_BACK) {
						if (PreloadActivity.this.mUiDialog != null) {
							StationEnv.stopCmdThread(
									PreloadActivity.this.mStationThreads,
									302, true);
							StationEnv.stopCmdThread(
									PreloadActivity.this.mStationThreads,
									300, true);
							StationEnv.stopCmdThread(
									PreloadActivity.this.mStationThreads,
									305, true);
							StationEnv.stopCmdThread(
									PreloadActivity.this.mStationThreads,
									301, true);
							StationEnv.stopCmdThread(
									PreloadActivity.this.mStationThreads,
									303, true);
							PreloadActivity.this.dialogDissmiss();
						}
					} else if ((keyCode != KeyEvent.KEYCODE_BACK)
							&& (keyCode != KeyEvent.KEYCODE_SEARCH)) {
						rc = false;
					}
					return rc;
				}
			});
		}
		if (is_show == true) {
			this.mUiDialog.show();
		}
	}

	/**
	 * One receiver instance serves three filters. The package filter needs the "package" data
	 * scheme because package broadcasts carry package: URIs. An IntentFilter with a data scheme
	 * rejects intents without data, so the two custom actions need their own scheme-less filters.
	 */
	private void registerIntentReceivers() {
		if (mApplicationsReceiver == null) {
			mApplicationsReceiver = new ApplicationsIntentReceiver();
		}

		IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
		filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
		filter.addDataScheme("package");
		registerReceiver(mApplicationsReceiver, filter);

		IntentFilter app_exe_result_filter = new IntentFilter(
				"com.almero.app.apkmanager.receiver.AppExeResult");
		registerReceiver(mApplicationsReceiver, app_exe_result_filter);

		IntentFilter station_thread_info_filter = new IntentFilter(
				"com.almero.app.apkmanager.receiver.stationthreadinfocmd");
		registerReceiver(mApplicationsReceiver, station_thread_info_filter);
	}

	/**
	 * A single unregisterReceiver call drops all three registrations of the receiver.
	 */
	private void unregisterIntentReceivers() {
		if (mApplicationsReceiver != null) {
			unregisterReceiver(mApplicationsReceiver);
		}
		mApplicationsReceiver = null;
	}

	/**
	 * msg.what is the command id and arg1 the result code. A message is acted on only while
	 * StationEnv still tracks a thread for that id. After handling, that thread is removed, so
	 * each completion is processed at most once.
	 */
	public Handler mUIHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int ret = msg.arg1;
			StationThreadInfo info = StationEnv.getInfoCmdThread(
					PreloadActivity.this.mStationThreads, msg.what);
			if (info != null) {
				switch (msg.what) {
				case 407:
					PreloadActivity.this.loadingUIStop();
					if (ret < 0) {
						Toast.makeText(PreloadActivity.this.mContext,
								"not found Preload app", Toast.LENGTH_SHORT)
								.show();
					} else {
						// Adopts the worker's list object as mAPKList, replacing the list that
						// getDeletedPreloadAppList cleared.
						PreloadActivity.this.mAPKList = info.mInOutAPKList;
						drawList(0);
						if (PreloadActivity.this.mAPKList.size() > 0) {
							actionBarSetting(GUI_STATE_IS_SHOW_ALL_BUTTON);
						}
					}
					break;
				case 408: {
					PreloadActivity.this.loadingUIStop();
					if (ret < 0) {
						Toast.makeText(PreloadActivity.this.mContext,
								"not found Preload app", Toast.LENGTH_SHORT)
								.show();
					} else {
						PreloadActivity.this.mAPKList = info.mInOutAPKList;
						drawList(0);
						if (PreloadActivity.this.mAPKList.size() > 0) {
							actionBarSetting(GUI_STATE_IS_SHOW_ALL_BUTTON);
						}
					}
				}
					break;
				case 302:
					PreloadActivity.this.loadingUIStop();
					// 작업 완료 시점
					PreloadActivity.this.mFailList = info.mOutFailList;
					PreloadActivity.this.mSuccessList = info.mOutSuccessList;
					if (info.mInOutAPKList != null) {
						if (info.IsActiveThead()) {
							PreloadActivity.this.dialogDissmiss();
						}
						drawUninstallListResult(
								info.mInOutAPKList.size(),
								info.mInputflag1);
					}
					PreloadActivity.this.refreshList();
					break;
				case 303:
					// 작업 완료 시점
					if (mListType == 107) {
						PreloadActivity.this.loadingUIStop();
						PreloadActivity.this.mFailList = info.mOutFailList;
						PreloadActivity.this.mSuccessList = info.mOutSuccessList;
						PreloadActivity.this.drawList(0);

						if (info.mInOutAPKList != null) {
							if (info.IsActiveThead()) {
								PreloadActivity.this.dialogDissmiss();
							}
							if (PreloadActivity.this.mAPKList.size() > 0) {
								actionBarSetting(GUI_STATE_IS_SHOW_ALL_BUTTON);
							}
							drawInstallListResult(
									info.mInOutAPKList.size(),
									info.mInputflag1);
						}
					}
					break;
				default:
					break;
				}
				StationEnv.removeCmdThread(
						PreloadActivity.this.mStationThreads,
						StationEnv.getPosCmdThread(
								PreloadActivity.this.mStationThreads, msg.what),
						true);
			}
		}
	};

	/**
	 * Handles the custom result and progress actions plus package broadcasts. For PACKAGE_ADDED,
	 * the entry whose package name matches the URI is removed from mAPKList. A non-negative return
	 * from delAPKList, together with an emptied list, clears the action bar menu.
	 */
	private class ApplicationsIntentReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.almero.app.apkmanager.receiver.AppExeResult".equals(action)) {
				Bundle bundle = intent.getExtras();
				if (bundle != null) {
					String name = bundle.getString("name");
					int result = bundle.getInt("result");

					if (name != null) {
						procPkgResultBroadcast(name, result);
					}
				}
			} else if ("com.almero.app.apkmanager.receiver.stationthreadinfocmd".equals(action)) {
				Bundle bundle = intent.getExtras();
				if (bundle != null) {
					int cmd = bundle.getInt("NAME");
					procCmdBroadcast(cmd, bundle);
				}
			} else if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
				String packageName = null;
				Uri uri = intent.getData();
				if (uri != null) {
					packageName = uri.getSchemeSpecificPart();
				}
				int pos = StationProtocolControl.delAPKList(
						PreloadActivity.this.mAPKList, packageName);
				if (pos >= 0) {
					drawList(pos);
				}
				if (pos >= 0 && PreloadActivity.this.mAPKList.size() <= 0) {
					actionBarSetting(0);
				}
			}
		}
	}

	/**
	 * The three listed error codes become error toasts. For result 1, a name containing the fixed
	 * substring is removed from mAPKList and the list is redrawn at the removed position.
	 */
	private void procPkgResultBroadcast(String pkg_name, int err) {
		switch (err) {
		case -402:
		case -201:
		case -102:
			StationUIControl.ErrToastMsg(mContext, null,
					err, 3 * 1000, 0);
			break;
		case 1:
			if (pkg_name != null) {
				if (pkg_name.contains("com.almero.firmware.dat")) {
					int pos = StationProtocolControl.delAPKList(
							this.mAPKList, pkg_name);
					if (pos >= 0) {
						this.drawList(pos);
					}
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Locates the row by source dir and sets its state. Nothing happens without an adapter or a
	 * match.
	 */
	private void setStateInfo(String file_name, int nState) {
		StationNewandUpListAdapter mainListAdapter = (StationNewandUpListAdapter) this
				.getListAdapter();
		if (mainListAdapter == null) {
			return;
		}
		int pos = StationProtocolControl.getPosAPKListSD(mAPKList, file_name);
		if (pos >= 0) {
			mainListAdapter.setItemState(pos, nState);
		}
	}

	/**
	 * Sums pkgSize over the list, skipping null sizes. Long.decode also accepts 0x, # and
	 * leading-0 octal forms. Example: "100", "250" and null add up to 350. An empty or null list
	 * returns 0.
	 */
	private long makeTotalSizeFromlist(List<protocolPkgInfo> apk_list) {
		long ret = 0;
		if (apk_list == null) {
			return ret;
		} else {
			if (apk_list.size() < 1) {
				return ret;
			}
		}
		for (int i = 0; i < apk_list.size(); i++) {
			long size;
			protocolPkgInfo pi = apk_list.get(i);
			if (pi.pkgSize != null) {
				size = Long.decode(pi.pkgSize);
				ret += size;
			}
		}
		return ret;
	}

	/**
	 * Safe to call when no dialog is open; it also empties the shared slot.
	 */
	private void dialogDissmiss() {
		if (this.mUiDialog != null) {
			this.mUiDialog.dissmiss();
			this.mUiDialog = null;
		}
	}

	/**
	 * Hides the loading spinner and its container. Nothing happens when the spinner view is not
	 * present.
	 */
	private void loadingUIStop() {
		ProgressBar pb = (ProgressBar) findViewById(R.id.ProgressBar01);
		if (pb != null) {
			pb.setVisibility(View.GONE);
			LinearLayout ly = (LinearLayout) findViewById(R.id.LinearLayout01);
			ly.setVisibility(View.GONE);
		}
	}

	/**
	 * mListWorkPosition must already hold a valid index. Back or search on key-down closes the
	 * dialog without uninstalling.
	 */
	private void drawDeleteConfirmDialog() {
		this.dialogDissmiss();
		this.mUiDialog = new stationUiDialog(mContext);

		String strTitle = this.getString(R.string.str_btn_delete);
		String ok_strBtn = this.getString(R.string.str_ask_yes);
		String cancel_strBtn = this.getString(R.string.str_ask_no);

		protocolPkgInfo apkinfo = this.mAPKList.get(this.mListWorkPosition);
		String appname = apkinfo.app_name;
		if (appname == null)
			appname = apkinfo.packageName;

		String msg = "\n" + this.getString(R.string.str_delete_question_app)
				+ "\n";
		this.mUiDialog.makeAlertDialog(null, strTitle, null, msg, null, ok_strBtn,
				deleteConfirmOKListener, cancel_strBtn,
				deleteConfirmCancelListener);
		Dialog dialog = this.mUiDialog.getDialog();
		if (dialog != null) {
			dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					boolean rc = false;
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						if ((keyCode == KeyEvent.KEYCODE_SEARCH)
								|| (keyCode == KeyEvent.KEYCODE_BACK)) {
							PreloadActivity.this.dialogDissmiss();
							rc = true;
						}
					}
					return rc;
				}
			});
		}
		this.mUiDialog.show();
	}

	/**
	 * Uninstalls the remembered entry as a single run, then clears the position.
	 */
	private final DialogInterface.OnClickListener deleteConfirmOKListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			PreloadActivity.this
					.uninstallSelectItem(PreloadActivity.this.mListWorkPosition);
			PreloadActivity.this.mListWorkPosition = -1;
		}
	};

	/**
	 * Closes the confirmation and forgets the remembered position.
	 */
	private final DialogInterface.OnClickListener deleteConfirmCancelListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			PreloadActivity.this.dialogDissmiss();
			PreloadActivity.this.mListWorkPosition = -1;
		}
	};

	/**
	 * start_timer acts as a gate. The first change sets it to 1 and posts DBUpdateCheckRunable 700
	 * ms later, and further changes are ignored until the runnable resets it to 0. The callbacks
	 * use a Handler created on the thread that constructs the activity.
	 */
	private class DBChangeObserver extends ContentObserver {
		public int start_timer = 0;

		public DBChangeObserver() {
			super(new Handler());
		}

		@Override
		public void onChange(boolean selfChange) {
			if (PreloadActivity.this.mUIHandler != null) {
				if (start_timer == 0) {
					start_timer = 1;
					PreloadActivity.this.mUIHandler
							.removeCallbacks(DBUpdateCheckRunable);
					PreloadActivity.this.mUIHandler.postDelayed(
							DBUpdateCheckRunable, 700);
				}
			}
		}
	}
}
