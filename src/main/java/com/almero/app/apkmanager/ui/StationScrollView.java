package com.almero.app.apkmanager.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A ScrollView that tells its StationScrollViewInterface listener of every scroll change.
 */
public class StationScrollView extends ScrollView {

	private StationScrollViewInterface mScrollViewListener = null;

	public StationScrollView(Context context) {
		super(context);
	}

	public StationScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public StationScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setScrollViewListener(StationScrollViewInterface listener) {
		mScrollViewListener = listener;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (mScrollViewListener != null)
			mScrollViewListener.onScrollChanged(this, l, t, oldl, oldt);
	}
}
