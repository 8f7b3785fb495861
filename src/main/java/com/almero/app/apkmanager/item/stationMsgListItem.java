/*
 * Plain record for one message entry: text, image URL, expiry time, info URL, date and index, all
 * stored as strings. Nothing here parses or validates the date, expiry or index, so any conversion
 * to numbers or times is up to the code that reads them.
 */
package com.almero.app.apkmanager.item;

public class stationMsgListItem {

	private String mStrMsg;
	private String mImgUrl;
	private String mStrExpTime;
	private String mInfoUrl;
	private String mDate;
	private String mMsgIndex;
	
	/**
	 * All six fields start null; setters fill them one at a time.
	 */
	public stationMsgListItem(){
		mStrMsg 	= null;
		mImgUrl 	= null;
		mStrExpTime = null;
		mInfoUrl 	= null;
		mDate		= null;
		mMsgIndex	= null;
	}
	
	/**
	 * Arguments are stored in order: msg, image URL, expiry, info URL, date, index. Swapping two
	 * strings would not be caught at compile time.
	 */
	public stationMsgListItem(String msg, String imgurl, String expTime, String infourl, String date, String index){
		mStrMsg 	= msg;
		mImgUrl 	= imgurl;
		mStrExpTime = expTime;
		mInfoUrl 	= infourl;
		mDate 		= date;
		mMsgIndex	= index;
	}

	public String getMStrMsg() {
		return mStrMsg;
	}

	public void setMStrMsg(String strMsg) {
		this.mStrMsg = strMsg;
	}

	public String getMImgUrl() {
		return mImgUrl;
	}

	public void setMImgUrl(String imgUrl) {
		this.mImgUrl = imgUrl;
	}

	public String getMStrExpTime() {
		return mStrExpTime;
	}

	public void setMStrExpTime(String strExpTime) {
		this.mStrExpTime = strExpTime;
	}

	public String getMInfoUrl() {
		return mInfoUrl;
	}

	public void setMInfoUrl(String infoUrl) {
		this.mInfoUrl = infoUrl;
	}

	public String getMDate() {
		return mDate;
	}

	public void setMDate(String date) {
		this.mDate = date;
	}
	
	public String getMMsgIndex() {
		return mMsgIndex;
	}

	public void setMMsgIndex(String msgIndex) {
		this.mMsgIndex = msgIndex;
	}

}
