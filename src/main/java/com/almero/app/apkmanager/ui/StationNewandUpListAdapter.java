/*
 * Binds StationuiMainListItem rows to one layout showing name, icon, size, version, one action
 * button, an error image and a progress area. getView inflates or reuses a row and fills the text
 * and icon. makeViewWithOneButton then picks the button label and error image from the list type
 * and from the item's DB state, as mapped by getApkStateIndex. The same mapped state chooses
 * between an animated install image, an error background and a percentage bar. Button taps reach
 * the registered StationOnClickListener after its position field is set; the position-based item
 * setters change items in place without redrawing, and notifyDataSetChanged is dropped while the
 * touch lock is held.
 */
package com.almero.app.apkmanager.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.almero.app.apkmanager.R;
import com.almero.app.apkmanager.StationConfig;
import com.almero.app.apkmanager.item.stationListAdapterItem;

import java.util.ArrayList;

public class StationNewandUpListAdapter extends ArrayAdapter<StationuiMainListItem> {
	
	protected final String TAG = "StationMainListAdapter";

    protected void log(String msg) {
    }
    
	StationOnLongClickListener mStationLongClickListener;
	StationOnClickListener mStationClickListener; 
	StationOnClickListener buttonClickListener1;
	StationOnClickListener buttonClickListener2;

	private Context mContext;
	private ArrayList<stationListAdapterItem> listItem;
	private StationuiMainListItem mCurrentItem;
    private Drawable listdefaultdrawable;
    
    /**
     * States count up from 0, so APK_ERROR is 2, APK_INSTALLING 7, APK_INSTALLED 8 and
     * APK_INSTALL_FAIL 9; the bare 2 and 9 tested in makeViewWithOneButton are these two values.
     * APK_DL_ERROR comes after APK_STATE_MAX and is 11.
     */
    public final int APK_NOTRUNNING   = 0;
    public final int APK_RUNNING 	  = APK_NOTRUNNING + 1;
    public final int APK_ERROR  	  = APK_RUNNING + 1;
    public final int APK_DOWNLOADING  = APK_ERROR + 1;
    public final int APK_VERSIONUP    = APK_DOWNLOADING + 1;
    public final int APK_UPDATING 	  = APK_VERSIONUP + 1;
    public final int APK_UPDATED 	  = APK_UPDATING + 1;
    public final int APK_INSTALLING   = APK_UPDATED + 1;
    public final int APK_INSTALLED    = APK_INSTALLING + 1;
    public final int APK_INSTALL_FAIL = APK_INSTALLED + 1;

    public final int APK_STATE_MAX	= APK_INSTALL_FAIL + 1;
    public final int APK_DL_ERROR	= APK_STATE_MAX + 1;
    
    final int MAX_LIST_ACTION_BUTTON_CNT 	= 5;
    /**
     * List type handed to makeViewWithOneButton on every bind: 107 and 108 have their own button
     * rules, and any other value, including the default 0, uses the general rules.
     */
    private int mListType					= 0;
    private int mListMenyType				= 0;

	/**
	 * While true, notifyDataSetChanged is swallowed, so item setters can run without redrawing
	 * rows; setOnTouchNotifyfree clears it and issues the held-back refresh.
	 */
	private boolean on_touch_lock 			= false; 
    
    public StationNewandUpListAdapter(Context context, int textViewResourceId, ArrayList<StationuiMainListItem> item) {
        super(context, textViewResourceId, item);
        
        mCurrentItem 	  	 = null;
        
        mContext = context;
		setDisPlayInfo();
    }
	
	/**
	 * Same as the three-argument constructor but also sets the list type; the other one leaves it
	 * 0, which falls into the general button rules.
	 */
	public StationNewandUpListAdapter(Context context, int textViewResourceId, ArrayList<StationuiMainListItem> item, int nList) {
        super(context, textViewResourceId, item);
        
        mCurrentItem 	  	= null;
        
        mContext = context;
        mListType		= nList;
		setDisPlayInfo();
    }
	
	public void setDefaultItemDrawable(Drawable itemdrawable) {
		listdefaultdrawable = itemdrawable; 
	}
	
	/** set Display Info */
    private void setDisPlayInfo() {
    	Display display = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay(); 
		DisplayMetrics outMetrics = new DisplayMetrics(); 
		display.getMetrics(outMetrics);    	
    }
    
    /**
     * Only rows bound by getView after this call use the new type; nothing is redrawn here.
     */
    public void setAdapterListType(int nList) {
    	mListType		= nList;
    }
    
    public void setOnTouchNotifyLock() {
    	on_touch_lock = true;
    }
    
    /**
     * Refreshes only when the lock was held, so calling it while unlocked does nothing.
     */
    public void setOnTouchNotifyfree() {   	
    	if(on_touch_lock) {
    		on_touch_lock = false;
    		notifyDataSetChanged();
    	}
    }
    
    /**
     * The cast requires a StationOnClickListener or null; any other View.OnClickListener throws
     * ClassCastException. Its position field is overwritten before each button tap is passed on.
     */
    public void setOnClickListner(View.OnClickListener l) {
    	mStationClickListener = (StationOnClickListener)l;
    }
    
    /**
     * The cast likewise requires a StationOnLongClickListener or null.
     */
    public void setLongClickListener(View.OnLongClickListener l) {
    	mStationLongClickListener = (StationOnLongClickListener)l;
    }
    
    /**
     * Empties and drops listItem, a list held apart from the items this adapter displays; nothing
     * happens when it is already null.
     */
    public void listClear() {
    	if(listItem != null) {
    		log("listItem clear");
    		listItem.clear();
    		listItem = null;
    	}
    }
    
    /**
     * Type 107: install-fail (9) and error (2) get reinstall plus the error image, and other
     * states get install or installing with the error image hidden. Type 108: always delete, with
     * no error image. Any other type: 9 and 2 get reinstall plus the error image, and the rest get
     * download, cancel, continue, installing, or a hidden button once installed. States given no
     * label here keep whatever text the reused row last had.
     */
    private void makeViewWithOneButton(View v, int position, StationuiMainListItem item, int nLisType) {
    	int nState = getApkStateIndex(item.getState());
    	Button mButton = (Button)v.findViewById(R.id.imageItemActionButton);
    	
    	log("OneButton position:" + position + " state:" + nState);
    	if(nLisType == 107) {
    		if(9 != nState && 2 != nState) {
    			ImageView mimg = null;

    			mimg = (ImageView)v.findViewById(R.id.mainListErrorImage);
    			mimg.setVisibility(View.GONE);
    			
    			mButton = (Button)v.findViewById(R.id.imageItemActionButton);
    			mButton.setVisibility(View.VISIBLE);
    			mButton.setClickable(true);
    			
    			if(nState == APK_NOTRUNNING)
        			mButton.setText(R.string.str_btn_install);
    			else if(nState == APK_ERROR) {
        			mButton.setText(R.string.str_btn_continue);
    			}
    			else if(nState == APK_INSTALLING) {
    				mButton.setText(R.string.str_appstate_installing);
    			}
    		}
    		else {
    			mButton.setVisibility(View.VISIBLE);
    			mButton.setText(R.string.str_new_btn_reinstall);
    			
    			ImageView mimg = null;

    			mimg = (ImageView)v.findViewById(R.id.mainListErrorImage);
    			mimg.setVisibility(View.VISIBLE);
    			mimg.setBackgroundResource(R.drawable.skystation_app_progress_error_noti);
    		}
    	}
    	else if(nLisType == 108) {
	    	mButton.setVisibility(View.VISIBLE);
			mButton.setText(R.string.str_btn_delete);
			v.findViewById(R.id.mainListErrorImage).setVisibility(View.GONE);
    	}
    	else {
			if (9 == nState) {    			
				mButton.setVisibility(View.VISIBLE);
				mButton.setText(R.string.str_new_btn_reinstall);
				
				ImageView mimg = null;

				mimg = (ImageView)v.findViewById(R.id.mainListErrorImage);
				mimg.setVisibility(View.VISIBLE);
				mimg.setBackgroundResource(R.drawable.skystation_app_progress_error_noti);
    		}
    		else if(2 == nState) {
    			mButton = (Button)v.findViewById(R.id.imageItemActionButton);
    			
    			mButton.setText(R.string.str_new_btn_reinstall);
    			ImageView mimg = null;
    			
    			mimg = (ImageView)v.findViewById(R.id.mainListErrorImage);
    			mimg.setVisibility(View.VISIBLE);
    			mimg.setBackgroundResource(R.drawable.skystation_app_progress_error_noti);
    		}
			else {
	    		
	    			ImageView mimg = null;
	    			mimg = (ImageView)v.findViewById(R.id.mainListErrorImage);
	    			mimg.setVisibility(View.GONE);
	    			
	    			mButton = (Button)v.findViewById(R.id.imageItemActionButton);
	    			mButton.setVisibility(View.VISIBLE);
	    			mButton.setClickable(true);
	    			
	    			if(nState == APK_NOTRUNNING)
	        			mButton.setText(R.string.str_btn_down);
	        		else if(nState == APK_DOWNLOADING) {
	        			mButton.setText(R.string.str_btn_cancel);
	        		}
	        		else if(nState == APK_DL_ERROR) {
	    				// DB state 102 maps to APK_DL_ERROR (11) and reaches this branch because
	    				// it is neither 2 nor 9; the error image hidden just above is shown again.
	    				ImageView mimg1 = null;

	        			mimg1 = (ImageView)v.findViewById(R.id.mainListErrorImage);
	        			mimg1.setVisibility(View.VISIBLE);
	        			mimg1.setBackgroundResource(R.drawable.skystation_app_progress_error_noti);
	        			
	        			mButton.setText(R.string.str_btn_continue);
	        		}
	        		else if(nState == APK_ERROR) {
	        			mButton.setText(R.string.str_btn_continue);
	        		}
	        		else if(nState == APK_INSTALLING) {
	        			mButton.setText(R.string.str_appstate_installing);
	        		}
	        		else if(nState == APK_INSTALLED) {
	        			// getView sets the button visible before calling this method, so the
	        			// hidden state lasts only until the row is bound again.
	        			mButton.setVisibility(View.GONE);
	        		}
    		}
	    			
    	}
		
		// A new handler is bound on every call and captures this row's position, so a recycled
		// button reports the position it currently shows. The shared listener's position field is
		// written just before its onClick, so it holds the row last tapped.
		mButton.setOnClickListener(new View.OnClickListener() {
			private int mClickPosition;	

			{
				mClickPosition = position;
			}
			
			@Override
			public void onClick(View v) {
				if(mStationClickListener != null) {
					mStationClickListener.position = mClickPosition;
					mStationClickListener.onClick(v);
				}
			}
			
		});
    }  
    
    /**
     * Each bind sets name, icon, size, version, button and progress area again, so a recycled view
     * shows the current item. The progress area shows the animated install image for installing or
     * installed items, the error background for install-fail items, and otherwise the percentage
     * bar, hidden when percent is 0 or less.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = null;
        Context c = getContext();

        if(convertView == null) {
            LayoutInflater mInflater = (LayoutInflater)c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if(mInflater != null) {
            	if(StationConfig.isTablet(mContext)) {
		            v = mInflater.inflate(R.layout.skystation_theme_newup_list_3item, null);            		
            	}
            	else {
		            v = mInflater.inflate(R.layout.skystation_theme_newup_list_3item, null);            		
            	}
                    
            }
        }
        else {
            v = convertView;
        }
        if(convertView == null && v != null) {
            // Keeps the layout's install image background so a reused row can restore it.
            View installView = v.findViewById(R.id.mainListprogressInstall);
            installView.setTag(installView.getBackground());
        }
        
		// A position at or past getCount returns the row without filling it.
		if( position < getCount() ) {
			StationuiMainListItem item = getItem(position);
	
	        if(item != null) {
	        	LinearLayout itemlayout = (LinearLayout) v.findViewById(R.id.LinearItemlayout);
	        	itemlayout.setFocusable(false);
	        	itemlayout.setFocusableInTouchMode(false);
	        	
	            TextView name = (TextView) v.findViewById(R.id.mainListNameText);
	            if(name != null){
	            	name.setText(item.getName());
	            	name.setSelected(true);
	            }
	
	            ImageView icon = (ImageView) v.findViewById(R.id.mainListIconImage);
	            icon.setFocusable(false);
	            icon.setFocusableInTouchMode(false);

	            if(icon != null){
                    if(item.getIcon() != null) {
                        Drawable icondrawabl = item.getIcon();
                        icon.setBackground(icondrawabl);
                    }
                    else {
                        // Set on every bind so a recycled row doesn't keep the previous item's
                        // icon when this item has none.
                        icon.setBackground(mContext.getResources().getDrawable(R.drawable.popup_item_thumb));
                    }
	            }

	            TextView size = (TextView) v.findViewById(R.id.mainListSizeText);
	            if(size != null) {
	            	String szSize = uiUtil.convertSizeStr(item.getSize());
	            	size.setText(szSize);
	            }

	        	TextView version = (TextView) v.findViewById(R.id.mainListVersionText);
	        	if(version != null) {
	        		if(item.getVersion() != null) {
	        			version.setText(item.getVersion());
	        			version.setSelected(true);
	        		}
	        		else {
	        			// A null version shows the literal text unknown.
	        			version.setText("unknown");
	        			version.setSelected(true);
	        		}
	        	}

	        	// Forced visible before makeViewWithOneButton, which undoes a GONE left by an
	        	// earlier bind of an installed item and covers the branches there that never set
	        	// visibility.
	        	Button mButton = (Button) v.findViewById(R.id.imageItemActionButton);
	        	mButton.setFocusable(false);
	        	mButton.setFocusableInTouchMode(false);
	        	mButton.setVisibility(View.VISIBLE);

	        	makeViewWithOneButton(v, position, item, mListType);
	
				int nState = getApkStateIndex(item.getState());	
				ProgressBar progress = (ProgressBar)v.findViewById(R.id.mainListProgressBar);
				progress.setFocusable(false);
				progress.setFocusableInTouchMode(false);
				
				ImageView progressinstall = (ImageView)v.findViewById(R.id.mainListprogressInstall);
				progressinstall.setFocusable(false);
				progressinstall.setFocusableInTouchMode(false);
				
				LinearLayout progressLayout = (LinearLayout)v.findViewById(R.id.mainListProgressLayout);
				progressLayout.setFocusable(false);
				progressLayout.setFocusableInTouchMode(false);
				
				if (APK_INSTALLING == nState || APK_INSTALLED == nState) {
					progress.setVisibility(View.GONE);
					
					if(progressLayout.getVisibility() != View.VISIBLE)
						progressLayout.setVisibility(View.VISIBLE);
					progressinstall.setVisibility(View.VISIBLE);
					
					// Restores the background saved at inflation, since the install-fail branch
					// below replaces it with the error background on the same recycled view.
					progressinstall.setBackground((Drawable)progressinstall.getTag());
					Animation aniScale = AnimationUtils.loadAnimation(mContext,  R.anim.progress_push_right_in);
					// 5242880 bytes is 5 × 1024 × 1024. The size string must parse as a long or
					// Long.parseLong throws; e.g. "6000000" animates for 5000 ms and "1048576" for
					// 2000 ms.
					if(Long.parseLong(item.getSize()) > 5242880) {	// Over 5MB
						aniScale.setDuration(5000);
					}
					else {
						aniScale.setDuration(2000);
					}
					progressinstall.setAnimation(aniScale);
				}
				else if(APK_INSTALL_FAIL == nState) {
					if(progressLayout.getVisibility() != View.VISIBLE)
						progressLayout.setVisibility(View.VISIBLE);
					progressinstall.setVisibility(View.VISIBLE);
					progressinstall.setBackgroundResource(R.drawable.skystation_app_progress_error_bg);
					
					ImageView mimg = null;
				
					mimg = (ImageView)v.findViewById(R.id.mainListErrorImage);
					
					mimg.setFocusable(false);
					mimg.setFocusableInTouchMode(false);
					
        			mimg.setVisibility(View.VISIBLE);
        			mimg.setBackgroundResource(R.drawable.skystation_app_progress_error_noti);
				}
				else {
					// Clears the animation and hides the install image so a row recycled from an
					// installing item stops showing it.
					progressinstall.clearAnimation();
					progressinstall.setVisibility(View.GONE);
					if(progress != null) {
						int nPercent = item.getPercent();
						
						// Zero or a negative percent hides the whole progress area; e.g. 40 shows
						// the bar at 40 of 100.
						if(nPercent <= 0) {
							progressLayout.setVisibility(View.GONE);
							progress.setVisibility(View.GONE);
						}
						else {
							progressLayout.setVisibility(View.VISIBLE);
							progress.setVisibility(View.VISIBLE);						
							progress.setMax(100);
							progress.setProgress(nPercent);
						}
					}
				}
	        }
		}

        return v;
    }
    
    /**
     * Single selection: the item at position takes fChecked only when it is true, and every other
     * item is cleared. So setItemCheck(2, true) on four items leaves only item 2 checked, and
     * setItemCheck(2, false) clears all. A position at or past getCount changes nothing.
     */
    public void setItemCheck(int position, boolean fChecked) {
    	if( position < getCount() ) {
	        for (int i = 0; i < getCount(); i++) {
	            StationuiMainListItem item = getItem(i);
	            stationListAdapterItem mAdapterItem = null;
	            if(listItem != null && i < listItem.size()) {
	            	mAdapterItem = listItem.get(position);
	            	mAdapterItem.getMIconImage();
	            }
	            if(i == position && fChecked == true) {
	            	if(item != null) {
	            		item.setCheck(fChecked);
	            	}
	            }
	            else {
	            	if(item != null)
	            		item.setCheck(false);
	            }
	        }
    	}
    }
    
    /**
     * Positions past the end and null items give false; only the upper bound is checked.
     */
    public boolean getItemCheck(int position) {
    	boolean fRet = false;
    	if( position < getCount() ) {
    		StationuiMainListItem item = getItem(position);
    		if(item != null)
    			fRet = item.getCheck();
    	}
    	return fRet;
    }
    
    /**
     * Stores the percent without redrawing; getView shows the bar only for values above 0, and
     * only outside the installing, installed and install-fail states.
     */
    public void setItemProgress(int position, int nPercent) {
    	if( position < getCount() ) {
    		StationuiMainListItem item = getItem(position);
    		if(item != null)
    			item.setPercent(nPercent);
    	}
    }
    
    /**
     * Zero is the value getView treats as no progress, hiding the progress area.
     */
    public void deleteItemProgress(int position) {
    	if( position < getCount() ) {
    		StationuiMainListItem item = getItem(position);
    		if(item != null)
    			item.setPercent(0);
    	}
    }
    
    /**
     * Stores a raw DB state code, not a display index; getView maps it through getApkStateIndex
     * when drawing.
     */
    public void setItemState(int position, int nDBState) {
    	if( position < getCount() ) {
    		StationuiMainListItem item = getItem(position);
    		if(item != null)
    			item.setState(nDBState);
    	}
    }
    
    /**
     * Returns the raw DB code, or -100 when the position is past the end or the item is null.
     */
    public int getItemState(int position) {
    	if( position < getCount() ) {
    		StationuiMainListItem item = getItem(position);
    		if(item != null)
    			return item.getState();
    	}
    	return -100;
    }
    
    public void setItemIcon(int position, Drawable imgIcon) {
    	if( position < getCount() ) {
    		StationuiMainListItem item = getItem(position);
    		if(item != null)
    			item.setIcon(imgIcon);
    	}
    }
    
    public void setItemSize(int position, String szSize) {
    	if( position < getCount() ) {
    		StationuiMainListItem item = getItem(position);
    		if(item != null)
    			item.setSize(szSize);
    	}
    }
    
    public void setItemVersion(int position, String szVersion) {
    	if( position < getCount() ) {
    		StationuiMainListItem item = getItem(position);
    		if(item != null)
    			item.setVersion(szVersion);
    	}
    }
 
    public void setItemDeleteEnable(int position, boolean bEnable)  {
    	if( position < getCount() ) {
    		StationuiMainListItem item = getItem(position);
    		if(item != null)
    			item.setBEnableDelte(bEnable);
    	}
    }
    
    /**
     * Returns false for positions past the end or a null item.
     */
    public boolean getItemDeleteEnable(int position, boolean bEnable)  {
    	if( position < getCount() ) {
    		StationuiMainListItem item = getItem(position);
    		if(item != null)
    			return item.isBEnableDelte();
    	}
    	return false;
    }
    
    /**
     * Skipped entirely while the touch lock is held; the refresh is not queued, and only
     * setOnTouchNotifyfree issues it again.
     */
    @Override
    public void notifyDataSetChanged() {
    	if(on_touch_lock == false)
	    	super.notifyDataSetChanged();
    }
    
	/** Maps a DB app state to the list's display state index */
	private int getApkStateIndex(int nDBState )
	{
		// Codes not listed below, such as 0 or 11, stay APK_NOTRUNNING; e.g. 301 gives
		// APK_INSTALLING (7) and 102 gives APK_DL_ERROR (11). No code maps to APK_STATE_MAX.
		int nIndex = APK_NOTRUNNING;
		
		switch(nDBState)
		{
		case 10:
			nIndex = APK_RUNNING;
			break;
		case 12:
			nIndex = APK_VERSIONUP;
			break;
		case 100:
		case 101:
		case 110:
		case 200:
		case 201:
		case 204:
			nIndex = APK_DOWNLOADING;
			break;
		case 102:
			nIndex = APK_DL_ERROR;
			break;
		case 205:
		case 206:
			nIndex = APK_UPDATING;
			break;
		case 207:
			nIndex = APK_ERROR;
			break;
		case 210:
			nIndex = APK_UPDATED;
			break;
		case 300:
		case 301:
			nIndex = APK_INSTALLING;
			break;
		case 302:
			nIndex = APK_INSTALL_FAIL;
			break;			
		case 310:
			nIndex = APK_INSTALLED;
			break;			
		default :
			break;			
		}
		return nIndex;
	}

	public void setmListMenyType(int mListMenyType) {
		this.mListMenyType = mListMenyType;
	}

	public int getmListMenyType() {
		return mListMenyType;
	}
    
}
