/*
 * Adapter that draws one row per string title from the station_mainlist_image_item layout, with a
 * progress bar and an image in each row. Flags set through the setters decide whether each row's
 * progress bar is hidden and whether the image is shown on the rows whose title equals the new-app
 * or SW resource string. The setters only change fields, so a change shows up when the list next
 * calls getView. getItemList hands out the same list the adapter reads.
 */
package com.almero.app.apkmanager.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.almero.app.apkmanager.R;
import com.almero.app.apkmanager.StationFeature;

import java.util.ArrayList;

public class StationMainEntryListAdapter extends BaseAdapter
{
	private LayoutInflater 		inflater =null;
	private ArrayList<String>	itemList = null;
	private Context 			mContext = null;
	/**
	 * Reassigned on every getView call, so it holds the image of whichever row was bound last, not
	 * one per row.
	 */
	private ImageView			mImageView =null;
	private boolean				setSWupListImage = false;
	private boolean				setNewAppListImage = false;
    /**
     * Set only by setLoadingStop and never cleared here, so after that call every row's progress
     * bar stays hidden.
     */
    private boolean				setLoadingStop = false;

	
	public StationMainEntryListAdapter( Context c, ArrayList<String> arrays )
	{
		mContext	= c;
		inflater	= LayoutInflater.from( c );
		this.itemList	= arrays;
	}
	
	@Override
	public int getCount(){return itemList.size();}


	@Override
	public Object getItem( int position ){return itemList.get( position );}


	@Override
	public long getItemId( int position ){return  position;}


	@Override
	public View getView( int position, View convertView, ViewGroup parent )
	{
		// Recycled rows keep the visibility they had before, and the branches below only ever hide
		// the progress bar, so a bar hidden once stays hidden in that view.
		if ( convertView == null )
			convertView	= inflater.inflate( R.layout.station_mainlist_image_item, parent, false );
	
		TextView title = (TextView)convertView.findViewById( R.id.txt_mainlist );
		String title_mainlist = itemList.get( position );
		title.setText( title_mainlist );
		
		ProgressBar prog = (ProgressBar)convertView.findViewById( R.id.mainlist_progress );
		mImageView = (ImageView)convertView.findViewById( R.id.mainListImageView1 );
		
        // In this carrier branch only the progress bar is hidden; the image keeps whatever
        // visibility the layout or a recycled row gave it.
        if( (StationFeature.mCarrierInfo == "KBTW")
        		|| (StationFeature.mCarrierInfo == "KCTW") )
        {
    	    prog.setVisibility( View.GONE );
        }
        else
        {
            String settings = mContext.getString( R.string.str_entry_setting );
            if( title_mainlist.equals( settings ))
            {
                  prog.setVisibility( View.GONE );
            }
            
            if ( setLoadingStop )
            {
                prog.setVisibility( View.GONE );
            }

            // Only the row whose title matches the new-app string is touched; with the flag off
            // its image is hidden, and other rows' images are left as they were.
            if ( setNewAppListImage )
            {
	            String newapp_str = mContext.getString( R.string.str_new_updateandnew );
                if( newapp_str.equals( title_mainlist) )
                {
                    mImageView.setVisibility( View.VISIBLE );
                }
            }
            else
            {
	            String newapp_str = mContext.getString( R.string.str_new_updateandnew );
                if( newapp_str.equals( title_mainlist))
                {
                	if ( mImageView != null )
                	{
                		mImageView.setVisibility( View.GONE );
                	}
                }
            }
            
            if ( setSWupListImage )
            {
	            String newsw_str = mContext.getString( R.string.str_entry_sw );
                if( newsw_str.equals( title_mainlist ) )
                {
                    mImageView.setVisibility( View.VISIBLE );
                }
            }
        }

		return convertView;
	}


	/**
	 * This only stores the flag; rows change on their next getView, for example after
	 * notifyDataSetChanged.
	 */
	public void setSWupListImage( boolean onOff )
	{
		setSWupListImage = onOff;
	}

	public void setNewAppListImage( boolean onOff )
	{
		setNewAppListImage = onOff;
	}

    public void setLoadingStop()
    {
        setLoadingStop = true;
    }

	/**
	 * Returns the live list, so adding or removing entries changes getCount and getView directly.
	 */
	public ArrayList<String> getItemList()
    {
        return itemList;
    }
}
