/*
 * Mutable model for one app row, holding the icon, name, size string, version, raw state code and
 * progress percent, plus selection and display flags. StationNewandUpListAdapter reads icon, name,
 * size, version, state and percent when drawing a row. It updates check, state, percent, icon,
 * size, version and the delete flag in place by position.
 */
package com.almero.app.apkmanager.ui;

import android.graphics.drawable.Drawable;

public class StationuiMainListItem {
	protected static final String TAG = "StationuiMainListItem";

	private Drawable icon;
	private String name;
	/**
	 * Kept as text; the adapter passes it to Long.parseLong for installing and installed rows, so
	 * it should be a decimal byte count.
	 */
	private String size;
	private String version;
	/**
	 * Raw DB state code rather than a display index; the adapter maps it, and codes it doesn't
	 * list are shown as not running.
	 */
	private int state;
	/**
	 * A value of 0 or less hides the row's progress area.
	 */
	private int percent;
	private boolean check;
	private boolean bExtend;
	private String strBtText;
	private boolean buttonImageChange;
	private int buttonImageType;
	private boolean bEnableDelte;
	private boolean bMultiSd = false;
	
	public boolean bselected = false;
	
	public StationuiMainListItem(Drawable imgIcon, String szName,
			String szSize, String szVersion, int nState, int nPercent) {
		icon = imgIcon;
		name = szName;
		size = szSize;
		version = szVersion;
		state = nState;
		percent = nPercent;
		// Every new item starts unchecked, whichever constructor is used.
		check = false;
	}
	
	/**
	 * Defaults to no icon, name Unknown, size 0, version 0.0 and state code 1, with percent 0
	 * supplied by the five-argument constructor.
	 */
	public StationuiMainListItem() {
		this(null, "Unknown", "0", "0.0", 1);
	}
	
	public StationuiMainListItem(Drawable imgIcon, String szName,
			String szSize, String szVersion, int nState) {
		this(imgIcon, szName, szSize, szVersion, nState, 0);
	}
	
	public Drawable getIcon() {
		return icon;
	}
	
	public String getName() {
		return name;
	}
	
	public String getSize() {
		return size;
	}
	
	public String getVersion() {
		return version;
	}
	
	public int getState() {
		return state;
	}
	
	public int getPercent() {
		return percent;
	}
	
	public boolean getCheck() {
		return check;
	}
	
	public void setIcon(Drawable imgIcon) {
		icon = imgIcon;
	}
	
	public void setSize(String szSize) {
		size = szSize;
	}
	
	public void setVersion(String szVersion) {
		version = szVersion;
	}
	
	public void setState(int nState) {
		state = nState;
	}
	
	public void setPercent(int nPercent) {
		percent = nPercent;
	}
	
	public void setCheck(boolean fChecked) {
		check = fChecked;
	}

	public void setStrBtText(String strBtText) {
		this.strBtText = strBtText;
	}

	public String getStrBtText() {
		return strBtText;
	}

	public void setBExtend(boolean bExtend) {
		this.bExtend = bExtend;
	}

	public boolean isBExtend() {
		return bExtend;
	}

	public void setButtonImageChange(boolean buttonImageChange) {
		this.buttonImageChange = buttonImageChange;
	}

	public void setButtonImageType(int buttonImageType) {
		this.buttonImageType = buttonImageType;
	}

	public int getButtonImageType() {
		return buttonImageType;
	}

	public boolean isButtonImageChange() {
		return buttonImageChange;
	}

	public void setBEnableDelte(boolean bEnableDelte) {
		this.bEnableDelte = bEnableDelte;
	}

	public boolean isBEnableDelte() {
		return bEnableDelte;
	}
	
	public void setbMultiSd(boolean bMultiSd) {
		this.bMultiSd = bMultiSd;
	}

	public boolean isbMultiSd() {
		return bMultiSd;
	}

}
