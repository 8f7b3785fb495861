/*
 * Reads update version info for a package file through sysServiceManager, either for the firmware
 * file named by APKFileControl or for update.zip in the app's files directory.
 */
package com.almero.app.apkmanager.sysmanager;

import android.content.Context;

import com.almero.app.apkmanager.file.APKFileControl;

public class UpdateSW {
	public static UpdateSwInfo getSWInfoFS(Context context,String file_path) {
		sysServiceManager sysM = new sysServiceManager(context);
		// The result is cast, so getUpdateSWFileInfo has to return an UpdateSwInfo or null.
		UpdateSwInfo info = (UpdateSwInfo) sysM.getUpdateSWFileInfo(file_path);

		return info;
	}

	public static UpdateSwInfo getUpdateSwinfo(Context context) {		
		String zipfilename	= APKFileControl.getFirmwarePkgFileName();		
		
		UpdateSwInfo sw_info = null;
		sw_info = getSWInfoFS(context,zipfilename);
		
		return sw_info;
	}
	
	public static UpdateSwInfo getUpdateimginfo(Context context) {		
		String stractivepath	= "/data/data/com.almero.app.apkmanager/files";
		UpdateSwInfo sw_info = null;
		sw_info = getSWInfoFS(context,stractivepath+"/update.zip");
		
		return sw_info;
	}
	
}
