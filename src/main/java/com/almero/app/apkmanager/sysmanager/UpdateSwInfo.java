/*
 * Holds an update's version number and version string, defaulting to 0 and empty.
 */
package com.almero.app.apkmanager.sysmanager;

public class UpdateSwInfo {
	public int    ver = 0;
	public String sw_ver = "";
	
}
