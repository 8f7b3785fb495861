/*
 * Caches the views of one list row (icon, name, size, version, button image and progress bar)
 * together with the row's position. This lets an adapter update a recycled row without looking its
 * views up again. setItemInfo fills the core views in one call, while the action button and touch
 * listener are attached through their own setters.
 */
package com.almero.app.apkmanager.item;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

public class stationListAdapterItem{

	private ImageView mIconImage;
	private TextView mAppNameText;
	private ImageView mButtonImage;
	private ProgressBar mProgressBar;
	private TextView mAppSizeText;
	private TextView mAppVersionText;
	private Button mButtonAction;
	private View.OnTouchListener mOnTouchListner; 
	private Context mContext;
	/**
	 * Position of the row this holder currently serves; it is overwritten each time setItemInfo
	 * rebinds the holder to another row.
	 */
	public int mIndex;
	
	/**
	 * mButtonAction and mOnTouchListner are not set here, so they stay null until their own
	 * setters run.
	 */
	public stationListAdapterItem()
	{
		mIconImage = null;
		mAppNameText = null;
		setMAppSizeText(null);
		setMAppVersionText(null);
		mButtonImage = null;
		mProgressBar = null;
		mIndex = 0;
	}
	
	/**
	 * Replaces all six views and the index at once, but leaves the action button and touch
	 * listener as they were; a recycled holder keeps the ones from its previous row.
	 */
	public void setItemInfo(
			int nIndex, 
			ImageView icon,
			TextView appname,
			TextView appsize,
			TextView appversion,
			ImageView button,
			ProgressBar progress
			)
	{
		mIndex = nIndex;
		mIconImage = icon;
		mAppNameText = appname;
		setMAppSizeText(appsize);
		setMAppVersionText(appversion);
		mButtonImage = button;
		mProgressBar = progress;
	}
	
	
	public void setMIconImage(ImageView mIconImage) {
		this.mIconImage = mIconImage;
	}
	public ImageView getMIconImage() {
		return mIconImage;
	}
	public void setMAppNameText(TextView mAppNameText) {
		this.mAppNameText = mAppNameText;
	}
	public TextView getMAppNameText() {
		return mAppNameText;
	}
	public void setMButtonImage(ImageView mButtonImage) {
		this.mButtonImage = mButtonImage;
	}
	public ImageView getMButtonImage() {
		return mButtonImage;
	}
	public void setMProgressBar(ProgressBar mProgressBar) {
		this.mProgressBar = mProgressBar;
	}
	public ProgressBar getMProgressBar() {
		return mProgressBar;
	}

	public void setMAppSizeText(TextView mAppSizeText) {
		this.mAppSizeText = mAppSizeText;
	}

	public TextView getMAppSizeText() {
		return mAppSizeText;
	}

	public void setMAppVersionText(TextView mAppVersionText) {
		this.mAppVersionText = mAppVersionText;
	}

	public TextView getMAppVersionText() {
		return mAppVersionText;
	}

	public void setMButtonAction(Button mButtonAction) {
		this.mButtonAction = mButtonAction;
	}

	public Button getMButtonAction() {
		return mButtonAction;
	}

	public void setMOnTouchListner(View.OnTouchListener mOnTouchListner) {
		this.mOnTouchListner = mOnTouchListner;
	}

	public View.OnTouchListener getMOnTouchListner() {
		return mOnTouchListner;
	}
}
