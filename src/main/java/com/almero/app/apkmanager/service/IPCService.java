/*
 * Starts a local update-command server and answers its requests, but only when package info for
 * one fixed package is found and its pkgIsdelteable field is non-zero. Requests arrive as NDEF
 * messages whose first record holds text of the form "ua:<command>". doGet checks that form, runs
 * the command against the staged update image and StationConfig, and replies with a success
 * message whose payload getAckNdef builds as "ua:<code>". Malformed or unknown requests get the
 * error byte -62 instead. doPut ignores its input and always answers success with no payload.
 */
package com.almero.app.apkmanager.service;

import android.content.Context;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.util.Log;

import com.almero.app.apkmanager.StationConfig;
import com.almero.app.apkmanager.StationEnv;
import com.almero.app.apkmanager.StationProtocolControl;
import com.almero.app.apkmanager.StationUIControl;
import com.almero.app.apkmanager.file.APKFileControl;
import com.almero.app.apkmanager.file.APKFileUtils;
import com.almero.app.apkmanager.ipc.VegaFotaMessage;
import com.almero.app.apkmanager.ipc.VegaFotaServer;
import com.almero.app.apkmanager.sysmanager.UpdateSW;
import com.almero.app.apkmanager.sysmanager.UpdateSwInfo;
import com.almero.app.apkmanager.type.ProtocolType;

import java.io.File;
import java.io.IOException;

public class IPCService extends WakefulIntentService 
{
    private Context mContext ;

    public IPCService() 
    {
    	super( "IPCService" ) ;
    }
    
    @Override
    public void onCreate()
    {
        super.onCreate() ;
        mContext = this ;
    }
    
    @Override
    void doWakefulWork( Intent intent )
    {      
    	// A null pkg and a pkgIsdelteable of 0 both only log, and the server is not started.
    	ProtocolType sys_protocol = StationProtocolControl.getPkgInfoSys( mContext, "com.skt.skaf.OA00412131" ) ;
		if( sys_protocol.pkg == null )
		{
			Log.d( "WakefulIntentService", "Permission Error!!!") ;
		}
		else if( sys_protocol.pkg.pkgIsdelteable == 0 )
		{
			Log.d( "WakefulIntentService", "Permission Error!!!") ;
		}
		else
		{
		    // The server is given mCallback, so doPut and doGet below handle its requests.
		    VegaFotaServer ipc_fota_server = new VegaFotaServer( mCallback ) ;
	        ipc_fota_server.start() ;
		}
    }

    final VegaFotaServer.Callback mCallback = new VegaFotaServer.Callback()
    {
    	// Minimum reply room the caller must allow; any maxLength below 1024 is rejected.
    	private final static int GET_LENGTH = 1024;

        @Override
        public VegaFotaMessage doPut( NdefMessage ndf_msg )
        {
        	return VegaFotaMessage.getSuccessResponse( null ) ;
        }

        @Override
        public VegaFotaMessage doGet( int maxLength, NdefMessage ndf_msg )
        {
            byte[] b1 ;
        	// Only the first record is read; its payload is decoded with the platform default
        	// charset, then trimmed and split on ':'.
        	NdefRecord rec = ndf_msg.getRecords()[0] ;
        	b1 = rec.getPayload();
        	String b1str = new String(b1) ;
        	String[] ar = b1str.trim().split(":") ;
        	
        	// Exactly two parts are required: "ua:iplUpdate" gives ["ua","iplUpdate"], while
        	// "ua:a:b" gives three parts and is rejected.
        	if( ar.length != 2 )
        	{
        		return VegaFotaMessage.getMessage( (byte) -62 ) ; 
        	}
        	else
        	if( GET_LENGTH > maxLength )
        	{
        		return VegaFotaMessage.getMessage( (byte) -62 ) ; 
        	}
            else
            if( ar[0].equals( "ua" ) == false)
            {
        		return VegaFotaMessage.getMessage( (byte) -62 ) ; 
            }
        	else
        	if( ar[1].equals( "iplUpdate" ) == true )
        	{
        		// Ack "0" means no update was started; "1" means an image was already in place, or
        		// the new one was moved and the update requested.
        		APKFileControl.MakeInitDir() ;
        		File updatezip = new File( "/data/data/com.almero.app.apkmanager/files/update.zip" ) ;
        		File tmp_update = new File( "/sdcard/image/vega_update_img.zip" ) ;
        		
        		if( tmp_update.exists() == false )
        		{
        			return VegaFotaMessage.getSuccessResponse( getAckNdef("0")) ;
        		}
        		else
        		if( updatezip.exists() == true )
        		{	
        			try
        			{
        				APKFileUtils.forceDelete( tmp_update ) ;
        			}
        			catch( IOException e )
        			{
        			}
        			
        			return VegaFotaMessage.getSuccessResponse( getAckNdef("1")) ;
        		}
        		else
        		{
        			try
        			{
        				// Copy then delete moves the staged image; if either step throws, "0" is
        				// returned before any schedule setting is written.
        				APKFileUtils.copyFile( tmp_update, updatezip ) ;
        				APKFileUtils.forceDelete( tmp_update ) ;
        			}
        			catch( IOException e )
        			{
        				return VegaFotaMessage.getSuccessResponse( getAckNdef("0")) ;
        			}
        			
        	        long now_time = System.currentTimeMillis() ;
        	        StationConfig.SetLastAutoUpgradeTime( mContext, now_time ) ;
        	        StationConfig.setAutoUpgradeTime( mContext, StationEnv.A_2_WEEK_TIME_MS ) ;
        	        StationConfig.setNotiPollingTime( mContext, StationEnv.A_2_WEEK_TIME_MS ) ;
        	        // First start time is set one week before now and clamped at 0, so a clock
        	        // reading below one week gives 0.
        	        now_time = now_time - StationEnv.A_WEEK_TIME_MS ;
        	        if( now_time < 0 )
        	        {
        	        	now_time = 0 ;
        	        }
        	        StationConfig.setFirstStartTime( mContext, now_time ) ;
        	        StationConfig.SetFirmWareUpgradReport( mContext, true ) ;

                    // This check runs after the schedule settings are written, so a missing or
                    // versionless image still leaves them changed and answers "0".
                    UpdateSwInfo sw_info = UpdateSW.getUpdateimginfo( mContext ) ;
                    if( ( sw_info == null ) || ( sw_info.sw_ver.length() == 0 ) )
                    {
            			return VegaFotaMessage.getSuccessResponse( getAckNdef("0")) ;
                    }
                    // All report state is stored before requestImageUpdate is called, and the
                    // target version comes from the image info just read.
                    StationConfig.SetIsSW( mContext, false ) ;
                    StationConfig.SetFirmWareUpgradFromVer( mContext, StationProtocolControl.getFirmwareVersionName( mContext ) ) ; // 업그레이드 전 fota를 위한 버전
                    StationConfig.SetFirmWareUpgradToVer( mContext, sw_info.sw_ver ) ;
                    StationConfig.SetUpgradeReportPopUp( mContext, true ) ;
                    StationConfig.SetFirmwareVerName( mContext, null ) ;
                    StationUIControl.DelStateNotification( mContext, StationUIControl.STATE_NOTI_FIRMWARE_PROGRESS_ID ) ;

                    StationProtocolControl.requestImageUpdate( mContext );
                    
        			return VegaFotaMessage.getSuccessResponse( getAckNdef("1")) ;        		
        		}
        	}
        	else
        	if( ar[1].equals( "iplGetUpdateResult" ) == true )
        	{
                // Image info with a version still present means the update has not been applied
                // yet, which is answered as "0".
                UpdateSwInfo sw_info = UpdateSW.getUpdateimginfo( mContext ) ;
                if( ( sw_info != null ) && ( sw_info.sw_ver.length() != 0 ) )
                {
        			return VegaFotaMessage.getSuccessResponse( getAckNdef("0")) ;
                }
                
        		// Result mapping: null gives "10", "0" gives "200", and any other string is
        		// returned unchanged.
        		String upResult = StationProtocolControl.pam_proc( mContext, "UA_GET_RESULT:SKY") ;
        		
        		if( upResult == null )
        		{
        			return VegaFotaMessage.getSuccessResponse( getAckNdef("10")) ;
        		}
        		else
        		if( upResult.equals("0") == true )
        		{
        			return VegaFotaMessage.getSuccessResponse( getAckNdef("200")) ;
        		}        		
        		else
        		{
        			return VegaFotaMessage.getSuccessResponse( getAckNdef( upResult )) ;
        		}        			
        	}
        	else
        	if( ar[1].equals( "iplIsUpdateCompleted" ) == true )
        	{
                UpdateSwInfo sw_info = UpdateSW.getUpdateimginfo( mContext ) ;
                // Completion is judged only from the image info: none or an empty version gives
                // "1", otherwise "0".
                if( ( sw_info == null ) || ( sw_info.sw_ver.length() == 0 ) )
                {
        			return VegaFotaMessage.getSuccessResponse( getAckNdef("1")) ;
                }
                else
                {
                	return VegaFotaMessage.getSuccessResponse( getAckNdef("0")) ;	
                }
        	}
        	else
        	{
        		// Any other command gets the same -62 error as a malformed request.
        		return VegaFotaMessage.getMessage( (byte) -62 ) ; 
        	}            	
        }
    };

    private NdefMessage getAckNdef( String msg_str )
    {
    	// Reply record has an empty id and a payload of "ua:" plus the code, so getAckNdef("200")
    	// yields "ua:200", in the same prefix form as the request.
    	NdefRecord rec = new NdefRecord( NdefRecord.TNF_ABSOLUTE_URI, NdefRecord.RTD_URI, new byte[0], ("ua:"+msg_str).getBytes() ) ;
    	return new NdefMessage( new NdefRecord[]{ rec } ) ;
    }
}
