/*
 * Keeps a cached XML list of installed packages in step with package add, remove and replace
 * intents. Each intent reaching onHandleIntent runs on the IntentService worker thread. The
 * handler reads the cached list through sysPackManager, changes it, and writes it back to one
 * fixed file through stationlistUtil. A static lock spans each read-modify-write, so service
 * instances in one process do not interleave their updates to that file. The package name comes
 * from the PKG_NAME extra.
 */
package com.almero.app.apkmanager.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.almero.app.apkmanager.file.APKFileControl;
import com.almero.app.apkmanager.protocol.protocolPkgInfo;
import com.almero.app.apkmanager.sysmanager.sysPackManager;
import com.almero.app.apkmanager.util.stationlistUtil;

import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class syscacheService extends IntentService {
	final String TAG = "syscacheService";
	/**
	 * Static, so every instance of this service shares it; each branch holds it from reading the
	 * list until the file has been rewritten.
	 */
	private static final Lock lock = new ReentrantLock();
	private Context mContext;
	private stationlistUtil syslistutil;
    final boolean bsyscachelogenable = false;
    /**
     * Target of every write here, while the list itself is read back through
     * sysPackManager.getlistfromxmlfile.
     */
    final String FILE_FILTERED_INSTALL_PAKCAKGE_LIST_DATA = "/data/data/com.almero.app.apkmanager/files/filteredltllist.xml";

	public syscacheService() {
		super("syscacheService");
	}

	@Override
	public void onCreate(){
		super.onCreate();
		// Set in onCreate rather than the constructor, since a Service's Context is only attached
		// by the time onCreate runs.
		mContext = this;
		syslistutil = new stationlistUtil(mContext);
	}
	
	// Keeps the cached package list file in sync with package add/remove/replace events
	@Override
	protected void onHandleIntent(Intent intent) {				
		String action = intent.getAction();
		Bundle bundle = intent.getExtras();
		
		// All three actions need the PKG_NAME extra, so an intent with no extras changes nothing.
		if (bundle != null) {			
			if( Intent.ACTION_PACKAGE_ADDED.equals(action)){		
				lock.lock();	
				
		        String pkg_name = bundle.getString("PKG_NAME");				
				sysPackManager sysmanager = new sysPackManager(mContext);		
				// A null list means nothing is written; an empty list still gets the new entry
				// appended and written.
				List<protocolPkgInfo> mPkgLIst = (List) sysmanager.getlistfromxmlfile();
				if(mPkgLIst != null){
					int ArrayPos = mPkgLIst.size();
					try {
						protocolPkgInfo newItem = (protocolPkgInfo) sysmanager.sysGetPackageInfo(pkg_name);
						APKFileControl apkfile = new APKFileControl();
						boolean open_flag = apkfile.open_apk(newItem.sOurceDir);
						// Size is filled in only when the APK opens, while the creation date is
						// read and stored as a decimal string in either case.
						if(open_flag)newItem.pkgSize = Long.toString(apkfile.get_size());				
						long date = apkfile.get_date();				
						newItem.pkgCreateDate = Long.toString(date);
						apkfile.close_apk();				
						mPkgLIst.add(ArrayPos, newItem);
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}
					syslistutil.makelisttoxmlfile(mPkgLIst,FILE_FILTERED_INSTALL_PAKCAKGE_LIST_DATA);			
				}	
				lock.unlock();	
					
			}else if( Intent.ACTION_PACKAGE_REMOVED.equals(action)){			
				lock.lock();
				String pkgname = bundle.getString("PKG_NAME");
				sysPackManager sysmanager = new sysPackManager(mContext);		
				List<protocolPkgInfo> mPkgLIst = (List) sysmanager.getlistfromxmlfile();
				if(mPkgLIst != null && mPkgLIst.size() > 0){
					for(int i = 0;i< mPkgLIst.size();i++){
						protocolPkgInfo newItem = mPkgLIst.get(i);
						// Case-insensitive match; only the first entry with this name is removed,
						// and the file is rewritten even when nothing matched.
						if(newItem.packageName.equalsIgnoreCase(pkgname)){							
							mPkgLIst.remove(i);
							break;
						}
					}
					syslistutil.makelisttoxmlfile(mPkgLIst,FILE_FILTERED_INSTALL_PAKCAKGE_LIST_DATA);			
				}							
				lock.unlock();	
					
			}else if( Intent.ACTION_PACKAGE_REPLACED.equals(action)){			
				lock.lock();			
						
				sysPackManager sysmanager = new sysPackManager(mContext);		
				List<protocolPkgInfo> mPkgLIst = (List) sysmanager.getlistfromxmlfile();
				String pkgname = bundle.getString("PKG_NAME");
				// Unlike the add branch, an empty cached list is left alone here, so nothing is
				// written.
				if(mPkgLIst != null && mPkgLIst.size() > 0){
					boolean breplace = false;
					for(int i = 0;i< mPkgLIst.size();i++){
						protocolPkgInfo newItem = mPkgLIst.get(i);
						if(newItem.packageName.equalsIgnoreCase(pkgname)){						
							int ArrayPos = i;
							try {
								newItem = (protocolPkgInfo) sysmanager.sysGetPackageInfo(pkgname);
								APKFileControl apkfile = new APKFileControl();
								boolean open_flag = apkfile.open_apk(newItem.sOurceDir);
								if(open_flag)newItem.pkgSize = Long.toString(apkfile.get_size());				
								long date = apkfile.get_date();				
								newItem.pkgCreateDate = Long.toString(date);
								apkfile.close_apk();				
								// The refreshed entry takes the old index, so the list order is
								// kept.
								mPkgLIst.set(ArrayPos, newItem);
							} catch (PackageManager.NameNotFoundException e) {
								e.printStackTrace();
							}
							breplace = true;
							break;
						}
					}
					// No cached entry for the package, so it is appended just as the add branch
					// does.
					if(!breplace){
						int ArrayPos = mPkgLIst.size();
						try {
							protocolPkgInfo newItem = (protocolPkgInfo) sysmanager.sysGetPackageInfo(pkgname);
							APKFileControl apkfile = new APKFileControl();
							boolean open_flag = apkfile.open_apk(newItem.sOurceDir);
							if(open_flag)newItem.pkgSize = Long.toString(apkfile.get_size());				
							long date = apkfile.get_date();				
							newItem.pkgCreateDate = Long.toString(date);
							apkfile.close_apk();				
							mPkgLIst.add(ArrayPos, newItem);
						} catch (PackageManager.NameNotFoundException e) {
							e.printStackTrace();
						}
					}
					syslistutil.makelisttoxmlfile(mPkgLIst,FILE_FILTERED_INSTALL_PAKCAKGE_LIST_DATA);			
				}
				lock.unlock();									
			}
		}	
	}	
}
