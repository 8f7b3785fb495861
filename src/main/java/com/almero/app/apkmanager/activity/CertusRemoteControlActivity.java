/*
 * Lets the user switch a remote-control setting on or off, gated by USIM presence, a Google
 * account and a one-time service-terms agreement. Each start runs GetControlState_task, which
 * reads a hold flag through StationProtocolControl.pam_proc, sets mControlOnOffState and calls
 * Pre_Check to build one of three screens. The button either opens CertusPWsetActivity directly or
 * first shows the terms dialog, whose acceptance runs CertusUserAgreeToServerAsyncTask and then
 * certus_is_link_to_server_task. That last task waits for a dmslink broadcast counted in
 * mDms_link_rcv_cnt by a receiver that lives from onCreate to onDestroy. mUiDialog holds the
 * current dialog and is cleared through uiDialogDissMiss.
 */
package com.almero.app.apkmanager.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnKeyListener;
import android.content.DialogInterface.OnShowListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.almero.app.apkmanager.R;
import com.almero.app.apkmanager.StationBroadCast;
import com.almero.app.apkmanager.StationConfig;
import com.almero.app.apkmanager.StationProtocolControl;
import com.almero.app.apkmanager.StationUIControl;
import com.almero.app.apkmanager.dms.StationDMSUtil;
import com.almero.app.apkmanager.net.EasyUp;
import com.almero.app.apkmanager.protocol.protocolException;
import com.almero.app.apkmanager.protocol.protocolServiceManger;
import com.almero.app.apkmanager.type.ProtocolType;
import com.almero.app.apkmanager.ui.stationUiDialog;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class CertusRemoteControlActivity extends Activity{
  protected static final String TAG = "CertusRemoteControlActivity";
  public static final String DMS_DISABLE_FLAG = "0";
  private Context mContext;
  /**
   * True when the hold flag read in GetControlState_task is 2 or more. It picks the title, the
   * description and the button text, decides whether a release warning comes before the password
   * screen, and is passed to CertusPWsetActivity under CONTROL_ONOFF_STATE.
   */
  private boolean mControlOnOffState = false;
  public static final String CONTROL_ONOFF_STATE = "control_on_off_state";
  private stationUiDialog mUiDialog;
  
  private static final String GOOGLE_ACCOUNT_TYPE = "com.google";
  /**
   * A pam_proc reply treated the same as null, meaning no usable value; the hold flag is then
   * written back as 0 and the account step is skipped.
   */
  private static final String UNDEFINED_FLAG_RESULT = "NOK";
  private ProgressDialog mTaskDialog;
  
  private final BroadcastReceiver mApplicationsReceiver = new ApplicationsIntentReceiver();
  /**
   * Incremented by the receiver on the main thread and read by the polling loop on a background
   * thread, hence volatile. It is reset to 0 at the start of each link check, and any value above
   * zero counts as a confirmed link.
   */
  private volatile int mDms_link_rcv_cnt = 0;
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    mContext = this;
    
    // Registered here and removed in onDestroy, so link broadcasts are counted for the whole life
    // of the activity, including while a link-check task is polling.
    registerIntentReceivers();
  }

  @Override
  protected void onStart() {
    // The state task runs on every start, so the screen is rebuilt with fresh state each time the
    // activity comes back, for example after CertusPWsetActivity or the add-account flow. The
    // layout is only set in Pre_Check, after the task finishes.
    new GetControlState_task().execute();
    
    super.onStart();
  }
  
  @Override
  protected void onDestroy() {
    super.onDestroy();
    unregisterIntentReceivers();
  }
  
  @Override
  protected void onPause() {
    super.onPause();
  }

  @Override
  protected void onStop() {
    
    super.onStop();
  }
  
  /**
   * Inflates the layout again on each call, then sets the title from the current state (the
   * disable title when control is on). The checks run in order: a missing USIM wins over a missing
   * Google account, and only when both pass does draw_ui show the button.
   */
  private void Pre_Check(){
    setContentView(R.layout.skystation_certus_remote_control);
    
    //Title 설정
    ActionBar actionBar = getActionBar();
    String stitle;
    if(mControlOnOffState){
      stitle = mContext.getString(R.string.str_title_remote_control_disable);
    }
    else{
      stitle = mContext.getString(R.string.str_title_remote_control_enable);
    }
    actionBar.setTitle(stitle);
    
    // Closes any dialog left from an earlier pass so a rebuilt screen does not sit under a stale
    // dialog.
    uiDialogDissMiss();
    
    if(StationDMSUtil.isUsimAbsent(mContext)){
      draw_UsimAbsent_ui();
    }
    else if(!getAccountState(mContext, GOOGLE_ACCOUNT_TYPE)){
      draw_no_GoogleAccount_ui();
    }
    else{
      draw_ui();
    }
  }
  
  /**
   * Scans the device accounts for the first whose type matches exactly and stops there; with no
   * accounts the loop does not run and the result is false.
   */
  private boolean getAccountState(Context context, String type) {
    boolean result = false;
    AccountManager manager = AccountManager.get(context);
    Account[] accounts = manager.getAccounts();

    for (int i = 0; i < accounts.length; i++) {
        if (accounts[i].type.equals(type)) {
            result = true;
            break;
        }
    }
    return result;
  }
  
  /**
   * Hides the button layout so the setting cannot be toggled, shows the exception text and the
   * link, then opens a dialog whose confirm button starts the system add-account flow.
   */
  private void draw_no_GoogleAccount_ui(){
    TextView tv_desc = (TextView)findViewById(R.id.remote_control_desc_txt);
    tv_desc.setText(getString(R.string.str_remote_control_exception_desc));
    
    LinearLayout btn_layout = (LinearLayout)findViewById(R.id.remote_control_btn_layout);
    
    TextView tv_link = (TextView)findViewById(R.id.remote_control_domain_link);
    tv_link.setText(Html.fromHtml("<a href=\"http://www.app-portal.example\">http://www.app-portal.example/</a> "));
    tv_link.setMovementMethod(LinkMovementMethod.getInstance());
    
    btn_layout.setVisibility(View.GONE);
    
    uiDialogDissMiss();
    
    mUiDialog = new stationUiDialog(mContext);
    String confirm_str = getString(R.string.str_no_account_btn);
    mUiDialog.makeColorMsgAlertDialog(null, 
                                      getString(R.string.certus_fail_set_title),
                                      null,
                                      getString(R.string.str_no_account_desc),
                                      null,
                                      confirm_str,
                                      AccountLoginOnClick,
                                      null,
                                      null);
    
    Dialog dialog = mUiDialog.getDialog();
    if(dialog != null){
      // Back on key-down dismisses through uiDialogDissMiss, which also clears mUiDialog; every
      // other key or action returns false and is left to the dialog.
      dialog.setOnKeyListener(new OnKeyListener(){
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
          boolean bKeyProcessed = false;
          
          if (event.getAction() == KeyEvent.ACTION_DOWN)  {
            if  (keyCode == KeyEvent.KEYCODE_BACK){
              uiDialogDissMiss();
              bKeyProcessed = true;
            }
          }
          return bKeyProcessed;
        }
      });
    }
    
    mUiDialog.show();
  }
  
  /**
   * Same screen as the no-account case, but the dialog explains the missing USIM and its confirm
   * button only closes it.
   */
  private void draw_UsimAbsent_ui(){
    TextView tv_desc = (TextView)findViewById(R.id.remote_control_desc_txt);
    tv_desc.setText(getString(R.string.str_remote_control_exception_desc));
    
    LinearLayout btn_layout = (LinearLayout)findViewById(R.id.remote_control_btn_layout);
    
    TextView tv_link = (TextView)findViewById(R.id.remote_control_domain_link);
    tv_link.setText(Html.fromHtml("<a href=\"http://www.app-portal.example\">http://www.app-portal.example/</a> "));
    tv_link.setMovementMethod(LinkMovementMethod.getInstance());
    
    btn_layout.setVisibility(View.GONE);
    
    uiDialogDissMiss();
    
    mUiDialog = new stationUiDialog(mContext);
    String confirm_str = getString(R.string.str_btn_ok);
    mUiDialog.makeColorMsgAlertDialog(null, 
                                      getString(R.string.str_title_usim_absent),
                                      null,
                                      getString(R.string.str_usim_absent_desc),
                                      null,
                                      confirm_str,
                                      noUSIMconfirmOnClick,
                                      null,
                                      null);
    
    Dialog dialog = mUiDialog.getDialog();
    if(dialog != null){
      dialog.setOnKeyListener(new OnKeyListener(){
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
          boolean bKeyProcessed = false;
          
          if (event.getAction() == KeyEvent.ACTION_DOWN)  {
            if  (keyCode == KeyEvent.KEYCODE_BACK){
              uiDialogDissMiss();
              bKeyProcessed = true;
            }
          }
          return bKeyProcessed;
        }
      });
    }
    
    mUiDialog.show();
  }
  
  /**
   * Passes this activity to addAccount so the system can launch its login screen; no callback is
   * given, so a new account is picked up when onStart runs the state task again.
   */
  public OnClickListener AccountLoginOnClick = new OnClickListener() {
    public void onClick(DialogInterface dialog, int whichButton) {
      uiDialogDissMiss();
      
      AccountManager acm = AccountManager.get(getApplicationContext());
      acm.addAccount(GOOGLE_ACCOUNT_TYPE, null, null, null, CertusRemoteControlActivity.this, null, null);       
	}
  };
  
  public OnClickListener noUSIMconfirmOnClick = new OnClickListener() {
    public void onClick(DialogInterface dialog, int whichButton) {
      uiDialogDissMiss();
    }
  };
  
  /**
   * The text and button label are paired opposite ways: when on, the enable description is shown
   * with the disable label; when off, the disable description with the enable label.
   */
  private void draw_ui(){
    TextView tv_desc = (TextView)findViewById(R.id.remote_control_desc_txt);
    LinearLayout btn_layout = (LinearLayout)findViewById(R.id.remote_control_btn_layout);
    btn_layout.setVisibility(View.VISIBLE);
    Button btn_remote_control_enable = (Button)findViewById(R.id.btn_remote_control_enable);
    
    TextView tv_link = (TextView)findViewById(R.id.remote_control_domain_link);
    tv_link.setText(Html.fromHtml("<a href=\"http://www.app-portal.example\">http://www.app-portal.example/</a> "));
    tv_link.setMovementMethod(LinkMovementMethod.getInstance());
    
    btn_remote_control_enable.setOnClickListener(mControlEnableBtnClickListener);
    
    if(mControlOnOffState){
      tv_desc.setText(getString(R.string.str_remote_control_enable_desc));
      btn_remote_control_enable.setText(getString(R.string.str_remote_control_disable_btn));
    }
    else{
      tv_desc.setText(getString(R.string.str_remote_control_disable_desc));
      btn_remote_control_enable.setText(getString(R.string.str_remote_control_enable_btn));
    }
  }
  
  /************************************************************************************************************
   * listener
   ***********************************************************************************************************/
  public View.OnClickListener mControlEnableBtnClickListener = new View.OnClickListener() {
  // Network is checked first, and without it a -202 error toast ends the click. A use-confirm
  // value of 0 means the terms have not been agreed, so the terms dialog opens. Otherwise, when
  // control is on, a warning must be accepted before the password screen; when off, it opens at
  // once.
  public void onClick(View v) {
    if(!EasyUp.is_net_available(mContext)) {
      StationUIControl.ErrToastMsg(mContext, null, -202, 3000, Toast.LENGTH_SHORT);
      return;
    }
    
    if (StationConfig.GetCertusUseConfirm(mContext) == 0){
      drawCertusUseConfirm();
     }
    else{
      if(mControlOnOffState){
        // Its Yes and No buttons dismiss through the DialogInterface, so mUiDialog still refers to
        // the closed dialog until the next uiDialogDissMiss.
        mUiDialog = new stationUiDialog(mContext);
        mUiDialog.makeColorMsgAlertDialog(null, 
                                          getString(R.string.warning), 
                                          null, 
                                          getString(R.string.warning_release), 
                                          null, 
                                          getString(R.string.str_yes), 
                                          new OnClickListener() {
                                               public void onClick(DialogInterface dialog, int whichButton) {
                                                 startPWsetActivity();
                                                 dialog.dismiss();
                                               }
                                             }, 
                                          getString(R.string.str_no), 
                                          new OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                              dialog.dismiss();
                                            }
                                          });
        mUiDialog.show();
      }
      else{
        startPWsetActivity();
      }
    }

  }
  };
  
  /**
   * Carries the current state and the caller tag "REMOTE_ACTIVITY" under literal keys, so the
   * password screen can tell which way the setting is being switched and which screen opened it.
   */
  private void startPWsetActivity(){
    Intent intent = new Intent(CertusRemoteControlActivity.this, CertusPWsetActivity.class);
    
    Bundle b = new Bundle();
    b.putBoolean(CONTROL_ONOFF_STATE, mControlOnOffState);
    b.putString("KEY_CALL_ACTIVITY", "REMOTE_ACTIVITY");
    intent.putExtras(b);
    
    startActivity(intent);
  }

  private void drawCertusUseConfirm() {
      // After this call mUiDialog is null, so the null check below always creates a new dialog.
      uiDialogDissMiss();
      
      String title = getString(R.string.str_certus_service_term_title);
      if (mUiDialog == null) {
          mUiDialog = new stationUiDialog(mContext);
      }
      String yes_str = getString(R.string.str_new_personal_info_yes);
      String no_str = getString(R.string.str_new_personal_info_no);
      // Outline first, then the full terms, separated by a blank line, shown in a scrollable
      // dialog.
      String CustomMsg = getString(R.string.str_certus_service_term_outline)
              + " \n\n"               
              + getString(R.string.str_certus_service_term_total);
      
      mUiDialog.makeAlertScrollDialog(
              null,
              title,
              null,
              CustomMsg,
              yes_str,
              okUseOnClick,
              no_str,
              exitUseOnClick);
      
      mUiDialog.setOnShowListener(onUidialogShowListener);
      
      Dialog dialog = mUiDialog.getDialog();
      if(dialog != null){
        dialog.setOnKeyListener(new OnKeyListener(){
          /**
           * 뒤로 가기 손실 방지를 위하여 재정의 함
           */
          @Override
          public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
          // Traced cases: Back key-down dismisses and is consumed; Back key-up is consumed with no
          // effect; Search is consumed on any action; any other key returns false and reaches the
          // dialog.
          boolean bKeyProcessed = true;
  
          if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK)  {
            uiDialogDissMiss();
          }
          else if (keyCode != KeyEvent.KEYCODE_BACK && keyCode != KeyEvent.KEYCODE_SEARCH) {
            bKeyProcessed = false;
          }
          return bKeyProcessed;
          }
        });
      }
      mUiDialog.show();
  }

  public OnClickListener okUseOnClick = new OnClickListener() {
      public void onClick(DialogInterface dialog, int whichButton) {
          // The terms dialog closes before the task starts; the task shows its own progress dialog
          // in mTaskDialog.
          uiDialogDissMiss();
          new CertusUserAgreeToServerAsyncTask().execute();
      }
  };

  public OnClickListener exitUseOnClick = new OnClickListener() {
      public void onClick(DialogInterface dialog, int whichButton) {
          uiDialogDissMiss();
      }
  };
  
  private OnShowListener onUidialogShowListener = new OnShowListener() {
      public void onShow(DialogInterface arg0) {
          if (mUiDialog != null) {
              // Runs once the terms dialog is visible, guarded because mUiDialog may already have
              // been cleared.
              mUiDialog.setTitleSelected(true);
          }
      }
  };
  
  /**
   * Dismisses and then nulls the reference, so repeated calls do nothing and other code can test
   * mUiDialog for null.
   */
  private void uiDialogDissMiss() {
      if (mUiDialog != null) {
          mUiDialog.dissmiss();
          mUiDialog = null;
      }
  }
  
  /************************************************************************************************************
   * Utility
   ***********************************************************************************************************/
  private class GetControlState_task extends AsyncTask<Void, Void, Void>{
    /**
     * Set in doInBackground and read in onPostExecute on the main thread.
     */
    String contr_flag = null;

    @Override
    protected Void doInBackground(Void... params) {
      contr_flag = StationProtocolControl.pam_proc(mContext, "DMS_GET_HOLD:SKY");
      
      // A null or NOK reply writes the hold flag back as 0 and continues with "0", so the screen
      // shows the off state.
      if((contr_flag == null) || contr_flag.equals(UNDEFINED_FLAG_RESULT)){
        StationProtocolControl.pam_proc(mContext, "DMS_SET_HOLD:0");
        contr_flag = "0";
      }

      // DMS VALUE 전송
      StationDMSUtil.trackerLog("DMS Value : " +StationDMSUtil.getDMSValues(getApplicationContext()));
      
      return null;
    }
    
    @Override protected void onPostExecute(Void result) {
      
      // "0" or "1" gives off and "2" or more gives on; for example "3" sets mControlOnOffState to
      // true.
      if(Integer.valueOf(contr_flag) >= 2){
        mControlOnOffState = true;
      }
      else{
        mControlOnOffState = false;
      }
      
      Pre_Check();
      
      super.onPostExecute(result);
    }
    
  }
  
  /**
   * Dims the background to 0.85, uses the system dialog animation and ignores touches outside. It
   * must run after mTaskDialog is assigned, otherwise it does nothing.
   */
  private void dialogFeatureSet(){
    if(mTaskDialog != null){
      WindowManager.LayoutParams params = mTaskDialog.getWindow().getAttributes();
      params.dimAmount = 0.85f;
  
      params.windowAnimations = android.R.style.Animation_Dialog; //system provided animation
      mTaskDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
      mTaskDialog.setCanceledOnTouchOutside(false);
    }
  }
  
  /**
   * Shows a cancelable progress dialog, and Back cancels the task with interruption. In the
   * background it stores the account data, then, if the terms are still unagreed and the network
   * is up, sends the agreement to the server. Only a full success returns 1, which starts the link
   * check.
   */
  private class CertusUserAgreeToServerAsyncTask extends AsyncTask<Void, Void, Integer>{
    private String mVegaId;
    
    @Override 
    protected void onPreExecute(){
      super.onPreExecute();
      
      mTaskDialog = new ProgressDialog(mContext);
      dialogFeatureSet();
      
      mTaskDialog.setCancelable(true);
      mTaskDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
        @Override
        public void onCancel(DialogInterface dialog){
          CertusUserAgreeToServerAsyncTask.this.cancel(true);
        }
      });
      
      mTaskDialog.setMessage(getString(R.string.str_server_request_ing));
      mTaskDialog.setTitle(getString(R.string.str_title_remote_control_enable));
      mTaskDialog.show();
    }

    @Override
    protected Integer doInBackground(Void... params) {
      // Stays -1 unless every step below succeeds.
      int result = -1;
      
      // SKY 계정을 취득
      String vega_id_data = StationProtocolControl.pam_proc(mContext, "DMS_GET_ACCOUNT:SKY");
      if(vega_id_data != null && !vega_id_data.equals(UNDEFINED_FLAG_RESULT)){
        // The first field of the reply is kept as mVegaId and written back followed by ";;" and
        // each Google account name plus "&". For example, reply "abc;;x" with accounts a and b
        // gives "DMS_SET_ACCOUNT:abc;;a&b&".
        String[] vegaId_data = vega_id_data.split(";;");
        
        if(vegaId_data != null){
          AccountManager acm = AccountManager.get(mContext);
          Account[] acms = acm.getAccounts();
          String google_idList = "";
          
          for(Account account: acms){
            if (account.type.equals(GOOGLE_ACCOUNT_TYPE)) {
              google_idList += account.name;
              google_idList += "&";
            }
          }
          
          String newData = vegaId_data[0];
          newData += ";;";
          newData += google_idList;
          
          mVegaId = vegaId_data[0];
          
          StationProtocolControl.pam_proc(mContext, "DMS_SET_ACCOUNT:" + newData);
          
          // Checked again here in the background; if the value is no longer 0, the result stays
          // -1, an error toast is shown and no link check runs.
          if (StationConfig.GetCertusUseConfirm(mContext) == 0){
            // 1. 우선 동의확인용 프로토콜을 서버에 날린다
            // 2. 프로토콜 전송이 성공하면 동의함을 표시하고 리턴값 성공 1 을 반환한다
            if (EasyUp.is_net_available(mContext)) {
              ProtocolType protocol = StationProtocolControl.setCertusUserInfoAgree(mContext, "AGREE");
              // Only a non-negative server result stores the agreement as 1 and calls
              // reg_c2dm_user.
              if(protocol.result >= 0) {
                  StationConfig.SetCertusUseConfirm(mContext, 1);
                  // DMS C2DM 발송해주는 프로토콜 호출 함수
                  StationBroadCast.reg_c2dm_user(mContext);
                  result = 1;
              }
            }
          }
        }
      }

      return result;
    }

    @Override
    protected void onPostExecute(Integer result){
      super.onPostExecute(result);

      // On success the progress dialog stays open with a new message while the link check runs;
      // otherwise a -202 error toast is shown.
      if(result == 1){
        if(mTaskDialog != null && mTaskDialog.isShowing()){
          mTaskDialog.setMessage(getString(R.string.str_server_confirm_ing));
        }

        new certus_is_link_to_server_task().execute(mVegaId);
      }
      else{
        StationUIControl.ErrToastMsg(mContext, null, -202, 3000, Toast.LENGTH_SHORT);
      }
    }
    
  }
  
  /**
   * Asks the server through getDmsisLink whether the id is linked. If the answer is yes, it polls
   * once a second, up to 30 times, for the receiver to count a dmslink broadcast. When nothing
   * arrives, the agreement is sent back as DISAGREE and the local state is reset.
   */
  private class certus_is_link_to_server_task extends AsyncTask<String, Void, Void>{
    @Override
    protected Void doInBackground(String... params) {
      String vegaId = params[0];
      int max_sleep_count = 30;  //30sec
      int net_use = StationConfig.GetNetUse(mContext);
      try{
        // Reset before the request so broadcasts counted during an earlier attempt do not confirm
        // this one.
        mDms_link_rcv_cnt = 0;

        protocolServiceManger sm = new protocolServiceManger(mContext, net_use, "http://apps.app-portal.example/apkmanager/Process/dms/dms_40_server.php", false);
        boolean is_enable = sm.getDmsisLink(vegaId);
        
        if(is_enable == true){
          while(max_sleep_count > 0){
            try {
              Thread.sleep(1000);
              max_sleep_count--;

              if(mDms_link_rcv_cnt > 0){
                // Setting the count to 0 ends the loop after the current one-second sleep, so the
                // wait is between 1 and about 30 seconds.
                max_sleep_count = 0;
              }
            } catch (InterruptedException e){
              e.printStackTrace();
              // An interrupt ends the wait early, leaving the counter as it stands.
              break;
            }
          }
        }
        
      } catch (protocolException e) {
      } catch (ParserConfigurationException e) {
      } catch (SAXException e) {
      } catch (IOException e) {
      }  
      
      // Reached when getDmsisLink answered false or threw, or no broadcast arrived. A successful
      // DISAGREE resets the use-confirm value to 0 and clears the account with an empty value, so
      // the next tap shows the terms again.
      if(mDms_link_rcv_cnt == 0){
        ProtocolType protocol = StationProtocolControl.setCertusUserInfoAgree(mContext, "DISAGREE");
        if(protocol.result >= 0){
          StationConfig.SetCertusUseConfirm(mContext, 0);
            
          StationProtocolControl.pam_proc(mContext, "DMS_SET_ACCOUNT:");
        }
      }
      
      return null;
    }
    
    @Override
    protected void onPostExecute(Void result){
      super.onPostExecute(result);

      // Closes the progress dialog opened by CertusUserAgreeToServerAsyncTask.
      if(mTaskDialog.isShowing()){
        mTaskDialog.dismiss();
      }

      // A counted broadcast goes on to the password screen; otherwise a -207 error toast is shown.
      if(mDms_link_rcv_cnt > 0){
        startPWsetActivity();
      }
      else{
        StationUIControl.ErrToastMsg(mContext, null, -207, 3000, Toast.LENGTH_SHORT);
      }
    }
  }
  
  private void registerIntentReceivers() {
    IntentFilter dms_link_rcv = new IntentFilter("com.almero.app.apkmanager.action.dmslink");
    
    registerReceiver(mApplicationsReceiver, dms_link_rcv);
  }
  
  private void unregisterIntentReceivers() {
    unregisterReceiver(mApplicationsReceiver);
  }

  /**
   * Counts each dmslink broadcast on the main thread; the link-check loop reads this count from
   * its own thread.
   */
  private class ApplicationsIntentReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
          String action = intent.getAction();
          if ("com.almero.app.apkmanager.action.dmslink".equals(action)){
            mDms_link_rcv_cnt++;
            Log.d(TAG, "DMS LINK RCV +++++++"+mDms_link_rcv_cnt);
          }
      }
  }
  
}
