/*
 * Holds the package list shown by the station UI and queues worker threads that load and back it
 * up. The list lives in a static field, so every instance reads and replaces the same cache.
 * getInstallList returns that cache when it is non-empty and otherwise starts a load thread. The
 * sort overloads reorder a caller's list in place. The backup methods wrap a list in a
 * StationThreadInfo with a command code and start a StationThread placed at the front of the
 * caller's thread list.
 */
package com.almero.app.apkmanager.sysmanager;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.almero.app.apkmanager.StationEnv;
import com.almero.app.apkmanager.StationThread;
import com.almero.app.apkmanager.StationThreadInfo;
import com.almero.app.apkmanager.StationUIControl;
import com.almero.app.apkmanager.file.APKFileControl;
import com.almero.app.apkmanager.protocol.protocolPkgInfo;
import com.almero.app.apkmanager.ui.stationCompareSort;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class station_manager_action {
	final String TAG = "station_manager_action";
    /**
     * Shared by all instances; getInstallList treats both null and empty as no cache.
     */
    protected static List<protocolPkgInfo> mInstallApkiList = null; 

	public station_manager_action() {
		// Creates an empty list only when none exists, so a new instance keeps a cache that
		// another instance filled.
		if(mInstallApkiList == null) mInstallApkiList = new ArrayList();
	}
	
	public void setActiveInstallList(List<protocolPkgInfo> nCurrentList) {
		mInstallApkiList = nCurrentList;
	}

	public List<protocolPkgInfo> getActiveInstallList() {
		return mInstallApkiList;
	}

	public void cleardata() {
		if(mInstallApkiList != null) {
			// Once cleared, the next constructor call or setActiveInstallList supplies a list
			// again.
			mInstallApkiList = null;
		}
	}

	/**
	 * Sorts a list of protocolPkgInfo in place by name (1), date (0) or size (2) and makes it the
	 * shared cache; a null or empty list comes back untouched. sort_order is 1 when the first
	 * item's key exceeds the last item's and -1 otherwise, and both it and sortType go to
	 * stationCompareSort. For example, a first date of "200" and a last date of "100" give 1. Any
	 * other sortType leaves sort_order at 0.
	 */
	public Object sortByInputMethod(Object obj, int sortType) {
		Object out_info = obj;		
		
		if(obj !=null)
		{	
			Log.d(TAG,"sortByInputMethod CALL sortType:"+sortType);
			List<protocolPkgInfo> mPkgLIst = (List)obj;
			protocolPkgInfo pitem1,pitem2;			
			int sort_order = 0;
			int len = mPkgLIst.size();
			if(len != 0)
			{
				pitem1 = mPkgLIst.get(0);
				pitem2 = mPkgLIst.get(mPkgLIst.size()-1);	
				
				// sort type 1: by name
				if(sortType == 1) 
				{
					int compareint = pitem1.app_name.compareTo(pitem2.app_name);			
					if(compareint > 0)sort_order = 1;
					else sort_order = -1;
				}
				// sort type 0: by date
				else if(sortType == 0)
				{
					// A null date on the first item picks 1 without reading the last item's date.
					if(pitem1.pkgCreateDate != null)
					{
					    Long l1ldate = Long.decode(pitem1.pkgCreateDate);
				 	    Long l2ldate = Long.decode(pitem2.pkgCreateDate);
					    if(l1ldate > l2ldate)sort_order = 1;
					    else sort_order = -1;
					}
					else sort_order = 1;
				}
				// sort type 2: by size
				else if(sortType == 2)
				{
					// Long.decode reads back the decimal strings that Long.toString stored for
					// each package.
					Long l1ldate = Long.decode(pitem1.pkgSize);
				 	Long l2ldate = Long.decode(pitem2.pkgSize);
				 	if(l1ldate > l2ldate)sort_order = 1;
					else sort_order = -1;
				}
				
				Object[] pobj = mPkgLIst.toArray();							
				stationCompareSort sort = new stationCompareSort(sortType,sort_order);
				Arrays.sort(pobj, sort);						
				// Refilled through clear and add so the caller's own list object ends up holding
				// the sorted order.
				mPkgLIst.clear();
				for(int i= 0; i< pobj.length;i++)				
				{
					int ArrayPos = mPkgLIst.size();
					mPkgLIst.add(ArrayPos,(protocolPkgInfo)pobj[i]);					
				}	
				Log.d(TAG,"after sort  obj-length:"+pobj.length+" mPkgLIst.len:"+mPkgLIst.size());			
				mInstallApkiList = mPkgLIst;
				out_info = mPkgLIst;
			}			
		}
			
		return out_info;
	}
	
	/**
	 * Reorders the list in place so that names containing strfilter nearer their start come first,
	 * ignoring case and using app_name or else packageName. A name without the filter scores 100.
	 * With filter "cam", CAMERA scores 0, WEBCAM 3 and MAPS 100, giving that order. Items swap
	 * only on a strictly higher score, so equal scores keep their order. Unlike the other
	 * overload, the shared cache is not replaced.
	 */
	public Object sortByInputMethod(Object obj, String strfilter) {
		Object out_info = obj;		
		if(obj !=null)
		{			
			List<protocolPkgInfo> mPkgLIst = (List)obj;
						
			int len = mPkgLIst.size();
			if(len != 0)
			{												
				Object[] pobj = mPkgLIst.toArray();			
				if(pobj.length > 0)
				{												
					protocolPkgInfo pkInfoIn = null;
					protocolPkgInfo pkInfoOut = null;							
					
					String dispname1 = null;
					String dispname2 = null;	
					// bubble sort: items whose name contains the filter earlier move to the front
					for(int nIndexIn=1; nIndexIn < pobj.length; nIndexIn++)
					{
					    for(int nIndexOut=0; nIndexOut < pobj.length - 1; nIndexOut++)    
					    {
					    	pkInfoIn = (protocolPkgInfo)pobj[nIndexOut];
							pkInfoOut = (protocolPkgInfo)pobj[nIndexOut + 1];
							if(pkInfoIn.app_name != null) dispname1= pkInfoIn.app_name.toUpperCase();								
							else if(pkInfoIn.packageName != null) dispname1= pkInfoIn.packageName.toUpperCase();	
							
					    	if(pkInfoOut.app_name != null) dispname2= pkInfoOut.app_name.toUpperCase();								
							else if(pkInfoOut.packageName != null) dispname2= pkInfoOut.packageName.toUpperCase();	

					    	int pgk1Index = dispname1.indexOf(strfilter.toUpperCase(), 0);
							int pgk2Index = dispname2.indexOf(strfilter.toUpperCase(), 0);						
							if(pgk1Index == -1) pgk1Index=100;
							if(pgk2Index == -1)pgk2Index=100;	
					    	if(pgk1Index > pgk2Index )
							{								
								pobj[nIndexOut]= pkInfoOut;
								pobj[nIndexOut+1]= pkInfoIn;														
							}
					    }
					}
				}				
				mPkgLIst.clear();
				for(int i= 0; i< pobj.length;i++)				
				{
					int ArrayPos = mPkgLIst.size();
					mPkgLIst.add(ArrayPos,(protocolPkgInfo)pobj[i]);					
				}					
				out_info = mPkgLIst;
			}			
		}
			
		return out_info;
	}
	
	
	/**
	 * Sums pkgSize over the list, skipping null sizes; null or empty input gives 0. For example,
	 * sizes "1024" and "2048" give 3072.
	 */
	public long makeTotalSizeFromlist(List<protocolPkgInfo> apk_list){			
		protocolPkgInfo pi;
		long ret =0;
		
		if(apk_list == null ||apk_list.size()<1)return ret;
		for(int i=0;i<apk_list.size();i++){				
			pi = apk_list.get(i);	
			if(pi.pkgSize != null){
				long size = Long.decode(pi.pkgSize);								
				ret = ret+size;	
			}
		}		
		
		return ret;
	}

	// OPERATE LIST 
	public List<protocolPkgInfo> getInstallList(Context context_in, List<protocolPkgInfo> apk_list, ArrayList<StationThread> nStationThreadList,int nthreadID,Handler mStation_Handler){
		List<protocolPkgInfo> ret_apk_list = null;	
		Log.d(TAG,"getInstallList msg.what: ");
		if(mInstallApkiList != null && mInstallApkiList.size()>0){
			Log.d(TAG,"getInstallList CACHE EXIST RETURN CACHE :"+mInstallApkiList.size());
			ret_apk_list = mInstallApkiList;
		}else{		
			int ret;
			StationEnv.removeCmdThread(nStationThreadList,StationEnv.getPosCmdThread(nStationThreadList, 304),true);
			
			// command 207: load the installed package list
			ret = StationEnv.getPosCmdThread(nStationThreadList, 207);				
			if (ret >= 0) 
			{				
				StationEnv.removeCmdThread(nStationThreadList, StationEnv.getPosCmdThread(nStationThreadList, 207), true);
				StationEnv.interruptThread(207);
			}			
			StationThreadInfo thread_info = new StationThreadInfo(context_in,207,mStation_Handler);	
    		
			if(apk_list != null)apk_list.clear();
			thread_info.mInOutAPKList = null;
			StationThread StationThreadTmp = new StationThread(thread_info);
			
			StationEnv.addCmdThread(nStationThreadList,0,StationThreadTmp);				
			
			StationThreadTmp.start();		
			
			ret_apk_list = thread_info.mInOutAPKList;
		}
		
		return ret_apk_list;				
	}
	
	/**
	 * Queues command 300 to back up apk_list when APKFileControl.is_sdcard reports a card; without
	 * one it shows error toast -104 and returns. A null list returns with no toast. bByAll reaches
	 * the thread as mInputflag1.
	 */
	public void doBackup(Context context_in,List<protocolPkgInfo> apk_list,boolean bByAll,ArrayList<StationThread> nStationThreadList,int nthreadID,Handler mStation_Handler) {		
		
		int nStartPos=0;
        int nEndPos=0;

		if(!APKFileControl.is_sdcard()) {				
			StationUIControl.ErrToastMsg(context_in,null,-104,3000,0);
			Log.d(TAG,"doBackup RETURN");
            return;
		}if(apk_list == null ){ 			 
			Log.d(TAG,"doBackup LIST IS NULL");
            return;
		}
		
		if(bByAll == true ){ 				
			nStartPos = 0;
			nEndPos = apk_list.size();			
		}
		
		Log.d(TAG,"doBackup LIST IS BACK UP CALL threadid:"+nthreadID);	
		StationThreadInfo thread_info = new StationThreadInfo(context_in,300,mStation_Handler);
		thread_info.id = nthreadID;
		thread_info.mInOutAPKList = apk_list;
		thread_info.mInputflag1	= bByAll;
		StationThread StationThreadTmp = new StationThread(thread_info);
		StationEnv.addCmdThread(nStationThreadList,0,StationThreadTmp);				
		StationThreadTmp.start();				
	}	
	
	/**
	 * Backs up only the item at listPos through doBackup. It returns -1 for a null or empty list
	 * and -2 when is_sdcard_external_sd reports true, queuing nothing in either case. Otherwise it
	 * returns 0, whatever doBackup then decides.
	 */
	public int saveSelectedItem(Context context_in,List<protocolPkgInfo> m_List,int listPos,ArrayList<StationThread> nStationThreadList,int threadid,Handler mStation_Handler){	                
		
		int ret = 0;
		Log.d(TAG,"saveSelectedItem ----> LISPOS :"+listPos);
		if(m_List == null||m_List.size()==0){
			Log.d(TAG,"saveSelectedItem ----> RETURTN -1");
			return -1;
		}
		List<protocolPkgInfo> work_apk_list = new ArrayList();	
		protocolPkgInfo apkinfo = m_List.get(listPos);
		work_apk_list.add(apkinfo);

		if(APKFileControl.is_sdcard_external_sd(context_in)){
			Log.d(TAG,"saveSelectedItem ----> RETURTN -2");
			return -2;
		}

		doBackup(context_in,work_apk_list,false,nStationThreadList,threadid,mStation_Handler);	
		
		Log.d(TAG,"saveSelectedItem ----> RETURTN 0");
		return ret;	
	}
	
	/**
	 * Works like doBackup, but the check is is_sdcard_external_sd and the work is queued as
	 * command 305.
	 */
	public void doBackupExSD(Context context_in,List<protocolPkgInfo> apk_list,boolean bByAll,ArrayList<StationThread> nStationThreadList,int nthreadID,Handler mStation_Handler) {
		int nStartPos=0;
		int nEndPos=0;
		if(!APKFileControl.is_sdcard_external_sd(context_in)) {
			StationUIControl.ErrToastMsg(context_in,null,-104,3000,0);
            return;
		}else if(apk_list == null){
			return;
		}
		if(bByAll == true ){					
			nStartPos = 0;
			nEndPos = apk_list.size();			
		}
		
		StationThreadInfo thread_info = new StationThreadInfo(context_in,305,mStation_Handler);
		thread_info.id = nthreadID;
		thread_info.mInOutAPKList = apk_list;
		thread_info.mInputflag1	= bByAll;
		StationThread StationThreadTmp = new StationThread(thread_info);		
		StationEnv.addCmdThread(nStationThreadList,0,StationThreadTmp);				
		StationThreadTmp.start();				
	}	
}
