package com.almero.app.apkmanager.protocol;

/**
 * The device configuration the server hands out (GET_DEVICE_CONFIGURATION); a value the server
 * leaves out stays null.
 */
public class protocolEnv {
	public String sUpdateLimitSize = null ;
	public String sUpdatePolingTime = null ;
	public String sUpgradVerifySet = null ;
}
