/*
 * Manages APK files on device storage. An instance tracks one target file: set_path picks the
 * directory TARGET_DIR, open_apk turns a name into a File, write_apk and read_apk open their
 * streams on first use, and close_apk syncs and releases them. The static helpers are independent
 * of any instance: they choose storage locations from mount state and free space, create working
 * folders, copy packages into backup folders, list .apk files in fixed folders, poll result text
 * files written elsewhere, and purge aged temporary files. The static size fields are shared by
 * all callers and change only when an updateMemoryStatus method runs. The result pollers sleep on
 * the calling thread for up to several minutes.
 */
package com.almero.app.apkmanager.file;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import com.almero.app.apkmanager.StationConfig;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Collection;
import java.util.NoSuchElementException;

/**
 * Instance members hold per-file state. All static members act on fixed paths or on the shared
 * size fields.
 */
public class APKFileControl {
    protected static final String TAG = "APKFileControl";

	/**
	 * Default age in milliseconds that deleteTempFiles uses when its removeTime argument is 0.
	 */
	static final int FILE_DIFF_TIME_MIN = 60 * 1000; //  60 sec
	/**
	 * Return values of is_muti_sd. They say whether the SDCARD_EX directory exists.
	 */
	public static final int USE_MULTI_SD_NONE = 0;
	public static final int USE_MULTI_SD_PATH1 = 1;

	//--- Download file save locations ----------------------
	//  a. Local : /storage/sdcard0
	//  b. MultiSD : /storage/sdcard1
	//---------------------------------------------------------

	// Console Info( Path, sub path )..... External, Sd-card, Internal......
	public static final String TEMPAPKFILE_PATH = "/data/data/com.almero.app.apkmanager/files";

	public static final String INTERNAL_WORK_PATH = "/data/data/com.almero.app.apkmanager/downapp";
	public static final String SDCARD_WORK_PATH = "/storage/sdcard0/VEGA Station";
	public static final String SDCARD_EX_WORK_PATH = "/storage/sdcard1/VEGA Station";
	public static final String SDCARD_EX = "/storage/sdcard1";
	public static final String SDCARD_EX_DISABLE = "/mnt/external_sd/tmp_mnt";
	public static final String SDCARD_EX_EXTRACT_PATH = "/storage/sdcard1/image";
	public static final String SDCARD_STATE_INFO = "/data/data/com.almero.app.apkmanager/files/sdstateresult.txt";
	public static final String SDCARD_WORK_BACK_PATH = "/storage/sdcard0/VEGA Station";
	public static final String SDCARD_WORK_SUB_BACKUP_PATH = "/Backup";
	public static final String SDCARD_WORK_SUB_DN_PATH = "/Download";

	public static final String SDCARD_WORK_SUB_MULTI_INSTALL_PATH = "/MultiInstall";
	public static final String SDCARD_WORK_SUB_MULTI_PRELOAD_PATH = "/preload";
	// --------------------------
	// .multi SD Enable  Setting
	public static final String SDSTATE_MULTI_ENABLE = "enable";
	public static final String SDSTATE_MULTI_DISABLE = "disable";
	/**
	 * Same directory as TEMPAPKFILE_PATH. deleteTempFiles scans it, and the firmware package path
	 * and its Firmware folder sit under it.
	 */
	public static final String NEW_WORK_PATH = "/data/data/com.almero.app.apkmanager/files";
	public static final String SDENCRYPT_STATE_ENC ="encrypted";

  //======================================================
	public static final long ONE_KB = 1024;
	/**
	 * ONE_MB is 1,048,576 bytes and ONE_GB is 1,073,741,824 bytes. Both are long, so byte counts
	 * are compared without int overflow.
	 */
	public static final long ONE_MB = ONE_KB * ONE_KB;
	public static final long ONE_GB = ONE_KB * ONE_MB;
	///////////////////////////////////////////////////////////////
	// dynamic set => before save filename, must set target path.
	///////////////////////////////////////////////////////////////
	// SD Card write limit size
	public static final int USE_CHECK_SIZE = 8388608; // 8MB
	// SD Card
	public static long mSdSize = 0;
	public static long mSdAvail = 0;
	// SD Card Multi ( external sd )
	public static long mSd_external_sd_Size = 0;
	public static long mSd_external_sd_Avail = 0;
	// Data Partition
	public static long mDataSize = 0;
	public static long mDataAvail = 0;


	public static final String PRELOAD_PATH = "/system/sky_station_preload";
	public static final String PRELOAD_PATH2 = "/system/sky_preload_signing";

	public static final String TEMP_RESULT_FILE = "/data/data/com.almero.app.apkmanager/files/result.txt";
	public static final String TEMP_LOCATION_RESULT_FILE = "/data/data/com.almero.app.apkmanager/files/location_result.txt";
	public static final String TEMP_CLEAR_RESULT_FILE = "/data/data/com.almero.app.apkmanager/files/clear_result.txt";

	public static final String TEMP_VER_FILE = "/data/data/com.almero.app.apkmanager/files/ver.txt";
	public static final String TEMP_STATS_FILE = "/data/data/com.almero.app.apkmanager/files/stats.txt";
	public static final String TEMP_STATS_LIST_FILE = "/data/data/com.almero.app.apkmanager/files/statsList.txt";
	public static final int DESTINATION_INTERNAL = 0;
	public static final int DESTINATION_EXTERNAL = 1;
	public static final int DESTINATION_AUTO = 2;
	/**
	 * mAPKFile is null until open_apk succeeds, so is_exist, delete_apk, get_size, get_date and
	 * close_apk all need a prior successful open_apk.
	 */
	private File mAPKFile = null;
	/**
	 * Streams are opened lazily and kept across calls. They are released and set back to null only
	 * by close_apk.
	 */
	private FileOutputStream out = null;
	private FileInputStream in = null;
	/**
	 * Base directory for relative names in make_save_path. null means relative names are rejected.
	 */
	private String TARGET_DIR = null;

	/**
	 * Delegates to set_path(int), which already runs MakeInitDir. The directory check therefore
	 * runs a second time here.
	 */
	public void set_path(Context mContext, int destination) {
		this.set_path(destination);
		MakeInitDir();
	}
	/**
	 * Maps a DESTINATION_* code to TARGET_DIR and then makes sure the working folders exist.
	 * Example for AUTO: if updateMemoryStatus finds 5,242,880 bytes free, that is below 8,388,608,
	 * so the internal download path is chosen.
	 */
	public void set_path(int destination) {
		if(destination == DESTINATION_EXTERNAL){
			TARGET_DIR = SDCARD_WORK_PATH + SDCARD_WORK_SUB_DN_PATH;
		}else if(destination == DESTINATION_INTERNAL) {
			TARGET_DIR = INTERNAL_WORK_PATH;
		}else if(destination == DESTINATION_AUTO) {
			// Refreshes the shared size fields first, so the AUTO choice uses current free space
			// rather than a stale value.
			updateMemoryStatus();
			if(mSdAvail < USE_CHECK_SIZE)
				TARGET_DIR = INTERNAL_WORK_PATH;
			else
				TARGET_DIR = SDCARD_WORK_PATH + SDCARD_WORK_SUB_DN_PATH;
		}else{
			// An unknown code clears TARGET_DIR, so a later open_apk with a relative name returns
			// false.
			TARGET_DIR = null;
		}
		MakeInitDir();
	}

	/**
	 * Before open_apk this returns the target directory. After open_apk it returns the full path
	 * of the chosen file.
	 */
	public String get_path() {
		if(mAPKFile == null)
			return TARGET_DIR;
		else
			return mAPKFile.getAbsolutePath();
	}

	/**
	 * New instances start on internal storage. Callers can switch with set_path before open_apk.
	 */
	public APKFileControl() {
		this.set_path(DESTINATION_INTERNAL);
	}

	/**
	 * Absolute names are used as given. Relative names get a generated path under TARGET_DIR.
	 * Returns false only when make_save_path yields null. Call close_apk before opening another
	 * name, because write_apk and read_apk reuse any stream that is already open.
	 */
	public boolean open_apk(String name) {

		name = make_save_path(name);
		if(name == null) {
			return false;
		}else {
			mAPKFile = new File(name);
			return true;
		}
	}
	public boolean is_exist() {
		return mAPKFile.exists();
	}

	/**
	 * Opens the stream in append mode, so existing bytes in the file are kept and each call adds
	 * its chunk after the previous one.
	 */
	public void write_apk(byte[] buffer, int offset, int size) throws IOException {
		if(out == null){
			out = new FileOutputStream(mAPKFile, true);
		}
		if(out != null){
			out.write(buffer, offset, size);
		}
	}

	/**
	 * Returns the count read, or -1 at end of file as InputStream.read does. The stream position
	 * carries over between calls until close_apk.
	 */
	public int read_apk(byte[] buffer) throws IOException {
		int ret = 0;
		if(in == null){
			in = new FileInputStream(mAPKFile);
		}
		if(in != null){
			ret = in.read(buffer);
		}
		return ret;
	}

	public boolean delete_apk(){
		return mAPKFile.delete();
	}

	/**
	 * Flushes, then syncs the file descriptor so the bytes reach the disk before closing. Failures
	 * are swallowed. The input stream is handled in its own try, so an output error does not keep
	 * it open.
	 */
	public void close_apk() {
		try {
			if(out != null){
				try {
					out.flush();
					FileDescriptor fd = out.getFD();
					fd.sync();
				} finally {
					// out is cleared before close runs, so even if close throws, the next
					// write_apk opens a fresh stream instead of reusing a broken one.
					FileOutputStream o = out;
					out = null;
					o.close();
				}
			}
		}
		catch (IOException e) {}
		try {
			if(in != null){
				in.close();
				in = null;
			}
		}
		catch (IOException e) {}
		@SuppressWarnings("unused")
		String full_path = mAPKFile.getAbsolutePath();

	}

	/**
	 * File.length gives 0 for a missing file, so 0 does not show whether the file exists.
	 */
	public long get_size() {
		return mAPKFile.length();
	}

	public long get_date() {
		return mAPKFile.lastModified();
	}

	//-- sdcard state update check
	// return : true(recognition) false( not state )
	public static boolean is_sdcard()
	{
		// Checks the primary external storage only. The result is true only for MEDIA_MOUNTED.
		// Read-only, shared and unmounted states give false.
		String state = Environment.getExternalStorageState();
		if( state.equals( Environment.MEDIA_MOUNTED ) && !state.equals( Environment.MEDIA_SHARED ) ) {
			return true;
		}
		return false;
	}

	// -- muti sd card using.
	// return : 0 ( not support )     1 ( support, need filename added )
	public static int is_muti_sd()
	{
		boolean nand_dir_is;

		// Only the presence of the SDCARD_EX directory decides the result. No mount state is
		// queried.
		File nand_dir = new File(SDCARD_EX);
		nand_dir_is = nand_dir.exists();

		return (nand_dir_is ) ? USE_MULTI_SD_PATH1 : USE_MULTI_SD_NONE;

	}

	/**
	 * The multi-SD setting comes from StationConfig and is compared to "enable" ignoring case. A
	 * null value counts as disabled.
	 */
	public static boolean is_sdcard_external_sd(Context context)
	{
		String ret = null;

		// muti sd card 기능 OFF  : disable
		// muti sd card 기능 ON   : enable
		ret = StationConfig.GetMultiSdState(context);
		return (ret != null && ret.equalsIgnoreCase("enable")) ? true : false;
	}

	public static void updateMemoryStatus_external_sd(Context context)
	{
		// The sizes are measured only when both the setting and the directory check pass.
		// Otherwise both fields are reset to 0.
		if( is_sdcard_external_sd( context ) && is_muti_sd() == USE_MULTI_SD_PATH1 )
		{
			String sdcardworkpath = null;
			if( is_muti_sd() == USE_MULTI_SD_PATH1 ) {
				sdcardworkpath = SDCARD_EX;
			}
			File path = new File(sdcardworkpath);
			StatFs stat = new StatFs(path.getPath());
			// Capacity is blocks times block size, computed in long. Example: 1,000,000 blocks of
			// 4,096 bytes give 4,096,000,000 bytes, which is more than an int can hold.
			long blockSize = stat.getBlockSize();
			long totalBlocks = stat.getBlockCount();
			long availableBlocks = stat.getAvailableBlocks();
			mSd_external_sd_Size = totalBlocks * blockSize;
			mSd_external_sd_Avail = availableBlocks * blockSize;
		}
		else
		{
			mSd_external_sd_Size = 0;
			mSd_external_sd_Avail = 0;
		}
	}

	/**
	 * Example: the name "My App" at millisecond 12345, with the internal target, gives
	 * INTERNAL_WORK_PATH + "/My_App_12345.apk". The timestamp suffix keeps repeated downloads of
	 * the same name apart. A name starting with "/" is returned unchanged and skips the
	 * containment check.
	 */
	private String make_save_path(String name)
	{
		long start_time = System.currentTimeMillis();
		boolean full_path_flag = name.startsWith( "/" );

		if( !full_path_flag )
		{
			if( TARGET_DIR == null ) {
				name = null;
			} else {
				String modifyname = name.replace(" ", "_");
				String full_name = TARGET_DIR + "/" + modifyname + "_" +  start_time + ".apk";
				// Rejects names that lead out of TARGET_DIR after canonicalization. For example,
				// "../../x" resolves above the directory, so the result is null and open_apk
				// returns false.
				if( isInsideDir(TARGET_DIR, full_name) ) {
					name = full_name;
				} else {
					name = null;
				}
			}
		}
		return name;
	}

	private static boolean isInsideDir(String baseDir, String path)
	{
		try {
			String base = new File(baseDir).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			// The separator is appended before the prefix test, so a sibling such as
			// ".../downapp2/a.apk" does not pass as inside ".../downapp".
			return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}


	/**
	 * Read-only primary storage is rewritten to MOUNTED but flagged, so it still takes the zeroing
	 * branch and reports no usable space. If StatFs throws IllegalArgumentException, the previous
	 * SD values are kept.
	 */
	public static void updateMemoryStatus()
	{
		StatFs stat;
		// 1. SD card  - state
		String status = Environment.getExternalStorageState();
		boolean is_readOnly = false;

		if( status.equals( Environment.MEDIA_MOUNTED_READ_ONLY ) ) {
			status = Environment.MEDIA_MOUNTED;
			is_readOnly = true;
		}

		if( status.equals( Environment.MEDIA_MOUNTED ) && is_readOnly == false ) {
			try {
				File path = Environment.getExternalStorageDirectory();
				stat = new StatFs(path.getPath());
				long blockSize = stat.getBlockSize();
				long totalBlocks = stat.getBlockCount();
				long availableBlocks = stat.getAvailableBlocks();
				mSdSize = totalBlocks * blockSize;
				mSdAvail = availableBlocks * blockSize;
			}
			catch(IllegalArgumentException e) {}
		} else {
			mSdSize = 0;
			mSdAvail = 0;
		}

		// 2. Data partition
		File path = Environment.getDataDirectory();

		stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();

		long availableBlocks = stat.getAvailableBlocks();
		long totalBlocks = stat.getBlockCount();
		mDataSize = totalBlocks * blockSize;
		mDataAvail = availableBlocks * blockSize;
	}


	/**
	 * 다운받은 apk file의 Backup File Path를 돌려준다.
	 *
	 * @param   filePath    copy apk file path.
	 * @return  backup apk file path. (String)
	 */
	public static String getBackupPath(String filePath, String prefix_name)
	{
		String tmpFileName;
		int i = filePath.lastIndexOf("/");

		if( i != -1 ) {
			tmpFileName = filePath.substring(i+1);
		} else {
			tmpFileName = filePath;
		}
		if( prefix_name != null ) {
			tmpFileName = prefix_name + "_" + tmpFileName;
		}
		return SDCARD_WORK_BACK_PATH + SDCARD_WORK_SUB_BACKUP_PATH + "/" + tmpFileName;
	}

	/**
	 * Produces the same string as the two-argument overload. The context is not read.
	 */
	public static String getBackupPath(Context context, String filePath, String prefix_name)
	{
		String tmpFileName;
		int i = filePath.lastIndexOf("/");

		if( i != -1) {
			tmpFileName = filePath.substring(i+1);
		} else {
			tmpFileName = filePath;
		}

		if( prefix_name != null ) {
			tmpFileName = prefix_name + "_" + tmpFileName;
		}

		return SDCARD_WORK_BACK_PATH + SDCARD_WORK_SUB_BACKUP_PATH + "/" + tmpFileName;

	}

	/**
	 * Same file-name rule as getBackupPath, but the result is rooted at the external work path,
	 * which is chosen only when is_muti_sd finds SDCARD_EX.
	 */
	public static String getBackupExSDPath(String filePath, String prefix_name)
	{
		String tmpFileName;
		int i = filePath.lastIndexOf("/");

		if( i != -1) {
			tmpFileName = filePath.substring(i+1);
		} else {
			tmpFileName = filePath;
		}

		if( prefix_name != null ) {
			tmpFileName = prefix_name + "_" + tmpFileName;
		}

		int sd_path = is_muti_sd();
		String sdcardworkpath = null;
		if( sd_path == USE_MULTI_SD_PATH1 ) {
			sdcardworkpath = SDCARD_EX_WORK_PATH;
		}

		return sdcardworkpath + SDCARD_WORK_SUB_BACKUP_PATH + "/" + tmpFileName;

	}
	/**
	 * 다운받은 apk file을 SD card의 Backup 폴더에 복사한다.
	 *
	 * @param   filePath    copy apk file path.
	 * @return  성공시 0, 실패시 error code.
	 * @see "APKFileControl.java"
	 */
	public static int copytoSDcard(String filePath, String pkName, String prefix_name) {
		int  ret = -400;

		if( is_sdcard() == false ) {
			ret = -102;
		} else {
			MakeInitDir();
			File tmpPackageFile = new File(getBackupPath(pkName, prefix_name));

			// An existing backup is never overwritten. The caller gets -401 and has to remove the
			// old file first.
			if( tmpPackageFile.exists() ) {
				// same file error
				ret = -401;
			} else {
				File srcPackageFile = new File(filePath);

				if( srcPackageFile.exists() != false )
				{
					try {
						APKFileUtils.copyFile(srcPackageFile, tmpPackageFile);
						ret = 0;
					}
					catch ( NoSuchElementException e ) {
					}
					catch (FileNotFoundException   e ) {
						Log.e( TAG, "Permission denied" + getBackupPath(pkName, prefix_name) );
						ret = -404;
					}
					catch ( IOException e2 ) {
					}
				}
			}
		}
		return ret;
	}

	/**
	 *  Context for Mediascanner
	 */
	public static int copytoSDcard(Context context, String filePath, String pkName, String prefix_name) {
		int  ret = -400;

		if( is_sdcard() == false ) {
			ret = -102;
		} else {
			MakeInitDir();
			File tmpPackageFile = new File(getBackupPath(context, pkName, prefix_name));

			if( tmpPackageFile.exists() ) {
				// same file error
				ret = -401;
			} else {
				File srcPackageFile = new File(filePath);

				if( srcPackageFile.exists() != false )
				{
					try {
						APKFileUtils.copyFile(srcPackageFile, tmpPackageFile);
					}
					catch ( NoSuchElementException e ) {
						return -400;
					}
					catch (FileNotFoundException   e ) {
						Log.e( TAG, "Permission denied" + getBackupPath(pkName, prefix_name) );
						return -404;
					}
					catch ( IOException e2 ) {
						return -400;
					}
						// 백업 완료 후 , media scanner 동작!!!
						Intent aa = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
						// The file URI is built from the absolute path that File.toString returns.
						Uri uri = Uri.parse("file://" + tmpPackageFile);
						aa.setData(uri);
						context.sendBroadcast(aa);
					ret = 0;
				}
			}
		}
		return ret;
	}

	/**
	 * Needs both the multi-SD setting and the SDCARD_EX directory. It builds the external work
	 * folders itself, because MakeInitDir only handles primary storage. Return codes match
	 * copytoSDcard.
	 */
	public static int copytoExSD(Context context, String filePath, String pkName, String prefix_name) {
		int  ret = -400;

		if( is_sdcard_external_sd( context ) == false || is_muti_sd() != USE_MULTI_SD_PATH1 ) {
			ret = -102;
		} else {
			String sdcardworkpath = null;
			MakeInitDir();

				int sd_path = is_muti_sd();

				if( sd_path == USE_MULTI_SD_PATH1 ) {
					sdcardworkpath = SDCARD_EX_WORK_PATH;
				}

				File sd_root_dir=new File(sdcardworkpath);
				boolean sd_root_dir_is = sd_root_dir.exists();

				// mkdir does not create parents, so the root folder has to exist before its
				// Download and Backup subfolders are made.
				if( sd_root_dir_is == false ) {
					sd_root_dir.mkdir();
				}
				File sd_dn_dir = new File(sdcardworkpath + SDCARD_WORK_SUB_DN_PATH);

				boolean sd_dn_dir_is = sd_dn_dir.exists();

				if( sd_dn_dir_is == false ) {
						sd_dn_dir.mkdir();
				}

				File dir_sd_backup = new File(sdcardworkpath + SDCARD_WORK_SUB_BACKUP_PATH);
				boolean sd_backup_dir_is = dir_sd_backup.exists();

				if( sd_backup_dir_is == false ) {
					dir_sd_backup.mkdir();
				}

				File dir_sd_firmware = new File(NEW_WORK_PATH + "/Firmware");

				boolean sd_firmware_dir_is = dir_sd_firmware.exists();

				if( sd_firmware_dir_is == false )
				{
					dir_sd_firmware.mkdir();
				}

			File tmpPackageFile = new File(getBackupExSDPath(pkName, prefix_name));

			if( tmpPackageFile.exists() ) {
				// same file error
				ret = -401;
			} else {
				File srcPackageFile = new File(filePath);

				if( srcPackageFile.exists() != false )
				{
					try {
						APKFileUtils.copyFile(srcPackageFile, tmpPackageFile);
					}
					catch ( NoSuchElementException e ) {
						return -400;
					}
					catch (FileNotFoundException   e ) {
						Log.e( TAG, "Permission denied" + getBackupPath(pkName, prefix_name) );
						return -404;
					}
					catch ( IOException e2 ) {
						return -400;
					}

						Intent aa = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
						Uri uri = Uri.parse("file://"+ tmpPackageFile);
						aa.setData(uri);
						context.sendBroadcast(aa);
					ret = 0;
				}
			}
		}
		return ret;
	}

	/**
	 * DownLoad 파일을 TempFile에 관리한다.
	 *
	 * @param   filePath    copy apk file path.
	 * @return  copy된 temp file, 실패시 null.
	 * @see "APKFileControl.java"
	 */
	public static File coyptoHome(Context context, String filePath)
	{
		String tmpFileName;
		File tmpPackageFile = null;
		int i = filePath.lastIndexOf("/");

		if( i != -1)
			tmpFileName = filePath.substring(i+1);

		long start_time = System.currentTimeMillis();
		tmpFileName = "tmp_" + start_time + ".apk";
		FileOutputStream fos;

		try {
			fos = context.openFileOutput(tmpFileName, Context.MODE_WORLD_READABLE);
		} catch (FileNotFoundException e) {
			return tmpPackageFile;
		}

		try {
			fos.close();
		} catch (IOException e) {
			return tmpPackageFile;
		}

		// getFileStreamPath resolves the name to the absolute path of the file just created by
		// openFileOutput.
		tmpPackageFile = context.getFileStreamPath(tmpFileName);

		File srcPackageFile = new File(filePath);

		if( srcPackageFile.exists() == false )
		{
			tmpPackageFile = null;
		} else
			{
			try {
				APKFileUtils.copyFile(srcPackageFile, tmpPackageFile);
			} catch ( NoSuchElementException e ) {
				tmpPackageFile = null;
			} catch ( IOException   e ) {
				tmpPackageFile = null;
			}
		}
		return tmpPackageFile;
	}

	/**
	 * DownLoad Temp Dir 파일을 Deleting한다.
	 *
	 * @param   void.
	 * @return  delete 성공시(0), 실패시(-1)
	 */
	public static int CleanInterDnDir()
	{
		int ret = 0;

		// 1. Download Dorectory deleting
		// 2. sd card -> sd card/VEGA Station/Download
		// --------------------------------------------------------------
		File dn_dir = new File(INTERNAL_WORK_PATH);

		boolean dn_is = dn_dir.exists();
		if ( dn_is ) {
			try {
				APKFileUtils.cleanDirectory(dn_dir);
			}
			catch ( IOException e ) {
				return -1;
			}

			// 2. SD card Download
			if( is_sdcard() ) {
				File sd_dn_dir = new File(SDCARD_WORK_PATH + SDCARD_WORK_SUB_DN_PATH);

				boolean sd_dn_dir_is = sd_dn_dir.exists();

				if( sd_dn_dir_is ) {
					try {
						APKFileUtils.cleanDirectory(sd_dn_dir);
					}
					catch ( IOException e ) {
						ret = -1;
					}
				}
			}
		}
		return ret;
	}

	public static int CleanSDBackupDir()
	{
		int ret = 0;

		// Gated on primary storage being mounted. It then cleans the external Backup folder when
		// SDCARD_EX exists, or the primary one when it does not.
		if( is_sdcard() ) {
			String sdcardworkpath = null;
			int sd_path = is_muti_sd();

			if( sd_path == USE_MULTI_SD_PATH1 ) {
				sdcardworkpath = SDCARD_EX_WORK_PATH;
			} else if( sd_path == USE_MULTI_SD_NONE ) {
				sdcardworkpath = SDCARD_WORK_PATH;
			}

			File sd_dn_dir = new File(sdcardworkpath + SDCARD_WORK_SUB_BACKUP_PATH);

			boolean sd_dn_dir_is = sd_dn_dir.exists();

			if( sd_dn_dir_is ) {
				try {
					APKFileUtils.cleanDirectory(sd_dn_dir);
				}
				catch ( IOException e ) {
					ret = -1;
				}
			}
		}
		return ret;
	}
	/**
	 * 다운받은 backup apk file를 Collection Type 배열로 만들어 돌려준다.
	 *
	 * @param   void.
	 * @return  backup apk file list, 폴더가 없으면 null.
	 */
	public static Collection<File> getListBackupFile()
	{

		File getdir = new File( SDCARD_WORK_BACK_PATH + SDCARD_WORK_SUB_BACKUP_PATH);
		boolean is_exists_dir = getdir.exists();

		if ( is_exists_dir == false ) {
			return null;
		}

		FilenameFilter filter = new FilenameFilter() {
			String[] suffixes = { "apk", "APK" };

			@Override
			public boolean accept(File dir, String name)
			{
				boolean ret = false;

				for (int i = 0; i < suffixes.length; i++)
				{
					if (checkEndsWith (name, suffixes[i]) == true){
						ret = true;
						return ret;
					}
				}
				return ret;
			}
		};
		Collection<File> list = APKFileUtils.listFiles(getdir, filter, false);
		return list;
	}
	/**
	 * Returns null when the multi-SD setting is off or the external Backup folder does not exist.
	 */
	public static Collection<File> getListBackupFileExSD(Context context)
	{
		if( is_sdcard_external_sd( context ) == true ) {
			String sdcardworkpath = null;
			int sd_path = is_muti_sd();

			if( sd_path == USE_MULTI_SD_PATH1 ) {
				sdcardworkpath = SDCARD_EX_WORK_PATH;
			}

			File getdir = new File( sdcardworkpath + SDCARD_WORK_SUB_BACKUP_PATH);
			boolean is_exists_dir = getdir.exists();

			if ( is_exists_dir == false ) {
				return null;
			}

			FilenameFilter filter = new FilenameFilter() {
				String[] suffixes = { "apk", "APK" };

				@Override
				public boolean accept(File dir, String name)
				{
					boolean ret = false;

					for (int i = 0; i < suffixes.length; i++)
					{
						if (checkEndsWith (name, suffixes[i]) == true){
							ret = true;
							return ret;
						}
					}
					return ret;
				}
			};
			Collection<File> list = APKFileUtils.listFiles(getdir, filter, false);
			return list;
		}
		return null;

	}

	/**
	 * Case-insensitive suffix test. For "a.APK" and "apk", the offset is 5 - 3 = 2 and the regions
	 * match. A name shorter than the suffix gives a negative offset, and regionMatches then
	 * returns false.
	 */
	public static boolean checkEndsWith (String str, String end)
	{
		int endLen = end.length();
		return str.regionMatches (true, str.length () - endLen, end, 0, endLen);
	}

	/**
	 * Lists the same kind of files from a fixed older backup folder. Returns null when that folder
	 * is absent.
	 */
	public static Collection<File> getListBackupFileVer1()
	{
		File getdir = new File( "/storage/sdcard0/sky_app/backup" );
		boolean is_exists_dir = getdir.exists();

		if ( is_exists_dir == false ) {
			return null;
		}

		FilenameFilter filter = new FilenameFilter() {
			String[] suffixes = { "apk", "APK" };

			@Override
			public boolean accept(File dir, String name)
			{
				boolean ret = false;

					for (int i = 0; i < suffixes.length; i++)
					{
						if (checkEndsWith (name, suffixes[i]) == true){
							ret = true;
							return ret;
						}
					}
					return ret;
				}
			};
		Collection<File> list = APKFileUtils.listFiles(getdir, filter, false);
		return list;
	}

	/**
	 * 프리로드 폴더의 apk file 목록.
	 *
	 * @param   void.
	 * @return  File List
	 */
	public static Collection<File> getListPreloadFile()
	{
		File getdir = new File( PRELOAD_PATH);
		boolean is_exists_dir = getdir.exists();

		if ( is_exists_dir == false ) {
			return null;
		}

		FilenameFilter filter = new FilenameFilter() {
			String[] suffixes = { "apk", "APK" };

			@Override
			public boolean accept(File dir, String name)
			{
				boolean ret = false;

					for (int i = 0; i < suffixes.length; i++)
					{
						if (checkEndsWith (name, suffixes[i]) == true){
							ret = true;
							return ret;
						}
					}
					return ret;
				}
		};

		Collection<File> list = APKFileUtils.listFiles(getdir, filter, false);
		return list;
	}

	/**
	 * Same listing for PRELOAD_PATH2, returned as a raw Collection.
	 */
	public static Collection getReSigningFile()
	{
		File getdir = new File( PRELOAD_PATH2);
		boolean is_exists_dir = getdir.exists();

		if ( is_exists_dir == false ) {
			return null;
		}

		FilenameFilter filter = new FilenameFilter() {
			String[] suffixes = { "apk", "APK" };
			@Override
			public boolean accept(File dir, String name)
			{
				boolean ret = false;
				for (int i = 0; i < suffixes.length; i++) {
					if (checkEndsWith (name, suffixes[i]) == true){
						ret = true;
						return ret;
					}
				}
				return ret;
			}
		};
		Collection<File> list = APKFileUtils.listFiles(getdir, filter, false);
		return list;
	}

	/**
	 * Both this and getListSDPreload return null when primary storage is not mounted or the folder
	 * is missing.
	 */
	public static Collection<File> getListMultiInstallFile() {
		if(is_sdcard() == false)
			return null;

		File getdir = new File(get_path_multi_install());
		boolean is_exists_dir = getdir.exists();
		if ( is_exists_dir == false ) {
			return null;
		}

		FilenameFilter filter = new FilenameFilter() {
			String[] suffixes = { "apk", "APK" };
			@Override
			public boolean accept(File dir, String name)
			{
				boolean ret = false;
				for (int i = 0; i < suffixes.length; i++) {
					if (checkEndsWith (name, suffixes[i]) == true){
						ret = true;
						return ret;
					}
				}
				return ret;
			}
		};
		Collection<File> list = APKFileUtils.listFiles(getdir, filter, false);
		return list;
	}

	public static Collection<File> getListSDPreload() {
		if(is_sdcard() == false)
			return null;

		File getdir = new File(get_path_sd_preload());
		boolean is_exists_dir = getdir.exists();
		if ( is_exists_dir == false ) {
			return null;
		}

		FilenameFilter filter = new FilenameFilter() {
			String[] suffixes = { "apk", "APK" };
			@Override
			public boolean accept(File dir, String name)
			{
				boolean ret = false;
				for (int i = 0; i < suffixes.length; i++) {
					if (checkEndsWith (name, suffixes[i]) == true){
						ret = true;
						return ret;
					}
				}
				return ret;
			}
		};
		Collection<File> list = APKFileUtils.listFiles(getdir, filter, false);
		return list;
	}

	public static String get_path_multi_install() {
		return SDCARD_WORK_PATH + SDCARD_WORK_SUB_MULTI_INSTALL_PATH;
	}

	public static String get_path_sd_preload() {
		return SDCARD_WORK_PATH + SDCARD_WORK_SUB_MULTI_PRELOAD_PATH;
	}

	/**
	 * Ignores the context and returns the fixed firmware package path.
	 */
	public static String getEncrypTionStateActiveSDpath(Context context) {
		return getFirmwarePkgFileName();
	}

	public static String getEncrypTionStateExtractSDpath(Context context) {
		return NEW_WORK_PATH;
	}


	/**
	 * Behaves the same as the no-argument MakeInitDir. The context is not used.
	 */
	public static void MakeInitDir(Context context)
	{
		boolean nand_dir_is;

		File nand_dir = new File(INTERNAL_WORK_PATH);
		nand_dir_is = nand_dir.exists();

		if( nand_dir_is == false ) {
			nand_dir.mkdir();
			// The second argument limits read and write permission to the owner, so the internal
			// download folder is set owner-only when it is created.
			nand_dir.setReadable(true, true);
			nand_dir.setWritable(true, true);
		}
		if( is_sdcard() ) {
			File sd_root_dir=new File(SDCARD_WORK_PATH);
			boolean sd_root_dir_is = sd_root_dir.exists();
			if( sd_root_dir_is == false ) {
				sd_root_dir.mkdir();
			}

			File sd_dn_dir = new File(SDCARD_WORK_PATH + SDCARD_WORK_SUB_DN_PATH);

			boolean sd_dn_dir_is = sd_dn_dir.exists();

			if( sd_dn_dir_is == false ) {
				sd_dn_dir.mkdir();
			}

			File dir_sd_backup = new File(SDCARD_WORK_PATH + SDCARD_WORK_SUB_BACKUP_PATH);
			boolean sd_backup_dir_is = dir_sd_backup.exists();

			if( sd_backup_dir_is == false ) {
				dir_sd_backup.mkdir();
			}

			File dir_sd_firmware = new File(NEW_WORK_PATH + "/Firmware");

			boolean sd_firmware_dir_is = dir_sd_firmware.exists();

			if( sd_firmware_dir_is == false )
			{
				dir_sd_firmware.mkdir();
			}
		}
	}

	/**
	 * Called by set_path and the copy methods. It creates the internal download folder every time,
	 * but creates the primary-storage folders and the Firmware folder only when is_sdcard is true.
	 */
	public static void MakeInitDir()
	{
		boolean nand_dir_is;

		File nand_dir = new File(INTERNAL_WORK_PATH);
		nand_dir_is = nand_dir.exists();

		if( nand_dir_is == false ) {
			nand_dir.mkdir();
			nand_dir.setReadable(true, true);
			nand_dir.setWritable(true, true);
		}
		if( is_sdcard() ) {
			File sd_root_dir=new File(SDCARD_WORK_PATH);
			boolean sd_root_dir_is = sd_root_dir.exists();
			if( sd_root_dir_is == false ) {
				sd_root_dir.mkdir();
			}
			File sd_dn_dir = new File(SDCARD_WORK_PATH + SDCARD_WORK_SUB_DN_PATH);
			boolean sd_dn_dir_is = sd_dn_dir.exists();
			if( sd_dn_dir_is == false ) {
				sd_dn_dir.mkdir();
			}
			File dir_sd_backup = new File(SDCARD_WORK_PATH + SDCARD_WORK_SUB_BACKUP_PATH);
			boolean sd_backup_dir_is = dir_sd_backup.exists();
			if( sd_backup_dir_is == false ) {
				dir_sd_backup.mkdir();
			}
			File dir_sd_firmware = new File(NEW_WORK_PATH + "/Firmware");
			boolean sd_firmware_dir_is = dir_sd_firmware.exists();
			if( sd_firmware_dir_is == false )
			{
				dir_sd_firmware.mkdir();
			}
		}
	}

	/**
	 * One-try form of readFileAsString. It waits about one second for the file to appear and about
	 * one second for it to become non-empty, then reads it. Returns null if the file never
	 * appears.
	 */
	public static String readFileAsString2(String filePath) throws java.io.IOException {
		byte[] buffer = null;
		BufferedInputStream f  = null;
		int cnt = 1;
		boolean file_is = false;
		File result_file = new File(filePath);
		while( cnt > 0 ) {
			file_is = result_file.exists();
			if( file_is == false ) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}
				cnt--;
			}
			else
				break;
		}

		if( file_is ) {

			File fd = new File(filePath);
			// The length is taken once, and the buffer is sized to it. Bytes appended after this
			// point are not read.
			int file_Length = (int)fd.length();

			if( file_Length == 0 ) {
				cnt = 1;
				while( cnt > 0 ) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
					}
					fd = new File(filePath);
					file_Length = (int)fd.length();
					if( file_Length != 0 ) {
						break;
					}
					cnt--;
				}
			}
			buffer = new byte[file_Length];
			cnt = 1;
			while( cnt > 0 )
			{
				try {
					f = new BufferedInputStream(new FileInputStream(filePath));
					int cb = f.read(buffer);
					// read returns 0 only for a zero-length buffer, meaning the file stayed empty.
					// The loop then sleeps and counts down, and an empty string results.
					if( cb == 0 ) {
						f.close();
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
						}
					}
					else
						break;
					cnt--;
				} finally {
					if (f != null) try {
						f.close();
					} catch (IOException ignored) {
					}
				}
			}
			// Decodes with the platform default charset.
			return new String(buffer);
		}
		else
			return null;
	}

	/**
	 * Polls about once a second, up to 10 times each, first for the file to exist and then for a
	 * non-zero length. Returns null if the file never appears, or an empty string if it stays
	 * empty.
	 */
	public static String readFileAsString(String filePath) throws java.io.IOException {
		byte[] buffer = null;
		BufferedInputStream f  = null;
		int cnt = 10;
		boolean file_is = false;
		File result_file = new File(filePath);
		while( cnt > 0 ) {
			file_is = result_file.exists();
			if( file_is == false ) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}
				cnt--;
			}
			else
				break;
		}

		if( file_is ) {

			File fd = new File(filePath);
			int file_Length = (int)fd.length();

			if( file_Length == 0 ) {
				cnt = 10;
				while( cnt > 0 ) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
					}
					fd = new File(filePath);
					file_Length = (int)fd.length();
					if( file_Length != 0 ) {
						break;
					}
					cnt--;
				}
			}
			buffer = new byte[file_Length];
			cnt = 10;
			while( cnt > 0 )
			{
				try {
					f = new BufferedInputStream(new FileInputStream(filePath));
					int cb = f.read(buffer);
					if( cb == 0 ) {
						f.close();
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
						}
					}
					else
						break;
					cnt--;
				} finally {
					if (f != null) try {
						f.close();
					} catch (IOException ignored) {
					}
				}
			}
			return new String(buffer);
		}
		else
			return null;
	}

	/**
	 * Waits up to 10 seconds for the result file. It then reads lines: an exact "Success" returns
	 * 0, and a line starting with "Failure" returns -1. Both verdicts delete the file. Other lines
	 * are skipped.
	 */
	public static int getInstallResult() {
		boolean file_is = false;
		int cnt = 10;
		File result_file = new File(TEMP_RESULT_FILE);

 	 	while( cnt > 0 ) {
 	 		file_is = result_file.exists();
 	 		if(file_is)
 	 			break;
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
			cnt--;
 		 }
		if( file_is == false) {
			return -1;
		}

		FileInputStream fstream;
		try {
			fstream = new FileInputStream(result_file);
	    } catch (FileNotFoundException e) {
			return -1;
		}
		DataInputStream in = new DataInputStream(fstream);
		BufferedReader br = new BufferedReader(new InputStreamReader(in));
		String result_str;

		cnt = 300;
		// When the reader reaches end of file with no verdict, it sleeps a second and reads again,
		// picking up lines appended since. With 300 rounds, the wait lasts about five minutes
		// before -1 is returned.
		while( cnt > 0 ) {
			try {
				while ((result_str = br.readLine()) != null) {
					if (result_str != null) {
						if ("Success".equals(result_str)){
							in.close();
							fstream.close();
					      	result_file.delete();
							return 0;
						}
						else if (result_str.startsWith("Failure")){
			          			in.close();
			          			fstream.close();
			          			result_file.delete();
			          			return -1;
			          	}
			          	continue;
			      	}
			  	}
			  	 try {
			 	 		Thread.sleep(1000);
			 	 }catch(InterruptedException e)
			 	 {
			 	 }
			}   catch (IOException e) {
	  			try {
	  				fstream.close();
	  			} catch (IOException e1) {
	  			}
	  			return -1;
	      	}
			cnt--;
		}
		try {
			in.close();
			fstream.close();
		 	result_file.delete();
		} catch (IOException e) {
		}
		return -1;
	}
	/**
     * @category static method
     * @param   void.
     * @return  0 or -1
     *
     * location 명령어 사용 결과값 인식 부분
     *
     */
	public static int getLocationInstallResult() {
		boolean file_is = false;
		int cnt = 10;  // 10 sec
		File result_file = new File(TEMP_LOCATION_RESULT_FILE);

 	 	while( cnt > 0 ) {
 	 		file_is = result_file.exists();

 	 		if(file_is) break;

			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
			cnt--;
 		 }
		if( file_is == false) {
			return -1;
		}

		FileInputStream fstream;
		try {
			fstream = new FileInputStream(result_file);
	    } catch (FileNotFoundException e) {
			return -1;
		}
		DataInputStream in = new DataInputStream(fstream);
		BufferedReader br = new BufferedReader(new InputStreamReader(in));
		String result_str;

		cnt = 300;
		while( cnt > 0 ) {
			try {
				while ((result_str = br.readLine()) != null) {
					if (result_str != null) {
						if ("Success".equals(result_str)){
							in.close();
							fstream.close();
							result_file.delete();
							return 0;
						}
						else if (result_str.startsWith("Failure")){
							in.close();
							fstream.close();
			          	result_file.delete();
			          	return -1;
			          }
			          	continue;
			      	}
			  	}
			  	 try {
			 	 		Thread.sleep(1000);
			 	 }catch(InterruptedException e)
			 	 {
			 	 }
			}   catch (IOException e) {
	  			try {
	  				fstream.close();
	  			} catch (IOException e1) {
	  			}
	  			return -1;
	      	}
			cnt--;
		}
		try {
			in.close();
			fstream.close();
		 	result_file.delete();
		} catch (IOException e) {
		}
		return -1;
	}

	/**
     * @category static method
     * @param   void.
     * @return  0 or -1
     *
     * clear data 명령어 사용 결과값 인식 부분
     *
     */
	public static int getClearDataResult() {
		boolean file_is = false;
		int cnt = 10;  // 10 sec
		File result_file = new File(TEMP_CLEAR_RESULT_FILE);

 	 	while( cnt > 0 ) {
 	 		file_is = result_file.exists();

 	 		if(file_is) break;

			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
			cnt--;
 		 }
		if( file_is == false) {
			return -1;
		}

		FileInputStream fstream;
		try {
			fstream = new FileInputStream(result_file);
	    } catch (FileNotFoundException e) {
			return -1;
		}
		DataInputStream in = new DataInputStream(fstream);
		BufferedReader br = new BufferedReader(new InputStreamReader(in));
		String result_str;

		cnt = 300;
		while( cnt > 0 ) {
			try {
				while ((result_str = br.readLine()) != null) {
					if (result_str != null) {
						if ("Success".equals(result_str)){
							in.close();
							fstream.close();
							result_file.delete();
							return 0;
						}
						else if (result_str.startsWith("Failure")){
							in.close();
							fstream.close();
			          	result_file.delete();
			          	return -1;
			          }
						else if (result_str.startsWith("Failed")){
							in.close();
							fstream.close();
			          	result_file.delete();
			          	return -1;
			          }

			          	continue;
			      	}
			  	}
			  	 try {
			 	 		Thread.sleep(1000);
			 	 }catch(InterruptedException e)
			 	 {
			 	 }
			}   catch (IOException e) {
	  			try {
	  				fstream.close();
	  			} catch (IOException e1) {
	  			}
	  			return -1;
	      	}
			cnt--;
		}
		try {
			in.close();
			fstream.close();
		 	result_file.delete();
		} catch (IOException e) {
		}
		return -1;
	}

	/**
	 * Returns the first line of TEMP_VER_FILE and deletes the file. It waits up to 10 seconds for
	 * the file and then retries the read about 30 times, a second apart. Returns null on timeout
	 * or on a read error.
	 */
	public static String getFirmwareVerResult()
	{
		boolean file_is = false;
		int cnt = 10;  // 10 sec
		File result_file = new File(TEMP_VER_FILE);

 	 	while( cnt > 0 ) {
 	 		file_is = result_file.exists();
 	 		if(file_is)
 	 			break;

			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
			cnt--;
 		 }
		if( file_is == false) {
			return null;
		}

		FileInputStream fstream;
		try {
			fstream = new FileInputStream(result_file);
	    } catch (FileNotFoundException e) {
			return null;
		}

		DataInputStream in = new DataInputStream(fstream);
		BufferedReader br = new BufferedReader(new InputStreamReader(in));
		String result_str = null;

		cnt = 30;
		while( cnt > 0 )
		{
			try {
				result_str = br.readLine();

				if (result_str != null) {
					in.close();
					fstream.close();
					result_file.delete();
					return result_str;
				}
			}
			catch ( IOException e ) {
				try {
					fstream.close();
				} catch (IOException e1) {
	  			}
				return null;
			}

		 	try {
		 		Thread.sleep(1000);
			}
			catch( InterruptedException e ) {
			}
			cnt--;
		}

		try {
			in.close();
			fstream.close();
			result_file.delete();
		} catch (IOException e) {
		}
		return null;
	}

	/**
	 * Deletes entries in NEW_WORK_PATH whose name has a millisecond stamp between the last "_" and
	 * ".apk" that is older than removeTime, or 60 seconds when removeTime is 0. Example:
	 * "x_1000.apk" at time 62000 gives 1000 + 60000 < 62000, so it is deleted. Returns the count,
	 * or -1 if the directory cannot be listed.
	 */
	public static int deleteTempFiles(long removeTime) {
		File fileDir = null;

		int nDeletCount = 0;
		long start_time = System.currentTimeMillis();
		long diffTime = 0;
		String fileName;

		fileDir = new File(NEW_WORK_PATH);
		if( removeTime != 0 ) {
			diffTime = removeTime;
		}
		if ( fileDir.isDirectory() ) {
			File[] files = fileDir.listFiles();

	        if ( files == null ) {
				return -1;
			}
			for (int i=0;  i < files.length; i++) {
				File file = files[i];
				fileName = file.getName();

				int offset1 = fileName.lastIndexOf("_");
				int offset2 = fileName.lastIndexOf(".apk");
				if( offset1 != -1 && offset2 != -1 ) {
					long fileTime = 0;
					try {
						fileTime = Long.valueOf(fileName.substring(offset1+1, offset2));
					}catch( java.lang.StringIndexOutOfBoundsException e ) {
						continue;
					}

					if( diffTime != 0 ) {
						if( (fileTime + diffTime) < start_time ) {
							// The count rises for every file passed to deleteQuietly, whether or
							// not it was actually removed.
							APKFileUtils.deleteQuietly(file);
							nDeletCount++;
						}
					} else {
						if( (fileTime + FILE_DIFF_TIME_MIN) < start_time ) {
	  						APKFileUtils.deleteQuietly(file);
	  						nDeletCount++;
						}
					}
				}
			}
		}
		return nDeletCount;
	}



	/**
	 * Returns the same fixed path as the no-argument overload.
	 */
	public static String getFirmwarePkgFileName(Context context) {
		String sd_state = getEncrypTionStateActiveSDpath(context);
		return NEW_WORK_PATH + "/Firmware/com.almero.firmware.bin.apk";
	}
	public static String getFirmwarePkgFileName() {
		return NEW_WORK_PATH + "/Firmware/com.almero.firmware.bin.apk";
	}

	/**
	 * GB is shown with one decimal. MB and KB use integer division, so 1,572,864 bytes shows as "1
	 * MB", while 1,610,612,736 shows as "1.5 GB". Values below 1,024, including negatives, are
	 * printed in bytes. String.format uses the default locale for the decimal mark.
	 */
	static public String byteSizeToString(long size) {
		String displaySize;

		if (size / ONE_GB > 0) {
			double d_size = (double)size;
			displaySize = String.format("%.1f GB", d_size/(double)ONE_GB);
		} else if (size / ONE_MB > 0) {
			displaySize = String.format("%d MB", size/ONE_MB);
		} else if (size / ONE_KB > 0) {
			displaySize = String.format("%d KB", size/ONE_KB);
		} else {
			displaySize = String.valueOf(size)+" bytes";
		}
		return displaySize;
	}
}
