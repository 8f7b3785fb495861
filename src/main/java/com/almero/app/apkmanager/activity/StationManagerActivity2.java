/*
 * Shows either the installed apps or the saved APK files in a list, and runs save, install,
 * uninstall and delete jobs on them through background StationThread workers. Each job is a
 * StationThreadInfo tagged with a command code and kept in mStationThreads. When a worker finishes
 * it sends a Message to mUIHandler; while it runs it reports progress through a broadcast that
 * procCmdBroadcast handles. mAPKList holds what the list shows and mTempAPKList holds a fuller
 * snapshot, so search and select modes can filter it and copySearchListToAPKList can later restore
 * it. mListType and mMenuSelectPos together decide the menu items, the list filtering and what a
 * confirm does, while the progress bar's visibility serves as the busy flag that isloadingUI
 * reads.
 */
package com.almero.app.apkmanager.activity;

import android.app.ActionBar;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.ActionMode;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import com.almero.app.apkmanager.ApkManager;
import com.almero.app.apkmanager.R;
import com.almero.app.apkmanager.StationConfig;
import com.almero.app.apkmanager.StationEnv;
import com.almero.app.apkmanager.StationProtocolControl;
import com.almero.app.apkmanager.StationThread;
import com.almero.app.apkmanager.StationThreadInfo;
import com.almero.app.apkmanager.StationTimer;
import com.almero.app.apkmanager.StationUIControl;
import com.almero.app.apkmanager.database.DBProvider;
import com.almero.app.apkmanager.file.APKFileControl;
import com.almero.app.apkmanager.protocol.protocolException;
import com.almero.app.apkmanager.protocol.protocolPkgInfo;
import com.almero.app.apkmanager.protocol.protocolServiceManger;
import com.almero.app.apkmanager.ui.StationMainListAdapter;
import com.almero.app.apkmanager.ui.StationOnClickListener;
import com.almero.app.apkmanager.ui.StationOnLongClickListener;
import com.almero.app.apkmanager.ui.StationuiMainListItem;
import com.almero.app.apkmanager.ui.StationuiMainListView;
import com.almero.app.apkmanager.ui.stationCompareSort;
import com.almero.app.apkmanager.ui.stationUiDialog;
import com.almero.app.apkmanager.ui.uiUtil;
import com.almero.app.apkmanager.util.DebugPrint;
import com.almero.app.apkmanager.util.hangulutils;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Implements SearchView.OnCloseListener so that closing the action-bar SearchView resets the
 * screen through initUIaction. onClose returns false, so the SearchView still runs its own close
 * behaviour afterwards.
 */
public class StationManagerActivity2 extends ListActivity implements SearchView.OnCloseListener
{
    protected static final String TAG = "StationManagerActivity2";

    /**
     * 1024*1024*1024 is 1,073,741,824, which still fits in an int whose limit is 2,147,483,647.
     * One more factor of 1024 would overflow, so any larger unit would need a long.
     */
    static final int USE_GB_UNIT = 1024 * 1024 * 1024;
    static final int USE_MB_UNIT = 1024 * 1024;

    private static final int QUAKE_DIALOG = 1;
    /**
     * The search-text watchers compare the whole typed string against these fixed codes with
     * equals. A match starts a separate activity, and the list is still filtered by the same text
     * afterwards.
     */
    private static final String HIDDEN_AIRLOG_NUM = "##123654##";
    private static final String HIDDEN_CHECK_NUM_SW_DB = "##123548##";

    private static final String HIDDEN_CHECK_NUM = "##123789##";
    private static final String HIDDEN_CHECK_NUM_B = "##123890##";
    private static final String HIDDEN_CHECK_NUM_CERTUS = "##123891##";

    /**
     * A sentinel search string. When mSearchString equals it, findSearchList stops matching text
     * and keeps only entries whose sOurceDir is set and lacks "/system/".
     * sortByInputMethod(Object, String) returns the list unchanged for it, so the order is kept.
     */
    private static final String ABLE_DELETE_SEARCH_STR = "__DEL__SEARCH__";
    /**
     * These indexes are positions in the list that popupSaveOrDeleteMenuMake builds. Index 0 is
     * always backup or install, and index 1 exists only when the item allows deletion.
     */
    private static final int POPUP_MENU_SAVE = 0;
    private static final int POPUP_MENU_DELETE = 1;
    private static final int POPUP_MENU_MARKET_VIEW = 2;

    final int BUTTON_IMAGE_HEIGHT_OFF_SET = 0;
    final int ONE_EXPAND_LISTITEM_HEIGHT = 205;
    final int MEMORY_PROGRESS_BAR_WIDTH = 100;
    final int MEMORY_PROGRESS_BAR_HEIGHT = 100;
    /**
     * Passed to SearchView.setMaxWidth on the SearchView path of onPrepareOptionsMenu.
     */
    final int MAX_SEARCH_VIEW_WIDTH = 540;
    /**
     * Widths of the action-mode counter view, chosen by exact display pixel width in
     * onCreateActionMode and actionmodecustvieresize: 480 gives 150, 1080 gives 400, and other
     * widths use 230. A width of 320 uses a literal 110 in those methods.
     */
    final int MAX_ACTION_MODE_WIDTH = 230;
    final int WVGA_MAX_ACTION_MODE_WIDTH = 150;
    final int FHD_MAX_ACTION_MODE_WIDTH = 400;
    /**
     * Set to this in onCreate. It is used for services, resources and dialogs throughout,
     * including from the goMarketView thread.
     */
    private Context mContext;
    private StationuiMainListView ui_main_list_view;
    private Button mActionButton_main;
    /**
     * The counter button inside the action-mode custom view. It is created in onCreateActionMode
     * and cleared in onDestroyActionMode. refreshList checks it for null before calling
     * actionmodecustvieresize, because that method writes its text.
     */
    Button mActionButton = null;
    /**
     * drawList builds one adapter row per entry in list order. The checked-item methods therefore
     * read mAPKList.get(i) for adapter index i, and the two must not be reordered separately.
     */
    private List<protocolPkgInfo> mAPKList;

    PopupMenu mPopupMenu;
    private Menu mMenu;
    private View mCustomView;
    private ImageButton mTextClrButton;
    /**
     * Created with the activity, registered in onStart and unregistered in onStop. drawList also
     * calls its onChange directly.
     */
    private DBChangeObserver mObserver = new DBChangeObserver();

    /**
     * Row index saved by a long press and used by the popup and delete-confirm listeners. The
     * value -1 means no row, and DpopUpMenuSaveDeleteClickListener returns early on it.
     */
    private int mListWorkPosition = -1;
    private int mMenuSelectPos = 0;
    private String mSearchString = null;
    /**
     * Passed to drawList as the row to select after a single delete or uninstall, and after a
     * multi delete or uninstall in select mode.
     */
    private int mFirstVisibleItem = 0;
    private stationUiDialog mUiDialog;
    /**
     * Incremented before each job thread is started and stored in info.id, so every job started
     * from this activity gets a different id.
     */
    private int mIncrementId = 0;
    /**
     * Registry of the job threads this activity started. The StationEnv helpers add, find, stop
     * and remove entries in it by command code.
     */
    private ArrayList<StationThread> mStationThreads;
    private int mListType = 0;
    /**
     * Stays false until the first installed-list result reaches mUIHandler. Until then
     * sdTabOnClick returns at once and the SearchView, if one exists, is made unclickable.
     */
    private boolean bDefaultLoading = false;
    /**
     * Snapshot of the fuller list taken by copyAPKToSearchList. findSearchList rebuilds mAPKList
     * from it, so it must be filled before any filtering.
     */
    private List<protocolPkgInfo> mTempAPKList;
    private ListView mlistview = null;
    private View mFocusedView = null;
    /**
     * Set to true when a confirm starts a multi-item job, so a second confirm tap is ignored while
     * it is true. It is cleared on cancel, on error toasts, in refreshList, when setPosListItem
     * reaches the maximum, and when the activity stops or finishes.
     */
    private boolean mRepeatInputCtrl = false;
    /**
     * Toggled by menu item 6 in installed mode. When it is true, getInstallList(boolean) narrows
     * the freshly loaded list to non-system apps.
     */
    private boolean bIsDownList = false;
    /**
     * Filled from StationConfig.GetAppSavePath in saveCheckedItem. With an external card present,
     * 0 selects doBackup and any other value selects doBackupExSD.
     */
    private int savePath = 0;
    /**
     * Version string cached through StationConfig. startAppInfo branches on a leading "2" or "1"
     * and does nothing while it is null.
     */
    private String mPamVer = null;
    /**
     * Failure and success lists of the last finished job, copied from its StationThreadInfo in
     * mUIHandler. The draw*ListResult methods read them.
     */
    private List<protocolPkgInfo> mFailList;
    private List<protocolPkgInfo> mSuccessList;

    private SearchView msearchView = null;
    /**
     * Selects between two search UIs. When true, the custom EditText in the action bar is used
     * (actionBarSetting type 4). When false, a SearchView menu item is built in
     * onPrepareOptionsMenu.
     */
    boolean bsearchactionswitch = true;
    private ActionMode mActionMode;
    private DisplayMetrics outMetrics;
    /**
     * Set by the install cancel button. While it is set installCheckedItem does nothing, and it is
     * cleared when the install result message (303) arrives.
     */
    boolean isCanceling = false;
    private BroadcastReceiver mApplicationsReceiver;
    /**
     * The ListView's own selector, saved in stationmanageListViewAttach and given to every new
     * adapter in drawList.
     */
    private Drawable listselecotr = null;

    // mMenuSelectPos: 301 list, 4 search, 2 save/install, 3 delete
    // mListType: 100 installed apps, 103 saved apks
    private View.OnClickListener searchButtonClickListenr = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            // A repeated tap while already in search mode must not take a new snapshot. At that
            // point mAPKList is already filtered, and copying it would overwrite the full list
            // held in mTempAPKList.
            if(mMenuSelectPos != 4)
            {
                mMenuSelectPos = 4;
                copyAPKToSearchList(false);
                drawSearch();
            }
        }
    };


    public DialogInterface.OnClickListener installCancelListbtn = new DialogInterface.OnClickListener()
    {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            // isCanceling is set before the thread is stopped so that any confirm arriving until
            // the 303 completion message is ignored by installCheckedItem.
            isCanceling = true;
            StationEnv.stopCmdThread(mStationThreads, 303, true);
            dialogDissmiss();
        }
    };


    public DialogInterface.OnClickListener uninstallCancelListbtn = new DialogInterface.OnClickListener()
    {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            // Clearing the flag lets the user start another job. The spinner then keeps the menu
            // disabled until the uninstall result message hides it.
            if(mRepeatInputCtrl == true)
                mRepeatInputCtrl = false;
            loadingStart();
            StationEnv.stopCmdThread(mStationThreads, 302, true);
            dialogDissmiss();
        }
    };


    public DialogInterface.OnClickListener backupCancelListbtn = new DialogInterface.OnClickListener()
    {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            if(mRepeatInputCtrl == true)
                mRepeatInputCtrl = false;
            // A backup runs under 300 or under 305 depending on the save path, and the dialog does
            // not record which one it tracks, so both are stopped.
            StationEnv.stopCmdThread(mStationThreads, 300, true);
            StationEnv.stopCmdThread(mStationThreads, 305, true);
            dialogDissmiss();
        }
    };


    public DialogInterface.OnClickListener deleteCancelListbtn = new DialogInterface.OnClickListener()
    {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            if(mRepeatInputCtrl == true)
                mRepeatInputCtrl = false;
            StationEnv.stopCmdThread(mStationThreads, 301, true);
            dialogDissmiss();
        }
    };


    public View.OnClickListener mSearchCloseClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Hides the keyboard, then drawTabMenu rebuilds the layout in list mode (301). The
            // snapshot is then restored into mAPKList and redrawn from the top.
            InputMethodManager imm = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            drawTabMenu();
            copySearchListToAPKList();
            drawList(0);
            loadingStop();
        }
    };


    public View.OnClickListener mSearchImgClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // The keyboard is hidden only when something has been typed, so tapping the icon on an
            // empty box leaves it open.
            if(mSearchString != null && mSearchString.length() > 0)
            {
                InputMethodManager imm = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        }
    };


    private TextView.OnEditorActionListener mSearchEditorOnEditAction = new TextView.OnEditorActionListener()
    {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
        {
            boolean result = false;
            EditText search_edit = (EditText) v;
            // IME_NULL arrives for a hardware Enter or an action without an id, and only hides the
            // keyboard. The next check, for Done or Enter, runs the explicit-search branch of
            // findSearchList using the typed text, and returns true to consume the event.
            if(actionId == EditorInfo.IME_NULL)
            {
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(search_edit.getWindowToken(), 0);
            }
            if(actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
            {
                findSearchList(false, mSearchString);
                InputMethodManager imm = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                result = true;
            }
            return result;
        }
    };


    private View.OnFocusChangeListener mSearchEditOnFocus = new View.OnFocusChangeListener()
    {
        @Override
        public void onFocusChange(View v, boolean hasFocus)
        {
            EditText search_edit = (EditText) v;
            // Gaining focus shows the keyboard and marks the box selected. Losing focus hides the
            // keyboard again.
            if(hasFocus)
            {
                InputMethodManager imm = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
                search_edit.setSelected(true);
            }
            else
            {
                InputMethodManager imm = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        }
    };


    private TextWatcher searchEditBoxWatcher = new TextWatcher()
    {
        @Override
        public void afterTextChanged(Editable s)
        {
            // Runs after every edit of the custom search box and re-filters the list from
            // mTempAPKList on each keystroke.
            mSearchString = s.toString();
            // hidden codes typed into the search box open service screens
            if(mSearchString.equals(HIDDEN_CHECK_NUM))
            {
                Intent i = new Intent(Intent.ACTION_MAIN);
                i.setClass(mContext, StationVerifyActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(i);
            }
            else if(mSearchString.equals(HIDDEN_CHECK_NUM_SW_DB))
            {
                Intent i = new Intent(Intent.ACTION_MAIN);
                i.setClass(mContext, StationAlarmTestActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                mContext.startActivity(i);
            }
            else if(mSearchString.equals(HIDDEN_AIRLOG_NUM))
            {
                Intent i = new Intent(Intent.ACTION_MAIN);
                i.setClass(mContext, StationAirlogActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(i);
            }
            else if(mSearchString.equals(HIDDEN_CHECK_NUM_B))
            {
                Intent i = new Intent(Intent.ACTION_MAIN);
                i.setClass(mContext, StationLostSetActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(i);
            }
            else if(mSearchString.equals(HIDDEN_CHECK_NUM_CERTUS))
            {
                Intent i = new Intent(Intent.ACTION_MAIN);
                i.setClass(mContext, CertusMainActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(i);
            }

            // The clear button is shown only while there is text. On an empty box,
            // copySearchListToAPKList restores the full list and also sets mSearchString to null,
            // so the following findSearchList call returns without filtering.
            if(mSearchString.length() > 0)
                mTextClrButton.setVisibility(View.VISIBLE);

            if(mSearchString == null || mSearchString.length() == 0)
            {
                copySearchListToAPKList();
                mTextClrButton.setVisibility(View.GONE);
            }
            // With a null searchString, findSearchList takes its upper-case branch. That branch
            // matches either the derived initial-sound form or a case-insensitive substring of the
            // display name.
            findSearchList(false, null);
            drawList(0);
            optionsMenuUpdate();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Keeps the display on and turns it on while this window is shown, so long jobs are not
        // interrupted by the screen going off.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        mContext = this;
        mStationThreads = new ArrayList<StationThread>();
        mTempAPKList = new ArrayList<protocolPkgInfo>();
        mAPKList = new ArrayList<protocolPkgInfo>();

        // The activity always starts in installed mode. The first list load happens in onStart,
        // not here.
        mListType = 100;
        bDefaultLoading = false;


        // The metrics are kept only for their widthPixels, which picks the action-mode counter
        // width.
        Display display = ((WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        // The version is cached in StationConfig. If it is missing, StationProtocolControl is
        // asked, the answer is stored, and then read back so mPamVer always comes from the config.
        mPamVer = StationConfig.GetPamVer(mContext);
        if(mPamVer == null)
        {
            String pam_ver = StationProtocolControl.getPamVer(mContext);
            if(pam_ver != null)
            {
                StationConfig.SetPamVer(mContext, pam_ver);
                mPamVer = StationConfig.GetPamVer(mContext);
            }
        }

        // Sets the content view, resets the mode to 301 and builds the list-mode action bar.
        // onStart reloads the list only when the progress bar is showing.
        drawTabMenu();
    }


    @Override
    protected void onStart()
    {

        super.onStart();

        // The backup notification is removed only when neither backup command is running, so a
        // backup started earlier keeps its notification.
        if(!StationEnv.isRunCmdThread(300) && !StationEnv.isRunCmdThread(305))
        {
            StationUIControl.DelStateNotification(mContext, StationUIControl.STATE_NOTI_BACKUP_PROGRESS_ID);
        }
        
        // If a job is still running and no progress dialog exists, for example after the activity
        // returns to the front, the spinner is shown. isloadingUI then blocks menu actions until
        // the job's result message arrives.
        if((StationEnv.isRunCmdThread(303) == true)
                || (StationEnv.isRunCmdThread(300) == true)
                || (StationEnv.isRunCmdThread(305) == true)
                || (StationEnv.isRunCmdThread(302) == true)
                || (StationEnv.isRunCmdThread(301) == true))
        {
            if(mUiDialog == null)
            {
                loadingStart();
            }
        }
        // The block above may have just started the spinner, so a running job also leads to a list
        // reload here.
        if(isloadingUI())
        {
            if(mListType == 103)
            {
                // Saved mode without a card shows the no-card panel instead of starting a load.
                if(APKFileControl.is_sdcard() == false)
                {
                    loadingStop();
                    drawNoSDcard();
                }
                else
                {
                    if(mMenuSelectPos == 301)
                        getBackupList();
                }
            }
            else
            {
                if(mMenuSelectPos == 301)
                {
                    getInstallList();
                    
                    // The installed list is about to be reloaded, so the removal mark that
                    // onResume also reads is cleared here.
                    ApkManager mg = (ApkManager)getApplication();
                    boolean bpkgremove = mg.IsPKGRemoved();
                    if(bpkgremove)
                    {
                        mg.setPKGRemoved(false);
                    }
                }
            }
        }

        // Registered on every start and paired with the unregistration in onStop, so broadcasts
        // and database changes are only handled while the activity is visible.
        registerContentObservers();
        registerIntentReceivers();
    }

    
    @Override
    protected void onStop()
    {
        super.onStop();

        // Receivers are dropped while the activity is stopped, so progress broadcasts from running
        // jobs are not seen until onStart registers them again.
        unregisterContentObservers();
        unregisterIntentReceivers();
        
        // The dialog is dismissed only when no job is running. A running job keeps its dialog, so
        // the later result message can still close it.
        if(!(StationEnv.isRunCmdThread(303) == true
                || StationEnv.isRunCmdThread(300) == true
                || StationEnv.isRunCmdThread(305) == true
                || StationEnv.isRunCmdThread(302) == true
                || StationEnv.isRunCmdThread(301) == true))
        {
            if(mUiDialog != null)
            {
                mUiDialog.dissmiss();
                mUiDialog = null;
            }
            if(mRepeatInputCtrl == true)
                mRepeatInputCtrl = false;
        }
    }

    
    @Override
    public void finish()
    {
        // Clears the duplicate-confirm guard, then drops the job registry. onDestroy does the same
        // with a different flag.
        if(mRepeatInputCtrl == true)
            mRepeatInputCtrl = false; 
        super.finish();
        
        StationEnv.removeAllCmdThread(mStationThreads, false);
    }
    
    
    @Override
    protected void onDestroy()
    {        
        super.onDestroy();
        
        // Job threads are removed from the registry first. The handler reference and views are
        // then nulled, so DBChangeObserver.onChange, which checks mUIHandler, posts nothing more.
        StationEnv.removeAllCmdThread(mStationThreads, true);
        mUIHandler = null;
        msearchView = null;
        if(outMetrics!=null)
        {
            outMetrics=null;
        }

        
        if(mUiDialog != null)
        {
            mUiDialog.dissmiss();
        }
        mUiDialog = null;
        
        if(ui_main_list_view != null)
        {
            // Empties the adapter of the last built list view before dropping the reference.
            StationMainListAdapter mainListAdapter = ui_main_list_view.getMainListAdapter(mContext);
            mainListAdapter.listClear();
            ui_main_list_view = null;
        }

        if(mAPKList != null)
            mAPKList = null;

        if(mTempAPKList != null)
            mTempAPKList = null;

        if(mFailList != null)
            mFailList = null;

        if(mSuccessList != null)
            mSuccessList = null;
    }

    
    @Override
    protected void onPause()
    {
        super.onPause();
    }

    
    @Override
    protected void onRestart()
    {
        super.onRestart();
    }


    @Override
    protected void onResume()
    {
        super.onResume();

        // Another component can mark a package as removed. The current list is reloaded once for
        // that mark, and only when no job is running.
        boolean bpkgremove;
        ApkManager mg = (ApkManager)getApplication();
        bpkgremove = mg.IsPKGRemoved();
        if(bpkgremove)
        {
            if((StationEnv.isRunCmdThread(303) != true)
                    && (StationEnv.isRunCmdThread(300) != true)
                    && (StationEnv.isRunCmdThread(305) != true)
                    && (StationEnv.isRunCmdThread(302) != true)
                    && (StationEnv.isRunCmdThread(301) != true))
            {
                // In installed mode the reload happens only in list or search mode, so a selection
                // made in select mode is not wiped out.
                if(mListType == 100)
                {
                    if(mMenuSelectPos == 301 || mMenuSelectPos == 4)
                        getInstallList();
                }
                else if(mListType == 103)
                {
                    getBackupList();
                }
            }
           // The mark is cleared even when a job blocked the reload, so a mark set while a job was
           // running is not acted on later.
           mg.setPKGRemoved(false);
        }
    }

    
    /**
     * Switches to the installed list. A pending saved-list load (304) is cancelled so that its
     * late result cannot replace the installed list. The snapshot is cleared and any dialog is
     * dismissed before the reload.
     */
    private void installTabOnClick() 
    {
        hideNoSDcard();

        LinearLayout install_lay = (LinearLayout) findViewById(R.id.installLayout);
        install_lay.setClickable(true);
        install_lay.setSelected(true);

        LinearLayout saved_lay = (LinearLayout) findViewById(R.id.savedLayout);
        saved_lay.setSelected(false);

        ImageView tabImageView_01 = (ImageView) findViewById(R.id.tabImageView01);
        tabImageView_01.setBackgroundResource(R.drawable.skystation_tap_icon1_select);

        ImageView tabImageView_03 = (ImageView) findViewById(R.id.tabImageView03);
        tabImageView_03.setBackgroundResource(R.drawable.skystation_tap_icon2_normal);

        mListType = 100;
        
        StationEnv.removeCmdThread(mStationThreads, StationEnv.getPosCmdThread(mStationThreads, 304), true);

        if(mTempAPKList != null)
            mTempAPKList.clear();
        if(mUiDialog != null)
        {
            mUiDialog.dissmiss();
            mUiDialog = null;
        }
        getInstallList();
    }

    
    private void sdTabOnClick() 
    {
        // The saved tab stays inactive until the first installed-list load has finished.
        if(bDefaultLoading == false)
            return;

        LinearLayout install_lay = (LinearLayout) findViewById(R.id.installLayout);
        install_lay.setSelected(false);

        LinearLayout saved_lay = (LinearLayout) findViewById(R.id.savedLayout);
        saved_lay.setClickable(true);
        saved_lay.setSelected(true);

        ImageView tabImageView_01 = (ImageView) findViewById(R.id.tabImageView01);
        tabImageView_01.setBackgroundResource(R.drawable.skystation_tap_icon1_normal);

        ImageView tabImageView_03 = (ImageView) findViewById(R.id.tabImageView03);
        tabImageView_03.setBackgroundResource(R.drawable.skystation_tap_icon2_select);

        mListType = 103;
        // Cancels a pending installed-list load (207) so its result cannot overwrite the saved
        // list.
        StationEnv.removeCmdThread(mStationThreads, StationEnv.getPosCmdThread(mStationThreads, 207), true);
        if(APKFileControl.is_sdcard() == false)
        {
            StationEnv.removeCmdThread(mStationThreads, StationEnv.getPosCmdThread(mStationThreads, 207), true);
            // Without a card the visible list is set to null, so drawList draws nothing new. Later
            // null checks treat the list as empty.
            mAPKList = null;

            if(mTempAPKList != null)
                mTempAPKList.clear();
            loadingStop();
            drawNoSDcard();
        }
        else
        {
            hideNoSDcard();

            if(mTempAPKList != null)
                mTempAPKList.clear();
            if(mUiDialog != null)
            {
                mUiDialog.dissmiss();
                mUiDialog = null;
            }
            getBackupList();
        }
    }

    
    /**
     * Only one mUiDialog exists at a time, so any current dialog is dismissed first. The item
     * count and total size stored here let procCmdBroadcast match a progress broadcast to this
     * dialog by comparing getMContCount with the job's total. With is_show false the caller fills
     * the fields and shows the dialog itself.
     */
    public void makeCopyDialog(boolean is_show, String title, final DialogInterface.OnClickListener negativelistener, int max, long ntotalsize)
    {
        String ok_strBtn = null;
        String cancel_strBtn = null;
        String msg = null;
        String msg2 = null;
        
        dialogDissmiss();
            
        mUiDialog = new stationUiDialog(mContext);
        
        cancel_strBtn = getString(R.string.str_btn_cancel);
            
        mUiDialog.makeprogressAlertDialog(null, title, msg, msg2, null, ok_strBtn, null, cancel_strBtn, negativelistener, null, max);
        mUiDialog.setMContCount(max);
        mUiDialog.setNTotalSize(ntotalsize);
        Dialog dialog = mUiDialog.getDialog();
        if(dialog != null)
        {
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener()
            {
                @Override
                public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event)
                {
                    boolean result = false;
                    
                    // The back key stops every job code, because the dialog does not record which
                    // job it tracks. Back and search keys in other phases, such as key up, are
                    // consumed as well, so the default handling never closes the dialog.
                    if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_BACK))
                    {
                        if(mUiDialog != null)
                        {
                            StationEnv.stopCmdThread(mStationThreads, 302, true);
                            StationEnv.stopCmdThread(mStationThreads, 300, true);
                            StationEnv.stopCmdThread(mStationThreads, 305, true);
                            StationEnv.stopCmdThread(mStationThreads, 301, true);
                            StationEnv.stopCmdThread(mStationThreads, 303, true);
                            dialogDissmiss();
                            if(mRepeatInputCtrl == true)
                                mRepeatInputCtrl = false;
                        }
                        result = true;
                    }
                    else
                    {
                        if(((keyCode == KeyEvent.KEYCODE_BACK) || (keyCode == KeyEvent.KEYCODE_SEARCH)))
                            result=true;
                    }
                    return result;
                }
            });
        }

        if(is_show)
            mUiDialog.show();
    }

    
    /**
     * Returns 1 while the value is below the dialog's maximum. It returns 0 on reaching the
     * maximum, when it also clears the duplicate-confirm guard, and 0 when there is no dialog.
     * With a maximum of 5, a value of 3 returns 1 and a value of 5 returns 0. procCmdBroadcast
     * ignores the result.
     */
    public int setPosListItem(int value)
    {
        int result = 0;

        if(mUiDialog != null)
        {
            mUiDialog.setMProgressVal(value);
            if(value >= mUiDialog.getMMax())
            {
                if(mRepeatInputCtrl == true)
                    mRepeatInputCtrl = false;                
            }
            else
            {
                result = 1;
            }
        }
        return result;
    }


    /**
     * Mode 2 saves installed apps or installs saved files, and mode 3 uninstalls or deletes.
     * mRepeatInputCtrl lets only the first confirm through until a result or cancel clears it. Any
     * other mode opens search.
     */
    private void doConfirmAction()
    {
        if(mMenuSelectPos == 2)
        {
            if(mRepeatInputCtrl == false)
            {
                mRepeatInputCtrl = true;
                if(mListType == 100)
                {
                    saveCheckedItem();
                }
                else if(mListType == 103)
                {
                    installCheckedItem();
                }
            }
        }
        else if(mMenuSelectPos == 3)
        {
            if(mRepeatInputCtrl == false)
            {
                mRepeatInputCtrl = true;                    
                if(mListType == 100)
                {
                    uninstallCheckedItem();
                }
                else if(mListType == 103)
                {
                    deleteCheckedItem();
                }
            }
        }
        else
        {
            drawSearch();
        }
    }
    
    
    /**
     * The guard is cleared first whatever happens next. While the spinner shows, the exit is
     * refused with error toast -514. Otherwise the action mode is closed and the list returns to
     * list mode with the full list.
     */
    private void doCancelAction()
    {
        if(mRepeatInputCtrl == true)
            mRepeatInputCtrl = false; 
        
        if(isloadingUI() == true)
        {
            StationUIControl.ErrToastMsg(mContext, null, -514, 3000, 0);
        }
        else
        {
            if(mActionMode != null)
            {
                mActionMode.finish();
                mActionMode = null;
            }
            drawTabMenu();
            copySearchListToAPKList();
            drawList(0);
            loadingStop();
        }
    }
    
    
    private void drawSearch()
    {
        // Hides the title, help, tab and search layouts, leaving the action bar as the only search
        // UI. actionBarSetting(4) then builds the search box.
        RelativeLayout ltitleLayout = (RelativeLayout) findViewById(R.id.titleLayout);
        ltitleLayout.setVisibility(View.GONE);
        
        LinearLayout lhelpLayout = (LinearLayout) findViewById(R.id.helpLineButton);
        lhelpLayout.setVisibility(View.GONE);

        LinearLayout ltabLayout = (LinearLayout) findViewById(R.id.tabButtonLayout);
        ltabLayout.setVisibility(View.GONE);

        LinearLayout lSearchLayout = (LinearLayout) findViewById(R.id.searchLayout);
        lSearchLayout.setVisibility(View.GONE);

        mMenuSelectPos = 4;
        actionBarSetting(4);

        helpLineCtrl(false);
    }

    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Returning true lets the menu show. The items are built in onPrepareOptionsMenu on every
        // invalidateOptionsMenu, so they always match the current mode.
        DebugPrint.println(TAG, "onCreateOptionsMenu mListType:"+mListType);

        super.onCreateOptionsMenu(menu);

        return true;
    }

    
    public void optionsMenuUpdate()
    {
        invalidateOptionsMenu();
    }

    
    private int getCheckedListCount()
    {
        // Counts adapter rows whose check is set, and returns 0 when there is no adapter yet.
        StationMainListAdapter mainListAdapter = (StationMainListAdapter) getListAdapter();
        int nCheckedList = 0;
        if(mainListAdapter != null)
        {
            int nMainListCount = mainListAdapter.getCount();
            StationuiMainListItem item;
            for(int i = 0; i < nMainListCount; i++)
            {
                item = mainListAdapter.getItem(i);                
                if(item.getCheck() == true)
                {
                    nCheckedList++;
                }
            }
            return  nCheckedList;
        }
        return nCheckedList;
    }


    private int getListTotalCount()
    {
        int nTotalList = 0;
        StationMainListAdapter mainListAdapter = (StationMainListAdapter) getListAdapter();
        
        if(mainListAdapter != null)
        {
            int nMainListCount = mainListAdapter.getCount();
            nTotalList = nMainListCount;
        }
        return  nTotalList;
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // The menu is rebuilt from scratch on every call. Item ids 1 sort, 2 save or install, 3
        // delete, 4 search and 6 filter toggle are the ids that onOptionsItemSelected switches on.
        menu.clear();
        int nMainListCount = getListTotalCount();
        if(4 == mMenuSelectPos)
        {
            MenuItem itemSearch = null;
            MenuItem itemSave = null;

            // SearchView path. Its internal mSearchButton field is reached by reflection to
            // replace the icon, and any failure there is ignored, so the view keeps its default
            // icon.
            if(bsearchactionswitch == false)
            {
                itemSearch = menu.add(Menu.NONE, 4, 0, R.string.str_btn_search);
                itemSearch.setIcon(R.drawable.actionbar_icon_search_w);
                itemSearch.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                
                if (msearchView == null)
                    msearchView = new SearchView(mContext);
                msearchView.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
                try
                {
                    Field searchField = SearchView.class.getDeclaredField("mSearchButton");
                    searchField.setAccessible(true);
                    ImageView searchBtn = (ImageView) searchField.get(msearchView);
                    searchBtn.setImageResource(R.drawable.actionbar_icon_search_w);
                }
                catch(NoSuchFieldException | IllegalArgumentException | IllegalAccessException e) {  }

                msearchView.setOnQueryTextListener(onqueryTextListener);

                msearchView.setMaxWidth(MAX_SEARCH_VIEW_WIDTH);
                msearchView.setIconifiedByDefault(false);
                itemSearch.setActionView(msearchView);

                if(bDefaultLoading == false)
                    msearchView.setClickable(false);
            }
            
            if(mListType == 100)
            {
                itemSave = menu.add(Menu.NONE, 2, 0, R.string.str_new_menu_save);
            }
            else if(mListType == 103)
            {
                itemSave = menu.add(Menu.NONE, 2, 0, R.string.str_btn_install);
            }

            MenuItem itemDelete = menu.add(Menu.NONE, 3, 0, R.string.str_new_menu_delete);
            // Actions are hidden in search mode when the saved list has no card, when the adapter
            // is empty, or when mAPKList is empty.
            if((APKFileControl.is_sdcard() == false && mListType == 103) || nMainListCount == 0 || isAPKList() == false)
            {
                itemDelete.setEnabled(false);
                itemDelete.setVisible(false);

                if(bsearchactionswitch == false)
                {
                    itemSearch.setEnabled(false);
                    itemSearch.setVisible(false);
                }

                if(itemSave != null)
                {
                    itemSave.setEnabled(false);
                    itemSave.setVisible(false);
                }
            }
        }
        else if(301 == mMenuSelectPos)
        {
            MenuItem itemSearch = menu.add(Menu.NONE, 4, 0, R.string.str_btn_search);
            MenuItem itemSort = null;
            MenuItem itemSave = null;

            if(bsearchactionswitch == false)
            {
                // A new SearchView is built on every prepare in list mode, and the listeners and
                // width are attached to that new view each time.
                if(msearchView != null)
                {
                    msearchView = null;
                }
                if (msearchView == null)
                {
                    msearchView = new SearchView(mContext);
                    msearchView.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
                    try
                    {
                        Field searchField = SearchView.class.getDeclaredField("mSearchButton");
                        searchField.setAccessible(true);
                        ImageView searchBtn = (ImageView) searchField.get(msearchView);
                        searchBtn.setImageResource(R.drawable.actionbar_icon_search_w);
                    }
                    catch(NoSuchFieldException | IllegalArgumentException | IllegalAccessException e) { }
                }
                msearchView.setOnQueryTextListener(onqueryTextListener);
                msearchView.setOnSearchClickListener(searchButtonClickListenr);
                msearchView.setMaxWidth(MAX_SEARCH_VIEW_WIDTH);
                itemSearch.setActionView(msearchView);
            }
            itemSort = menu.add(Menu.NONE, 1, 0, R.string.str_new_menu_sort);

            if(mListType == 100)
            {
                itemSave = menu.add(Menu.NONE, 2, 0, R.string.str_new_menu_save);
                itemSave.setIcon(R.drawable.stationoptionmenu_save);
                itemSave.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            else if(mListType == 103)
            {
                // The install entry appears in saved mode only when the saved list has entries.
                if(mAPKList != null && mAPKList.size() > 0)
                {
                    itemSave = menu.add(Menu.NONE, 2, 0, R.string.str_btn_install);
                    itemSave.setIcon(R.drawable.stationoptionmenu_install);
                    itemSave.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                }
            }

            MenuItem itemDelete = menu.add(Menu.NONE, 3, 0, R.string.str_new_menu_delete);

            // The toggle label depends on bIsDownList, so it names the state that choosing it will
            // switch to.
            if(mListType == 100)
            {
                if(bIsDownList == true)
                    menu.add(Menu.NONE, 6, 0, R.string.str_new_menu_showallapp);
                else
                    menu.add(Menu.NONE, 6, 0, R.string.str_new_menu_showappdnonly);
            }
            // The same emptiness rules as search mode, but here they also hide sort and search.
            if((APKFileControl.is_sdcard() == false && mListType == 103) || nMainListCount == 0 || isAPKList() == false)
            {
                itemSort.setEnabled(false);
                itemSort.setVisible(false);
                itemDelete.setEnabled(false);
                itemDelete.setVisible(false);
                itemSearch.setEnabled(false);
                itemSearch.setVisible(false);                
                if(itemSave != null)
                {
                    itemSave.setEnabled(false);
                    itemSave.setVisible(false);
                }
            }

            // While the spinner shows, the actions stay visible but are disabled. Below, save or
            // install is also hidden while loading.
            ProgressBar pb = (ProgressBar) findViewById(R.id.ProgressBar01);
            if(pb.isShown() == true)
            {
                itemSort.setEnabled(false);
                itemDelete.setEnabled(false);
                itemSearch.setEnabled(false);
                if(itemSave != null)
                    itemSave.setEnabled(false);
            }

            if(isloadingUI() == true)
            {
                if(itemSave != null)
                    itemSave.setVisible(false);
            }
        }
        
        return super.onPrepareOptionsMenu(menu);
    }
   
 
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        return super.dispatchKeyEvent(event);
    }

    
    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event)
    {
        // A long press of the search key is consumed so the system search does not open.
        if(keyCode == KeyEvent.KEYCODE_SEARCH)
        {
           return true;
        }
        
        return super.onKeyLongPress(keyCode, event);
    }

    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean result = true;
        // Tracking starts only on the first press of the search key, so onKeyUp can tell a
        // completed short press. In select or search modes, back returns to list mode instead of
        // leaving the activity.
        if(keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0)
        {
            event.startTracking();
        }
        else if((keyCode == KeyEvent.KEYCODE_BACK) && ((mMenuSelectPos == 2) || 
                (mMenuSelectPos == 3) || (mMenuSelectPos == 4)))
        {
            drawTabMenu();
            copySearchListToAPKList();
            drawList(0);
            loadingStop();
        }
        else
        {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean result = true;

        // A completed short press of the search key enters search from list mode when the list has
        // entries. In saved mode a card is also required. Any other key returns false even though
        // super has already seen it.
        super.onKeyUp(keyCode, event);
        if (keyCode == KeyEvent.KEYCODE_SEARCH
                && event.isTracking() && !event.isCanceled()) {
            if(301 == mMenuSelectPos && mListType == 100)
            {
                if(isAPKList() == true)
                {
                    copyAPKToSearchList(false);
                    drawSearch();
                    loadingStop();
                }
            }
            else if(301 == mMenuSelectPos && mListType == 103)
            {
                if((APKFileControl.is_sdcard() == true) && (isAPKList() == true))
                {
                    copyAPKToSearchList(false);
                    drawSearch();
                    loadingStop();
                }
            }
        }
        else
        {
            result = false;
        }
        return result;
    }

    /**
     * Builds the yes/no confirmation for the long-pressed row. The back or search key dismisses it
     * without resetting mListWorkPosition, while the no button does reset it.
     */
    private void drawDeleteConfirmDialog()
    {
        String strTitle = null;
        String msg = null;
        String ok_strBtn = null;
        String cancel_strBtn = null;

        dialogDissmiss();
        
        mUiDialog = new stationUiDialog(mContext);
        strTitle = getString(R.string.str_btn_delete);

        ok_strBtn = getString(R.string.str_ask_yes);
        cancel_strBtn = getString(R.string.str_ask_no);
        // mListWorkPosition must be a valid index here. It is set by the long-press handlers
        // before the popup that leads to this dialog.
        protocolPkgInfo apkinfo = mAPKList.get(mListWorkPosition);
        String appname = apkinfo.app_name;
        
        if(appname == null)
            appname = apkinfo.packageName;
        msg = "\n"+getString(R.string.str_delete_question_app)+"\n";
        mUiDialog.makeAlertDialog(null, strTitle, null, msg, null, ok_strBtn, deleteConfirmOKListener, cancel_strBtn, deleteConfirmCancelListener);
        Dialog dialog = mUiDialog.getDialog();
        if(dialog != null)
        {
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener()
            {
                @Override
                public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event)
                {
                    boolean result = false;
                    
                    if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        ((keyCode == KeyEvent.KEYCODE_BACK) || (keyCode == KeyEvent.KEYCODE_SEARCH)))
                    {
                        dialogDissmiss();
                        result = true;
                    }
                    return result;
                }
            });
        }
        mUiDialog.show();
    }

    
    private void drawingLoadingDialog(String tilte)
    {
        
    }
    
    
    /**
     * Builds the long-press popup. Entry 0 is always backup or install, and delete is added as
     * entry 1 only for deletable items. For a deletable item the list is two entries long, and
     * choosing index 1 opens the delete confirmation.
     */
    private void popupSaveOrDeleteMenuMake(final int pos)
    {
        String itemstr = null;
        if(mAPKList == null)
            return;
        if(mAPKList.size() == 0)
            return;
        // The row must exist in mAPKList, and the adapter row at the same index supplies the
        // deletable flag.
        protocolPkgInfo apkinfo = mAPKList.get(pos);
        String title = apkinfo.app_name;
        if(title == null)
            title = apkinfo.packageName;
        if(mUiDialog != null)
        {
            mUiDialog.dissmiss();
            mUiDialog = null;
        }
        if(mUiDialog == null)
            mUiDialog = new stationUiDialog(mContext);
        StationMainListAdapter mainListAdapter = (StationMainListAdapter) getListAdapter();
        final StationuiMainListItem item = mainListAdapter.getItem(pos);
        String[] sTemp;
        ArrayList<String> arr = new ArrayList<String>();
        
        if(mListType == 100)
        {
            itemstr = mContext.getResources().getString(R.string.str_btn_backup);
        }
        else
        {
            itemstr = mContext.getResources().getString(R.string.str_btn_install);
        }
        arr.add(itemstr);
        if(item.isBEnableDelte() == true)
        {
            itemstr = mContext.getResources().getString(R.string.str_btn_delete);
            arr.add(itemstr);
        }
        sTemp = arr.toArray(new String[arr.size()]);
        mUiDialog.makeListAlertDialog(title, sTemp, DpopUpMenuSaveDeleteClickListener);

        // Touching outside the popup closes it without any action.
        mUiDialog.setCanceledOnTouchOutside(true);
        mUiDialog.show();
    }

    
    private final DialogInterface.OnClickListener DpopUpMenuSaveDeleteClickListener = new DialogInterface.OnClickListener()
    {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            if(mUiDialog != null)
            {
                mUiDialog.dissmiss();
                mUiDialog = null;
            }

            // Nothing runs without a saved row. The dialog has already been dismissed above.
            if(mListWorkPosition == -1)
                return;

            
            if(which == POPUP_MENU_SAVE)
            {
                if(mListType == 100)
                {
                    saveSelectedItem(mListWorkPosition);
                }
                else if(mListType == 103)
                {
                    installSelectedItem(mListWorkPosition);
                }
            }
            else if(which == POPUP_MENU_DELETE)
            {
                drawDeleteConfirmDialog();
            }
            else if (which == POPUP_MENU_MARKET_VIEW)
            {
                protocolPkgInfo apkinfo = mAPKList.get(mListWorkPosition);
                drawingLoadingDialog(apkinfo.app_name);
                goMarketView gmthread = new goMarketView(apkinfo.packageName);
                gmthread.start();
            }

        }
    };

    
    private final DialogInterface.OnClickListener deleteConfirmOKListener = new DialogInterface.OnClickListener()
    {
        @Override
        public void onClick(DialogInterface dialog, int which) 
        {                        

            // The confirmed action depends on the mode: uninstall for installed apps and file
            // delete for saved APKs. The position is then reset so it cannot be reused.
            if(mListType == 100)
            {
                uninstallSelectItem(mListWorkPosition);
            }
            else if(mListType == 103)
            {
                deleteSelectItem(mListWorkPosition);
            }

            mListWorkPosition = -1;
        }
    };

    
    private final DialogInterface.OnClickListener deleteConfirmCancelListener = new DialogInterface.OnClickListener()
    {
        @Override
        public void onClick(DialogInterface dialog, int which) 
        {
            // Cancel dismisses the dialog and forgets the row.
            dialogDissmiss();
            mListWorkPosition = -1;
        }
    };
    
    
    /**
     * The order of the sort choices maps which 0, 1 and 2 directly to the sortType that
     * DpopUpMenuClickListener passes to sortByInputMethod.
     */
    private void popMenuMake()
    {
        String title = null;

        if(mUiDialog != null)
        {
            mUiDialog.dissmiss();
            mUiDialog = null;
        }
        if(mUiDialog == null)
            mUiDialog = new stationUiDialog(mContext);
        
        title = mContext.getResources().getString(R.string.str_new_menu_sort);
        String[] items = {
                    mContext.getResources().getString(R.string.str_new_menu_sort_sub_bydate),
                    mContext.getResources().getString(R.string.str_new_menu_sort_sub_byname),
                    mContext.getResources().getString(R.string.str_new_menu_sort_sub_bysize)
        };
        mUiDialog.makeListAlertDialog(title, items, DpopUpMenuClickListener);
        mUiDialog.show();
    }
    
    
    private final DialogInterface.OnClickListener DpopUpMenuClickListener = new DialogInterface.OnClickListener()
    {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            if(mUiDialog != null)
            {
                mUiDialog.dissmiss();
                mUiDialog = null;
            }

            if(mAPKList == null || mAPKList.size() == 0)
                return;

            // Both the visible list and the snapshot are sorted the same way, so restoring the
            // snapshot after a search keeps the chosen order.
            if(which == 0)
            {
                mAPKList = (List<protocolPkgInfo>) sortByInputMethod(mAPKList, 0);
                if(mTempAPKList != null || mTempAPKList.size() > 0)
                {
                    mTempAPKList = (List<protocolPkgInfo>) sortByInputMethod(mTempAPKList, 0);
                }
            }
            else if(which == 1)
            {
                mAPKList = (List<protocolPkgInfo>) sortByInputMethod(mAPKList, 1);
                if(mTempAPKList != null || mTempAPKList.size() > 0)
                {
                    mTempAPKList = (List<protocolPkgInfo>) sortByInputMethod(mTempAPKList, 1);
                }
            }
            else if(which == 2)
            {
                mAPKList = (List<protocolPkgInfo>) sortByInputMethod(mAPKList, 2);
                if(mTempAPKList != null || mTempAPKList.size() > 0)
                {
                    mTempAPKList = (List<protocolPkgInfo>) sortByInputMethod(mTempAPKList, 2);
                }
            }
            drawList(0);            
        }
    };


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = false;
        List<protocolPkgInfo> work_apk_list = null;
        
        // super runs first and again at the end for unhandled ids. While the spinner shows, every
        // choice is ignored and false is returned.
        super.onOptionsItemSelected(item);

        if(isloadingUI() == true)
            return result;
        
        // The list-mode action button is disabled while a choice is handled. Sort and the filter
        // toggle enable it again, and paths that end in drawTabMenu rebuild it through
        // actionBarSetting(301).
        mActionButton_main.setEnabled(false);
        switch(item.getItemId())
        {
            case android.R.id.home:
                // The home arrow shown in search mode returns to list mode.
                initUIaction();
                break;
            case 1:
                if(isAPKList() == false)
                    return true;
                popMenuMake();
                mActionButton_main.setEnabled(true);
                return true;
            case 4:
                copyAPKToSearchList(false);
                drawSearch();
                loadingStop();
                return true;
            case 2:
                {
                    if(isAPKList() == false)
                        return true;
                    // When entering select mode from an installed-app search, the full snapshot is
                    // saved first. copyAPKToSearchList then makes the filtered results the
                    // snapshot, findDeleteApp keeps only the non-system ones, and the full
                    // snapshot is put back. For example, a full list of 50 with a search showing
                    // 8, 2 of them system, gives 6 rows while the snapshot stays at 50.
                    if(mListType == 100 && mMenuSelectPos == 4)
                    {
                        if(mTempAPKList != null)
                        {
                            work_apk_list = new ArrayList<protocolPkgInfo>();
                            for(int i = 0; i < mTempAPKList.size(); i++)
                            {
                                protocolPkgInfo apkinfo = mTempAPKList.get(i);
                                work_apk_list.add(apkinfo);
                            }
                        }
                    }
                    if(mListType == 100)
                    {
                        copyAPKToSearchList(false);
                        findDeleteApp();
                        if(work_apk_list != null && mTempAPKList != null)
                        {
                            mTempAPKList.clear();
                            for(int i = 0; i < work_apk_list.size(); i++)
                            {
                                protocolPkgInfo apkinfo = work_apk_list.get(i);
                                mTempAPKList.add(apkinfo);
                            }
                        }
                    }
                    else if(mListType == 103 && mMenuSelectPos != 4)
                        copyAPKToSearchList(false);

                    // The mode becomes 2 and the rows are redrawn. changeListButtonIcon gives
                    // every row button type 2, which itemClickListenerProcess treats as a check
                    // toggle, and then the action mode starts.
                    drawSelectMenuList(2);
                    drawList(0);
                    loadingStop();

                    changeListButtonIcon(2);
                    mActionMode = startActionMode(mActionModeCallback);
                }
                return true;
            case 3:
                {
                    if(isAPKList() == false)
                        return true;
                    // The same snapshot handling as case 2, so that leaving delete mode restores
                    // the full list.
                    if(mListType == 100 && mMenuSelectPos == 4)
                    {
                        if(mTempAPKList != null)
                        {
                            work_apk_list = new ArrayList<protocolPkgInfo>();
                            for(int i = 0; i < mTempAPKList.size(); i++)
                            {
                                protocolPkgInfo apkinfo = mTempAPKList.get(i);
                                work_apk_list.add(apkinfo);
                            }
                        }
                    }
                    if(mListType == 100)
                    {
                        copyAPKToSearchList(false);
                        findDeleteApp();
                        if(work_apk_list != null && mTempAPKList != null)
                        {
                            mTempAPKList.clear();
                            for(int i = 0; i < work_apk_list.size(); i++)
                            {
                                protocolPkgInfo apkinfo = work_apk_list.get(i);
                                mTempAPKList.add(apkinfo);
                            }
                        }
                    }
                    else if(mListType == 103 && mMenuSelectPos != 4)
                        copyAPKToSearchList(false);

                    drawSelectMenuList(3);

                    drawList(0);
                    loadingStop();
                    
                    // Rows get button type 2 in delete mode too, so taps toggle checks the same
                    // way.
                    changeListButtonIcon(2);
                    mActionMode = startActionMode(mActionModeCallback);
                }
                return true;
            case 6:
                // The filter flips only in installed mode. A pending saved load is cancelled and
                // the installed list is reloaded, and the 207 result applies the filter through
                // getInstallList(bIsDownList).
                if(mListType != 103)
                {
                    if (bIsDownList == true)
                        bIsDownList = false;
                    else
                        bIsDownList = true;
                }
                StationEnv.removeCmdThread(mStationThreads, StationEnv.getPosCmdThread(mStationThreads, 304), true);
                if(mTempAPKList != null)
                {
                    mTempAPKList.clear();
                }
                getInstallList();
                mActionButton_main.setEnabled(true);
                return true;

            // Ids for select all and select none. Both require a non-empty list.
            case 201:
            {
                if(!isAPKList())
                    return true;
                selectWholeItemtoSet(true);
                actionBarSetting(201);
            }
                return true;
            case 202:
            {
                if(!isAPKList())
                    return true;
                selectWholeItemtoSet(false);
                actionBarSetting(202);
            }
                return true;
            default:
                break;
        }
        // After an unhandled choice, focus returns to the view that last held it, if one is known.
        if(mFocusedView != null)
        {
            mFocusedView.requestFocus();
        }
        result = super.onOptionsItemSelected(item);
        
        return result;
    }

    
    private void selectWholeItemtoSet(boolean bSet)
    {
        // Sets the check state of every adapter row and redraws once.
        StationMainListAdapter mainListAdapter = (StationMainListAdapter) getListAdapter();
        int count = mainListAdapter.getCount();
        for(int i = 0; i < count; i++)
        {
            StationuiMainListItem item = mainListAdapter.getItem(i);                
            item.setCheck(bSet);
        }
        mainListAdapter.notifyDataSetChanged();
    }
    
    
    /**
     * Adapter index i is used to read mAPKList.get(i), so the two must be in the same order. This
     * app's own package is never added, so the app never uninstalls itself. An empty selection
     * shows error -510 and clears the guard so the user can try again.
     */
    public void uninstallCheckedItem()
    {
        StationMainListAdapter mainListAdapter = null;
        List<protocolPkgInfo> work_apk_list = new ArrayList<protocolPkgInfo>();        

        if(mAPKList == null || mAPKList.size() == 0)
        {
            StationUIControl.ErrToastMsg(mContext, mUIHandler, -510, 3000, 0);
            if(mRepeatInputCtrl == true)
                mRepeatInputCtrl = false; 
            return;
        }

        mainListAdapter = (StationMainListAdapter) getListAdapter(); 
        int count = mainListAdapter.getCount();
        for(int i = 0; i < count; i++)
        {
            StationuiMainListItem item = mainListAdapter.getItem(i);                
            if(item.getCheck() != false)
            {
                protocolPkgInfo apkinfo = mAPKList.get(i);
                if (apkinfo.packageName.equals("com.almero.app.apkmanager") == false)
                {
                    work_apk_list.add(apkinfo);
                }
            }
        }

        if(work_apk_list.size() > 0)
            doUninstall(work_apk_list, true);
        else
        {
            StationUIControl.ErrToastMsg(mContext, mUIHandler, -510, 3000, 0);
            if(mRepeatInputCtrl == true)
                mRepeatInputCtrl = false; 
        }
    }
    
    
    /**
     * Deletes the checked saved files by passing them to doDelete as a multi-item job. Without an
     * adapter or with nothing checked, error -510 is shown and the guard is cleared.
     */
    public void deleteCheckedItem()
    {
        StationMainListAdapter mainListAdapter = null;
        List<protocolPkgInfo> work_apk_list = new ArrayList<protocolPkgInfo>();

        mainListAdapter = (StationMainListAdapter) getListAdapter(); 
        if(mainListAdapter != null)
        {
            int count = mainListAdapter.getCount();
            for(int i = 0; i < count; i++)
            {
                StationuiMainListItem item = mainListAdapter.getItem(i);                
                if(item.getCheck() != false)
                {
                    protocolPkgInfo apkinfo = mAPKList.get(i);
                    work_apk_list.add(apkinfo);
                }
            }

            if(work_apk_list.size() > 0)
                doDelete(work_apk_list, true);
            else
            {
               StationUIControl.ErrToastMsg(mContext, mUIHandler, -510, 3000, 0);
               if(mRepeatInputCtrl == true)
                    mRepeatInputCtrl = false; 
            }
        }
        else
        {
            StationUIControl.ErrToastMsg(mContext, mUIHandler, -510, 3000, 0);
            if(mRepeatInputCtrl == true)
                mRepeatInputCtrl = false; 
        }
    }

    
    /**
     * Without an adapter, error -510 is shown. While the spinner shows, nothing runs and
     * mRepeatInputCtrl stays as the caller set it.
     */
    public void saveCheckedItem()
    {
        StationMainListAdapter mainListAdapter = null;
        List<protocolPkgInfo> work_apk_list = new ArrayList<protocolPkgInfo>();        

        mainListAdapter = (StationMainListAdapter) getListAdapter(); 
        if(mainListAdapter == null)
        {
            StationUIControl.ErrToastMsg(mContext, mUIHandler, -510, 3000, 0);
            return;
        }
        
        if(isloadingUI() == false)
        {
            int count = mainListAdapter.getCount();
            for(int i = 0; i < count; i++)
            {
                StationuiMainListItem item = mainListAdapter.getItem(i);                
                if(item.getCheck() != false)
                {
                    protocolPkgInfo apkinfo = mAPKList.get(i);
                    work_apk_list.add(apkinfo);
                }
            }

            if(work_apk_list.size() > 0)
            {
                // With an external card present, a saved path of 0 starts doBackup (command 300)
                // and any other value starts doBackupExSD (command 305). Without an external card,
                // doBackup always runs.
                savePath = StationConfig.GetAppSavePath(mContext);
                if(APKFileControl.is_sdcard_external_sd(mContext) == true)
                {
                    if(savePath == 0)
                        doBackup(work_apk_list, true);  
                    else
                        doBackupExSD(work_apk_list, true);  
                }
                else
                {
                    doBackup(work_apk_list, true);
                }
            }
            else
            {
                StationUIControl.ErrToastMsg(mContext, mUIHandler, -510, 3000, 0);
                if(mRepeatInputCtrl == true)
                    mRepeatInputCtrl = false; 
            }
        }
    }
    
    
    /**
     * Skipped completely while an install cancel is pending. Otherwise it collects the checked
     * rows in adapter order and starts a multi-item install.
     */
    public void installCheckedItem()
    {
        if(isCanceling !=true)
        {
            StationMainListAdapter mainListAdapter = null;
            List<protocolPkgInfo> work_apk_list = new ArrayList<protocolPkgInfo>();
            mainListAdapter = (StationMainListAdapter) getListAdapter();
            if(mainListAdapter == null)
            {
                StationUIControl.ErrToastMsg(mContext, mUIHandler, -510, 3000, 0);
                return;
            }
            
            if(isloadingUI() == false)
            {
                int count = mainListAdapter.getCount();
                for(int i = 0; i < count; i++)
                {
                    StationuiMainListItem item = mainListAdapter.getItem(i);                

                    if(item.getCheck() != false)
                    {
                        protocolPkgInfo apkinfo = mAPKList.get(i);
                        work_apk_list.add(apkinfo);
                    }
                }

                if(work_apk_list.size() > 0)
                    doInstall(work_apk_list, true);
                else
                {
                    StationUIControl.ErrToastMsg(mContext, mUIHandler, -510, 3000, 0);
                    if(mRepeatInputCtrl == true)
                        mRepeatInputCtrl = false; 
                }
            }
        }

    }


    /**
     * A bad position is caught and the method returns silently, so no job starts.
     */
    private void uninstallSelectItem(int pos)
    {
        List<protocolPkgInfo> work_apk_list = null;

        if(mAPKList == null || mAPKList.size() == 0)
            return;
        work_apk_list = new ArrayList<protocolPkgInfo>();
        
        try
        {
            protocolPkgInfo apkinfo = mAPKList.get(pos);   
            work_apk_list.add(apkinfo);
        }
        catch(Exception e)
        {
            return;
        }

        doUninstall(work_apk_list, false);
    }

    
    /**
     * Starts a single delete. doDelete removes the entry from both lists before its thread runs.
     */
    private void deleteSelectItem(int pos)
    {
        List<protocolPkgInfo> work_apk_list = null;

        if(mAPKList == null || mAPKList.size() == 0)
            return;
        work_apk_list = new ArrayList<protocolPkgInfo>();
        
        protocolPkgInfo apkinfo = mAPKList.get(pos);
        work_apk_list.add(apkinfo);

        doDelete(work_apk_list, false);
    }

    
    /**
     * The save path is read into a local here, so the savePath field keeps the value from the last
     * multi save.
     */
    private void saveSelectedItem(int pos)
    {
        int savePath = 0;
        if(mAPKList == null || mAPKList.size() == 0)
            return;

        savePath = StationConfig.GetAppSavePath(mContext);
        List<protocolPkgInfo> work_apk_list = null;
        work_apk_list = new ArrayList<protocolPkgInfo>();

        protocolPkgInfo apkinfo = mAPKList.get(pos);
        work_apk_list.add(apkinfo);

        if(APKFileControl.is_sdcard_external_sd(mContext) == true)
        {
            if(savePath == 0)
                doBackup(work_apk_list, false);
            else
                doBackupExSD(work_apk_list, false);
        }
        else
        {
            doBackup(work_apk_list, false);  
        }
    }

    
    /**
     * Starts a single install. There is no dialog, so progress for it arrives as item states
     * through procCmdBroadcast.
     */
    private void installSelectedItem(int pos)
    {
        List<protocolPkgInfo> work_apk_list = null;

        if(mAPKList == null || mAPKList.size() == 0)
            return;
        work_apk_list = new ArrayList<protocolPkgInfo>();
        
        protocolPkgInfo apkinfo = null;

        apkinfo = mAPKList.get(pos);
        work_apk_list.add(apkinfo);

        doInstall(work_apk_list, false);
    }

    
    /**
     * A version starting with "2" opens StationAppInfoActivity. Its PKG_NAME extra holds the
     * package name for installed apps and the file path for saved files. The call is refused with
     * error -513 when that value contains the package ApkManager reports as currently in use by
     * the app-info screen.
     */
    private void startAppInfo(int position)
    {
        if(mAPKList == null || mAPKList.size() == 0)
            return;
        if(mPamVer == null)
            return;
        if(mPamVer.startsWith("2"))
        {
            Intent intent = new Intent(this, StationAppInfoActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            Bundle b = null;
            protocolPkgInfo pInfo = null;
            pInfo = mAPKList.get(position);
            if(pInfo != null)
            {
                b = new Bundle();
                String pkgName = null;
                if(mListType == 100)
                {
                    b.putString("PKG_NAME", pInfo.packageName);
                    pkgName = pInfo.packageName;                           
                }
                else if(mListType == 103)
                {
                    b.putString("PKG_NAME", pInfo.sOurceDir);
                    pkgName = pInfo.sOurceDir;
                }
                ApkManager am = (ApkManager)getApplication();
                String workingPackage = am.getAppInfoWorkingPackage();
                if((pkgName != null) && (workingPackage != null) && (pkgName.contains(workingPackage) == true))
                {
                    StationUIControl.ErrToastMsg(mContext, null, -513, 3000, 0);
                    return;
                }
                b.putString("PKG_DIR", pInfo.sOurceDir);
                b.putInt("LIST_TYPE", mListType);
                intent.putExtras(b);
            }
            // If the list entry is null, the activity is still started, but without extras.
            startActivity(intent);
            overridePendingTransition(0, 0);
        }
        else if(mPamVer.startsWith("1"))
        {
            // A version starting with "1" opens the system app-details screen, and only for
            // installed apps.
            if(mListType != 103)
            {
                protocolPkgInfo apkinfo = mAPKList.get(position);
                if(apkinfo == null)
                {
                    return;
                }
                String SCHEME = "package";
                String APP_PKG_NAME_21 = "com.android.settings.ApplicationPkgName";
                String APP_PKG_NAME_22 = "pkg";
                String APP_DETAILS_PACKAGE_NAME = "com.android.settings";
                String APP_DETAILS_CLASS_NAME = "com.android.settings.InstalledAppDetails";
                final Intent intent = new Intent();
                final int apiLevel = Build.VERSION.SDK_INT;
                // From API 9 the public details-settings action is used with a package: URI. Older
                // levels call the settings class directly, and the extra key depends on whether
                // the level is 8. A missing activity is ignored.
                if(apiLevel >= 9)
                {
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    final Uri uri = Uri.fromParts(SCHEME, apkinfo.packageName, null);
                    intent.setData(uri);
                }
                else
                {
                    final String appPkgName = (apiLevel == 8 ? APP_PKG_NAME_22 : APP_PKG_NAME_21);
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setClassName(APP_DETAILS_PACKAGE_NAME, APP_DETAILS_CLASS_NAME);
                    intent.putExtra(appPkgName, apkinfo.packageName);
                }
                try {
                    mContext.startActivity(intent);
                } catch(ActivityNotFoundException ex) {
                }
            }
        }
    }


    /**
     * Shows or hides the help-line buttons and wires their listeners. Padding is 50 pixels on each
     * side for English and 100 for other languages.
     */
    private void helpLineCtrl(boolean bshow)
    {
        LinearLayout helplayout = (LinearLayout) findViewById(R.id.helpLineButton);

        if(helplayout != null)
        {
            if (bshow)
            {
                Locale lc = mContext.getResources().getConfiguration().locale;
                helplayout.setVisibility(View.VISIBLE);

                Button bntOk = (Button) findViewById(R.id.Button01);
                Button bntCancel = (Button) findViewById(R.id.Button02);

                bntOk.setOnClickListener(mButtonLeftClickListener);
                bntCancel.setOnClickListener(mButtonRightClickListener);
                
                if(lc.getLanguage().equalsIgnoreCase("en"))
                {
                    bntOk.setPadding(50, 0, 50, 0);
                    bntCancel.setPadding(50, 0, 50, 0);
                }
                else
                {
                    bntOk.setPadding(100, 0, 100, 0);
                    bntCancel.setPadding(100, 0, 100, 0);
                }
            }
            else
            {
                helplayout.setVisibility(View.GONE);
            }
        }
    }


    /**
     * The cancel button clears the guard and, unless the spinner shows, returns to list mode with
     * the full list. While loading it shows error -514 instead.
     */
    public View.OnClickListener mButtonRightClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View arg0)
        {
            if(mRepeatInputCtrl == true)
            {
                mRepeatInputCtrl = false;
            }
            
            if(isloadingUI() == true)
            {
                StationUIControl.ErrToastMsg(mContext, null, -514, 3000, 0);
            }
            else
            {
                drawTabMenu();
                copySearchListToAPKList();
                drawList(0);
                loadingStop();
            }
        }
    };

    
    /**
     * Mirrors doConfirmAction for the help-line OK button.
     */
    public View.OnClickListener mButtonLeftClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v) 
        {
            if(mMenuSelectPos == 2)
            {
                if(mRepeatInputCtrl == false)
                {
                    mRepeatInputCtrl = true;
                    if(mListType == 100)
                    {
                        saveCheckedItem();
                    }
                    else if(mListType == 103)
                    {
                        installCheckedItem();
                    }
                }
            }
            else if(mMenuSelectPos == 3)
            {
                if(mRepeatInputCtrl == false)
                {
                    mRepeatInputCtrl = true;                    
                    if(mListType == 100)
                    {
                        uninstallCheckedItem();
                    }
                    else if(mListType == 103)
                    {
                        deleteCheckedItem();
                    }
                }
            }
            else
            {
                drawSearch();
            }
        }
    };

    
    /**
     * Runs 700 ms after a database change and only re-arms DBChangeObserver through
     * onDBListChanged.
     */
    private Runnable DBUpdateCheckRunable = new Runnable()
    {
        @Override
        public void run()
        {
            onDBListChanged();
        }
    };

    
    private void changeListButtonIcon(int nMenuType)
    {
        // Sets every row's button type and collapses any expanded row. Type 2 makes a tap toggle
        // the check instead of opening app info.
        StationMainListAdapter mainListAdapter = (StationMainListAdapter) getListAdapter();
        
        if(mainListAdapter != null)
        {
            int count = mainListAdapter.getCount();
            for(int i = 0; i < count; i++)
            {
                StationuiMainListItem item = mainListAdapter.getItem(i);                
                item.setButtonImageType(nMenuType);
                item.setBExtend(false);
            }
            mainListAdapter.notifyDataSetChanged();
        }
    }

    
    /**
     * Type 301 builds the list-mode action bar. Type 4 builds the search box. Types 201 and 202
     * only hide the help line. Any type ends with a menu rebuild.
     */
    private void actionBarSetting(int type)
    {
        String btntxt = null;
        ActionBar actionBar = getActionBar();
        if(type == 301)
        {
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setHomeButtonEnabled(false);
            // A new custom view and button are inflated on each call, and mActionButton_main
            // always points to the latest one.
            LinearLayout actionBtnLayout = (LinearLayout)LayoutInflater.from(mContext).inflate(R.layout.station_actionmode_custom, null);
            mActionButton_main = (Button)actionBtnLayout.findViewById(R.id.action_spinner_btn);
            btntxt = getString(R.string.str_new_installed_app);
            // The text set first is replaced below according to mListType.
            if(mListType == 100)
                btntxt = getString(R.string.str_new_installed_app);
            else
                btntxt = getString(R.string.str_new_saved_app);
            mActionButton_main.setText(btntxt);
            actionBar.setCustomView(actionBtnLayout);
            mActionButton_main.setOnClickListener(installORsdOnclick);
            mCustomView = null;

            actionBar.show();
            helpLineCtrl(false);
        }
        else if(type == 201 || type == 202)
        {
            helpLineCtrl(false);
        }
        else if(type == 4)
        {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setCustomView(R.layout.station_search_custom);
            mCustomView = actionBar.getCustomView();
            actionBar.setDisplayUseLogoEnabled(false);
            
            // A new search layout is inflated on each entry into search mode, so its listeners are
            // attached to that new EditText only.
            if((bsearchactionswitch == true) && mCustomView != null)
            {
                EditText EditBox = (EditText) mCustomView.findViewById(R.id.editText1);
                mTextClrButton = (ImageButton) mCustomView.findViewById(R.id.clear_search_btn);
                mTextClrButton.setVisibility(View.GONE);
                mTextClrButton.setOnClickListener(mTextClrOnclick);
                // The text is cleared before the watcher is attached, so resetting the box does
                // not itself trigger filtering.
                EditBox.setText("");                    
                EditBox.setHint(" " + getString(R.string.str_new_search_hint));
                EditBox.setHintTextColor(getResources().getColor(R.color.hint_color));
                EditBox.setBackground(mContext.getResources().getDrawable(R.drawable.textfield_multiline_activated_holo_light));
                // 150 pixels of right padding keeps typed text out from under the clear button.
                EditBox.setPadding(0, 0, 150, 0);
                EditBox.setOnFocusChangeListener(mSearchEditOnFocus);
                EditBox.setFocusable(true);
                EditBox.setOnEditorActionListener(mSearchEditorOnEditAction);
                EditBox.addTextChangedListener(searchEditBoxWatcher);

                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(EditBox, InputMethodManager.SHOW_IMPLICIT);

                // focus the search box shortly after the action bar is laid out
                StationTimer.start(mContext, mStationThreads, mUIHandler, 1, 200);
            }

            mMenuSelectPos = 4;

            actionBar.show();
            helpLineCtrl(false);
        }
        optionsMenuUpdate();
    }


    /**
     * Hides the non-action-bar layouts and sets the select mode. actionBarSetting(2) or (3)
     * matches no branch and only asks for a menu rebuild.
     */
    private void drawSelectMenuList(int menuItem)
    {
        LinearLayout lSearchLayout = (LinearLayout) findViewById(R.id.searchLayout);
        lSearchLayout.setVisibility(View.GONE);

        LinearLayout lTabLayout = (LinearLayout) findViewById(R.id.tabButtonLayout);
        lTabLayout.setVisibility(View.GONE);

        RelativeLayout ltitleLayout = (RelativeLayout) findViewById(R.id.titleLayout);
        ltitleLayout.setVisibility(View.GONE);

        LinearLayout lhelpLayout = (LinearLayout) findViewById(R.id.helpLineButton);
        lhelpLayout.setVisibility(View.GONE);

        actionBarSetting(menuItem);
        switch(menuItem)
        {
            case 2:
                mMenuSelectPos = 2;
                break;
            case 3:
                mMenuSelectPos = 3;
                break;
            default:
                break;
        }
    }

    
    /**
     * Receives each job's completion. msg.what is the command code, msg.arg1 the result and
     * msg.arg2 is used to look up the thread. A message with no matching registered thread is
     * dropped. After handling, the thread is removed from the registry so the same result is never
     * handled twice.
     */
    public Handler mUIHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            int ret = msg.arg1;
            StationThreadInfo info;
            boolean loading_skip_f = false;

            info = StationEnv.getInfoCmdThread(mStationThreads, msg.what, msg.arg2);
            if(info != null)
            {
                switch(msg.what)
                {
                    case 1:
                        // Message from the StationTimer started in actionBarSetting(4). It focuses
                        // the search box only if that box is still on screen.
                        if(info.id == 1 && bsearchactionswitch == true && mCustomView != null)
                        {
                            EditText EditBox = (EditText) mCustomView.findViewById(R.id.editText1);
                            if(EditBox != null && EditBox.isShown())
                                EditBox.requestFocus();
                        }
                        break;

                    case 207:
                        // When no dialog is open and another job is running, the spinner is kept,
                        // so that job still blocks the menu.
                        if(mUiDialog == null)
                        {
                           if((StationEnv.isRunCmdThread(303) == true)
                                    || (StationEnv.isRunCmdThread(300) == true)
                                    || (StationEnv.isRunCmdThread(305) == true)
                                    || (StationEnv.isRunCmdThread(302) == true)
                                    || (StationEnv.isRunCmdThread(301) == true))
                            {
                                loading_skip_f = true;
                            }
                        }
                        if(ret < 0)
                        {
                            if(loading_skip_f != true)
                                loadingStop();
                            StationUIControl.ErrToastMsg(mContext, null, ret, 3000, 0);
                            break;
                        }

                        // An installed-list result is used only while still in installed mode. A
                        // saved-mode result arrives through 304 instead.
                        if(mListType == 100)
                            mAPKList = info.mInOutAPKList;
                        else
                            mAPKList = null;

                        if(mAPKList != null)
                        {
                            // getInstallList(boolean) applies the download-only filter and always
                            // ends by hiding the spinner. This is how a successful 207 load hides
                            // it.
                            getInstallList(bIsDownList);
                        }

                        if(mAPKList != null && mMenuSelectPos == 301)
                        {
                            String total_num_str = getString(R.string.str_al_total_apk);
                            StationUIControl.SendToastMsg(mContext, null, total_num_str+mAPKList.size(), 3000, 0);
                        }

                        // The current mode's filter is reapplied to the new list. Mode 3 keeps
                        // deletable entries. Mode 2 snapshots and drops this app from the visible
                        // list, so 40 apps show as 39. Mode 4 refilters using the kept query.
                        if(mMenuSelectPos == 3)
                        {
                            if(mListType == 100)
                            {
                                copyAPKToSearchList(false);
                                findDeleteApp();
                            }
                            else if(mListType == 103)
                            {
                                copyAPKToSearchList(false);
                            }
                        }
                        if(mMenuSelectPos == 2)
                        {
                            copyAPKToSearchList(true);
                        }
                        if(mMenuSelectPos == 4)
                        {
                            String backup_str = mSearchString;
                            copyAPKToSearchList(false);
                            mSearchString = backup_str;
                            findSearchList(false, null);
                        }
                        
                        drawList(0);
                        if(mMenuSelectPos == 3 || mMenuSelectPos == 2)
                        {
                            changeListButtonIcon(mMenuSelectPos);
                        }
                        // The first completed installed load enables the saved tab and the
                        // SearchView.
                        bDefaultLoading = true;
                        if(msearchView != null)
                            msearchView.setClickable(true);

                        refreshList();
                        
                        // Any open popup menu is closed because it was built for the old list.
                        if(mMenu != null)
                            mMenu.close();
                        break;

                    case 300:
                    case 305:
                        loadingStop();
                        
                        // Backup result for either path. The dialog is closed only when
                        // info.IsActiveThead() is true, and the result toast uses the job's item
                        // count and multi flag.
                        mFailList = info.mOutFailList;
                        mSuccessList = info.mOutSuccessList;

                        if(info.mInOutAPKList != null)
                        {
                            if(info.IsActiveThead() == true)
                                dialogDissmiss();                        
                            drawBackupListResult(info.mInOutAPKList.size(), info.mInputflag1);
                        }

                        refreshList();
                        break;

                    case 301:
                        // Delete result. drawDeleteListResult removes the successful entries and
                        // rechecks the failed ones.
                        loadingStop();
                        
                        mFailList = info.mOutFailList;
                        mSuccessList = info.mOutSuccessList;
                        if(info.mInOutAPKList != null)
                        {
                            if(info.IsActiveThead() == true)
                                dialogDissmiss();                        
                            drawDeleteListResult(info.mInOutAPKList.size(), info.mInputflag1);
                        }
                        refreshList();
                        break;

                    case 302:
                        // Uninstall result, handled the same way as delete but with uninstall
                        // results and messages.
                        loadingStop();

                        mFailList = info.mOutFailList;
                        mSuccessList = info.mOutSuccessList;
                        if(info.mInOutAPKList != null)
                        {
                            if(info.IsActiveThead() == true)
                                dialogDissmiss();
                            drawUninstallListResult(info.mInOutAPKList.size(), info.mInputflag1);
                        }
                        refreshList();
                        break;

                    case 303:
                        // Install results are drawn only in saved mode. The guard and isCanceling
                        // are cleared in every mode, which unblocks installCheckedItem after a
                        // cancel.
                        if(mListType == 103)
                        {
                            loadingStop();

                            mFailList = info.mOutFailList;
                            mSuccessList = info.mOutSuccessList;
                            if(info.mInOutAPKList != null)
                            {
                                if(info.IsActiveThead() == true)
                                    dialogDissmiss();                        
                                drawInstallListResult(info.mInOutAPKList.size(), info.mInputflag1);
                            }
                            refreshList();
                            if(mMenu != null)
                                mMenu.close();
                        }
                        if(mRepeatInputCtrl == true)
                            mRepeatInputCtrl = false;
                        isCanceling=false;                        
                        break;

                    case 304:
                        if(mUiDialog == null)
                        {
                            if((StationEnv.isRunCmdThread(303) == true)
                                    || (StationEnv.isRunCmdThread(300) == true)
                                    || (StationEnv.isRunCmdThread(305) == true)
                                    || (StationEnv.isRunCmdThread(302) == true)
                                    || (StationEnv.isRunCmdThread(301) == true))
                            {
                                loading_skip_f = true;
                            }
                        }

                        // Unlike 207, the saved-list result hides the spinner before the error
                        // check, unless another job keeps it.
                        if(loading_skip_f != true)
                            loadingStop();

                        if(ret < 0)
                        {
                            StationUIControl.ErrToastMsg(mContext, null, ret, 3000, 0);
                            break;
                        }

                        if(mListType == 103)
                        {
                            mAPKList = info.mInOutAPKList;
                        }
                        else
                            mAPKList = null;

                        if((mAPKList != null) && (mAPKList.size() > 0) && (mMenuSelectPos == 301))
                        {
                            String total_sd_num_str = getString(R.string.str_al_total_apk);
                            StationUIControl.SendToastMsg(mContext, null, total_sd_num_str+mAPKList.size(), 3000, 0);
                        }
                        // In search and select modes the kept query is reapplied to the new saved
                        // list. With no query, findSearchList returns early and the full list is
                        // shown.
                        if(mMenuSelectPos == 4 || mMenuSelectPos == 2 || mMenuSelectPos == 3)
                        {
                            String backup_str = mSearchString;
                            copyAPKToSearchList(false);
                            mSearchString = backup_str;
                            findSearchList(false, null);
                        }
                        
                        drawList(0);
                        if(mMenuSelectPos == 3 || mMenuSelectPos == 2)
                        {
                            changeListButtonIcon(mMenuSelectPos);
                        }
                        refreshList();
                        if(mMenu != null)
                            mMenu.close();
                        break;

                    default:
                        break;
                }
                StationEnv.removeCmdThread(mStationThreads, StationEnv.getPosCmdThread(mStationThreads, msg.what, msg.arg2), true);
            }
        }
    };

    
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id)
    {
        // List rows also have a StationOnClickListener set by drawList. Both routes end in
        // itemClickListenerProcess.
        super.onListItemClick(l, v, position, id);

        itemClickListenerProcess(position, v);
    }

    
    public View.OnFocusChangeListener station_apk_manager_focuschlistener = new View.OnFocusChangeListener()
    {
        @Override
        public void onFocusChange(View v, boolean hasFocus)
        {
            // Swaps the tab background between the focused drawable and the normal white one, for
            // whichever tab view changed focus.
            LinearLayout install_lay = (LinearLayout) findViewById(R.id.installLayout);
            LinearLayout saved_lay = (LinearLayout) findViewById(R.id.savedLayout);
            
            if(v.getId() == R.id.installLayout)
            {
                if(install_lay != null)
                {
                    if(hasFocus)
                        install_lay.setBackground(mContext.getResources().getDrawable(R.drawable.pt_tab_selected_focused_holo));
                    else
                        install_lay.setBackground(mContext.getResources().getDrawable(R.drawable.stationwhiteicstab));
                }
            }
            else if(v.getId() == R.id.savedLayout)
            {
                if(saved_lay != null)
                {
                    if(hasFocus)
                        saved_lay.setBackground(mContext.getResources().getDrawable(R.drawable.pt_tab_selected_focused_holo));
                    else
                        saved_lay.setBackground(mContext.getResources().getDrawable(R.drawable.stationwhiteicstab));
                }
            }
        }
    };

    
    private void init_menu_select()
    {
        // Every rebuild of the list-mode screen starts with no query.
        mMenuSelectPos = 301;
        mSearchString = null;
    }

    
    private void stationmanageListViewAttach()
    {
        // getListView is valid only after setContentView, so this is called from drawTabMenu each
        // time the layout is replaced.
        ListView lv = getListView();
        mlistview = lv;
        listselecotr = lv.getSelector();
        lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
            @Override
            public boolean onItemLongClick(AdapterView<?> av, View v, int pos, long id)
            {
                StationuiMainListItem item = (StationuiMainListItem)getListAdapter().getItem(pos);
                boolean ret = itemLongClickListenerProcess(pos);
                return ret;
            }
        
        });        
    }


    private void drawTabMenu()
    {
        // finish() leads to onDestroyActionMode, which clears mActionMode before calling
        // drawTabMenu itself, so that inner call skips this block.
        if(null != mActionMode)
        {
            mActionMode.finish();
            mActionMode=null;
        }
        
        if(100 == mListType)
        {
            
        }

        init_menu_select();
        // setContentView replaces every view. Old findViewById results become invalid, which is
        // why the list view is attached again right after.
        setContentView(R.layout.skystation_theme_manager_lay4);
        
        LinearLayout lTabLayout = (LinearLayout) findViewById(R.id.tabButtonLayout);
        lTabLayout.setVisibility(View.GONE);

        stationmanageListViewAttach();
        init_menu_select();        

        actionBarSetting(301);
    }

    
    private class goMarketView extends Thread 
    {
        String pkg_name = null;
        public goMarketView(String pkgName)
        {
            super("goMarketView");
            pkg_name = pkgName;
        }

        @Override
        public void run() 
        {
            int response = 0;
            int net_use = StationConfig.GetNetUse(mContext);
            
            try 
            {
                protocolServiceManger psm = new protocolServiceManger(mContext, net_use);
                response = psm.isThisPackageExistInMarket(pkg_name);
            }
            catch (SocketTimeoutException e) 
            {
                e.printStackTrace();
            } 
            catch (protocolException e) 
            {
                e.printStackTrace();
            }
            catch (ParserConfigurationException e)
            {
                e.printStackTrace();
            }
            catch (SAXException e)
            {
                e.printStackTrace();
            } 
            catch (IOException e)
            {
                e.printStackTrace();
            }

            if(mUiDialog != null) 
            {
                mUiDialog.dissmiss();
                mUiDialog = null;
            }
            
            if(response == 0)
            {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://details?id=" + pkg_name));
                startActivity(intent);
            }
            else
            {
                String resmsg = mContext.getResources().getString(R.string.str_al_no_apk);
                StationUIControl.ErrToastMsg(mContext, null, resmsg, 3000, 0);
            }
        }
    }

    
    /**
     * Outside select modes, the save or delete popup opens only for deletable rows whose sOurceDir
     * is set and lacks "/system/", and true consumes the press. Any other case returns false and
     * leaves the long press unconsumed. mListWorkPosition is saved before these checks.
     */
    private boolean itemLongClickListenerProcess(int position)
    {
        boolean ret = false;
        StationMainListAdapter mainListAdapter = (StationMainListAdapter) getListAdapter();
        if(mainListAdapter != null)
        {
            StationuiMainListItem item = mainListAdapter.getItem(position);
            mListWorkPosition = position;
            protocolPkgInfo apkinfo = mAPKList.get(position);
            if(mMenuSelectPos != 2 && mMenuSelectPos != 3)
            {
                if(item.isBEnableDelte() == true)
                {
                    if(apkinfo.sOurceDir != null && apkinfo.sOurceDir.contains("/system/") == false)
                    {
                        popupSaveOrDeleteMenuMake(position);
                        ret = true;
                    }
                    else
                    {
                        ret = false;
                    }
                }
            }
        }
        return ret;
    }


    /**
     * In select modes a tap first hides the help line through actionBarSetting(201). Rows with
     * button type 2 or 3 toggle their check, then resize and refresh the counter. Other rows open
     * app info.
     */
    private void itemClickListenerProcess(int position, View v)
    {
        StationuiMainListItem item = null;

        StationMainListAdapter mainListAdapter = (StationMainListAdapter) getListAdapter();
        if(mainListAdapter == null)
            return;

        if(mMenuSelectPos == 2 || mMenuSelectPos == 3)
        {
            actionBarSetting(201);
        }
        
        item = mainListAdapter.getItem(position);
        if(item.getButtonImageType() == 2 || item.getButtonImageType() == 3)
        {
            if(item.getCheck() != false)
            {
                item.setCheck(false);
            }
            else
            {
                item.setCheck(true);
            }
            mainListAdapter.notifyDataSetChanged();
            
            actionmodecustvieresize();
            if(mActionMode != null)
            {
                mActionMode.invalidate();
            }
        }
        else
        {
            startAppInfo(position);
        }
    }

    
    private class ApplicationsIntentReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The connectivity and media-mounted branches do nothing. Package broadcasts match no
            // branch, so they are received but ignored here.
            String action = intent.getAction();
            if(ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) 
            {
            }
            else if ("com.almero.app.apkmanager.receiver.AppExeResult".equals(action))
            {
                Bundle bundle = intent.getExtras();
                if(bundle == null)
                    return;
                // A per-package result code that procPkgResultBroadcast turns into a toast for a
                // few codes.
                String name = bundle.getString("name");
                int result = bundle.getInt("result");
                
                if(name != null)
                {
                    procPkgResultBroadcast(name, result);
                }
            }
            else if ("com.almero.app.apkmanager.receiver.stationthreadinfocmd".equals(action))
            {
                Bundle bundle = intent.getExtras();

                if(bundle == null)
                    return;

                // Progress broadcast from a job thread. NAME carries the command code, and the
                // rest of the bundle holds the progress fields.
                int cmd = bundle.getInt("NAME");

                procCmdBroadcast(cmd, bundle);
            }
            else if (action.equals(Intent.ACTION_MEDIA_MOUNTED))
            {
            }
            else if (action.equals(Intent.ACTION_MEDIA_UNMOUNTED))
            {
                // Removing the card while the saved list is shown switches to the no-card panel.
                if(mListType == 103)
                {
                    loadingStop();
                    drawNoSDcard();
                }
            }
        }
    }

    
    private void registerContentObservers()
    {
        ContentResolver resolver = getContentResolver();
        // Observes DBProvider.CONTENT_URI and its descendants, since notifyForDescendants is true.
        resolver.registerContentObserver(DBProvider.CONTENT_URI, true, mObserver);
    }

    
    private void unregisterContentObservers()
    {
        getContentResolver().unregisterContentObserver(mObserver);
    }

    
    private void registerIntentReceivers()
    {
        // One receiver instance is registered under several filters. A single unregisterReceiver
        // call in unregisterIntentReceivers removes all of them.
        if(mApplicationsReceiver == null)
            mApplicationsReceiver = new ApplicationsIntentReceiver();
        IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        // Package broadcasts carry package: URIs, so the filter needs that scheme to match them.
        filter.addDataScheme("package");
        registerReceiver(mApplicationsReceiver, filter);
        
        IntentFilter wifi_filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
    
        registerReceiver(mApplicationsReceiver, wifi_filter);

        // The custom actions use filters without a data scheme, which match only intents that
        // carry no data URI.
        IntentFilter app_exe_result_filter = new IntentFilter("com.almero.app.apkmanager.receiver.AppExeResult");
        registerReceiver(mApplicationsReceiver, app_exe_result_filter);
        
        IntentFilter station_thread_info_filter = new IntentFilter("com.almero.app.apkmanager.receiver.stationthreadinfocmd");
        registerReceiver(mApplicationsReceiver, station_thread_info_filter);

        IntentFilter sdcard_filter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
        sdcard_filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        sdcard_filter.addAction(Intent.ACTION_MEDIA_SCANNER_STARTED);
        sdcard_filter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
        sdcard_filter.addAction(Intent.ACTION_MEDIA_EJECT);
        // Media broadcasts carry file: URIs, so this filter declares that scheme.
        sdcard_filter.addDataScheme("file");
        registerReceiver(mApplicationsReceiver, sdcard_filter);

    }

    
    private void unregisterIntentReceivers()
    {
        if(mApplicationsReceiver != null)
            unregisterReceiver(mApplicationsReceiver);
        // Nulled so the next onStart creates a fresh receiver instance.
        mApplicationsReceiver = null;
    }


    private class DBChangeObserver extends ContentObserver
    {        
        public int start_timer = 0;
        
        public DBChangeObserver()
        {
            // The Handler is created on the thread that constructs the activity, so onChange runs
            // on that thread.
            super(new Handler());
        }

        
        @Override
        public void onChange(boolean selfChange)
        {
            if (mUIHandler != null)
            {
                // Debounce: after the first change, start_timer stays 1 until the delayed runnable
                // resets it through onDBListChanged. Three changes within 700 ms therefore
                // schedule only one run.
                if (start_timer == 0)
                {
                    start_timer = 1;
                    mUIHandler.removeCallbacks(DBUpdateCheckRunable);
                    mUIHandler.postDelayed(DBUpdateCheckRunable, 700);
                }
            } 
        }
    }

    
    private void actionmodecustvieresize()
    {
        int ndispWidth;
        // The counter text is the checked count followed by the spinner_select string.
        int ncount = getCheckedListCount();
        String btntxt=null;
        String getstr=getString(R.string.spinner_select);
        btntxt = (ncount)+getstr;

        if (mActionMode != null)
        {
            View custview = mActionMode.getCustomView();
            ViewGroup.LayoutParams lparam  = custview.getLayoutParams();
            // The base width comes from the exact display width, with 230 used for any other width
            // or when the metrics are missing.
            if(outMetrics != null)
            {
                if(outMetrics.widthPixels == 320)
                {
                    ndispWidth = 110;
                }
                else if(outMetrics.widthPixels == 480)
                {
                    ndispWidth = WVGA_MAX_ACTION_MODE_WIDTH;
                }
                else if(outMetrics.widthPixels == 1080)
                {
                    ndispWidth = FHD_MAX_ACTION_MODE_WIDTH;
                }
                else
                {
                    ndispWidth =MAX_ACTION_MODE_WIDTH;
                }
            }
            else
            {
                ndispWidth = MAX_ACTION_MODE_WIDTH;            
            }

            // widen the selection counter for two and three digit counts
            if(ncount > 0 && ncount < 10)
            {
                // Example: on a 1080-pixel display with 12 rows checked, the width is 400 + 20 =
                // 420. With 0 checked, the layout width is left as it was.
                lparam.width = ndispWidth;
            }
            else if(ncount >= 10 && ncount < 100)
            {
                lparam.width = ndispWidth+20;
            }
            else if(ncount >= 100)
            {
                lparam.width = ndispWidth + 30;            
            }
                
            custview.setLayoutParams(lparam);
            mActionButton.setText(btntxt);
        }
    }    


    private void refreshList()
    {
        // Every job result passes through here, so this also reopens confirms for the next job.
        if(mRepeatInputCtrl == true)
            mRepeatInputCtrl = false;

        // The adapter is refreshed only while a list view exists. The action-mode counter and the
        // menu are then updated to the new check state.
        if(ui_main_list_view != null)
        {
            StationMainListAdapter app_ui_list = ui_main_list_view.getMainListAdapter(this);
            if(app_ui_list != null)
                app_ui_list.notifyDataSetChanged();

            if(mActionMode != null)
            {
                if(mActionButton != null)
                    actionmodecustvieresize();
                mActionMode.invalidate();
            }
            optionsMenuUpdate();
        }
    }

    
    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback ()
    {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu)
        {
            
            // The custom counter is built only when the list has entries. For an empty list the
            // mode starts without it, and the counter code elsewhere checks mActionButton for
            // null.
            if(mAPKList.size() > 0)
            {
                LinearLayout actionBtnLayout = (LinearLayout)LayoutInflater.from(mContext).inflate(R.layout.station_actionmode_custom, null);             
                mActionButton = (Button)actionBtnLayout.findViewById(R.id.action_spinner_btn);  
                
                String btntxt=null;    
                String getstr=getString(R.string.spinner_select);
                btntxt = (getCheckedListCount())+getstr;
                mActionButton.setText(btntxt);
                
                mode.setCustomView(actionBtnLayout);
                
                View custview = mode.getCustomView();
            
                ViewGroup.LayoutParams lparam  = custview.getLayoutParams();
            
                int ndispWidth = 0;
                
                // Same width table as actionmodecustvieresize, but without metrics the width here
                // stays 0.
                if(outMetrics!=null)
                {
                    if(outMetrics.widthPixels == 320)
                    {
                        ndispWidth=110;
                    }
                    else if(outMetrics.widthPixels == 480)
                    {
                        ndispWidth = WVGA_MAX_ACTION_MODE_WIDTH;
                    }
                    else if(outMetrics.widthPixels == 1080)
                    {
                        ndispWidth = FHD_MAX_ACTION_MODE_WIDTH;
                    }
                    else
                    {
                        ndispWidth = MAX_ACTION_MODE_WIDTH;
                    }
                }                

                lparam.width = ndispWidth;               
                custview.setLayoutParams(lparam);
                
                mActionButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        if(mPopupMenu != null)
                            mPopupMenu = null;
                        
                        mPopupMenu = new PopupMenu(mContext, mActionButton);
                        mMenu = mPopupMenu.getMenu();
                        if(mAPKList.size() != 0)
                        {
                            int nListCount = mAPKList.size();
                            int ncount = getCheckedListCount();
                            // With every row checked the menu offers cancel-all. With none or only
                            // some checked it offers select-all. The last inflate is reached only
                            // when more rows are checked than mAPKList holds.
                            if(nListCount == ncount)
                                mPopupMenu.getMenuInflater().inflate(R.menu.cancel_all_menu, mMenu);
                            else if(ncount == 0)
                                mPopupMenu.getMenuInflater().inflate(R.menu.select_all_menu, mMenu);
                            else if(ncount > 0 && nListCount > ncount)
                                mPopupMenu.getMenuInflater().inflate(R.menu.select_all_menu, mMenu);
                            else
                                mPopupMenu.getMenuInflater().inflate(R.menu.select_or_cancel_all_menu, mMenu);
                            mPopupMenu.setOnMenuItemClickListener(popmenulistenr);
                        }
                        mPopupMenu.show();
                    }
                });
            }
            return true;
        }

        
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu)
        {
            // The OK item is inflated only while at least one row is checked, so confirming with
            // nothing selected is not offered.
            boolean res = false;
            int ncount = getCheckedListCount();
            menu.clear();
            if(ncount > 0)
            {
                MenuInflater inflater = mode.getMenuInflater();
                if(mMenuSelectPos == 2)
                {
                    inflater.inflate(R.menu.install_tab_menu, menu);
                }
                else if(mMenuSelectPos == 3)
                {
                    inflater.inflate(R.menu.delete_tab_menu, menu);
                }
                res = true;
            }
            else
            {
                res = false;
            }
            return res;
        }

        
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item)
        {
            boolean res = false;
            switch(item.getItemId())
            {
                // OK runs the same confirm as the help-line OK button.
                case R.id.action_mode_option_menu_ok:
                    doConfirmAction();
                    res = true;
                    break;
                default:
                    res = false;
                    break;
            }
            return res;
        }

        
        @Override
        public void onDestroyActionMode(ActionMode mode)
        {
            // Tears down the counter and its popup, then returns to list mode with the full list.
            // Ending the action mode therefore always leaves select mode.
            if(mActionButton != null)
            {
                mActionButton.setOnClickListener(null);
                mActionButton = null;
            }
            if (null != mPopupMenu)
            {
                mPopupMenu.dismiss();
                mPopupMenu = null;
            }
            mActionMode = null;
            drawTabMenu();
            copySearchListToAPKList();
            drawList(0); 
            loadingStop();
        }
    };
    
    
    private PopupMenu.OnMenuItemClickListener popmenulistenr = new PopupMenu.OnMenuItemClickListener()
    {
        @Override
        public boolean onMenuItemClick(MenuItem item)
        {
            // Select all or none, followed by a resize of the counter. Returning false does not
            // mark the click as handled.
            if (item.getItemId() == R.id.option_menu_select_all)
            {
                if(!isAPKList())
                    return true;
                selectWholeItemtoSet(true);
                actionmodecustvieresize();
            }
            else if (item.getItemId() == R.id.option_menu_cancel_all)
            {
                if(!isAPKList())
                    return true;
                selectWholeItemtoSet(false);
                actionmodecustvieresize();
            }
            
            if(mActionMode != null)
            {
                mActionMode.invalidate();
            }
            
            return false;
        }
    };
    
    
    private void onDBListChanged()
    {
        // Re-arms the DBChangeObserver debounce so the next database change is scheduled again.
        if (mObserver != null)
        {
            mObserver.start_timer = 0;
        }
    }

    
    private View.OnClickListener mTextClrOnclick = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            // Clearing the text fires searchEditBoxWatcher, which restores the full list and hides
            // this button.
            EditText EditBox = (EditText)mCustomView.findViewById(R.id.editText1);
            EditBox.setText("");
        }
    };

    
    // bubble sort that moves items whose name contains str earliest to the front
    private Object sortByInputMethod(Object obj, String str)
    {
        protocolPkgInfo  pkInfoIn= null;
        protocolPkgInfo  pkInfoOut= null;
        String name1 = null;
        String name2 = null;
        int pgk1Index;
        int pgk2Index;
        List<protocolPkgInfo> mPkgLIst = null;
        Object lobj[] = null;
        // A null list or the sentinel string returns the input unchanged. Otherwise the list is
        // reordered in place and the same object is returned.
        if (obj == null) 
        {
            obj = null;
        }
        else if(!str.equals(ABLE_DELETE_SEARCH_STR))
        {
            int i,j;
            mPkgLIst = (List<protocolPkgInfo>)obj;
            if(mPkgLIst.size() != 0)
            {
                lobj = mPkgLIst.toArray();
                int nLength = lobj.length;

                if(nLength > 0)
                {
                    for(i=1;i<nLength;i++)
                    {                            
                        for(j=0;j<nLength-1;j++)
                        {
                            pkInfoIn = (protocolPkgInfo)lobj[j];
                            pkInfoOut = (protocolPkgInfo)lobj[j+1];
                            if(pkInfoIn.app_name!=null)
                                name1 = pkInfoIn.app_name.toUpperCase();
                            else if(pkInfoIn.packageName!=null)
                                name1 = pkInfoIn.packageName.toUpperCase();
                            
                            if(pkInfoOut.app_name!=null)
                                name2 = pkInfoOut.app_name.toUpperCase();
                            else if(pkInfoOut.packageName!=null)
                                name2 = pkInfoOut.packageName.toUpperCase();

                            // Each key is the match position in the upper-cased name, and a
                            // missing match counts as 100, so matches sort before non-matches. For
                            // the query AM, AMP (0), GAME (1) and NOTES (100) end in that order.
                            // Only strictly greater keys swap, so equal keys keep their order.
                            pgk1Index = name1.indexOf(str.toUpperCase(), 0);
                            
                            pgk2Index = name2.indexOf(str.toUpperCase(), 0);
                            if(pgk1Index == -1)
                                pgk1Index = 100;
                            if(pgk2Index == -1)
                                pgk2Index = 100;
                            if(pgk1Index > pgk2Index)
                            {
                                lobj[j] = pkInfoOut;
                                lobj[j+1] = pkInfoIn;
                            }
                        }
                    }
                }

                // The sorted array is written back into the caller's list object, so other
                // references to that list see the new order.
                mPkgLIst.clear();
                int ArrayPos;
                for(i=0; i< lobj.length; i++)
                {
                    ArrayPos = mPkgLIst.size();
                    mPkgLIst.add(ArrayPos, (protocolPkgInfo)lobj[i]);
                }

                obj = mPkgLIst;
            }
        }
        return obj;
    }


    // sortType: 0 date, 1 name, 2 size; order flips relative to the current first/last items
    private Object sortByInputMethod(Object obj, int sortType)
    {
        List<protocolPkgInfo> mPkgLIst = null;
        int sortOrder = 0;
        
        if (obj == null) 
        {
            obj = null;
        }
        else
        {
            mPkgLIst = (List<protocolPkgInfo>)obj;
            if(mPkgLIst.size() != 0)
            {
                // The direction comes from comparing the first and last items. For dates 200 first
                // and 100 last, n1 > n2 gives sortOrder 1. stationCompareSort then uses that
                // order.
                protocolPkgInfo pitem1 = mPkgLIst.get(0);
                protocolPkgInfo pitem2 = mPkgLIst.get(mPkgLIst.size()-1);              
                if(sortType == 0)
                {
                    if(pitem1.pkgCreateDate != null)
                    {
                        // Long.decode accepts decimal, a 0x or # hex prefix and a leading 0 for
                        // octal. A null date on the first item picks sortOrder 1.
                        Long n1 = Long.decode(pitem1.pkgCreateDate);
                        Long n2 = Long.decode(pitem2.pkgCreateDate);

                        if(n1 > n2)
                        {
                            sortOrder = 1;
                        }
                        else
                        {
                            sortOrder = (-1);
                        }
                    }
                    else
                    {
                        sortOrder = 1;
                    }
                }
                else if(sortType == 1)
                {
                    String name1 = (pitem1.app_name != null) ? pitem1.app_name : pitem1.packageName;
                    String name2 = (pitem2.app_name != null) ? pitem2.app_name : pitem2.packageName;
                    // String.compareTo compares UTF-16 code units, so case matters. For Zoo versus
                    // apple, Z (90) is below a (97), the result is negative and sortOrder is -1.
                    if(name1.compareTo(name2) > 0)
                    {
                        sortOrder = 1;
                    }
                    else
                    {
                        sortOrder = (-1);
                    }
                }
                else if(sortType == 2)
                {
                    Long n1 = Long.decode(pitem1.pkgSize);
                    Long n2 = Long.decode(pitem2.pkgSize);
                    if(n1 > n2)
                    {
                        sortOrder = 1;
                    }
                    else
                    {
                        sortOrder = (-1);
                    }
                }
                
                Object[] lobj = mPkgLIst.toArray();
                Comparator comparator = new stationCompareSort(sortType, sortOrder);
                Arrays.sort(lobj, comparator);
                
                mPkgLIst.clear();
                int ArrayPos;
                for(int i=0; i< lobj.length; i++)
                {
                    ArrayPos = mPkgLIst.size();
                    mPkgLIst.add(ArrayPos, (protocolPkgInfo)lobj[i]);
                }
                obj = mPkgLIst;
            }
        }
        return obj;
    }

    
    private SearchView.OnQueryTextListener onqueryTextListener = new SearchView.OnQueryTextListener()
    {
        @Override
        public boolean onQueryTextSubmit(String query)
        {
            // Submit is consumed. Filtering already happens on every text change.
            return true;
        }

        @Override
        public boolean onQueryTextChange(String newText)
        {
            // SearchView counterpart of searchEditBoxWatcher. It checks two of the fixed codes,
            // restores on empty text and refilters on every change.
            mSearchString = newText;
            if(mSearchString != null)
            {
                if(mSearchString.equals(HIDDEN_CHECK_NUM) == true)
                {
                    Intent i = new Intent(Intent.ACTION_MAIN);
                    i.setClass(mContext, StationVerifyActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);                               
                    mContext.startActivity(i);
                }
                else if(mSearchString.equals(HIDDEN_CHECK_NUM_SW_DB) == true)
                {
                    Intent i = new Intent(Intent.ACTION_MAIN);
                    i.setClass(mContext, StationAlarmTestActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);                 
                    mContext.startActivity(i);
                }

                if(mSearchString == null || mSearchString.length() == 0)
                {
                   copySearchListToAPKList();                                
                }
                findSearchList(false, null);
                drawList(0);
            }
            return true;
        }
    };

    
    private void findSearchList(boolean is_add_station, String searchString)
    {
        String app_display_name = null;
        // mAPKList is rebuilt from mTempAPKList, so the snapshot must already hold the list to
        // search. An empty query leaves mAPKList untouched.
        if(mAPKList == null || mSearchString == null)
            return;

        if(mSearchString.length() > 0)
        {
            String upSearchStr = null;

            mAPKList.clear();
            upSearchStr = mSearchString.toUpperCase();
            for(int i = 0; i < mTempAPKList.size(); i++)
            {
                protocolPkgInfo apkinfo = mTempAPKList.get(i);
                app_display_name = apkinfo.app_name;
                if(apkinfo.app_name == null)
                {
                    app_display_name = apkinfo.packageName;
                }
                // Passing the sentinel as searchString switches to the non-system filter below.
                // The variable is nulled on the first entry, so it applies to every entry.
                if(searchString != null && searchString.equals(ABLE_DELETE_SEARCH_STR))
                {
                    searchString = null;                
                }
                
                if(searchString != null)
                {
                    // Explicit-search branch. The derived initial-sound form from hangulutils is
                    // searched with the query as given. Otherwise a case-insensitive substring
                    // match is used.
                    String iniName = hangulutils.getHangulInitialSound(app_display_name, searchString);
                    if( iniName != null && iniName.indexOf(searchString) >= 0)
                    {     
                        mAPKList.add(apkinfo);
                    }
                    else if (app_display_name.toUpperCase().contains(searchString.toUpperCase()))
                    {   
                        if(mSearchString.equals(ABLE_DELETE_SEARCH_STR))
                        {
                            if(apkinfo.sOurceDir != null)
                            {
                                if(apkinfo.sOurceDir.contains("/system/") == false)
                                {
                                    // With is_add_station true, this app's own package is left out
                                    // of the results.
                                    if(is_add_station == true && apkinfo.packageName.equals("com.almero.app.apkmanager"))
                                    {
                                    }
                                    else
                                    {
                                        mAPKList.add(apkinfo);                                    
                                    }
                                }
                            }
                        }
                        else
                        {
                            if(app_display_name.toUpperCase().contains(upSearchStr))
                            {
                                mAPKList.add(apkinfo);
                            }
                        }
                    }
                }
                else
                {
                    if(mSearchString.equals(ABLE_DELETE_SEARCH_STR))
                    {
                        if(apkinfo.sOurceDir != null)
                        {
                            if(apkinfo.sOurceDir.contains("/system/") == false)
                            {
                                if(is_add_station == true && apkinfo.packageName.equals("com.almero.app.apkmanager"))
                                {
                                }
                                else
                                {
                                    mAPKList.add(apkinfo);                                    
                                }
                            }
                        }
                    }
                    else
                    {
                        // Upper-case branch. The same two matches are tried, both against the
                        // upper-cased query.
                        String iniName = hangulutils.getHangulInitialSound(app_display_name, upSearchStr);
                        if( iniName != null && iniName.indexOf(upSearchStr) >= 0)
                        {    
                            mAPKList.add(apkinfo);
                        }
                        else if(app_display_name.toUpperCase().contains(upSearchStr))
                        {
                            mAPKList.add(apkinfo);
                        }
                    }
                }
            }
        }

        // Results are reordered so the earliest match comes first. The sentinel returns the list
        // unchanged.
        if(mSearchString.length() > 0)
            mAPKList= (List<protocolPkgInfo>)sortByInputMethod(mAPKList, mSearchString);
    }
    

    private void drawList(int view_pos)
    {        
        String app_display_name = null;
        String size = null;
        String sdcardworkpath = null;
        
        // With a second card, items under a fixed work folder on it also get
        // setMultiSdAttribute(true). Otherwise the path stays null and is skipped.
        int sd_path = APKFileControl.is_muti_sd();
        if(sd_path == 1)
            sdcardworkpath = "/storage/sdcard1/VEGA Station";
        else if(sd_path == 0)
            sdcardworkpath = null;
        
        if(mAPKList != null)
        {
            // A new list view and adapter are built on every redraw, so row state not held in
            // mAPKList, such as checks, is lost.
            if(ui_main_list_view != null)
            {
                ui_main_list_view.clearViewdata();
                ui_main_list_view = null;
            }
            
            ui_main_list_view = new StationuiMainListView();
            StationMainListAdapter mainListAdapter = ui_main_list_view.getMainListAdapter(mContext);
            mainListAdapter.setDefaultItemDrawable(listselecotr);
            ui_main_list_view.setMListType(mListType);
            
            StationuiMainListItem item;
            protocolPkgInfo apkinfo;
            for(int i = 0; i < mAPKList.size(); i++)
            {   
                apkinfo = mAPKList.get(i);                

                size = apkinfo.pkgSize;
                app_display_name = apkinfo.app_name;
                if(apkinfo.app_name == null)
                {
                    app_display_name = apkinfo.packageName;
                }

                // The row is added before the sOurceDir check, so entries without a directory are
                // shown but keep the adapter's default deletable flag.
                ui_main_list_view.setItem(apkinfo.iCon, app_display_name, size, apkinfo.versionName, apkinfo.sapkid);

                if(apkinfo.sOurceDir == null)
                    continue;
                if(apkinfo.sOurceDir.contains("/system/") == false)
                {
                    // In installed mode this app's own row is marked not deletable. Every other
                    // non-system row is deletable in each branch.
                    if(apkinfo != null && apkinfo.packageName.equals("com.almero.app.apkmanager") && mListType == 100)
                    {
                        item = mainListAdapter.getItem(i);
                        if (item != null)
                        {
                            item.setBEnableDelte(false);
                        }
                    }
                    else
                    {
                        if(sdcardworkpath == null)
                        {
                            item = mainListAdapter.getItem(i);
                            if (item != null)
                            {
                                item.setBEnableDelte(true);
                            }
                        }
                        else
                        {
                            if(apkinfo.sOurceDir.contains(sdcardworkpath) == true)
                            {
                                ui_main_list_view.setMultiSdAttribute(true);
                                item = mainListAdapter.getItem(i);
                                if (item != null)
                                {
                                    item.setBEnableDelte(true); 
                                }
                            }
                            else
                            {
                                item = mainListAdapter.getItem(i);
                                if (item != null)
                                {
                                    item.setBEnableDelte(true); 
                                }
                            }
                        }
                    }
                }   
            }
            mainListAdapter.setAdapterListType(mListType);
            mainListAdapter.setOnClickListner(new stationClickListener());
            // Long clicks are wired only for the two known list types.
            if(mListType == 100 || mListType == 103)
                mainListAdapter.setLongClickListener(new stationLongClickListener());

            setListAdapter(mainListAdapter);
            setSelection(view_pos);
            if(mAPKList.size() < 1)
            {
                LinearLayout helplayout = (LinearLayout) findViewById(R.id.helpLineButton);
                helplayout.setVisibility(View.GONE);
            }            
            // Calls the observer directly, which schedules the debounced re-arm as if the database
            // had changed.
            if(mObserver != null)
                mObserver.onChange(false);

        }
    }

    
    private void checkOfFileName(String file_name)
    {
        // Finds the row by file name and checks it again, so rows that failed stay selected after
        // a multi job.
        StationMainListAdapter mainListAdapter = (StationMainListAdapter) getListAdapter();
        int find_pos = StationProtocolControl.getPosAPKListSD(mAPKList, file_name);
        if(find_pos >= 0)
        {
            StationuiMainListItem item = mainListAdapter.getItem(find_pos);
            item.setCheck(true);
        }
    }

    
    private void getBackupList()
    {
        // Both list loads are cancelled before a saved-list load (304) starts. Their results would
        // otherwise race.
        StationEnv.removeCmdThread(mStationThreads, StationEnv.getPosCmdThread(mStationThreads, 207), true);

        int ret = StationEnv.getPosCmdThread(mStationThreads, 304);
        if(ret >=0)
        {
            StationEnv.removeCmdThread(mStationThreads, StationEnv.getPosCmdThread(mStationThreads, 304), true);
        }
        
        loadingStart();        
        StationThreadInfo info = new StationThreadInfo(mContext, 304, mUIHandler);
        // The list is emptied now, and the 304 result replaces it in mUIHandler.
        if(mAPKList != null)
            mAPKList.clear();
        info.mInOutAPKList = null;
        StationThread background = new StationThread(info);
        StationEnv.addCmdThread(mStationThreads, 0, background);
        background.start();
    }

    
    private void getInstallList()
    {
        // A pending saved load is cancelled. A running installed load is removed and also
        // interrupted through StationEnv before a new one starts.
        StationEnv.removeCmdThread(mStationThreads, StationEnv.getPosCmdThread(mStationThreads, 304), true);
        int ret = StationEnv.getPosCmdThread(mStationThreads, 207);
        if(ret >= 0)
        {
            StationEnv.removeCmdThread(mStationThreads, StationEnv.getPosCmdThread(mStationThreads, 207), true);
            StationEnv.interruptThread(207);
        }
        
        loadingStart();
        StationThreadInfo info = new StationThreadInfo(mContext, 207, mUIHandler);
        if(mAPKList != null)
            mAPKList.clear();
        info.mInOutAPKList = null;
        StationThread background = new StationThread(info);
        StationEnv.addCmdThread(mStationThreads, 0, background);
        background.start();
    }


    /**
     * Called with each 207 result. Without the download-only flag it returns -1 at once. Otherwise
     * it narrows to non-system apps, excluding this app. If nothing is left, a toast is shown, the
     * flag is turned off and the snapshot is restored. For example, 40 apps of which 0 are
     * non-system gives back all 40 and turns the filter off.
     */
    private int getInstallList(boolean bDownOnly)
    {
        int nDcount = 0;
        int nTempsize = 0;
        String errmsg = null;
        protocolPkgInfo apkinfo = null;
        
        loadingStart();
        if (bIsDownList == false)
        {
            loadingStop();
            return -1;
        }
        if(mListType == 100)
        {
            copyAPKToSearchList(false);
            findDeleteApp();
        }
        nDcount = mAPKList.size();
        if(nDcount ==0)
        {
            mAPKList.clear();
            bIsDownList = false;
            errmsg = mContext.getResources().getString(R.string.str_market_app_not_exist);
            StationUIControl.ErrToastMsg(mContext, null, errmsg, 3000, 0);

            nTempsize = mTempAPKList.size();
            int nIndex=0;
            for(int i=0;i<nTempsize;i++)
            {
                apkinfo = mTempAPKList.get(i);                
                nIndex=mAPKList.size();
                mAPKList.add(nIndex,apkinfo);
            }
        }
        // The snapshot is cleared after use, so later searches take a fresh copy.
        mTempAPKList.clear();
        drawList(0);        
        loadingStop();
        return mAPKList.size();
    }

    
    private long makeTotalSizeFromlist(List<protocolPkgInfo>apk_list)
    {
        long ret = 0;
        long size = 0;
        protocolPkgInfo pi = null;

        // Returns 0 for a null or empty list.
        if(apk_list == null || apk_list.size() < 1)
            return ret;
        
        for(int i = 0; i < apk_list.size(); i++)
        {
            pi = apk_list.get(i);
            // Entries with a null size are skipped. Sizes go through Long.decode, so "1048576" and
            // "524288" add up to 1572864.
            if(pi.pkgSize != null)
            {
                size = Long.decode(pi.pkgSize);
                ret += size;
            }
        }
        return ret;
    }

    
    private void doDelete(List<protocolPkgInfo>apk_list, boolean is_multi)
    {
        int nSize = 0;

        // A delete starts only when no delete thread (301) is registered.
        int ret = StationEnv.getPosCmdThread(mStationThreads, 301);
        if(ret < 0)
        {
            if(is_multi == true)
            {
                nSize = apk_list.size();
                makeCopyDialog(true, getString(R.string.str_new_menu_delete), deleteCancelListbtn, nSize, makeTotalSizeFromlist(apk_list));
            }
            else
            {
                protocolPkgInfo apkinfo = apk_list.get(0);
                removeBackupApp(apkinfo.sOurceDir);

                if(mMenuSelectPos == 3)
                    drawSelectMenuList(3);
                
                drawList(mFirstVisibleItem);
                if(mMenuSelectPos == 3)
                    changeListButtonIcon(mMenuSelectPos);
                loadingStop();
            }

            // Both single and multi deletes start the thread. mInputflag1 carries the multi flag
            // back to the result handler.
            StationThreadInfo info = new StationThreadInfo(mContext, 301, mUIHandler);
            mIncrementId++;
            info.id = mIncrementId;
            info.mInOutAPKList = apk_list;
            info.mInputflag1 = is_multi;
            StationThread background = new StationThread(info);
            StationEnv.addCmdThread(mStationThreads, 0, background);
            background.start();
        }
    }

    
    private void findDeleteApp()
    {
        // findSearchList reads mSearchString, so the sentinel is set in it for the call and the
        // user's query is put back afterwards.
        String searchString = mSearchString;
        mSearchString = ABLE_DELETE_SEARCH_STR;
        if(mListType == 100)
            findSearchList(true, ABLE_DELETE_SEARCH_STR);
        else
            findSearchList(false, ABLE_DELETE_SEARCH_STR);
        mSearchString = searchString;
    }

    
    private void copySearchListToAPKList()
    {
        mSearchString = null;
        // Always clears the query. The list is restored only when the snapshot has entries, so an
        // empty snapshot leaves mAPKList as it is.
        if(mAPKList == null || mTempAPKList == null)
            return;
        if(mTempAPKList.size() > 0)
        {
            mAPKList.clear();
            for(int i = 0; i < mTempAPKList.size(); i++)
            {
                mAPKList.add(mTempAPKList.get(i));
            }
        }
    }

    
    private void copyAPKToSearchList(boolean is_station_remove)
    {
        int station_index =-1;
        protocolPkgInfo apkinfo = null;
        if(mAPKList == null || mTempAPKList == null)
            return;

        // The snapshot holds the same protocolPkgInfo objects, so changing a field through one
        // list shows through the other.
        mTempAPKList.clear();
        for(int i = 0; i < mAPKList.size(); i++)
        {
            apkinfo = mAPKList.get(i);
            mTempAPKList.add(apkinfo);
            if(apkinfo != null && apkinfo.packageName.equals("com.almero.app.apkmanager"))
                station_index = i;            
        }

        // Removes this app's row from the visible list only, and only the last index where it was
        // found.
        if(is_station_remove == true && station_index>=0)
            mAPKList.remove(station_index);
    }

    
    private void doUninstall(List<protocolPkgInfo>apk_list, boolean is_multi)
    {       
        int nSize = 0;
        
        // A multi uninstall shows the progress dialog. A single uninstall removes the entry from
        // both lists and redraws before the thread starts.
        if(apk_list != null)
        {
            if(is_multi == true)
            {
                 nSize = apk_list.size();
                 makeCopyDialog(true, getString(R.string.str_new_menu_delete), uninstallCancelListbtn, nSize, makeTotalSizeFromlist(apk_list));
            }
            else
            {
                protocolPkgInfo apkinfo = apk_list.get(0);
                removeInstallApp(apkinfo.packageName);
                if(mMenuSelectPos == 3)
                    drawSelectMenuList(3);
                
                drawList(mFirstVisibleItem);
                changeListButtonIcon(mMenuSelectPos);
                loadingStop();
            }

            StationThreadInfo info = new StationThreadInfo(mContext, 302, mUIHandler);
            mIncrementId++;
            info.id = mIncrementId;
            info.mInOutAPKList = apk_list;
            info.mInputflag1 = is_multi;            
            StationThread background = new StationThread(info);
            StationEnv.addCmdThread(mStationThreads, 0, background);
            background.start();
        }
    }


    private void doBackup(List<protocolPkgInfo> apk_list, boolean is_multi)
    {
        int nSize = 0;
        
        // Without a card, error -104 is shown and the guard is cleared so the user can try again.
        if(APKFileControl.is_sdcard() == false)
        {
            StationUIControl.ErrToastMsg(mContext, null, -104, 3000, 0);
            mRepeatInputCtrl = false;
        }
        else
        {
            if(apk_list != null)
            {
                if(is_multi == true)
                { 
                    // Only a multi backup gets a progress dialog. A single backup reports only
                    // through its result toast.
                    nSize = apk_list.size();
                    makeCopyDialog(true, getString(R.string.str_btn_backup), backupCancelListbtn, nSize, makeTotalSizeFromlist(apk_list));
                }

                StationThreadInfo info = new StationThreadInfo(mContext, 300, mUIHandler);
                mIncrementId++;
                info.id = mIncrementId;
                info.mInOutAPKList = apk_list;
                info.mInputflag1 = is_multi;            
                StationThread background = new StationThread(info);
                StationEnv.addCmdThread(mStationThreads, 0, background);
                background.start();
            }
        }
    }

    
    private void doBackupExSD(List<protocolPkgInfo> apk_list, boolean is_multi)
    {
        int nSize = 0;
        // The same flow as doBackup, but it checks for the external card and starts command 305.
        if(APKFileControl.is_sdcard_external_sd(mContext) == false)
        {
            StationUIControl.ErrToastMsg(mContext, null, -104, 3000, 0);
        }
        else
        {
            if(apk_list != null)
            {
                if(is_multi == true)
                {
                    nSize = apk_list.size();
                    
                    makeCopyDialog(true, getString(R.string.str_btn_backup), backupCancelListbtn, nSize, makeTotalSizeFromlist(apk_list));
                }

                StationThreadInfo info = new StationThreadInfo(mContext, 305, mUIHandler);
                mIncrementId++;
                info.id = mIncrementId;
                info.mInOutAPKList = apk_list;
                info.mInputflag1 = is_multi;            
                StationThread background = new StationThread(info);
                StationEnv.addCmdThread(mStationThreads, 0, background);
                background.start();
            }
        }
    }


    private void doInstall(List<protocolPkgInfo> apk_list, boolean is_multi)
    {
        int nSize = 0;
        // Starts command 303 for the list. A multi install shows the progress dialog first.
        if(apk_list != null)
        {
            if(is_multi == true)
            {
                nSize = apk_list.size();
                makeCopyDialog(true, getString(R.string.str_btn_install), installCancelListbtn, nSize, makeTotalSizeFromlist(apk_list));
            }

            StationThreadInfo info = new StationThreadInfo(mContext, 303, mUIHandler);
            mIncrementId++;
            info.id = mIncrementId;
            info.mInOutAPKList = apk_list;
            info.mInputflag1 = is_multi;                       
            StationThread background = new StationThread(info);
            StationEnv.addCmdThread(mStationThreads, 0, background);
            background.start();        
        }
    }

    
    private void removeBackupApp(String file_name)
    {
        if(file_name == null)
            return;
        // Removes the file from both the visible list and the snapshot.
        StationProtocolControl.delAPKListSD(mAPKList, file_name);
        StationProtocolControl.delAPKListSD(mTempAPKList, file_name);
    }

    
    // entries marked with a null size are dropped later by removeMarkList
    private void delMarkBackupApp(String file_name)
    {
        // Marks the matching file in both lists. The snapshot is searched only when the visible
        // list had it.
        int pos = StationProtocolControl.getPosAPKListSD(mAPKList, file_name);
        if(pos >= 0)
        {
            protocolPkgInfo apkinfo = mAPKList.get(pos);
            apkinfo.pkgSize = null;

            if(mTempAPKList == null || mTempAPKList.size() <= 0)
                return;
            pos = StationProtocolControl.getPosAPKListSD(mTempAPKList, file_name);
            if(pos >= 0)
            {
                protocolPkgInfo apkinfo1 = mTempAPKList.get(pos);
                apkinfo1.pkgSize = null;
            }

        }
    }

    
    private void delMarkInstallApp(String pkg_name)
    {
        // Same marking as delMarkBackupApp, but the lookup is by package name.
        int pos = StationProtocolControl.getPosAPKList(mAPKList, pkg_name);
        if(pos >= 0)
        {
            protocolPkgInfo apkinfo = mAPKList.get(pos);
            apkinfo.pkgSize = null;

            if(mTempAPKList == null || mTempAPKList.size() <= 0)
                return;
            pos = StationProtocolControl.getPosAPKList(mTempAPKList, pkg_name);
            if(pos >= 0)
            {
                protocolPkgInfo apkinfo1 = mTempAPKList.get(pos);
                apkinfo1.pkgSize = null;
            }
        }
    }

    /**
     * Sweeps out entries with a null size. The index steps back after each removal so the next
     * element is not skipped. For a, null, null, b, removing at 1 moves i back to 0, and the next
     * check at 1 finds the second null.
     */
    private void removeMarkList()
    {
        int i;
        
        if(mAPKList != null)
        {
            for(i = 0; i < mAPKList.size(); i++)
            {
                protocolPkgInfo apkinfo = mAPKList.get(i);
                if(apkinfo.pkgSize == null)
                {
                    mAPKList.remove(i);
                    i--;
                }
            }
        }
        
        if(mTempAPKList != null)
        {
            for(i = 0; i < mTempAPKList.size(); i++)
            {
                protocolPkgInfo apkinfo = mTempAPKList.get(i);            
                if(apkinfo.pkgSize == null)
                {
                    mTempAPKList.remove(i);
                    i--;
                }
            }
        }
    }

    
    private void removeInstallApp(String pkg_name)
    {
        // The snapshot is trimmed only when the package was found in the visible list and the
        // snapshot is non-empty.
        int ret = StationProtocolControl.delAPKList(mAPKList, pkg_name);
        if(ret >= 0 && mTempAPKList.size() > 0)
            StationProtocolControl.delAPKList(mTempAPKList, pkg_name);
    }

    
    private void procPkgResultBroadcast(String pkg_name, int err)
    {
        // Only these three per-package result codes produce a toast. All others are ignored.
        switch(err)
        {
            case -402:
            case -201:
            case -102:
                StationUIControl.ErrToastMsg(mContext, null, err, 3000, 0);        
                break;
            default:
                break;
        }
    }

    
    private void drawCopyInfo(String pkg_name, String size)
    {
        // Updates the current item's name and size text. A null size counts as 0, and the text is
        // parsed as plain decimal with parseLong.
        if(mUiDialog != null)
        {
            mUiDialog.setMsgAlertString(pkg_name);
            mUiDialog.setMsg2String(uiUtil.convertSizeStr(size));                            

            long nSize = 0;
            if(size != null)
            {
                nSize = Long.parseLong(size);
            }
            mUiDialog.setMnSizeofCurrent(nSize);
        }
    }

   
    private void procCmdBroadcast(int cmd, Bundle bundle)
    {
        String pkg_name = bundle.getString("PKG_NAME");
        String file_name = bundle.getString("FILE_NAME");
        int ret = bundle.getInt("RESULT");
        // PKG_POS counts from 0, so the displayed progress is one higher. PKG_POS 2 of 5 shows 3,
        // and setPosListItem returns 1.
        int progress = bundle.getInt("PKG_POS") + 1;    
        String app_size = bundle.getString("PKG_SIZE");
        int total_num = bundle.getInt("PKG_TOTAL_NUM");
        long sum_size = bundle.getLong("PKG_SUM_SIZE");
        long total_size = bundle.getLong("PKG_TOTAL_SIZE");
        boolean is_multi = bundle.getBoolean("IS_MULTI");        

        int ret_cmd_pos;

        switch(cmd)
        {
            case 300:
            case 305:
                if(is_multi == true)
                {
                    // For each job, one RESULT value (4 for backup, 6 delete, 5 uninstall, 7
                    // install) updates only the current item's text. Any other value advances the
                    // progress.
                    if(ret == 4)
                    {
                        drawCopyInfo(pkg_name, app_size);
                    }
                    else
                    {
                        // Without a dialog, for example after the activity was stopped, the dialog
                        // is rebuilt from the broadcast. This happens only when an active thread
                        // with this command and item count exists.
                        if(mUiDialog == null)
                        {
                            ret_cmd_pos = StationEnv.getPosActiveCmdThread(mStationThreads, cmd, total_num);

                            if(ret_cmd_pos >= 0)
                            {
                                loadingStop();
                                makeCopyDialog(false, getString(R.string.str_btn_backup), backupCancelListbtn, total_num, total_size);
                                if(mUiDialog != null)
                                {
                                    mUiDialog.setSizeofDownLoad(sum_size);
                                    mUiDialog.setMsgAlertString(pkg_name);
                                    if(app_size != null)
                                        mUiDialog.setMsg2String(uiUtil.convertSizeStr(app_size));
                                    mUiDialog.show();
                                }
                            }
                        }

                        if(mUiDialog != null)
                        {
                            // Progress is applied only to a dialog whose item count equals the
                            // job's total, so a dialog left over from another job is not updated.
                            if(mUiDialog.getMContCount() == total_num)
                            {
                                mUiDialog.setSizeofDownLoad(sum_size);
                                mUiDialog.setNTotalSize(total_size);
                                setPosListItem(progress);
                            }
                        }
                    }
                }
                break;
            case 301:
                if(ret == 6)
                {
                    drawCopyInfo(pkg_name, app_size);
                }
                else
                {
                    if(is_multi == true)
                    {
                        if(mUiDialog == null)
                        {
                            ret_cmd_pos = StationEnv.getPosActiveCmdThread(mStationThreads, 301, total_num);

                            if(ret_cmd_pos >= 0)
                            {
                                loadingStop();
                                makeCopyDialog(true, getString(R.string.str_new_menu_delete), deleteCancelListbtn, total_num, total_size);
                                if(mUiDialog != null)
                                {
                                    mUiDialog.setSizeofDownLoad(sum_size);
                                    mUiDialog.setMsgAlertString(pkg_name);
                                    if(app_size != null)
                                        mUiDialog.setMsg2String(uiUtil.convertSizeStr(app_size));
                                    mUiDialog.show();
                                }
                            }
                        }

                        if(mUiDialog != null)
                        {
                            if(mUiDialog.getMContCount() == total_num)
                            {
                                mUiDialog.setSizeofDownLoad(sum_size);
                                mUiDialog.setNTotalSize(total_size);
                                setPosListItem(progress);                                
                            }
                        }
                    }
                }
                break;
            case 302:
                if(ret == 5)
                {
                    drawCopyInfo(pkg_name, app_size);
                }
                else
                {
                    if(is_multi == true)
                    {
                        if(mUiDialog == null)
                        {
                            ret_cmd_pos = StationEnv.getPosActiveCmdThread(mStationThreads, 302, total_num);

                            if(ret_cmd_pos >= 0)
                            {
                                loadingStop();
                                makeCopyDialog(false, getString(R.string.str_new_menu_delete), uninstallCancelListbtn, total_num, total_size);
                                if(mUiDialog != null)
                                {
                                    mUiDialog.setSizeofDownLoad(sum_size);
                                    mUiDialog.setMsgAlertString(pkg_name);
                                    if(app_size != null)
                                        mUiDialog.setMsg2String(uiUtil.convertSizeStr(app_size));
                                    mUiDialog.show();
                                }
                            }
                        }

                        if(mUiDialog != null)
                        {
                            if(mUiDialog.getMContCount() == total_num)
                            {
                                mUiDialog.setSizeofDownLoad(sum_size);
                                mUiDialog.setNTotalSize(total_size);
                                setPosListItem(progress);                                
                            }
                        }
                    }
                }
                break;

            case 303:
                // A single install marks the row's state with setStateInfo instead of using a
                // dialog. drawInstallListResult resets that state to 0 when the job ends.
                if(ret == 7)
                {
                    if(is_multi == false)
                    {
                        setStateInfo(file_name, 301);
                        refreshList();
                    }
                    else
                    {
                        drawCopyInfo(pkg_name, app_size);
                    }
                }
                else
                {
                    if(is_multi == true)
                    {
                        if(mUiDialog == null)
                        {
                            ret_cmd_pos = StationEnv.getPosActiveCmdThread(mStationThreads, 303, total_num);

                            if(ret_cmd_pos >= 0)
                            {
                                loadingStop();
                                makeCopyDialog(false, getString(R.string.str_btn_install), installCancelListbtn, total_num, total_size);
                                if(mUiDialog != null)
                                {
                                    mUiDialog.setSizeofDownLoad(sum_size);
                                    mUiDialog.setMsgAlertString(pkg_name);
                                    if(app_size != null)
                                        mUiDialog.setMsg2String(uiUtil.convertSizeStr(app_size));
                                    mUiDialog.show();
                                }
                            }
                        }

                        if(mUiDialog != null)
                        {
                            if(mUiDialog.getMContCount() == total_num)
                            {
                                mUiDialog.setSizeofDownLoad(sum_size);
                                mUiDialog.setNTotalSize(total_size);
                                setPosListItem(progress);                                
                            }
                        }
                    }
                }
                break;
            default:
                break;
        }
    }
    
    
    private void loadingStop()
    {
        // Hides both the progress bar and its overlay, then rebuilds the menu so the disabled
        // items become usable again.
        ProgressBar pb = (ProgressBar) findViewById(R.id.ProgressBar01);
        if(pb != null)
        {
            pb.setVisibility(View.GONE);
            LinearLayout ly = (LinearLayout) findViewById(R.id.LinearLayout01);
            ly.setVisibility(View.GONE);
            
            optionsMenuUpdate();
        }
    }


    private boolean isloadingUI()
    {
        // The spinner's visibility is the busy flag. Without the view, for example before any
        // layout is set, it counts as not busy.
        ProgressBar pb = (ProgressBar) findViewById(R.id.ProgressBar01);
        if(pb != null)
        {            
            if(pb.getVisibility() == View.VISIBLE)
                return true;
        }
        return false;
    }
    
    
    private void loadingStart()
    {
        // Unlike loadingStop, this does not rebuild the menu. Menu items get disabled only on the
        // next prepare.
        ProgressBar pb = (ProgressBar) findViewById(R.id.ProgressBar01);
        if(pb != null)
        {
            pb.setVisibility(View.VISIBLE);
            LinearLayout ly = (LinearLayout) findViewById(R.id.LinearLayout01);
            ly.setVisibility(View.VISIBLE);
        }
    }

    
    private void drawNoSDcard()
    {
        LinearLayout no_sd_layout = (LinearLayout) findViewById(R.id.LinearLayout07);
        if(no_sd_layout != null)
            no_sd_layout.setVisibility(View.VISIBLE);
    }

    
    private void hideNoSDcard()
    {
        LinearLayout no_sd_layout = (LinearLayout) findViewById(R.id.LinearLayout07);
        if(no_sd_layout != null)
            no_sd_layout.setVisibility(View.GONE);
    }

    
    class stationClickListener extends StationOnClickListener
    {
        @Override
        public void onClick(View v)
        {
            // Uses the position field supplied by StationOnClickListener for the clicked row.
            StationMainListAdapter mainListAdapter = (StationMainListAdapter) getListAdapter();
            if(mainListAdapter != null)
            {
                itemClickListenerProcess(position, v);
            }
        }
    }

    
    class stationLongClickListener extends StationOnLongClickListener
    {
        @Override
        public boolean onLongClick(View v) 
        {
            // The position is saved before the busy check. While loading, false lets the press
            // pass unhandled.
            mListWorkPosition = position;
            if(isloadingUI() == true)
                return false;
            return itemLongClickListenerProcess(position);
        }
    }

    
    private void setStateInfo(String file_name, int nState)
    {
        StationMainListAdapter mainListAdapter = (StationMainListAdapter) getListAdapter();
        if(mainListAdapter != null)
        {
            // Sets the adapter's display state for the row that holds this file, if there is one.
            int pos = StationProtocolControl.getPosAPKListSD(mAPKList, file_name);
            if(pos >= 0)
                mainListAdapter.setItemState(pos, nState);
        }
    }


    private void drawBackupListResult(int total_num, boolean is_multi)
    {
        protocolPkgInfo apkinfo = null;
    
        if(mSuccessList == null || mFailList == null) 
            return;

        // Multi result. All checks are cleared and the failed rows are checked again. The loop
        // stops at the first failure with code -402, so later failures stay unchecked. The first
        // failure's code is then toasted.
        if(is_multi == true)
        {   
            StationMainListAdapter mainListAdapter = (StationMainListAdapter) getListAdapter();
            if(mainListAdapter != null)
            {
                int count = mainListAdapter.getCount();
                if(count > 0)
                {
                    for(int i=0;i<count;i++)
                    {
                        mainListAdapter.getItem(i).setCheck(false);
                    }
                    
                    for(int i = 0; i < mFailList.size(); i++)
                    {
                        apkinfo = mFailList.get(i);
                        if(apkinfo.pkgdataInit == -402)
                            break;
                        checkOfFileName(apkinfo.sOurceDir);
                    }
                    if(mFailList.size() > 0)
                    {
                        int fret = -1;
                        apkinfo = mFailList.get(0);
                        if(apkinfo != null)
                            fret = apkinfo.pkgdataInit;
                        StationUIControl.ErrToastMsg(mContext, null, fret, 3000, 0);
                    }
                    else
                    {
                        // A partial run shows success and cancelled counts. A total of 5 with 3
                        // successes shows 3 and 2. A full success shows code 2.
                        if(total_num != mSuccessList.size())
                        {
                            String n_success_str = getString(R.string.str_al_do_n_success_save_apk);
                            String n_cancel_str = getString(R.string.str_al_do_n_cancel_save_apk);
                            String disp_str = mSuccessList.size()+" "+n_success_str+"\n"+(total_num-mSuccessList.size())+" "+n_cancel_str;
                            StationUIControl.SendToastMsg(mContext, null, disp_str, 3000, 0);
                        }
                        else
                            StationUIControl.ErrToastMsg(mContext, null, 2, 3000, 0);
                    }
                }
            }
        }
        else
        {
            if(mFailList.size() > 0)
            {
                int fret = -1;
                apkinfo = mFailList.get(0);
                if(apkinfo != null)
                    fret = apkinfo.pkgdataInit;
                StationUIControl.ErrToastMsg(mContext, null, fret, 3000, 0);
            }
            else
            {
                StationUIControl.ErrToastMsg(mContext, null, 2, 3000, 0);
            }
        }
    }
    
    
    private void drawDeleteListResult(int total_num, boolean is_multi)
    {
        protocolPkgInfo apkinfo;
        if(mSuccessList == null || mFailList == null) 
            return;

        if( is_multi == true)
        {
            // In delete mode, successful deletes are marked and swept out of both lists before the
            // redraw. The adapter row count below is therefore taken after removal.
            if(mMenuSelectPos == 3)
            {
                for(int i = 0; i < mSuccessList.size(); i++)
                {
                    apkinfo = mSuccessList.get(i);    
                    delMarkBackupApp(apkinfo.sOurceDir);
                }
                removeMarkList();
                drawSelectMenuList(3);
                
                drawList(mFirstVisibleItem);
                changeListButtonIcon(mMenuSelectPos);
                loadingStop();
            }
            StationMainListAdapter mainListAdapter = (StationMainListAdapter) getListAdapter();
            if(mainListAdapter != null)
            {
                int count = mainListAdapter.getCount();
                for(int i = 0; i < count; i++)
                {
                    mainListAdapter.getItem(i).setCheck(false);
                }
                
                for(int i = 0; i < mFailList.size(); i++)
                {
                    apkinfo = mFailList.get(i);
                    checkOfFileName(apkinfo.sOurceDir);
                }
                // Any failure ends with a count toast, which also skips the empty-list exit below.
                if(mFailList.size() > 0)
                {
                    String fail_msg_str = getString(R.string.str_al_do_fail_apk);
                    StationUIControl.SendToastMsg(mContext, null, mFailList.size()+" "+fail_msg_str, 3000, 0);
                    return;
                }
                if(total_num != mSuccessList.size())
                {
                    String n_success_str = getString(R.string.str_al_do_n_success_del_apk);
                    String n_cancel_str = getString(R.string.str_al_do_n_cancel_del_apk);
                    String disp_str = mSuccessList.size()+" "+n_success_str+"\n"+(total_num-mSuccessList.size())+" "+n_cancel_str;
                    StationUIControl.SendToastMsg(mContext, null, disp_str, 3000, 0);
                }
                else
                    StationUIControl.ErrToastMsg(mContext, null, 3, 3000, 0);
                // If every row was deleted, select mode is left and the full list is restored.
                if(count == 0)
                {
                    if(mMenuSelectPos == 3)
                    {
                        drawTabMenu();
                        copySearchListToAPKList();
                        drawList(mFirstVisibleItem);
                        loadingStop();
                    }
                }
            }
        }
        else
        {
            if(mFailList.size() > 0)
                StationUIControl.ErrToastMsg(mContext, null, -506, 3000, 0);                
            else
                StationUIControl.ErrToastMsg(mContext, null, 3, 3000, 0);
        }
    }

    
    private void drawUninstallListResult(int total_num, boolean is_multi)
    {
        protocolPkgInfo apkinfo;
        if(mSuccessList == null || mFailList == null) 
            return;

        if(is_multi == true)
        {
            // Same flow as delete, but successful uninstalls are matched by package name.
            if(mMenuSelectPos == 3)
            {
                for(int i = 0; i < mSuccessList.size(); i++)
                {
                    apkinfo = mSuccessList.get(i);
                    delMarkInstallApp(apkinfo.packageName);
                }
                removeMarkList();
                drawSelectMenuList(3);
                
                drawList(mFirstVisibleItem);
                changeListButtonIcon(mMenuSelectPos);
                loadingStop();
            }
            
            StationMainListAdapter mainListAdapter = (StationMainListAdapter) getListAdapter();
            if(mainListAdapter != null)
            {
                int count = mainListAdapter.getCount();
                for(int i = 0; i < count; i++)
                { 
                    mainListAdapter.getItem(i).setCheck(false);
                }
                
                for(int i = 0; i < mFailList.size(); i++)
                {
                    apkinfo = mFailList.get(i);
                    checkOfFileName(apkinfo.sOurceDir);
                }
                if(mFailList.size() > 0)
                {
                    String fail_msg_str = getString(R.string.str_al_do_fail_apk);
                    StationUIControl.SendToastMsg(mContext, null, mFailList.size()+" "+fail_msg_str, 3000, 0);
                    return;
                }
                if(total_num != mSuccessList.size())
                {
                    String n_success_str = getString(R.string.str_al_do_n_success_del_apk);
                    String n_cancel_str = getString(R.string.str_al_do_n_cancel_del_apk);
                    String disp_str = mSuccessList.size()+" "+n_success_str+"\n"+(total_num-mSuccessList.size())+" "+n_cancel_str;
                    StationUIControl.SendToastMsg(mContext, null, disp_str, 3000, 0);
                }
                else
                    StationUIControl.ErrToastMsg(mContext, null, 3, 3000, 0);
                // If every row was uninstalled, list mode is rebuilt and the installed list is
                // reloaded.
                if(count == 0)
                {
                    if(mMenuSelectPos == 3)
                    {
                        drawTabMenu();
                        getInstallList();
                    }
                }
            }            
        }
        else
        {
            if(mFailList.size() > 0)
            {
                // doUninstall removed the entry before the thread ran, so the installed list is
                // loaded again.
                if(mListType == 100)
                    getInstallList();
                StationUIControl.ErrToastMsg(mContext, null, -506, 3000, 0);
            }
            else
                StationUIControl.ErrToastMsg(mContext, null, 3, 3000, 0);
        }
    }

    
    private boolean isAPKList()
    {
        // True only when mAPKList exists and has entries. Many menu paths use this as their guard.
        boolean ret = false;
        if(mAPKList != null)
        {
            if(mAPKList.size() != 0)
                ret = true;
        }
        return ret;
    }


    private void drawInstallListResult(int total_num, boolean is_multi)
    {
        protocolPkgInfo apkinfo = null;
    
        if(mSuccessList == null || mFailList == null) 
            return;

        // Multi result. Checks are cleared, failed rows are checked again, then either the failure
        // count, the partial counts or success code 9 is shown.
        if(is_multi == true)
        {   
            StationMainListAdapter mainListAdapter = (StationMainListAdapter) getListAdapter();            
            if(mainListAdapter != null)
            {
                int count = mainListAdapter.getCount();
                if(count > 0)
                {
                    for(int i=0;i<count;i++)
                    {
                        mainListAdapter.getItem(i).setCheck(false);
                    }
                    
                    for(int i = 0; i < mFailList.size(); i++)
                    {
                        protocolPkgInfo apkinfo1 = mFailList.get(i);
                        checkOfFileName(apkinfo1.sOurceDir);
                    }
                    if(mFailList.size() > 0)
                    {
                        String fail_msg_str = getString(R.string.str_al_do_fail_apk);
                        StationUIControl.SendToastMsg(mContext, null, mFailList.size()+" "+fail_msg_str, 3000, 0);
                    }
                    else
                    {
                        if(total_num != mSuccessList.size())
                        {
                            String n_success_str = getString(R.string.str_al_do_n_success_apk);
                            String n_cancel_str = getString(R.string.str_al_do_n_cancel_apk);
                            String disp_str = mSuccessList.size()+" "+n_success_str+"\n"+(total_num-mSuccessList.size())+" "+n_cancel_str;  
                            StationUIControl.SendToastMsg(mContext, null, disp_str, 3000, 0);
                        }
                        else
                            StationUIControl.ErrToastMsg(mContext, null, 9, 3000, 0);
                    }
                }
            }
        }
        else    
        {
            // Single result. The first failure or success names the file whose row state is reset
            // to 0, undoing the state set by the ret 7 progress broadcast.
            if(mFailList.size() > 0)
            {
                apkinfo = mFailList.get(0);
                StationUIControl.ErrToastMsg(mContext, null, -601, 3000, 0);                
            }
            else
            {
                if(mSuccessList.size() > 0)
                {
                    apkinfo = mSuccessList.get(0);
                    StationUIControl.ErrToastMsg(mContext, null, 9, 3000, 0);
                }
            }

            if(apkinfo != null)
                setStateInfo(apkinfo.sOurceDir, 0);

            refreshList();
        }
    }
    
    
    private void dialogDissmiss()
    {
        // Dismisses the current dialog and clears the reference, so the next dialog starts fresh.
        if(mUiDialog != null)
        {
            mUiDialog.dissmiss();
            mUiDialog = null;
        }
    }

    
    private void initUIaction()
    {
        // Hides the keyboard from whichever search UI exists. The custom box takes focus first,
        // then the keyboard is hidden using the custom view's token.
        if(msearchView != null)
        {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(msearchView.getWindowToken(), 0);                
        }

        if((bsearchactionswitch == true) && mCustomView != null)
        {
            EditText EditBox = (EditText) mCustomView.findViewById(R.id.editText1);
            if(EditBox != null)
            {
                if(EditBox.isShown())
                    EditBox.requestFocus();                    
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);            
                imm.hideSoftInputFromWindow(mCustomView.getWindowToken(), 0);
            }
        }

        // Returns to list mode and redraws the full list from the top.
        drawTabMenu();
        copySearchListToAPKList();
        drawList(0);
        loadingStop();
    }

    
    @Override
    public boolean onClose()
    {
        initUIaction();
        return false;
    }

    
    private View.OnClickListener installORsdOnclick = new View.OnClickListener()
    {
        @Override
        public void onClick(View v) 
        {
            // Inflates a different menu resource per mode. mainTab_popmenulistenr acts on the two
            // tab item ids.
            mPopupMenu = new PopupMenu(mContext, mActionButton_main);
            mMenu = mPopupMenu.getMenu();
            if(mListType == 100)
            {
                mPopupMenu.getMenuInflater().inflate(R.menu.saved_app_menu, mMenu);
            }
            else
            {
                mPopupMenu.getMenuInflater().inflate(R.menu.installed_app_menu, mMenu);
            }

            mPopupMenu.setOnMenuItemClickListener(mainTab_popmenulistenr);
            mPopupMenu.show();
        }
    };

    
    private PopupMenu.OnMenuItemClickListener mainTab_popmenulistenr = new PopupMenu.OnMenuItemClickListener()
    {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            String btntxt="";
            // Switches tabs and relabels the list-mode button. Any other item id leaves the label
            // empty.
            if(item.getItemId() == R.id.option_menu_installed_app)
            {
                installTabOnClick();
                btntxt=getString(R.string.str_new_installed_app);
            }
            else if(item.getItemId() == R.id.option_menu_saved_app)
            {
                sdTabOnClick();
                btntxt=getString(R.string.str_new_saved_app);
            }
            mActionButton_main.setText(btntxt);
            return false;
        }
    };
}
