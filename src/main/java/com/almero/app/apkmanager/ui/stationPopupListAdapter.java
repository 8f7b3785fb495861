/*
 * Backs a popup list with an in-memory list of stationPopupListItem rows. The item type given at
 * construction picks one row layout for every row: 1 a radio row, 2 a backup radio row, anything
 * else a plain text row. Types 1 and 2 also show each item's selection as a radio-on or radio-off
 * image and as the row's selected state. addItem and removeAllItem only change the list, so the
 * caller must notify the list view to redraw. Row clicks reach the listener set through
 * SetOnClickListener, which can read the row position from the row's tag.
 */
package com.almero.app.apkmanager.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.almero.app.apkmanager.R;

import java.util.ArrayList;
import java.util.List;

public class stationPopupListAdapter extends BaseAdapter
{

	protected static final String TAG = "stationPopupListAdapter";
	protected void log(String msg) {
	}
    final int PACKAGE_TAG_VALUE = 101;
    private int iTemType = 0;
    
    private List<stationPopupListItem> mItems = new ArrayList<stationPopupListItem>();
    private Context mContext;
    
    private  View.OnClickListener onListClickListener;
  
	public stationPopupListAdapter(Context context)
	{
	    mContext = context;
	}
		
	public stationPopupListAdapter(Context context, int nItemType)
	{
	    mContext = context;
	    iTemType = nItemType;
	}
	
	@Override
	public int getCount()
	{
	    return mItems.size();
	}

	@Override 
	public Object getItem(int position) 
	{
	    return mItems.get(position);
	}

	@Override
	public long getItemId(int position)
	{
	    // Always 0, so rows are identified by position alone.
	    return 0;
	}
	
	public void removeAllItem() {
		log("removeAllItem");
		mItems.clear();
	}

	
	public void addItem(stationPopupListItem it)
	{
		log("addItem");
	    mItems.add(it);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
	    View v = convertView;
	    
		log("getView pos:"+position);	    
	    
	    // Reuses a recycled view as is, which relies on every row of this adapter sharing the one
	    // layout picked by the item type.
	    if (v == null)
	    {
	        LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        if(iTemType == 1)
	        	v = vi.inflate(R.layout.skystation_popup_list_radio_item, null);
	        else if(iTemType == 2)
	        	v = vi.inflate(R.layout.skystation_backup_popup_list_radio_item, null);
	        else
	        	v = vi.inflate(R.layout.skystation_popup_list_item, null);
	    }

	    stationPopupListItem item = (stationPopupListItem) getItem(position);
	    if (item != null)
	    {
	    	
	        TextView txtview;	
	        LinearLayout Ll = (LinearLayout)v.findViewById(R.id.popuplist_item_layout);
	    	// The position as a string is stored on the row layout so one shared click listener
	    	// can tell which row was tapped.
	    	String tag = Integer.toString(position); 	    
	    	
	        txtview = (TextView) v.findViewById(R.id.TextView01);
	        txtview.setSelected(true);

	        if(iTemType == 1)
	        {
	        	if(item.isNradioSelect())
	        	{
	    	        ImageView image;
	    	        image = (ImageView) v.findViewById(R.id.imageItem);
	    	        image.setBackgroundResource(R.drawable.btn_radio_on);          
	    	        Ll.setSelected(true);      
	    	        
	        	}
	        	else
	        	{
	    	        ImageView image;
	    	        image = (ImageView) v.findViewById(R.id.imageItem);
	    	        image.setBackgroundResource(R.drawable.btn_radio_off);        
	    	        Ll.setSelected(false);	    	            
	        	}
	        }
	        else if(iTemType == 2)
	        {
	        	if(item.isNradioSelect())
	        	{
	    	        ImageView image;
	    	        image = (ImageView) v.findViewById(R.id.imageItem);
	    	        image.setBackgroundResource(R.drawable.btn_radio_on);          
	    	        Ll.setSelected(true);      
	    	        
	        	}
	        	else
	        	{
	    	        ImageView image;
	    	        image = (ImageView) v.findViewById(R.id.imageItem);
	    	        image.setBackgroundResource(R.drawable.btn_radio_off);        
	    	        Ll.setSelected(false);	    	            
	        	}
	        }       
	    	Ll.setTag(tag);
	    	Ll.setClickable(true);
	    	// Binds whatever listener is current at bind time, so SetOnClickListener must run
	    	// before rows are shown for them to get it.
	    	Ll.setOnClickListener(onListClickListener);
	        
	        txtview = (TextView) v.findViewById(R.id.TextView01);
	        txtview.setText(item.getStrMsg());   	        
	    }
		v.invalidate();
	    return v;
	}
	
	public void SetOnClickListener(View.OnClickListener ol)
	{
	    onListClickListener = ol;
	}
}
