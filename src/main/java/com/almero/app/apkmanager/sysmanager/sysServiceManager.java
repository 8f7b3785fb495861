/*
 * Offers one object through which callers install, uninstall, launch, stop and query Android
 * packages, and check which tasks are running. The constructor builds three helpers from the
 * Context, and most methods forward to the package helper. When that helper is null they return a
 * default of 0, null or -1 and make no call. The running-task checks skip the helpers and read
 * ActivityManager directly. getPkgInfoWithPkgInfo routes a request either to a package file on
 * disk or to an installed package.
 */
package com.almero.app.apkmanager.sysmanager;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.almero.app.apkmanager.protocol.protocolPkgInfo;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class sysServiceManager {
	protected static final String TAG = "sysServiceManager";
	protected void log(String msg) 
	{
	}
	private Context mContext = null;
	private sysService mSysServer =null;
	private sysAppManger msysAppM = null;
	private sysPackManager msysPackM = null;
	/**
	 * Read only once, in initsysServiceManager, which passes it to setMethod, so changing it after
	 * construction does not reach mSysServer.
	 */
	boolean bUseDeaultInstaller=false;
	/**
	 * All helpers are created here, so the null checks in the other methods pass once the
	 * constructor has returned.
	 */
	public sysServiceManager(Context mc)
	{
		log("sysServiceManager one param");
		mContext = mc;
		initsysServiceManager(); 
	}
	/**
	 * Unlike the msysPackM wrappers, this has no null guard and relies on the constructor having
	 * set mSysServer.
	 */
	public int InstallFile(String sFileName)
	{
		log("InstallFile sFileName:"+sFileName);
		return mSysServer.installFileUserActToTerminal(sFileName);
	}
	
	/**
	 * Same as the two-argument overload with isExit false; returns 0 without installing when
	 * msysPackM is null.
	 */
	public int InstallFileBackGround(String sFileName) throws IOException, InterruptedException
	{
		int nRv = 0;
		if(msysPackM!=null)
		nRv = msysPackM.install_back(sFileName,false);
		return nRv;
	}
	
	public int InstallFileBackGround(String sFileName, boolean isExit) throws IOException, InterruptedException
	{
		int nRv = 0;
		if(msysPackM!=null)
		nRv = msysPackM.install_back(sFileName, isExit);
		return nRv;
	}

	
	public int unInstallPackageBack(String pkgname) throws IOException, InterruptedException
	{
		int nRv = 0;
		log("unInstallPackageBack sFileName:"+pkgname);
		if(msysPackM!=null)
		nRv = msysPackM.uninstall_back(pkgname,false);
		return nRv;
	}
	
	public int clearDataBack(String pkgname) throws IOException, InterruptedException
	{
		int nRv = 0;
		log("clearDataBack sFileName:"+pkgname);
		if(msysPackM!=null)
		nRv = msysPackM.clearData_back(pkgname);
		return nRv;
	}
	
	public String getUsageStats() throws IOException, InterruptedException {
		String strRv = null;
		if (msysPackM != null) {
			strRv = msysPackM.getUsagesStatsResult();
		}
		return strRv;
	}
	
	public String getUsageStatsList() throws IOException, InterruptedException {
		String strRv = null;
		if (msysPackM != null) {
			strRv = msysPackM.getUsagesStatsList();
		}
		return strRv;
	}

	public void copyUsingCat(String strSrc, String strDest) throws IOException, InterruptedException {
		if (msysPackM != null) {
			msysPackM.copyUsingCat(strSrc, strDest);
		}
	}

	public String getPackageDataSizeBack(String path) throws IOException, InterruptedException
	{
		String strRv = null;
		log("getPackageDataSizeBack path:"+path);
		if(msysPackM!=null)
			strRv = msysPackM.getPackageDataSize_back(path);
		return strRv;
	}
	
	/**
	 * The return sits outside the if, so a null msysPackM gives 0 with no call made.
	 */
	public int changeInstallLocationBack(String pkgname, boolean bLocation) throws IOException, InterruptedException
	{
		int nRv = 0;
		log("changeInstall_Location sFileName:"+pkgname);
		if(msysPackM!=null)
			nRv = msysPackM.changeInstallLocation_back(pkgname, bLocation);
			return nRv;
	}
	
	/**
	 * Gives -1 unless a launcher Intent is found and startActivity succeeds. Any exception from
	 * startActivity is swallowed and leaves -1.
	 */
	public int sysPackageStart(String pkgname)
	{
		int nRv=-1;
		log("sysPackageStart pkgname:"+pkgname);
		if(msysPackM!=null)
		{
			Intent i = msysPackM.getLauncherIntent(pkgname);
			log("sysPackageStart start...... i:"+i);
			if(i!=null)
			{
				try
				{
					mContext.startActivity(i);
					nRv=0;
				}
				catch(Exception e)
				{
					
				}
					
			}else
				log("sysPackageStart launcher intents is null");
		}
		return nRv;
	}
	
	/**
	 * Returns 0 whatever happens, so callers cannot tell whether a process was removed.
	 */
	public int sysPackageTerminate(String pkgname)
	{
		if(msysPackM!=null)
		{
			msysPackM.removeProcess(pkgname);
		}
		return 0;
	}
	
	public int DeleteFile(String sFileName)
	{
		log("DeleteFile sFileName:"+sFileName);
		return mSysServer.deleteFileFromTerminal(sFileName);
	}

	public Object getInstalledApplication()
	{
		Object obj =null;
		log("getInstalledPackage ");
		if(msysAppM!=null)
			obj = msysAppM.loadSystemApplication();
		return obj;
	}
	
	/**
	 * A packageName containing "com.almero.firmware.dat" anywhere makes pkgDescription a file
	 * path to read. Any other name is looked up as an installed package. Returns null if that file
	 * does not exist. pInfo and its packageName must be non-null, since indexOf runs first.
	 */
	public Object getPkgInfoWithPkgInfo(protocolPkgInfo pInfo)  throws PackageManager.NameNotFoundException
	{
		protocolPkgInfo pLoinfo=null;
		log("getPkgInfoWithPkgInfo with object");
		log("getPkgInfoWithPkgInfo  pInfo dscription:"+pInfo.pkgDescription+" packageName:"+pInfo.packageName);
		log("getPkgInfoWithPkgInfo  pInfo versionCode:"+pInfo.versionCode+" versionName:"+pInfo.versionName);
		
		int nIndex = -1;
		
		nIndex = pInfo.packageName.indexOf("com.almero.firmware.dat", 0);
		
		// If the name carries the marker but pkgDescription is null, neither branch runs and null
		// is returned without any lookup. Example: "com.almero.firmware.dat.v2" with
		// "/sdcard/fw.dat" reads that file only if it exists.
		if(nIndex!=-1  && pInfo.pkgDescription!=null)
		{
			File file = new File(pInfo.pkgDescription);
			if(file.exists())
			{
				log("getPkgInfoWithPkgInfo  file.exists() is true");
				pLoinfo = (protocolPkgInfo)getPackageFileInfo(pInfo.pkgDescription); 
			}
		}else if(nIndex==-1 && pInfo.packageName!=null)
		{
			pLoinfo = (protocolPkgInfo)getPackageInfo(pInfo.packageName);
		}
		return pLoinfo;
	}
	
	public Object getPackageFileInfo(String filePath)
	{
		Object pPack=null;
		if(msysPackM!=null)
			pPack=msysPackM.getPackageFileInfo(filePath);
		return pPack;
	}

	public Object getUpdateSWFileInfo(String filePath)
	{
		Object updSWInfo = null;
		if(msysPackM != null){
			updSWInfo = msysPackM.getUpdateSWFileInfo(filePath);
		}
		return updSWInfo;
	}
	
	public Object getPackageFileIcon(String filePath)
	{
		Object pDrawable = null;
		if(msysPackM!=null)
			pDrawable = msysPackM.getPackageFileIcon(filePath);
		return pDrawable;
	}
	
	public Object getFilterdAppList(String sFilter) throws PackageManager.NameNotFoundException
	{
		log("getFilterdAppList filter:"+sFilter);
		Object obj =null;
		if(msysPackM!=null)
			obj = msysPackM.sysGetFilteredPackageList(sFilter);
		return obj;
	}
	
	public Object getInstallPackageList(boolean usage)
	{
		Object obj =null;
		log("getInstallPackageList ");
		if(msysPackM!=null)
			obj = msysPackM.sysGetInstallPackageList(usage);
		return obj;
	}
	/**
	 * The service name is cast to ActivityManager, so anything but Context.ACTIVITY_SERVICE fails
	 * the cast. The list holds at most 30 tasks, is null when mContext is null, and the loop only
	 * logs.
	 */
	public Object getRunApplication(String service)
	{
		List<ActivityManager.RunningTaskInfo> RT = null;
		log("getRunApplication service:"+service);
		if(mContext!=null)
		{
			ActivityManager am = (ActivityManager)mContext.getSystemService(service);
			RT = am.getRunningTasks(30);
			if(RT!=null)
			{
				int i=1;
				for(ActivityManager.RunningTaskInfo indexRt:RT)
				{
					log("i:"+i+" classname:"+indexRt.baseActivity.getClassName()+" id:"+indexRt.id);
					log("pkgname:"+indexRt.baseActivity.getPackageName());
					
					i++;
				}
			}
		}else
			log("getRunApplication context is null");		
		return RT;
	}

	/**
	 * Compares the base activity's package name, ignoring case, across at most 30 tasks and stops
	 * at the first match. pkgname must be non-null.
	 */
	public boolean isThisPackageIsRun(String pkgname)
	{
		List<ActivityManager.RunningTaskInfo> RT = null;
		boolean bFind = false;
		log("isThisPackageIsRun pkgname:"+pkgname);
		if(mContext!=null)
		{
			ActivityManager am = (ActivityManager)mContext.getSystemService(Context.ACTIVITY_SERVICE);
			RT = am.getRunningTasks(30);
			for(ActivityManager.RunningTaskInfo indexRt:RT)
			{
				if(pkgname.equalsIgnoreCase(indexRt.baseActivity.getPackageName()))
				{
					bFind = true;
					log("isThisPackageIsRun return true;");
					break;
				}
			}
		}
		// Runs whenever no task matched, whether or not mContext was null.
		if(!bFind)
		{
			log("isThisPackageIsRun context is null");
		}
		
		
		return bFind;
	}
	
	/**
	 * Like isThisPackageIsRun, but matches the base activity's class name. For example,
	 * "com.x.MainActivity" matches "com.x.mainactivity".
	 */
	public boolean isThisClassIsRun(String className)
	{
		List<ActivityManager.RunningTaskInfo> RT = null;
		boolean bFind = false;
		log("isThisPackageIsRun pkgname:"+className);
		if(mContext!=null)
		{
			ActivityManager am = (ActivityManager)mContext.getSystemService(Context.ACTIVITY_SERVICE);
			RT = am.getRunningTasks(30);
			for(ActivityManager.RunningTaskInfo indexRt:RT)
			{
				if(className.equalsIgnoreCase(indexRt.baseActivity.getClassName()))
				{
					bFind = true;
					log("isThisPackageIsRun return true;");
					break;
				}
			}
		}
		if(!bFind)
		{
			log("isThisPackageIsRun context is null");
		}
		
		
		return bFind;
		
	}	

	/**
	 * Checks only the single most recent task, and compares its top activity. An empty task list
	 * is no match.
	 */
	public boolean isThisClassIsTop(String className)
	{
		boolean bFind = false;
		log("isThisClassIsTop pkgname:"+className);
		if(mContext!=null)
		{
			ActivityManager am = (ActivityManager)mContext.getSystemService(Context.ACTIVITY_SERVICE);
			
			List<ActivityManager.RunningTaskInfo> taskList = null;
			taskList = am.getRunningTasks(1);
			// A null topName never matches, because String.equalsIgnoreCase returns false for
			// null.
			String topName = taskList.isEmpty() ? null : taskList.get(0).topActivity.getClassName();
			if(className.equalsIgnoreCase(topName))
			{
				bFind = true;
				log("isThisClassIsTop return true;");				
			}

		}
		if(!bFind)
		{
			log("isThisClassIsTop context is null");
		}		
		return bFind;
	}
	
	/**
	 * A null strPack returns null without calling the helper.
	 */
	public Object getPackageInfo(String strPack) throws PackageManager.NameNotFoundException
	{
		Object obj=null;
		if(msysPackM!=null && strPack!=null)
			obj = (protocolPkgInfo)msysPackM.sysGetPackageInfo(strPack);
		return obj;
	}
	
	public Object getAppIcon(String pkgname)
	{
		Object obj=null;
		if(msysPackM!=null)
			obj = msysPackM.sysGetApplicationIcon(pkgname);
		return obj;
	}

	
	/**
	 * Called only from the constructor. mSysServer receives its installer flag before the other
	 * two helpers are built.
	 */
	private void initsysServiceManager()
	{
		log("initsysServiceManager");
		mSysServer = new sysService(mContext);
		mSysServer.setMethod(bUseDeaultInstaller);
		msysAppM = new sysAppManger(mContext);
		msysPackM = new sysPackManager(mContext);	
	}
  
}
