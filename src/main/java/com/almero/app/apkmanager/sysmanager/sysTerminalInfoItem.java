/*
 * Holds a device's identity, display metrics and software version strings in public fields. The
 * constructors fill the identity fields, including a serial in one overload. setLcdInfo turns
 * numeric display metrics into strings, and the setTerminalSwInfo overloads fill the version
 * fields. getLcdInfo and toString join chosen fields with colons.
 */
package com.almero.app.apkmanager.sysmanager;

public class sysTerminalInfoItem {
	/**
	 * These seven display fields hold text produced by setLcdInfo and stay null until it is
	 * called.
	 */
	public String desity=null;
	public String densityDpi=null;
	public String heightpixels=null;
	public String scaledDensity=null;
	public String widthPixels=null;
	public String xdpi=null;
	public String ydpi=null;
	
	public String terminalId=null;
	public String RELEASE=null;
	public String SWVER=null;
	public String PRODUCT=null;
	public String DEVICE=null;
	public String BRAND=null;
	public String MODEL=null;
	public String MANUFACTURER=null;
	public String SDK = null;
	public String LOCATION = null;
	public String PHONE_NUM =null;
	/**
	 * Has no initializer, but as a field it still starts out null.
	 */
	public String sDEVICE_IMEI_OR_IMSI;
	public String sFIRMWARE_VERSION = null;
	public String sBASEBAND_VERSION = null;
	public String sBUILD_NUMBER = null;
	public String sBOARD_SOFT_VER = null;
	public String sSimNetwrokInfo = null;
	public String sSKYSTATION_VER = null;
	public String sDEVICE_SERIAL = null;
	public String sCarrierInfo = null;
	
	/**
	 * Setting these fields to null again changes nothing. Fields not listed, such as
	 * sSimNetwrokInfo, are null by default.
	 */
	public sysTerminalInfoItem(){
		
		desity=null;
		densityDpi=null;
		heightpixels=null;
		scaledDensity=null;
		widthPixels=null;
		xdpi=null;
		ydpi=null;
		
		terminalId=null;
		RELEASE=null;
		SWVER=null;
		PRODUCT=null;
		DEVICE=null;
		BRAND=null;
		MODEL=null;
		MANUFACTURER=null;
		SDK=null;
		LOCATION=null;
		
		PHONE_NUM=null;
		
		desity=null;
		densityDpi=null;
		heightpixels=null;
		scaledDensity=null;
		widthPixels=null;
		xdpi=null;
		ydpi=null;
		sFIRMWARE_VERSION=null;
		sBASEBAND_VERSION=null;
		sBUILD_NUMBER=null;
		sBOARD_SOFT_VER=null;
		sSKYSTATION_VER=null;
		sDEVICE_SERIAL =null;
		sCarrierInfo = null;
	}
	
	/**
	 * Note the argument order: release, swversion, PRODUCT, BRAND, then model. SDK, LOCATION,
	 * sSKYSTATION_VER, sDEVICE_SERIAL and sCarrierInfo stay null.
	 */
	public sysTerminalInfoItem(String terminalId,String release, String swversion, String PRODUCT,String BRAND, String model,String DEVICE,String Manufacture)
	{
		this.terminalId=terminalId;
		this.RELEASE=release;
		this.MODEL=model;
		this.SWVER=swversion;
		this.PRODUCT=PRODUCT;
		this.BRAND=BRAND;
		this.DEVICE=DEVICE;
		this.MANUFACTURER=Manufacture;
		
		this.PHONE_NUM=null;
		
		
		desity=null;
		densityDpi=null;
		heightpixels=null;
		scaledDensity=null;
		widthPixels=null;
		xdpi=null;
		ydpi=null;
		
		sFIRMWARE_VERSION=null;
		sBASEBAND_VERSION=null;
		sBUILD_NUMBER=null;
		sBOARD_SOFT_VER=null;
	}
	
	/**
	 * Same as the eight-argument constructor, except that sDEVICE_SERIAL is set from devSerial.
	 */
	public sysTerminalInfoItem(String terminalId,String release, String swversion, String PRODUCT,String BRAND, String model,String DEVICE,String Manufacture,String devSerial)
	{
		this.terminalId=terminalId;
		this.RELEASE=release;
		this.MODEL=model;
		this.SWVER=swversion;
		this.PRODUCT=PRODUCT;
		this.BRAND=BRAND;
		this.DEVICE=DEVICE;
		this.MANUFACTURER=Manufacture;
		
		this.PHONE_NUM=null;
		
		desity=null;
		densityDpi=null;
		heightpixels=null;
		scaledDensity=null;
		widthPixels=null;
		xdpi=null;
		ydpi=null;
		
		sFIRMWARE_VERSION=null;
		sBASEBAND_VERSION=null;
		sBUILD_NUMBER=null;
		sBOARD_SOFT_VER=null;
		
		sDEVICE_SERIAL = devSerial;
	}
	
	
	/**
	 * Uses Float.toString and Integer.toString, so for example 1.5f becomes "1.5", xdpi 240f
	 * becomes "240.0" and densityDpi 240 becomes "240".
	 */
	public void setLcdInfo(float desity, int densityDpi, int heightpixels,float scaledDensity,int widthPixels, float xdpi, float ydpi)
	{
		this.desity = Float.toString(desity);
		this.densityDpi = Integer.toString(densityDpi);
		this.heightpixels = Integer.toString(heightpixels);
		this.scaledDensity = Float.toString(scaledDensity);
		this.widthPixels = Integer.toString(widthPixels);
		this.xdpi = Float.toString(xdpi);
		this.ydpi=Float.toString(ydpi);
		
	}
	
	/**
	 * Leaves sDEVICE_SERIAL unchanged. The five-argument overload also sets it.
	 */
	public void setTerminalSwInfo(String FirmWVersion,String BaseBandVersion, String sBuildNum,String sBoardSoftv )
	{
		this.sFIRMWARE_VERSION = FirmWVersion;
		this.sBASEBAND_VERSION = BaseBandVersion;
		this.sBUILD_NUMBER = sBuildNum;
		this.sBOARD_SOFT_VER = sBoardSoftv;
				
	}
	public void setTerminalSwInfo(String FirmWVersion,String BaseBandVersion, String sBuildNum,String sBoardSoftv, String sdevseiral )
	{
		this.sFIRMWARE_VERSION = FirmWVersion;
		this.sBASEBAND_VERSION = BaseBandVersion;
		this.sBUILD_NUMBER = sBuildNum;
		this.sBOARD_SOFT_VER = sBoardSoftv;
		this.sDEVICE_SERIAL = sdevseiral;
		
	}
	
	public String getTerminalModelName()
	{
		return this.MODEL;
	}
	
	public void setSkyStationVer(String ver)
	{
		this.sSKYSTATION_VER = ver;
	}
	
	/**
	 * The order is density, densityDpi, height, scaledDensity, width, xdpi, ydpi, for example
	 * "1.5:240:800:1.5:480:240.0:240.0". Any unset field appears as the text "null".
	 */
	public String getLcdInfo()
	{
		
		return this.desity+":"+this.densityDpi+":"+this.heightpixels+":"+this.scaledDensity+":"+this.widthPixels+":"+this.xdpi+":"+this.ydpi;
	}
	
	/**
	 * The fields appear in a different order from the constructor arguments, and PHONE_NUM shows
	 * as "null" unless it is assigned directly.
	 */
	public String toString()
	{
		return this.terminalId+":"+this.RELEASE+":"+this.MODEL+":"+this.PRODUCT+":"+this.BRAND+":"+this.DEVICE+":"+this.PHONE_NUM;
	}
	

}
