package com.almero.app.apkmanager.protocol;

import android.graphics.drawable.Drawable;

/**
 * One package as the store protocol and the local lists carry it: the server's fields (parsed
 * from an APIF element) and the local ones (source path, run statistics, database row id, icon).
 * Version codes and sizes are kept as text, as the server sends them.
 */
public class protocolPkgInfo {
	public String packageName = null ;
	public String app_name = null ;
	public String versionCode = null ;
	public String versionName = null ;
	public String pkgSize = null ;
	public String pkgCreateDate = null ;
	public String pkgDescription = null ;
	public String sOurceDir = null ;
	public int sapkid = 0 ;					// row id in the download table
	public int pkgdataInit = 0 ;			// 1: the package needs the user's data to be reset
	public Drawable iCon = null ;
	public String strUnZipsize = null ;
	public String strCheckSum = null ;		// MD5 of the package file
	public String sVerPkgId = null ;		// the server's id of this package version
	public long pkgRunTime = 0 ;
	public int pkgRunCount = 0 ;
	public int pkgIsdelteable = 0 ;			// 0: user app, 1: system app, 2: updated system app
	public String pkgHttpDnUrl = null ;
	public boolean is_rate = false ;		// the download is billed

	public protocolPkgInfo(){
	}

	public protocolPkgInfo(String packageName, String versionCode, String versionName, String pkgSize, String pkgCreateDate){
		this.packageName = packageName ;
		this.versionCode = versionCode ;
		this.versionName = versionName ;
		this.pkgSize = pkgSize ;
		this.pkgCreateDate = pkgCreateDate ;
	}

	public protocolPkgInfo(String packageName, String versionCode, String versionName, String pkgSize, String pkgCreateDate,
			String pkgDescription, String app_name){
		this(packageName, versionCode, versionName, pkgSize, pkgCreateDate);
		this.pkgDescription = pkgDescription ;
		this.app_name = app_name ;
	}

	public protocolPkgInfo(protocolPkgInfo src){
		packageName = src.packageName ;
		app_name = src.app_name ;
		versionCode = src.versionCode ;
		versionName = src.versionName ;
		pkgSize = src.pkgSize ;
		pkgCreateDate = src.pkgCreateDate ;
		pkgDescription = src.pkgDescription ;
		sOurceDir = src.sOurceDir ;
		sapkid = src.sapkid ;
		pkgdataInit = src.pkgdataInit ;
		iCon = src.iCon ;
		strUnZipsize = src.strUnZipsize ;
		strCheckSum = src.strCheckSum ;
		sVerPkgId = src.sVerPkgId ;
		pkgRunTime = src.pkgRunTime ;
		pkgRunCount = src.pkgRunCount ;
		pkgIsdelteable = src.pkgIsdelteable ;
		pkgHttpDnUrl = src.pkgHttpDnUrl ;
		is_rate = src.is_rate ;
	}

	public void setPkgSouceDir(String dir){
		sOurceDir = dir ;
	}
}
