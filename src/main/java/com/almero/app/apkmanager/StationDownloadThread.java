/*
 * Runs one package download on its own thread. It reads the item's DB row, applies the
 * mobile-network size limit, and opens or resumes a local file. It then asks a
 * protocolServiceManger for the bytes from the current file length onward and loops over 512 KiB
 * reads, appending each chunk and recording progress in the DB. The loop ends on completion, a
 * stop flag, a state change or an error, and the final status decides whether the row gets its
 * error or completion state. For firmware, it also updates notifications and can schedule a
 * next-boot upgrade.
 */
package com.almero.app.apkmanager;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.almero.app.apkmanager.database.DBControl;
import com.almero.app.apkmanager.database.DBInfo;
import com.almero.app.apkmanager.file.APKFileControl;
import com.almero.app.apkmanager.file.APKFileUtils;
import com.almero.app.apkmanager.net.EasyUp;
import com.almero.app.apkmanager.net.WIFIControl;
import com.almero.app.apkmanager.protocol.protocolException;
import com.almero.app.apkmanager.protocol.protocolServiceManger;
import com.almero.app.apkmanager.protocol.protocolTag;
import com.almero.app.apkmanager.service.StationService;

import java.io.File;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class StationDownloadThread extends Thread {
	
	protected static final String TAG = "APKDownloadThread";
	/**
	 * Set by userstop() from another thread and read by the download loop; volatile makes the
	 * write visible without locking. It is only checked before each read, so a blocking read
	 * delays the stop.
	 */
	private volatile boolean mStopped = false;
	/**
	 * True from the start of run() until after its closing broadcast, so isRunning() covers both
	 * notifications.
	 */
	private volatile boolean mRunning = false;

	/**
	 * 524288 = 512 * 1024 bytes per read; the buffer is allocated once per download.
	 */
	private final int NET_READ_BUF_SIZE = 524288;
	/**
	 * 10485760 = 10 * 1024 * 1024 bytes kept free on top of the download size in the space checks
	 * below.
	 */
	private final int LIMIT_FREE_OPERATION_SPACE = 10485760;
	
	private Context mContext;
	
	StationDownloadInfo mDnInfo;
	
	/**
	 * The thread name reads down_info.mProtocolInfo, so both must be non-null here.
	 */
	public StationDownloadThread(Context con, StationDownloadInfo down_info) {
		super("STATION_DOWN::" + down_info.mProtocolInfo.packageName);
		mContext = con;
		mDnInfo = down_info;
	}

	void userstop() {
		mStopped = true;
	}

	boolean isRunning() {
		return mRunning;
	}

	/**
	 * Every early return in DownloadFromSKY still reaches the second broadcast, so listeners
	 * always see a before and after notification unless an unchecked exception escapes.
	 */
	public void run() {
		mRunning = true;
		notifyThroughIntent();

		DownloadFromSKY();

		notifyThroughIntent();
		mRunning = false;
	}

	private void DownloadFromSKY() {

		// The loop's stop-flag and state-change exits leave this value unchanged, so those exits
		// are classified the same way as an empty read.
		int finalStatus = 491;

		long receive_size = 0;
		long total_size;
		APKFileControl apkfile;
		boolean db_ret;
		
		apkfile = new APKFileControl();
		
		// A missing row or package name ends the download silently, without touching the file or
		// the DB.
		DBInfo info= DBControl.queryItem(mContext, mDnInfo.mProtocolInfo.sapkid);
		
		if(info == null){
			return;
		}else if(info.packageName == null){
			return;
		}
		else{
			//모바일 네트워크로 연결된 경우 제한 크기를 넘는 항목은 다운받지 않는다.
			if(EasyUp.is_connect(mContext)){
				// The size limit only applies when a connection exists but is not Wi-Fi; firmware
				// packages use their own limit, and pkgSize above it returns without any DB
				// change.
				if(WIFIControl.IsConnect(mContext)){
					
				}
				else{
					long LimitSize = 0;
					if(info.packageName.contains(StationConfig.STATION_FIRMWARE_PACKAGE)){
						LimitSize = StationConfig.getFirmwareUpdateLimitSize(mContext);
					}
					else{
						LimitSize = StationConfig.getUpdateLimitSize(mContext);
					}

					if(info.pkgSize > LimitSize){
						return;
					}
				}
				
			}
			
		}
		
		int db_err_state;
	 	int db_dl_complete_state;
	 	
	 	// Only rows in state 101 or 201 proceed, and each maps to its own error and completion
	 	// state, e.g. 201 gives error 202 and completion 204.
	 	if(info.state == 101){
	 		db_err_state = 102;
	 		db_dl_complete_state = 110;
	 	}
	 	else if(info.state == 201){
	 		db_err_state = 202;
	 		db_dl_complete_state = 204;
	 	}
	 	else{
	 		return;
	 	}
		
		// A stored path resumes that file; otherwise the name is prefixed by item kind, so update
		// and data files never share a name with a new install.
		if(mDnInfo.mProtocolInfo.sOurceDir != null){ //중지된 항목인 경우 다운받을 기존 파일 찾음
			apkfile.open_apk(mDnInfo.mProtocolInfo.sOurceDir);
		}
		else{
			if(info.packageName.contains("com.almero.firmware.dat")){
				apkfile.set_path(1);
				apkfile.open_apk("data_" + mDnInfo.mProtocolInfo.packageName);
			}
			else{
				//설치여부에 따라서 업데이트 경로, 신규설치 경로를 달리한다.
				if(DBControl.isUpdate(info.state)){
					apkfile.set_path(0);
					apkfile.open_apk("update_" + mDnInfo.mProtocolInfo.packageName);
				}else{
					apkfile.set_path(StationConfig.GetSavePath(mContext));
					apkfile.open_apk(mDnInfo.mProtocolInfo.packageName);
				}
			}
		}

		// Saving the path in the DB and in mDnInfo makes a later run take the resume branch above.
		db_ret = DBControl.updateItem(mContext, mDnInfo.mProtocolInfo.sapkid, "_savepath",apkfile.get_path());
		mDnInfo.mProtocolInfo.sOurceDir = apkfile.get_path();

		// With a known size, an equal-length file is marked complete without any network use, and
		// a longer file deletes both row and file. A shorter file falls through with receive_size
		// as the resume offset, e.g. pkgSize 1000 with 400 bytes on disk resumes at 400.
		if(info.pkgSize != 0) {
			total_size = info.pkgSize;
			if(apkfile.is_exist()) {
				if((receive_size = apkfile.get_size()) == total_size){
					// 다운받은 파일이 존재하고 사이즈가 같은 경우에는 다운로드 완료로 넘어간다.
					db_ret = DBControl.updateItem(mContext, mDnInfo.mProtocolInfo.sapkid, "_currentbyte", total_size);
					db_ret = DBControl.updateItem(mContext, mDnInfo.mProtocolInfo.sapkid, "_state", db_dl_complete_state);
					
					apkfile.close_apk();
					if(!db_ret){
						delfileException(mDnInfo.mProtocolInfo.sOurceDir);
					}
					return;
				}else if(receive_size > total_size){
					//다운받은 파일이 존재하지만 크기가 원본보다 더 큰경우 기존것을 삭제한다.
					DBControl.deleteItem(mContext, mDnInfo.mProtocolInfo.sapkid);
					apkfile.delete_apk();
					apkfile.close_apk();
					return;
				}
			}
		}else {
			// With an unknown size, a leftover file cannot be validated, so the row goes to its
			// error state and the file is deleted; with no file the download starts at 0.
			if(apkfile.is_exist())
			{								
				db_ret = DBControl.updateItem(mContext, mDnInfo.mProtocolInfo.sapkid, "_state", db_err_state);
				apkfile.close_apk();
				delfileException(mDnInfo.mProtocolInfo.sOurceDir);
				return;
			}
		}
		
		protocolServiceManger sm = null;
		
		try{
			String url ="https://update-server.example/apkmanager/Process/fota/vstation_50.php";
			
			// A carrier of SKT-KOR sends firmware to the port 8080 endpoint and marks other
			// packages is_rate; any other carrier sets is_rate only when is_all_billing is on.
			if(StationFeature.mCarrierInfo != null) {

				if(StationFeature.mCarrierInfo.equalsIgnoreCase("SKT-KOR")) {
					if(info.packageName.contains(StationConfig.STATION_FIRMWARE_PACKAGE)){
						url = "https://update-server.example:8080/apkmanager/Process/fota/vstation_50.php";
					}
					else{
						url ="https://update-server.example/apkmanager/Process/fota/vstation_50.php";
						mDnInfo.mProtocolInfo.is_rate = true;
					}
				}
				else if(StationFeature.is_all_billing){
					mDnInfo.mProtocolInfo.is_rate = true;
				}

			}	
			
			sm= new protocolServiceManger(mContext, info.network, url);
			// The request resumes at receive_size; the length the service reports is then used for
			// the space checks and stored as _pkgsize.
			sm.getApkDownResume(mDnInfo.mProtocolInfo, receive_size);
			
			long dn_total_size = sm.getDnConetesLength();

			boolean bCannotWriteToDisk = false;
			String save_path_str;
			save_path_str = apkfile.get_path();
	
			APKFileControl.updateMemoryStatus();	
			// A /data path needs more than twice the length plus 10 MiB free. An sdcard0 or
			// sdcard1 path needs a card and more than the length plus 10 MiB. Any other path is
			// refused, with -102 or -402 broadcast as shown.
			if(save_path_str.startsWith("/data/")){
				//data파티션일경우 
				if(APKFileControl.mDataAvail <= (dn_total_size*2 + LIMIT_FREE_OPERATION_SPACE)){
					StationBroadCast.sendPkgBroadcast(mContext, info.packageName, -102);
					bCannotWriteToDisk = true;
				}
			}
			else if(save_path_str.contains("/sdcard0/") || save_path_str.contains("/sdcard1/")){
				if(!APKFileControl.is_sdcard()){
					StationBroadCast.sendPkgBroadcast(mContext, info.packageName, -102);
					bCannotWriteToDisk = true;
				}
				else if(APKFileControl.mSdAvail <= (LIMIT_FREE_OPERATION_SPACE+ dn_total_size)) {
					StationBroadCast.sendPkgBroadcast(mContext, info.packageName, -402);
					bCannotWriteToDisk = true;
				}

			}
			else{
				StationBroadCast.sendPkgBroadcast(mContext, info.packageName, -402);
				bCannotWriteToDisk = true;
			}

			if(bCannotWriteToDisk){
				//flash memory error
				apkfile.close_apk();
				sm.ServiceDisConnect();
				db_ret = DBControl.updateItem(mContext, mDnInfo.mProtocolInfo.sapkid, "_state", db_err_state);
				if(!db_ret){
					delfileException(mDnInfo.mProtocolInfo.sOurceDir);
				}		
				return;
			}

			DBControl.updateItem(mContext, mDnInfo.mProtocolInfo.sapkid, "_pkgsize", dn_total_size);
		}catch(SocketTimeoutException e){
			apkfile.close_apk();
			closeService(sm);
			StationBroadCast.sendPkgBroadcast(mContext, info.packageName, -201);
			db_ret = DBControl.updateItem(mContext, mDnInfo.mProtocolInfo.sapkid, "_state", db_err_state);
			if(!db_ret){
				delfileException(mDnInfo.mProtocolInfo.sOurceDir);
			}			
			return;
		}catch(protocolException e){
			apkfile.close_apk();
			closeService(sm);
			db_ret = DBControl.updateItem(mContext, mDnInfo.mProtocolInfo.sapkid, "_state", db_err_state);
			if(!db_ret){
				delfileException(mDnInfo.mProtocolInfo.sOurceDir);
			}			
			return;
		}catch(IOException e){
			//Unknown Host Exception가 발생한 경우
			apkfile.close_apk();
			closeService(sm);
			db_ret = DBControl.updateItem(mContext, mDnInfo.mProtocolInfo.sapkid, "_state", db_err_state);
			if(!db_ret){
				delfileException(mDnInfo.mProtocolInfo.sOurceDir);
			}			
			return;
		} catch (ParserConfigurationException e) {
			apkfile.close_apk();
			closeService(sm);
			db_ret = DBControl.updateItem(mContext, mDnInfo.mProtocolInfo.sapkid, "_state", db_err_state);
			if(!db_ret){
				delfileException(mDnInfo.mProtocolInfo.sOurceDir);
			}			
			return;
		} catch (SAXException e) {
			apkfile.close_apk();
			closeService(sm);
			db_ret = DBControl.updateItem(mContext, mDnInfo.mProtocolInfo.sapkid, "_state", db_err_state);
			if(!db_ret){
				delfileException(mDnInfo.mProtocolInfo.sOurceDir);
			}			
			return;
		}

		int readedSize;
		int state;

		byte[] ReadByteBuffer = new byte[NET_READ_BUF_SIZE];

		// Each pass checks the stop flag, the row's state and mDnInfo.status before reading.
		// Because info is re-queried at the end of each pass, a state change written elsewhere
		// ends the loop on the next pass.
		for(;;) {

			//멈춤 신호 수신하면 상태값를 유지하고 빠져나간다.
			if(mStopped){
				break;
			}
			
			state = info.state;
			if(!(state==101 || state==201)){
				break;
			}
			
			if(mDnInfo.status == 490){
				finalStatus = 490;
				break;
			}
			
			try {
				//1. 파일 받기
				readedSize = sm.readByteStream(ReadByteBuffer, NET_READ_BUF_SIZE);
				// A zero or negative read means the stream ended without the service reporting
				// completion.
				if(readedSize <= 0){
					finalStatus = 491;
					break;
				}
			}catch(protocolException e){
				finalStatus = 495;
				break;
			}catch(SocketTimeoutException e){
				finalStatus = 495;
				break;
			}catch (IOException e) {
				if(!EasyUp.is_connect(mContext))
					StationBroadCast.sendPkgBroadcast(mContext, info.packageName, -201);
				
				finalStatus = 491;
				break;
			}

			try {
				// Progress is stored from the real file length after each write, so an interrupted
				// run resumes from what is actually on disk.
				apkfile.write_apk(ReadByteBuffer, 0, readedSize);
				//파일 write까지 성공하면 db에 추가하여 둔다.
				long dn_file_size=apkfile.get_size();
				DBControl.updateItem(mContext, mDnInfo.mProtocolInfo.sapkid, "_currentbyte", dn_file_size);
			}catch(IOException e){
				if(EasyUp.is_connect(mContext) && !StationEnv.is3Gallow(StationConfig.GetNetUse(mContext)) )
					StationBroadCast.sendPkgBroadcast(mContext, info.packageName, -201);

				finalStatus = 492;
				break; 
			}

			// Once the service reports 200 for this package, a completion response is sent. If
			// sending it fails, the status drops to 495 even though all bytes were written.
			if(sm.getProtocolServiceState(mDnInfo.mProtocolInfo.packageName) == 200){
				finalStatus =200;
				try {
					sm.sendResponseToServer(protocolTag.RES_TO_SERVER_DN_COMPLETE[1],mDnInfo.mProtocolInfo);
					sm.ServiceDisConnect();
				} catch (protocolException e) {
					finalStatus = 495;
				} catch (IOException e) {
					finalStatus = 495;
				} catch (ParserConfigurationException e) {
					finalStatus = 495;
				} catch (SAXException e) {
					finalStatus = 495;
				}
				break;
			}

			info= DBControl.queryItem(mContext, mDnInfo.mProtocolInfo.sapkid);
			
			// A deleted row ends the loop, and below it counts as a user stop, so no error state
			// is written.
			if(info == null){
				finalStatus = 491;
				break;
			}
		}

		//사용자가 정지를 눌렀으면 에러 상태를 표시하지 않는다.
		boolean is_user_stop = false;
		// A user stop is recognised by a missing row or state 103, not by mStopped.
		if(info == null){
			is_user_stop = true;
		}
		else if( info.state == 103){
			is_user_stop = true;
		}
	
		// This runs on every loop exit, so the file and service are released before any state is
		// written.
		apkfile.close_apk();
		
		closeService(sm);
		
		// A 495 status broadcasts -201 only when the row still exists, since the package name
		// comes from it.
		if(finalStatus == 495 && info != null){
			StationBroadCast.sendPkgBroadcast(mContext, info.packageName, -201);
		}
		
		//에러 타입일때 DB에 에러 상태를 기록한다.
		if(StationDownloadInfo.isStatusError(finalStatus)){
			// Firmware stop notifications get 0 for a real error and 1 for a user stop.
			if(!is_user_stop){
				db_ret = DBControl.updateItem(mContext, mDnInfo.mProtocolInfo.sapkid, "_state", db_err_state);
				if(!db_ret){
					delfileException(mDnInfo.mProtocolInfo.sOurceDir);
				}
				
				if(mDnInfo.mProtocolInfo.packageName.contains(StationEnv.getFirmwarePkgName())){
					StationUIControl.SetStateNotification(mContext, StationUIControl.STATE_NOTI_SW_STOP_ID,0);
				}
			}
			else{
				if(mDnInfo.mProtocolInfo.packageName.contains(StationEnv.getFirmwarePkgName())){
					StationUIControl.SetStateNotification(mContext, StationUIControl.STATE_NOTI_SW_STOP_ID,1);
				}
			}
		}
		//정상적으로 다운로드 완료된 상태
		else if(StationDownloadInfo.isStatusSuccess(finalStatus)){
			
			// 정상적으로 다운로드가 완료가 되었고 중지 요청등에 의해서 작업이 중단되지 않았을 경우 
			if(!is_user_stop){
				// The completion state is written before the row is re-read, so the 110 check
				// below only matches firmware that started in state 101.
				DBControl.updateItem(mContext, mDnInfo.mProtocolInfo.sapkid, "_state", db_dl_complete_state);

				if(mDnInfo.mProtocolInfo.packageName.contains(StationEnv.getFirmwarePkgName())){
					info= DBControl.queryItem(mContext, mDnInfo.mProtocolInfo.sapkid);
					
					if(info != null){

						if(info.state == 110){
							
							ActivityManager am = (ActivityManager)mContext.getSystemService(Context.ACTIVITY_SERVICE);
							
							// Only the top task is checked, to see whether the firmware screen is
							// in front.
							List<ActivityManager.RunningTaskInfo> rt = am.getRunningTasks(1);
							String cn = (rt == null || rt.isEmpty()) ? null : rt.get(0).topActivity.getClassName();
							boolean istop = false;
							if("com.almero.app.apkmanager.activity.StationFirmwareActivity".equals(cn))
								istop = true;
							
							// A version code ending in "e" while that screen is not in front sets
							// state 211, switches to the next-boot notification and starts the
							// UPGRADE_NEXTBOOT service.
							if(info.versionCode != null && info.versionCode.endsWith("e") && !istop) {
								//emergency update
								StationProtocolControl.factoryProp_proc(mContext, "FACTORY_PROPERTY:SET vega.station.shutdown 2");
								DBControl.updateItem(mContext, info.id, "_state", 211 );
								StationUIControl.DelStateNotification(mContext,StationUIControl.STATE_NOTI_UPGRADE);
								StationUIControl.SetStateNotification(mContext,StationUIControl.STATE_NOTI_UPGRADE_NEXT_BOOT, 0);
								
								StationBroadCast.startPkgService(mContext, StationService.UPGRADE_NEXTBOOT, null, null, 0);
							}
							else{
								StationUIControl.SetStateNotification(mContext,StationUIControl.STATE_NOTI_UPGRADE, 1);
							}
							
							StationUIControl.DelStateNotification(mContext, StationUIControl.STATE_NOTI_SW_STOP_ID);
							
							// On smart-charger devices, the user-facing version and description
							// are also broadcast and logged.
							if(StationFeature.is_support_smart_charger)
							{
								StationBroadCast.skt_update_dn_complete(mContext,StationProtocolControl.getUserVersion(info.versionName), info.pkgDescription);
								
								Log.d("STATION_SCH", "Download Complete VER: " + StationProtocolControl.getUserVersion(info.versionName) + " DESC : "+ info.pkgDescription);
							}
						}
					}
				}
			}
		}

	}

	/**
	 * Listeners identify the item by the dbid and name extras.
	 */
	private void notifyThroughIntent() {
        Intent i = new Intent("com.almero.app.apkmanager.APKManagerReceiver.noti");
        i.putExtra("dbid", mDnInfo.mProtocolInfo.sapkid);
        i.putExtra("name", mDnInfo.mProtocolInfo.packageName);
        mContext.sendBroadcast(i);
	}
	
	/**
	 * Null-safe, and disconnects only when the service state is not -1. IOException is swallowed,
	 * so cleanup never throws it.
	 */
	private void closeService(protocolServiceManger sm){
		if(sm == null){
			return;
		}
		try {
			if(sm.getProtocolServiceState()!=-1){
				sm.ServiceDisConnect();
			}
		} catch (IOException e) {
		}
	}

	/**
	 * A null path does nothing, and delete failures are ignored, so a failed error-path cleanup
	 * never aborts the caller.
	 */
	private void delfileException(String path){
		File del_file = null;
		
		if(path != null){
			del_file = new File(path);
		}
		
	     if(del_file != null){
	    	 try {
	    		 APKFileUtils.forceDelete(del_file);
			} catch (IOException e) {

			}
	     }
	}
}
