/*
 * Collects the device-level and server-level operations of an APK manager into static helpers that
 * other components call directly. Device identifiers, firmware properties and shell-style commands
 * go through protocolServiceManger's local channel, where each command ends in a NUL character.
 * Server calls return a ProtocolType whose result is set to -1 on failure. Package downloads,
 * installs and deletions are queued by writing a state code into the DBControl row for a package
 * and version, then starting StationService with that same code. Free-space checks read memory
 * figures cached in APKFileControl, so updateMemoryStatus runs before they are compared.
 */
package com.almero.app.apkmanager;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.NetworkOnMainThreadException;
import android.os.StatFs;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;

import com.almero.app.apkmanager.database.DBControl;
import com.almero.app.apkmanager.database.DBInfo;
import com.almero.app.apkmanager.file.APKFileControl;
import com.almero.app.apkmanager.file.APKFileUtils;
import com.almero.app.apkmanager.net.WIFIControl;
import com.almero.app.apkmanager.protocol.protocolException;
import com.almero.app.apkmanager.protocol.protocolPkgInfo;
import com.almero.app.apkmanager.protocol.protocolServiceManger;
import com.almero.app.apkmanager.sysmanager.sysServiceManager;
import com.almero.app.apkmanager.type.ProtocolType;
import com.almero.app.apkmanager.service.StationService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Has no instance state: every member is static, and each call builds its own
 * protocolServiceManger or sysServiceManager.
 */
public class StationProtocolControl {

    protected static final String TAG = "StationProtocolControl";
    
    /**
     * User consent choices, with a separate variant that stores the agreement.
     */
    public static final int USER_DISAGREE = 0;
    public static final int USER_AGREE = 1;
    public static final int USER_SAVE_AGREE = 2;

    /**
     * Consent values for the Certus agreement, which has no stored-agreement variant.
     */
    public static final int CERTUS_USER_DISAGREE = 0;
    public static final int CERTUS_USER_AGREE = 1;
    
    /**
     * Whether C2DM messages are received.
     */
    public static final int CERTUS_NO_RECV_C2DM = 0;
    public static final int CERTUS_RECV_C2DM = 1;
    
    public static final String USER_INFO_AGREE = "AGREE";
    public static final String USER_INFO_AGREE2 = "AGREE_VER2";
    public static final String USER_INFO_DISAGREE = "DISAGREE";    
    
    public static final String USER_INFO_SUCCESS_C2DM_LINK = "SUCESS_C2DM_LINK";
    public static final String USER_INFO_FAIL_C2DM_LINK = "FAIL_C2DM_LINK";
    public static final String USER_INFO_FAIL_C2DM_REG = "FAIL_C2DM_REG";
    public static final String USER_INFO_FAIL_C2DM_RECV = "FAIL_C2DM_RECV";
    
    /**
     * Results of compareVer and compareSWVer: NEW means the downloaded version is higher, OLD
     * means the installed one is higher.
     */
    public static final int DL_VER_NEW = 1000;
    public static final int DL_VER_EQUAL = 1001;
    public static final int DL_VER_OLD = 1002;
    
    /**
     * is_factory_process compares the device id against this run of zeros.
     */
    private static final String WCDMA_INIT_IMEI 	= "0000000000000000";
    
    public static final int DATA_INIT = 1;
    
    /**
     * Every command sent over the local protocol channel has this NUL terminator appended, so
     * callers pass the bare command text.
     */
    private static final String PAM_END_CHAR = "\0";
    
    /**
     * Command strings for the local protocol service. The SYSTEM_PROPERTY forms are passed through
     * getProperty, and PAM_SW_UPDATE is sent by requestImageUpdate.
     */
    private static final String PAM_GET_VER = "VER:SKY";
    private static final String PAM_GET_BSN = "GET_BSN_PROPERTY:SKY";
    private static final String PAM_GET_AS1 = "GET_AS1_PROPERTY:SKY";
    private static final String PAM_GET_MODEL_CARRIER_INFO = "SYSTEM_PROPERTY:ro.carrier";
    private static final String PAM_GET_MODEL_HIDDEN_VER = "SYSTEM_PROPERTY:ro.product.baseband_ver_hidden";
    private static final String PAM_GET_MODEL_ENCRYPT_INFO = "SYSTEM_PROPERTY:ro.crypto.state";
    private static final String PAM_SW_UPDATE = "UPDATE_REQUEST:update";
    
    /**
     * Returns true when the telephony device id is a suffix of the zero string, which means it
     * consists only of zeros and is at most 16 characters long. For example, "000000000000000"
     * matches, but "350000000000000" does not. A null id returns false.
     */
    public static boolean is_factory_process(Context context)
    {
    	TelephonyManager mTelManger;
		mTelManger = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

		String imei_str = mTelManger.getDeviceId();
		if(imei_str != null) {
			// The argument order matters: the constant is the receiver, so the test is whether the
			// device id fits at the end of the zero string, not the other way round.
			if(WCDMA_INIT_IMEI.endsWith(imei_str)) {				
				return true;
			}							                           			
		}
		return false;
    }
    
    /**
     * Builds an id of the form model + "." + BSN. If the BSN query returns null or empty, the
     * telephony device id is used instead, so model "X" and BSN "123" give "X.123".
     */
    public static String getC2DMRegID(Context context)
    {    	
    	String c2dm_reg_id = getBSN(context);    	

    	// An empty reply from the local service counts as a failure here, in the same way as null.
    	if(c2dm_reg_id == null || c2dm_reg_id.length() == 0) {
    		/* BSN Fail인 경우 IMEI 전송 */
    		TelephonyManager mTelManger;
    		mTelManger = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

    		c2dm_reg_id = mTelManger.getDeviceId();
    	}
    	// If the device id fallback is also null, string concatenation puts the text "null" after
    	// the dot.
    	return Build.MODEL + "." + c2dm_reg_id;
    }
      
    /**
     * Works like getC2DMRegID, except that the device-id fallback is cut to its first 14
     * characters. A 15-digit id therefore loses its last digit. A BSN reply is never shortened.
     */
    public static String getDMSRegID(Context context)
    {   
    	/*
    	SKT DMS 경우, DeviceID는 14글 로 절삭하여 Server로 전송함*/	
    	String c2dm_reg_id = getBSN(context);    	
    	
    	if(c2dm_reg_id == null || c2dm_reg_id.length() == 0) {
    		/* BSN Fail인 경우 IMEI 전송 */
    		TelephonyManager mTelManger;
    		mTelManger = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

    		c2dm_reg_id = mTelManger.getDeviceId(); 		
            // The length test keeps substring from throwing on ids of 14 characters or fewer,
            // which pass through unchanged.
            if(c2dm_reg_id != null && c2dm_reg_id.length() > 14){
               c2dm_reg_id = c2dm_reg_id.substring(0, 14);
            }   		
    	}
    	return Build.MODEL + "." + c2dm_reg_id;
    }  
    
    /**
     * Asks the local protocol service for the BSN and returns its raw reply. Any failure, whether
     * building the manager or sending the command, is swallowed and returns null, so callers must
     * treat null as "unknown".
     */
    public static String getBSN(Context context) 
    {    	
		protocolServiceManger pm = null;
		// Passing true to the constructor selects the local-command mode that
		// protocolServiceToLocalSendCmd needs. This file uses the same pattern for every local
		// query.
		try {
			pm = new protocolServiceManger(context, true);
		} catch (protocolException e) {
		} catch (ParserConfigurationException e) {
		} catch (SAXException e) {
		} catch (IOException e) {
        }

		String s = null;
		// If construction threw, pm stays null and no command is sent.
		if(pm != null) {
			try {	   			
				s = pm.protocolServiceToLocalSendCmd(PAM_GET_BSN + PAM_END_CHAR);
			} catch (NumberFormatException e) {			
			} catch (UnknownHostException e) {
			} catch (IOException e) { }
		}
		return s;
    }
    
    /**
     * Same flow as getBSN, but sends the AS1 property command; it returns null on any failure.
     */
    public static String getAS1(Context context) 
    {    	
		protocolServiceManger pm = null;
		try {
			pm = new protocolServiceManger(context, true);
		} catch (protocolException e) {
		} catch (ParserConfigurationException e) {
		} catch (SAXException e) {
		} catch (IOException e) {
        }

		String s = null;
		if(pm != null) {
			try {	   			
				s = pm.protocolServiceToLocalSendCmd(PAM_GET_AS1 + PAM_END_CHAR);
			} catch (NumberFormatException e) {			
			} catch (UnknownHostException e) {
			} catch (IOException e) { }
		}
		return s;
    }    
    
    /**
     * Same flow as getBSN with the version command. Here a NetworkOnMainThreadException is caught,
     * which Android raises when socket I/O runs on the UI thread, so such a call yields null
     * instead of crashing.
     */
    public static String getPamVer(Context context) 
    {    	
		protocolServiceManger pm = null;
		try {
			pm = new protocolServiceManger(context, true);
		} catch (protocolException e) {
		} catch (ParserConfigurationException e) {
		} catch (SAXException e) {
		} catch (IOException e) {
        }

		String s = null;
		if(pm != null) {
			try {	   			
				s = pm.protocolServiceToLocalSendCmd(PAM_GET_VER + PAM_END_CHAR);
			} catch (NumberFormatException e) {			
			} catch (NetworkOnMainThreadException e) {				
			} catch (IOException e) { }
		}
		return s;
    }      
    
    /**
     * Reports whether the local service's df output lists /storage/sdcard1. It has the service run
     * df into a result file in the app's files directory, then scans that file. It returns false
     * if the manager cannot be built, if APKFileControl.is_muti_sd() is not 1, if the mount is
     * absent, or on I/O errors.
     */
    public static boolean getMultiSdEnable(Context context)
    {
		protocolServiceManger pm = null;   	
        boolean bret = false;
    	FileInputStream infile = null;
    	
    	try {
			pm = new protocolServiceManger(context, true);
		} catch (protocolException e) {
		} catch (ParserConfigurationException e) {
		} catch (SAXException e) {
		} catch (IOException e) {
	    }
		// Without a manager, the df command cannot run and no result file would be written.
		if(pm == null) {
            return false;
		}
		
		try 
		{
			// An older result file is deleted first. Otherwise, if the command failed silently,
			// the scan below would read stale df output.
			File sdstate_file = new File("/data/data/com.almero.app.apkmanager/files/sdstateresult.txt");
            boolean app_files_dir_is = sdstate_file.exists();
	        if(app_files_dir_is == true) {
                sdstate_file.delete();
	        }
	        // The redirection to the result file is done by the shell that the EXEC command runs
	        // in, so the file exists only after the service has executed it.
	        String szcommand = "df >/data/data/com.almero.app.apkmanager/files/sdstateresult.txt";
	    	pm.protocolServiceToLocalSendCmd("EXEC:" + szcommand + PAM_END_CHAR);

	        // Always true, so the scan below always runs.
	        boolean btestskip = true;
	        if(btestskip) {
				File sdstate_file1 = new File("/data/data/com.almero.app.apkmanager/files/sdstateresult.txt"); 
				sdstate_file1.setReadable(true);
				infile = new FileInputStream(sdstate_file1);
				byte[] buffer = new byte[1024];
				// The scan can set bret only when this value is 1. Any other value reads the whole
				// file and returns false.
				int sdpath = APKFileControl.is_muti_sd();

				String str_ret = "";
				int read_len;
				while((read_len = infile.read(buffer)) != -1) {
					// Only the last 16 characters of earlier text are kept in front of each new
					// chunk. That is exactly the length of "/storage/sdcard1", so a path split
					// across two 1024-byte reads is still found while memory stays bounded.
					str_ret = str_ret.substring(Math.max(0, str_ret.length() - 16)) + new String(buffer, 0, read_len);
					// Found means the method returns at once; the stream is closed here and again
					// in finally, which is harmless.
					if( sdpath == 1 ) {
						if( str_ret.contains("/storage/sdcard1") ){
							bret = true;
							infile.close();
							return bret;
						}
					}		
				}		
				infile.close();
			}
		} catch(NetworkOnMainThreadException e) {
			bret = false;
		} catch( java.io.IOException e ) {
			bret = false;
    	} finally {
    		try {
				if(infile != null)
					infile.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
    	}
	    
		return bret;
    }    
    
	/**
	 * Sends a property command through the local shell channel and returns what
	 * APKFileControl.getFirmwareVerResult() reports afterwards. It returns null when the files
	 * directory cannot be created or the manager cannot be built; send errors also leave null.
	 */
	protected static String getProperty( Context context, String property) {
		final String filePath = "/data/data/com.almero.app.apkmanager/files";
		protocolServiceManger pm = null;
		File app_files_dir = new File(filePath);

		String s = null;
		
        // When the files directory is missing, opening and closing an empty tmp.txt through
        // openFileOutput makes Android create it, so the service has somewhere to put output.
        boolean app_files_dir_is = app_files_dir.exists();
        if(app_files_dir_is == false) {
            FileOutputStream fos = null;
            try {
            	// If the file cannot be created, null is returned before any command is sent.
            	fos = context.openFileOutput("tmp.txt", Context.MODE_WORLD_READABLE);
            } catch(FileNotFoundException e) {
            	return s;
            }

            try {
                fos.close();
            } catch( java.io.IOException e ) {
            	return s;         	 
            }
        }               
		
		try {
			pm = new protocolServiceManger(context, true);
		} catch (protocolException e) {
		} catch (ParserConfigurationException e) {
		} catch (SAXException e) {
		} catch (IOException e) {
        }

		// The shell call's own return value is ignored; the result is fetched separately from
		// APKFileControl after the command completes.
		if(pm != null) {
			try {	   			
				String szcmd = property;
				pm.protocolServiceToLocalShell(szcmd + PAM_END_CHAR);

				// This read happens only after protocolServiceToLocalShell returns, and that order
				// is what lets the command's output be collected.
				s = APKFileControl.getFirmwareVerResult();
			} catch (NumberFormatException e) {			
			} catch (UnknownHostException e) {
			} catch (IOException e) { }
		}
		return s;
	}
	
	/**
	 * Cuts a full version to its 8-character user form when it matches "S", seven digits, and at
	 * most one letter. For example, "S1234567A" becomes "S1234567". Strings that do not match,
	 * including "S1234567" itself, come back unchanged, and null returns null.
	 */
	public static String getUserVersion( String full_ver ) {
		if(full_ver == null)
			return null;
		// matches() must cover the whole string, so a value with extra trailing characters falls
		// through and is returned as is.
		if(full_ver.matches("S[0-9]{7}\\p{Alpha}{0,1}") == true) {
			if(full_ver.length() > 8) {
				return full_ver.substring(0, 8);
			}
		}
		return full_ver;
	}
        
	/**
	 * Reads the firmware version code from system properties through reflection on
	 * android.os.SystemProperties.get(key, default). It tries ro.product.baseband_ver first and
	 * then ro.product.software_ver. An empty result becomes null; any other result is trimmed.
	 */
	public static String getFirmwareVersionCode( Context context ) {        
		String cur_version_code = null;

		boolean noUseProtocolService = true;
		// The flag is fixed to true, so the reflection branch is taken. The getProperty route over
		// the protocol service runs only if the flag is set to false.
		if(noUseProtocolService) {
		    try{
		        // Reflection reaches SystemProperties even though the class is hidden from the
		        // public SDK. Any failure, such as a missing class or method, is swallowed and
		        // leaves the value null.
		        Class<?> systemProperties=Class.forName("android.os.SystemProperties");
		        Method systemProperties_get=systemProperties.getMethod("get", String.class,String.class);
		        cur_version_code=(String)systemProperties_get.invoke(null, "ro.product.baseband_ver",null);            
		    } catch (Exception e) {}
			
		    // The second property is read only when the first gave nothing, so a non-empty
		    // baseband_ver always wins.
		    if(cur_version_code == null || cur_version_code.length() == 0) {
	            try {
	                Class<?> systemProperties=Class.forName("android.os.SystemProperties");
	                Method systemProperties_get=systemProperties.getMethod("get", String.class,String.class);
	                cur_version_code=(String)systemProperties_get.invoke(null, "ro.product.software_ver",null);	                
	            } catch (Exception e) {}		        
		    }	        
		} else {
	    	
			try{ cur_version_code = getProperty(context, PAM_GET_MODEL_HIDDEN_VER );
			} catch(NullPointerException e) {            
			}
		}
			        	
        // Empty and null both come out as null, so callers need only a null check.
        if(cur_version_code == null || cur_version_code.length() == 0) {
        	cur_version_code = null;
        } else {
        	cur_version_code = cur_version_code.trim();
        }
        return cur_version_code;
	}
	
	/**
	 * Same flow as getFirmwareVersionCode, but with ro.product.baseband_ver_hidden first and
	 * ro.product.software_ver_detail as the fallback.
	 */
	public static String getFirmwareVersionName( Context context ) {
		String cur_version_code = null;
		
		boolean noUseProtocolService = true;
		if(noUseProtocolService) {
		    try{
		        Class<?> systemProperties=Class.forName("android.os.SystemProperties");
		        Method systemProperties_get=systemProperties.getMethod("get", String.class,String.class);
		        cur_version_code=(String)systemProperties_get.invoke(null, "ro.product.baseband_ver_hidden",null);            
		    } catch (Exception e) {}
			
		    // The fallback is used only when the hidden property is null or empty.
		    if(cur_version_code == null || cur_version_code.length() == 0) {
		        try {
		            Class<?> systemProperties=Class.forName("android.os.SystemProperties");
		            Method systemProperties_get=systemProperties.getMethod("get", String.class,String.class);		    
		            cur_version_code=(String)systemProperties_get.invoke(null, "ro.product.software_ver_detail",null);            
		        } catch (Exception e) {}
		        		        
		    }		      
		} else {
			try{ cur_version_code = getProperty(context, PAM_GET_MODEL_HIDDEN_VER );
			} catch(NullPointerException e) {            
			}
		}
		
        if(cur_version_code == null || cur_version_code.length() == 0) {
        	cur_version_code = null;
        } else {
        	cur_version_code = cur_version_code.trim();
        }
        return cur_version_code;
	}
	
	/**
	 * Reads ro.carrier through reflection. Unlike the firmware getters, an empty string is
	 * returned as "" rather than turned into null.
	 */
	public static String getCarrierInfoName( Context context ) {
		String carrierInfo = null;
		
		boolean noUseProtocolService = true;
		if(noUseProtocolService) {
		    try{
		        Class<?> systemProperties=Class.forName("android.os.SystemProperties");
		        Method systemProperties_get=systemProperties.getMethod("get", String.class,String.class);
		        carrierInfo=(String)systemProperties_get.invoke(null, "ro.carrier", null);            
		    } catch (Exception e) {}	
		} else {
			try {
				carrierInfo = getProperty(context, PAM_GET_MODEL_CARRIER_INFO );
			} catch(NullPointerException e) {            
			}	
		}

        // Only non-null values are trimmed, so a value made only of whitespace becomes "".
        if(carrierInfo != null) {
        	carrierInfo = carrierInfo.trim();
        }
        return carrierInfo;
	}	

	/**
	 * Compares two version strings lexicographically and returns a DL_VER code. For example, "1.2"
	 * against "1.10" gives DL_VER_OLD, because '2' sorts after '1'. A null installed version
	 * counts as equal; a non-null installed version needs a non-null download version, or
	 * compareTo throws.
	 */
	public static int compareSWVer( String install_app, String dn_app )
	{
		int ret;
		// A null installed version counts as equal rather than as older.
		if(install_app == null) {
			ret = DL_VER_EQUAL;
		} else {		
			// A positive compareTo means the installed string sorts after the downloaded one.
			int ver_check = install_app.compareTo( dn_app );
			if( ver_check > 0 ) {
				// LOCAL APK is higher
				ret = DL_VER_OLD;
			} else if( ver_check == 0 ) {
				// SAME APK
				ret = DL_VER_EQUAL;
			} else {
				// REMOTE APK is higher
				ret = DL_VER_NEW;
			}
		}
		return ret;
	}
	
	/**
	 * Compares versions by length first, then lexicographically. This makes numeric strings
	 * without leading zeros order correctly: "9" against "10" gives DL_VER_NEW because the
	 * downloaded string is longer. If either argument is null, the result is DL_VER_EQUAL.
	 */
	public static int compareVer( String install_app, String dn_app ) {
		int ret = DL_VER_EQUAL;
		if( (install_app != null) && (dn_app != null) ) {
			// 길이가 같으면 문자열 비교, 다르면 길이로 비교
			int install_len = install_app.length();
			int dn_len = dn_app.length();
			
			int ver_check;
			
			// With equal lengths, the operands are reversed compared with compareSWVer, so a
			// positive value here means the downloaded version is higher. For example, "123"
			// against "124" gives DL_VER_NEW.
			if( install_len == dn_len ) {
				ver_check = dn_app.compareTo( install_app );
			} else {
				// With different lengths, only the difference in length decides the result; the
				// characters are not compared at all.
				ver_check = dn_len - install_len;
			}
			
			if( ver_check > 0 ) {
				// REMOTE APK is higher
				ret = DL_VER_NEW;
			} else if( ver_check == 0 ) {
				// SAME APK
				ret = DL_VER_EQUAL;
			} else {
				// LOCAL APK is higher
				ret = DL_VER_OLD;
			}
		}
		return ret;
	}

	////////////////////////////////////////////////////////////////////////
	// 다운로드 전에 다운로드 공간이 있는지 없는지를 체크 함.
	////////////////////////////////////////////////////////////////////////
	public static int check_download_env( Context context, String pkg_name, String pkg_size, String unzip_size ) {
		// Checks the network and free space before a download and returns 0 when it may proceed.
		// The error codes are: -204, not on Wi-Fi and mobile data not allowed; -206, on mobile
		// data but over the size limit; -104, a firmware package with no SD card; -403, SD space
		// too small for firmware; -402, no space anywhere. Size strings must be numeric, or
		// parseLong throws NumberFormatException.
		long data_pkg_size = 0;
		
		// A null size parses as 0, and the space checks are then skipped entirely.
		if( pkg_size != null ) {
			data_pkg_size = Long.parseLong(pkg_size);
		}
		
		// The network rules apply only when Wi-Fi is not connected.
		if( WIFIControl.IsConnect( context ) == false ) {
			int NetUse = StationConfig.GetNetUse(context);
			if(StationEnv.is3Gallow(NetUse) == false) {
				return -204;						
		    } else {
		    	// The limit is compared with the raw package size, before it is inflated into the
		    	// space estimate below.
		    	long limit_size = StationConfig.getFirmwareUpdateLimitSize(context);
		    	if(data_pkg_size > limit_size) {		    		
		    		return -206;
		    	}
		    }	
		}
		
		// SD presence is read before updateMemoryStatus refreshes the cached free-space values
		// that the checks compare.
		boolean sd_use = APKFileControl.is_sdcard();
		
		APKFileControl.updateMemoryStatus();

		int ret = 0;
		// Turns the package size into an estimate of the space it needs.
		if(data_pkg_size != 0) {
			if(unzip_size == null) {
				// With no unzip size, the estimate is 100 KiB plus three times the package size.
				// For example, a 10 MiB package needs 102400 + 31457280 = 31559680 bytes.
				data_pkg_size = 100*1024 + data_pkg_size*3;
			} else {			
				// An unzip size below the package size is replaced by three times the package
				// size. The estimate is then 100 KiB + package + unzip, so 10 MiB with an unzip
				// size of 1 MiB gives 102400 + 10485760 + 31457280.
				long unzip_size_num = Long.parseLong(unzip_size);
				if(unzip_size_num < data_pkg_size)
					unzip_size_num = data_pkg_size*3;
				data_pkg_size = 100*1024 + data_pkg_size + unzip_size_num;
			}
			
			// Firmware packages, matched by either name, can only go to the SD card, so only SD
			// space is checked for them.
			if(pkg_name != null &&
			  (pkg_name.contains("com.almero.firmware.dat") || pkg_name.contains(StationEnv.getFirmwarePkgName())) == true )
			{
				if( sd_use == false ) {			
					ret = -104;
				} else if( APKFileControl.mSdAvail <= data_pkg_size ) {			
					ret = -403;
				}
			} else {
				// Other packages fail only when neither location has room. SD counts only when it
				// is present and has more than the estimate, and the data partition otherwise has
				// to cover it.
				if( ((sd_use == false) || (APKFileControl.mSdAvail <= data_pkg_size)) &&
					(APKFileControl.mDataAvail <= data_pkg_size) ) 
				{			
					ret = -402;			
				}
			}	
		}			
		return ret;
	}
	
	/**
	 * Uses the same space estimate as check_download_env, but only against the data partition. It
	 * returns how many bytes are missing, or 0 when there is room. For example, an estimate of
	 * 31559680 with 20000000 bytes free gives 11559680.
	 */
	public static long check_download_size( Context context, String pkg_name, String pkg_size, String unzip_size ) {
		long data_pkg_size = 0;
		long need_size = 0;
		
		if( pkg_size != null ) {
			data_pkg_size = Long.parseLong(pkg_size);
		}
		
		boolean sd_use = APKFileControl.is_sdcard();
		
		APKFileControl.updateMemoryStatus();
		
		if(data_pkg_size != 0) {
			if(unzip_size == null) {
				data_pkg_size = 100*1024 + data_pkg_size*3;
			} else {			
				long unzip_size_num = Long.parseLong(unzip_size);
				if(unzip_size_num < data_pkg_size)
					unzip_size_num = data_pkg_size*3;
				data_pkg_size = 100*1024 + data_pkg_size + unzip_size_num;
			}
			
			// The estimate must be strictly below the free space; when the two are equal, the
			// shortfall computes to 0.
			if( APKFileControl.mDataAvail <= data_pkg_size ) {			
				need_size = data_pkg_size - APKFileControl.mDataAvail;
			}		
		}
		
		return need_size;
	}

	/**
	 * Estimates the need as twice the package size and checks it against free space on
	 * /storage/sdcard1. It returns the missing bytes, or 0. For example, a 50 MiB package needs
	 * 100 MiB, so 80 MiB free gives a 20 MiB shortfall.
	 */
	public static long check_download_size_external( Context context, String pkg_name, String pkg_size, String unzip_size ) {
		long data_pkg_size = 0;
		long need_size = 0;				
		if( pkg_size != null ) {
			data_pkg_size = Long.parseLong(pkg_size);
		}
		// The doubling happens whether or not a size was given; a null size stays at 0 and so
		// always fits.
		data_pkg_size *= 2;
		
		// StatFs is used here instead of APKFileControl's cached values, and blocks times block
		// size gives the free bytes. Its constructor throws IllegalArgumentException if the path
		// cannot be queried.
		StatFs statFs = new StatFs("/storage/sdcard1/");
		long avail = statFs.getAvailableBlocks();
		long block = statFs.getBlockSize();
		long free = avail * block; 
		
		// When free space equals the need, the code does not return here, but the subtraction
		// below still yields 0.
		if(free > data_pkg_size)
			return 0;
		
		need_size = data_pkg_size - free;
		
		return need_size;
	}
	
	/**
	 * Runs the same network checks as check_download_env, with -204 and -206. It then requires the
	 * data partition to hold three times the package plus a reserve of the smaller of 10% of the
	 * partition and 500 MiB. It returns -402 if not, and 0 otherwise, including for a zero or null
	 * size.
	 */
	public static int check_download_env_install( Context context, String pkg_name, String pkg_size, String unzip_size )
	{
		long data_pkg_size = 0;
		
		if( pkg_size != null ) {
			data_pkg_size = Long.parseLong(pkg_size);
		}
		
		if( WIFIControl.IsConnect( context ) == false ) {
			int NetUse = StationConfig.GetNetUse(context);
			if(StationEnv.is3Gallow(NetUse) == false) {
				return -204;						
		    } else {
		    	long limit_size = StationConfig.getFirmwareUpdateLimitSize(context);
		    	if(data_pkg_size > limit_size) {		    		
		    		return -206;
		    	}
		    }	
		}
		
		APKFileControl.updateMemoryStatus();

		int ret = 0;
		if(data_pkg_size != 0) {
	        {
				long limit_SIZE;
	
				// 500 * 1024 * 1024 is 524288000, which still fits in an int. With an 8 GiB
				// partition, 10% is about 859 MB, so the reserve is 500 MiB. A 20 MiB package then
				// needs 60 MiB + 500 MiB free.
				int DEFAULT_THRESHOLD_MAX_BYTES = 500 * 1024 * 1024;
				int DEFAULT_THRESHOLD_PERCENTAGE = 10;
	
				// Compute the actual threshold values
	
				long limitSize_PER = (APKFileControl.mDataSize / 100) * DEFAULT_THRESHOLD_PERCENTAGE;
	
				long limitSize_BYTE = DEFAULT_THRESHOLD_MAX_BYTES;
	
				if (limitSize_PER < limitSize_BYTE)
					limit_SIZE = limitSize_PER;
				else
					limit_SIZE = limitSize_BYTE;
				
				// The reserve is added to three times the package size, not to the 100 KiB-based
				// estimate used by the download checks.
				data_pkg_size = 3*data_pkg_size + limit_SIZE;
				if( APKFileControl.mDataAvail <= data_pkg_size ) {			
					ret = -402;			
				}
	        }
        }
		
		return ret;
	}
	
	/**
	 * Looks up installed package information from an existing protocolPkgInfo through the
	 * application context. Unlike getPkgInfoSys, it returns null when the package is not
	 * installed, so callers test the ProtocolType itself for null.
	 */
	public static ProtocolType getPkgInfoSysEx( Context context, protocolPkgInfo pInfo ) {
        sysServiceManager sysM = new sysServiceManager( context.getApplicationContext() );
        ProtocolType protocol = new ProtocolType();
        
        try {
            // The cast assumes the system manager hands back a protocolPkgInfo.
            protocol.pkg = (protocolPkgInfo)sysM.getPkgInfoWithPkgInfo(pInfo);
        } catch(PackageManager.NameNotFoundException e) {
        	protocol = null;
        }        
        return protocol;
	}
	
	/**
	 * Looks up an installed package by name. When the package is missing, result is set to -1 and
	 * pkg is left unassigned. backupPkg and other callers test pkg for null.
	 */
	public static ProtocolType getPkgInfoSys( Context context, String packagename ) {
		
		ProtocolType protocol = new ProtocolType();
        sysServiceManager sysM = new sysServiceManager( context.getApplicationContext() );	       

        try {
            protocol.pkg = (protocolPkgInfo)sysM.getPackageInfo(packagename);
        } catch(PackageManager.NameNotFoundException e) {
        	// The lookup threw before pkg was assigned, so result is the only marker of failure
        	// here.
        	protocol.result = -1;
        }
        return protocol;
	}

	/**
	 * Fetches a package's detailed information from the server, using the network mode from
	 * StationConfig. Every exception sets result to -1. The emergency flag is copied only after
	 * the detail call succeeds.
	 */
	public static ProtocolType getPkgInfoSvr( Context context, String packagename ) {
		protocolServiceManger pm = null;
		ProtocolType protocol = new ProtocolType();
		int NetUse = StationConfig.GetNetUse(context);
		
		// If construction fails, pm stays null and the server request below is skipped, so -1 is
		// the final result.
		try {
			pm = new protocolServiceManger(context, NetUse );
		} catch (protocolException e) {
			protocol.result = -1;
		} catch (ParserConfigurationException e) {
			protocol.result = -1;
		} catch (SAXException e) {
			protocol.result = -1;
		} catch (IOException e) {
			protocol.result = -1;
        }

		// Passing null as the version asks for the package without a specific version; the
		// overload below passes one.
		if(pm != null) {
			try {
				protocol.pkg = pm.getPkgDetailedInfo(packagename, null);
				// The emergency flag is read from the same manager after the request, so it
				// reflects that response.
				protocol.is_emergency = pm.isEmergencyProtocol();
			} catch (protocolException e) {
				protocol.result = -1;				
			} catch (IOException e) {
				protocol.result = -1;
			} catch (ParserConfigurationException e) {
				protocol.result = -1;
			} catch (SAXException e) {
				protocol.result = -1;
			}
		}
		return protocol;
	}	
	
	/**
	 * Same as the two-argument form, but requests detail for a specific version name.
	 */
	public static ProtocolType getPkgInfoSvr( Context context, String packagename, String verName) {
		protocolServiceManger pm = null;
		ProtocolType protocol = new ProtocolType();
		int NetUse = StationConfig.GetNetUse(context);
		
		try {
			pm = new protocolServiceManger(context, NetUse );
		} catch (protocolException e) {
			protocol.result = -1;
		} catch (ParserConfigurationException e) {
			protocol.result = -1;
		} catch (SAXException e) {
			protocol.result = -1;
		} catch (IOException e) {
			protocol.result = -1;
        }

		if(pm != null) {
			try {
				protocol.pkg = pm.getPkgDetailedInfo(packagename, verName);
				protocol.is_emergency = pm.isEmergencyProtocol();
			} catch (protocolException e) {
				protocol.result = -1;				
			} catch (IOException e) {
				protocol.result = -1;
			} catch (ParserConfigurationException e) {
				protocol.result = -1;
			} catch (SAXException e) {
				protocol.result = -1;
			}
		}
		return protocol;
	}
	
	/**
	 * Reads package information from an APK file on disk and returns null when it cannot be
	 * parsed.
	 */
	public static protocolPkgInfo getPkgInfoFS( Context context, String file_path ) {
		
		sysServiceManager sysM = new sysServiceManager(context);
		protocolPkgInfo info = null;
		
		info = (protocolPkgInfo)sysM.getPackageFileInfo(file_path);
		if(info == null) {
			info = null;
		} else {
			// Records the file path on the result, so getPosAPKListSD and delAPKListSD can later
			// find the entry by path.
			info.sOurceDir = file_path; 
		}
		return info;
	}

	/**
	 * Fetches the server's notice messages into protocol.msg. Any failure sets result to -1, and
	 * msg is then left unassigned.
	 */
	public static ProtocolType getMultiServerNoti(Context context) {
        ProtocolType protocol = new ProtocolType();
		protocolServiceManger sm = null;
		int NetUse = StationConfig.GetNetUse(context);
		
		try {
			sm = new protocolServiceManger(context, NetUse );
		} catch (protocolException e2) {
			protocol.result = -1;
		} catch (ParserConfigurationException e2) {
			protocol.result = -1;
		} catch (SAXException e2) {
			protocol.result = -1;
		} catch (IOException e2) {
			protocol.result = -1;
        }

		if(sm != null) {
			try {
				protocol.msg = (ArrayList)sm.getMultiServerMsg();
				protocol.is_emergency = sm.isEmergencyProtocol();
			} catch (protocolException e1) {
				protocol.result = -1;
			} catch (SocketTimeoutException e1) {
				protocol.result = -1;
			}  catch (IOException e) {
				protocol.result = -1;
			} catch (ParserConfigurationException e) {
				protocol.result = -1;
			} catch (SAXException e) {
				protocol.result = -1;
			} 			
		}		
		return protocol;		
	}

	/**
	 * Sends the given agreement string to the server and stores the server's result code. On any
	 * exception the code is -1 instead.
	 */
	public static ProtocolType setUserInfoAgree(Context context, String agree_str) {
        ProtocolType protocol = new ProtocolType();
		protocolServiceManger sm = null;
		int NetUse = StationConfig.GetNetUse(context);
		
		try {
			sm = new protocolServiceManger(context, NetUse );
		} catch (protocolException e2) {
			protocol.result = -1;
		} catch (ParserConfigurationException e2) {
			protocol.result = -1;
		} catch (SAXException e2) {
			protocol.result = -1;
		} catch (IOException e2) {
			protocol.result = -1;
        }

		if(sm != null) {
			try {
				protocol.result = sm.setPersonalInfoAgreeMent(agree_str);
				protocol.is_emergency = sm.isEmergencyProtocol();
			} catch (protocolException e1) {
				protocol.result = -1;
			} catch (SocketTimeoutException e1) {
				protocol.result = -1;
			}  catch (IOException e) {
				protocol.result = -1;
			} catch (ParserConfigurationException e) {
				protocol.result = -1;
			} catch (SAXException e) {
				protocol.result = -1;
			}
		}		
		return protocol;
	}
	
    /**
     * Sends a Certus agreement for the account ID read from the local service. If no account is
     * available, nothing is sent and result keeps its initial value; exceptions set -1.
     */
    public static ProtocolType setCertusUserInfoAgree(Context context, String certus_agree_str) {
        ProtocolType protocol = new ProtocolType();
		protocolServiceManger sm = null;
		int NetUse = StationConfig.GetNetUse(context);
		
		try {
			// This four-argument constructor is used in both Certus methods; the other server
			// methods use the two-argument form.
			sm = new protocolServiceManger(context, NetUse, null, false );
		} catch (protocolException e2) {
			protocol.result = -1;
		} catch (ParserConfigurationException e2) {
			protocol.result = -1;
		} catch (SAXException e2) {
			protocol.result = -1;
		} catch (IOException e2) {
			protocol.result = -1;
        }

		if(sm != null) {
			try {				
					// A second manager replaces the first, so the first one only decides whether
					// this block runs.
					sm = new protocolServiceManger(context, NetUse, null, false );
					

					// The account query goes through pam_proc, which is synchronized and builds
					// its own local-mode manager.
					String account = pam_proc(context, "DMS_GET_ACCOUNT:SKY");
					
					// The reply "NOK" is treated the same as no reply.
					if ((account == null) || ((account != null) && (account.equals("NOK")))) {
						// 계정 정보 없음
					} else {
						/* account 는 ";;" 로 구분되며 첫 항목이 Vega ID */
						String[] vegaIdData = account.split(";;");
						
						// split(";;") always yields at least one element; an empty first field
						// skips the send.
						if(vegaIdData[0] != null && vegaIdData[0].length() != 0){
							protocol.result = sm.setCertusInfoAgreeMent(certus_agree_str, vegaIdData[0]);
							protocol.is_emergency = sm.isEmergencyProtocol();
						}
					}

			} catch (protocolException e1) {
				protocol.result = -1;
			} catch (SocketTimeoutException e1) {
				protocol.result = -1;
			}  catch (IOException e) {
				protocol.result = -1;
			} catch (ParserConfigurationException e) {
				protocol.result = -1;
			} catch (SAXException e) {
				protocol.result = -1;
			} 
		}
		return protocol;
	}	
    
    /**
     * Reads the Certus agreement state for the local account ID with the same account lookup as
     * setCertusUserInfoAgree. Here an empty reply is also treated as "no account".
     */
    public static ProtocolType getCertusUserInfoAgree(Context context, String certus_agree_str) {
        ProtocolType protocol = new ProtocolType();
		protocolServiceManger sm = null;
		int NetUse = StationConfig.GetNetUse(context);
		
		try {
			sm = new protocolServiceManger(context, NetUse, null, false);
		} catch (protocolException e2) {
			protocol.result = -1;
		} catch (ParserConfigurationException e2) {
			protocol.result = -1;
		} catch (SAXException e2) {
			protocol.result = -1;
		} catch (IOException e2) {
			protocol.result = -1;
        }

		if(sm != null) {
			try {
					sm = new protocolServiceManger(context, NetUse, null, false );
					

					String account = pam_proc(context, "DMS_GET_ACCOUNT:SKY");
					
					// The extra length test makes the empty reply explicit, although an empty
					// first field would also fail the check below.
					if ((account == null) || ((account != null) && (account.equals("NOK"))) || (account.length() == 0)) {
						// 계정 정보 없음
					} else {
						/* account 는 ";;" 로 구분되며 첫 항목이 Vega ID */
						String[] vegaIdData = account.split(";;");
						
						if(vegaIdData[0] != null && vegaIdData[0].length() != 0){
							protocol.result = sm.getCertusInfoAgreeMent(certus_agree_str, vegaIdData[0]);	
							protocol.is_emergency = sm.isEmergencyProtocol();
						}
					}

			} catch (protocolException e1) {
				protocol.result = -1;
			} catch (SocketTimeoutException e1) {
				protocol.result = -1;
			}  catch (IOException e) {
				protocol.result = -1;
			} catch (ParserConfigurationException e) {
				protocol.result = -1;
			} catch (SAXException e) {
				protocol.result = -1;
			} 
		}
		return protocol;
	}	    

	/**
	 * Downloads the icon for pInfo only if it has none yet, storing it on pInfo itself, and
	 * returns the protocol status. An existing icon means no server request.
	 */
	public static ProtocolType getIcon( Context context, protocolPkgInfo pInfo ) {
		ProtocolType protocol = new ProtocolType();
		protocolServiceManger pm = null;
		int NetUse = StationConfig.GetNetUse(context);

		try {
			pm = new protocolServiceManger(context, NetUse );
		} catch (protocolException e1) {
			protocol.result = -1;
		} catch (SocketTimeoutException e1) {
			protocol.result = -1;
		}  catch (IOException e) {
			protocol.result = -1;
		} catch (ParserConfigurationException e) {
			protocol.result = -1;
		} catch (SAXException e) {
			protocol.result = -1;
		} 		
		
		try {
			// When pm is null, the short-circuit skips the icon request, so pInfo is not even read
			// in that case.
			if(pm != null && pInfo.iCon == null) {				
				pInfo.iCon = pm.getPackageIconImage(pInfo);
				protocol.is_emergency = pm.isEmergencyProtocol();
			}
		} catch (protocolException e) {
			protocol.result = -1;
		} catch (IOException e) {
			protocol.result = -1;
		} catch (ParserConfigurationException e) {
			protocol.result = -1;
		} catch (SAXException e) {
			protocol.result = -1;
		} 
		return protocol;
	}

	/**
	 * Queues a download from server-provided package details. A new DB row is created, or an
	 * existing one is reset, with state 100 and the current process id, and then the download
	 * service is started. Rows in state 110, or in state 101 owned by this process, return without
	 * starting anything. The return value is always 0.
	 */
	public static int download_protocol( Context context, ProtocolType protocol ) {
		// Rows are keyed by package name and version code, so each version has its own row.
		DBInfo dbinfo = DBControl.GetPkgDBInfo( context, false, protocol.pkg.packageName, protocol.pkg.versionCode );
		
		// A new row starts in state 100, owned by this process, stamped with the current time, and
		// carries the caller's network mode and save file name.
		if( dbinfo == null ) {
			long num_pkg_size = 0;
			
			if( protocol.pkg.pkgSize != null ) {
				num_pkg_size = Long.parseLong( protocol.pkg.pkgSize );
			}
			
			DBInfo mDbInfo = new DBInfo(
					0, protocol.pkg.app_name, protocol.pkg.packageName, protocol.pkg.versionCode,
					protocol.pkg.versionName, num_pkg_size, null,
					Long.toString( System.currentTimeMillis() ),
					android.os.Process.myPid(), protocol.is_shortcut, protocol.save_file_name, 
					100, 0L, protocol.net_use,
					protocol.pkg.pkgDescription, protocol.pkg.pkgdataInit );
			
			// An unzip size smaller than the package size is stored as 0.
			if( protocol.pkg.strUnZipsize != null ) {
				long unzip_size_num = Long.parseLong( protocol.pkg.strUnZipsize );
				if( unzip_size_num < num_pkg_size ) {
					unzip_size_num = 0;
				}
				mDbInfo.unzip_size = unzip_size_num;
			}
			mDbInfo.md5 = protocol.pkg.strCheckSum; 			
			
			// The row is inserted before the service starts, so the service can find it.
			DBControl.insertItem( context, mDbInfo );
		} else {
			// The network mode is refreshed on every existing row, even one the method then leaves
			// untouched.
			DBControl.updateItem( context, dbinfo.id, "_network", protocol.net_use );

			// Rows in state 102 or 103 are claimed by this process and set back to 100.
			// stopDownloadPkg is the method that writes 103.
			if( (dbinfo.state == 102) ||
		        (dbinfo.state == 103))
			{
				DBControl.updateItem( context, dbinfo.id, "_process_id", android.os.Process.myPid() );
				DBControl.SetPkgState( context, false, protocol.pkg.packageName, protocol.pkg.versionCode, 100 );
			}
			else if( dbinfo.state == 110 )
			{
			    // State 110 is one of the states installPkg accepts, so this returns without
			    // restarting the download.
			    return 0;
			} 
			else if( dbinfo.state == 101 )
			{
				// A row in state 101 that this process owns needs no restart. One owned by another
				// process id is taken over and reset to 100.
				if( dbinfo.pid == android.os.Process.myPid() )
				{
			   	   return 0;
				} 
				else
				{
   				   // The process id is written before the state, so the row has its new owner by
   				   // the time it shows state 100.
   				   DBControl.updateItem( context, dbinfo.id, "_process_id", android.os.Process.myPid() );
				   DBControl.SetPkgState( context, false, protocol.pkg.packageName, protocol.pkg.versionCode, 100 );
				}
			}			
		}
		// Rows in any state not handled above reach this point unchanged, and the service is still
		// started with code 100.
		StationBroadCast.startPkgService( context, StationService.DOWNLOAD, protocol.pkg.packageName, protocol.pkg.versionCode, 100);
		return 0;
	}
	
	/**
	 * Same queueing rules as download_protocol, but built from separate fields with the network
	 * mode from StationConfig. The new row has no unzip size, checksum, description or data-init
	 * value.
	 */
	public static int downloadPkg( Context context, Boolean isshortcut, String pkg_name, String version_code, String pkg_size, String app_name, String version_name, String Savefile_name ) {
		DBInfo dbinfo = DBControl.GetPkgDBInfo( context, false, pkg_name, version_code );
		int net_use = StationConfig.GetNetUse( context );
		
		if( dbinfo == null ) {
			long num_pkg_size = 0;
			
			if( pkg_size != null ) {
				num_pkg_size = Long.parseLong(pkg_size);
			}
			
			DBInfo mDbInfo = new DBInfo(
					0, app_name, pkg_name, version_code,
							version_name, num_pkg_size, null,
							Long.toString(System.currentTimeMillis()),
							android.os.Process.myPid(), isshortcut, Savefile_name, 
							100, 0L, net_use );			
			
			DBControl.insertItem( context, mDbInfo );
		} else {
			DBControl.updateItem( context, dbinfo.id, "_network", net_use );

			if( (dbinfo.state == 102) ||
		        (dbinfo.state == 103))
			{
				DBControl.updateItem( context, dbinfo.id, "_process_id", android.os.Process.myPid() );
				DBControl.SetPkgState( context, false, pkg_name, version_code, 100 );
			}
			else if( dbinfo.state == 110 )
			{
			    return 0;
			} 
			else if( dbinfo.state == 101 )
			{
				if( dbinfo.pid == android.os.Process.myPid() )
				{
			   	   return 0;
				} 
				else
				{
   				   DBControl.updateItem( context, dbinfo.id, "_process_id", android.os.Process.myPid() );
				   DBControl.SetPkgState( context, false, pkg_name, version_code, 100 );
				}
			}			
		}
		
		StationBroadCast.startPkgService( context, StationService.DOWNLOAD, pkg_name, version_code, 100);
		return 0;		
	}
	
	/**
	 * Moves a row in state 100 or 101 to 103 under this process, then starts the download service
	 * with 103. The service is told to stop whenever the row exists, even if its state was not
	 * changed. The return value is always 0.
	 */
	public static int stopDownloadPkg( Context context, Boolean isupdate, String pkg_name, String version_code, String pkg_size, String app_name, String version_name, String Savefile_name ) {
		DBInfo dbinfo = DBControl.GetPkgDBInfo( context, false, pkg_name, version_code );

		if( dbinfo != null ) {
			// Rows in other states keep their state, but the stop request below is still sent.
			if( (dbinfo.state == 101 )||
				(dbinfo.state == 100 ) )
			{
				DBControl.updateItem( context, dbinfo.id, "_process_id", android.os.Process.myPid() );
				DBControl.SetPkgState( context, false, pkg_name, version_code, 103 );
			}
			// When no row exists, nothing is sent.
			StationBroadCast.startPkgService( context, StationService.DOWNLOAD, pkg_name, version_code, 103);
		}
		return 0;		
	}

	/**
	 * Queues installation for a row in state 110 or 300–303 by setting it to 300 and starting the
	 * install service. It returns -1 when there is no row or when the state is not accepted.
	 */
	public static int installPkg( Context context, String pkg_name, String version_code ) {
		
        DBInfo dbinfo = DBControl.GetPkgDBInfo( context, false, pkg_name, version_code );

        if( dbinfo != null ) {
        	// The firmware package's row returns success without queueing any install.
        	if(StationEnv.getFirmwarePkgName().equals(dbinfo.packageName)) {
        		return 0;
        	}
			// The 30x states can be queued again, so a row may be put back to 300 while it is
			// already in that range.
			if( (dbinfo.state == 110 ) ||
				(dbinfo.state == 300) ||
				(dbinfo.state == 301) ||
				(dbinfo.state == 302) ||
				(dbinfo.state == 303) )
			{
				// The owner is set before the state change, as in the download paths.
				DBControl.updateItem( context, dbinfo.id, "_process_id", android.os.Process.myPid() );
				DBControl.SetPkgState( context, false, pkg_name, version_code, 300 );
				StationBroadCast.startPkgService( context, StationService.INSTALL, pkg_name, version_code, 300 );
				return 0;
			}
		}
		return -1;
	}
	
	/**
	 * Moves a package file's install location and reduces the outcome to 0 or -1. Exceptions keep
	 * the initial -1.
	 */
	public static int changeLocationToSD(Context context, String file_path, boolean bLocation) {
		sysServiceManager sysM = new sysServiceManager(context);
		int ret = -1;
		try {
			ret = sysM.changeInstallLocationBack(file_path, bLocation );		
		} catch (IOException e) {			
		} catch (InterruptedException e) {			
		}
		
		// Any negative manager result becomes -1, and any non-negative one becomes 0.
		if(ret < 0)
			ret = -1;
		else
			ret = 0;
		return ret;
	}
	
	/**
	 * Clears a package's data through the system manager, with the same 0 or -1 reduction and
	 * exception handling as changeLocationToSD.
	 */
	public static int clearPackageData(Context context, String file_path) {
		sysServiceManager sysM = new sysServiceManager(context);
		int ret = -1;
		try {
			ret = sysM.clearDataBack(file_path );		
		} catch (IOException e) {			
		} catch (InterruptedException e) {			
		}
		
		if(ret < 0)
			ret = -1;
		else
			ret = 0;
		return ret;
	}	
	
	/**
	 * Installs an APK from the given path through a temporary copy made by
	 * APKFileControl.coyptoHome. The source file must parse as a package, and its name must not
	 * contain com.almero.firmware; otherwise the copy is removed and -1 returned. Install failures
	 * return -507, and the copy is deleted after every attempt.
	 */
	public static int installSDPkg(Context context, String file_path)
	{		
		int ret = -1;
		
		// A null copy returns -1 before any package checks.
		File install_tmp_apk = APKFileControl.coyptoHome(context, file_path);
		if(install_tmp_apk != null)
		{
			sysServiceManager sysM = new sysServiceManager(context);
			
			// Source package check !!!
			protocolPkgInfo src_apk_info = (protocolPkgInfo)sysM.getPackageFileInfo(file_path);
			// Package details come from the source path, not from the temporary copy.
			if(src_apk_info == null)
			{
				install_tmp_apk.delete();
				return -1;
			}
			else
			{
				// Packages with this name fragment are refused even though the file parsed.
				if( src_apk_info.packageName.contains("com.almero.firmware")) {
					install_tmp_apk.delete();
					return -1;
				}
			}
			
			// apkmanager 자신을 업데이트하는 경우
			if("com.almero.app.apkmanager".equals(src_apk_info.packageName)) {
				// When the package being installed is this app itself, auto start is set before
				// the install runs.
				StationConfig.SetAutoStart(context, true);
			}
			
			int str_info = 0;
			
			try {
				String path_instal_apk = install_tmp_apk.getAbsolutePath();
				// If the install throws, ret keeps its initial -1, and the code below maps that to
				// -507.
				ret = sysM.InstallFileBackGround(path_instal_apk);
			} catch (IOException e) {				
			} catch (InterruptedException e) {				
			}
							
			if( install_tmp_apk != null )
			{
		    	install_tmp_apk.delete();
			}

			// The manager's own negative codes are not passed on; every failure becomes -507.
			if(ret < 0)
				str_info = -507;
			else
				str_info = 0;
			
			return str_info;
		}
		return -1;
	}	
	
	/**
	 * Marks a package's row with state 400 and starts the install service with 400. It returns -1
	 * if no row exists.
	 */
	public static int deletePkg( Context context, String pkg_name, String version_code )
	{
        DBInfo dbinfo = DBControl.GetPkgDBInfo( context, false, pkg_name, version_code );

        if( dbinfo == null ) {
        	return -1;
		}

		DBControl.SetPkgState( context, false, pkg_name, version_code, 400 );
		StationBroadCast.startPkgService( context, StationService.INSTALL, pkg_name, version_code, 400 );
		return 0;
	}

	/**
	 * Marks every DB row except the firmware package with state 400, cleans the internal download
	 * directory, and sends one install-service request named ALL_UPDATE_GENERAL_PKG. A null cursor
	 * returns -505 before any cleanup.
	 */
	public static int deleteAllPkg( Context context )
	{				
		// The firmware package name is placed inside single quotes in the selection.
		String szSelection = "_packagename != '" + StationEnv.getFirmwarePkgName() + "'";
	   
		Cursor cursor = DBControl.queryItemCursor(context, szSelection);
	   
		if(cursor != null)
		{
			// On an empty cursor, moveToFirst fails and isAfterLast is true, so the loop does not
			// run and only the cleanup and broadcast follow.
			cursor.moveToFirst();
			boolean isAfterLast = cursor.isAfterLast();
			while(isAfterLast == false) {
				DBInfo dbinfo = DBControl.getDbInfoFromCursor(cursor);
				DBControl.updateItem(context, dbinfo.id, "_state", 400);				
				cursor.moveToNext();
				isAfterLast = cursor.isAfterLast();
			}
			cursor.close();
		} else {
			// Nothing is cleaned and no request is sent on this path.
			return -505;
		}
				
		// Cleanup follows all the state updates and comes before the single request.
		APKFileControl.CleanInterDnDir();	
		
		// 내부저장소 삭제의 경우 One message로 전송한다.
		StationBroadCast.startPkgService( context, StationService.INSTALL, "ALL_UPDATE_GENERAL_PKG", null, 400 );
		return 0;
	}
	
	/**
	 * Deletes the SD backup directory contents through APKFileControl; the return value is always
	 * 0.
	 */
	public static int deleteAllBackupPkg()
	{	
		APKFileControl.CleanSDBackupDir();		
		return 0;
	}
	
    /**
     * Force-deletes a single backup file. A null path does nothing and returns 0, and an
     * IOException returns -1.
     */
    public static int deleteBackupPkg( String path_str)
	{		
		File del_file = null;
		if(path_str != null)
			del_file = new File(path_str);
		
		if(del_file != null)
		{
			try {
				APKFileUtils.forceDelete(del_file);
			} catch (IOException e) {
				return -1;
			}			
		}
		return 0;
	}
    
	/**
	 * Removes the file's MediaStore entry and then deletes the file itself, so the media index
	 * does not keep an entry for a file that no longer exists.
	 */
	public static int deleteBackupPkg( Context context, String path_str)
	{		
		File del_file = null;
		if(path_str != null)
			del_file = new File(path_str);
		
		if(del_file != null)
		{
			// The path given to MediaStore gets a "/mnt" prefix when it has no "/mnt/" in it; for
			// example, "/sdcard/a.apk" becomes "/mnt/sdcard/a.apk". The file deletion below still
			// uses the unprefixed path.
			String sdestpath = del_file.getAbsolutePath(); 
			      if(sdestpath.contains("/mnt/") == false)
				         sdestpath = "/mnt"  + del_file.getAbsolutePath(); 
			      
			// The entry is matched on its DATA column with a bound argument, and deleted from the
			// external files collection.
			String where = MediaStore.MediaColumns.DATA + "=?";		
			context.getContentResolver().delete(MediaStore.Files.getContentUri("external"), where, new String[] { sdestpath });		
		}

		if(del_file != null)
		{
			// The MediaStore delete comes first, so the entry is gone even if forceDelete then
			// fails with -1.
			try {
				APKFileUtils.forceDelete(del_file);
			} catch (IOException e) {
				return -1;
			}			
		}
		return 0;
	}
	
	
	/**
	 * Uninstalls a package through the system manager and returns 0 for a non-negative result; a
	 * negative result or an exception gives -1.
	 */
	public static int uninstallPkg( Context context, String pkg_name)
	{
		sysServiceManager sysM = new sysServiceManager(context);
		int ret = -1;
		try {
			if(sysM.unInstallPackageBack(pkg_name) >= 0)
				ret = 0;
			else
				ret = -1;
		} catch (IOException e) {
			ret = -1;
		} catch (InterruptedException e) {
			ret = -1;
		}
		return ret;
	}
	
    /**
     * Copies an installed package's APK to the SD backup area, returning the copy result. The
     * codes are -102 with no SD card, -1 when the package or its source path is unknown, and -402
     * for too little space. When a backup of the same name exists (-401), the copy is retried
     * under numbered names.
     */
    public static int backupPkg( Context context, String pkg_name, String outpath )
    { 
    	// SD presence is checked before any package lookup.
    	if(APKFileControl.is_sdcard() == false) {
			return -102;
		}
    	
    	ProtocolType protocol = getPkgInfoSys(context, pkg_name);
    	if(protocol.pkg == null) {
    		return -1;
    	}
    	if(protocol.pkg.sOurceDir == null) {
    		return -1;
    	}
    	
    	// The backup is named after the package plus ".apk". The raw source path is used only when
    	// the package name is null.
    	String packageName;
        if( protocol.pkg.packageName == null ) 
        	packageName = protocol.pkg.sOurceDir;
        else
            packageName = protocol.pkg.packageName + ".apk";
        
    	APKFileControl.updateMemoryStatus();
    	long pkg_size = 0;
    	
    	if(protocol.pkg.sOurceDir != null)
    	{
    		APKFileControl apkfile = new APKFileControl();
    		boolean open_flag = apkfile.open_apk( protocol.pkg.sOurceDir );
    		if(open_flag == true)
    		{
    			pkg_size = apkfile.get_size();
    		}
    		apkfile.close_apk();
    	}
    	
		// The space check allows the APK size plus a 32 KiB margin; the one-argument-fewer
		// overload allows 10 MiB.
		if( APKFileControl.mSdAvail <= 32*1024 + pkg_size )
		{
	        return -402;
		}
	    
		// The suffix starts at "0", so the first attempt writes the unnumbered slot that
		// getBackupPath resolves for index 0.
		int i = 0;
		int ret = APKFileControl.copytoSDcard(context, protocol.pkg.sOurceDir, packageName, ""+i);
		File del_file =  null;
		protocolPkgInfo pinfofs = null;
		
		// 같은 이름의 백업 파일이 있으면 번호를 올려 다시 시도
		while( ret == -401 )
		{
			// Each retry first finds the existing file for the current suffix. A null path ends
			// the loop and returns -401.
			String dest_path = APKFileControl.getBackupPath(packageName, ""+i);			
			if(dest_path == null)
				break;
			
			del_file = new File(dest_path);
			if(del_file == null)
				break;
		
			// An empty existing file is taken as a failed earlier copy: it is deleted and the same
			// suffix is retried.
			if(del_file.length() == 0) {				
				del_file.delete();				
				ret = APKFileControl.copytoSDcard(protocol.pkg.sOurceDir, packageName, ""+i);
				if(i > 3)
					break;
			} else {
				// A non-empty file that cannot be parsed as a package ends the retries.
				pinfofs = getPkgInfoFS( context, dest_path );
				if( pinfofs == null ) {
					break;
				}
				// When the existing backup has the same version code, the loop ends with -401,
				// because that version is already backed up.
				if( compareVer( pinfofs.versionCode, protocol.pkg.versionCode ) == DL_VER_EQUAL ) {
					break;
				}
							
				// A different version moves on to the next suffix. For example, an old version in
				// slot 0 makes the method try slot 1.
				i++;
				ret = APKFileControl.copytoSDcard(protocol.pkg.sOurceDir, packageName, ""+i);
				
				// The check happens after the increment, so suffixes 0 to 4 can be tried before
				// the loop stops.
				if(i > 3)
					break;
			}
		}
        return ret;
    }
	
	/**
	 * Same backup flow as the three-argument form. The space check here requires the APK size plus
	 * a 10 MiB margin, and every retry uses the context form of copytoSDcard except the one that
	 * follows a suffix increment.
	 */
	public static int backupPkg( Context context, String pkg_name )
    {  
	    if(APKFileControl.is_sdcard() == false) {
		   return -102;
	    }
		    	
	    ProtocolType protocol = getPkgInfoSys(context, pkg_name);
	    if(protocol.pkg == null) {
		   return -1;
	    }
	    if(protocol.pkg.sOurceDir == null) {
		   return -1;
	    }
		    	
	    String packageName;
	    if( protocol.pkg.packageName == null ) 
	        packageName = protocol.pkg.sOurceDir;
	    else
	        packageName = protocol.pkg.packageName + ".apk";
		        
	    APKFileControl.updateMemoryStatus();
	    long pkg_size = 0;
		    	
	    if(protocol.pkg.sOurceDir != null)
	    {
	    	APKFileControl apkfile = new APKFileControl();
	    	boolean open_flag = apkfile.open_apk( protocol.pkg.sOurceDir );
	    	if(open_flag == true)
	    	{
	    		pkg_size = apkfile.get_size();
	    	}
	    	apkfile.close_apk();
	    }
		    	
	    // For example, a 5 MiB APK needs more than 15 MiB free on the SD card.
	    if( APKFileControl.mSdAvail <= (10*1024*1024 + pkg_size))
	    {
	    	return -402;
	    }
		    
	    int i = 0;
	    int ret = APKFileControl.copytoSDcard(context, protocol.pkg.sOurceDir, packageName, ""+i);
	    File del_file =  null;
	    protocolPkgInfo pinfofs = null;
			
	    while( ret == -401 ) {
	    	String dest_path = APKFileControl.getBackupPath(packageName, ""+i);			
	    	if(dest_path == null)
	    		break;
			
	    	del_file = new File(dest_path);
	    	if(del_file == null)
	    		break;
			
			
	    	if(del_file.length() == 0) {
				del_file.delete();				
				ret = APKFileControl.copytoSDcard(context, protocol.pkg.sOurceDir, packageName, ""+i);
				if(i > 3)
					break;
			} else {
				pinfofs = getPkgInfoFS( context, dest_path );
				if( pinfofs == null ) {
					break;
				}
				if( compareVer( pinfofs.versionCode, protocol.pkg.versionCode ) == DL_VER_EQUAL ) {
					break;
				}
								
				i++;
				ret = APKFileControl.copytoSDcard(protocol.pkg.sOurceDir, packageName, ""+i);
					
				if(i > 3)
					break;
			}
	    }
		        
	    return ret;
    }
	
	/**
	 * Same backup flow, but the target is the external SD card, checked by is_sdcard_external_sd.
	 * It uses its own free-space figure and backup path helper.
	 */
	public static int backupPkgExSD( Context context, String pkg_name )
    {  
	    if(APKFileControl.is_sdcard_external_sd(context) == false) {
		   return -102;
	    }
		    	
	    ProtocolType protocol = getPkgInfoSys(context, pkg_name);
	    if(protocol.pkg == null) {
		   return -1;
	    }
	    if(protocol.pkg.sOurceDir == null) {
		   return -1;
	    }
		    	
	    String packageName;
	    if( protocol.pkg.packageName == null ) 
	        packageName = protocol.pkg.sOurceDir;
	    else
	        packageName = protocol.pkg.packageName + ".apk";
		        
	    // This refreshes mSd_external_sd_Avail, the value the check below reads, rather than the
	    // internal SD figures.
	    APKFileControl.updateMemoryStatus_external_sd(context);
	    long pkg_size = 0;
		    	
	    if(protocol.pkg.sOurceDir != null)
	    {
	    	APKFileControl apkfile = new APKFileControl();
	    	boolean open_flag = apkfile.open_apk( protocol.pkg.sOurceDir );
	    	if(open_flag == true)
	    	{
	    		pkg_size = apkfile.get_size();
	    	}
	    	apkfile.close_apk();
	    }
		    	
	    // The margin is 10 MiB over the APK size, as in backupPkg(context, name).
	    if( APKFileControl.mSd_external_sd_Avail <= (10*1024*1024 + pkg_size))
	    {
	    	return -402;
	    }
		    
	    int i = 0;
	    int ret = APKFileControl.copytoExSD(context, protocol.pkg.sOurceDir, packageName, ""+i);
	    File del_file =  null;
	    protocolPkgInfo pinfofs = null;
			
	    while( ret == -401 ) {
	    	String dest_path = APKFileControl.getBackupExSDPath(packageName, ""+i);			
	    	if(dest_path == null)
	    		break;
			
	    	del_file = new File(dest_path);
	    	if(del_file == null)
	    		break;
			
			
	    	if(del_file.length() == 0) {
				del_file.delete();				
				ret = APKFileControl.copytoExSD(context, protocol.pkg.sOurceDir, packageName, ""+i);
				if(i > 3)
					break;
			} else {
				pinfofs = getPkgInfoFS( context, dest_path );
				if( pinfofs == null ) {
					break;
				}
				if( compareVer( pinfofs.versionCode, protocol.pkg.versionCode ) == DL_VER_EQUAL ) {
					break;
				}
								
				i++;
				ret = APKFileControl.copytoExSD(context, protocol.pkg.sOurceDir, packageName, ""+i);
					
				if(i > 3)
					break;
			}
	    }
		        
	    return ret;
    }	
	
	/**
	 * Copies system directories, this app's data directory, and selected system and proc files
	 * into a debug folder on /storage/sdcard0. Each copy runs independently and ignores its own
	 * failure, so a partial dump still returns 0.
	 */
	public static int backupALLPkg() {
		File system_app_src_dir 	= new File("/system/app");
		File system_lib_src_dir 	= new File("/system/lib");
		File system_bin_src_dir 	= new File("/system/bin");
		File system_xbin_src_dir 	= new File("/system/xbin");		
		File system_framework_src_dir	= new File("/system/framework");
		File build_prob_src_file 		= new File("/system/build.prop");		
		File proc_cpuinfo_src_file 		= new File("/proc/cpuinfo");
		File proc_meminfo_src_file 		= new File("/proc/meminfo");
		File proc_partitions_src_file 	= new File("/proc/partitions");
		File proc_yaffs_src_file 		= new File("/proc/yaffs");
		File proc_vmstat_src_file 		= new File("/proc/vmstat");
		File data_system_packages_list_src_file = new File("/data/system/packages.list");
		File data_system_packages_src_file 		= new File("/data/system/packages.xml");
		File data_station_src_dir 		= new File("/data/data/com.almero.app.apkmanager");

		// Each directory keeps its own subfolder under this prefix, and single files are gathered
		// under "files".
		String prefix_dest_dir = "/storage/sdcard0/VEGA Station/debug";
			
		File system_framework_dst_dir	= new File(prefix_dest_dir + "/sys_framework");
		File system_app_dst_dir 	= new File(prefix_dest_dir + "/sys_app");
		File system_lib_dst_dir 	= new File(prefix_dest_dir + "/sys_lib");
		File system_bin_dst_dir 	= new File(prefix_dest_dir + "/sys_bin");
		File system_xbin_dst_dir 	= new File(prefix_dest_dir + "/sys_xbin");
		File files_dst_dir 			= new File(prefix_dest_dir + "/files");
		File station_dst_dir 		= new File(prefix_dest_dir + "/station");				
		
		// A separate try around each copy lets later items run even if an earlier source is
		// unreadable.
		try {
			APKFileUtils.copyDirectoryToDirectory(system_framework_src_dir, system_framework_dst_dir);
		} catch (IOException e) {			
		}
		try {
			APKFileUtils.copyDirectoryToDirectory(system_app_src_dir, system_app_dst_dir);
		} catch (IOException e) {			
		}
		try {
			APKFileUtils.copyDirectoryToDirectory(system_lib_src_dir, system_lib_dst_dir);
		} catch (IOException e) {			
		}
		try {
			APKFileUtils.copyDirectoryToDirectory(system_bin_src_dir, system_bin_dst_dir);
		} catch (IOException e) {			
		}		
		try {
			APKFileUtils.copyDirectoryToDirectory(system_xbin_src_dir, system_xbin_dst_dir);
		} catch (IOException e) {			
		}		
		try {
			APKFileUtils.copyDirectoryToDirectory(data_station_src_dir, station_dst_dir);
		} catch (IOException e) {			
		}		
		
		// The file copies are placed into one shared folder, so they must all have different
		// names.
		try {
			APKFileUtils.copyFileToDirectory(build_prob_src_file, files_dst_dir);
		} catch (IOException e) {			
		}			
		try {
			APKFileUtils.copyFileToDirectory(proc_cpuinfo_src_file, files_dst_dir);
		} catch (IOException e) {			
		}
		try {
			APKFileUtils.copyFileToDirectory(proc_meminfo_src_file, files_dst_dir);
		} catch (IOException e) {			
		}		
		try {
			APKFileUtils.copyFileToDirectory(proc_partitions_src_file, files_dst_dir);
		} catch (IOException e) {			
		}
		try {
			APKFileUtils.copyFileToDirectory(proc_yaffs_src_file, files_dst_dir);
		} catch (IOException e) {			
		}		
		try {
			APKFileUtils.copyFileToDirectory(proc_vmstat_src_file, files_dst_dir);
		} catch (IOException e) {			
		}
		try {
			APKFileUtils.copyFileToDirectory(data_system_packages_src_file, files_dst_dir);
		} catch (IOException e) {			
		}		
		try {
			APKFileUtils.copyFileToDirectory(data_system_packages_list_src_file, files_dst_dir);
		} catch (IOException e) {			
		}		
		return 0;
	}

	/**
	 * Writes the value as decimal text to auto_up.dat in the autoup folder, replacing earlier
	 * contents. For example, 1 is written as "1". All errors are ignored.
	 */
	public static void setAutoUpgradeValue(int value) {
		FileOutputStream out = null;
		String prefix_dest_dir = "/storage/sdcard0/VEGA Station/autoup";
		File auto_up_dir = new File( prefix_dest_dir );
		// mkdir creates only this last folder, so the parent folder must already exist.
		if(auto_up_dir.exists() == false) {
			auto_up_dir.mkdir();
		}
		
		File auto_up_dat = new File(prefix_dest_dir + "/auto_up.dat");
		
		if(auto_up_dat.exists() == false) {
			try {
				auto_up_dat.createNewFile();
			} catch (IOException e1) {				
			}
		}

		if(auto_up_dat.isFile()) {
			auto_up_dat.setWritable(true);
		}
		
	    try {
	        // Opening with append set to false truncates the file, so only the latest value
	        // remains.
	        out = new FileOutputStream (auto_up_dat, false);
	        int ndata = value;

            String sdatavalue = Integer.toString(ndata); 
	        out.write(sdatavalue.getBytes());	        
	        out.flush();
	    } catch (FileNotFoundException e) {	
	    } catch (IOException e) { 
	    } finally {
	        try {
	        	if(out != null)
	    	        out.close();
	        } catch (IOException e) {	        	
	        }
	    }
	}
	
	/**
	 * Sends the software-update command through the local shell channel. Its reply and all
	 * failures are ignored.
	 */
	public static void requestImageUpdate( Context context )
	{
		protocolServiceManger pm = null;
		try {
			pm = new protocolServiceManger(context, true);
		} catch (protocolException e) {
		} catch (ParserConfigurationException e) {
		} catch (SAXException e) {
		} catch (IOException e) {
        }

		if(pm != null) {
			try {	   			
				String szcmd = PAM_SW_UPDATE;				
				pm.protocolServiceToLocalShell(szcmd + PAM_END_CHAR);				
			} catch (NumberFormatException e) {			
			} catch (UnknownHostException e) {
			} catch (IOException e) { }
		}		
	}
	
	/**
	 * Returns the index of the first entry whose package name equals the given one, or -1. Each
	 * entry's packageName must be non-null, because equals is called on it.
	 */
	public static int getPosAPKList( List<protocolPkgInfo> apk_list, String packagename ) {
		if(apk_list != null) {
			for(int i = 0; i < apk_list.size(); i++) {
				protocolPkgInfo apkinfo = apk_list.get(i);
				if(apkinfo.packageName.equals(packagename)) {
					return i;
				}
			}
			return -1;
		}
		return -1;
	}
	
	/**
	 * Returns the index of the first entry whose source path equals file_name, or -1. Entries with
	 * a null path are skipped.
	 */
	public static int getPosAPKListSD( List<protocolPkgInfo> apk_list, String file_name ) {
		if(apk_list != null) {
			for(int i = 0; i < apk_list.size(); i++) {
				protocolPkgInfo apkinfo = apk_list.get(i);
				// The paths are set by getPkgInfoFS, so entries built there can be found here by
				// file path.
				if(apkinfo.sOurceDir != null && apkinfo.sOurceDir.equals( file_name )) {
					return i;
				}
			}
			return -1;
		}
		return -1;
	}
	
	/**
	 * Removes the first entry with the given package name and returns the index it had, or -1 if
	 * none matched.
	 */
	public static int delAPKList( List<protocolPkgInfo> apk_list, String packagename ) {
		
		int pos = getPosAPKList( apk_list, packagename );
		if(pos >= 0) {
			apk_list.remove(pos);
		} else {
			pos = -1;
		}
		return pos;
	}
	
	/**
	 * Removes the first entry with the given source path and returns the index it had, or -1.
	 */
	public static int delAPKListSD( List<protocolPkgInfo> apk_list, String file_name ) {
		
		int pos = getPosAPKListSD( apk_list, file_name );
		if(pos >= 0) {
			apk_list.remove(pos);
		} else {
			pos = -1;
		}
		return pos;
	}
	
	/**
	 * Appends the installed package's information and returns the new list size, or -1 if the
	 * package is not installed. The list must be non-null.
	 */
	public static int addAPKListSys( Context context, List<protocolPkgInfo> apk_list, String packagename) {
		ProtocolType protocol	= getPkgInfoSys(context, packagename);
		int size;
		if(protocol.pkg != null) {
			apk_list.add(protocol.pkg);
			size = apk_list.size();
		} else {
			size = -1;
		}	
		return size;
	}
	
	/**
	 * Removes every entry whose installed version is not older than the listed version, keeping
	 * only real updates. Entries for packages that are not installed stay. It returns the number
	 * removed, or -1 when none were removed or the list is null.
	 */
	public static int removeAPKListChkVer( Context context, List<protocolPkgInfo> apk_list) {
		int remove_cnt = 0;
		
		if(apk_list != null) {
			for(int i = 0; i < apk_list.size(); i++) {
				protocolPkgInfo apkinfo = apk_list.get(i);
				ProtocolType protocol	= getPkgInfoSys(context, apkinfo.packageName);
				if(protocol.pkg != null) {
					// Arguments are in installed, listed order, so DL_VER_NEW means the listed
					// version is higher and the entry is kept.
					if(StationProtocolControl.compareVer( protocol.pkg.versionCode, apkinfo.versionCode ) != DL_VER_NEW ) {
						apk_list.remove(i);
						remove_cnt++;
						// The index moves back after a removal, so the entry that shifted into
						// slot i is not skipped.
						i--;
					}
				}
			}
			
			if( remove_cnt > 0 ) {
				return remove_cnt;
			} else {
				return -1;
			}
		}
		return -1;
	}			

	/**
	 * Asks the server to compare the local package list and updates the status-bar notices for
	 * apps and firmware. It records the check time and returns 0. It returns -201 when the local
	 * list or manager is unavailable or when the comparison fails.
	 */
	public static int check_noti(Context context, long polling_time)
	{
		List<protocolPkgInfo> local_list = null;
		protocolServiceManger pm = null;
		
		int NetUse = StationConfig.GetNetUse(context);
		sysServiceManager sysM = new sysServiceManager(context);
		// When app notices are enabled, the real installed list is sent. Otherwise a single
		// placeholder entry named "dummy" is sent, so the request still runs and firmware counts
		// still come back.
		if(StationFeature.Feature_NewAndUpdatable_App && StationConfig.GetAppNoti(context) == 1) {
		    local_list = (List)sysM.getInstallPackageList(false);
		} else {
            local_list = new ArrayList<protocolPkgInfo>();
            protocolPkgInfo dummy = new protocolPkgInfo();
            dummy.app_name = "dummy";        
            dummy.packageName = "dummy";
            local_list.add(dummy);			
		}	
		
		// A null installed list means nothing was compared.
		if(local_list == null)
			return -201;
		
		try {
			pm = new protocolServiceManger(context, NetUse );
		} catch (protocolException e2) {
			// A protocolException with error code 0 does not return here, but pm is still null
			// then, so the check below returns -201.
			if(e2.getErrorCode() != 0) {
				return -201;
			}
		} catch (SocketTimeoutException e2) {
			return -201;
		} catch (ParserConfigurationException e2) {
			return -201;
		} catch (SAXException e2) {
			return -201;
		} catch (IOException e2) {
			return -201;
        }

		if(pm == null)
      		return -201;

		
		try {				
			int normal_count = 0, data_count = 0, software_count = 0;
			
			// The comparison fills the manager's counters and lists, and the getters read below
			// depend on it running first.
			pm.getComparedListWithCategory(local_list, StationThreadInfo.CATEGORY_ARR, 0, 20, 0);		
			
			if(StationFeature.Feature_NewAndUpdatable_App && StationConfig.GetAppNoti(context) == 1) {
				// The app count shown to the user is updates plus new apps.
				normal_count = pm.getNNormalUpdateCount();                    
				normal_count = normal_count + pm.getNNormalNewCount();
				data_count = pm.getNNormalDataCount();

	            // Each data item whose installed version is not older than the listed one is
	            // subtracted from data_count. This leaves only the data items that are really
	            // newer.
	            ArrayList<protocolPkgInfo> pkgList = pm.getMNormalDataList();    
	            if(pkgList != null) {
	            	for(int i = 0; i < pkgList.size(); i++) {
	            		protocolPkgInfo item = pkgList.get(i);
	            		if( item != null ) {
	            			ProtocolType install_info = getPkgInfoSysEx(context, item);
	            			if(install_info != null) {
	            				if(install_info.pkg != null) {	
	            					int ver_ret = StationProtocolControl.compareVer( install_info.pkg.versionCode, item.versionCode );
	            					// Items that are not installed, or whose lookup returns null,
	            					// are not subtracted.
	            					if(ver_ret != DL_VER_NEW) {                										
	            						data_count--;
	            					}
	            				}
	            			}
	            		}	            			
	            	}
	            }
            }
			// The firmware count is read in both modes; only the app counts depend on the notice
			// setting.
			software_count = pm.getNFirmWareCount();		
			
            if(StationConfig.DOWN_NOTI_ONLY == true) {                
                if(pm.getFirmwareListData() != null && pm.getFirmwareListData().size() > 0) {
                    protocolPkgInfo info = pm.getFirmwareListData().get(0);                    		
                }

            }

			// The check time is saved once the comparison succeeds, before any notice changes.
			long now_time = System.currentTimeMillis();			
			StationConfig.SetLastNotiTime(context, now_time);			
			
			// Data updates can bring up the notice even when normal_count is 0, and the number
			// shown is still normal_count.
			if((normal_count+data_count) > 0) {
				StationUIControl.SetStateNotification(context, StationUIControl.STATE_NOTI_NEW_AND_UPDATE, normal_count);
			} else {
				StationUIControl.DelStateNotification(context, StationUIControl.STATE_NOTI_NEW_AND_UPDATE);
			}
		
			int sw_noti = StationConfig.GetSWNoti(context);
			// A firmware notice is shown only when firmware updates exist and firmware notices are
			// not turned off; showing it also removes the stop notice.
			if(software_count > 0 && sw_noti != 0) {					
				StationUIControl.SetStateNotification(context, StationUIControl.STATE_NOTI_UPGRADE, software_count);
				StationUIControl.DelStateNotification(context, StationUIControl.STATE_NOTI_SW_STOP_ID);
			} else {				
				StationUIControl.DelStateNotification(context, StationUIControl.STATE_NOTI_UPGRADE);				
			}			
			return 0;
      		
        } catch( protocolException e ) {
    	} catch (IOException e) {
    	} catch (ParserConfigurationException e) {
		} catch (SAXException e) {
	    }
		return -201;
	}
	
	/**
	 * Asks the local service to verify /system and returns result 0 when the reply contains "SKY",
	 * or -1 otherwise. Being synchronized on the class, it cannot overlap with the other
	 * synchronized local-command helpers here.
	 */
	public static synchronized ProtocolType do_system_md5(Context context) {
		ProtocolType protocol = new ProtocolType();
		protocol.result = -1;
		
		protocolServiceManger pm = null;	
		try {
			pm = new protocolServiceManger(context, true);
		} catch (protocolException e1) {
		} catch (ParserConfigurationException e1) {
		} catch (SAXException e1) {
		} catch (IOException e) {
        }		
		
		if(pm != null) {
			try {	   			
				String szcmd = "VERIFY_CHECK_SYSTEM:/system";
				// This overload passes an explicit timeout of 180000, so the verification can run
				// longer than a normal command.
				String ret_str = pm.protocolServiceToLocalShell(szcmd + PAM_END_CHAR, 180000);
				
				// A null reply or any failure keeps the initial -1.
				if(ret_str != null && ret_str.contains("SKY")) {
					protocol.result = 0;
				}
			} catch (NumberFormatException e) {			
			} catch (UnknownHostException e) {
			} catch (IOException e) { }
		}
		return protocol;
	}		
	
    /**
     * Sends an arbitrary command through the local channel and returns the raw reply, or null on
     * any failure. The class lock means only one synchronized command runs at a time.
     */
    public static synchronized String airLog_proc(Context context, String cmd) 
    {    	
		protocolServiceManger pm = null;
		try {
			pm = new protocolServiceManger(context, true);
		} catch (protocolException e) {
		} catch (ParserConfigurationException e) {
		} catch (SAXException e) {
		} catch (IOException e) {
        }

		String s = null;
		if(pm != null) {
			try {	   			
				s = pm.protocolServiceToLocalSendCmd(cmd + PAM_END_CHAR);
			} catch (NumberFormatException e) {			
			} catch (UnknownHostException e) {
			} catch (IOException e) { }
		}
		return s;
    }    
	
    /**
     * 로컬 서비스로 명령을 보내고 응답 문자열을 받는다.
     * @param context 
     * @param cmd 전송할 명령
     * @return 응답 문자열, 실패 시 null
     */
    public static synchronized String pam_proc(Context context, String cmd) 
    {    	
		protocolServiceManger pm = null;
		try {
			pm = new protocolServiceManger(context, true);
		} catch (protocolException e) {
		} catch (ParserConfigurationException e) {
		} catch (SAXException e) {
		} catch (IOException e) {
        }

		String s = null;
		if(pm != null) {
			try {	   			
				s = pm.protocolServiceToLocalSendCmd(cmd + PAM_END_CHAR);
			} catch (NumberFormatException e) {			
			} catch (UnknownHostException e) {
			} catch (IOException e) { }
		}
		return s;
    }
    
	/**
	 * Same as pam_proc: a class-synchronized local command returning the raw reply, or null.
	 */
	public static synchronized String factoryProp_proc(Context context, String cmd) 
    {    	
		protocolServiceManger pm = null;
		try {
			pm = new protocolServiceManger(context, true);
		} catch (protocolException e) {
		} catch (ParserConfigurationException e) {
		} catch (SAXException e) {
		} catch (IOException e) {
        }

		String s = null;
		if(pm != null) {
			try {	   			
				s = pm.protocolServiceToLocalSendCmd(cmd + PAM_END_CHAR);
			} catch (NumberFormatException e) {			
			} catch (UnknownHostException e) {
			} catch (IOException e) { }
		}
		return s;
    }
	
    /**
     * Checks whether a path exists by having the local service run ls on it, with output written
     * to file_search.txt in the app's files directory. getResult then reads that file. It returns
     * false when the manager cannot be built.
     */
    public static synchronized boolean isExistFile(Context context, String filePath)
    { 
    	boolean z = false;
    	final String RESULT_TXT_FILE = "/file_search.txt"; 	
    	protocolServiceManger pm = null;
		try {
			pm = new protocolServiceManger(context, true);
		} catch (protocolException e) {
		} catch (ParserConfigurationException e) {
		} catch (SAXException e) {
		} catch (IOException e) {
        }
		
		if(pm == null) {
			return false;
		}
		// The result file is removed first. Otherwise, if the command fails, getResult could read
		// the output of an earlier lookup.
		String resPath = context.getFilesDir().getPath() + RESULT_TXT_FILE;
		File dFile = new File(resPath);
		if(dFile != null){
			try {
				if(dFile.exists()){				
					APKFileUtils.forceDelete(dFile);
				}
			} catch (IOException e1) {
			}
		}
		
		// 셸 해석을 막기 위해 경로를 작은따옴표로 감싼다
		String cmd = "ls '" + String.valueOf(filePath).replace("'", "'\\''") + "'";
		try {	   						
			// The redirection writes the listing into the files directory, where getResult reads
			// from the same path.
			pm.protocolServiceToLocalShell("EXEC:" + cmd + " > " + resPath + PAM_END_CHAR);					
                			
		} catch (NumberFormatException e) {			
		} catch (UnknownHostException e) {
		} catch (IOException e) { }	
        
		// Send failures are ignored, so the answer depends only on what the result file holds.
		z = getResult(context, filePath);
        
		return z;
    	}
    
    /**
     * Reads file_search.txt and returns true only when a line equals filePath exactly. A line
     * containing an ls error message ends the scan with false, as do a missing file and a read
     * error.
     */
    private static boolean  getResult(Context context, String filePath){    	
    	boolean z = false;
    	final String RESULT_TXT_FILE = "/file_search.txt";
    	String resPath = context.getFilesDir().getPath() + RESULT_TXT_FILE;
    	String result_str = null;    	
    	
    	// A read error leaves result_str null and the method returns false.
    	try { 
    		result_str = APKFileControl.readFileAsString(resPath);
		} catch (IOException e) {		
			e.printStackTrace();
		}	
    	
    	if(result_str != null) {       		
   		 String[] result_split = result_str.split("\n");    		 
   		 for(String pp : result_split) {   			
   			// ls prints these messages when access is refused or the path does not exist, so
   			// finding one means the path was not listed.
   			if( pp.contains("Permission denied") || pp.contains("No such file or directory") ) {
   				break;
   			}     			
    			 
   			// Only a whole-line match counts. For a directory, ls lists its contents instead of
   			// its own path, which gives false unless one of the lines equals filePath.
   			if( pp.equals(filePath) ) {
   				z = true;
   				break;
   			}   		 
   		}
    }
    	
    	return z;
    }
    
}
