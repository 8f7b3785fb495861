/*
 * Draws StationuiMainListItem rows from skystation_theme_uilist_3item, with name, icon, size,
 * version, an action button or checkbox, and a progress area. Each item's raw DB state code is
 * mapped by getApkStateIndex to an APK_* index, which picks the button text, the error marker and
 * whether an install animation or a percent bar shows. mListType chooses between one-button rows
 * and checkbox rows. Row click handlers write their position into a shared StationOnClickListener
 * or StationOnLongClickListener before calling it. The setItem* methods change item fields without
 * redrawing, and notifyDataSetChanged is held back while the touch lock is set.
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
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.almero.app.apkmanager.R;
import com.almero.app.apkmanager.StationConfig;
import com.almero.app.apkmanager.item.stationListAdapterItem;

import java.util.ArrayList;

public	class	StationMainListAdapter	extends ArrayAdapter<StationuiMainListItem>
{
	protected final String TAG = "StationMainListAdapter";
	

	/*
	 *  list item state indices
	 */
	public final int APK_NOTRUNNING			= 0;		
	public final int APK_RUNNING			= 1;
	public final int APK_ERROR				= 2;
	public final int APK_DOWNLOADING        = 3;
	public final int APK_VERSIONUP			= 4;
	public final int APK_UPDATING			= 5;
	public final int APK_UPDATED			= 6;
	public final int APK_INSTALLING			= 7;
	public final int APK_INSTALLED			= 8;
	public final int APK_INSTALL_FAIL		= 9;
	/**
	 * APK_STATE_MAX sits between the state values, not after them: APK_DL_ERROR is 11, and
	 * getApkStateIndex never returns 10.
	 */
	public final int APK_STATE_MAX			= 10;
	public final int APK_DL_ERROR			= 11;
	
	
    /**
     * The body is empty, so every log call in this class prints nothing, though the message
     * strings passed to it are still built.
     */
    protected void log( String msg ){}
    
    
    /**
     * Read only by setItemCheck and nulled by listClear; while it is null setItemCheck takes its
     * second branch.
     */
    private ArrayList<stationListAdapterItem> listItem;
    private Context mContext;

	private Drawable				listdefaultdrawable;
	
	/*button for action menu*/
	final	int		MAX_LIST_ACTION_BUTTON_CNT = 5;
	/**
	 * 100 and 103 give checkbox rows through makeViewWithImageButton; any other value, including
	 * the default 0, gives one-button rows.
	 */
	private	int 	mListType = 0;
	private	int 	mListMenyType = 0;
	
	/**
	 * Shared by all rows: each row's handler stores its own position in the listener's position
	 * field right before calling it, so the listener should read position during that call.
	 */
	StationOnClickListener		mStationClickListener;
	StationOnClickListener		mStationLayoutonClickListener;
	StationOnLongClickListener	mStationLongClickListener;
	
	/**
	 * While true, notifyDataSetChanged does nothing, so item changes made meanwhile are not drawn
	 * until setOnTouchNotifyfree.
	 */
	private boolean				on_touch_lock = false;
	
	private StationuiMainListItem 	mCurrentItem = null;
	
	
    /**
     * textViewResourceId goes to ArrayAdapter, but getView inflates its own layout; mListType
     * stays 0 here, giving one-button rows.
     */
    public StationMainListAdapter( Context context, int textViewResourceId, ArrayList<StationuiMainListItem> item )
    {
    	super( context, textViewResourceId, item );
    	mContext = context;

    	setDisPlayInfo();

    }
    
	public StationMainListAdapter( Context context, int textViewResourceId, ArrayList<StationuiMainListItem> item ,int nList )
	{
    	super( context, textViewResourceId, item );
    	mContext = context;
    	mListType = nList;
    	
    	setDisPlayInfo();
	}
	
	public void setDefaultItemDrawable( Drawable itemdrawable )
	{
		listdefaultdrawable = itemdrawable;
	}
	
	
	/**
	 * Fills a local DisplayMetrics that is dropped on return; no field keeps the values.
	 */
	private void setDisPlayInfo()
	{
		Display display	= ((WindowManager)mContext.getSystemService( Context.WINDOW_SERVICE )).getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics( outMetrics );
	}
	
	public void setAdapterListType( int nList )
	{
		mListType = nList;
	}
    	
	public void setOnTouchNotifyLock()
	{
		on_touch_lock = true;
	}
    
	public void setOnTouchNotifyfree()
	{
		// Refreshes only if a lock was actually held, so a second free call, or one with no lock,
		// causes no redraw.
		if ( on_touch_lock )
		{
			on_touch_lock = false;
			notifyDataSetChanged();
		}
	}
    
	/**
	 * The argument must be a StationOnClickListener; any other View.OnClickListener throws
	 * ClassCastException here.
	 */
	public void setOnClickListner( View.OnClickListener l )
	{
		mStationClickListener = (StationOnClickListener)l;
	}
    
	public void setLayoutOnClickListner( View.OnClickListener l )
	{
		mStationLayoutonClickListener = (StationOnClickListener)l;
	}   
    
	public void setLongClickListener( View.OnLongClickListener l )
	{
		mStationLongClickListener = (StationOnLongClickListener)l;
	}
	   
	/**
	 * Only clears and drops listItem; the items shown by the ArrayAdapter are not touched.
	 */
	public void listClear()
	{
		if ( listItem != null )
		{
			log( "listItem clear" );
			listItem.clear();
			listItem = null;
		}
	}
	
	/**
	 * Sets up a one-button row by state: the install-fail and error branches set the button text
	 * and error image, while the other branch also hides the error image and checkbox and makes
	 * the button visible and clickable.
	 */
	private void makeViewWithOneButton(View	v, int position , StationuiMainListItem	item, int nLisType )
	{
		// Example: DB code 302 maps to APK_INSTALL_FAIL (9), so the button shows the reinstall
		// text and the error image appears.
		int nState = getApkStateIndex( item.getState() );
		Button  mButton = (Button)v.findViewById( R.id.imageItemActionButton );
		log( "OneButton position:" + position + " state:" + nState );

		ImageButton mspinermenu = (ImageButton)v.findViewById( R.id.spinner_menu_mode );
		// One-button rows always hide the spinner, even where getView showed it just before for a
		// delete-enabled item.
		mspinermenu.setVisibility( View.GONE );
		
		if ( APK_INSTALL_FAIL == nState )
		{
			mButton.setVisibility( View.VISIBLE );
			mButton.setText( R.string.str_new_btn_reinstall );
			
			ImageView mimg = (ImageView)v.findViewById( R.id.mainListErrorImage );
			mimg.setVisibility( View.VISIBLE );
			mimg.setBackgroundResource( R.drawable.skystation_app_progress_error_noti );
		}
		else if ( APK_ERROR == nState )
		{
			mButton = (Button) v.findViewById( R.id.imageItemActionButton );
			mButton.setText( R.string.str_new_btn_reinstall );

			ImageView mimg = (ImageView)v.findViewById( R.id.mainListErrorImage );			
			mimg.setVisibility( View.VISIBLE );
			mimg.setBackgroundResource( R.drawable.skystation_app_progress_error_noti );
		}
		else
		{
			ImageView imgitem;
			imgitem = (ImageView)v.findViewById( R.id.mainListErrorImage );
			imgitem.setVisibility( View.GONE );
			
			CheckBox mCheck = (CheckBox)v.findViewById( R.id.imageItemCheck );
			mCheck.setVisibility( View.GONE );
			
			mButton = (Button) v.findViewById( R.id.imageItemActionButton );
			mButton.setVisibility( View.VISIBLE );
			mButton.setClickable( true );
			
			// Running, version-up, updating and updated states match no branch and keep the text
			// the recycled button already had; an unknown DB code maps to 0 and gets the download
			// text.
			if ( nState == APK_NOTRUNNING )
			{
                  mButton.setText( R.string.str_btn_down );
			}
			else if ( nState == APK_DOWNLOADING )
			{
                  mButton.setText( R.string.str_btn_cancel );
			}
			else if ( nState == APK_DL_ERROR )
			{
				ImageView mimg = (ImageView)v.findViewById( R.id.mainListErrorImage );
				mimg.setVisibility( View.VISIBLE );
				mimg.setBackgroundResource( R.drawable.skystation_app_progress_error_noti );
				mButton.setText( R.string.str_btn_continue );
			}
			else if ( nState == APK_ERROR )
			{
                  mButton.setText( R.string.str_btn_continue );
			}
			else if ( nState == APK_INSTALLING )
			{
                  mButton.setText( R.string.str_appstate_installing );
			}
			else if ( nState == APK_INSTALLED )
			{
                  // A later bind in another state makes it visible again through the setVisibility
                  // call above.
                  mButton.setVisibility( View.GONE );
			}
		}
		
		// A new listener replaces the old one on each bind and copies this position in its
		// initializer, so a recycled view reports the row it was last bound to.
		mButton.setOnClickListener( new View.OnClickListener() {
			private int mClickPosition;
			
			{
				mClickPosition = position;
			}
			
			@Override
			public void onClick( View v )
			{
				if ( mStationClickListener != null )
				{
					mStationClickListener.position = mClickPosition;
					mStationClickListener.onClick( v );
				}
			}
			
		});
	}

	/**
	 * Checkbox row: shows the multi-SD marker when the item has it, and shows the checkbox,
	 * checked to match the item, only for button image types 2 and 3.
	 */
	private void makeViewWithImageButton(View v, int position , StationuiMainListItem item , int nList )
	{
		LinearLayout itemlayout = (LinearLayout)v.findViewById( R.id.LinearItemlayout );
		itemlayout.setFocusable( false );
		itemlayout.setFocusableInTouchMode( false );
		
		if ( item.isbMultiSd() )
		{
			ImageView sdimg;
			sdimg = (ImageView)v.findViewById( R.id.imageMultiSd );
			sdimg.setVisibility( View.VISIBLE );
		}
		else
		{
            ImageView sdimg;
			sdimg = (ImageView)v.findViewById( R.id.imageMultiSd );
			sdimg.setVisibility( View.GONE );
		}
        
        CheckBox check = (CheckBox)v.findViewById( R.id.imageItemCheck );
        check.setFocusable( false );
        check.setFocusableInTouchMode( false );
    	
        // As with the action button, the click goes to the shared click listener with this row's
        // position stored in it first.
        check.setOnClickListener( new View.OnClickListener() {
 			private int mClickPosition;
 			
 			{
 				mClickPosition = position;
 			}
 			
 			@Override
 			public void onClick( View v )
 			{
 				if ( mStationClickListener != null )
 				{
 					mStationClickListener.position = mClickPosition;
 					mStationClickListener.onClick(v);
 				}
 			}
        });
	   	
        // Compares by reference, so mCurrentItem is cleared only when the row being bound is that
        // same object.
        if( mCurrentItem != null && mCurrentItem == item )
        {
			mCurrentItem = null;
        }
         
        if ( item.getButtonImageType() == 3 ||
             item.getButtonImageType() == 2 )
    	{
             if ( item.getButtonImageType() != 3 )
             {
                   item.getButtonImageType();
             }
             
    		check.setVisibility( View.VISIBLE );
    		if ( item.getCheck() )
    		{
    			check.setChecked( true );
    		}
    		else
    		{
    			check.setChecked( false );
    		}
    	}
        else
        {
    		check.setVisibility( View.GONE );
        }
	}
    
	/**
	 * Checkbox variant that also marks LinearLayout01 as selected to match the check;
	 * install-failed items keep a visible but unclickable checkbox and get no new click listener.
	 */
	private void makeServerViewWithImageButton( View v, int position , StationuiMainListItem item , int nLisType )
	{
		log( "makeServerViewWithImageButton " );
		
		if ( mStationClickListener == null )
		{
			log( "mStationClickListener is null" );
		}
		
		int nState = getApkStateIndex( item.getState() );
		
		log( "position:" + position + " nState:" + nState );
		
  	    CheckBox check = (CheckBox)v.findViewById( R.id.imageItemCheck );
        check.setClickable( true );
    	check.setVisibility( View.VISIBLE );
   	    
		LinearLayout itemlayout = (LinearLayout) v.findViewById( R.id.LinearLayout01 );

		log( "item is not expand imagechange:" + item.isButtonImageChange() );
		if ( APK_INSTALL_FAIL == nState )
		{
			check.setClickable( false );
		}
		else
		{
			// For other types the checked and selected states stay as the recycled view had them.
			if ( item.getButtonImageType() == 3 ||
                item.getButtonImageType() == 2 )
			{
				if ( item.getCheck() )
				{
					itemlayout.setSelected( true );
					check.setChecked( true );
				}
				else
				{
					itemlayout.setSelected( false );
					check.setChecked( false );
				}
				check.setVisibility( View.VISIBLE );
			}
		}
		
		if ( APK_INSTALL_FAIL != nState )
		{
			check.setOnClickListener( new View.OnClickListener() {
				private int mClickPosition;
				
				{
					mClickPosition = position;
				}
				
				@Override
				public void onClick( View v )
				{
					if ( mStationClickListener != null )
					{
						mStationClickListener.position = mClickPosition;
						mStationClickListener.onClick(v);
					}
				}
			});
		}
	}

	/**
	 * Binds one row: inflates when needed, fills the text and icon fields, picks button or
	 * checkbox setup by mListType, then shows the install animation, the error marker or a percent
	 * bar, based on the mapped state.
	 */
	@Override
	public View getView( int position, View convertView, ViewGroup parent)
	{
		int  nPercent = -1;
	
		View v = convertView;
	
		Context c = getContext();
	
		LayoutInflater mInflater = null;
	
		// make some view
		if ( v == null )
		{
			mInflater = (LayoutInflater)c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if ( mInflater != null )
			{
				// Both branches inflate the same layout, so tablets and phones get identical rows;
				// inflating with a null parent means the layout's root parameters are not applied
				// from a parent.
				if ( StationConfig.isTablet( mContext ) )
				{
					v = mInflater.inflate( R.layout.skystation_theme_uilist_3item, null );
				}
				else
				{
					v = mInflater.inflate( R.layout.skystation_theme_uilist_3item, null );
				}
			}
		}
	
		// An out-of-range position returns the view without binding it.
		if ( position < getCount() )
		{
			StationuiMainListItem item = getItem( position );
			if ( item != null )
			{
				LinearLayout itemlayout = (LinearLayout) v.findViewById( R.id.LinearItemlayout );
				itemlayout.setFocusable( false );
				itemlayout.setFocusableInTouchMode( false );
			
				// name
				TextView name = (TextView)v.findViewById( R.id.mainListNameText );
				if ( name != null )
				{
					name.setText( item.getName() );
					// Selecting the text view lets marquee scrolling run for long names when the
					// layout enables it.
					name.setSelected( true );
				}
				
				// thumb 
				ImageView icon = (ImageView)v.findViewById( R.id.mainListIconImage );
				icon.setFocusable( false );
				icon.setFocusableInTouchMode( false );
	
				if ( icon != null )
				{
					if ( item.getIcon() != null )
					{
						Drawable icondrawabl = item.getIcon();
						icon.setBackground( icondrawabl );
					}
					else
					{
						// Items without an icon get the popup_item_thumb resource as their
						// background.
						icon.setBackground( mContext.getResources().getDrawable( R.drawable.popup_item_thumb  ) );
					}
				}
				
				// size	
				TextView size = (TextView) v.findViewById( R.id.mainListSizeText );
				if ( size != null )
				{
					String	szSize	= uiUtil.convertSizeStr( item.getSize() );
					size.setText( szSize );
				}
				              
				// version
                TextView version = (TextView) v.findViewById( R.id.mainListVersionText );
                if ( version != null )
                {
                     if ( item.getVersion() != null )
                     {
                            version.setText( item.getVersion() );
                            version.setSelected( true );
                     }
                     else
                     {
                    		// A null version shows the literal text unknown.
                    		version.setText( "unknown" );
                    		version.setSelected( true );
                     }
                }
				    	
				// Types 2 and 3 are the checkbox types; for them the spinner keeps whatever
				// visibility the recycled view had.
				if ( item.getButtonImageType() != 3 &&
						 item.getButtonImageType() != 2 )
				{
					// spiner button  
					ImageButton mspinermenu = (ImageButton)v.findViewById( R.id.spinner_menu_mode );
	            	if ( mspinermenu != null )
	            	{
	            		mspinermenu.setFocusable( false );
	            		mspinermenu.setFocusableInTouchMode( false );
			          	  
	            		if ( item.isBEnableDelte() )
	            		{
	            			mspinermenu.setVisibility( View.VISIBLE );
	            			// A tap on the spinner goes to the long-click listener's onLongClick,
	            			// with the row position stored in it first.
	            			mspinermenu.setOnClickListener( new View.OnClickListener() {
	            				private int mClickPosition;
	            				
	            				{
	            					mClickPosition = position;
	            				}
	            				
	            				@Override
	            				public void onClick(View v)
	            				{
	            					if ( mStationLongClickListener != null )
	            					{
	            						mStationLongClickListener.position = mClickPosition;
	            						mStationLongClickListener.onLongClick( v );
	            					}
	            				}
	            			});
	            		}
	            		else
	            		{
	            			mspinermenu.setVisibility( View.GONE );
	            		}
	            	}
				}
	
	          // button for one button or two button
				Button  mButton = (Button) v.findViewById( R.id.imageItemActionButton );
				if ( mButton != null )
				{
		         	  mButton.setFocusable( false );
		         	  mButton.setFocusableInTouchMode( false );
	    		      
	                	// 100 and 103 select checkbox rows; every other list type gets the
	                	// one-button setup.
	                	if ( mListType != 100 && mListType != 103 )
					{
	                       mButton.setVisibility( View.VISIBLE );
		                   	 makeViewWithOneButton( v, position, item, mListType );
					}
	                  else
					{
	                       mButton.setVisibility( View.GONE );
	                       makeViewWithImageButton ( v, position, item, mListType );
					}
	         	}
	
				// for app status or appinstalling notify
				int nState = getApkStateIndex( item.getState() );
	         	
				ProgressBar progress = (ProgressBar) v.findViewById( R.id.mainListProgressBar );
	         	progress.setFocusable( false );
	         	progress.setFocusableInTouchMode( false );
	
	         	ImageView progressinstall = (ImageView)v.findViewById( R.id.mainListprogressInstall );
	         	progressinstall.setFocusable( false );
	         	progressinstall.setFocusableInTouchMode( false );
	         	
	         	LinearLayout  progressLayout = (LinearLayout) v.findViewById( R.id.mainListProgressLayout );
	         	progressLayout.setFocusable( false );
				progressLayout.setFocusableInTouchMode( false );
	         	
				// Installing and installed both hide the percent bar and show the sliding install
				// image instead.
				if ( APK_INSTALLING == nState || APK_INSTALLED == nState )
				{
					progress.setVisibility( View.GONE );
	                   
					if ( progressLayout.getVisibility() != View.VISIBLE )
						progressLayout.setVisibility( View.VISIBLE ); 
					
					progressinstall.setVisibility( View.VISIBLE );
					Animation aniScale = AnimationUtils.loadAnimation( mContext, R.anim.progress_push_right_in );
					String szSize = item.getSize();
					
					// The size string must parse as a long (null or non-numeric text throws
					// NumberFormatException); above 5*1024*1024 = 5242880 the slide lasts 5000 ms,
					// otherwise 2000 ms, so 6000000 gives 5000 and 3000000 gives 2000.
					if ( Long.parseLong( szSize) > (5*1024*1024) )
						aniScale.setDuration( 5000 );
					else
						aniScale.setDuration( 2000 );
	                   
					progressinstall.setAnimation( aniScale );
				}
	            else if ( APK_INSTALL_FAIL == nState )
	            {
	            	if ( progressLayout.getVisibility() != View.VISIBLE )
	            	{
	            	    progressLayout.setVisibility( View.VISIBLE );
					}
	            	
	            	progressinstall.setVisibility( View.VISIBLE );
	            	// A failed install keeps the install image visible but swaps its background to
	            	// the error graphic.
	            	progressinstall.setBackgroundResource( R.drawable.skystation_app_progress_error_bg );
					
	            	ImageView mimg = (ImageView)v.findViewById( R.id.mainListErrorImage );
					mimg.setFocusable( false );
					mimg.setFocusableInTouchMode( false );
					mimg.setVisibility( View.VISIBLE );
					mimg.setBackgroundResource( R.drawable.skystation_app_progress_error_noti );
	            }
	            else
	            {
                    // Stops any install animation left on a recycled view before hiding the image.
                    progressinstall.clearAnimation();
                    progressinstall.setVisibility( View.GONE );
                    
                    if ( progress != null )
                    {
	                	nPercent = item.getPercent();
	                	// 0 or below hides the whole progress area; a positive value is shown out
	                	// of 100, so 42 fills 42 percent of the bar.
	                	if ( nPercent <= 0 )
	                	{
	        				progressLayout.setVisibility( View.GONE );
	        				progress.setVisibility( View.GONE );
	                	}
	                	else
	                	{
		    				progressLayout.setVisibility( View.VISIBLE );
	                    	progress.setVisibility( View.VISIBLE );
		    				progress.setMax( 100 );
		    				progress.setProgress( nPercent );
	    				}
	            	}
	            }
			}
		}
	
		return v;
	}
	
	
	/**
	 * Works as a single choice: the item at position gets fChecked and every other item is
	 * unchecked, so fChecked false unchecks all of them. A position at or past getCount changes
	 * nothing, and a negative one unchecks every item.
	 */
	public void setItemCheck( int position, boolean fChecked )
	{
		StationuiMainListItem item;
	  
		if ( position < getCount() )
		{
			for(int i = 0 ; i < getCount() ; i++ )
			{
                   item = getItem( i );
                   if ( listItem != null && i < listItem.size() )
                   {
                         stationListAdapterItem mAdapterItem = listItem.get( position );
                         mAdapterItem.getMIconImage();
					  
                         if ( i == position && fChecked )
                         {
                               if ( item != null )
                               {
                                     item.setCheck( fChecked );
                               }
                         }
                         else
                         {
                               if ( item != null )
                               {
                                     item.setCheck( false );
                               }
                         }
                   }
                   else
                   {
                         if ( i == position && fChecked )
                         {
                               if ( item != null )
                               {
                                     item.setCheck( fChecked );
                               }
                         }
                         else
                         {
                               if ( item != null )
                               {
                                     item.setCheck( false );
                               }
                         }
                   }
			}
		}
	}
	
	/**
	 * Returns false both for an unchecked item and for a position at or past getCount.
	 */
	public boolean getItemCheck( int position )
	{
		boolean fRet = false;
		if ( position < getCount() )
		{
			StationuiMainListItem item = getItem( position );
			if ( item != null )
			{
				fRet = item.getCheck();
			}
		}
	
		return fRet;
	}
	
	/**
	 * This and the setters below change item fields without notifying; the row redraws only on the
	 * next notifyDataSetChanged that gets past the touch lock.
	 */
	public void setItemProgress( int position, int nPercent )
	{
		StationuiMainListItem item;
		if ( position < getCount() )
		{
			item = getItem( position );
			if ( item != null )
			{
				item.setPercent( nPercent );
			}
		}
	}
	
	/**
	 * Percent 0 hides the progress area on the next bind, because getView treats 0 or less as no
	 * progress.
	 */
	public void deleteItemProgress( int position )
	{
		StationuiMainListItem item;
		if ( position < getCount() )
		{
			item = getItem( position );
			if ( item != null )
			{
				item.setPercent( 0 );
			}
		}
	}
	
	
	/**
	 * Stores the raw DB code, for example 301; getApkStateIndex maps it only when the row is
	 * drawn.
	 */
	public void setItemState( int position, int nDBState )
	{
		StationuiMainListItem item;
	
		if ( position < getCount() )
		{
			item = getItem( position );
			if ( item != null )
			{
				item.setState( nDBState );
			}
		}
	}
	
	public int getItemState( int position )
	{
		StationuiMainListItem item;
		// -100 marks a position out of range; otherwise the raw DB code is returned, not the
		// mapped index.
		int	nRet = -100;
		
		if ( position < getCount() )
		{
			item = getItem( position );
			if ( item != null )
			{
				nRet = item.getState();
			}
		}
		
		return nRet;
	}
	    
	public void setItemIcon( int position, Drawable imgIcon )
	{
		StationuiMainListItem item;
	
		if ( position < getCount() )
		{
			item = getItem( position );
			if ( item != null )
			{
				item.setIcon( imgIcon );
			}	
		}
	}
	
	public void setItemSize( int position, String szSize )
	{
		StationuiMainListItem item;
		if ( position < getCount() )
		{
			item = getItem( position );
			if (item != null)
			{
				item.setSize( szSize );
			}
		}
	}
	    
	public void setItemVersion( int position, String szVersion )
	{
		StationuiMainListItem item;
		if ( position < getCount() )
		{
			item = getItem( position );
			if ( item != null )
			{
				item.setVersion( szVersion );
			}
		}
	}
	
	public void setItemDeleteEnable( int position, boolean bEnable )
	{
		StationuiMainListItem item;
		if ( position < getCount() )
		{
			item = getItem( position );
			if ( item != null )
			{
				item.setBEnableDelte( bEnable );
			}
		}
	}
	
	/**
	 * bEnable plays no part: the result is the item's current delete flag, or false when out of
	 * range.
	 */
	public boolean getItemDeleteEnable( int position, boolean bEnable )
	{
		boolean fRet = false;
		StationuiMainListItem item;
		if ( position < getCount() )
		{
			item = getItem( position );
			if ( item != null )
			{
				fRet = item.isBEnableDelte();
			}
		}
		
		return fRet;
	}
	
	@Override
	public void notifyDataSetChanged()
	{
        // Skipped entirely while the touch lock is held; setOnTouchNotifyfree makes up for it with
        // one call.
        if ( !on_touch_lock )
		{
        	super.notifyDataSetChanged();
        }
	}
 
	// maps a DB state code to a list state index
	private int getApkStateIndex( int nDBState )
	{
        // Codes with no case, including 0, fall to default and give APK_NOTRUNNING (0); for
        // example, 204 gives APK_DOWNLOADING (3) and 302 gives APK_INSTALL_FAIL (9).
        int nIndex  = 0;
        
        switch ( nDBState )
        {
			case 10		: nIndex = APK_RUNNING;			break;

			case 12		: nIndex = APK_VERSIONUP;		break;

			case 100	:
			case 101	:
			case 110	:
			case 200	:
			case 201	:
			case 204	: nIndex = APK_DOWNLOADING;		break;

			case 102	: nIndex = APK_DL_ERROR;		break;

			case 205	:
			case 206	: nIndex = APK_UPDATING;		break;

			case 207	: nIndex = APK_ERROR;			break;

			case 210	: nIndex = APK_UPDATED;			break;

			case 300	:
			case 301	: nIndex = APK_INSTALLING;		break;

			case 302	: nIndex = APK_INSTALL_FAIL;	break;

			case 310	: nIndex = APK_INSTALLED;		break;
	         	
			default	: break;
        }
        
        return nIndex;
	}
	
	/**
	 * Only stored and returned here; getView does not read it.
	 */
	public void setmListMenyType( int mListMenyType )
	{
		this.mListMenyType = mListMenyType;
	}
	
	public int getmListMenyType()
	{
		return mListMenyType;
	}
	
}
