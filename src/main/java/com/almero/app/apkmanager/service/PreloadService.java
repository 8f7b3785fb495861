/*
 * Installs packages found in the device's preload and re-signing directories once per firmware
 * version. doWakefulWork reads a factory property through StationProtocolControl; a value of "1"
 * or one at least five characters long selects the upgrade path, and any other value selects the
 * first-boot path. The upgrade path runs only when the stored value differs from the current
 * firmware version name, installs only packages with a higher versionCode, and then records the
 * version. The first-boot path installs packages that are not yet present. Both paths then install
 * missing packages from the SD preload folder and delete that folder, all while holding one static
 * lock.
 */
package com.almero.app.apkmanager.service;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.almero.app.apkmanager.StationProtocolControl;
import com.almero.app.apkmanager.file.APKFileControl;
import com.almero.app.apkmanager.file.APKFileUtils;
import com.almero.app.apkmanager.file.APKZipUtils;
import com.almero.app.apkmanager.protocol.protocolPkgInfo;
import com.almero.app.apkmanager.type.ProtocolType;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class PreloadService extends WakefulIntentService {
	private static final String CMD_SET_FACTORY_PROPERTY = "FACTORY_PROPERTY:SET persist.station.preinstall 1";
	private static final String CMD_GET_FACTORY_PROPERTY = "FACTORY_PROPERTY:GET persist.station.preinstall";
	/**
	 * The trailing space is needed because the firmware version name is appended directly to build
	 * the SET command that records which version was processed.
	 */
	private static final String CMD_SET_FACTORY_PROPERTY_VERSION = "FACTORY_PROPERTY:SET persist.station.preinstall ";
	/**
	 * This value marks the property as set with no version recorded yet; doWakefulWork sends it
	 * down the same upgrade path as a recorded version.
	 */
	private static final String PEREINSTALL_VALUE = "1";
	
	/**
	 * Assigned in onCreate, before any work runs, and passed to every StationProtocolControl call
	 * and to getMetaData.
	 */
	private Context mContext;
	/**
	 * Because the lock is static, every PreloadService instance in the process shares it, so
	 * overlapping runs wait for each other instead of installing at the same time.
	 */
	private static final Lock lock = new ReentrantLock();
		
	public PreloadService() {
		super("PreloadService");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		mContext = this;
	}
	
	/**
	 * Writes to logcat only when the local log_on switch is true and the message is non-null.
	 */
	private void log(String log){
		boolean log_on = false;
		if (log_on && log != null)
			Log.d("PreloadService", log);
	}

	/**
	 * The body runs entirely under the lock, and the finally block releases it on every exit,
	 * including the early return for a null property.
	 */
	@Override
	void doWakefulWork(Intent intent) {
		lock.lock();		// 스테이션 어플 동시 다발적 실행시 lock 처리
		
		try {
			// A null result means the property could not be read, and the run ends before any
			// install, property write or SD folder deletion.
			String factory_property = StationProtocolControl.factoryProp_proc(mContext, CMD_GET_FACTORY_PROPERTY);	
			
			if (factory_property == null) {
				log("factory_property null ");
				return;
			}
			else {
				log("factory_property - " + factory_property);
				log("factory_property length " + factory_property.length());		
			}
			// The version is read before branching because both branches write it back with
			// CMD_SET_FACTORY_PROPERTY_VERSION.
			String version = StationProtocolControl.getFirmwareVersionName(mContext);
			// For example, "1" or "12345" (length 5) takes this branch, while "0" or "abc" takes
			// the first-boot branch.
			if (factory_property.equals(PEREINSTALL_VALUE) || factory_property.length() >= 5) {
				// 최초 부팅이 아닌 경우
				log("Condition 2");
				// If the stored value equals the current version, this firmware was already
				// processed, so preload and re-signing are skipped; the SD step below still runs.
				if (!factory_property.equals(version)) {
					log("Condition 3");
					// Only asset extraction failures clear this flag; when it is false the version
					// is not recorded, so the next run goes through this branch again.
					boolean extract_ok = true;
					Collection<File> found = APKFileControl.getListPreloadFile();
					if (found != null) {
						for (File f : found) {
							protocolPkgInfo pkginfo = StationProtocolControl.getPkgInfoFS(mContext, f.getAbsolutePath());
							if (pkginfo != null) {			
								// A package whose name contains this string is not installed; its
								// assets directory is extracted instead and the loop moves on.
								int index = pkginfo.packageName.indexOf("com.almero.firmware.dat", 0);
								if (index != -1) {
									// 예외처리 칩셋 코드 Dir 에 있는 pkg 파일은 assets 로 모두 추출한다.
									try {
										APKZipUtils.extractDirFs(f.getAbsolutePath(), "assets", true);
									} catch (IOException e) {
										extract_ok = false;
									}
									continue;
								}
								
								pkginfo.sOurceDir = f.getAbsolutePath();
								
								if (pkginfo.sOurceDir != null) {
									APKFileControl apkfile = new APKFileControl();
									// A file that cannot be opened is skipped entirely; otherwise
									// its size and date are copied into pkginfo before the APK is
									// closed.
									boolean open_flag = apkfile.open_apk(pkginfo.sOurceDir);
									
									if (open_flag == false)
										continue;
									
									pkginfo.pkgSize = Long.toString(apkfile.get_size());
									long date = apkfile.get_date();
									pkginfo.pkgCreateDate =  Long.toString(date);
									apkfile.close_apk();
								}							
								ProtocolType sys_protocol = StationProtocolControl.getPkgInfoSys(mContext, pkginfo.packageName);
								
								// 설치된 버전보다 최신 버전일 때만 설치
								if (sys_protocol.pkg != null && Integer.parseInt(pkginfo.versionCode) > Integer.parseInt(sys_protocol.pkg.versionCode)) {
									StationProtocolControl.installSDPkg(mContext, pkginfo.sOurceDir);
								}
							}
						}
					}	
					// A re-signed file is installed only if three things hold: its INSTALL_FLAG
					// meta-data names a file that exists, the package is already installed from a
					// path containing "system", and the file's versionCode is greater.
					Collection<File> reSigning_files = APKFileControl.getReSigningFile();
					if (reSigning_files != null) {
						for (File f : reSigning_files) {
							protocolPkgInfo pkginfo = StationProtocolControl.getPkgInfoFS(mContext, f.getAbsolutePath());
							if (pkginfo != null) {					
								pkginfo.sOurceDir = f.getAbsolutePath();						
								if (pkginfo.sOurceDir != null) {
									APKFileControl apkfile = new APKFileControl();
									boolean open_flag = apkfile.open_apk(pkginfo.sOurceDir);
									
									if (open_flag == false)
										continue;
									
									pkginfo.pkgSize = Long.toString(apkfile.get_size());
									long date = apkfile.get_date();
									pkginfo.pkgCreateDate =  Long.toString(date);
									apkfile.close_apk();
									
									log("pkginfo.sOurceDir : " + pkginfo.sOurceDir);
									// A null result comes back when the archive cannot be parsed
									// or has no INSTALL_FLAG string, and the file is then skipped.
									String metaData = getMetaData(pkginfo.sOurceDir);
									log( "metadata : " + metaData );
									if (metaData != null) {
										// The INSTALL_FLAG value is used as a path and checked
										// with isExistFile.
										boolean bMeta = StationProtocolControl.isExistFile(mContext, metaData);
										log( "meta : " + bMeta );

										if (bMeta == true) {
											ProtocolType sys_protocol = StationProtocolControl.getPkgInfoSys(mContext, pkginfo.packageName);
											if (sys_protocol.pkg != null){
												log("cond5");

												if (sys_protocol.pkg.sOurceDir.contains("system")) {
													log("cond6");
													if (Integer.parseInt(pkginfo.versionCode) > Integer.parseInt(sys_protocol.pkg.versionCode)) {
														log("installSDPkg : " + pkginfo.sOurceDir);
														StationProtocolControl.installSDPkg(mContext, pkginfo.sOurceDir);
													}
												}														
											}
										}
									}
								}	
							}
						}
					}
					// 작업이 완료되면 현재 펌웨어 버전을 기록한다.
					if (extract_ok)
						StationProtocolControl.factoryProp_proc(mContext, CMD_SET_FACTORY_PROPERTY_VERSION+version);
				}
			} 
			else {
				// 최초 부팅의 경우, 설치되지 않은 Preload 디렉토리 패키지들을 설치한다.
				log("first boot");
				// On first boot there is no version comparison; a preload package is installed
				// only when getPkgInfoSys reports no installed package.
				Collection<File> found = APKFileControl.getListPreloadFile();
				if (found != null) {
					for (File f : found) {
						protocolPkgInfo pkginfo = StationProtocolControl.getPkgInfoFS(mContext, f.getAbsolutePath());
						if (pkginfo != null) {			
							int index = pkginfo.packageName.indexOf("com.almero.firmware.dat", 0);
							if (index != -1) {
								// 예외처리 칩셋 코드 Dir 에 있는 pkg 파일은 assets 로 모두 추출한다.
								try {
									// Extraction errors are ignored on this path, so the version
									// is recorded whatever the outcome.
									APKZipUtils.extractDirFs(f.getAbsolutePath(), "assets", true);
								} catch (IOException e) {
								}
								continue;
							}
							
							pkginfo.sOurceDir = f.getAbsolutePath();
							
							if (pkginfo.sOurceDir != null) {
								APKFileControl apkfile = new APKFileControl();
								boolean open_flag = apkfile.open_apk(pkginfo.sOurceDir);
								
								if (open_flag == false)
									continue;
								
								pkginfo.pkgSize = Long.toString(apkfile.get_size());
								long date = apkfile.get_date();
								pkginfo.pkgCreateDate =  Long.toString(date);
								apkfile.close_apk();
							}							
							ProtocolType sys_protocol = StationProtocolControl.getPkgInfoSys(mContext, pkginfo.packageName);
							if (sys_protocol.pkg == null){								
								StationProtocolControl.installSDPkg(mContext, pkginfo.sOurceDir);
							}
						}
					}						
				}	
				// Re-signed files follow the same meta-data, system-path and versionCode rules as
				// in the upgrade branch.
				Collection<File> reSigning_files = APKFileControl.getReSigningFile();
				if (reSigning_files != null) {
					for (File f : reSigning_files) {
						protocolPkgInfo pkginfo = StationProtocolControl.getPkgInfoFS(mContext, f.getAbsolutePath());
						if (pkginfo != null) {					
							pkginfo.sOurceDir = f.getAbsolutePath();						
							if (pkginfo.sOurceDir != null) {
								APKFileControl apkfile = new APKFileControl();
								boolean open_flag = apkfile.open_apk(pkginfo.sOurceDir);
								
								if (open_flag == false)
									continue;
								
								pkginfo.pkgSize = Long.toString(apkfile.get_size());
								long date = apkfile.get_date();
								pkginfo.pkgCreateDate =  Long.toString(date);
								apkfile.close_apk();
								
								log("pkginfo.sOurceDir : " + pkginfo.sOurceDir);
								String metaData = getMetaData(pkginfo.sOurceDir);
								log( "metadata : " + metaData );
								if (metaData != null) {
									boolean bMeta = StationProtocolControl.isExistFile(mContext, metaData);
									
									if (bMeta == true) {
										ProtocolType sys_protocol = StationProtocolControl.getPkgInfoSys(mContext, pkginfo.packageName);
										if (sys_protocol.pkg != null){
											log("cond5");
											
											if (sys_protocol.pkg.sOurceDir.contains("system")) {
												log("cond6");
												if (Integer.parseInt(pkginfo.versionCode) > Integer.parseInt(sys_protocol.pkg.versionCode)) {
													log("installSDPkg : " + pkginfo.sOurceDir);
													StationProtocolControl.installSDPkg(mContext, pkginfo.sOurceDir);
												}
											}														
										}
									}
								}
							}	
						}
					}
				}
				// 작업이 완료되면 현재 펌웨어 버전을 기록한다.
				StationProtocolControl.factoryProp_proc(mContext, CMD_SET_FACTORY_PROPERTY_VERSION+version);
			}
			// multi install 폴더의 패키지 설치 동작.....
			Collection<File> found_sd = APKFileControl.getListSDPreload();
			// This step runs on every pass that got past the null-property check, whichever branch
			// ran, and installs only packages that are absent.
			if (found_sd != null) {
				for (File f : found_sd) {
					protocolPkgInfo pkginfo = StationProtocolControl.getPkgInfoFS(mContext, f.getAbsolutePath());
					if (pkginfo != null) {						
						pkginfo.sOurceDir = f.getAbsolutePath();						
						if (pkginfo.sOurceDir != null) {
							APKFileControl apkfile = new APKFileControl();
							boolean open_flag = apkfile.open_apk(pkginfo.sOurceDir);
							
							if (open_flag == false)
								continue;
							
							pkginfo.pkgSize = Long.toString(apkfile.get_size());
							long date = apkfile.get_date();
							pkginfo.pkgCreateDate =  Long.toString(date);
							apkfile.close_apk();
						}							
						ProtocolType sys_protocol = StationProtocolControl.getPkgInfoSys(mContext, pkginfo.packageName);
						if (sys_protocol.pkg == null) {
							StationProtocolControl.installSDPkg(mContext, pkginfo.sOurceDir);
						} 
					}					
				}	
				// After the loop the whole SD preload directory is deleted, including files that
				// were skipped or not installed; a delete failure is ignored.
				String multi_install_path_str = APKFileControl.get_path_sd_preload();
				File del_dir = new File(multi_install_path_str);
				try {
					APKFileUtils.forceDelete(del_dir);
				} catch (IOException e) {
				}
			}
		}
		
		finally {
			lock.unlock();
		}
		
	}
	
	/**
	 * Parses the archive with PackageManager.getPackageArchiveInfo using GET_META_DATA and returns
	 * the String stored under INSTALL_FLAG. It returns null when there is no PackageManager, the
	 * archive cannot be parsed, the application has no meta-data bundle, the key is absent or not
	 * a String, or any exception is thrown.
	 */
	private String getMetaData(String filePath){
		PackageManager pm = this.mContext.getPackageManager();
		String metaData = null;
		PackageInfo pInfo = null;

		if(pm !=null){
			try{

				/**
				 * 해당 apk파일의 AndroidManifest내용중 'INSTALL_FLAG'라는
				 * META-DATA 속성값을 리턴함
				 *
				 * INSTALL_FLAG이 설정되있다면
				 * 해당 apk는 installableFlag를 가짐을 의미함
				 *
				 */
				pInfo = pm.getPackageArchiveInfo(filePath, PackageManager.GET_META_DATA);
				if(pInfo != null){
					Bundle aBundle = pInfo.applicationInfo.metaData;
					if(aBundle !=null){
						metaData = aBundle.getString("INSTALL_FLAG");
					}

				}


			}catch (Exception e) {
			}
		}
		return metaData;
	}

}
