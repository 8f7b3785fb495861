/*
 * Shows a hidden maintenance menu, but only after a background server check grants access, and
 * then runs each chosen item as a numbered command. request_cmd stores the command in mRequestCmd,
 * shows a spinner and starts a MenuPrivCheckTask. Its doInBackground switches on that field, does
 * the network, file or device work, and leaves results in mReqestResult, mReqestOut1, mReqestOut2
 * or mParmString. onPostExecute then calls reponse_cmd, which shows one dialog per command and
 * resets mRequestCmd so the next command can start. Some menu items skip the task and flip
 * process-wide flags or stored settings directly on the UI thread.
 */
package com.almero.app.apkmanager.activity;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.almero.app.apkmanager.ApkManager;
import com.almero.app.apkmanager.R;
import com.almero.app.apkmanager.StationBroadCast;
import com.almero.app.apkmanager.StationConfig;
import com.almero.app.apkmanager.StationEnv;
import com.almero.app.apkmanager.StationProtocolControl;
import com.almero.app.apkmanager.StationUIControl;
import com.almero.app.apkmanager.file.APKFileControl;
import com.almero.app.apkmanager.file.APKFileUtils;
import com.almero.app.apkmanager.file.APKZipUtils;
import com.almero.app.apkmanager.file.FileSecure;
import com.almero.app.apkmanager.file.StationFirmwareFS;
import com.almero.app.apkmanager.protocol.protocolException;
import com.almero.app.apkmanager.protocol.protocolPkgInfo;
import com.almero.app.apkmanager.protocol.protocolServiceManger;
import com.almero.app.apkmanager.service.StationReceiver;
import com.almero.app.apkmanager.type.ProtocolType;
import com.almero.app.apkmanager.util.DebugPrint;
import com.almero.app.apkmanager.service.StationService;

import java.io.File;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class StationVerifyActivity extends StationCommonActivity{
	/**
	 * Command codes kept in mRequestCmd, where STATION_NONE_CMD (0) means nothing is running. Both
	 * the task and reponse_cmd switch on these values, so a new command needs a case in each.
	 */
	private static final int STATION_MENU_PRIV_CHECK = 1; /* main menu에 접근 가능 여부 */
	private static final int STATION_IS_REG_MD5 = 2;   /* 등록된 md5의 존재 여부 */
	private static final int STATION_REG_MD5 = 3; /* md5 정보 등록 */
	private static final int STATION_VERIFY_MD5 = 4; /* md5 정보 검증.*/
	private static final int TERMINAL_VER = 5; /* Terminal ver show*/
	private static final int PAM_VER = 6; /* pam ver show */
	private static final int STATION_NONE_CMD = 0;
	private static final int SW_UP_REQUEST  = 7;
	private static final int  DEBGU_FS_BACKUP = 8;
	private static final int DEBGU_FS_DELETE = 9;
	private static final int AUTO_UPGRADE_ONETIME = 10;
	private static final int AUTO_UPGRADE_ALL = 11;
	private static final int AUTO_UPGRADE_STOP = 12;
	private static final int AUTO_UPGRADE_RESULT_VIEW = 13;
	private static final int DEBUG_DN_SPEED = 14;
	
	private static final int FUNTION_TEST = 24;
	private static final int PPS_SWITCH_COPY = 25;
	private static final int PPS_SWITCH_DEL = 26;
	private static final int SW_UP_INIT_REQUEST = 27;
	private static final int MAKE_KEY_DER = 28;
	
	private static final String NAME = "NAME";
	private static final String EXPLAIN = "EXPLAIN";
	
	// Menu String.
	static final String[][] main_menu_str = {
        {"버전 정보", "단말과 VEGA 스테이션의 버전 정보 확인."},
        {"SW 업그레이드","기준 버전 등록 및 검증 ,업그레이드 요청."},
        {"디버깅", "서버 및 단말 디버깅."},
        {"자동 업그레이드 ", "자동 업그레이드 시험 설정,해제, 확인"},
       	{"설정", "환경 설정"},
       	{"PPS 설정 ", "PPS tool 보안 환경 설정"},
        {"Security 설정", "Security 관련 테스트 "}
	}; 
	
	/**
	 * Each entry has the form "title::description" and is split on "::" when the menu is built. An
	 * entry without that separator would make index 1 of the split out of range. The child
	 * position inside a row selects the case in the matching proc_* method.
	 */
	private String[][]sub_menu_str = {
            {"단말  :: 모델 명, Version , Serial Number 정보 확인 .",
             "VEGA 스테이션:: VEGA 스테이션의  버전 정보 확인.",
             "기능 시험 :: VEGA 스테이션 개발자 전용 메뉴로 기능 확인 시험."},
        {"기준 버전 등록 :: SW 업그레이드 결과 확인을 위한 기준 버전.",
        		"버전 검증:: SW 업그레이드 결과 확인 및 루팅 확인.",
        		"SW 업그레이드::SW 업그레이드 요청.(개발자 전용)",
        		"업그레이드 Data삭제::업그레이드 File과 DB 삭제"},
        {"서버 로깅 설정 및 해제 ::통신 내용을 서버에 로그로 저장.",               
            	 "단말 로그 출력 설정  :: DebugPrint 로그 출력 ON/OFF 설정 함.",
            	  "File Copy :: system app, lib file backup",
            	  "File Del :: system app, lib file Delete",   
            	  "접속 서버 설정 :: 상용와  테스트로  접속 서버 설정 함",
            	  "속도측정::SW 다운로드 및 FS 속도측정."},
        {"시험 순서:: 서버의 등록 된 순서를 다음 순서로 변경",
        	"시험 시작:: 자동 업그레이드 시험 시작  설정" ,
        	"시험 중지 :: 자동 업그레이드 시험 중지 설정",
        	"단말 요청 로그 :: 단말에 저장된 시험 요청  로그 확인"},
        {"사용통계 수집::활성화 / 비활성화",
            	 "데이터  제한 변경 :: 데이터 네트웍을 이용한  다운로드 제한 SIZE를 변경 함."},
        {"보안 해제::PPS 기능을 사용 할 수 있도록 보안기능을 해제 함.",
                "보안 설정 ::PPS 기능을 사용 할 수 있도록 보안 기을을 설정 함."},
        {"RSA 인증서 생성하기::RSA KEY를 새로 생성함"}
        };
	
	/**
	 * Application context held in a static field and read by the background task as well as the UI
	 * code.
	 */
	private static Context mContext = null;
    /**
     * Non-zero from request_cmd until the end of reponse_cmd, and while it is non-zero new
     * requests are refused.
     */
    private int mRequestCmd;
    /**
     * Reset to -1 at request time, so a command whose background work throws before assigning it
     * is reported as a failure.
     */
    private int mReqestResult = 0;
    /**
     * Download speed in bytes per second from the speed test.
     */
    private long mReqestOut1 = 0;
    /**
     * File write speed in bytes per second; it keeps its previous value when the write run lasts
     * under one second.
     */
    private long mReqestOut2 = 0;
    /**
     * Text built in the background for the two version dialogs.
     */
    private String mParmString;
    ProgressDialog mProgDialog;
    MenuPrivCheckTask mMenuPrivtask;
    
    private ExpandableListAdapter mAdapter;
    /**
     * Seed text from the key dialog; it must be set before MAKE_KEY_DER is requested, because the
     * task reads it from here.
     */
    private String mAlertDialogText;
    private AlertDialog mAlertDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this.getApplicationContext();
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Only the loading layout is shown until the privilege check answers; draw_verify_menu
		// replaces it when access is granted.
		setContentView(R.layout.skystation_theme_entry_loading_lay);
		request_cmd(STATION_MENU_PRIV_CHECK);
	}
	
	private void request_cmd(int cmd)
	{
		// Only one command runs at a time. A second tap while the task runs gets a toast and is
		// dropped, instead of starting another task over the same shared fields.
		if( mRequestCmd != STATION_NONE_CMD)
		{
			StationUIControl.SendToastMsg(mContext , null ,"명령어 처리 중입니다. 잠시 후에 다시 시도 해 주십시오." , 3000 , 0);
			return;
		}
		mProgDialog = new ProgressDialog(this);
		mProgDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgDialog.setMessage("처리 중입니다.  잠시만 기다려 주십시오.");
    	mProgDialog.show();
    	// Must be set before execute, because doInBackground reads it to choose its work.
    	mRequestCmd = cmd;
    	mReqestResult = -1;
    	mMenuPrivtask = new	MenuPrivCheckTask(this);
    	mMenuPrivtask.execute();
	}
	
	private void reponse_cmd()
	{
		if( mProgDialog != null)
		{
			mProgDialog.dismiss();
			mProgDialog = null;
		}
		switch( mRequestCmd)
		{
		case STATION_MENU_PRIV_CHECK :
			// The consent setting is checked first: a value of 0 closes the activity even when the
			// server granted access.
			int use_confirm = StationConfig.GetStationUseConfirm(mContext);
			if(use_confirm == 0)
			{
				StationUIControl.SendToastMsg(mContext , null ,"개인 정보 동의 후 이용 할 수 있습니다." , 3000 , 0);
				finish();
			}
			else if( mReqestResult < 0)
			{
				StationUIControl.SendToastMsg(mContext , null ,"메뉴 사용권한이 없습니다." , 3000 , 0);
				finish();
			}
			else
			{
				// The menu is reached only with result 0, which the task sets only when the server
				// reports the hidden menu as enabled.
				draw_verify_menu();
			}
			break;
		case STATION_REG_MD5 :
			// Codes come from the server validation done in the background. For registration, 14
			// means success and 15 means a base version already existed; anything else, including
			// -1, counts as failure.
			if(mReqestResult ==15)
			{
				draw_dialog_response("경고 " ,"이미 기준 버전이  등록되어 있습니다. 새로 등록 하려면 서버의 관리 Page에서 삭제 후 다시 시도 해 주십시오.");
			}
			else if(mReqestResult ==14)
			{
				draw_dialog_response("등록 성공" ,"기준 버전 등록에 성공 했습니다.");
			}
			else
			{
				draw_dialog_response("등록 실패" ,"기준 버전 등록에 실패  했습니다.");
			}
			break;
		case STATION_VERIFY_MD5 :
			// For verification, 16 means there is nothing registered to compare against, 14 a
			// match and 13 a mismatch. Any other value is reported as a communication error.
			if(mReqestResult == 16 )
			{
				draw_dialog_response("경고 " ,"비교할 기준 버전이 없습니다. 기준 버전 등록 후 이용 해 주십시오.");
			}
			else if(mReqestResult ==14 )
			{
				draw_dialog_response("확인 결과" ,"서버에 등록된 버전과 동일 합니다.");
			}
			else if(mReqestResult ==13 )
			{
				draw_dialog_response("확인 결과" ,"서버에 등록된 버전과 다릅니다. 서버 관리 Page에서 확인 해 주십시오.");
			}
			else
			{
				draw_dialog_response("확인 결과" ,"서버 통신 오류 입니다. 다시 한번 시도 해 주십시오.");
			}
			break;
        case TERMINAL_VER :
        	draw_dialog_response("알림" ,mParmString);
            break;
        case PAM_VER :
        	// Joins the app's own version with the PAM version text the task placed in
        	// mParmString.
        	ApkManager station = (ApkManager) getApplication();
        	draw_dialog_response("알림" ,"VEGA 스테이션 Ver : "+station.getVersion()+" \n" + mParmString);
        	break;
        case SW_UP_REQUEST :
        	// -1 means directory creation or the move of the update file failed. On success a
        	// reboot has already been requested when this dialog appears.
        	if( mReqestResult == -1)
        	{
        		draw_dialog_response("오류" ,"SW 업그레이드 파일 복사가 실패 했습니다.");
        	}
        	else
        	{
        		draw_dialog_response("알림" ,"SW 업그레이드를 위해 재 부팅 됩니다." );
        	}
            break;
        case DEBGU_FS_BACKUP :
        	draw_dialog_response("알림" ,"Debug FS 백업 완료 되었습니다." );
            break;
        case DEBGU_FS_DELETE :
        	draw_dialog_response("알림" ,"Debug FS 삭제  완료 되었습니다." );
            break;
        case AUTO_UPGRADE_ONETIME :
        	draw_dialog_response("알림" ,"변경 성공 확인은  서버의 SW 자동 시험에서 확일 할 수 있습니다. " );
            break;
            
        case AUTO_UPGRADE_RESULT_VIEW :
        	// No background work is done for this command; the stored result string is read here
        	// on the UI thread, and "nothing" is shown when it is null.
        	String retstr = StationConfig.getAutoUpgradeResultStr();
        	if(retstr != null )
        	{
        		draw_dialog_response("알림" ,retstr);
        	}
        	else
        	{
        		draw_dialog_response("알림" ,"nothing");
        	}
        	break;
        // The task has already stored the mode, set the device flag and posted the notification.
        // Here the alarm setting is cleared, the service is started with the AUTO_UPGRADE action
        // and the activity closes, so no dialog is shown.
        case AUTO_UPGRADE_ALL :
        	StationConfig.SetAutoSWAlarm(mContext,false);
        	StationBroadCast.startPkgService(mContext, StationService.AUTO_UPGRADE, null, null, 0);
            finish();
            break;
        case DEBUG_DN_SPEED:
        	// Each speed is shown twice: formatted by APKFileControl.byteSizeToString, then as the
        	// raw bytes-per-second number in parentheses.
        	draw_dialog_response("알림" ,"DN 속도 : "+APKFileControl.byteSizeToString(mReqestOut1)+"("+mReqestOut1+")"+"\n FS속도: "+APKFileControl.byteSizeToString(mReqestOut2) +"("+mReqestOut2+")");
            break;
        case PPS_SWITCH_COPY :
        	draw_dialog_response("알림" ,"복사성공");
            break;
        case PPS_SWITCH_DEL :
        	draw_dialog_response("알림" ,"삭제성공");
            break;
        case SW_UP_INIT_REQUEST :
        	if( mReqestResult == -1)
        	{
        		draw_dialog_response("오류" ,"SW 업그레이드 파일 복사가 실패 했습니다.");
        	}
        	else
        	{
        		draw_dialog_response("알림" ,"SW 업그레이드 및 파일 시스템 초기화를 위해 재 부팅 됩니다." );
        	}
            break;
		default :
			break;
		}
		// Runs after every command, including AUTO_UPGRADE_STOP, which has no dialog case; this
		// reset is what lets request_cmd accept the next command.
		mRequestCmd =STATION_NONE_CMD;
		mReqestResult = 0;
	}
	
    private void draw_dialog_response(String title , String response)
    {
    	// Any exception from building or showing the dialog is swallowed, so a failed show leaves
    	// no dialog instead of ending the activity.
    	try 
    	{
    		new AlertDialog.Builder(this)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setTitle(title)
            .setMessage(response)
            .setPositiveButton("확인", null)
            .show();
    	}
    	catch (Exception e) 
    	{
		}
    }
    
	private void draw_verify_menu()
	{
		setContentView(R.layout.verify_activity_layout);
	        
        ExpandableListView menu_expand_list_view = (ExpandableListView) findViewById(R.id.menu_expand_list_view);
		List<Map<String, String>> groupData = new ArrayList<Map<String,String>>();
		List<List<Map<String, String>>> childData = new ArrayList<List<Map<String,String>>>();
		final String NAME = "NAME";
		final String EXPLAIN = "EXPLAIN";
		
		// Builds one group map per main_menu_str row and one child list per matching sub_menu_str
		// row. Both use the keys NAME and EXPLAIN, which the adapter binds to text1 and text2 of
		// the two-line platform row.
		for (int i = 0; i < main_menu_str.length; i++){
			Map<String, String> curGroupMap = new HashMap<String, String>();
			
			groupData.add(curGroupMap);
			curGroupMap.put(NAME, main_menu_str[i][0]);
			curGroupMap.put(EXPLAIN, main_menu_str[i][1]);
			List<Map<String, String>> children = new ArrayList<Map<String, String>>();
			for (int j = 0; j < sub_menu_str[i].length; j++){
				Map<String, String> curChildMap = new HashMap<String, String>();
				children.add(curChildMap);
				// An entry "A :: B" gives the name "A " and the explanation " B", with the spaces
				// kept because nothing trims them.
				String[] val_str = sub_menu_str[i][j].split("::");
				curChildMap.put(NAME, val_str[0]);
				curChildMap.put(EXPLAIN, val_str[1]);
			}
			childData.add(children);
		}
        mAdapter = new SimpleExpandableListAdapter(
			this,
			groupData,
			android.R.layout.simple_expandable_list_item_2,
			new String[] {NAME, EXPLAIN}, // list name 
			new int[] { android.R.id.text1, android.R.id.text2 },
			childData,
			android.R.layout.simple_expandable_list_item_2,
			new String[] {NAME, EXPLAIN},
			new int[] { android.R.id.text1, android.R.id.text2 }
        ){
			@Override
			public View getChildView(int groupPosition, int childPosition,
						boolean isLastChild, View convertView, ViewGroup parent) {
				// The colour is set after super binds the row, so recycled views are recoloured on
				// every call.
				View itemRenderer = super.getChildView(groupPosition, childPosition, isLastChild, convertView, parent);
				((TextView) itemRenderer.findViewById(android.R.id.text2)).setTextColor(Color.BLUE);
				return itemRenderer;
			}
			@Override
			public View getGroupView(int groupPosition, boolean isExpanded,
						View convertView, ViewGroup parent) {
				View itemRenderer = super.getGroupView(groupPosition, isExpanded, convertView, parent);
				((TextView) itemRenderer.findViewById(android.R.id.text1)).setTextColor(Color.GREEN);
				return itemRenderer;
			}
        };
        menu_expand_list_view.setAdapter(mAdapter);
        
        OnChildClickListener occl = new OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition,long id) {

                // Every proc_* method returns false, so each click is reported as not consumed.
                boolean ret = false;
                switch( groupPosition)
                {
                case 0 :
                	ret = proc_station_info(childPosition);
                	break;
                case 1 : 
                	ret = proc_verify(childPosition);
                	break;
                case 2 : 
                	ret = proc_debug(childPosition);
                	break;
                case 3 : 
                	ret = proc_auto_upgrade(childPosition);
                	break;
                case 4 : 
                	ret = proc_usageStats(childPosition);
                	break;
                case 5 : 
                	ret = proc_pps_switch(childPosition);
                	break;
                 case 6 : 
                	ret = proc_security_test(childPosition);
                	break;
                }
                return ret;
            }
        };
        menu_expand_list_view.setOnChildClickListener(occl);
	}
	
	/**
	 * Each call toggles a stored setting. Case 0 flips usage-statistics collection and case 1
	 * flips the data download limit.
	 */
	private boolean proc_usageStats(int childPosition) {
		switch(childPosition)
		{
		case 0 : /* 사용통계 수집 설정 및 해제. */
		{
			boolean ret = StationConfig.GetRankingEnable(mContext);
			if(ret)
			{
				StationConfig.SetRankingEnable(mContext, false);
				draw_dialog_response("알림 " ,"사용통계 수집 기능이 해제 되었습니다.");
			}
			else
			{
				StationConfig.SetRankingEnable(mContext, true);
				draw_dialog_response("알림 " ,"사용통계 수집 기능이 활성화 되었습니다.");
			}
			break;
		}
		case 1 : /* data 다운로드 제한 size 변경.*/
		{
			long limit_size = StationConfig.getUpdateLimitSize(mContext);
			// Only an exact 2,147,483,648 (2048 × 1024 × 1024, shown as 2048 MB) switches down to
			// 104,857,600 (100 × 1024 × 1024, 100 MB). Any other stored value, whether 100 MB or a
			// custom size, is replaced by 2048 MB. The general and firmware limits are always
			// written together.
			if( limit_size  == 2147483648L)
			{
				StationConfig.SetUpdateLimitSize(mContext,104857600L);
				StationConfig.SetFirmwareUpdateLimitSize(mContext,104857600L);
				draw_dialog_response("알림 " ,"LTE 사용 size를 100 MB로 변경 함.");
			}
			else
			{
				StationConfig.SetUpdateLimitSize(mContext,2147483648L);
				StationConfig.SetFirmwareUpdateLimitSize(mContext,2147483648L);
				draw_dialog_response("알림 " ,"LTE 사용 size를 2048 MB로 변경 함.");
			}
			break;
		}
		}
		return false;
	}

	private boolean proc_station_info(int childPosition) {
	switch(childPosition)
	{
	case 0 : /* 단말정보. */
		request_cmd(TERMINAL_VER);
		break;
	case 1 : /* 버전정보. */
		request_cmd(PAM_VER);
		break;
	case 2 : 
		request_cmd(FUNTION_TEST);
		break;
		}
		return false;
	}

	/**
	 * Rows 0 and 1 go through the background task and row 2 asks for confirmation first. Row 3
	 * runs directly on the UI thread with no spinner.
	 */
	private boolean proc_verify(int childPosition) {
		switch(childPosition)
		{
		case 0 : /* 기준 버전 등록. */
			request_cmd(STATION_REG_MD5);
			break;
		case 1 : /* 버전 검증. */
			request_cmd(STATION_VERIFY_MD5);
			break;
		case 2 : // SW 업그레이드 시험 
			draw_sw_up_request();
			break;
		case 3 :
			delete_firmware_info();
			break;
		}
		return false;
	}

	private void delete_firmware_info()
	{
			StationFirmwareFS.delete_db(mContext);
			StationFirmwareFS.deleteAllFile(mContext);
			// Cancelling needs a PendingIntent that matches the scheduled one, with the same
			// action, explicit receiver component and request code 0. AlarmManager.cancel removes
			// alarms whose intent matches by Intent.filterEquals.
			Intent intent = new Intent("com.almero.app.apkmanager.APKManagerReceiver.autoupdate");
			intent.setClassName("com.almero.app.apkmanager",StationReceiver.class.getName());
			PendingIntent sender = PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_ONE_SHOT);
			AlarmManager am = (AlarmManager)mContext.getSystemService(ALARM_SERVICE);
			am.cancel(sender);
	}
	
	private void draw_sw_up_request()
	{
		AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
		// The dialog can't be dismissed by back or by touching outside it. "Yes" runs the plain
		// upgrade, "Yes(i)" also sets the filesystem-initialization flag, and "No" only closes it.
		alt_bld.setMessage("SW 업그레이드를  진행 하시겠습니까?")
				.setCancelable(
								false)
				.setPositiveButton("Yes",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int id) {
								request_cmd(SW_UP_REQUEST);
							}

						})
				.setNegativeButton("No",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int id) {
								dialog.cancel();
							}
						})
						.setNeutralButton("Yes(i)",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										request_cmd(SW_UP_INIT_REQUEST);
									}
								});
						;
		AlertDialog alert = alt_bld.create();
		alert.setTitle("확인");
		alert.show();
	}
	
	private boolean proc_debug(int childPosition) {
		switch(childPosition)
		{
		case 0 : /* 서버 로그 설정 및 해제. */
		{
			// These flags are static fields on protocolServiceManger. A change affects every later
			// connection in this process, is not persisted and is gone when the process ends.
			if(protocolServiceManger.bServerLogOn == true)
			{
				protocolServiceManger.bServerLogOn = false;
				draw_dialog_response("알림 " ,"디버기 기능이  해제 되었습니다.  프로세스 종료 전까지 값은 유지 됩니다.");
			}
			else
			{
				protocolServiceManger.bServerLogOn = true;
				draw_dialog_response("알림 " ,"디버기 기능이  설정 되었습니다. 프로세스 종료 전까지 값은 유지 됩니다.");
			}
			break;
		}
		case 1 : /* 단말 로그 출력 설정. */
		{
			// Debug and trace output are always switched together, decided by the debug flag
			// alone.
			if(DebugPrint.getDebug() == true )
			{
				DebugPrint.setDebug(false);
				DebugPrint.setTrace(false);
				draw_dialog_response("알림 " ,"Trace 기능 해제 됨. 프로세스 종료 전까지 값은 유지 됩니다.");
			}
			else
			{
				DebugPrint.setDebug(true);
				DebugPrint.setTrace(true);
				
				draw_dialog_response("알림 " ,"Trace 기능 설정 됨. 프로세스 종료 전까지 값은 유지 됩니다.");
			}
			break;
		}
		case 2 : { request_cmd(DEBGU_FS_BACKUP);break;}
		case 3 : { request_cmd(DEBGU_FS_DELETE);break;}
		
		case 4 : /* 접속 서버 설정. */
		{
			// bConServerToTest selects which server later protocolServiceManger connections reach.
			if(protocolServiceManger.bConServerToTest == true)
			{
				protocolServiceManger.bConServerToTest = false;
				draw_dialog_response("알림 " ,"상용 서버로 설정 되었습니다. 프로세스 종료 전까지 값은 유지 됩니다.");
			}
			else
			{
				protocolServiceManger.bConServerToTest = true;
				draw_dialog_response("알림 " ,"테스트 서버로  설정 되었습니다. 프로세스 종료 전까지 값은 유지 됩니다.");
			}
			break;
		}
		case 5 : { request_cmd(DEBUG_DN_SPEED);break;}
		}
		return false;
	}
	
	private boolean proc_auto_upgrade(int childPosition) {
		switch(childPosition)
		{
		// All four rows go through the background task. STOP has no case in reponse_cmd, so only
		// the spinner shows and then closes.
		case 0 : { request_cmd(AUTO_UPGRADE_ONETIME); break; } // 1회 시험.
		case 1 : { request_cmd(AUTO_UPGRADE_ALL); break; } // SW up 시험 시작.
		case 2 : { request_cmd(AUTO_UPGRADE_STOP); break; } // SW up 시험 중지.
		case 3 : { request_cmd(AUTO_UPGRADE_RESULT_VIEW); break; } // 결과 출력.
		}
		return false;
	}
	
	private boolean proc_pps_switch(int childPosition) {
		switch(childPosition)
		{
		case 0 : 
		{
			request_cmd(PPS_SWITCH_COPY);
			break;
		}
		case 1 : 
		{
			request_cmd(PPS_SWITCH_DEL);
			break;
		}
		}
		return false;
	}
	
	private boolean proc_security_test(int childPosition) {
		switch(childPosition)
		{
		case 0 : 
		{
			LayoutInflater factory = LayoutInflater.from(getApplicationContext());
		    final View pkg_install_setEditText = factory.inflate(R.layout.alertdialog_edittext, null);
		    final EditText editText = (EditText) pkg_install_setEditText.findViewById(R.id.alert_edittext);

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.str_input_seed_str);
			builder.setView(pkg_install_setEditText);
			builder.setNegativeButton(R.string.str_ask_no, new DialogInterface.OnClickListener()
			{
						public void onClick(DialogInterface dialog, int which )
						{
							dialog.dismiss();
						}
			});
			builder.setPositiveButton(R.string.str_ask_yes, new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int which ) 
				{
					// Empty text gives a toast and starts no command. Otherwise the text is stored
					// in mAlertDialogText before request_cmd, so the background key step can read
					// it.
					mAlertDialogText = editText.getText().toString();
					if( (mAlertDialogText == null) || (mAlertDialogText.length() == 0))
					{
						Toast.makeText(getApplicationContext(), R.string.str_need_seed_str, Toast.LENGTH_SHORT).show();
						dialog.dismiss();
					}
					else
					{
						request_cmd(MAKE_KEY_DER);
					}
				}
			});
			mAlertDialog = builder.create();

			mAlertDialog.show();
			break;
		}
		}
		return false;
	}
	
	/**
	 * Runs one command off the UI thread and reads and writes the owning activity's fields
	 * directly. request_cmd creates a new instance each time because an AsyncTask executes only
	 * once.
	 */
	private class MenuPrivCheckTask extends AsyncTask<String, Void, String> 
	{
       private StationVerifyActivity mActivity;

       public MenuPrivCheckTask(StationVerifyActivity activity) 
       {
           mActivity = activity;
       }

       @Override
       protected void onPreExecute() 
       {
       }

      @Override
       protected String doInBackground(String... params) 
      {
    	// The network-use setting is read once and passed to each server connection opened below.
    	int net_use = StationConfig.GetNetUse(mContext);
    	switch(mActivity.mRequestCmd)
    	{
    	case STATION_MENU_PRIV_CHECK :
    		// Starts as denied: only a true answer from the server opens the menu, and any caught
    		// exception leaves -1.
    		mActivity.mReqestResult = -1;
    		try
    		{
    			protocolServiceManger sm = new protocolServiceManger(mContext,net_use);
				boolean is_enable = sm.getHiddenMenuEnable();
				if( is_enable == true)
				{
					mActivity.mReqestResult = 0;
				}
    		} 
    		catch (protocolException | ParserConfigurationException| SAXException | IOException e) {}
    		break;
    	case STATION_IS_REG_MD5 :
    		try
    		{
    			protocolServiceManger sm = new protocolServiceManger(mContext,net_use);
    			mActivity.mReqestResult = sm.getCheckmd5Validation(3);
    		} 
    		catch (protocolException | ParserConfigurationException| SAXException | IOException e) {}
    		break;
    	case STATION_REG_MD5 : 
    		try
    		{
    			protocolServiceManger sm = new protocolServiceManger(mContext,net_use);
    			// Argument 3 checks for an existing registration. A 14 means one is already
    			// present and is turned into 15, so the already-registered warning is shown.
    			// Otherwise the system md5 is computed and registered with argument 1, and a
    			// failed md5 step gives -1.
    			mActivity.mReqestResult = sm.getCheckmd5Validation(3);
    			if( mActivity.mReqestResult != 14 )
    			{
					ProtocolType protocol =
									StationProtocolControl.do_system_md5(mContext);
					if (protocol.result == 0) 
					{
						mActivity.mReqestResult = sm.getCheckmd5Validation(1);
					} 
					else
					{
						mActivity.mReqestResult = -1;
					}
    			}
    			else
    			{
    				mActivity.mReqestResult = 15;
    			}
    		} 
    		catch(SocketTimeoutException e)
    		{
    			
    		}
    		catch (protocolException e) {}
    		 catch (ParserConfigurationException| SAXException | IOException e) {}
    		break;
    	case STATION_VERIFY_MD5 : 
    	// AUTO_UPGRADE_ONETIME shares the verification path. Comparing needs a registered base
    	// version (14 from argument 3); the md5 is then computed and compared with argument 2.
    	// Without a base version the result is 16.
    	case AUTO_UPGRADE_ONETIME :
    		try
    		{
    			protocolServiceManger sm = new protocolServiceManger(mContext,net_use);
    			mActivity.mReqestResult = sm.getCheckmd5Validation(3);
    			if( mActivity.mReqestResult == 14 )
    			{
    				// Preset to -1 so that an exception from the md5 or compare step does not
    				// leave the earlier 14 behind and report a false match.
    				mActivity.mReqestResult = -1;
    				DebugPrint.Trace();
					ProtocolType protocol =
									StationProtocolControl.do_system_md5(mContext);
					DebugPrint.Trace();
					if (protocol.result == 0) 
					{
						mActivity.mReqestResult = sm.getCheckmd5Validation(2);
					} 
					else
					{
						mActivity.mReqestResult = -1;
					}
    			}
    			else
    			{
    				mActivity.mReqestResult = 16;
    			}
    		} 
    		catch (protocolException e) {}
    		 catch (ParserConfigurationException| SAXException | IOException e) {}
    		break;
    	case TERMINAL_VER :
    		mActivity.mParmString = "모델 : "+Build.MODEL+"\n Ver: "+StationProtocolControl.getFirmwareVersionName(mContext) + "\n SN : "+StationProtocolControl.getBSN(mContext);
    		break;
    	case PAM_VER :
    		mActivity.mParmString = "PAM Ver: "+StationProtocolControl.getPamVer(mContext);
    		break;
    	case SW_UP_INIT_REQUEST :
    		    // No break here: after setting the initialization flag, execution continues into
    		    // the SW_UP_REQUEST steps.
    		    StationProtocolControl.pam_proc(mContext, "SET_EFS_INIT:1");
    	case SW_UP_REQUEST :
    		String updatesrc = "/data/media/0/image/update.zip";
    		String updatedst = "/data/data/com.almero.app.apkmanager/files/update.zip";
    		// Creates the destination directory first; if that fails, nothing is moved.
    		boolean mkdir_ret = APKZipUtils.PathToMakeDir(updatedst);
    		if(mkdir_ret == false)
    		{
    			mReqestResult = -1;
    		}
    		else
    		{
    			File src = new File(updatesrc);
    			File dst = new File(updatedst);
    			// renameTo moves the file rather than copying it, and returns false when the move
    			// fails, for example when the source file is missing.
    			if( src.renameTo(dst) == false)
    			{
    				mReqestResult = -1;
    			}
    			else
    			{
    				mReqestResult = 0;
    				// Clears the stored firmware version name, then requests the image update and
    				// reboots into recovery.
    				StationConfig.SetFirmwareVerName(mContext, null);
    		    	StationProtocolControl.requestImageUpdate(mContext);
                    PowerManager power = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
                    power.reboot("recovery");
                    // If the reboot call returns, the task waits seven seconds, then asks the
                    // local shell service to reboot as a second attempt.
                    try {
						Thread.sleep(7000);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
                	protocolServiceManger pm = null;
					try {
						pm = new protocolServiceManger(mContext, true);
					} catch (protocolException | ParserConfigurationException | SAXException | IOException e) {
					}
                	if( pm != null)
                	{
                		try {
							pm.protocolServiceToLocalShell("EXEC:reboot\0");
						} catch (NumberFormatException | UnknownHostException e) {
						} catch (IOException e) {
						}
                	}
    			}
    		}
    		break;
    	case DEBGU_FS_BACKUP :
    	{
    		StationProtocolControl.backupALLPkg();
    		break;
    	}
    	case DEBGU_FS_DELETE:
    	{
    		// The whole debug directory is removed recursively. A failure is ignored, and
    		// completion is reported either way.
    		String prefix_dest_dir = "/storage/sdcard0/VEGA Station/debug";
    		File file = new File(prefix_dest_dir);
			try {
				APKFileUtils.forceDelete(file);
			} catch (IOException e) {
			}
    		break;
    	}
    	case AUTO_UPGRADE_ALL:
    	{
    		// The command code itself (11 here, 12 for stop) is stored as the auto-upgrade mode.
    		StationConfig.setAutoUpgradeValue( mContext , mActivity.mRequestCmd);
    		StationProtocolControl.pam_proc(mContext, "SET_SW_AUTO_TEST:1");
    		StationUIControl.SetStateNotification(mContext, StationUIControl.STATE_NOTI_SW_AUTO_TEST, 0);
    		break;
    	}
    	case AUTO_UPGRADE_RESULT_VIEW :
    		
    		break;
    	case DEBUG_DN_SPEED :
    		debug_dn_speed();
    		break;
    	case FUNTION_TEST :
    		func_test();
    		break;
    	case AUTO_UPGRADE_STOP:
    	{
    		StationConfig.setAutoUpgradeValue( mContext , mActivity.mRequestCmd);
    		StationProtocolControl.pam_proc(mContext, "SET_SW_AUTO_TEST:0");
    		StationProtocolControl.pam_proc(mContext, "SET_EFS_INIT:0");
    		StationUIControl.DelStateNotification(mContext, StationUIControl.STATE_NOTI_SW_AUTO_TEST);
    		break;
    	}
    	case PPS_SWITCH_COPY:
    		pps_switch_copy();
    		break;
    	case PPS_SWITCH_DEL:
    		pps_switch_del();
    		break;
    	case MAKE_KEY_DER:
    		make_key_der();
    		break;
    	}
          return null;
      }

      private void pps_switch_copy() {
    	  protocolServiceManger pm = null;
    	  try {
  			pm = new protocolServiceManger(mContext, true);
  		} catch (protocolException | ParserConfigurationException | SAXException
  				| IOException e) {
  		}
    	if( pm != null)
    	{
    		// Copies pub.der to enable_pps.sec in the app files directory. An existing target is
    		// deleted first so the cat writes a fresh file. This runs only when a local shell
    		// connection can be opened, and copyUsingCat opens its own connection.
    		String mDataPath = mContext.getFilesDir().getPath();
    		String srcPath = mDataPath+"/"+"pub"+".der";
    		String desPath = mDataPath+"/"+"enable_pps"+".sec";
    		File enable_pps_file = new File(desPath);
    		if(enable_pps_file.exists() == true)
    		{
    			enable_pps_file.delete();
    		}
    		copyUsingCat(srcPath, desPath);
    	}
	}
      
      private void pps_switch_del() {
    		// Deleting enable_pps.sec is the whole operation; an absent file leaves nothing to do.
    		String mDataPath = mContext.getFilesDir().getPath();
    		String desPath = mDataPath+"/"+"enable_pps"+".sec";
    		File enable_pps_file = new File(desPath);
    		if(enable_pps_file.exists() == true)
    		{
    			enable_pps_file.delete();
    		}
	}
      
      private void make_key_der()
      {
    	  FileSecure.make_key_file(mAlertDialogText);
      }
      
      public void copyUsingCat(String src, String dest) {
    	  protocolServiceManger pm = null;
    	  // The paths are inserted into a shell redirect without quoting, so they must not contain
    	  // spaces or shell characters.
    	  String cmd = "cat " + src + " > " + dest;
    	  try {
  			pm = new protocolServiceManger(mContext, true);
  		} catch (protocolException | ParserConfigurationException | SAXException
  				| IOException e) {
  		}
    	if( pm != null)
    	{
    		try {
				// Framed with an "EXEC:" prefix and a trailing NUL, the same framing used for the
				// reboot request. Failures are ignored.
				pm.protocolServiceToLocalShell("EXEC:"+cmd+"\0");
			} catch (NumberFormatException | UnknownHostException e) {
			} catch (IOException e) {
			}
    	}
      }
      private void debug_dn_speed()
      {
    	  long start_time;
    	  long end_time;
    	  long dn_time_sec;
    	  long currentbyte = 0;
    	  protocolPkgInfo pinfo;
    	  // Names only the firmware package and resumes from offset 0, so the whole package is
    	  // streamed.
    	  pinfo = new protocolPkgInfo(StationEnv.getFirmwarePkgName(), null, null, null, null);
    	  start_time = System.currentTimeMillis();
    	  // This 40 KiB buffer is reused for both phases; the write phase writes whatever bytes
    	  // the last read left in it.
    	  byte []ReadByteBuffer = new byte[40*1024];
    	  protocolServiceManger sm = null;
       try
       {
        	sm = new protocolServiceManger(mContext,1);
        	sm.getApkDownResume(pinfo,0);
        	int ReadByteSize = -1;
           for(;;)
           {
				// Reading continues until the stream returns zero or less.
				ReadByteSize = sm.readByteStream(ReadByteBuffer,ReadByteBuffer.length);
				currentbyte  += ReadByteSize;
				if( ReadByteSize <= 0) break;
            }
            sm.ServiceDisConnect();
			end_time = System.currentTimeMillis();
			dn_time_sec = (end_time - start_time) / 1000;
			// A run shorter than one second is counted as one second.
			mReqestOut1 = (currentbyte) / Math.max(dn_time_sec, 1);
		} 
		catch (Exception e) 
		{
			// On any failure the connection is closed and mReqestOut1 keeps its earlier value, but
			// the write test still runs.
			if( sm != null)
			{
				try {
					sm.ServiceDisConnect();
				} catch (Exception e2) {
				}
			}
		}
		start_time = System.currentTimeMillis();
        APKFileControl apkfile = new APKFileControl();
        // Any existing firmware package file is deleted, so the test starts from an empty file; it
        // is deleted again at the end.
        apkfile.open_apk(APKFileControl.getFirmwarePkgFileName());
        if(apkfile.is_exist() == true )
  	  	{
        	apkfile.delete_apk();
  	  	}
        currentbyte = 0;
        for(;;)
        {
        	try {
				apkfile.write_apk(ReadByteBuffer, 0, ReadByteBuffer.length);
			} catch (IOException e) 
			{
				e.printStackTrace();
				break;
			}
        	currentbyte+= ReadByteBuffer.length;
        	// Stops after the first write that pushes the total past 200 MiB (209,715,200 bytes).
        	// 5,120 writes of 40,960 bytes reach exactly that without passing it, so 5,121 writes
        	// totalling 209,756,160 bytes are made. An IOException ends the run early, counting
        	// only completed writes.
        	if( currentbyte > 200*1024*1024) break;
        }
        apkfile.close_apk();
      	end_time = System.currentTimeMillis();
		// Elapsed time is in whole, truncated seconds. For example, 209,756,160 bytes written in
		// 3.9 s count as 3 s, giving 69,918,720 bytes per second.
		dn_time_sec = (end_time - start_time) / 1000;
		// a run shorter than one second would otherwise divide by zero
		if( dn_time_sec > 0)
		{
			mReqestOut2 = (currentbyte) / dn_time_sec;
		}
        if(apkfile.is_exist() == true )
	  	{
      	apkfile.delete_apk();
	  	}
      }

	private boolean func_test()
	{
		return false;
	}

		@Override
		protected void onPostExecute(String result) 
		{	
			// Runs on the UI thread, where reponse_cmd reads the fields the task wrote and clears
			// the command state.
			mActivity.reponse_cmd();
            
	    }

	    @Override
	    protected void onCancelled() {

	    }
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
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
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

}
