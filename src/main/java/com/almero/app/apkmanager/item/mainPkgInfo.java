/*
 * Holds one package's name, version code, version name and file path as plain strings, reachable
 * both as public fields and through matching getters and setters.
 */
package com.almero.app.apkmanager.item;

public class mainPkgInfo {
	public String 	mPkgname;
	/**
	 * Version code is kept as text, so comparing two versions needs a numeric parse first: as
	 * strings, "10" sorts before "9".
	 */
	public String 	mVersionCode;
	public String 	mVersionName;
	public String	mPkgPath;

	/**
	 * Every field starts null, so readers must allow for null until a setter or the four-argument
	 * constructor fills it.
	 */
	public mainPkgInfo() {
		mPkgname 		= null;
		mVersionCode 	= null;
		mVersionName 	= null;
		mPkgPath		= null;
	}
	
	public mainPkgInfo(String pkgname, String versioncode, String versionname, String pkgpath) {
		mPkgname 		= pkgname;
		mVersionCode 	= versioncode;
		mVersionName 	= versionname;
		mPkgPath		= pkgpath;
	}
	
	public String getMPkgname() {
		return mPkgname;
	}

	public void setMPkgname(String pkgname) {
		this.mPkgname = pkgname;
	}

	public String getMVersionCode() {
		return mVersionCode;
	}

	public void setMVersionCode(String versionCode) {
		this.mVersionCode = versionCode;
	}

	public String getMVersionName() {
		return mVersionName;
	}

	public void setMVersionName(String versionName) {
		this.mVersionName = versionName;
	}
	
	public String getMPkgPath() {
		return mPkgPath;
	}
	
	public void setMPkgPath(String pkgPath) {
		this.mPkgPath = pkgPath;
	}

}
