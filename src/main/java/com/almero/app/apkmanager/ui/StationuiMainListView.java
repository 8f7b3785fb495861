/*
 * Owns one item list, m_orders, and lazily creates at most one StationMainListAdapter and one
 * StationNewandUpListAdapter, both given that same list. setItem appends to m_orders without
 * notifying any adapter, while addItem goes through the main adapter and refreshes it.
 * clearViewdata empties and drops the list and the main adapter.
 */
package com.almero.app.apkmanager.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.almero.app.apkmanager.R;

import java.util.ArrayList;

public class StationuiMainListView {
	private StationMainListAdapter m_adapter;
	private StationNewandUpListAdapter m_adapter2;
	
	/** Main List Type */
	private int mListType;
	
	private ArrayList<StationuiMainListItem> m_orders = new ArrayList<StationuiMainListItem>();
	
	/**
	 * Appends only, and no adapter is told; nothing happens once clearViewdata has set m_orders to
	 * null.
	 */
	public void setItem(Drawable imgIcon, String szName, 
						String szSize, String szVersion, int nState) {
		if(m_orders != null) {
			StationuiMainListItem item1 = new StationuiMainListItem(imgIcon, szName, szSize, szVersion, nState);
	 		m_orders.add(item1);
		}
	}
	
	/**
	 * Applies to the most recently appended item; does nothing on an empty or cleared list.
	 */
	public void setMultiSdAttribute(boolean bmulti) {
		int size = (m_orders != null) ? m_orders.size() : 0;
		if(size > 0) {
			StationuiMainListItem item1 = m_orders.get(size - 1);
			item1.setbMultiSd(bmulti);
		}
	}
	
	public void setItem(Drawable imgIcon, String szName,
			String szSize, String szVersion, int nState, boolean bMultisd) {
		if(m_orders != null) {
			StationuiMainListItem item1 = new StationuiMainListItem(imgIcon, szName, szSize, szVersion, nState);
			item1.setbMultiSd(bMultisd);
			m_orders.add(item1);
		}
	}
	
	/**
	 * Does nothing until getMainListAdapter has created the main adapter; the item then goes
	 * through that adapter's add, not straight into m_orders.
	 */
	public void addItem(Drawable imgIcon, String szName, 
			String szSize, String szVersion, int nState) {
		StationuiMainListItem item1 = new StationuiMainListItem(imgIcon, szName, szSize, szVersion, nState);
		if(m_adapter != null) { 
			m_adapter.add(item1);
			m_adapter.notifyDataSetChanged();
		}
	}
	
	/** Main List Adapter  */
	public StationMainListAdapter getMainListAdapter(Context context) {
		// Created on the first call only; later calls return the same adapter and ignore the
		// context passed.
		if(m_adapter == null) {
			m_adapter = new StationMainListAdapter(context, R.layout.skystation_theme_uilist_3item, m_orders);
		}
		
		return m_adapter;
	}
	
	public StationMainListAdapter getMainListAdapter(Context context, int nListtype) {
		// Once the adapter exists, nListtype is ignored, so the type from the first call sticks.
		if(m_adapter == null) {
			m_adapter = new StationMainListAdapter(context, R.layout.skystation_theme_uilist_3item, m_orders, nListtype);
		}
		
		return m_adapter;
	}
	
	public StationNewandUpListAdapter getNewandUpListAdapter(Context context) {
		// The adapter is an ArrayAdapter over m_orders itself, so items appended later by setItem
		// show once it is notified.
		if(m_adapter2 == null) {
			m_adapter2 = new StationNewandUpListAdapter(context, R.layout.skystation_theme_newup_list_3item, m_orders);
		}
		
		return m_adapter2;
	}
	
	public StationNewandUpListAdapter getNewandUpListAdapter(Context context, int nListtype) {
		if(m_adapter2 == null) {
			m_adapter2 = new StationNewandUpListAdapter(context, R.layout.skystation_theme_newup_list_3item, m_orders, nListtype);
		}
		
		return m_adapter2;
	}
	
	/**
	 * m_adapter2 is kept; after this, setItem and setMultiSdAttribute do nothing because m_orders
	 * is null.
	 */
	public void  clearViewdata() {
		if(m_orders != null) {
			m_orders.clear();
			m_orders = null;
		}
		
		if(m_adapter != null) {
			m_adapter = null;
		}
	}

	public void setMListType(int nListType) {
		mListType = nListType;
	}

	public int getMListType() {
		return mListType;

	}
}
