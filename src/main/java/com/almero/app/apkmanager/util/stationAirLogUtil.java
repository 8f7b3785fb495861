/*
 * Collects device crash and diagnostic logs into timestamped folders on external storage and packs
 * them into one zip for sending. Shell work (ls, cat, mv, rm) goes through a protocolServiceManger
 * local-shell channel, with each command sent as "EXEC:" plus the command plus a NUL; most calls
 * single-quote paths with shellQuote. getAirLog drives the flow in this order: request generation,
 * list each source directory into a text file, parse the listings into mFileList, copy with cat,
 * tag the sources with PREFIX_TAG, grab the last log and DM logs, then zip. Folders holding a
 * sentlog marker or larger than MAX_ZIP_SIZE are left out when validating and zipping. sendAirLog
 * hands the sending to the protocol manager.
 */
package com.almero.app.apkmanager.util;

import android.content.Context;

import com.almero.app.apkmanager.StationConfig;
import com.almero.app.apkmanager.StationProtocolControl;
import com.almero.app.apkmanager.file.APKFileControl;
import com.almero.app.apkmanager.file.APKFileUtils;
import com.almero.app.apkmanager.protocol.protocolException;
import com.almero.app.apkmanager.protocol.protocolServiceManger;
import com.almero.app.apkmanager.sysmanager.sysServiceManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class stationAirLogUtil {
	/**
	 * Zip written by getAirLog. Its parent, ZIP_LOG_PATH, is deleted as a whole before each run
	 * and again when the zip comes out larger than MAX_ZIP_SIZE.
	 */
	public static final String LOG_PATH = "/storage/sdcard0/airlog/airlog.zip";
	public static final String ZIP_LOG_PATH = "/storage/sdcard0/airlog";
	/**
	 * Prefix for copy folders. copyToSkylog appends a yyMMdd_HHmmss stamp with no separator, so
	 * each run gets a folder named AirLog followed by 13 stamp characters.
	 */
	private static final String SKYLOG_PATH = "/storage/sdcard0/skylog/AirLog";

	/**
	 * Name of the empty marker that markSentDir creates in each folder under AIRLOG_PATH.
	 * isValidLogdir and zipEntry treat a folder that holds a path containing this text as already
	 * sent.
	 */
	private static final String SENT_MARK_FILE ="sentlog";
	/**
	 * 52428800 is 50 * 1024 * 1024 bytes. It is the limit both for one folder's total size and for
	 * the finished zip.
	 */
	private static final int MAX_ZIP_SIZE = 52428800;	//50MB

	private static final String DUMP_FILE ="load.cmm";
	/**
	 * Paths containing this name are never renamed by addPrefixTag. A directory whose only listed
	 * log is such a file adds nothing to the list.
	 */
	private static final String COUNT_FILE ="count.txt";

	/**
	 * Root scanned by isValidLogdir and markSentDir, and compared against by zipEntry. Files lying
	 * directly in it, not in a subfolder, are never zipped.
	 */
	private static final String AIRLOG_PATH = "/storage/sdcard0/skylog";

	/**
	 * Request strings passed to StationProtocolControl.airLog_proc or pam_proc. getAirLog accepts
	 * only "SKY" as the reply to CMD_GET_LOG.
	 */
	private static final String CMD_GET_LOG = "GET_AIRLOG:SKY";   
	private static final String CMD_CLEAR_LOG = "CLEAR_AIRLOG:SKY";
	private static final String CMD_GET_LOG_PATH = "GET_AIRLOG_PATH:SKY";
	public static final String CMD_UA_GET_LOG_PATH = "UA_GET_LOG_PATH:SKY";
	public static final String CMD_UA_CLEAR_LOG = "UA_CLEAR_LOG:SKY";
	public static final String CMD_UA_GET_RESULT = "UA_GET_RESULT:SKY";
	public final static String CMD_DM_LOG_START = "DML_START:SKY";
	public final static String CMD_DM_LOG_STOP = "DML_STOP:SKY";
	public final static String CMD_DM_LOG_IS_RUN = "DML_IS_RUN:SKY";
	public final static String CMD_DM_LOG_GET_PATH = "DML_GET_PATH:SKY";
	public final static String CMD_DM_LOG_CLEAR ="DML_CLEAR:SKY";
	public final static String CMD_DM_LOG_SET_CFG_FILE_PATH ="DML_SET_CFG_FILE_PATH:SKY";
	public final static String CMD_DM_LOG_GET_CFG_FILE_PATH ="DML_GET_CFG_FILE_PATH:SKY";

	/**
	 * Inserted into each source log's name after it is copied. getLogListFromFile drops any path
	 * containing it, so each log is copied only once.
	 */
	private static final String PREFIX_TAG = "_pps";

	private sysServiceManager sysM;
	private Context mContext = null;
	private String  mDataPath = null;
	ArrayList<String> mFileList = null;

	/**
	 * Parallel to szLogFile. Index i here is the source directory; szLogFile[i] names both its
	 * listing file, mDataPath/<name>.txt, and its subfolder in the copy folder. Both arrays must
	 * keep the same length and order.
	 */
	String[] szLogPath = new String[] {
		"/data/system/dropbox",
		"/data/tombstones",
		"/data/anr",
		"/data/bugreports",
		"/data/watchdogreboot",
		"/data/silentreboot",
		"/data/dumpstate"
	};

	String[] szLogFile = new String[] {
		"dropbox",
		"tombstones",
		"anr",
		"bugreports",
		"watchdogreboot",
		"silentreboot",
		"dumpstate"
	};

	public stationAirLogUtil(Context con) {
		mContext = con;
		// Listing files and existDir probe files are written to the app's private files directory.
		mDataPath = mContext.getFilesDir().getPath();
	}         

	/**
	 * Turns each line of the listing files written by lsLogFileList into a full source path. The
	 * result is returned and also cached in mFileList for deleteLogFiles(boolean). isReset changes
	 * which dropbox and anr entries are taken.
	 */
	public ArrayList<String> getLogListFromFile(boolean isReset) {
		ArrayList<String> fileList = new ArrayList<String>();

		for (int i = 0; i < szLogFile.length; i++) {

			// resFile path
			String resPath = mDataPath + "/" + szLogFile[i] + ".txt";
			String logList = null;

			ArrayList<String> subList = new ArrayList<String>();

			// If a listing file cannot be read, logList stays null and that directory adds
			// nothing.
			try {
				logList = APKFileControl.readFileAsString2(resPath);
			} catch (IOException e) {
				e.printStackTrace();
			}

			if (logList != null) {
				String[] logList_split = logList.split("\n");
				for (String pp : logList_split) {
					// Skips ls error lines and any line equal to the directory path itself.
					if (pp.contains("No such file or directory") || pp.equals(szLogPath[i])) {
						continue;
					}
					else if ( (szLogFile[i] == "dropbox") && (isReset == false) ) {
						if (pp.contains("system_server_watchdog") || pp.contains("system_app_crash")) {
							String out_path = szLogPath[i] +"/" + pp;
							if (! out_path.contains(PREFIX_TAG) ) {
								subList.add(out_path);
							}
						}

					} else if (szLogFile[i] == "anr" && (isReset)) {
						String out_path = szLogPath[i] +"/" + pp;
						if (! out_path.contains(PREFIX_TAG) ) {
							subList.add(out_path);
						}
					} else if (szLogFile[i] == "silentreboot" && pp.endsWith("tmp")) {
						String newFileName = pp.replace(".tmp", "");
						String newOutPath = szLogPath[i] +"/" + newFileName;
						for (int o = 0; o < 10; o++) {
							boolean exTestFile = existDir(newOutPath);
							if (exTestFile) {
								if (! newOutPath.contains(PREFIX_TAG)) {
									subList.add(newOutPath);
									break;
								}
							} else {
								try {
									Thread.sleep(10000);
								} catch (InterruptedException e1) {
									e1.printStackTrace();
								}
							}
						}
					} else {
						// File.isDirectory is false for paths the app cannot stat, so such entries
						// are kept as well.
						String out_path = szLogPath[i] +"/" + pp;
						File testFile = new File(out_path);
						if(!testFile.isDirectory()) {
							if (! out_path.contains(PREFIX_TAG)) {
								subList.add(out_path);
							}
						}
					}
				}
			}
			// Drops a directory's entries only when exactly one path was found and it contains
			// count.txt. For example, ["/data/anr/count.txt"] adds nothing, while two entries that
			// include count.txt are both added.
			if ( (subList.isEmpty()) || (subList.size() != 1)  || !(subList.get(0).contains(COUNT_FILE)) ) {
				fileList.addAll(subList);
			}
		}

		// deleteLogFiles(boolean) reads this cache, so it sees entries only after a call to this
		// method.
		mFileList = fileList;

		return fileList;
	}

	/**
	 * Copies each listed file into a fresh timestamped folder with one subfolder per source
	 * directory. Subfolders left empty are then removed, and finally the sources are renamed with
	 * PREFIX_TAG.
	 */
	public void copyToSkylog(ArrayList<String> list) {
		Date date = new Date();
		String pattern = "yyMMdd_HHmmss";
		SimpleDateFormat formatter = new SimpleDateFormat(pattern);
		String now = formatter.format(date);
		String path_time = SKYLOG_PATH +now;
		File skylog_file = new File(path_time);
		if( !skylog_file.exists() )	{
			skylog_file.mkdirs();
		}

		for (int k = 0; k < szLogPath.length; k++) {
			String output_directory = path_time + "/" + szLogFile[k];
			File file = new File(output_directory);
			if( !file.exists() ) {
				file.mkdirs();
			}
		}

		for (String pp : list) {
			// Maps a source to its subfolder. For example, /data/system/dropbox/a.txt becomes
			// <path_time>/dropbox/a.txt and /data/anr/t.txt becomes <path_time>/anr/t.txt.
			String dest_path = path_time + "/" + pp.replace("/data/", "");
			dest_path = dest_path.replace("system/","");
			copyUsingCat(pp, dest_path);
		}

		// File.delete removes only empty directories, hence the isEmptyLogDir check. The whole run
		// folder goes too if nothing was copied.
		for (int k = 0; k < szLogPath.length; k++) {
			String output_directory = path_time + "/" + szLogFile[k];
			if (isEmptyLogDir(output_directory)) {
				deleteLogDir(output_directory);
			}
		}
		if (isEmptyLogDir(path_time)) {
			deleteLogDir(path_time);
		}
		
		try {
			Thread.sleep(1500);
		} catch (InterruptedException e) {
		}
		
		// Renaming comes after the copies because the cat commands use the original paths. A
		// renamed source would no longer match its listed path.
		addPrefixTag(list);		/* rename sent log */
	}

	/**
	 * The delete succeeds on a directory only when it is empty.
	 */
	private void deleteLogDir(String dir_path) {
		File file = new File(dir_path);
		// delete the empty folder
		if (file.exists()) {
			file.delete();
		}
	}

	// mark copied logs by renaming them with PREFIX_TAG
	private void addPrefixTag(ArrayList<String> list) {
		// One manager serves all renames. If it cannot be built, nothing is renamed, and the same
		// files will be listed and copied again on the next run.
		protocolServiceManger pm = null;
		try {
			pm = new protocolServiceManger(mContext, true);
		} catch (protocolException | ParserConfigurationException | SAXException | IOException e) {
		}

		if (pm == null || list == null) {
			return;
		}

		for (String pp : list) {
			// skip count files
			if (pp.contains(COUNT_FILE)) {
				continue;
			}

			// add  PREFIX_TAG to filename
			String fileName;
			// The tag goes before the last dot, so /data/anr/trace.txt becomes
			// /data/anr/trace_pps.txt. A path with no dot, such as /data/tombstones/t01, becomes
			// /data/tombstones/t01_pps.
			if ( pp.indexOf(".") > 0 ) {
				String before_fileName = pp.substring(0, pp.lastIndexOf("."));
				String after_fileName = before_fileName + PREFIX_TAG;
				fileName = pp.replace(before_fileName, after_fileName);
			} else {
				fileName = pp + PREFIX_TAG;
			}

			if (fileName == null) {
				continue;
			}

			// shellQuote keeps spaces or quotes in a file name from splitting the mv arguments.
			String cmd = "mv " + shellQuote(pp) + " " + shellQuote(fileName);
			cmd = cmd.trim();
			try {
				// Failures are ignored, so a file that fails to rename is listed again next time.
				pm.protocolServiceToLocalShell("EXEC:" + cmd + "\0");
			} catch (NumberFormatException e) {
			} catch (UnknownHostException e) {
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Sends one quoted rm per path. Nothing happens if the manager cannot be built or the list is
	 * null.
	 */
	private void deleteLogFiles(ArrayList<String> list) {
		protocolServiceManger pm = null;
		try {
			pm = new protocolServiceManger(mContext, true);
		} catch (protocolException | ParserConfigurationException | SAXException | IOException e) {
		}

		if( pm == null || list == null ) {
			return;
		}

		// deletefunction
		for (String pp : list) {
			String cmd = "rm " + shellQuote(pp);
			try {
				pm.protocolServiceToLocalShell("EXEC:" + cmd + "\0");
			} catch (NumberFormatException e) {
			} catch (UnknownHostException e) {
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Single-path form of the rm above, with the same silent return on a missing manager or null
	 * path.
	 */
	private void deleteLogFile(String  path) {
		protocolServiceManger pm = null;
		try {
			pm = new protocolServiceManger(mContext, true);
		} catch (protocolException | ParserConfigurationException | SAXException | IOException e) {
		}

		if( pm == null || path == null ) {
			return;
		}

		String cmd = "rm " + shellQuote(path);
		try {
			pm.protocolServiceToLocalShell("EXEC:" + cmd + "\0");
		} catch (NumberFormatException e) {
		} catch (UnknownHostException e) {
		} catch (IOException e) {
		}
	}

	/**
	 * First removes the dropbox system_server_watchdog files in mFileList, then runs rm -r on each
	 * source directory. The dropbox directory is removed only when deleteDropbox is true.
	 */
	public void deleteLogFiles(boolean deleteDropbox) {

		protocolServiceManger pm = null;
		try {
			pm = new protocolServiceManger(mContext, true);
		} catch (protocolException | ParserConfigurationException | SAXException | IOException e) {
		}
		if( pm == null ) {
			return;
		}

		if (mFileList != null) {
			for (String pp : mFileList) {
				if (pp.contains("/data/system/dropbox/system_server_watchdog")) {
					String cmd = "rm " + shellQuote(pp);
					try {
						pm.protocolServiceToLocalShell("EXEC:" + cmd + "\0");
					} catch (NumberFormatException e) {
					} catch (UnknownHostException e) {
					} catch (IOException e) {
					}
				}
			}
		}

		for(int i = 0; i < szLogFile.length; i++) {
			if(szLogFile[i] == "dropbox") {
				if (deleteDropbox == true) {
					// These paths come from the fixed szLogPath table and are passed without
					// shellQuote.
					String cmd = "rm -r " + szLogPath[i];
					try {
						pm.protocolServiceToLocalShell("EXEC:" + cmd + "\0");
					} catch (NumberFormatException e) {
					} catch (UnknownHostException e) {
					} catch (IOException e) {
					}
				}				
			} else {
				String cmd = "rm -r " + szLogPath[i];
				try {
					pm.protocolServiceToLocalShell("EXEC:" + cmd + "\0");
				} catch (NumberFormatException e) {
				} catch (UnknownHostException e) {
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Copies through a shell redirect, so the destination folder must already exist; callers
	 * create it first. Nothing happens if the manager cannot be built.
	 */
	public void copyUsingCat(String src, String dest) {
		protocolServiceManger pm = null;

		String cmd = "cat " + shellQuote(src) + " > " + shellQuote(dest);

		try {
			pm = new protocolServiceManger(mContext, true);
		} catch (protocolException | ParserConfigurationException | SAXException | IOException e) {
		}

		if (pm != null) {
			try {
				pm.protocolServiceToLocalShell("EXEC:" + cmd + "\0");
			} catch (NumberFormatException e) {
			} catch (UnknownHostException e) {
			} catch (IOException e) {
			}
		}	
	}

	/**
	 * For each source directory, deletes the old listing file, then has the shell run "ls <dir> >
	 * <mDataPath>/<name>.txt". getLogListFromFile later reads these files.
	 */
	public void lsLogFileList()
	{
		protocolServiceManger pm = null;
		try {
			pm = new protocolServiceManger(mContext, true);
		} catch (protocolException | ParserConfigurationException | SAXException | IOException e) {
		}

		if (pm != null) {
			for (int i = 0; i < szLogFile.length; i++) {
	
				// resFile path
				String resPath = mDataPath + "/" + szLogFile[i] + ".txt";
				File dFile = new File(resPath);
				if (dFile != null) {
					try {
						if (dFile.exists()) {
							APKFileUtils.forceDelete(dFile);
						}
					} catch (IOException e) {
					}
				}
	
				String cmd = "ls " + szLogPath[i];
	
				try {
					// The redirect is part of the EXEC string, so the shell, not this process,
					// writes the listing file.
					pm.protocolServiceToLocalShell("EXEC:" + cmd + " > " + resPath + "\0");
				} catch (NumberFormatException e) {
				} catch (UnknownHostException e) {
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Sends a fixed kill command through the shell channel and ignores any failure.
	 */
	public void killTest() {
		protocolServiceManger pm = null;
		try {
			pm = new protocolServiceManger(mContext, true);
		} catch (protocolException | ParserConfigurationException | SAXException | IOException e) {
		}

		if( pm == null ) {
			return;
		}

		String cmd = "kill 497";
		try {
			pm.protocolServiceToLocalShell("EXEC:" + cmd + "\0");
		} catch (NumberFormatException e) {
		} catch (UnknownHostException e) {
		} catch (IOException e) {
		}
	}

	// get log function
	public int getAirLog(boolean isReset) {

		// Returns 0 only when a zip was written and stays within MAX_ZIP_SIZE, otherwise -1. The
		// path returned here is the root that gets zipped.
		String path = StationProtocolControl.airLog_proc(mContext, CMD_GET_LOG_PATH);
		if(path == null) {
			return -1;
		}

		deleteZipFile(ZIP_LOG_PATH);

		// request for log generation
		String ret = StationProtocolControl.airLog_proc(mContext, CMD_GET_LOG);
		if(ret == null) {
			return -1;
		}

		// Any reply other than exactly "SKY" counts as a failed request.
		if(ret.equals("SKY") == false) {
			return -1;	//fail get log
		}

		try {
			Thread.sleep(1500);
		} catch (InterruptedException e) {
		}

		// generate resFile
		lsLogFileList();

		// lsLogFileList writes its listings through the shell, and this wait comes before
		// getLogListFromFile reads them.
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
		}

		// build the list of log files to copy
		ArrayList<String> fileList = new ArrayList<String>();
		fileList = getLogListFromFile(isReset);

		if(fileList.size() != 0) {
			copyToSkylog(fileList);
		}

		// Runs even when no files were listed.
		getLastLog();
		
		// A null reply skips the DM step. Only "1" triggers a stop and start with a 10 s wait. Any
		// non-null reply, including "0", goes on to move the DM files.
		String dmStatus = StationProtocolControl.pam_proc(mContext, CMD_DM_LOG_IS_RUN);
		if( dmStatus != null ) {
			if( dmStatus.equals("0") == false ) {
				if( dmStatus.equals("1") ) {

					StationProtocolControl.pam_proc(mContext, CMD_DM_LOG_STOP);
					try {
						Thread.sleep(400);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					StationProtocolControl.pam_proc(mContext, CMD_DM_LOG_START);
					try {
						Thread.sleep(10000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}				
			}

			String dmPath = StationProtocolControl.pam_proc(mContext, CMD_DM_LOG_GET_PATH);
			String dmTargetPath = AIRLOG_PATH + "/dmlog";

			Date date = new Date();
			String pattern = "yyMMdd_HHmmss";
			SimpleDateFormat formatter = new SimpleDateFormat(pattern);
			String now = formatter.format(date);

			// Gives a folder like /storage/sdcard0/skylog/dmlog<stamp>/ under AIRLOG_PATH, so
			// isValidLogdir sees the moved files.
			dmTargetPath += now + "/";

			if(dmPath != null) {
				File dmFile = new File(dmPath);
				if(dmFile.exists()) {
					if(dmFile.isDirectory()) {
						// Only plain files directly inside the DM directory are moved. Deleting
						// that directory afterwards succeeds only if nothing else remained in it.
						File[] subFiles = dmFile.listFiles();
						if( subFiles.length > 0 ) {
							File dmTargetFile = new File(dmTargetPath);
							if( !dmTargetFile.exists() ) {
								dmTargetFile.mkdirs();
							}
						}
						for(File subFile : subFiles) {
							if(subFile.exists() == true) {
								if(subFile.isFile()) {
									subFile.renameTo(new File(dmTargetPath + subFile.getName()));
								}
							}							
						}
						dmFile.delete();						
					}
				}
			}
		}

		// A zip is built only when at least one folder under AIRLOG_PATH is unsent and within the
		// size limit.
		if (isValidLogdir() == true) {
			String output_directory = ZIP_LOG_PATH;
			File file = new File(output_directory);
			if( !file.exists() ) {
				file.mkdirs();
			}

			try {

				do_dir_zip(path, LOG_PATH);
				File output_file_temp = new File(LOG_PATH);

				// For an oversized zip, the zip folder is deleted. Then either CMD_CLEAR_LOG is
				// sent or every folder gets a sentlog marker, which makes later runs skip those
				// folders.
				if (output_file_temp.length() > MAX_ZIP_SIZE) {
					deleteZipFile(ZIP_LOG_PATH);
					if(StationConfig.GetAirlogDelete(mContext) == true) {
						Delete_SDcard_Log();
					} else {
						markSentDir();
					}
					return -1;
				}
			}
			catch (Exception e) {
				// Any exception from zipping or from reading the zip size makes the result -1.
				return -1;
			}
		}
		else {
			return -1;
		}
		return 0;
	}

	// send Log function
	public int sendAirLog(int subCmd) {
		// The network mode comes from StationConfig. The result is whatever getCheckAirLog returns
		// for subCmd, or -1 if the manager cannot be built.
		int	netUse;
		int ret = -1;
		netUse = StationConfig.GetNetUse(mContext);
		try {
			protocolServiceManger sm = new protocolServiceManger(
					mContext,
					netUse,
					true
					);
			ret = sm.getCheckAirLog(subCmd);
		} catch (protocolException | ParserConfigurationException | SAXException | IOException e) {
			return -1;
		}
		return 	ret;
	}

	/**
	 * Recursive delete: files are removed, subfolders are handled by recursion, then the folder
	 * itself goes. Any exception silently ends the walk.
	 */
	public void deleteZipFile(String dir) {
		try {
			File path = new File(dir);

			if(path.exists() == true) {
				File[] files = path.listFiles();
				for (File file : files) {
					if (file.isDirectory()) {
						deleteZipFile(file.getPath());
					}
					else {
						file.delete();
					}
				}
				path.delete();	
			}

		} catch (Exception e) {
			return;
		}
	}

	private boolean isEmptyLogDir(String dir_path) {

		File thisfile = new File(dir_path);
		// A missing or unreadable path gives a null listFiles result and counts as empty.
		File[] filelist = thisfile.listFiles();
		if (filelist == null || filelist.length == 0)
			return true;
		return false;
	}

	/**
	 * True if any direct subfolder of AIRLOG_PATH is at most MAX_ZIP_SIZE and holds no path
	 * containing "sentlog". For example, folders A (marked) and B (10 MB, unmarked) give true
	 * because of B. The full path is matched, not just the name.
	 */
	private boolean isValidLogdir() {
		boolean result = false;
		File logPath = new File(AIRLOG_PATH);
		File[] fileArray = null;
		File[] subFileArray = null;

		if(logPath.exists() == true) {
			if(logPath.isDirectory() == true){
				fileArray = logPath.listFiles();
				for(int i = 0; i < fileArray.length; i++) {
					if(fileArray[i].isDirectory()) {
						subFileArray = fileArray[i].listFiles();
						boolean subResult = false;
						long pathSize = getPathSize(fileArray[i]);
						if (pathSize > MAX_ZIP_SIZE) {
							subResult = true;
						} else {
							for(int k = 0; k < subFileArray.length; k++) {
								if(subFileArray[k].getPath().contains(SENT_MARK_FILE)) {
									subResult = true;
								}
							}
						}
						if (subResult == false) {
							result = true;
							break;
						}
					}
				}
			}
		}
		return result; 
	}

	/**
	 * Sends the clear request, then removes the source directories.
	 */
	private void clearLog(boolean deleteDropbox)
	{
		StationProtocolControl.airLog_proc(mContext, CMD_CLEAR_LOG);
		deleteLogFiles(deleteDropbox);
		try {
			Thread.sleep(777);
		} catch (InterruptedException e) {
		}
	}

	/**
	 * A full non-reset collection runs first, so current logs are saved before the clear request.
	 */
	private void Delete_System_Log() {

		getAirLog(false);
		StationProtocolControl.airLog_proc(mContext, CMD_CLEAR_LOG);
	}

	public void Delete_SDcard_Log() {
		StationProtocolControl.airLog_proc(mContext, CMD_CLEAR_LOG);
	}

	private void clearLog_at_firstboot() {
		Delete_System_Log();
		Delete_SDcard_Log();
	}

	/**
	 * Creates an empty sentlog file in every subfolder of AIRLOG_PATH that lacks one. The first
	 * creation failure stops the loop.
	 */
	public void markSentDir() {
		File path = new File(AIRLOG_PATH);

		File[] fileArray = null;

		if(path.exists()) {
			fileArray = path.listFiles();
			for(int i = 0; i < fileArray.length; i++) {
				if(fileArray[i].isDirectory()) {
					File sentFile = new File(fileArray[i].getPath() + "/" + SENT_MARK_FILE);
					if (sentFile.exists() == false) {
						try {
							sentFile.createNewFile();
						} catch (IOException e) {
							return;
						}
					}
				}
			}
		}
	}

	// Define functions for zipping files
	public static void do_dir_zip(String sourcePath, String output) throws Exception {
		// Writes every eligible file under sourcePath into one zip at output, using sourcePath as
		// the base for entry names. If writing fails, the catch block closes the streams and does
		// not rethrow.
		File sourceFile = new File(sourcePath);
		FileOutputStream fos = null;
		BufferedOutputStream bos = null;
		ZipOutputStream zos = null;

		try {
			fos = new FileOutputStream(output);     // FileOutputStream
			bos = new BufferedOutputStream(fos);	// BufferedStream
			zos = new ZipOutputStream(bos);		    // ZipOutputStream
			// Deflate level on the 0 to 9 scale.
			zos.setLevel(8); 	// zlib compression
			zipEntry(sourceFile, sourcePath, zos);
			zos.finish(); 
		} catch (Exception e) {
			if (fos != null) fos.close(); 
			if (bos != null) bos.close(); 
			if (zos != null) zos.close(); 
		} finally {
			if (zos != null) zos.close(); 
			if (bos != null) bos.close(); 
			if (fos != null) fos.close(); 			 
		}
	}

	/**
	 * A directory is skipped if it is named .metadata, is over MAX_ZIP_SIZE, or holds a sentlog
	 * path. A sentlog path lying directly in AIRLOG_PATH does not cause a skip, so the root itself
	 * is still walked.
	 */
	private static void zipEntry(File sourceFile, String sourcePath, ZipOutputStream zos) throws Exception {
		if (sourceFile.isDirectory()) {
			if (sourceFile.getName().equalsIgnoreCase(".metadata")) {                  // skip if folder's name is ".metadata"
				return;
			}

			boolean isSentDir = false;
			File[] fileArray = sourceFile.listFiles();

			long pathSize = getPathSize(sourceFile);
			if (pathSize > MAX_ZIP_SIZE) {
				isSentDir = true;
			} else {
				for (int i = 0; i < fileArray.length; i++) {
					if (fileArray[i].getPath().contains(SENT_MARK_FILE)
							&& !fileArray[i].getParent().equals(AIRLOG_PATH) ) {
						isSentDir = true;
					}
				}
			}

			if (isSentDir == false) {
				for (int i = 0; i < fileArray.length; i++) {
					zipEntry(fileArray[i], sourcePath, zos);
				}
			}
		} else {   // When sourceFile is an existing file instead of directory
			BufferedInputStream bis = null;

			// Files lying directly in AIRLOG_PATH, including its markers, are never added.
			if (sourceFile.getParent().equals(AIRLOG_PATH) ) {
				return;
			}

			try {                  
				String sFilePath = sourceFile.getPath();
				// The name is the path relative to sourcePath without the leading slash. With
				// source /storage/sdcard0/skylog, the file
				// /storage/sdcard0/skylog/AirLogX/anr/t.txt becomes AirLogX/anr/t.txt.
				String zipEntryName = sFilePath.substring(sourcePath.length() + 1, sFilePath.length());

				bis = new BufferedInputStream(new FileInputStream(sourceFile)); 
				ZipEntry zentry = new ZipEntry(zipEntryName);
				// Keeps the file's modification time in the entry.
				zentry.setTime(sourceFile.lastModified());

				zos.putNextEntry(zentry);
				byte[] buffer = new byte[4096];                     
				int cnt = 0;

				// Streams the file in 4096-byte chunks until read returns -1.
				while ((cnt = bis.read(buffer, 0, 4096)) != -1) {
					zos.write(buffer, 0, cnt);
				}
				zos.closeEntry(); 

			} finally {
				if (bis != null){
					bis.close();
				}
			}
		}
	}

	private boolean isAlreadySentLog() {
		// True unless some subfolder has no path containing "sentlog" or "load.cmm". If
		// AIRLOG_PATH is not a directory, the result stays true.
		boolean result = true;
		File logPath = new File(AIRLOG_PATH);

		File[] fileArray = null;
		File[] subFileArray = null;

		if( logPath.isDirectory() == true ){
			fileArray = logPath.listFiles();
			for(int i = 0; i < fileArray.length; i++) {
				if(fileArray[i].isDirectory()) {
					subFileArray = fileArray[i].listFiles();
					boolean subResult = false;
					for(int k = 0; k < subFileArray.length; k++) {
						if(subFileArray[k].getPath().contains("sentlog")) {
							subResult = true;
						} else if (subFileArray[k].getPath().contains("load.cmm")) {
							subResult = true;
						}
					}
					if(subResult == false) {
						result = false;
						break;
					}
				}
			}
		}
		return result;
	}

	//Last log 
	public void getLastLog() {
		// Copies the file at the reported path into a new lastlog_<stamp> folder under skylog.
		// CMD_UA_CLEAR_LOG is sent whenever a path was reported, even if the file did not exist.
		String Path = StationProtocolControl.pam_proc(mContext, CMD_UA_GET_LOG_PATH);
		try {
			Thread.sleep(200);
		} catch (InterruptedException e1) {
		}
		if(Path != null) {
			File logFile = new File(Path);

			if(logFile.exists()) {
				Date date = new Date();
				String pattern = "yyMMdd_HHmmss";
				SimpleDateFormat formatter = new SimpleDateFormat(pattern);
				String now = formatter.format(date);
				String path_time = "/storage/sdcard0/skylog/lastlog_" + now;
				File skylog_file = new File(path_time);
				if( !skylog_file.exists() )
				{
					skylog_file.mkdirs();
				}
				String toFilePath = path_time + "/" + logFile.getName();
				copyUsingCat(Path, toFilePath);
			}

			try {
				Thread.sleep(100);
			} catch (InterruptedException e1) {
			}
			
			StationProtocolControl.pam_proc(mContext, CMD_UA_CLEAR_LOG);
		}

	}

	/**
	 * Checks a path by running ls through the shell into a probe file, mDataPath/exist_<stamp>.
	 * Returns false only when the manager cannot be built or the output contains "No such file or
	 * directory"; unreadable output counts as existing.
	 */
	public boolean existDir(String Path) {
		protocolServiceManger pm = null;
		try {
			pm = new protocolServiceManger(mContext, true);
		} catch (protocolException | ParserConfigurationException | SAXException | IOException e) {
		}

		if( pm == null ) {
			return false;
		}

		boolean success = true;
		String cmd = "ls " + shellQuote(Path);

		Date date = new Date();
		String pattern = "yyMMdd_HHmmss";
		SimpleDateFormat formatter = new SimpleDateFormat(pattern);
		String now = formatter.format(date);
		String resPath = mDataPath + "/" + "exist_" + now;

		try {
			pm.protocolServiceToLocalShell("EXEC:" + cmd + " > " + resPath + "\0");
		} catch (NumberFormatException e) {
		} catch (UnknownHostException e) {
		} catch (IOException e) {
		}

		// Wait before reading the probe file the shell writes.
		try {
			Thread.sleep(500);
		} catch (InterruptedException e1) {
		}


		// read resFile
		String logList = null;

		try {
			logList = APKFileControl.readFileAsString(resPath);
		} catch (IOException e) {
			e.printStackTrace();
		}

		if (logList != null) {
			String[] logList_split = logList.split("\n");
			for (String pp : logList_split) {
				if (pp.contains("No such file or directory")) {
					success = false;
				}
			}
		}

		try {
			Thread.sleep(300);
		} catch (InterruptedException e) {
		}

		// The probe file is removed so these files do not pile up in the files directory.
		File deleteFile = new File(resPath);
		if (deleteFile.exists()) {
			deleteFile.delete();
		}

		return success;
	}

	private static String shellQuote(String s) {
		// Wraps the string in single quotes and replaces each ' with '\'' (close, escaped quote,
		// reopen). For example, a'b becomes 'a'\''b'.
		return "'" + s.replace("'", "'\\''") + "'";
	}

	/**
	 * Sums the lengths of all files below the directory recursively; directory entries themselves
	 * add nothing.
	 */
	public static long getPathSize(File directory) {
		long length = 0;
		for (File file : directory.listFiles()) {
			if (file.isFile())
				length += file.length();
			else
				length += getPathSize(file);
		}
		return length;
	}

	/**
	 * Runs the caller's command through the shell exactly as given, without quoting, and ignores
	 * failures.
	 */
	public void pam_Cmd(String cmd_)
	{
		protocolServiceManger pm = null;
		try {
			pm = new protocolServiceManger(mContext, true);
		} catch (protocolException | ParserConfigurationException | SAXException | IOException e) {
		}

		if( pm == null ) {
			return;
		}

		try {
			pm.protocolServiceToLocalShell("EXEC:" + cmd_ + "\0");
		} catch (NumberFormatException e) {
		} catch (UnknownHostException e) {
		} catch (IOException e) {
		}
	}
}
