/*
 * Holds one popup row's text, its radio selection flag (false until set) and an optional position.
 */
package com.almero.app.apkmanager.ui;

public class stationPopupListItem {
	protected static final String TAG = "stationPopupListItem";
	protected void log(String msg) {
	}

    private String strMsg;
    private boolean nradioSelect = false;
    /**
     * Stays -1 unless the two-argument constructor or setItemPos supplies a position.
     */
    private int itemPos = -1;
    
    public stationPopupListItem(String Message)
    {
        setStrMsg(Message);
    }
    public stationPopupListItem(String Message, int itempos)
    {
        setStrMsg(Message);
        setItemPos(itempos);
    }
    public void setStrMsg(String nMsg)
    {
        strMsg = nMsg;
    }
    public String getStrMsg()
    {
    	return strMsg;
    }
    
    public void setNradioSelect(boolean nSelect)
    {
    	nradioSelect = nSelect;
    }
    public boolean isNradioSelect()
    {
    	return nradioSelect;
    }
    
    public void setItemPos(int position) {
		itemPos = position;
	}
    public int getItemPos() {
    	return itemPos ;
	}
}
