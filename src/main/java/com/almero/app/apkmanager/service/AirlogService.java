/*
 * Decides under a static lock whether to build and upload an air log, then re-arms a one-shot
 * wake-up alarm for the next run. A run first refreshes the cached free-memory figure and may turn
 * on delete-after-send. It stops early when free data is below the threshold. It then normalises
 * the stored feature interval and sends a count log once per firmware version. Unless something
 * was sent in the last 30 seconds, it builds and sends the log, records the send time and cleans
 * up before scheduling the next alarm. An interval of 0 cancels the alarm instead.
 */
package com.almero.app.apkmanager.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.almero.app.apkmanager.ApkManager;
import com.almero.app.apkmanager.StationConfig;
import com.almero.app.apkmanager.StationProtocolControl;
import com.almero.app.apkmanager.file.APKFileControl;
import com.almero.app.apkmanager.util.stationAirLogUtil;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class AirlogService extends WakefulIntentService {
    private Context mContext;
    /**
     * Static, so every instance of this service shares it and only one run can execute at a time.
     */
    private static final Lock lock = new ReentrantLock();
    private stationAirLogUtil mAirLogUtil = null;
    /**
     * Default interval in milliseconds (3600000 ms = one hour), stored as the feature value when
     * AS1 marks a "dev" device.
     */
    public static final long AIRLOG_TIME = 3600000;
    public static final String LOG_PATH = "/storage/sdcard0/airlog/airlog.zip";
    public static final String ZIP_LOG_PATH = "/storage/sdcard0/airlog";
    /**
     * 1024 * 1024 * 1024 = 1073741824, which still fits in an int and is compared with
     * APKFileControl.mDataAvail.
     */
    private final int MEM_THRESHOLD = 1024 * 1024 * 1024;
    /**
     * Recomputed on every run from the feature value, so its initial true only matters if no
     * branch below assigns it.
     */
    private boolean bSendCountLog = true;

    public AirlogService() {
        super("AirlogService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = this;
        mAirLogUtil = new stationAirLogUtil(mContext);
    }

    @Override
    void doWakefulWork(Intent intent) {
        lock.lock();
           try {
               // Refreshes the shared figure only when it is zero or negative, so the threshold
               // check below compares against a real value.
               if( APKFileControl.mDataAvail <= 0 )
                   APKFileControl.updateMemoryStatus();
               
            String bsn_str = StationProtocolControl.getBSN(mContext);
            // A BSN longer than four characters turns on deletion after a successful send; nothing
            // in this class turns it back off.
            if (bsn_str != null && bsn_str.length() > 4) {
                StationConfig.SetAirlogDelete(mContext, true);
            }

            // An early return here skips the alarm setup below, so no new alarm is armed by this
            // run.
            if (APKFileControl.mDataAvail < MEM_THRESHOLD) {
                return;
            }

        	   // A positive value is the alarm interval in ms, 0 means disabled, and a negative
        	   // value is reset below.
        	   long as_get_time = StationConfig.GetAirLogFeature(mContext);
        	   if(as_get_time > 0) {
        		 	bSendCountLog = true;
        	   } else if(as_get_time == 0) {
        		 	bSendCountLog = false;
        	   } else if(as_get_time < 0) {
        		   	bSendCountLog = false;	
        		
        		   	// The negative value is first stored as 0. For example, AS1 "dev01" gives
        		   	// substring "dev", which raises the interval to AIRLOG_TIME and enables the
        		   	// count log.
        		   	StationConfig.SetAirLogFeature(mContext, 0);
        		   	boolean bAutoduo = false;
        		   	String as1_str = StationProtocolControl.getAS1(mContext);
        		   	if (as1_str != null && as1_str.length() > 4) {
        	            String cas1_str = as1_str.substring(0, 3);
        	            if (cas1_str.equalsIgnoreCase("dev")) {
        	            	bAutoduo = true;
        	            }
        		   	}
       				if(bAutoduo) {
       				   	StationConfig.SetAirLogFeature(mContext, AIRLOG_TIME);
       				   	bSendCountLog = true;
       				}
        	   }
        	   
            // Count Log 몇개 만드는 Code
             boolean as21_feature = false;     
        	   if(bSendCountLog) {
        	     String Config_Version = StationConfig.GetAirLoggingVersion(mContext);
        	     String Current_Version = StationProtocolControl.getFirmwareVersionName(mContext);
        	     
        	     // With no firmware version the run ends here, again without re-arming the alarm.
        	     if(Current_Version == null)
                    return;
                    
        	     // The comparison trims both strings and ignores case, so "v1 " matches "V1". A
        	     // missing stored version also triggers code 779. On success the version is stored
        	     // so the count log is not resent until the firmware changes; on failure the
        	     // upload is skipped for this run.
        	     if(Config_Version == null|| !Config_Version.trim().equalsIgnoreCase(Current_Version.trim())) {
            	     if (mAirLogUtil.sendAirLog(779) == 0) {
            	    	 // 테스트만을 위함
            	    	 if ("eng".equals(Build.TYPE)) {
                             StationConfig.SetAirLoggingVersion(mContext, Current_Version);
            	    	 } else {
            	    		 StationConfig.SetAirLoggingVersion(mContext, Current_Version);
            	    	 }
            	     } else {
                         as21_feature = true;
            	     }
        	     }
        	   }
        	   
        	   long last_trans_time = StationConfig.GetAirLoggingTime(mContext);
        	   long now_time = System.currentTimeMillis();

        	   // For example, with the last send at 1000000 and now at 1020000, the gap of 20000
        	   // ms is under 30000, so the upload is skipped. A clock that went backwards also
        	   // gives a negative gap and skips.
        	   if( ( now_time - last_trans_time ) < 30 * 1000 ) {
        		   as21_feature = true;
        	   }
        	   
            // Air Log Update
        	   if(as21_feature == false) {  
        		   // Re-read because the negative-value handling above may have rewritten the
        		   // stored interval.
        		   as_get_time = StationConfig.GetAirLogFeature(mContext);
        		   
            	   if(as_get_time  > 0) {
                   	   ApkManager station = (ApkManager)getApplication();
                       boolean is_lock  = station.isReset;
                       
            	       // A result of 0 means a log was built. The send time is stored only if code
            	       // 777 succeeds, but the zip under ZIP_LOG_PATH is deleted either way.
            	       if (mAirLogUtil.getAirLog(is_lock) == 0) {
                         //로그 전송 : 성공이면 보냈다고 처리, 실패해도 다시 만들어서 전송 할 필요 없으므로 성공한 것으로 처리됨
                         if (mAirLogUtil.sendAirLog(777) == 0) {
                            //시간저장
                            now_time = System.currentTimeMillis();
                            StationConfig.SetAirLoggingTime(mContext, now_time);
                            
                            // After a successful send, logs are either deleted or only marked as
                            // sent, depending on the delete flag set earlier.
                            if( StationConfig.GetAirlogDelete(mContext) ) {
                                mAirLogUtil.Delete_SDcard_Log(); 
                            }else {
                                mAirLogUtil.markSentDir();
                            }
                            
                         }
                         mAirLogUtil.deleteZipFile(ZIP_LOG_PATH);
                        }else{
                            // Sending File NULL  ; Version Count
                            if( "eng".equals(Build.TYPE) ) {
                                // With nothing to send, eng builds record the time only if code
                                // 778 succeeds, while other builds record it directly, so the
                                // 30-second guard applies in both cases.
                                if (mAirLogUtil.sendAirLog(778) == 0) {
                                     now_time = System.currentTimeMillis();
                                     StationConfig.SetAirLoggingTime(mContext, now_time);
                                 }
                            }else{
                                now_time = System.currentTimeMillis();
                                StationConfig.SetAirLoggingTime(mContext, now_time);
                            }
                        }
                       
                        //알람 세팅
                        setAirLogAlarm(as_get_time);
                        
                        // The alarm is re-armed with the interval read above, whatever the upload
                        // outcome.
                        boolean is_real_lock  = station.isReset;
            	  }else if(as_get_time == 0){
                    // An interval of 0 cancels any pending alarm.
                    unRegisterAlarm();
                }else if(as_get_time < 0){
                   // A negative value here is reset to 0 with no alarm armed.
                   StationConfig.SetAirLogFeature(mContext, 0); 
            	    }
           	  }
        	   
           }catch(Exception e) {
               Log.e("AirlogService", "air log work failed", e);
               try {
                   // After any failure the next run is still scheduled from the current stored
                   // interval; setAirLogAlarm ignores values of 0 or below.
                   setAirLogAlarm(StationConfig.GetAirLogFeature(mContext));
               } catch (Exception e2) {
                   Log.e("AirlogService", "air log alarm setting failed", e2);
               }
           } finally {
               lock.unlock();
           }
    }

    /**
     * Arms a one-shot RTC_WAKEUP alarm `time` ms from now that broadcasts ACTION_AIRLOG_ALARM to
     * StationReceiver, so 3600000 fires one hour later. Values of 0 or below do nothing.
     */
    private void setAirLogAlarm(long time) {
        if(time > 0) {
            AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
            
            // 알람 없음.
            if (am == null) {
                return;
            }
            
            long newTime = System.currentTimeMillis() + time;
    
            Intent newintent = new Intent("com.almero.app.apkmanager.action.ACTION_AIRLOG_ALARM");
            newintent.setClassName("com.almero.app.apkmanager", StationReceiver.class.getName());
            PendingIntent sender = PendingIntent.getBroadcast(this, 0, newintent, PendingIntent.FLAG_ONE_SHOT);
            am.set(AlarmManager.RTC_WAKEUP, newTime, sender);
        }
    }
    
    /**
     * Builds the alarm action without a target class and reports whether getBroadcast returned a
     * PendingIntent for it.
     */
    private boolean isRegisterAlarm() {
        Intent intent = new Intent("com.almero.app.apkmanager.action.ACTION_AIRLOG_ALARM");

        AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);

        PendingIntent sender = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);
        if( sender != null) {
            return true;
        }
       
        return false;
    }
    
    /**
     * Rebuilds the same action, component and request code 0 used in setAirLogAlarm, because
     * AlarmManager.cancel only matches a PendingIntent whose intent is equal to the armed one.
     */
    private void unRegisterAlarm() {
    	Intent newintent = new Intent("com.almero.app.apkmanager.action.ACTION_AIRLOG_ALARM");
    	newintent.setClassName("com.almero.app.apkmanager", StationReceiver.class.getName()); 
    	AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE); 
    	PendingIntent sender = PendingIntent.getBroadcast(mContext, 0, newintent, PendingIntent.FLAG_ONE_SHOT); 
    	am.cancel(sender);
    }
    
}
