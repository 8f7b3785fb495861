/*
 * Caches the installed applications from the package manager and answers count, sub-range and
 * package-name prefix queries against that cache. loadSystemApplication fills mList and has to run
 * first. Before it does, the count is 0 and the list queries return null. Results come back typed
 * as Object, so callers cast them back to lists of ApplicationInfo.
 */
package com.almero.app.apkmanager.sysmanager;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.almero.app.apkmanager.protocol.protocolPkgInfo;

import java.util.ArrayList;
import java.util.List;

public class sysAppManger {
	protected static final String TAG = "sysAppManger"; 
	Context mContext;
	private List<ApplicationInfo> mList;
	private ArrayList <protocolPkgInfo>mPkgLIst;	
	String mPackageName = null;
	
	// logging is disabled
	protected void log(String msg)
	{
	}
	
	public sysAppManger(Context base) {
		mContext = base;
		log("sysAppManger");
		sysAppManagerInit();
	}

	private void sysAppManagerInit() {
		log("sysAppManagerInit");
		if(mPkgLIst == null)
			mPkgLIst = new ArrayList();
	}
		
	private void echo_print(Object object)
	{
		boolean bnoecho = true;
		if(bnoecho == false )
		{
			List<ApplicationInfo> mlocalList = (List<ApplicationInfo>)object;
			if(mlocalList == null)
				log("null input~~~~~~~~~~");
			else
			{
				int nsize = mlocalList.size();
				for(int i=0; i<nsize; i++)
				{
					ApplicationInfo mInfo = mlocalList.get(i);
					
					log("i:"+i+":=================================================================[[");
					log("className:"+mInfo.className+" dataDir:"+mInfo.dataDir+" descriptionRes:"+mInfo.descriptionRes);
					log("manageSpaceActivityName:"+mInfo.manageSpaceActivityName);
					log("labelRes:"+mInfo.labelRes+" name:"+mInfo.name + " packageName:"+mInfo.packageName);			
					log("=================================================================]]");
				}
			}
		}
	}
	
	public Object loadSystemApplication() {
		Object out_info = null;
		log("loadSystemApplication");
		// Flags 0 requests the default ApplicationInfo fields; the new list replaces any earlier
		// cache.
		mList = mContext.getPackageManager().getInstalledApplications(0);
		if(mList != null)
		{	
			log("return list");
			out_info = (Object)mList;
		}
		
		return out_info;
	}
	
	
	/**
	 * Reflects the list from the last loadSystemApplication call, not a fresh query.
	 */
	public int getInstalledAppCount() {
		int nCount = 0;
		
		if(mList != null)
		{		
			log("return whole count:"+mList.size());
			nCount = mList.size();
		}
		
		return nCount;
	}
	
	public Object getAppIcon(String sAppName) {
		log("getAppIcon"+sAppName);
		if(mList != null)
		{
			int nCount = mList.size();
			for(int i=0; i<nCount;i++)
			{	
				ApplicationInfo mInfo = mList.get(i);					
				if(mInfo.packageName.lastIndexOf(sAppName,0) != -1)
				{						
					return null;
				}
			}	
		}
		return null;
	}
	
	/**
	 * subList returns a view backed by mList, and bounds outside 0..size throw
	 * IndexOutOfBoundsException.
	 */
	public Object getInstalledSubApplist(int nStart,int nEnd) {
		List<ApplicationInfo> out_ainfo = null;
		if(mList != null)
		{				
			out_ainfo  = mList.subList(nStart, nEnd);
		}
		
		return out_ainfo;
	}
	
	
	/**
	 * Collects apps whose packageName starts with sFilter, since lastIndexOf searching back from
	 * index 0 can only match at position 0. With filter "com.android", com.android.settings
	 * matches and org.com.android does not. The result is null, not an empty list, when nothing
	 * matches or the cache is unloaded.
	 */
	public Object getFilteredApplist(String sFilter ) {
		Object out_info = null;
		log("getFilteredApplist"+sFilter);
		if(sFilter == null)
			return null;
		
		List<ApplicationInfo> mlocalList = null;			
		if(mList != null)
		{
			int nCount = mList.size();			
			for(int i=0; i<nCount;i++)
			{	
				ApplicationInfo mInfo = mList.get(i);	
				log("packageName:"+mInfo.packageName);
				if(mInfo.packageName.lastIndexOf(sFilter,0) != -1)
				{						
					if(mlocalList != null)
					{						
						mlocalList.add(mInfo);						
					}
					else
					{						
						mlocalList = new ArrayList<ApplicationInfo>();						
						mlocalList.add(mInfo);						
					}
				}
			}	
		}
		
		echo_print((Object)mlocalList);	
		
		out_info = (Object)mlocalList;
		
		return out_info;
	}
	
	/**
	 * Filters exactly as getFilteredApplist does, then returns the nStart to nEnd view of the
	 * matches; with no match it returns null.
	 */
	public Object getFilteredSubList(String sFilter,int nStart,int nEnd) {
		Object out_ninfo = null;
		List<ApplicationInfo> mlocalList = null;			
		if(mList != null)
		{
			int nCount = mList.size();			
			for(int i=0; i<nCount;i++)
			{	
				ApplicationInfo mInfo = mList.get(i);					
				if(mInfo.packageName.lastIndexOf(sFilter,0) != -1)
				{										
					if(mlocalList != null)
					{						
						mlocalList.add(mInfo);						
					}
					else
					{						
						mlocalList = new ArrayList<ApplicationInfo>();						
						mlocalList.add(mInfo);						
					}
				}
			}	
		}
		
		if(mlocalList != null)
		{
			out_ninfo = (Object)mlocalList.subList(nStart, nEnd);			
		}
		
		
		return out_ninfo;
	}
	
}
