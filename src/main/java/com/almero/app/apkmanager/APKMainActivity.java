/*
 * Runs the app manager's main entry list. It gates first use behind a terms dialog, then drives
 * background checks on StationThread workers whose replies come back to mUIHandler. Each request
 * helper first cancels any running thread with the same command code in mStationThreads, then adds
 * and starts a new one. mUIHandler finds that thread's StationThreadInfo by msg.what, copies out
 * the results, may start the next request, and removes the thread. After agreement, the usual
 * chain is the 204 check, then a self-update dialog, the day's server notices (211), or the entry
 * counts (200), which refresh the list badges. A DBProvider observer and a broadcast receiver are
 * registered in onStart and torn down in onStop on phones or onDestroy on tablets, and mUiDialog
 * is the one field every dialog is shown through.
 */
package com.almero.app.apkmanager;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.almero.app.apkmanager.activity.StationFirmwareActivity;
import com.almero.app.apkmanager.activity.StationManagerActivity2;
import com.almero.app.apkmanager.activity.StationNewAndUpdateActivity;
import com.almero.app.apkmanager.activity.StationNotiSetActivity;
import com.almero.app.apkmanager.activity.stationEmergencyActivity;
import com.almero.app.apkmanager.database.DBControl;
import com.almero.app.apkmanager.database.DBInfo;
import com.almero.app.apkmanager.database.DBProvider;
import com.almero.app.apkmanager.net.EasyUp;
import com.almero.app.apkmanager.net.WIFIControl;
import com.almero.app.apkmanager.protocol.protocolPkgInfo;
import com.almero.app.apkmanager.protocol.protocolServermsg;
import com.almero.app.apkmanager.service.StationAgreementTask;
import com.almero.app.apkmanager.type.ProtocolType;
import com.almero.app.apkmanager.ui.StationMainEntryListAdapter;
import com.almero.app.apkmanager.ui.stationUiDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class APKMainActivity extends Activity {

    protected static final String TAG = "APKMainActivity";

    private final int POPUP_NOTI_BTN_TEXT_NEWUPDATE 		= 2;
    private final int POPUP_NOTI_BTN_TEXT_UPGRADE 	= 4;
    
    private Context mContext;
    /**
     * Registry of running worker threads keyed by command code. Request helpers replace entries
     * here, and mUIHandler reads a finished thread's info back from it by msg.what.
     */
    private ArrayList<StationThread> mStationThreads;
	private WindowManager mWindowManager;

	private stationUiDialog mUiDialog;
	/**
	 * Package list from the latest 200 or 204 reply. Element 0 is what the self-update download,
	 * the progress dialog and proc_change_db work on. It is null until a reply arrives, and
	 * getEntryInfo and net_disable_init_value reset it to null.
	 */
	private List<protocolPkgInfo> mAPKList;
	protected protocolPkgInfo mLocalPkgInfo;
	protected protocolPkgInfo mServerPkgInfo;
    private int mListImgPos = 0;

    private List<protocolServermsg> mServerNotiList;

    private boolean bconfiguraionneed = false;
    /**
     * Stored in the saved state under "activeFragment" and set back to -1 in onDestroy.
     */
    private int		mactionviewType = -1;
    private int		mCallActionFromNoti = -1;

    private final BroadcastReceiver mApplicationsReceiver = new ApplicationsIntentReceiver();
    private final DBChangeObserver mObserver = new DBChangeObserver();
    
    /**
     * Latched true as soon as any worker reply carries mIsEmergency, because mUIHandler copies the
     * flag only while this is still false. While it is true, startEntryEnableAction skips the
     * update check and drawEntryMenu opens the emergency screen; only the offline paths clear it.
     */
    private boolean mIsEmergency = false;

    /**
     * Set in onResume and cleared in onPause. On tablets drawUpdateNum redraws the badges only
     * while this is true.
     */
    private boolean bisInForeGround = false;
    /**
     * Checkbox state in the server notice dialog, flipped by mEnableImgOnClick. If it is true when
     * the dialog is closed, today's day-of-year is stored and notices are not requested again that
     * day.
     */
    private boolean mServerNotiEnable = false;

    /**
     * -1 means no count has arrived yet. drawUpdateNum treats only values above zero as "something
     * new", so -1 and 0 both leave the badges off.
     */
    private int mNormalCnt = -1;
    private int mSoftwareCnt = -1;

    /**
     * Index of the notice on screen within mServerNotiList. It wraps around in both directions in
     * drawNextServerMsg and drawPrevServerMsg.
     */
    private int mServerNotiCurPos = 0;
    /**
     * Bumped before every 200, 204 and 211 request and stored in info.id, so each of those
     * requests carries a new id.
     */
    private int mIncrementId = 0;

    /**
     * True once the new-app check has finished or been skipped. startEntryEnableAction starts
     * checkStationUpdate only while this is false, so the check runs at most once per activity
     * instance unless the flag is reset.
     */
    private boolean mNewAppCheck = false;
    private boolean mNewSwCheck = false;

    private WebView mWeb_view;
    /**
     * Screen metrics captured once in onCreate.
     */
    private DisplayMetrics outMetrics;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The activity serves as the Context for every helper call and inner class below.
        mContext = this;
        mStationThreads = new ArrayList<StationThread>();
        mWindowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
        
		Display display = ((WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        outMetrics = new DisplayMetrics(); 
        display.getMetrics(outMetrics); 
        
        
        // The content view must be set before initMainList and loadingUIStart, because both look
        // up views by id.
        setContentView(R.layout.station_mainlist_lay);
        initMainList();
       
        loadingUIStart();

        // Starts the 405 request. mUIHandler has no case for 405, so its reply only removes the
        // finished thread.
        getMultiSdState();

		// Network gate, checked in order. Roaming shows a toast, draws the badges and hides the
		// spinner. No Wi-Fi with mobile data not allowed by the net-use setting shows an error
		// toast. A non-billing build without Wi-Fi shows an informational toast. Only the roaming
		// branch stops the loading indicator here.
		if(EasyUp.is_roaming_2(mContext) == true )
        {
        	StationUIControl.SendToastMsg(mContext,
										  null,
                                          getString(R.string.str_data_roaming_disable),
                                          0,
                                          0);
        	
            drawUpdateNum();
            loadingUIStop();
        }
        else if( WIFIControl.IsConnect(mContext) == false && !StationEnv.is3Gallow(StationConfig.GetNetUse(mContext) ) )
        {
			//에러 메세지
        	if( StationConfig.isTablet(mContext) ) {
				StationUIControl.ErrToastMsg(mContext, null, -205, 3000, 2);
			}else {
				StationUIControl.SendToastMsg(mContext, null,
						getString(R.string.str_d_wifi_not_connect), 0, 0);
			}
        }
        else if ( !StationFeature.is_billing && WIFIControl.IsConnect(mContext) == false )
        {
			StationUIControl.SendToastMsg(mContext,
					null,
					getString(R.string.str_app_name) + " : " + getString(R.string.str_data_free_guide),
					0,
					0
			);
		}

        // Calls deletePkg with this activity's own package name at every creation. The decline and
        // cancel paths for the self-update repeat the same call.
        StationProtocolControl.deletePkg(mContext,
				"com.almero.app.apkmanager",
                null);

   	 // 0 means the terms have not been accepted yet, so the terms dialog is shown; otherwise
   	 // StationAgreementTask runs. onStart checks the same flag again, so on a first launch
   	 // drawStationUseConfirm runs from both methods.
   	 if ( StationConfig.GetStationUseConfirm(mContext) == 0) {
               drawStationUseConfirm();
       } else {
               new StationAgreementTask(mContext).execute();
       }


    }

    @Override
    protected void onStart()
    {
        super.onStart();
        
        // Both register helpers unregister first, so running onStart again after onStop does not
        // stack registrations.
        registerContentObservers();
        registerIntentReceivers();
        
    	if ( StationConfig.GetStationUseConfirm(mContext) == 0) 
        {
            drawStationUseConfirm();
        }
        else
        {
        	startEntryEnableAction();
        }
    }

    /**
     * Chooses what to do when the activity becomes visible. If a dialog is up, the DB state is
     * re-read so a self-update progress dialog can catch up. If online and not in emergency, the
     * update check runs once. Otherwise the checks are marked done and the entry menu is drawn.
     */
    private void startEntryEnableAction()
    {
        if (mUiDialog != null) {
        	new proc_change_db_task().execute();	 		
    	}else if( EasyUp.is_connect(mContext) == true && mIsEmergency == false ) {
			if( mNewAppCheck == false ) {
					checkStationUpdate();
			}
		}else {
	        if (mIsEmergency == true) {
				mIsEmergency = false;
			}
	        net_disable_init_value();
	        drawEntryMenu();
		}
    
    }
    
    /**
     * Marks both checks finished and drops the package list, so every self-update path that needs
     * a non-empty list does nothing afterwards.
     */
    private void net_disable_init_value() {
		 mNewAppCheck = true;
		 mNewSwCheck = true;
		 mAPKList		= null;
	}

	@Override
    protected void onDestroy()
    {
		super.onDestroy();

		if( StationConfig.isTablet(mContext) ) {
			uiDialogDissMiss();
			unregisterContentObservers();
			unregisterIntentReceivers();


			StationEnv.removeAllCmdThread(mStationThreads, true);

			if ( StationConfig.GetIsSW(mContext) ) {
				StationBroadCast.startPkgService(mContext,
						300,
						null, null, 0);
			}
		}
		// With the handler null, DBChangeObserver.onChange stops scheduling new DB checks.
		mUIHandler		= null;
		uiDialogDissMiss();
        destroy_web_view();
        mAPKList		= null;

        // The arrow overlay was added straight to the WindowManager rather than to a dialog, so it
        // has to be removed explicitly, and only if it was ever created.
        if(mWindowManager != null && mServerNotiDirectionLayout != null)
        {
        	mWindowManager.removeView(mServerNotiDirectionLayout);
        }
        
        StationEnv.removeAllCmdThread(mStationThreads, true);
        remove_old_fragment();
        mactionviewType = -1;
    }

	@Override
	public void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    // Keeps mactionviewType across recreation under the key "activeFragment".
	    outState.putInt("activeFragment", mactionviewType);
	}
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }

    @Override
    protected void onPause()
    {
        super.onPause();
        bisInForeGround = false;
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
    	bisInForeGround = true;
    	
    	// Copies the application object's active-fragment value into mCallActionFromNoti on every
    	// resume.
    	ApkManager mg = (ApkManager)getApplication();
    	mCallActionFromNoti = mg.getnActiveFragment();

    	if(StationConfig.GetStationUseConfirm(mContext) == 0){
		}
    }

    @Override
    public void onBackPressed() {
       super.onBackPressed();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

		// Phone-only cleanup; tablets defer the same steps to onDestroy. When GetIsSW is set,
		// startPkgService is called with code 300 as the activity goes to the background.
		if( !StationConfig.isTablet(mContext) )
		{
			uiDialogDissMiss();
			unregisterContentObservers();
			unregisterIntentReceivers();

			StationEnv.removeAllCmdThread(mStationThreads, true);
			if ( StationConfig.GetIsSW(mContext) ) {
				StationBroadCast.startPkgService(mContext,
						300,
						null, null, 0);
			}
		}
    	
    }
    
    @Override
    public void finish()
    {
		// The dialog is dismissed after super.finish(). overridePendingTransition(0, 0) removes
		// the exit animation.
		super.finish();
		uiDialogDissMiss();
		overridePendingTransition(0, 0);
    }

    @Override
    public boolean dispatchKeyEvent(final KeyEvent event) {
        return (super.dispatchKeyEvent(event));
    }
    
    @Override
    public  boolean onKeyUp(int keyCode, KeyEvent event)  {

    	return super.onKeyUp(keyCode, event);
    }
    
    /**
     * In landscape the fragment helpers are called instead of starting an activity. In portrait
     * StationFirmwareActivity is launched with reorder-to-front and clear-task flags and no
     * transition. The list item click bypasses this method and starts the activity directly.
     */
    private void startSoftwareUpgrade()
	{
        Configuration configuration = mContext.getResources().getConfiguration();
		if(configuration.orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			remove_old_fragment();
			make_upgrade_fragment();
		}
		else
		{
	        final Intent temp_intent = new Intent(this, StationFirmwareActivity.class);
	        temp_intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_CLEAR_TASK );
			startActivity(temp_intent);
			overridePendingTransition(0, 0);    
		}
    }
    
    private void startEmergency()
    {
    	final Intent temp_intent = new Intent(this, stationEmergencyActivity.class);
    	startActivity(temp_intent);
    	overridePendingTransition(0, 0);		
    }

    
    /**
     * Same orientation split as startSoftwareUpgrade, for StationNewAndUpdateActivity, without
     * extra intent flags.
     */
    private void startNewAndUpdate()
    {
        Configuration configuration = mContext.getResources().getConfiguration();
		if(configuration.orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			remove_old_fragment();
			make_newandup_fragment();
		}
		else
		{
	        final Intent temp_intent = new Intent(this, StationNewAndUpdateActivity.class);
			startActivity(temp_intent);
			overridePendingTransition(0, 0);    
		}

    }
    
    /**
     * Same orientation split, for StationNotiSetActivity; the portrait path keeps the default
     * transition.
     */
    private void StartUpdateAlarmSet()
    {
        Configuration configuration = mContext.getResources().getConfiguration();
		if(configuration.orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			remove_old_fragment();
			make_setup_fragment();
		}
		else
		{
	        final Intent temp_intent = new Intent(this, StationNotiSetActivity.class);
			startActivity(temp_intent);
		}
    }

    /**
     * Same orientation split, for StationManagerActivity2. It is reached from the list through
     * mButtonClickEntryManage.
     */
    private void StartManageAppList()
    {
        Configuration configuration = mContext.getResources().getConfiguration();
		if(configuration.orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			remove_old_fragment();
			make_manager_fragment();
		}
		else
		{
	        final Intent temp_intent = new Intent(this, StationManagerActivity2.class);
			startActivity(temp_intent);
		}
    }
    
    /**
     * Starts the 208 request, with pos and search_str as inputs; pos is also passed to
     * addCmdThread. When the 208 reply reports mNormalCnt above zero, mUIHandler calls this again
     * with pos 0 and returns before removing the finished thread.
     */
    private void getNewAndUpdateList(int pos, String search_str)
    {
    	int ret = StationEnv.getPosCmdThread(mStationThreads, 208);
		if( ret >= 0 ) {
			StationEnv.removeCmdThread(mStationThreads, ret, true);
		}

        StationThreadInfo info = new StationThreadInfo(mContext, 208, mUIHandler);
        info.mInputInt1 = pos;
        info.mInputStr1 = search_str; 
    
		StationThread background = new StationThread(info);
		StationEnv.addCmdThread(mStationThreads, pos, background);
		background.start();
    }
    
    /**
     * Clears the cached counts and list before asking again, so drawUpdateNum treats them as
     * unknown until the 200 reply arrives. drawEntryMenu runs first, so an emergency state already
     * latched opens its screen at once.
     */
    private void getEntryInfo()
    {
    	mAPKList 		= null;
    	mNormalCnt 		= -1;
    	mSoftwareCnt 	= -1;

    	drawEntryMenu();

    	int ret = StationEnv.getPosCmdThread(mStationThreads, 200);
		if( ret >= 0 ) {
				StationEnv.removeCmdThread(mStationThreads, StationEnv.getPosCmdThread(mStationThreads, 200), true);
		}

		StationThreadInfo info = new StationThreadInfo(mContext, 200, mUIHandler);
    	// The id is taken from the shared counter so this request can be told apart from earlier
    	// ones.
    	mIncrementId++;
    	info.id = mIncrementId;
		StationThread background = new StationThread(info);
		StationEnv.addCmdThread(mStationThreads, 0, background);
		background.start();
    }
    
    private void getMultiSdState()
    {
    	int ret = StationEnv.getPosCmdThread(mStationThreads, 405);
		if( ret >= 0 ) {
			StationEnv.removeCmdThread(mStationThreads, ret, true);
		}
		
		StationThreadInfo info = new StationThreadInfo(mContext, 405, mUIHandler);

		StationThread background = new StationThread(info);
		StationEnv.addCmdThread(mStationThreads, 0, background);
		background.start();
    }
    
    /**
     * Asks for firmware info by sending a one-element list that holds only the firmware package
     * name. The 210 reply reuses element 0 and treats a null versionCode as "no firmware on the
     * server".
     */
    private void getFirmwareInfoFromSvr()
    {
    	int ret = StationEnv.getPosCmdThread(mStationThreads, 210);
		if( ret >= 0 ) {
			StationEnv.removeCmdThread(mStationThreads, ret, true);
		}
		
        List<protocolPkgInfo> work_apk_list = new ArrayList<protocolPkgInfo>();
        StationThreadInfo info = new StationThreadInfo(mContext, 210, mUIHandler);
        protocolPkgInfo pinfo = new protocolPkgInfo(	StationEnv.getFirmwarePkgName(),
        												null,
        												null,
        												null,
        												null);
        work_apk_list.add(pinfo);
        info.mInOutAPKList = work_apk_list;
    	
		StationThread background = new StationThread(info);
		StationEnv.addCmdThread(mStationThreads, 0, background);
		background.start();
    }
    
	
	   /**
	    * Returns true unless today's day-of-year equals the day stored when the user ticked the
	    * checkbox in the notice dialog. For example, stored 45 and today 45 gives false, while
	    * stored 45 and today 46 gives true.
	    */
	   private boolean is_show_day_svr_noti()
		{
			boolean is_show_day_svr_noti =false;
			
			//day 비교해서 보여줄지 말지 결정함.
			long now = System.currentTimeMillis();
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(now);
			int day =  c.get(Calendar.DAY_OF_YEAR);
			
			int disable_day = StationConfig.getServerMsgDisableDay(mContext);
			 
			if(disable_day != day)
			{
				is_show_day_svr_noti = true;
			}
			else
			{
				is_show_day_svr_noti = false;
			}
			return is_show_day_svr_noti;
		}

    
    ListView		mListView = null;
	private Button mTextButton01;
	private Button mTextButton02;
	
	private ImageView	mImageView;
		
	private StationMainEntryListAdapter	mainEntryListAdapter = null;
    /**
     * Builds the list with three entries in this order: update, manage, settings. drawUpdateNum
     * later inserts the new-app entry at index 1. The click handler matches the entries by their
     * text, so these strings also act as identifiers.
     */
    private void initMainList()
	{
 	   mListView = (ListView)findViewById(R.id.mainListView);

	    ArrayList<String> itemList = new ArrayList<String>();
	    itemList.add(getString(R.string.str_entry_sw));//업데이트

	    if(StationFeature.Feature_NewAndUpdatable_App)
	    {
	    }
	    
	    itemList.add(getString(R.string.str_entry_manage));	//앱관리
	    itemList.add(getString(R.string.str_entry_setting));	//알림설정
	    
	    mainEntryListAdapter = new StationMainEntryListAdapter(this,itemList);
	    
	    mListView.setAdapter(mainEntryListAdapter);
	    
	    mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
	    mListView.setOnItemClickListener(mItemClickListener);
		
	}

    /**
     * Public button listeners that delegate to the orientation-aware starters above.
     */
    public View.OnClickListener mButtonClickEntryUpdate = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	startSoftwareUpgrade();
        }
    };

    public View.OnClickListener mButtonClickEntryNewAndUpdate = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	startNewAndUpdate();
        }
    };

    public View.OnClickListener mButtonClickEntryManage = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	StartManageAppList();
        }
    };

    public View.OnClickListener mButtonClickEntrySetup = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	StartUpdateAlarmSet();
        }
    };

    /**
     * Dispatches on the clicked item's text compared against string resources; unmatched text does
     * nothing. Clicking the new-app entry clears its badge before opening the screen, and the
     * manage entry reuses the manage button listener.
     */
    AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener(){

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			String st = (String) parent.getAdapter().getItem(position);

			if (st != null) {
				if (st.equals(getString(R.string.str_entry_sw))) {
					startActivity(new Intent(mContext, StationFirmwareActivity.class));
				} else if (st.equals(getString(R.string.str_new_updateandnew))) {
					mainEntryListAdapter.setNewAppListImage(false);
					mainEntryListAdapter.notifyDataSetChanged();
					startActivity(new Intent(mContext, StationNewAndUpdateActivity.class));
				} else if (st.equals(getString(R.string.str_entry_manage))) {
					mButtonClickEntryManage.onClick(view);
				} else if (st.equals(getString(R.string.str_entry_setting))) {
					startActivity(new Intent(mContext, StationNotiSetActivity.class));
				}
			}
		}
    };

    private void remove_old_fragment()
    {
        Configuration configuration = mContext.getResources().getConfiguration();
        int orientation = configuration.orientation;
    }

    private void make_upgrade_fragment()
    {
        Configuration configuration = mContext.getResources().getConfiguration();
        int orientation = configuration.orientation;
    }

    private void make_setup_fragment() {
    }

    private void make_newandup_fragment() {
    }

    private void make_manager_fragment(){
    }

  
    
    /**
     * Unregisters before registering so a repeated onStart leaves a single registration. The true
     * argument makes changes under descendant URIs of DBProvider.CONTENT_URI trigger the observer
     * too.
     */
    private void registerContentObservers() {
        ContentResolver resolver = getContentResolver();
        resolver.unregisterContentObserver(mObserver);
        resolver.registerContentObserver(DBProvider.CONTENT_URI, true, mObserver);
    }

    private void unregisterContentObservers() {
    	getContentResolver().unregisterContentObserver(mObserver);
    }
    
    /**
     * unregisterReceiver throws IllegalArgumentException when the receiver is not registered; that
     * is swallowed so this first call can still run. The same receiver is then registered with
     * three filters: connectivity changes and this app's two custom actions.
     */
    private void registerIntentReceivers() {
    	try {
    		unregisterReceiver(mApplicationsReceiver);
    	} catch (IllegalArgumentException e) {
    	}
    	IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);

    	registerReceiver(mApplicationsReceiver, filter);
    	
        filter = new IntentFilter("com.almero.app.apkmanager.receiver.AppExeResult");
        registerReceiver(mApplicationsReceiver, filter);
        
        filter = new IntentFilter("com.almero.app.apkmanager.receiver.stationthreadinfocmd");
        registerReceiver(mApplicationsReceiver, filter);
    }

    private void unregisterIntentReceivers() {
        unregisterReceiver(mApplicationsReceiver);
    }
    
    /**
     * Turns DBProvider changes into one delayed DB check. The Handler is built while the activity
     * fields are initialised, so onChange runs on that thread's looper.
     */
    private class DBChangeObserver extends ContentObserver {
    /**
     * 1 while a check is pending; proc_change_db resets it to 0. Changes that arrive during the
     * 700 ms wait are dropped, so a burst of writes yields one check.
     */
    public int start_timer = 0;
    public DBChangeObserver() {
            super(new Handler());
        }

        @Override
        public void onChange(boolean selfChange) {
           // coalesce DB changes into one delayed check
           if(mUIHandler != null  && start_timer == 0)
           {
        	   start_timer = 1;
        	   mUIHandler.removeCallbacks(DBUpdateCheckRunable);
        	   mUIHandler.postDelayed(DBUpdateCheckRunable,700);
           }
        }
    }

    /**
     * Reads the DB row for list element 0 (package name and version code) off the UI thread. It
     * passes the result, null when there is no list or no row, to proc_change_db on the UI thread.
     */
    private class proc_change_db_task extends AsyncTask<Void, Void, Void> {
    		DBInfo dbinfo = null;
    		protocolPkgInfo apkinfo = null;

    		   public proc_change_db_task() {
    		    }

    		@Override
    		protected Void doInBackground(Void... params) {
    			if(mAPKList != null && mAPKList.size() > 0)
    			{
    				apkinfo = mAPKList.get(0);
    			}
    			
    			if(apkinfo != null)
    			{	
    				dbinfo = DBControl.GetPkgDBInfo(mContext,false, apkinfo.packageName, apkinfo.versionCode);
    			}
    			return null;
    		}
    		
    		@Override
    		protected void onPostExecute(Void result) {
    			proc_change_db(dbinfo);
    			 
    			super.onPostExecute(result);
    		}
    }
    /**
     * Resets the observer's pending flag first, so the next DB change can schedule a check even
     * when this one changes nothing. Only rows whose package name equals this activity's own
     * package are acted on.
     */
    private void proc_change_db(DBInfo dbinfo) {
    	if(mObserver != null)
    	{
    		mObserver.start_timer = 0;
    	}
    	if(mAPKList != null && mAPKList.size() > 0)
    	{
    		protocolPkgInfo apkinfo = mAPKList.get(0);
    		if(apkinfo != null && dbinfo != null)
    		{
    			// only the state of this app's own self-update is handled here
    			if(dbinfo.packageName.equals("com.almero.app.apkmanager"))
    			{
    				// For 101/110 and 300/301, the progress dialog is built if needed and fed
    				// currentbyte, but only when the row's pid is this process. 102/103 show a
    				// server connection error and finish; 310 finishes. Any other state is
    				// ignored. For example, state 110 with a matching pid and no dialog builds the
    				// progress dialog, then sets its downloaded size.
    				switch(dbinfo.state)
    				{
    				case 101:
    				case 110:
    					if(Process.myPid() == dbinfo.pid)
    					{
    						if(mUiDialog == null)
    						{
    	                		drawSelfUpdateProgress();
    						}
    	        		    downprogressInfo(dbinfo.currentbyte);
    					}
						break;
    				case 102:
    				case 103:
    					StationUIControl.SendToastMsg(mContext,
                                null,
                                getString(R.string.str30_svr_con_err),
                                3000,
                                0);
    					finish();
    					break;
    				case 300:
    				case 301:
    					if(Process.myPid() == dbinfo.pid)
    					{
    						if(mUiDialog == null)
    						{
    	                		drawSelfUpdateProgress();
    						}
    	        		    downprogressInfo(dbinfo.currentbyte);
    					}
    					break;
    				case 310:
    					finish();
    					break;
    				}
    			}
    		}
    	}
	}
    

    /**
     * Receives worker replies; msg.what is the command code and arg1 the result, with negative
     * values being errors shown through ErrToastMsg. A reply whose thread is no longer in
     * mStationThreads is dropped, for example when a newer request with the same code has already
     * replaced it.
     */
    private Handler mUIHandler = new Handler() {
    	@Override
        public void handleMessage(Message msg) {

        	int ret = msg.arg1;

    		StationThreadInfo info = StationEnv.getInfoCmdThread(mStationThreads, msg.what);
    		if (info == null)
    		{
    			return;
    		}
    		
    		// Emergency is sticky: once a reply sets it, later replies cannot clear it here.
    		if(mIsEmergency == false)
    		{
    			mIsEmergency = info.mIsEmergency;
    		}
    		
    		switch(msg.what)
    		{
	    		// The entry counts come from mOutInt1 and mOutInt3. The list is replaced even on
	    		// error, and the badges are redrawn and the spinner hidden either way.
	    		case 200:
	            	if(ret >= 0)
	            	{
	    				mNormalCnt 			= info.mOutInt1;
	    				mSoftwareCnt  		= info.mOutInt3;

	            	}
	            	else
	    			{
	            		StationUIControl.ErrToastMsg(mContext, null, ret, 3000, 0);  
	    			}

	    			mAPKList = null;
	    			mAPKList = info.mInOutAPKList;
	            	mNewAppCheck = true;
	            	
	    			drawUpdateNum();

	    			loadingUIStop();
	    			break;
	    		case 202:
	            	mNewAppCheck = true;       	
	    			break;
	    		// The counts come from mOutInt2 and mOutInt3 here. A positive new-app count
	    		// re-requests page 0 and returns early, skipping the thread removal at the end.
	    		case 208:         		
	            	if(ret >= 0)
	            	{
	    				mNormalCnt 			= info.mOutInt2;
	    				mSoftwareCnt  		= info.mOutInt3;

	            	}
	            	else
	    			{
	            		StationUIControl.ErrToastMsg(mContext, null, ret, 3000, 0);
	    			}

	    			mAPKList = null;
	    			
	    			if(mNormalCnt > 0)
	    			{
	                	getNewAndUpdateList(0, null);
	                	return;
	    			}
	    			else
	    			{
	    				mNewAppCheck = true;
	    			}
	    			
	    			break;
	    		// A null versionCode in the reply is normalised to a null mServerPkgInfo.
	    		case 210:
	    			mNewSwCheck = true;
	    			
	            	mServerPkgInfo = info.mInOutAPKList.get(0); 	    		
	            	if( mServerPkgInfo.versionCode == null)
	            	{
	            		mServerPkgInfo = null;
	            	}
	            	break;
	    		// mOutInt1 equal to 1000 with a non-empty list leads to a self-update. A
	    		// versionName ending in "e" starts the download without asking; any other name
	    		// asks through drawSelfUpdate. With 1000 and an empty list nothing further is
	    		// started. Any other value goes on to today's notices if they are due, otherwise
	    		// to the entry info.
	    		case 204:
	            	if(info.mOutInt1 == 1000)
	            	{
	                	mAPKList = info.mInOutAPKList;
	                	if((mAPKList != null ) && (mAPKList.size() > 0))
	                	{
	                		if(mAPKList.get(0).versionName.endsWith("e") == true)
	                    	{
	                    		startSelfUpgradeForce();
	                    	}
	                		else
	                		{
	                			drawSelfUpdate();
	                		}
	                	}
	            	}
	            	else
	            	{
	            		boolean is_show_day_svr_noti = is_show_day_svr_noti();
	        			
		            	if(is_show_day_svr_noti == true)
		            	{
		            		getServerMsgList();
		            	}
		            	else
		            	{
		            		drawEntryMenu();
		            		getEntryInfo();
		            	}
	            	}
	            	break;
	    		// A non-null notice list is shown from its first entry; null skips straight to the
	    		// entry info.
	    		case 211:
	            	if(info.mOutNotiList  != null)
		            {
	            		//다이얼로그 메세지를 보여줌.
	            		mServerNotiList = info.mOutNotiList;
	            		mServerNotiCurPos = 0;
	            		drawServerMsgWithDialog();
		            }
	            	else
	            	{
	            		getEntryInfo();
	            	}
		            break;
	    		// Keeps the first local package info if any. Server firmware info is fetched only
	    		// when mSoftwareCnt is positive and the device is connected; otherwise the
	    		// software check is simply marked done.
	    		case 401:
	            	
	            	if(info.mInOutAPKList.size() > 0)
	            	{
	                	mLocalPkgInfo = info.mInOutAPKList.get(0);
	            	}
	            	
	            	if(mSoftwareCnt > 0)
	            	{
	            		if(EasyUp.is_connect(mContext) == true)
	            		{
		            		getFirmwareInfoFromSvr();
	            		}
	            		else
	            		{
	            			mNewSwCheck = true;
	            		}
	            	}
	            	else
	            	{
	            		mNewSwCheck = true;
	            	}
	            	
	            	break;
    		}
        	// Removes the finished thread by looking up its position by command code again, since
        	// the list may have changed while the worker ran.
        	StationEnv.removeCmdThread(mStationThreads, StationEnv.getPosCmdThread(mStationThreads, msg.what), true);   
        }
    };

	/**
	 * Posted by DBChangeObserver. It creates a new AsyncTask on each run because an AsyncTask
	 * instance can be executed only once.
	 */
	private Runnable DBUpdateCheckRunable = new Runnable() {
		 
        public void run() {
			new proc_change_db_task().execute();
        }
     };

	/**
	 * Prev/next arrow overlay for the notice dialog. It is inflated once and then only shown or
	 * hidden, and onDestroy removes it from the window.
	 */
	private RelativeLayout mServerNotiDirectionLayout = null;
	private boolean mbShowarrow = false;

	/**
	 * Each ACTION_UP on the notice body toggles the arrow overlay. Returning false lets the touch
	 * continue to the view's own handling.
	 */
	private View.OnTouchListener servernoti_body_touchListener = new View.OnTouchListener()
	{

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			
			if(event.getAction() == MotionEvent.ACTION_UP)
			{
				if(mbShowarrow == false)
				{
					// overlay with prev/next arrows, created once
					if(mServerNotiDirectionLayout == null)
					{
						LayoutInflater inflate = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						mServerNotiDirectionLayout = (RelativeLayout)inflate.inflate(R.layout.station_direction_dialog,null);
						
						Display display = ((WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
				        DisplayMetrics outMetrics = new DisplayMetrics(); 
				        display.getMetrics(outMetrics); 
				        
				        // The overlay spans the full width and a quarter of the screen height; for
				        // example, 1920 px tall gives 480 px. FLAG_NOT_FOCUSABLE keeps key input
				        // going to the dialog underneath.
				        int height = outMetrics.heightPixels / 4;
				        
				        android.view.WindowManager.LayoutParams lp = new android.view.WindowManager.LayoutParams(
				                WindowManager.LayoutParams.MATCH_PARENT, height,
				                WindowManager.LayoutParams.TYPE_APPLICATION
				                , WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				                , PixelFormat.TRANSLUCENT);

						mWindowManager.addView(mServerNotiDirectionLayout, lp);
						
						
						ImageView imgleft = (ImageView)mServerNotiDirectionLayout.findViewById(R.id.ImageView02);
						imgleft.setClickable(true);
						imgleft.setOnClickListener(serverNotiPrevClick);
						
						ImageView imgRight = (ImageView)mServerNotiDirectionLayout.findViewById(R.id.ImageView03);
						imgRight.setClickable(true);
						imgRight.setOnClickListener(serverNotiNextClick);
					}
					
					mbShowarrow = true;
					mServerNotiDirectionLayout.setVisibility(View.VISIBLE);
				}
				else
				{
					if(mServerNotiDirectionLayout != null)
					{
						mServerNotiDirectionLayout.setVisibility(View.GONE);
					}
					mbShowarrow = false;
				}
			}


			return false;
		}
	};

    /**
     * Closing the notices drops the list and moves on to the entry info. If the checkbox is
     * ticked, today's day-of-year is saved so is_show_day_svr_noti returns false for the rest of
     * the day. The arrows are hidden as well.
     */
    public DialogInterface.OnClickListener ServerNotiCloseBtnOnClick = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
        	mServerNotiList = null;
			mServerNotiCurPos = 0;
			getEntryInfo();

			if(mServerNotiEnable == true)
			{	
				long now = System.currentTimeMillis();
				Calendar c = Calendar.getInstance();
				c.setTimeInMillis(now);
				int day =  c.get(Calendar.DAY_OF_YEAR);
				
				StationConfig.setServerMsgDisableDay(mContext, day);
			}
			if(mServerNotiDirectionLayout != null)
			{
				mServerNotiDirectionLayout.setVisibility(View.GONE);
			}
			mbShowarrow = false;
        }
    };
    
    /**
     * Marks the dialog title as selected whenever the dialog is shown.
     */
    private DialogInterface.OnShowListener onUidialogShowListener = new DialogInterface.OnShowListener() {
        public void onShow(DialogInterface dialog) {
        	if(mUiDialog != null)
        	{
        		mUiDialog.setTitleSelected(true);
        	}
        }
    };
    
    /**
     * Flips the "don't show today" flag and mirrors it onto the dialog's checkbox image; it does
     * nothing when no dialog is up.
     */
    private View.OnClickListener mEnableImgOnClick = new View.OnClickListener() {
        public void onClick(View v) {
        	if(mUiDialog != null)
    		{
    			if(mServerNotiEnable == false)
    			{
        			mServerNotiEnable = true;
    			}
    			else
    			{
    				mServerNotiEnable = false;
    			}
    			mUiDialog.setDialogImageCheckEnable(mServerNotiEnable);
    		}
        }
    };
    
    /**
     * Moves to the next notice, then hides the arrows so the next tap on the body shows them
     * again.
     */
    private View.OnClickListener serverNotiNextClick = new View.OnClickListener() {
        public void onClick(View v) {
    		drawNextServerMsg();
			if(mServerNotiDirectionLayout != null)
			{
				mServerNotiDirectionLayout.setVisibility(View.GONE);
			}
			mbShowarrow = false;        	
        }
    };

    
    private View.OnClickListener serverNotiPrevClick = new View.OnClickListener() {
        public void onClick(View v) {
    		drawPrevServerMsg();     	
			if(mServerNotiDirectionLayout != null)
			{
				mServerNotiDirectionLayout.setVisibility(View.GONE);
			}
        	mbShowarrow = false;        	
        	
        }
    };
    
    /**
     * Opens the current notice's infoUrl through an explicit browser component with the VIEW
     * action. If that component does not exist, ActivityNotFoundException is swallowed and nothing
     * opens.
     */
    private View.OnClickListener serverNotiGoUrlClick = new View.OnClickListener() {
        public void onClick(View v) {
			protocolServermsg server_msg = mServerNotiList.get(mServerNotiCurPos);
			
			Intent i = new Intent();
			ComponentName comp = new ComponentName("com.android.browser","com.android.browser.BrowserActivity");
			i.setComponent( comp );
			i.setAction("android.intent.action.VIEW");
			i.addCategory("android.intent.category.BROWSABLE");
			Uri u = Uri.parse(server_msg.infoUrl);
			i.setData(u);
	
			try
			{
				startActivity(i);

			} catch (ActivityNotFoundException e)
			{
				
			}
        }
    };

    /**
     * Starts the 204 request; mUIHandler case 204 picks the next step from its reply.
     */
    private void checkStationUpdate()
    {
    	int ret = StationEnv.getPosCmdThread(mStationThreads, 204);
		if( ret >= 0 ) {
			StationEnv.removeCmdThread(mStationThreads, StationEnv.getPosCmdThread(mStationThreads, 204), true);
		}

		StationThreadInfo info = new StationThreadInfo(mContext, 204, mUIHandler);
    	mIncrementId++;
    	info.id = mIncrementId;
		StationThread background = new StationThread(info);
		StationEnv.addCmdThread(mStationThreads, 0, background);
		background.start();
    }
    
    /**
     * Starts the 211 request for server notices; its reply is handled in mUIHandler case 211.
     */
    private void getServerMsgList()
    {
    	int ret = StationEnv.getPosCmdThread(mStationThreads, 211);
		if( ret >= 0 ) {
			StationEnv.removeCmdThread(mStationThreads, StationEnv.getPosCmdThread(mStationThreads, 211), true);
		}

		StationThreadInfo info = new StationThreadInfo(mContext, 211, mUIHandler);
    	mIncrementId++;
    	info.id = mIncrementId;
		StationThread background = new StationThread(info);
		StationEnv.addCmdThread(mStationThreads, 0, background);
		background.start();
    }
    
    /**
     * Shows the terms dialog and sets the agreement state notification. An existing mUiDialog is
     * reused rather than replaced. At boot step 1 the decline button reads "later" instead of
     * "no".
     */
    private void drawStationUseConfirm()
    {    	
    	StationUIControl.SetStateNotification(mContext, StationUIControl.STATE_NOTI_AGREE, 0);

        
    	String title = getString(R.string.str_service_term_title);
    	String desc = getString(R.string.str_new_personal_info_1);
        desc += "\n" + getString(R.string.str_new_personal_info_2);
        desc += "\n" + getString(R.string.str_new_personal_info_3);
    	
    	if(mUiDialog == null)
    	{
    		mUiDialog = new stationUiDialog(mContext);
    	}

    	String yes_str = getString(R.string.str_new_personal_info_yes);
    	String no_str = getString(R.string.str_new_personal_info_no);
        if(StationConfig.GetBootStep(mContext) == 1)
    	{
    		no_str = getString(R.string.str_later);
    	}

    	String CustomMsg = getString(R.string.str_service_term_outline)+ " \n\n" + getString(R.string.str_service_term_total);
        
    	mUiDialog.makedummyListAlertDialog(title,
			    					     CustomMsg,
			    					     yes_str,
			    					     okUseOnClick,
			    					     no_str,
			    					     exitUseOnClick);
    	
    	mUiDialog.setOnShowListener(onUidialogShowListener);
		Dialog dialog = mUiDialog.getDialog();
		if(dialog != null)
		{
			// Back (on key down) closes the dialog. Without prior agreement the activity finishes;
			// with it, the own-package record is deleted and today's notices are requested if due,
			// otherwise the spinner is stopped. Back and search are consumed on every action so
			// the dialog never handles them itself.
			dialog.setOnKeyListener(new DialogInterface.OnKeyListener() 
			{
		        public boolean onKey(DialogInterface dialog, int keyCode, android.view.KeyEvent event) {
		            boolean ret = false;
		            
	            	switch(keyCode)
	            	{
	            		case KeyEvent.KEYCODE_BACK:
	            			if(event.getAction() == KeyEvent.ACTION_DOWN)
	            			{
		    			        uiDialogDissMiss(); 
		    			        if(StationConfig.GetStationUseConfirm(mContext) == 0) 
		    			        {
		    			        	finish();
		    			        }
		    			        else
		    			        {
		    			        	StationProtocolControl.deletePkg(mContext, "com.almero.app.apkmanager", null);
					        		loadingUIStart();
					        		if ( is_show_day_svr_noti() == true )
									{
										getServerMsgList();
									}
					        		else
					        		{
					        			loadingUIStop();
					        		}
		    			        }
	            			}
            	            ret = true;
	            			break;
	            		case KeyEvent.KEYCODE_SEARCH:
            	            ret = true;
	            			break;
	            	}
		            
		           return ret;
	        }
		});       
        }
    	
		mUiDialog.show();
    }
    
    /**
     * Records agreement, clears the notification, then starts the update check when online or
     * draws the entry menu when offline.
     */
    public View.OnClickListener startStationUseOnClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
        	uiDialogDissMiss();
        	StationConfig.SetStationUseConfirm(mContext, 1);
        	StationUIControl.DelStateNotification(mContext, StationUIControl.STATE_NOTI_AGREE); 
        	
           	if(EasyUp.is_connect(mContext) == true)
        	{
        		// 정상 동작 
        		loadingUIStart();
        		checkStationUpdate();
        	}	
        	else
        	{
        		drawEntryMenu();
        	}
        }
    };

    public View.OnClickListener exitStationUseOnClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
        	uiDialogDissMiss(); 
        	finish();
        }
    };

    
    /**
     * Accept button of the terms dialog. Online it starts the update check together with
     * StationAgreementTask. Offline it clears emergency, marks both checks done and draws the
     * entry menu.
     */
    public DialogInterface.OnClickListener okUseOnClick = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
        	uiDialogDissMiss();
        	StationConfig.SetStationUseConfirm(mContext, 1);
        	StationUIControl.DelStateNotification(mContext, StationUIControl.STATE_NOTI_AGREE); 
        	
           	if(EasyUp.is_connect(mContext) == true)
        	{
           		// 정상 동작
           		loadingUIStart();
    			checkStationUpdate();
    			new StationAgreementTask(mContext).execute();
        	}	
        	else
        	{
        		if(mIsEmergency == true)
    			{
    				mIsEmergency = false;
    			}
        		net_disable_init_value();
        		drawEntryMenu();
        	}
        }
    };
    
    /**
     * Used as the OK button of drawStationUnablestate; it closes the dialog and finishes.
     */
    public DialogInterface.OnClickListener okExitOnClick = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
        	uiDialogDissMiss(); 
        	finish();
        }
    };
    
    /**
     * Confirmed decline: clears the agreement notification and finishes.
     */
    public DialogInterface.OnClickListener notAgreeExitOnClick = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
        	StationUIControl.DelStateNotification(mContext, StationUIControl.STATE_NOTI_AGREE); 
        	uiDialogDissMiss(); 
        	finish();
        }
    };
    
    /**
     * Backing out of the decline confirmation reopens the terms dialog.
     */
    public DialogInterface.OnClickListener notAgreeCancelOnClick = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
        	uiDialogDissMiss(); 
        	drawStationUseConfirm();
        }
    };
    
    /**
     * Decline button of the terms dialog. From boot step 2 on it asks for confirmation first.
     * Below that, for example at step 1, it clears the notification and finishes straight away.
     */
    public DialogInterface.OnClickListener exitUseOnClick = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
    	   if ( StationConfig.GetBootStep(mContext) >= 2 ) {
    		   uiDialogDissMiss(); 
    		   draw_dialog_confirm_disagree();
    	   }else {
    		   StationUIControl.DelStateNotification(mContext, StationUIControl.STATE_NOTI_AGREE);
    		   uiDialogDissMiss();
    		   finish();
    	   }


        }
    };
   
    
    /**
     * Builds a new dialog without reusing the old one; the caller has already dismissed the
     * previous dialog. Back returns to the terms dialog.
     */
    private void draw_dialog_confirm_disagree() 
    {
    	mUiDialog = new stationUiDialog(mContext);
    	
    	String confirm_str = getString(R.string.str_btn_ok);
    	String cancel_str = getString(R.string.str_btn_cancel);

    	mUiDialog.makeColorMsgAlertDialog(null,
			    		getString(R.string.str_app_name),
			    		null,
						getString(R.string.str_confirm_content_not_agree),
			    		null,
			    		confirm_str,
			    		notAgreeExitOnClick,
			    		cancel_str,
			    		notAgreeCancelOnClick
			    		);

	   Dialog dialog = mUiDialog.getDialog();
		if(dialog != null)
		{
			dialog.setOnKeyListener(new DialogInterface.OnKeyListener() 
			{
		        public boolean onKey(DialogInterface dialog, int keyCode, android.view.KeyEvent event) {
		            boolean ret = false;

	            	switch(keyCode)
	            	{
	    				case KeyEvent.KEYCODE_BACK:
	    					if(event.getAction() == KeyEvent.ACTION_DOWN)
	    					{
	    						uiDialogDissMiss();
	    						drawStationUseConfirm();
	    					}
	    		            ret = true;

	    					break;
	    				case KeyEvent.KEYCODE_SEARCH:
	    					ret = true;

	    					break;
	            	}
		            
		           return ret;
		       }			
			});       
	    }	
		mUiDialog.show();
    }
    
	/**
	 * OK and back both finish the activity. The key listener returns true for every key and
	 * action, so the dialog handles no keys itself.
	 */
	@SuppressWarnings("unused")
	private void drawStationUnablestate()
    {
	
		String title = getString(R.string.skt_easy_dialog_title);
		String desc = getString(R.string.staion_encrypt_disable);
	
		if(mUiDialog == null)
		{
			mUiDialog = new stationUiDialog(mContext);
		}
	
		String yes_str = getString(R.string.str_btn_ok);
	
		mUiDialog.makeAlertDialog(null,
								title,
								null,
								desc,
								null,
								yes_str,
								okExitOnClick,
								null,
								null
								);
	
		mUiDialog.setOnShowListener(onUidialogShowListener);
		Dialog dialog = mUiDialog.getDialog();
		if(dialog != null)
		{
			dialog.setOnKeyListener(new DialogInterface.OnKeyListener() 
			{
		        public boolean onKey(DialogInterface dialog, int keyCode, android.view.KeyEvent event) {
		            
		            if(event.getAction() == KeyEvent.ACTION_DOWN)
		            {
		            	switch(keyCode)
		            	{
		            		case KeyEvent.KEYCODE_BACK:
		    			        uiDialogDissMiss(); 
		    			        finish();
		            			break;
		            	}
		            }
		            
		           return true;
		        }
			});        	

	    }	
    	
		mUiDialog.show();
    }
    
   /**
    * Safe to call repeatedly. Nulling the field is what the "mUiDialog == null" checks elsewhere
    * rely on to mean no dialog is showing.
    */
   private void uiDialogDissMiss()
    {
    	if(mUiDialog != null)
		{
    		mUiDialog.dissmiss();
    		mUiDialog = null;
		}
    }
   
   /**
    * Downloads list element 0 straight away with the configured net-use setting, then shows the
    * progress dialog. It does nothing with an empty or null list.
    */
   private void startSelfUpgradeForce() 
   {
	   if((mAPKList != null ) && (mAPKList.size() > 0))
	   {
		   protocolPkgInfo apkinfo = mAPKList.get(0);
		   ProtocolType protocol = new ProtocolType();
		   protocol.net_use = StationConfig.GetNetUse(mContext);
		   protocol.pkg = apkinfo;
		   StationProtocolControl.download_protocol(mContext, protocol );
		   uiDialogDissMiss();
		   drawSelfUpdateProgress();
	   }		
   }
   

   /**
    * Because the old dialog is dismissed first, the null check always creates a new dialog here.
    * Back behaves like the cancel button: it deletes the own-package record, then requests notices
    * if the day differs from the stored one, otherwise the entry info.
    */
   private void drawSelfUpdate()
   {
	   	uiDialogDissMiss();
	   	String title = getString(R.string.str_d_server_noti_title);
		String desc = getString(R.string.str_d_skystation_update);
	
		if(mUiDialog == null)
		{
			mUiDialog = new stationUiDialog(mContext);
		}
	
		Drawable conIcon = mContext.getResources().getDrawable(R.drawable.sky_station_icon);
		String yes_str = getString(R.string.str_btn_ok);
		String no_str = getString(R.string.str_btn_cancel);
		
	
		mUiDialog.makeAlertDialog(null,
				title,
				null,
				desc,
				conIcon,
				yes_str,
				startSelfUpdateOnClick,
				no_str,
				cancelSelfUpdateOnClick
		);
		
		
		Dialog dialog = mUiDialog.getDialog();
		if(dialog != null)
		{
			dialog.setOnKeyListener(new DialogInterface.OnKeyListener() 
			{
		        public boolean onKey(DialogInterface dialog, int keyCode, android.view.KeyEvent event) {
		            boolean ret = false;
		            
	            	switch(keyCode)
	            	{
	            		case KeyEvent.KEYCODE_BACK:
	            			if(event.getAction() == KeyEvent.ACTION_DOWN)
	            			{
		    			        uiDialogDissMiss();
		    			        
		    			        StationProtocolControl.deletePkg(mContext, "com.almero.app.apkmanager", null);
		    			        
		    			        loadingUIStart();

	    		        		long now = System.currentTimeMillis();
	    		        		Calendar c = Calendar.getInstance();
	    		        		c.setTimeInMillis(now);
	    		        		int day =  c.get(Calendar.DAY_OF_YEAR);		    		        		
	    		        		int disable_day = StationConfig.getServerMsgDisableDay(mContext);

								if(disable_day != day)
								{
									getServerMsgList();					    		        			
								}
								else
								{
									getEntryInfo();
								}
	            			}
    		            	 ret = true;
	            			break;
	            		case KeyEvent.KEYCODE_SEARCH:
    			            ret = true;

	            			break;
	            	}
		            
		           return ret;
		       }			
			});       
	    }	
		mUiDialog.show();
   }
   
   /**
    * Starts the download of list element 0 and shows progress; DB changes reported through
    * DBChangeObserver then drive the progress bar.
    */
   public DialogInterface.OnClickListener startSelfUpdateOnClick = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
        	uiDialogDissMiss();
        	
			if((mAPKList != null) && (mAPKList.size() > 0))
			{
				protocolPkgInfo apkinfo = mAPKList.get(0);

				ProtocolType protocol = new ProtocolType();
				protocol.net_use = StationConfig.GetNetUse(mContext);
				protocol.pkg = apkinfo;
				StationProtocolControl.download_protocol(mContext, protocol );   	
				drawSelfUpdateProgress();
			}
        }
    };

    /**
     * Also the cancel button of the progress dialog. When no notices are due the spinner is
     * stopped here, because getEntryInfo's reply may come later.
     */
    public DialogInterface.OnClickListener cancelSelfUpdateOnClick = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
	        uiDialogDissMiss();
	        StationProtocolControl.deletePkg(mContext, "com.almero.app.apkmanager", null);
	        loadingUIStart();

	        long now = System.currentTimeMillis();
    		Calendar c = Calendar.getInstance();
    		c.setTimeInMillis(now);
    		int day =  c.get(Calendar.DAY_OF_YEAR);		    		        		

    		int disable_day = StationConfig.getServerMsgDisableDay(mContext);

			if(disable_day != day)
			{
				getServerMsgList();					    		        			
			}
			else
			{
				getEntryInfo();
				loadingUIStop();
			}

        }
    };
    
    /**
     * Wraps forward: with 3 notices and position 2, the increment gives 3, which resets to 0.
     */
    private void drawNextServerMsg()
    {
    	mServerNotiCurPos++;
    	if(mServerNotiCurPos >= mServerNotiList.size())
    	{
    		mServerNotiCurPos = 0;
    	}
    	drawServerMsgWithDialog();    	
    }
    /**
     * Wraps backward: from position 0 with 3 notices, -1 becomes 2.
     */
    private void drawPrevServerMsg()
    {
    	mServerNotiCurPos--;
    	if(mServerNotiCurPos < 0)
    	{
    		mServerNotiCurPos = mServerNotiList.size() - 1;
    	}
    	drawServerMsgWithDialog();
    }


    /**
     * Zoom is supported, but built-in zoom controls end up off, since the later
     * setBuiltInZoomControls(false) overrides the earlier true. JavaScript is enabled.
     */
    private void draw_ui_web_view(final String url_str)
    {
		mWeb_view = (WebView)findViewById(R.id.webview); 
		mWeb_view.setVisibility(View.VISIBLE);
		WebSettings webSettings = mWeb_view.getSettings();  
		webSettings.setSupportZoom(true);
		webSettings.setBuiltInZoomControls(true);                
		webSettings.setJavaScriptEnabled(true);
        mWeb_view.getSettings().setBuiltInZoomControls(false);
        mWeb_view.loadUrl(url_str);
    } 
    
    
    /**
     * Stops loading and clears the cache before destroy(). Nulling the field makes a second call
     * do nothing.
     */
    private void destroy_web_view()
    {
    	if(mWeb_view != null)
    	{
    		mWeb_view.stopLoading();
    		mWeb_view.clearCache(true);
    		mWeb_view.clearView();
    		mWeb_view.freeMemory();
    		// 웹뷰가 가지고 있던 Draw Cache 를 파기한다.
    		mWeb_view.destroyDrawingCache();
    		mWeb_view.destroy();
    		mWeb_view = null;       
    	}
    }
    
    /**
     * A null entry at the current position falls back to drawEntryMenu. Otherwise the old dialog
     * is replaced by one titled with the 1-based position, for example "(2/5)", and carries the
     * prev/next, URL, checkbox and close handlers.
     */
    private void drawServerMsgWithDialog()
    {
    	protocolServermsg server_msg = mServerNotiList.get(mServerNotiCurPos);
    	if(server_msg == null)
    	{
    		drawEntryMenu();
    	}
    	else
    	{
	        uiDialogDissMiss();
	
			if(mUiDialog == null)
			{
				mUiDialog = new stationUiDialog(mContext);
			}
			
	    	String title_str = getString(R.string.str_d_server_noti_title) + 
				" (" + (mServerNotiCurPos + 1) + "/" +mServerNotiList.size()  + ")";
	    	
	    	String close_str = getString(R.string.str_btn_close);
	    	
	    	String CustomMsg = server_msg.msg;

	    	
	    	Bitmap customimg = null; 
	    	
	    	if(server_msg.imgInfo != null)
	    	{
	    		customimg = server_msg.imgInfo;
	    	}
	    	
	    	mUiDialog.makeAlertScrollDialogServerNoti(null,
		    								 title_str,
		    								 null,
		    								 CustomMsg,
		    								 customimg,
		    								 serverNotiGoUrlClick,
		    								server_msg.infoUrl,
		    								 mEnableImgOnClick,
		    								 mServerNotiList.size(),
		    								 serverNotiPrevClick,
		    								 serverNotiNextClick,
		    								 mServerNotiEnable,
		    								 null,
		    								 null,
		    								 close_str,
		    								 ServerNotiCloseBtnOnClick
		    								 );
	    	Dialog dialog = mUiDialog.getDialog();
			if(dialog != null)
			{
				// Back on key down closes the notice and moves on to the entry info, without
				// saving the checkbox day.
				dialog.setOnKeyListener(new DialogInterface.OnKeyListener() 
				{
			        public boolean onKey(DialogInterface dialog, int keyCode, android.view.KeyEvent event) {
			            boolean ret = false;
			            
			            if(event.getAction() == KeyEvent.ACTION_DOWN)
			            {
			            	switch(keyCode)
			            	{
			            		case KeyEvent.KEYCODE_BACK:
			    			        uiDialogDissMiss();
			    			        getEntryInfo();
		    			            ret = true;
			            			break;
			            	}
			            }
			            
			           return ret;
			        }
				});        	
	    	}
	    	
			mUiDialog.show();
    	}
    	
    }


    /**
     * Acts only when the emergency flag is latched, and then opens the emergency screen.
     */
    private void drawEntryMenu()
    {
    	if(mIsEmergency == true)
    	{
    		startEmergency();
    	}
    }
    

    /**
     * Reports whether the view with id wait_ing_lay is visible; returns false when that view is
     * not in the layout.
     */
    private boolean isloadingUI()
    {
    	boolean is_loading = false;
		LinearLayout wait_ly = (LinearLayout)findViewById(R.id.wait_ing_lay);

		if(wait_ly != null)
		{
			if(wait_ly.getVisibility()  == View.VISIBLE)
			{
				is_loading = true;
			}
		}

		return is_loading;		
    }

    
    /**
     * Besides the spinner, non-billing builds show a notice text, which loadingUIStop leaves
     * visible.
     */
    private void loadingUIStart()
    {
		LinearLayout wait_ly = (LinearLayout)findViewById(R.id.entry_wait_ing_lay);

		if(wait_ly != null)
		{
			wait_ly.setVisibility(View.VISIBLE);
		}

		if ( !StationFeature.is_billing )
		{
			TextView billing_txt = (TextView)findViewById(R.id.non_billing_txt);
			billing_txt.setVisibility(View.VISIBLE);
		}

    }
    
    private void loadingUIStop()
    {
		LinearLayout wait_ly = (LinearLayout)findViewById(R.id.entry_wait_ing_lay);

		if(wait_ly != null)
		{
			wait_ly.setVisibility(View.GONE);
		}    	
    }

   /**
    * Always replaces mUiDialog with a progress dialog scaled to 100 steps. pkgSize must be a
    * decimal string, because Long.parseLong throws on null or non-numeric input. The key listener
    * consumes every key, so only the cancel button can leave the dialog.
    */
   private void drawSelfUpdateProgress() {
	   if(mAPKList != null)
	   {		   
		   protocolPkgInfo apkinfo = mAPKList.get(0);
		   if(apkinfo != null)
		   {
			   	String title = getString(R.string.str_d_skystation_update_title);
		    	String cancel_str = getString(R.string.str_btn_cancel);
		    	String donw_str = getString(R.string.str_appstate_updating);
		    	mUiDialog = new stationUiDialog(mContext);
		    	mUiDialog.makeprogressAlertDialog(null,
		    									title,
		    									donw_str,
		    									null,
		    									null,
		    									null,
		    									null,
		    									cancel_str,
		    									cancelSelfUpdateOnClick,
		    									null,
		    									100);
		    	
				long pkg_size_long = Long.parseLong(apkinfo.pkgSize);
				
				mUiDialog.setMContCount(100);
				mUiDialog.setNTotalSize(pkg_size_long);
				Dialog dialog = mUiDialog.getDialog();				
				if(dialog != null)
				{
					dialog.setOnKeyListener(new DialogInterface.OnKeyListener() 
					{
				        public boolean onKey(DialogInterface dialog, int keyCode, android.view.KeyEvent event) {

				           return true; // 모든키를 막으시려면
				       }			
					});
				}
		    	mUiDialog.show();
		   }
	   }
   }
   
   /**
    * Passes the downloaded byte count to the dialog, whose total was set from pkgSize; it does
    * nothing when no dialog is up.
    */
   private void downprogressInfo(long size)
   {
	   if(mUiDialog != null)
	   {
		   mUiDialog.setSizeofDownLoad(size);
		   mUiDialog.drawProgress();
	   }
   }

   private void drawUpdateNum()
   {
	   // Phones always redraw; tablets redraw only while in the foreground.
	   if( (!StationConfig.isTablet(mContext)) || (bisInForeGround == true) )
	   {
		   mainEntryListAdapter.setLoadingStop();

		   boolean existNewApp = false;
		   if(mNormalCnt > 0)
		   {
			   existNewApp = true;
		   }
		   else if(mNormalCnt == 0)
		   {
			   existNewApp = false;
		   }
		   
		   // The new-app entry is inserted at index 1, right after the update entry, and only once
		   // thanks to the contains check. With zero or unknown counts the application flag is
		   // cleared, but an entry already inserted stays in the list.
		   if(existNewApp)
		   {
			   //메뉴에 새앱 추가
			   String newApp = getString(R.string.str_new_updateandnew);
			   ArrayList<String> itemList = mainEntryListAdapter.getItemList();
			   if(!itemList.contains(newApp))
			   {
				   itemList.add(1, newApp);
			   }
			   
			   ApkManager mk = (ApkManager)getApplication();
			   mk.bEnableNewApp = true;
			   
		   }
		   else
		   {
			   ApkManager mk = (ApkManager)getApplication();
			   mk.bEnableNewApp = false;
		   }
		   
		   mainEntryListAdapter.setNewAppListImage(existNewApp);

		   boolean existNewSw = false;
		   if(mSoftwareCnt > 0)
		   {
			   existNewSw = true;
		   }
		   else if(mSoftwareCnt == 0)
		   {
			   existNewSw = false;
		   }

		   mainEntryListAdapter.setSWupListImage(existNewSw);

		   mainEntryListAdapter.notifyDataSetChanged();
	   }
   }
   
    /**
     * Error codes -402, -201 and -102 are shown as error toasts; other results cause no visible
     * action here.
     */
    private void procPkgResultBroadcast(final String pkg_name, final int err) {
    	 switch(err)
    	 {
		    	case -402:
		    	case -201:
		    	case -102:
		    		{
		    			StationUIControl.ErrToastMsg(mContext, null, err, 3000, 0);
		    			break;
		    		}
		    	case 1:
		    		if( pkg_name.contains("com.almero.firmware.dat") ) {
		    		}
		    		break;	
    	 }
	}
    
    private void procCmdBroadcast(int cmd, final Bundle bundle) {
    	 switch(cmd)
    	 {
    	 	default:
    	 		break;
    	 }
	}


	/**
	 * Handles the three actions registered in registerIntentReceivers. A connectivity change shows
	 * error -204 only when both Wi-Fi and the EasyUp check report no connection. Result broadcasts
	 * without extras or a name are ignored.
	 */
	private class ApplicationsIntentReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action))
            {
            	if((WIFIControl.IsConnect(mContext) == false ) && (EasyUp.is_connect(mContext) == false))
            	{
    	    		StationUIControl.ErrToastMsg(mContext, 
      											mUIHandler, 
      											-204, 
      											3000, 
      											0);	            		
            	}
            }
            else if("com.almero.app.apkmanager.receiver.AppExeResult".equals(action))
            {
    	         final Bundle bundle = intent.getExtras();
    	         if(bundle == null) return;
    	         String name = bundle.getString("name");
    	         int err = bundle.getInt("result");

    	         if(name != null)
    	         {
    	        	 procPkgResultBroadcast(name, err);
    	         }
            }
            else if("com.almero.app.apkmanager.receiver.stationthreadinfocmd".equals(action))
            {
                final Bundle bundle = intent.getExtras();
                if(bundle == null) return;
                // Bundle.getInt returns 0 when "NAME" is absent, so a command broadcast without
                // that extra arrives as command 0.
                int cmd = bundle.getInt("NAME");
                procCmdBroadcast(cmd, bundle);

            }           
        }
    }

	
}
