package com.almero.app.apkmanager.sysmanager;

import android.app.ActivityManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.almero.app.apkmanager.StationEnv;
import com.almero.app.apkmanager.file.APKFileControl;
import com.almero.app.apkmanager.file.APKFileUtils;
import com.almero.app.apkmanager.file.APKZipUtils;
import com.almero.app.apkmanager.item.stationUsageStats;
import com.almero.app.apkmanager.protocol.protocolException;
import com.almero.app.apkmanager.protocol.protocolPkgInfo;
import com.almero.app.apkmanager.protocol.protocolServiceManger;
import com.almero.app.apkmanager.protocol.protocolTag;
import com.almero.app.apkmanager.ui.stationCompareSort;
import com.almero.app.apkmanager.util.stationUsageStatsUtil;
import com.almero.app.apkmanager.util.stationlistUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class sysPackManager {

	protected static final String TAG = "sysPackManager";
    static final String FILE_EXTRACT_PATH = "/storage/sdcard0/VEGA Station/Backup/temp";
    Context mContext;
    
    boolean bDebug = true;
    private PackageManager mPm = null;
    private stationlistUtil mlistutil = null;
    final String FILE_FILTERED_INSTALL_PAKCAKGE_LIST_DATA = "/data/data/com.almero.app.apkmanager/files/filteredltllist.xml";
    
    public final static String PKG_DATA_STRING = "com.almero.firmware.dat";
    static List<PackageInfo> mPackList = null;
    
    public final static int IS_NOT_DATA_PKG = -1;

    protected void log(String msg) {
    }

    
    public sysPackManager(Context base) {
    	log("sysPackManager one param ");
        mContext = base;
        mPm = mContext.getPackageManager();
        initSysPackManager();
    }
    
    
    private void EchoPrint(Object ob) {
        boolean bEcho = false;
        if (bEcho) {
            List<?> mlocalList = (List)ob;
            int nsize = mlocalList.size();
            PackageInfo mInfo;
            for (int i=0; i<nsize; i++) {
                mInfo = (PackageInfo)mlocalList.get(i);
                
                log("================================================[[");
                log("i:"+i+" packageName:"+mInfo.packageName+" sharedUserId:"+mInfo.sharedUserId);
                log("versionName:"+mInfo.versionName+" versionCode:"+mInfo.versionCode+" getClass:"+mInfo.getClass().toString());
                log("================================================]]");
            }
        }
    }
    
    private void EchoPrintProtocol(Object ob) {
        boolean bEcho = true;
        if (bEcho) {
            List<?> mlocalList = (List)ob;
            int nsize = mlocalList.size();
            protocolPkgInfo mInfo;
            for (int i=0; i<nsize; i++) {
                mInfo = (protocolPkgInfo)mlocalList.get(i);
                
                log("================================================[[");
                log("mInfo.packageName"+mInfo.packageName+"mInfo.app_name:"+mInfo.app_name+" date:"+mInfo.pkgCreateDate+" size:"+mInfo.pkgSize);
            }
        }
    }
    
    private void initSysPackManager() {
    	mlistutil = new stationlistUtil(mContext);
    }
    
    private List<ResolveInfo> loadLuncherApp() {
        List<ResolveInfo> apps = null;
        PackageManager pm = mContext.getPackageManager();
        if (pm != null) {
            Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            apps = pm.queryIntentActivities(mainIntent, 0);
            log("loadLuncherApp size:"+apps.size());
        }
        return apps;
    }
    
    private List<ResolveInfo> loadHomeApp() {
        List<ResolveInfo> apps = null;
        PackageManager pm = mContext.getPackageManager();
        if (pm != null) {
            Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
            mainIntent.addCategory(Intent.CATEGORY_HOME);
            apps = pm.queryIntentActivities(mainIntent, 0);
            log("loadHomeApp listsize:"+apps.size());
        }
        return apps;
    }
    
    private ArrayList<protocolPkgInfo> loadWidgetApp() {
        PackageInfo ptemp = null;
        CharSequence app_name = null;
        
        ArrayList<protocolPkgInfo> mPkgLIst = null;
        
        PackageManager pm = mContext.getPackageManager();
        if (pm != null) {
        	
        	AppWidgetManager awm = AppWidgetManager.getInstance(mContext);
	        List apps = awm.getInstalledProviders();
	        log("loadWidgetApp listsize:"+apps.size()); 
	        if (apps.size() > 0) {
		         mPkgLIst = new ArrayList<protocolPkgInfo>();  }        
	        for (int i = 0; i < apps.size(); i++) {
	        	AppWidgetProviderInfo info = (AppWidgetProviderInfo)apps.get(i);
	            ComponentName cname = info.provider;
	            log("pakcge:"+cname.getPackageName()+"class:"+cname.getClassName());
                try {
                	ptemp = pm.getPackageInfo(cname.getPackageName(), 0);
                	app_name = pm.getApplicationLabel(ptemp.applicationInfo);
                } catch (PackageManager.NameNotFoundException e) {
                	ptemp = null;
                	app_name = null;
                }
    	    	
    	    	String appname = null;
    	    	if (app_name != null) {
    	    		appname = app_name.toString();
    	    	}
    	    	if (ptemp != null) {
		    		protocolPkgInfo newItem = new protocolPkgInfo(ptemp.packageName,
	                		Integer.toString(ptemp.versionCode),
	                		ptemp.versionName,
	                		null,
	                		null,
	                		null,
	                		appname);
		    		newItem.setPkgSouceDir(ptemp.applicationInfo.sourceDir);
		    		int ArrayPos = 0;
		    		if (mPkgLIst != null)
		    			ArrayPos =  mPkgLIst.size();
		    		newItem.iCon = pm.getApplicationIcon(ptemp.applicationInfo);
		    		APKFileControl apkfile = new APKFileControl ();
		    		boolean open_flag = apkfile.open_apk(newItem.sOurceDir);
		    		if (open_flag) {
                    	newItem.pkgSize = Long.toString(apkfile.get_size()); 
                    } 
		    		long date;
                    date = apkfile.get_date();
                    newItem.pkgCreateDate = Long.toString(date);
                    apkfile.close_apk();
    	    		if (mPkgLIst != null)
    	    			mPkgLIst.add(ArrayPos, newItem);
    	    	}
    	    }
        	return mPkgLIst;
        }
        return null;
    }
    
    public Object sortByInputMethod  (Object obj, int sortType) {
    	List<protocolPkgInfo> mPkgLIst = null;
    	if (obj == null) {
    	  	return obj;
    	}
    	mPkgLIst = (List<protocolPkgInfo>)obj;
    	if (mPkgLIst.size() == 0) {
    		return obj;
    	}
    	
    	int sortOrder = 0;
    	if (sortType == 0) {
    		sortOrder = -1;
    	}
    	
        Object[] pary = mPkgLIst.toArray();
        stationCompareSort comparator = new stationCompareSort(sortType, sortOrder);
        Arrays.sort(pary, comparator);
        mPkgLIst.clear();
        for (int i=0; i<pary.length; i++) {
        	int ArrayPos = mPkgLIst.size();
        	mPkgLIst.add(ArrayPos, (protocolPkgInfo) pary[i]);
        }
        return mPkgLIst;
    }
    
    private List<AppWidgetProviderInfo> loadWidgetApp(boolean bdummy) {
        
        AppWidgetManager awm = AppWidgetManager.getInstance(mContext);
        List apps = awm.getInstalledProviders();
        return apps;
    }
    
   
    private Object makeUniqueList(List<protocolPkgInfo> orgList) {
    	boolean bTest = false;
    	if (bTest) {
    		return null;
    	}
    	
    	List muniquelist = null;
    	if (orgList == null || orgList.size() == 0) {
    		return muniquelist;
    	}
    	int orglistsize = orgList.size();
    	muniquelist = new ArrayList<protocolPkgInfo>();
    	if (!isInvisiblePkg(orgList.get(0).packageName))
    		muniquelist.add(orgList.get(0));
    	for (int i=0; i<orglistsize; i++) {
    		boolean bFind = false;
    		protocolPkgInfo pitem = orgList.get(i);
    		if (isInvisiblePkg(pitem.packageName)) {
    			continue;
    		}
    		int unisize = muniquelist.size();
    		for (int j=0; j<unisize; j++) {
    			protocolPkgInfo pitemuni = (protocolPkgInfo)muniquelist.get(j);
    			if (pitem.packageName.equalsIgnoreCase(pitemuni.packageName)) {
    				bFind = true;
    				break;
    			}
    		}
    		if (!bFind) {
    			muniquelist.add(unisize, pitem);
    		}
    	}
    	return muniquelist;
    }
    
    public Object getlistfromxmlfile () {
    	
    	boolean bfileexist = mlistutil.iscachelistfileexist(FILE_FILTERED_INSTALL_PAKCAKGE_LIST_DATA);
    	if (!bfileexist) {
    		return null; 
    	}
    	List list = null;
	    	try {
	    		Document dom = mlistutil.getDocumentFromfilepath(FILE_FILTERED_INSTALL_PAKCAKGE_LIST_DATA);
	    		if (dom != null) {
	    			NodeList apkList = dom.getElementsByTagName(protocolTag.SKY_APK_INFO[1]);
		    		list = mlistutil.makelistwithnodelist(apkList);
	    		}
    		} catch (ParserConfigurationException e) {
    		} catch (SAXException e) {
    		} catch (IOException e) {
    		}
		return list;
    }
    
    public Object makeinstallpackagelistfile(boolean bmakerefresh) throws PackageManager.NameNotFoundException {
        PackageManager pm = null;
        List<protocolPkgInfo> mPkgLIst = null;
    	List<protocolPkgInfo> finalList = null;
        List resultlist = null;
        pm =mPm;
        boolean bmakefile = bmakerefresh;
        if (!bmakefile) {
        	Object obj = (Object)mlistutil.getlistfromxml(FILE_FILTERED_INSTALL_PAKCAKGE_LIST_DATA);
        	
        	if (obj == null) {
        		bmakefile = true;
        	}
        }
        if (bmakefile) {
	        List<ResolveInfo> luncherApplist = loadLuncherApp();
	        List<ResolveInfo> luncherHomelist = loadHomeApp();
	        List<AppWidgetProviderInfo> lwidegetlist = loadWidgetApp(false);
	        
	    
	        if (luncherApplist == null) {
	            return -1;
	        }
	        
	    	if (luncherApplist.size() > 0 || luncherHomelist.size() > 0 || lwidegetlist.size() > 0) {
	    		int listisze = luncherApplist.size();
	    		int index;
	    		mPkgLIst = new ArrayList<protocolPkgInfo>();  
	    		for (index = 0; index < listisze; index ++) {
	    			
	    			ResolveInfo info = luncherApplist.get(index);
                    ComponentInfo ci = null;
                    if (info.activityInfo != null)
                    	ci = info.activityInfo;
                    else
                    	ci = info.serviceInfo;
                    pm.getPackageInfo(ci.packageName, 0);
                    
		    		protocolPkgInfo newItem = new protocolPkgInfo();
		    		newItem.packageName = ci.packageName;
		    		int ArrayPos = mPkgLIst.size();
		    		mPkgLIst.add(ArrayPos, newItem);
	    		}
	    		luncherApplist.clear();
	    		listisze = luncherHomelist.size();
	    		for (index = 0; index < listisze; index ++) {
	    			ResolveInfo info = luncherHomelist.get(index);
                    ComponentInfo activityInfo = null;
                    if (info.activityInfo != null)
                    	activityInfo = info.activityInfo;
                    else
                    	activityInfo = info.serviceInfo;
                    pm.getPackageInfo(activityInfo.packageName, 0);
		    		protocolPkgInfo newItem = new protocolPkgInfo();
		    		newItem.packageName = activityInfo.packageName;
		    		int ArrayPos = mPkgLIst.size();
		    		mPkgLIst.add(ArrayPos, newItem);
	    		}
	    		luncherHomelist.clear();
	    		
	    		listisze = lwidegetlist.size();
	    		for (index = 0; index < listisze; index++) {
	    			AppWidgetProviderInfo info = lwidegetlist.get(index);
		            ComponentName cname = info.provider;
		    		protocolPkgInfo newItem = new protocolPkgInfo();
		    		newItem.packageName = cname.getPackageName();
		    		int ArrayPos = mPkgLIst.size();
		    		mPkgLIst.add(ArrayPos, newItem);
	    		}
	    		lwidegetlist.clear();
	    		finalList = (List<protocolPkgInfo>)makeUniqueList(mPkgLIst);
	    		
	    		listisze = finalList.size();
	    		for (index = 0; index < listisze; index ++) {
		            	
		                CharSequence app_name;
		            	protocolPkgInfo newItem = finalList.get(index);
		            	int location= index;
			    		PackageInfo ptemp = pm.getPackageInfo(newItem.packageName, 0);
	                    app_name = pm.getApplicationLabel(ptemp.applicationInfo);
	                    newItem.app_name = app_name.toString();
	                    newItem.setPkgSouceDir(ptemp.applicationInfo.sourceDir);
	                    newItem.iCon = pm.getApplicationIcon(ptemp.applicationInfo);
	                    newItem.versionName = ptemp.versionName;
	                    APKFileControl apkfile = new APKFileControl ();
	                    long date;
	                    boolean open_flag =apkfile.open_apk(newItem.sOurceDir);
	                    if (open_flag) {
	                    	newItem.pkgSize = Long.toString(apkfile.get_size()); 
	                    } 
	                    date = apkfile.get_date();
	                    newItem.pkgCreateDate = Long.toString(date);
	                    newItem.pkgCreateDate = Long.toString(apkfile.get_date());
	                    apkfile.close_apk();
	                    finalList.set(location, newItem);
	    		}
	    		
	    		resultlist = (List)sortByInputMethod(finalList, 0);
	    		mlistutil.makelisttoxmlfile (resultlist, FILE_FILTERED_INSTALL_PAKCAKGE_LIST_DATA);
    	        return resultlist;
	    	} else {
	    		return null; 
	    	}
        } else {
        	mPkgLIst = (List<protocolPkgInfo>)getlistfromxmlfile();
    		resultlist = (List)sortByInputMethod(mPkgLIst, 0);
        }
        return resultlist;
    }
    
    
    public Object sysGetFilteredPackageList(String filter) throws PackageManager.NameNotFoundException {
        log("sysGetFilteredPackageList");
        PackageManager pm = null;
        pm = mPm;
        List<protocolPkgInfo> mPkgLIst = null;
        List resultlist = null;
        List<ResolveInfo> luncherApplist = loadLuncherApp();
        List<ResolveInfo> luncherHomelist = loadHomeApp();
        ArrayList<protocolPkgInfo> luncherWidgetlist = loadWidgetApp();
        if (luncherApplist == null) {
           return null;
        }
        
        int listisze = luncherApplist.size();
        if (listisze > 0) {
            log("sysGetFilteredPackageList apps.size():"+luncherApplist.size());
            
	         PackageInfo ptemp = null;
	         CharSequence app_name = null;
	         
	         boolean bItemExist = false;
	         
	         mPkgLIst = new ArrayList<protocolPkgInfo>();       
	      
            protocolPkgInfo newItem = null;
            int k, j;
            for (k = 0; k < listisze; k++) {
              ResolveInfo info = luncherApplist.get(k);
              ComponentInfo ci = null;
              if (info.activityInfo != null)
            	  ci = info.activityInfo;
              else
            	  ci = info.serviceInfo;
                  app_name = pm.getApplicationLabel(ci.applicationInfo);
                  ptemp = pm.getPackageInfo(ci.packageName, 0);
              log("app_name:"+app_name+" packageName:"+ptemp.packageName+" index:"+k);
              if (isInvisiblePkg(ci.packageName))
            	  continue;
              
              bItemExist = false;
              for (j=0; j< mPkgLIst.size(); j++) {
            	  protocolPkgInfo pcheck = mPkgLIst.get(j);
            	  if (pcheck.packageName.equalsIgnoreCase(ci.packageName)) {
            		  bItemExist = true;
            		  break;
            	  }
              }
              if (bItemExist) {
            	  bItemExist = false;
            	  continue;
              }
              newItem = new protocolPkgInfo(ptemp.packageName,
                      Integer.toString(ptemp.versionCode),
                      ptemp.versionName,
                      null,
                      null,
                      null,
                      app_name.toString());
	    		newItem.setPkgSouceDir(ptemp.applicationInfo.sourceDir);
	    		int ArrayPos = mPkgLIst.size();
	    		newItem.iCon = pm.getApplicationIcon(ptemp.applicationInfo);
	    		APKFileControl apkfile = new APKFileControl ();
	    		boolean open_flag = apkfile.open_apk(newItem.sOurceDir);
	    		if (open_flag) {
                	newItem.pkgSize = Long.toString(apkfile.get_size()); 
                } 
	    		long date  = apkfile.get_date();
                newItem.pkgCreateDate = Long.toString(date);
                apkfile.close_apk();
	    		mPkgLIst.add(ArrayPos, newItem);
            }
            for (k = 0; k < luncherHomelist.size(); k++) {
	              ResolveInfo info = luncherHomelist.get(k);
	              ComponentInfo ci = null;
	              if (info.activityInfo != null)
	            	  ci = info.activityInfo;
	              else
	            	  ci = info.serviceInfo;
                  app_name = pm.getApplicationLabel(ci.applicationInfo);
                  ptemp = pm.getPackageInfo(ci.packageName, 0);
	              log("app_name:"+app_name+" packageName:"+ptemp.packageName+" index:"+k);
	              if (isInvisiblePkg(ci.packageName))
	            	  continue;
	                
	                bItemExist = false;
	                for (j=0; j< mPkgLIst.size(); j++) {
	              	  protocolPkgInfo pcheck = mPkgLIst.get(j);
	              	  if (pcheck.packageName.equalsIgnoreCase(ci.packageName)) {
	              		  bItemExist = true;
	              		  break;
	              	  }
	                }
	                if (bItemExist) {
	              	  bItemExist = false;
	              	  continue;
	                }
	                newItem = new protocolPkgInfo(info.activityInfo.packageName,
	                        Integer.toString(ptemp.versionCode),
	                        ptemp.versionName,
	                        null,
	                        null,
	                        null,
	                        app_name.toString());
		    		newItem.setPkgSouceDir(ptemp.applicationInfo.sourceDir);
		    		int ArrayPos = mPkgLIst.size();
		    		newItem.iCon = pm.getApplicationIcon(ptemp.applicationInfo);
		    		APKFileControl apkfile = new APKFileControl ();
		    		boolean open_flag = apkfile.open_apk(newItem.sOurceDir);
		    		if (open_flag) {
                    	newItem.pkgSize = Long.toString(apkfile.get_size()); 
                    } 
		    		long date  = apkfile.get_date();
                    newItem.pkgCreateDate = Long.toString(date);
                    apkfile.close_apk();
		    		mPkgLIst.add(ArrayPos, newItem);
	              }
            // loadWidgetApp() returns null when no widget provider is installed
            for (k = 0; luncherWidgetlist != null && k < luncherWidgetlist.size(); k++) {
            	protocolPkgInfo pinfo = luncherWidgetlist.get(k);
		              if (isInvisiblePkg(pinfo.packageName)) {
		            	  log("sysGetFilteredPackageList app_name:"+app_name+" packageName:"+ptemp.packageName+" index:"+k);
		            	  continue;
		              }
		                
		            bItemExist = false;
		            for (j = 0; j < mPkgLIst.size(); j++) {
		            	protocolPkgInfo pcheck = mPkgLIst.get(j);
		              	if (pcheck.packageName.equalsIgnoreCase(pinfo.packageName)) {
		              		bItemExist = true;
		              		  break;
		              	}
		            }
		            if (bItemExist) {
		            	bItemExist = false;
		              	  continue;
		            }
		            newItem  = new protocolPkgInfo(pinfo);
		    		int ArrayPos = mPkgLIst.size();
		    		mPkgLIst.add(ArrayPos, newItem);
		        }
            log("sysGetFilteredPackageList ]] cnt:"+mPkgLIst.size());
            resultlist = (List<protocolPkgInfo>)sortByInputMethod(mPkgLIst, 0);
            mlistutil.makelisttoxmlfile(resultlist, FILE_FILTERED_INSTALL_PAKCAKGE_LIST_DATA);
         } else {
            return null;
         }
         return resultlist;
    }
    
    public Object sysGetInstallPackageList(boolean usage) {

        List<PackageInfo> mInfoList = null;
        List<protocolPkgInfo> PkgLIstInfo = null;
        
        PackageManager pm = null;
       
        if (mPm != null) {
            pm = mPm;
        } else {
            pm = mContext.getPackageManager();
        }
        
        if (pm != null) {
            mInfoList = pm.getInstalledPackages(0);
            
        }
        ArrayList<stationUsageStats> _result = null;
        stationUsageStatsUtil sus = null;
        if(usage) {
            try {
                sus = new stationUsageStatsUtil(mContext);
                _result = sus.getUsageStats();
            }
            catch(Exception e) {
                _result = null;
            }
        }
        if (mInfoList != null) {
            PackageInfo ptemp;
            PkgLIstInfo = new ArrayList<protocolPkgInfo>();
            for (int i=0; i< mInfoList.size(); i++) {
                ptemp = mInfoList.get(i);
                protocolPkgInfo newItem = new protocolPkgInfo(ptemp.packageName,
                        Integer.toString(ptemp.versionCode),
                        ptemp.versionName,
                        null,
                        null);
                newItem.setPkgSouceDir(ptemp.applicationInfo.sourceDir);
                newItem.app_name = ptemp.applicationInfo.loadLabel(mPm).toString();
                int pos = PkgLIstInfo.size();
                if (_result != null) {
                
                    stationUsageStats usagestats_res = sus.findByPkgName(_result, ptemp.packageName);
                    if (usagestats_res != null) {
                        newItem.pkgRunTime = usagestats_res.mLaunchTime;
                        newItem.pkgRunCount = usagestats_res.mLaunchCount;
                        // 0: user app, 1: system app, 2: updated system app
                        int bdeletable = (((ptemp.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) ? (((ptemp.applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0) ? 2 : 1) : 0);
                        newItem.pkgIsdelteable = bdeletable;
                    } else {
                        newItem.pkgRunTime = (long)0;
                        newItem.pkgRunCount = 0;
                    }
                } else {
                    newItem.pkgRunTime = (long)0;
                    newItem.pkgRunCount = 0;
                }
                PkgLIstInfo.add(pos,  newItem);
            }
        }
        return PkgLIstInfo;
    }
    
    public Object sysGetApplicationIcon(String strPack) {
        Drawable dRet = null;
        
        PackageManager pm = null;
        PackageInfo mInfo;
        String findStr = null;
       
        if (mPm != null) {
            pm = mPm;
        } else {
            pm = mContext.getPackageManager();
        }
        if (mPackList != null) {
            int nSize = mPackList.size();
            log("sysGetPackageIcon strPack:"+strPack+" nSize:"+nSize);
            for (int i=0; i<nSize; i++) {
                mInfo = mPackList.get(i);
                
                if (mInfo.packageName.lastIndexOf(strPack, 0) != -1) {
                    findStr = mInfo.packageName;
                    break;
                }
            }
        }
        if (findStr != null) {
            log("sysGetPackageIcon findStr:"+findStr);
            try {
                dRet = pm.getApplicationIcon(findStr);
            } catch (PackageManager.NameNotFoundException e) {
            }
        }
        return (Object)dRet;
    }
    
    public Object sysGetPackageInfo(String strPack) throws PackageManager.NameNotFoundException {
        PackageManager pm = null;
        PackageInfo mInfo;
        protocolPkgInfo pInfo = null;
        CharSequence app_name = null;
        
        log("sysGetPackageInfo strPack:"+strPack);
        if (mPm != null) {
            pm = mPm;
        } else {
            pm = mContext.getPackageManager();
        }
        if (strPack != null) {
        	log("get pkg info by using pm");
        	mInfo = pm.getPackageInfo(strPack, PackageManager.GET_PERMISSIONS);
        	if (mInfo != null) {
        		log("mInfo is not null");
        		app_name = pm.getApplicationLabel(mInfo.applicationInfo);
        	}
        	if (mInfo != null) {
                pInfo = new protocolPkgInfo(mInfo.packageName,
                        Integer.toString(mInfo.versionCode),
                        mInfo.versionName,
                        null,
                        null,
                        null,
                        app_name.toString());
                pInfo.setPkgSouceDir(mInfo.applicationInfo.sourceDir);
                int bdeletable = (((mInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) ? (((mInfo.applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0) ? 2 : 1) : 0);
                pInfo.pkgIsdelteable = bdeletable;
                pInfo.iCon = pm.getApplicationIcon(mInfo.applicationInfo);
            }
        	log("mInfo is not ---->");
        }
        return pInfo;
    }
    
    private void pam_fast_cmd(String cmd) {
	    protocolServiceManger pm = null;
	    String sCmd;
	    try {
	        pm = new protocolServiceManger(mContext, true);
	    } catch (protocolException e) {
	    } catch (ParserConfigurationException e) {
	    } catch (SAXException e) {
	    } catch (IOException e) {
	    }
	    if (pm != null) {
	    	sCmd = "EXEC:"+cmd+" > "+"/data/data/com.almero.app.apkmanager/files/result.txt"+"\u0000";;
	        try {
	            pm.protocolServiceToLocalShell(sCmd);
	        } catch (NumberFormatException e) {
	        } catch (UnknownHostException e) {
	        } catch (IOException e) {
	        }
	    }
    }
    
    public int install_fast(String pkgFile) throws IOException {
    	int ret = 0;
    	String cmd = "pm install -r "+shellQuote(pkgFile);
    	pam_fast_cmd(cmd);
    	return ret;
    }

    // Calls the hidden IPackageManager.installPackage through reflection.
    public static void installPackage(Uri uri, Object iObserver, int installFlags, String packageName)
    {
    	try {
            String strServiceName = "package";
            Class<?> serviceManagerClass = Class.forName("android.os.ServiceManager");
            Object serviceManager = serviceManagerClass.newInstance();
            Method method = serviceManagerClass.getDeclaredMethod("getService", Class.forName("java.lang.String"));
            Object[] obj = new Object[1];
            obj[0] = strServiceName;
			IBinder ibinder = (IBinder)method.invoke(serviceManager, obj);
			
			serviceManagerClass = Class.forName("android.content.pm.IPackageManager$Stub");
			method = serviceManagerClass.getDeclaredMethod("asInterface", Class.forName("android.os.IBinder"));
			obj = new Object[1];
			obj[0] = ibinder;
			serviceManager = method.invoke(method, obj);

			serviceManagerClass = Class.forName("android.content.pm.IPackageManager");
			Method[] methods = serviceManagerClass.getDeclaredMethods();

			for (Method m : methods) {
				if (m.getName().equals("installPackage")) {
					method = m;
					obj = new Object[4];
					obj[0] = uri;
					obj[1] = iObserver;
					obj[2] = installFlags;
					obj[3] = packageName;
					method.invoke(serviceManager, obj);
					return;
				}
			}

		} catch (Exception e) {
		}
    }
    
    public int install_back(String pkgFile, boolean isExit) throws IOException {
        int ret = 0;
       
        int index = pkgFile.indexOf(PKG_DATA_STRING, 0);
        log("install_back pkgFile:"+pkgFile + " index:"+index);
        if (index != -1) {
            boolean bRet = APKZipUtils.extractDirFs(pkgFile,"assets", true);
            if (bRet) {
                ret = 0;
            } else {
                ret = -1;
            }
        } else {
            String cmd = "pm install -r "+shellQuote(pkgFile);
            pam_cmd(cmd);
            ret = APKFileControl.getInstallResult();
            if (ret < 0)
            	return ret;
        	if (isExit)
        		StationEnv.StationExit(0);
        	ret = 0;
        }
        return ret;
    }
    
    public int uninstall_fast_back(String pkgFile) {
    	int ret = 0;
    	String cmd = "pm uninstall "+shellQuote(pkgFile);
    	pam_cmd(cmd);
    	return ret;
    }
    
    public int uninstall_back(String pkgFile, boolean bUserSave) {
    	int ret;
    	String cmd = "pm uninstall "+shellQuote(pkgFile);
    	pam_cmd(cmd);
    	ret = APKFileControl.getInstallResult();
    	if (ret >= 0)
    		return 0;
    	return ret;
    }
    
    public String getUsagesStatsResult() throws IOException {
    	callUsagesStats();
    	return APKFileControl.readFileAsString("/data/data/com.almero.app.apkmanager/files/stats.txt");
    }
    
    public String getUsagesStatsList() throws IOException {
    	callUsagesStatsList();
    	return APKFileControl.readFileAsString("/data/data/com.almero.app.apkmanager/files/statsList.txt");
    }
    
    public void copyUsingCat(String src, String dest) {
	    protocolServiceManger pm = null;
	    String sCmd;    	
    	String cmd;
    	cmd = "cat "+shellQuote(src)+" > "+shellQuote(dest);
    	try {
            pm = new protocolServiceManger(mContext, true);
        } catch (protocolException e) {
        } catch (ParserConfigurationException e) {
        } catch (SAXException e) {
        } catch (IOException e) {
        }
    	if (pm != null) {
    		sCmd = "EXEC:"+cmd+"\u0000";;
        	try {
                pm.protocolServiceToLocalShell(sCmd);
            } catch (NumberFormatException e) {
            } catch (UnknownHostException e) {
            } catch (IOException e) {
            }
        }
    }
    
    public int uninstall_back(String pkgFile, boolean bUserSave, boolean bBroad) {
    	int ret;
    	String cmd;
    	if (bUserSave) 
    		cmd = "pm uninstall -k "+shellQuote(pkgFile);
    	else 
    		cmd = "pm uninstall "+shellQuote(pkgFile);
    	pam_cmd(cmd);
    	ret = APKFileControl.getInstallResult();
    	if (ret >= 0)
    		return 0;
    	return ret;
    }
    
    public int clearData_back(String pkgFile) {
    	int ret;
    	String cmd;
    	cmd = "10:pm clear "+shellQuote(pkgFile);
    	pam_cmd_result(cmd, "clear_result");
    	ret = APKFileControl.getClearDataResult();
    	if (ret >= 0)
    		return 0;
    	return ret;
    }
    
    public String getPackageDataSize_back(String path) {
    	String size = null;
        protocolServiceManger pm = null;
        String sCmd;
        try {
            pm = new protocolServiceManger(mContext, true);
        } catch (protocolException e) {
        } catch (ParserConfigurationException e) { 
        } catch (SAXException e) {
        } catch (IOException e) {
        }
        if (pm != null) {
        	sCmd = "GET_SIZE_PROPERTY:"+path+"\u0000";;
        	try {
                size = pm.protocolServiceToLocalSendCmd(sCmd);
            } catch (NumberFormatException e) {  
            } catch (UnknownHostException e) {
            } catch (IOException e) {
            }
        }
    	
        return size;
    }
    
    public int changeInstallLocation_back(String pkgFile, boolean bLocation) {
    	int ret;
    	String cmd;
    	if (bLocation) 
    		cmd = "pm install -r -s "+shellQuote(pkgFile);
    	else 
    		cmd = "pm install -r -f "+shellQuote(pkgFile);
    	
    	pam_cmd_result(cmd, "location_result");
    	ret = APKFileControl.getLocationInstallResult();
    	if (ret >= 0)
    		return 0;
    	return ret;
    }
    
    public Intent getLauncherIntent(String pkgname) {
        PackageManager pm = null;
        pm = mPm;
        if (pm == null)
            pm = mContext.getPackageManager();
        return pm.getLaunchIntentForPackage(pkgname);
    }
    
    public int removeProcess(String pkgname) {
        log("removeProcess pkgname:"+pkgname);
        int iret = 0;
        final ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE) ;

                	activityManager.killBackgroundProcesses( pkgname );
        return iret;
        
    }
    
    
    public Object getPackageFileIcon(String filePath){
    	
    	PackageManager pm = null;
        PackageInfo mInfo;
        Drawable drawable = null;
       
        if (mPm != null) {
            pm = mPm;
        } else {
            pm = mContext.getPackageManager();
        }
        if (pm != null) {
        	mInfo = pm.getPackageArchiveInfo(filePath, 0);
            if (mInfo != null) {
            	mInfo.applicationInfo.publicSourceDir = filePath;
            	mInfo.applicationInfo.sourceDir = filePath;
            	drawable = pm.getApplicationIcon(mInfo.applicationInfo);
            }
        }
        return drawable;
    }

    private static final float RADIX_MULTS[] = {
        0.00390625F, 3.051758E-005F, 1.192093E-007F, 4.656613E-010F
    };

    // Converts a packed complex resource value (mantissa + radix) to a float.
    public static float complexToFloat( int complex )
    {
        return (float)(complex & 0xffffff00) * RADIX_MULTS[(complex>>4) & 3];
    }
    
    private Drawable makeUninstalledApkInfo (String filePath) {
    	Drawable drawable = null;
    	String entryIcon = "icon.png";
     	InputStream is = null;
     	protocolPkgInfo pInfo = null;
     	String tempDir;
     	String strIconpath = null;
     	boolean bFindIcon = false;
     	ZipFile privateZip;
     	FileOutputStream publicFileOutStream;
    	int filePathLen;
    	 
    	 if (filePath == null)
    		 return drawable;
		 filePathLen = filePath.lastIndexOf(".apk");
		 tempDir = filePath.substring(0,filePathLen) + "/";
		 log("tempDir:"+tempDir);
		 try {
	    	 privateZip = new ZipFile(filePath);
		     Enumeration<? extends ZipEntry> privateZipEntries = privateZip.entries();
		     File fTempDir = new File(tempDir);
		     if (fTempDir != null) {
		    	if (!fTempDir.exists()) {
		    		log("will make directory");
		    		boolean bmake=fTempDir.mkdir();
		    		log("will make directory bmake:"+bmake);
		    	}
		     }
             while (privateZipEntries.hasMoreElements()) {
	    		ZipEntry zipEntry = (ZipEntry)privateZipEntries.nextElement();
            	String zipEntryName = zipEntry.getName();
            	log("zipEntryName: " +zipEntryName);
	            if (bFindIcon == false && zipEntryName.contains(entryIcon)) {
	            	bFindIcon = true;
	            	strIconpath = tempDir+entryIcon;
	            	log("^^ icon file name:"+strIconpath);
	            	File iconFile;
	            	iconFile = new File(strIconpath);
	            	if (iconFile != null) {
	            		if (!iconFile.exists()) {
	            			iconFile.createNewFile();
	            			log("icon create no exist file");
	            		} else {
	            			log("icon delete and create file");
	            			iconFile.delete();
	            			iconFile.createNewFile();
	            		}
	            	}
	            	publicFileOutStream = new FileOutputStream(strIconpath);
            		APKZipUtils.copyFileEntry(zipEntry, privateZip, publicFileOutStream);
	            	break;
	            }
            }
		} catch (IOException ie) {
		       return null;
		}
        pInfo = new protocolPkgInfo();
        if (bFindIcon) {
        	try {
        		is = new FileInputStream(strIconpath);
        		Drawable icon = Drawable.createFromStream(is, null);
        		pInfo.iCon = icon;
        		is.close();
        	} catch (FileNotFoundException e) {
        		return null;
        	}
        	catch (IOException e) {
        		return null;
        	} finally {
        		File iconfile = new File(strIconpath);
        		iconfile.delete();
        		File fTempDir = new File(tempDir);
        		fTempDir.delete();
        	}
        }
        return pInfo.iCon;
    }
    
    public Object getUpdateSWFileInfo(String filePath) {
        PackageInfo mInfo = null;
        PackageInfo stackPackageInfo;
       
        UpdateSwInfo update_info = new UpdateSwInfo();
        
        if (mPm != null) {
            try {
            	mInfo = mPm.getPackageArchiveInfo(filePath, PackageManager.GET_ACTIVITIES |PackageManager.GET_META_DATA);
            }
			catch ( Exception e) {
				e.printStackTrace();
			}
            if (mInfo != null) {
		        try {
                    update_info.sw_ver = mInfo.versionName;
                    stackPackageInfo = mInfo;
                    Bundle aBundle = stackPackageInfo.activities[0].metaData;
                    if (aBundle != null) {
                        update_info.ver = aBundle.getInt("VER");
                    }
                }				
				catch ( Exception e) {
					e.printStackTrace();
				}
            }
        }
        return (Object)update_info;
    }
    
    public Object getPackageFileInfo(String filePath) {
        PackageInfo mInfo = null;
       
        protocolPkgInfo pInfo = null;
      
        
        if (mPm != null) {
           
            log("getPackageFileInfo filePath:"+filePath);
            mInfo = mPm.getPackageArchiveInfo(filePath, 0);
            if (mInfo != null) {
                log("getPackageFileInfo pkgname:"+mInfo.packageName+" versionName:"+mInfo.versionName);
                {
                    mInfo.applicationInfo.publicSourceDir = filePath;
                    mInfo.applicationInfo.sourceDir = filePath;
                    CharSequence app_name = mPm.getApplicationLabel(mInfo.applicationInfo);
                    log("getPackageFileInfo app_name:"+app_name+" versionName:"+mInfo.versionName);
                    pInfo = new protocolPkgInfo(mInfo.packageName,
                            Integer.toString(mInfo.versionCode),
                            mInfo.versionName,
                            null,
                            null,
                            null,
                            app_name.toString());
                    pInfo.iCon = mPm.getApplicationIcon(mInfo.applicationInfo);
                    pInfo.setPkgSouceDir(mInfo.applicationInfo.sourceDir);
                }
            }
        }
        return (Object)pInfo;
    }
    
    public Object getPackageFileInfo(String filePath, boolean bSsapzil) {
        PackageInfo mInfo = null;
       
        protocolPkgInfo pInfo = null;
        PackageManager pm = null;
        
        if (mPm != null) {
            pm = mPm;
        } else {
            pm = mContext.getPackageManager();
        }
        if (pm != null) {
            log("getPackageFileInfo filePath:"+filePath);
            mInfo = pm.getPackageArchiveInfo(filePath, PackageManager.GET_CONFIGURATIONS);
            if (mInfo != null) {
                log("getPackageFileInfo pkgname:"+mInfo.packageName+" versionName:"+mInfo.versionName);
                ApplicationInfo appInfo = null;
                try {
                    appInfo = pm.getApplicationInfo(mInfo.packageName,
                            PackageManager.GET_UNINSTALLED_PACKAGES);
                } catch (PackageManager.NameNotFoundException e) {
                    appInfo = null;
                }
                pInfo = new protocolPkgInfo ();
                pInfo.packageName = mInfo.packageName;
                pInfo.versionCode = Integer.toString(mInfo.versionCode);
                pInfo.versionName = mInfo.versionName;
                if (appInfo != null) {
                    mInfo.applicationInfo.publicSourceDir = filePath;
                    mInfo.applicationInfo.sourceDir = filePath;
                    CharSequence app_name = pm.getApplicationLabel(mInfo.applicationInfo);
                    log("getPackageFileInfo app_name:"+app_name+" versionName:"+mInfo.versionName);
                    if (app_name != null)
                        pInfo.app_name = app_name.toString();
                    pInfo.iCon = pm.getApplicationIcon(mInfo.applicationInfo);
                    pInfo.setPkgSouceDir(mInfo.applicationInfo.sourceDir);
                } else {
                    boolean bJustGetIcon = true;
                    if (bJustGetIcon) {
                    	pInfo.app_name = mInfo.packageName;
                    	pInfo.iCon = makeUninstalledApkInfo (filePath);
                    }
                }
            } else {
                log("getPackageFileInfo mInfo is null....");
            }
        }
        return (Object)pInfo;
    }
    
    private void pam_cmd(String cmd) {
	    protocolServiceManger pm = null;
	    String sCmd;
	    File dFile = new File("/data/data/com.almero.app.apkmanager/files/result.txt");
	    if (dFile.exists())
	    	dFile.delete();
	    try {
	        pm = new protocolServiceManger(mContext, true);
	    } catch (protocolException e) {
	    } catch (ParserConfigurationException e) {
	    } catch (SAXException e) {
	    } catch (IOException e) {
	    }
	    if (pm != null) {
	    	sCmd = "EXEC:"+cmd+" > "+"/data/data/com.almero.app.apkmanager/files/result.txt"+"\u0000";;
	        try {
	            pm.protocolServiceToLocalShell(sCmd);
	        } catch (NumberFormatException e) {
	        } catch (UnknownHostException e) {
	        } catch (IOException e) {
	        }
	    }
    }
    
    private void callUsagesStats() {
	    protocolServiceManger pm = null;
	    String sCmd;
	    try {
	        pm = new protocolServiceManger(mContext, true);
	    } catch (protocolException e) {
	    } catch (ParserConfigurationException e) {
	    } catch (SAXException e) {
	    } catch (IOException e) {
	    }
	    if (pm != null) {
	    	File dFile = new File("/data/data/com.almero.app.apkmanager/files/stats.txt");
    		if (dFile != null) {
    			try {
					if (dFile.exists())
						APKFileUtils.forceDelete(dFile);
				} catch (IOException e) {
				}
    		}
	    	String cmd = "service call usagestats 5";
	    	sCmd = "EXEC:"+cmd+" > "+"/data/data/com.almero.app.apkmanager/files/stats.txt"+"\u0000";;
	        try {
	            pm.protocolServiceToLocalShell(sCmd);
	        } catch (NumberFormatException e) {
	        } catch (UnknownHostException e) {
	        } catch (IOException e) {
	        }
	    }
    }
    
    private void callUsagesStatsList() {
	    protocolServiceManger pm = null;
	    String sCmd;
	    try {
	        pm = new protocolServiceManger(mContext, true);
	    } catch (protocolException e) {
	    } catch (ParserConfigurationException e) {
	    } catch (SAXException e) {
	    } catch (IOException e) {
	    }
	    if (pm != null) {
	    	File dFile = new File("/data/data/com.almero.app.apkmanager/files/statsList.txt");
    		if (dFile != null) {
    			try {
					if (dFile.exists())
						APKFileUtils.forceDelete(dFile);
				} catch (IOException e) {
				}
    		}
	    	String cmd = "ls /data/system/usagestats/";
	    	sCmd = "EXEC:"+cmd+" > /data/data/com.almero.app.apkmanager/files/statsList.txt"+"\u0000";;
	        try {
	            pm.protocolServiceToLocalShell(sCmd);
	        } catch (NumberFormatException e) {
	        } catch (UnknownHostException e) {
	        } catch (IOException e) {
	        }
	    }
    }
    
    private void pam_cmd_result(String cmd, String outFile) {
	    protocolServiceManger pm = null;
	    String sCmd;
	    try {
	        pm = new protocolServiceManger(mContext, true);
	    } catch (protocolException e) {
	    } catch (ParserConfigurationException e) {
	    } catch (SAXException e) {
	    } catch (IOException e) {
	    }
	    if (pm != null) {
	    	File dFile = new File("/data/data/com.almero.app.apkmanager/files/"+outFile+".txt");
    		if (dFile != null) {
    			try {
					if (dFile.exists())
						APKFileUtils.forceDelete(dFile);
				} catch (IOException e) {
				}
    		}
	    	sCmd = "EXEC:"+cmd+" > "+"/data/data/com.almero.app.apkmanager/files/"+outFile+".txt"+"\u0000";;
	        try {
	            pm.protocolServiceToLocalShell(sCmd);
	        } catch (NumberFormatException e) {
	        } catch (UnknownHostException e) {
	        } catch (IOException e) {
	        }
	    }
    }
    
    private static String shellQuote(String arg) {
        return "'" + String.valueOf(arg).replace("'", "'\\''") + "'";
    }
    
    private boolean isInvisiblePkg(String pkg_name) {
        
    	for (int i = 0; i < INVISIBLE_PKG_LIST.length; i++) {
    		if (pkg_name.contains(INVISIBLE_PKG_LIST[i])) {
    			return true;
    		}
    	}
    	return false;
    }
    
    final String[] INVISIBLE_PKG_LIST = { "com.almero.app.test_menu", "com.almero.app.SkyFactoryTest", "com.almero.app.nettest",
			"com.android.camera", 
			"com.almero.app.skylabtest", 
			"com.almero.app.TDMBTestPlayer", "com.almero.app.fmctest",
			"com.android.settings", "com.android.providers.drm",
			"com.android.development", "mytest.sensors.opengl",
			"com.android.term", "com.kt.wifisvc", "com.qsound.android.qfxdemo",
			"com.android.spare_parts", "mytest.sensors.simple",
			"com.almero.app.test", "com.android.ktpackageinstaller",
			"com.kt.res", "com.kaf.contentsbox"
		};
}
