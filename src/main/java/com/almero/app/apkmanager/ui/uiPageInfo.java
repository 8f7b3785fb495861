/*
 * Drives a seven-slot pager bar: slot 0 is "<<", slots 1 to 5 show page numbers, and slot 6 is
 * ">>". The constructor works out the page count and how many groups of five pages exist. Moving
 * within a group only recolors two slots, while changing group calls displayPageInfo, which
 * rewrites the numbers and highlights slot 1. If the constructor rejects its input, mPageInfo
 * stays null and the methods that test it do nothing.
 */
package com.almero.app.apkmanager.ui;

import android.view.View;
import android.widget.TextView;

public class uiPageInfo {
	protected static final String TAG 			= "uiPageInfo";
	private final int PAGE_INDEX_MAX 	= 5;
	private final int PAGE_PREV 		= 0;
	private final int PAGE_1 			= 1;
	private final int PAGE_5 			= 5;
	private final int PAGE_NEXT 		= 6;
	private final int PAGE_MAX	 		= 7;
	private int mTotal 					= 0;
	private int mMax 					= 0;
	private int mCurrentPageIndex 		= 1;
	private int mTotalPageIndex;
	private int mBasePageIndex 			= 1;
	private int mBasePageMaxIndex;	
	private TextView[] mPageInfo;
	
	public uiPageInfo(int nTotal, int nMax, TextView[] nPageInfo) {
		// A wrong slot count or a zero total hides every given view and leaves mPageInfo null.
		if (nPageInfo.length != PAGE_MAX || nTotal == 0) {
			for (int i=0;i<nPageInfo.length;i++)
				nPageInfo[i].setVisibility(View.INVISIBLE);
			return;
		}			
			
		
		mTotal 	= nTotal;
		mMax 	= nMax;			

		mPageInfo 	= new TextView[nPageInfo.length];
		for(int i=0;i<nPageInfo.length;i++) {
			mPageInfo[i] = nPageInfo[i];
		}
		mCurrentPageIndex 	= PAGE_1;
		// Page and group counts both round up: 53 items at 5 per page give 11 pages in 3 groups.
		mTotalPageIndex 	= mTotal / mMax;
		if ((mTotal % mMax) != 0)
			mTotalPageIndex += 1;
		
		mBasePageIndex 		= PAGE_1;
		mBasePageMaxIndex 	= mTotalPageIndex/PAGE_INDEX_MAX;
		if ((mTotalPageIndex % PAGE_INDEX_MAX) != 0)
			mBasePageMaxIndex += 1;
	}
	public void displayPageInfo() {
		if (mPageInfo == null)
			return;
		
		int nMaxIndex = 0;
		// Only the last group can be partial: with 11 pages it shows 11 % 5 = 1 number.
		if (mBasePageIndex == mBasePageMaxIndex) {
			nMaxIndex = mTotalPageIndex % PAGE_INDEX_MAX;
			if (nMaxIndex == 0)
				nMaxIndex = PAGE_INDEX_MAX;
		}
		else
			nMaxIndex = PAGE_INDEX_MAX;
				
		// first erase all
		for (int i=0;i<PAGE_MAX;i++)
			mPageInfo[i].setVisibility(View.GONE);
		
		// valid current info
		for (int i=1;i<=nMaxIndex;i++) {
			mPageInfo[i].setVisibility(View.VISIBLE);
			// Numbers count up from mCurrentPageIndex, which callers set to the group's first page
			// before this call. For example, group 2 shows 6 to 10.
			mPageInfo[i].setText(Integer.toString(mCurrentPageIndex + i -1) );
			mPageInfo[i].setTextColor(0xFFFFFFFF);
		}
		mPageInfo[PAGE_1].setTextColor(0xFFFF0000); //first
		
		mPageInfo[PAGE_PREV].setText("<<");
		if (mBasePageIndex > 1)
			mPageInfo[PAGE_PREV].setVisibility(View.VISIBLE);
		else
			mPageInfo[PAGE_PREV].setVisibility(View.GONE);
		
		mPageInfo[PAGE_NEXT].setText(">>");
		if (mBasePageIndex < mBasePageMaxIndex)
			mPageInfo[PAGE_NEXT].setVisibility(View.VISIBLE);
		else
			mPageInfo[PAGE_NEXT].setVisibility(View.GONE);
	}
	public int getBasePageIndex() {
		return mBasePageIndex;
	}
	public int getCurrentPageIndex() {
		return mCurrentPageIndex;
	}
	public int getTotalPageIndex() {
		return mTotalPageIndex;
	}
	public int getTotalNum()	{
		return mTotal;
	}	
	public int moveNextIndex() {
		// From the last page, the pager wraps to page 1 and group 1.
		if(mCurrentPageIndex >= mTotalPageIndex ) {
			mCurrentPageIndex = PAGE_1;
			mBasePageIndex = PAGE_1;
			displayPageInfo();
			return 0;
		}
		 
		// Maps the page to its slot 1..5 within the group: page 7 is slot 2, and page 10 is slot
		// 5.
		int currIndex = mCurrentPageIndex%PAGE_INDEX_MAX;
		if (currIndex == 0) {
			currIndex = PAGE_INDEX_MAX;
		}
		
		if (currIndex == PAGE_INDEX_MAX) {
			moveToNextPageIndex();
		}
		else {
			mPageInfo[currIndex].setTextColor(0xFFFFFFFF);
			mPageInfo[currIndex + 1].setTextColor(0xFFFF0000);
			mCurrentPageIndex++;					
		}

		return 0;
	}
	public int movePrevIndex() {
		if(mCurrentPageIndex <= PAGE_1 ) {
			if(mBasePageMaxIndex > PAGE_1) {
				// Going back from page 1 wraps to the first page of the last group: with 3 groups,
				// that is page 11.
				mCurrentPageIndex = (mBasePageMaxIndex -1)*PAGE_INDEX_MAX+PAGE_1;
				mBasePageIndex    =  mBasePageMaxIndex;
				displayPageInfo();
			} 
			else { // single Page
				moveCurrentIndex(mTotalPageIndex);
			}
			return 0;
		}
		 
		int currIndex = mCurrentPageIndex%PAGE_INDEX_MAX;
		if (currIndex == 0) {
			currIndex = PAGE_INDEX_MAX;
		}
		if (currIndex == PAGE_1) {
			moveToPrevPageIndex();
		}
		else {
			mPageInfo[currIndex].setTextColor(0xFFFFFFFF);
			mPageInfo[currIndex-1].setTextColor(0xFFFF0000);
			mCurrentPageIndex--;					
		}

		return 0;	 
	}
	public void moveCurrentIndex(int index) {
		if (mPageInfo == null)
			return;
		
		int currIndex = mCurrentPageIndex%PAGE_INDEX_MAX;
		if (currIndex == 0) {
			currIndex = PAGE_INDEX_MAX;
		}
		
		if (index == 0)
			moveToPrevPageIndex();
		else {
			mPageInfo[currIndex].setTextColor(0xFFFFFFFF);
			mPageInfo[index].setTextColor(0xFFFF0000);
			// index is a slot number, so base group 2 and slot 3 give page 8. Slot 0 instead moves
			// to the previous group.
			mCurrentPageIndex = (mBasePageIndex-1)*PAGE_INDEX_MAX + index;
		}
	}
	public void moveToPrevPageIndex() {
		if (mPageInfo == null)
			return;
    	
    	if (mBasePageIndex > 1)
    		mBasePageIndex--;

    	// The group is clamped at the ends, and the page resets to the group's first page, so
    	// group 3 gives page 11.
    	mCurrentPageIndex = (mBasePageIndex-1)*PAGE_INDEX_MAX+1;
		displayPageInfo();
	}
	public void moveToNextPageIndex() {
		if (mPageInfo == null)
			return;
    	
    	if (mBasePageIndex < mBasePageMaxIndex)
    		mBasePageIndex++;

    	mCurrentPageIndex = (mBasePageIndex-1)*PAGE_INDEX_MAX+1;
		displayPageInfo();
	}
}
