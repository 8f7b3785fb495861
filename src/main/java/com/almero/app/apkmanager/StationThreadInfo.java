/*
 * Runs one background job per object for a package-manager app. The caller fills in mCmd and the
 * input fields and calls CmdProcess, which dispatches to a private handler; NotifyResult then
 * posts a Message with the command, the result code and id to mHandler. Handlers read installed
 * packages, compare them with server data through protocolServiceManger and
 * StationProtocolControl, scan backup and preload APK files, or run batch backup, restore, delete,
 * uninstall, data-clear and move jobs. mInOutAPKList is the item list a batch reads, and query
 * handlers replace it with their result list. Batch loops poll mIsActiveThread between items, so
 * DeActiveThead from another thread stops them with code 8, and a static lock serializes
 * package-manager calls across all instances.
 */
package com.almero.app.apkmanager;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.almero.app.apkmanager.file.APKFileControl;
import com.almero.app.apkmanager.file.StationFirmwareFS;
import com.almero.app.apkmanager.net.WIFIControl;
import com.almero.app.apkmanager.protocol.protocolException;
import com.almero.app.apkmanager.protocol.protocolPkgInfo;
import com.almero.app.apkmanager.protocol.protocolServermsg;
import com.almero.app.apkmanager.protocol.protocolServiceManger;
import com.almero.app.apkmanager.sysmanager.sysPackManager;
import com.almero.app.apkmanager.sysmanager.sysServiceManager;
import com.almero.app.apkmanager.type.ProtocolType;
import com.almero.app.apkmanager.util.stationUsageStatsUtil;
import com.almero.app.apkmanager.util.stationlistUtil;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Each instance carries one command with its inputs and outputs in public fields. Callers read
 * results straight from the fields after CmdProcess returns, so a handler's output is whatever it
 * last wrote, even after an early return.
 */
public class StationThreadInfo {

    /**
     * Chooses the handler in CmdProcess. It is also the Message "what" in NotifyResult and the
     * command id in every progress broadcast, so listeners tell jobs apart by this value.
     */
    public int mCmd;
    /**
     * Receives the Message built by NotifyResult; when null, NotifyResult sends nothing.
     */
    public Handler mHandler;
    public Context mContext;
    protected static final String TAG = "StationThreadInfo";

    /**
     * Shared input whose meaning depends on the command: sleep milliseconds for sys_timer and
     * uiToastMsg, start index for getListIconDL, and paging offset for getListNewAndUpdate.
     */
    public int mInputInt1;
    /**
     * Read only by uiToastMsg: 1 opens Wi-Fi settings, 2 opens them as a new task, and any other
     * value does nothing.
     */
    public int mInputInt2;

    /**
     * Toast text for uiToastMsg, the value sent by setUserInfoAgreeToServer, and the second
     * argument passed to getListNewAndUpdate.
     */
    public String mInputStr1;

    /**
     * Server message list copied from the protocol result by getMultiServerNotiFromServer.
     */
    public List<protocolServermsg> mOutNotiList;

    /**
     * Main numeric output, set per command: an update-plus-new count, a compareVer result, the
     * last item's result code, or the running icon counter in getListIconDL.
     */
    public int mOutInt1;
    public int mOutInt2;
    /**
     * Firmware count from the server queries; getPackage sets it to -201 when the server lookup
     * reports -1 and to 0 otherwise.
     */
    public int mOutInt3;

    /**
     * Set to null by init; no handler here writes it.
     */
    public String mOutStr1;

    /**
     * Serves as both input and output. Batch commands iterate it as the selected items, and query
     * commands replace it with a new list. Most batch handlers dereference it without a null
     * check, so it must be set before those commands run.
     */
    public List<protocolPkgInfo> mInOutAPKList;
    /**
     * Created fresh at the start of each batch handler, so after a run it holds only that run's
     * failures.
     */
    public List<protocolPkgInfo> mOutFailList;
    /**
     * Counterpart of mOutFailList. An item sits in at most one of the two lists, and items skipped
     * by an early return or break are in neither.
     */
    public List<protocolPkgInfo> mOutSuccessList;

    /**
     * Copied from the server response by the query handlers that talk to the server; init resets
     * it to false.
     */
    public boolean mIsEmergency;
    /**
     * Echoed back as arg2 of the result Message so the receiver can match the result to this job.
     */
    public int id;

    /**
     * Created on demand by makeSDLISTwithCache and set back to null when it ends, so no instance
     * of it lasts past one call.
     */
    private stationlistUtil mlistutil = null;

    /**
     * Cancellation flag. It is volatile because loops read the field directly without the
     * synchronized getter, and a write from DeActiveThead on another thread must become visible to
     * them.
     */
    public volatile boolean mIsActiveThread;

    /**
     * Values matched by the switch in CmdProcess. CMD_STATION_CONFIG_LOADING_COMPLETE and
     * CMD_PROTOCOL_ANDROIAN_LIST have no case there, so CmdProcess returns 0 for them without
     * doing any work.
     */
    public static final int CMD_EMPTY = 0x00;
    public static final int CMD_SYS_TIMER = 0x01;
    public static final int CMD_UI_TOAST_MSG = 0x1F4;

    public static final int CMD_STATION_CONFIG_LOADING_COMPLETE = 0x258;

    public static final int CMD_MANAGER_BACKUP_LIST = 0x12C;
    public static final int CMD_MANAGER_DELETE_LIST = 0x12D;
    public static final int CMD_MANAGER_UNINSTALL_LIST = 0x12E;
    public static final int CMD_MANAGER_INSTALL_LIST = 0x12F;
    public static final int CMD_MANAGER_SD_LIST = 0x130;
    public static final int CMD_MANAGER_BACKUP_EXSD_LIST = 0x131;
    public static final int CMD_MANAGER_INSTALL_EXSD = 0x132;
    public static final int CMD_MANAGER_INSTALL_INTERNAL = 0x133;
    public static final int CMD_MANAGER_CLEAR_DATA = 0x134;

    public static final int CMD_PROTOCOL_ENTRY_INFO  = 0xC8;
    public static final int CMD_PROTOCOL_ANDROIAN_LIST  = 0xC9;
    public static final int CMD_PROTOCOL_ICON_DL_LIST = 0xCA;
    public static final int CMD_PROTOCOL_APP_DL_LIST = 0xCB;
    public static final int CMD_PROTOCOL_SELF_UPDATE = 0xCC;
    public static final int CMD_PROTOCOL_APP_CANCEL_DL_LIST = 0xCE;
    public static final int CMD_PROTOCOL_INSTALL_LIST = 0xCF;
    public static final int CMD_PROTOCOL_NEWANDUPDATE_LIST = 0xD0;
    public static final int CMD_PROTOCOL_PKG_INFO_SERVER_LIST = 0xD2;
    public static final int CMD_PROTOCOL_SERVER_MSG_LIST = 0xD3;
    public static final int CMD_PROTOCOL_USER_INFO_AGREE = 0xD4;
    public static final int CMD_PROTOCOL_DOWNLOAD_PACKAGE = 0xD7;
    public static final int CMD_PROTOCOL_GET_PACKAGE = 0xD8;

    public static final int CMD_FIRMWARE_GET_LOCAL_VER = 0x191;
    public static final int CMD_FIRMWARE_DELETE = 0x192;

    public static final int CMD_MULTI_SD_STATE = 0x195;
    public static final int CMD_DELETED_PRELOAD_LIST = 0x197;
    public static final int CMD_INSTALLED_PRELOAD_LIST = 0x198;

    /**
     * Category names sent to the server in getComparedListWithCategory to request each kind of
     * comparison list.
     */
    public static final String CATEGORY_STR_LOCAL_UPDATE = "LOCAL_LIST_NORMAL_UPDATE";
    public static final String CATEGORY_STR_LOCAL_NORMAL_NEW = "LOCAL_LIST_NORMAL_NEW";
    public static final String CATEGORY_STR_LOCAL_FIRMUPDATE = "LOCAL_LIST_FIRMWARE_UPDATE";
    public static final String CATEGORY_STR_LOCAL_DATA = "LOCAL_LIST_NORMAL_DAT";

    /**
     * The position of each name here must match the INDEX_ constants below: update 0, new 1,
     * firmware 2, data 3. getEntryinfo sends this whole array, firmware category included.
     */
    public static final String[] CATEGORY_ARR = { CATEGORY_STR_LOCAL_UPDATE , CATEGORY_STR_LOCAL_NORMAL_NEW , CATEGORY_STR_LOCAL_FIRMUPDATE , CATEGORY_STR_LOCAL_DATA };
    public static final int INDEX_NORMAL_UPDATE = 0;
    public static final int INDEX_NORMAL_NEW = 1;
    public static final int INDEX_FIRM_UPDATE = 2;
    public static final int INDEX_LOCAL_DATA = 3;

    public String mPackageName;
    public boolean mInputflag1;

    /**
     * Static, so one lock is shared by every instance. Install, uninstall, data clear,
     * install-location change and the filtered installed-app query therefore run one at a time
     * even when several jobs run at once.
     */
    private static final Lock lock = new ReentrantLock();

    /**
     * Cache file holding the sorted backup list as XML; makeSDLISTwithCache reads it and writes
     * it.
     */
    final String FILE_FILTERED_SDDATA_PAKCAKGE_LIST_DATA = "/data/data/com.almero.app.apkmanager/files/sddataltllist.xml";

    /**
     * Runs init first so the cancellation flag starts true, then stores the command, context and
     * result handler.
     */
    public StationThreadInfo(Context context, int cmd, Handler main_ui)
    {
        init();
        mContext = context;
        mCmd = cmd;
        mHandler = main_ui;
    }

    /**
     * Leaves the command at CMD_EMPTY, so CmdProcess does nothing until mCmd is set.
     */
    public StationThreadInfo()
    {
        init();
    }

    /**
     * Resets only these fields; lists, inputs and mInputflag1 keep their Java defaults or earlier
     * values. Setting mIsActiveThread to true makes a reused object runnable again after a cancel.
     */
    public void init()
    {
        mCmd = CMD_EMPTY;
        mHandler = null;
        mContext = null;
        mOutStr1 = null;
        mIsActiveThread = true;
        mOutInt1 = 0;
        mIsEmergency = false;
    }

    /**
     * Only clears the flag. A batch loop notices it at its next per-item check, so the item in
     * progress still finishes.
     */
    public synchronized void DeActiveThead()
    {
        mIsActiveThread = false;
    }

    /**
     * Synchronized read of the cancel flag for other threads; handlers in this class read the
     * volatile field directly.
     */
    public synchronized boolean IsActiveThead()
    {
        return mIsActiveThread;
    }

    /**
     * Runs on the calling thread and returns the handler's code: 0 on success or for a command
     * with no case, negative codes for errors, and 8 when a handler saw the job cancelled. Results
     * stay in the public fields for the caller to read.
     */
    public int CmdProcess()
    {
        int nRtn = 0;

        switch(mCmd)
        {
        case CMD_SYS_TIMER :
            nRtn = sys_timer();
            break;
        case CMD_PROTOCOL_ENTRY_INFO:
            nRtn = getEntryinfo();
            break;
        case CMD_PROTOCOL_PKG_INFO_SERVER_LIST:
            nRtn = getListPKGInfoFromServer();
            break;
        case CMD_PROTOCOL_ICON_DL_LIST:
            nRtn = getListIconDL(mInputInt1);
            break;
        case CMD_PROTOCOL_SERVER_MSG_LIST:
            nRtn = getMultiServerNotiFromServer();
            break;
        case CMD_UI_TOAST_MSG:
            nRtn = uiToastMsg();
            break;
        case CMD_MANAGER_BACKUP_LIST:
            nRtn = BackupList();
            break;
        case CMD_MANAGER_UNINSTALL_LIST:
            nRtn = UninstallList();
            break;
        case CMD_PROTOCOL_NEWANDUPDATE_LIST:
            nRtn = getListNewAndUpdate(mInputInt1 , mInputStr1);
            break;
        case CMD_PROTOCOL_APP_DL_LIST:
            nRtn = DownAppFromList();
            break;
        case CMD_PROTOCOL_APP_CANCEL_DL_LIST:
            nRtn = CancelDownAppFromList();
            break;
        case CMD_PROTOCOL_INSTALL_LIST:
              nRtn = getListInstallApp();
              break;
        case CMD_MANAGER_DELETE_LIST:
            nRtn = DeleteBackupList();
            break;
        case CMD_MANAGER_INSTALL_LIST:
            nRtn = InstallBackupList();
            break;
        case CMD_MANAGER_SD_LIST:
            nRtn = makeSDLIST();
            break;
        case CMD_FIRMWARE_GET_LOCAL_VER:
            nRtn = getSWLocalVer();
            break;
        case CMD_FIRMWARE_DELETE:
            nRtn = deleteSwDBandFile();
            break;
        case CMD_PROTOCOL_USER_INFO_AGREE:
            nRtn = setUserInfoAgreeToServer();
            break;
        case CMD_MANAGER_BACKUP_EXSD_LIST:
            nRtn = BackupListExSD();
            break;
        case CMD_MANAGER_INSTALL_EXSD:
            nRtn = changeInstallLocationToSD(true);
            break;
        case CMD_MANAGER_INSTALL_INTERNAL:
            nRtn = changeInstallLocationToSD(false);
            break;
        case CMD_MANAGER_CLEAR_DATA:
            nRtn = clearPackageData();
            break;
        case CMD_PROTOCOL_SELF_UPDATE:
            nRtn = getSelfUpdate();
            break;
        case CMD_PROTOCOL_DOWNLOAD_PACKAGE:
            nRtn = getDownloadPackage();
            break;
        case CMD_PROTOCOL_GET_PACKAGE:
            nRtn = getPackage();
            break;
        case CMD_MULTI_SD_STATE:
            nRtn = getmultiSdcardState();
            break;
        case CMD_DELETED_PRELOAD_LIST:
            nRtn = getDeletedPreloadAppList();
            break;
        case CMD_INSTALLED_PRELOAD_LIST:
            nRtn = getInstalledPreloadAppList();
            break;

        }

        return nRtn;
    }

    // Looks for a mounted secondary SD card in the "df" output
    private boolean benablemultisdcard()
    {
        // Runs the shell command df and scans its standard output line by line. It returns true at
        // the first line that starts with the second card's mount path; the finally block still
        // runs on that early return.
        Runtime r = Runtime.getRuntime();
        Process p = null;
        BufferedReader br = null;
        try
        {
            // If the command cannot be started, the IOException is caught and the method returns
            // false, the same as having no second card.
            p = r.exec("df");
            DataInputStream ls_in = new DataInputStream(p.getInputStream());
            br = new BufferedReader(new InputStreamReader(ls_in));
            String ls_str;

            while ((ls_str = br.readLine()) != null)
            {
                // This is a prefix test, so a line such as "/storage/sdcard1   15G ..." matches,
                // and so does any longer path that begins with the same text.
                if(ls_str.startsWith("/storage/sdcard1"))
                    return true;

            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            if(br != null)
            {
                try
                {
                    br.close();
                }
                catch (IOException e) {}
            }
            // Destroys the child process, since an early return can leave df still running with
            // unread output.
            if(p != null)
                p.destroy();
        }

        return false;
    }

    /**
     * Stores the result of the df scan as the string "enable" or "disable" in StationConfig and
     * always returns 0.
     */
    private int getmultiSdcardState()
    {
        boolean bsdtate = benablemultisdcard();

        if(bsdtate)
            StationConfig.SetMultiSdState(mContext, "enable");
        else
            StationConfig.SetMultiSdState(mContext, "disable");

        return 0;
    }
    /**
     * Lists preload APK files whose package is not installed. Each file is parsed for package
     * info, files that cannot be opened are skipped, size and date are filled in, and entries
     * whose package lookup returns a package are dropped.
     */
    private int getDeletedPreloadAppList()
    {
        int nRtn = 0;

        // The list is replaced before the scan, so when no file collection is returned the caller
        // still gets an empty list along with code -1.
        mInOutAPKList = new ArrayList<protocolPkgInfo>();
        Collection<File> found = APKFileControl.getListPreloadFile();

        if(found == null)
            nRtn = -1;
        else
        {
            for( File f : found)
            {
                protocolPkgInfo pkginfo = StationProtocolControl.getPkgInfoFS(mContext, f.getAbsolutePath());
                if(pkginfo != null)
                {
                    pkginfo.sOurceDir = f.getAbsolutePath();
                    if(pkginfo.sOurceDir != null)
                    {
                        APKFileControl apkfile = new APKFileControl();
                        // A file that parses but cannot be opened is left out of the result
                        // entirely, not added without a size.
                        boolean open_flag = apkfile.open_apk(pkginfo.sOurceDir);
                        if(open_flag == false)
                        {
                            continue;
                        }
                        pkginfo.pkgSize = Long.toString(apkfile.get_size());
                        long date = apkfile.get_date();
                        pkginfo.pkgCreateDate = Long.toString(date);
                        apkfile.close_apk();
                    }

                    // A non-null pkg means the package is installed, so that entry is skipped
                    // here; getInstalledPreloadAppList keeps exactly these entries.
                    ProtocolType sys_protocol = StationProtocolControl.getPkgInfoSys(mContext, pkginfo.packageName);

                    if(sys_protocol.pkg != null)
                        continue;
                    else
                        mInOutAPKList.add(pkginfo);
                }
            }
        }
        return nRtn;
    }

    /**
     * Uses the same scan as getDeletedPreloadAppList but keeps the other side: preload files whose
     * package the system reports as installed. The two results together cover every file that
     * parses and opens.
     */
    private int getInstalledPreloadAppList()
    {
        int nRtn = 0;

        mInOutAPKList = new ArrayList<protocolPkgInfo>();
        Collection<File> found = APKFileControl.getListPreloadFile();

        if(found == null)
            nRtn = -1;
        else
        {
            for( File f : found)
            {
                protocolPkgInfo pkginfo = StationProtocolControl.getPkgInfoFS(mContext, f.getAbsolutePath());
                if(pkginfo != null)
                {
                    pkginfo.sOurceDir = f.getAbsolutePath();
                    if(pkginfo.sOurceDir != null)
                    {
                        APKFileControl apkfile = new APKFileControl();
                        boolean open_flag = apkfile.open_apk(pkginfo.sOurceDir);
                        if(open_flag == false)
                        {
                            continue;
                        }
                        pkginfo.pkgSize = Long.toString(apkfile.get_size());
                        long date = apkfile.get_date();
                        pkginfo.pkgCreateDate = Long.toString(date);
                        apkfile.close_apk();
                    }

                    ProtocolType sys_protocol = StationProtocolControl.getPkgInfoSys(mContext, pkginfo.packageName);
                    if(sys_protocol.pkg != null)
                        mInOutAPKList.add(pkginfo);
                }
            }
        }

        return nRtn;
    }

    /**
     * Builds a Message with what = mCmd, arg1 = result and arg2 = id, and posts it to mHandler. It
     * returns true even when mHandler is null and nothing is sent.
     */
    public synchronized boolean NotifyResult(int result)
    {
        if(mHandler != null)
        {
            Message msg = mHandler.obtainMessage(mCmd);
            msg.arg1 = result;
            msg.arg2 = id;
            mHandler.sendMessage(msg);
        }
        return true;
    }

    /**
     * Blocks the worker for mInputInt1 milliseconds; zero or a negative value returns at once. An
     * interrupt ends the sleep early with no error, and the result is 0 either way.
     */
    private int sys_timer()
    {
        if(mInputInt1 > 0)
        {
            try
            {
                Thread.sleep(mInputInt1);
            }catch(InterruptedException e){}
        }

        return 0;
    }

    /**
     * Returns how many days of usage data were copied, or 0 when ranking is off or the last upload
     * has not expired yet. The last-ranking date is stored before the copy, so a missing usage
     * list still delays the next try until the next expiry.
     */
    private int getUsageStatsDays()
    {
        int days = 0;

        if(!StationConfig.GetRankingEnable(mContext)) return days;

        stationUsageStatsUtil sus = new stationUsageStatsUtil(mContext);

        long gDate = StationConfig.GetLastRankingDate(mContext);
        long date = System.currentTimeMillis();

        if(sus.is_Expire(date, gDate))
        {
            StationConfig.SetLastRankingDate(mContext, date);
            String usageStats = sus.getUsageList();
            if(usageStats != null)
            {
                days = sus.copyUsageStatsToStation(usageStats, true);
            }
        }

        return days;
    }

    /**
     * Builds the local installed list, sends it to the server for comparison, and replaces
     * mInOutAPKList with the merged update, new and data lists. Codes: -1 when the local list
     * fails, a protocolException code when the manager cannot be built, -201 for any other
     * failure, and 0 on success.
     */
    private int getEntryinfo()
    {
        int nRtn;
        protocolServiceManger pm = null;

        int days = getUsageStatsDays();
        // Usage data is requested with the local list only when at least one day was copied.
        boolean usage = (days > 0) ? true : false;
        nRtn = getListInstallAppListForCompare(usage);
        if(nRtn != 0) return -1; // -1 is android manager fail

        int net_use = StationConfig.GetNetUse(mContext);
        // Preset to -201 so every failure after this point returns it, unless the success line
        // below is reached.
        nRtn = -201;
        try
        {
            pm = new protocolServiceManger(mContext , net_use);
        }
        catch (protocolException prex)
        {
            // An exception code of 0 does not return here; pm stays null, the block below is
            // skipped, and the method returns -201.
            int err = prex.getErrorCode();
            if(err != 0) return err;
        }
        catch (IOException e)
        {
            return nRtn;
        }
        catch (ParserConfigurationException e)
        {
            return nRtn;
        }
        catch (SAXException e)
        {
            return nRtn;
        }

        if(pm != null)
        {
            try
            {
                // Requests all four categories starting at offset 0 with 20 items, plus the
                // usage-day count. The manager's lists and counts read below hold the reply.
                pm.getComparedListWithCategory(mInOutAPKList , CATEGORY_ARR , 0 , 20 , days);
                mIsEmergency = pm.isEmergencyProtocol();

                // Example: 3 updates, 2 new and 4 data items, one of which is already installed at
                // a version compareVer does not report as 1000, give 3 + 2 + (4 - 1) = 8 in
                // mOutInt1.
                mOutInt1 = pm.getNNormalUpdateCount();
                mOutInt1 += pm.getNNormalNewCount();
                mOutInt3 = pm.getNFirmWareCount();

                ArrayList<protocolPkgInfo> pkgList = pm.getMNormalUpdateList();
                // The local list sent to the server is replaced here. The new and data items are
                // then appended into the manager's own update list object, since no copy is made.
                mInOutAPKList = pkgList;

                pkgList = pm.getMNormalNewList();
                if(pkgList != null)
                {
                    if(mInOutAPKList != null)
                    {
                        for(int i = 0 ; i < pkgList.size() ; i++)
                        {
                            protocolPkgInfo item = pkgList.get(i);
                            mInOutAPKList.add(item);
                        }
                    }
                    else
                    {
                        mInOutAPKList = pkgList;
                    }
                }

                int data_count = pm.getNNormalDataCount();
                pkgList = pm.getMNormalDataList();
                if(pkgList != null)
                {
                    // Covers the case where the server returned neither update nor new items but
                    // did return data items.
                    if(mInOutAPKList == null)
                    {
                        mInOutAPKList = new ArrayList();
                    }

                    if(mInOutAPKList != null)
                    {
                        for(int i = 0 ; i < pkgList.size() ; i++)
                        {
                            protocolPkgInfo item = pkgList.get(i);
                            // Checks each data item against the installed package.
                            ProtocolType install_info = StationProtocolControl.getPkgInfoSysEx(mContext , item);
                            if(install_info != null && install_info.pkg != null)
                            {
                                int ver_ret = StationProtocolControl.compareVer(install_info.pkg.versionCode , item.versionCode);
                                if(ver_ret == 1000 )
                                { // new install
                                    mInOutAPKList.add(item);
                                }
                                else
                                {
                                    // The count drops together with the skipped item, so mOutInt1
                                    // matches the number of data entries actually added.
                                    data_count -- ;
                                }
                            }
                            else
                            {
                                // A data item whose package is not installed is always included.
                                mInOutAPKList.add(item);
                            }
                        }
                    }
                }
                mOutInt1 += data_count;
                // Reached only if no call in this try threw. An exception in this block still
                // returns -201, but mOutInt1 and mInOutAPKList may already be partly updated.
                nRtn = 0;

            }
            catch (protocolException prex)
            {

            }
            catch (IOException e)
            {

            }
            catch (ParserConfigurationException e)
            {

            }
            catch (SAXException e)
            {

            }
        }

        return nRtn;
    }

    /**
     * Looks up this app's own package on the server and, when the server has it and it is
     * installed locally, puts the compareVer result of local against server in mOutInt1. Otherwise
     * mOutInt1 stays 0. The method always returns 0.
     */
    private int getSelfUpdate()
    {
        int nRtn = 0;
        ProtocolType apkinfo_server = StationProtocolControl.getPkgInfoSvr(mContext, "com.almero.app.apkmanager");
        mIsEmergency = apkinfo_server.is_emergency;

        mOutInt1 = 0;
        if(apkinfo_server.pkg != null)
        {
            ProtocolType protocol = StationProtocolControl.getPkgInfoSys(mContext, "com.almero.app.apkmanager");
            if(protocol.pkg != null)
                mOutInt1 = StationProtocolControl.compareVer(protocol.pkg.versionCode, apkinfo_server.pkg.versionCode);

            // The server entry is appended, so anything already in mInOutAPKList stays ahead of
            // it.
            if(mInOutAPKList == null)
                mInOutAPKList = new ArrayList();

            mInOutAPKList.add(apkinfo_server.pkg);
        }
        return nRtn;
    }

    /**
     * Does the same version check as getSelfUpdate, but for mPackageName, which must be set or the
     * method returns -1. mOutInt1 stays 0 when the server has no record or the package is not
     * installed.
     */
    private int getDownloadPackage()
    {
        int nRtn = 0;
        if(mPackageName == null)
            nRtn = -1;
        else
        {
            ProtocolType protocol = StationProtocolControl.getPkgInfoSvr(mContext, mPackageName);
            mIsEmergency = protocol.is_emergency;

            mOutInt1 = 0;
            if(protocol.pkg != null)
            {
                ProtocolType protocol_lo = StationProtocolControl.getPkgInfoSys(mContext, mPackageName);
                if(protocol_lo.pkg != null)
                    mOutInt1 = StationProtocolControl.compareVer(protocol_lo.pkg.versionCode, protocol.pkg.versionCode);

                if(mInOutAPKList == null)
                    mInOutAPKList = new ArrayList();

                mInOutAPKList.add(protocol.pkg);
            }
        }
        return nRtn;
    }

    /**
     * Differs from getDownloadPackage in two ways: a server result of -1 sets mOutInt3 to -201
     * while the rest still runs, and a package missing locally gives 1000 instead of 0, so callers
     * see it as installable.
     */
    private int getPackage()
    {
        int nRtn = 0;
        if(mPackageName == null)
            nRtn = -1;
        else
        {
            mOutInt3 = 0;
            ProtocolType protocol = StationProtocolControl.getPkgInfoSvr(mContext, mPackageName);
            if(protocol.result == -1 )
            {
                mOutInt3 = -201;
            }
            mIsEmergency = protocol.is_emergency;

            mOutInt1 = 0;
            if(protocol.pkg != null)
            {
                ProtocolType protocol_lo = StationProtocolControl.getPkgInfoSys(mContext, mPackageName);
                if(protocol_lo.pkg != null)
                    mOutInt1 = StationProtocolControl.compareVer(protocol_lo.pkg.versionCode, protocol.pkg.versionCode);
                else
                {
                    mOutInt1 = 1000; //for sys info doesn't exist.. it mean the svr package can be installed.
                }


                if(mInOutAPKList == null)
                    mInOutAPKList = new ArrayList();

                mInOutAPKList.add(protocol.pkg);
            }
        }

        return nRtn;
    }

    /**
     * Follows the flow of getEntryinfo for paging: no usage data, no firmware category, and the
     * server list starts at offset pos. It uses the same return codes and the same merge of
     * update, new and data items into mInOutAPKList.
     */
    private int getListNewAndUpdate(int pos , String search_str)
    {
        int nRtn = 0;
        protocolServiceManger pm = null;

        // The local list failing maps to -1 before any server contact.
        nRtn = getListInstallAppListForCompare(false);
        if(nRtn != 0) return -1; // -1 is android manager fail

        int net_use = StationConfig.GetNetUse(mContext);
        nRtn = -201;
        try
        {
            pm = new protocolServiceManger(mContext , net_use);
        }
        catch (protocolException prex)
        {
             int err = prex.getErrorCode();
             if(err != 0) return err;
        }
        catch (IOException e)
        {
            return nRtn;
        }
        catch (ParserConfigurationException e)
        {
            return nRtn;
        }
        catch (SAXException e)
        {
            return nRtn;
        }

        if(pm != null)
        {
            try
            {
                // Only three categories are requested, so the firmware count read below reflects
                // whatever the manager reports with firmware left out of the request.
                String[] android_category = {CATEGORY_STR_LOCAL_UPDATE, CATEGORY_STR_LOCAL_NORMAL_NEW, CATEGORY_STR_LOCAL_DATA};
                // Asks for a page of 20 items starting at pos, with 0 usage days.
                pm.getComparedListWithCategory(mInOutAPKList ,android_category , pos , 20 , 0);
                mIsEmergency = pm.isEmergencyProtocol();

                mOutInt1 = pm.getNNormalUpdateCount();
                mOutInt1 += pm.getNNormalNewCount();
                mOutInt3 = pm.getNFirmWareCount();

                ArrayList<protocolPkgInfo> pkgList = pm.getMNormalUpdateList();
                mInOutAPKList = pkgList;

                pkgList = pm.getMNormalNewList();
                if(pkgList != null)
                {
                    if(mInOutAPKList != null)
                    {
                        for(int i = 0 ; i < pkgList.size() ; i++)
                        {
                            protocolPkgInfo item = pkgList.get(i);
                            mInOutAPKList.add(item);
                        }
                    }
                    else
                    {
                        mInOutAPKList = pkgList;
                    }
                }

                // Each data item already installed at a version compareVer does not report as 1000
                // is left out, and the count is lowered with it so mOutInt1 equals the entries
                // added.
                int data_count = pm.getNNormalDataCount();
                pkgList = pm.getMNormalDataList();
                if(pkgList != null)
                {
                    if(mInOutAPKList == null)
                    {
                        mInOutAPKList = new ArrayList();
                    }

                    if(mInOutAPKList != null)
                    {
                        for(int i = 0 ; i < pkgList.size() ; i++)
                        {
                            protocolPkgInfo item = pkgList.get(i);
                            ProtocolType install_info = StationProtocolControl.getPkgInfoSysEx(mContext , item);
                            if(install_info != null && install_info.pkg != null)
                            {
                                int ver_ret = StationProtocolControl.compareVer(install_info.pkg.versionCode , item.versionCode);
                                if(ver_ret == 1000 )
                                { // new install
                                    mInOutAPKList.add(item);
                                }
                                else
                                {
                                    data_count -- ;
                                }
                            }
                            else
                            {
                                mInOutAPKList.add(item);
                            }
                        }
                    }
                }
                mOutInt1 += data_count;
                // As in getEntryinfo, an exception in this block leaves the -201 preset but may
                // leave the outputs partly written.
                nRtn = 0;
            }
            catch (protocolException prex)
            {

            }
            catch (IOException e)
            {

            }
            catch (ParserConfigurationException e)
            {

            }
            catch (SAXException e)
            {

            }
        }

        return nRtn;
    }

    /**
     * Fetches icons for list entries from index pos onward and stops once mOutInt1 passes 4.
     * mOutInt1 is not reset here; starting from 0 with pos 10 in a list of 30, indices 10 to 14
     * are fetched and mOutInt1 ends at 5.
     */
    private int getListIconDL(int pos)
    {
        int nRtn = -1;
        if(mInOutAPKList == null || mContext == null) return -1;

        int total_cnt = mInOutAPKList.size();
        // A start index at or past the end returns -1 and fetches nothing.
        if(pos >= total_cnt)
        {
            return -1;
        }

        for(int i = pos ; i < total_cnt ; i ++)
        {
            // The counter is bumped before the null check, so a null entry uses up one of the
            // slots without fetching an icon.
            mOutInt1++;
            protocolPkgInfo item;
            try
            {
                item = mInOutAPKList.get(i);
                if(item == null) continue;
            }
            catch(IndexOutOfBoundsException ibex)
            {
                continue;
            }

            StationProtocolControl.getIcon(mContext, item);
            if(mOutInt1 > 4) break;
        }
        nRtn = 0;
        return nRtn;
    }

    /**
     * Reads the filtered list of installed apps under the shared lock. The cancel flag is checked
     * again after the lock is taken, since the wait for the lock may outlast a cancel; both checks
     * return 8.
     */
    private int getListInstallApp()
    {
        int nRtn = 0;
        if(mIsActiveThread == false)
            return 8;

        sysServiceManager sysM = new sysServiceManager(mContext);

        lock.lock();

        if(mIsActiveThread == false)
        {
            lock.unlock();
            return 8;
        }
        try
        {
            // If NameNotFoundException is thrown, mInOutAPKList keeps whatever value it had before
            // this call.
            mInOutAPKList = (List) sysM.getFilterdAppList(null);
        }
        catch (PackageManager.NameNotFoundException nnfe)
        {

        }
        finally
        {
            lock.unlock();
        }

        if(mInOutAPKList != null)
        {
            // keep this app at the top of the list
            for(int i = 0 ; i < mInOutAPKList.size() ; i++)
            {
                // Only the first entry with this app's own package name is moved: it is removed at
                // i and put back at index 0, and every entry before it shifts down by one.
                protocolPkgInfo pinfo = mInOutAPKList.get(i);
                if("com.almero.app.apkmanager".equals(pinfo.packageName))
                {
                    mInOutAPKList.remove(i);
                    mInOutAPKList.add(0, pinfo);
                    break;
                }
            }
        }
        else
            nRtn = 0;

        return nRtn;
    }

    /**
     * Builds the installed list sent to the server by getEntryinfo and getListNewAndUpdate. Unlike
     * getListInstallApp it does not take the shared lock. The usage flag is passed through to
     * getInstallPackageList.
     */
    private int getListInstallAppListForCompare(boolean usage)
    {
        int nRtn = 0;
        if(mIsActiveThread == false)
            return 8;

        sysServiceManager sysM = new sysServiceManager(mContext);
        mInOutAPKList = (List) sysM.getInstallPackageList(usage);

        if(mInOutAPKList != null)
        {
            // keep this app at the top of the list
            for(int i = 0 ; i < mInOutAPKList.size() ; i++)
            {
                // Moves this app's own entry to index 0 in the same way as getListInstallApp, so
                // the server comparison list starts with it.
                protocolPkgInfo pinfo = mInOutAPKList.get(i);
                if("com.almero.app.apkmanager".equals(pinfo.packageName))
                {
                    mInOutAPKList.remove(i);
                    mInOutAPKList.add(0, pinfo);
                    break;
                }
            }
        }
        else
            nRtn = 0;

        return nRtn;
    }

    /**
     * Starts the toast service with mInputStr1, waits mInputInt1 milliseconds when that is
     * positive, then runs the Wi-Fi action chosen by mInputInt2. It always returns 0.
     */
    private int uiToastMsg()
    {
        StationBroadCast.startToastService(mContext, 600, mInputStr1 , 0);
        if(mInputInt1 > 0)
        {
            try
            {
                Thread.sleep(mInputInt1);
            }catch(InterruptedException e){}
        }
        switch(mInputInt2)
        {
        case 1:
            WIFIControl.GoWIFISettings(mContext);
            break;
        case 2:
            WIFIControl.GoWifiSetWithNewTask(mContext);
            break;
        }
        return 0;
    }

    /**
     * Copies the server message list into mOutNotiList and always returns 0; the protocol result
     * code is not checked here.
     */
    private int getMultiServerNotiFromServer()
    {
        int nRtn = 0;
        ProtocolType protocol = StationProtocolControl.getMultiServerNoti(mContext);
        mOutNotiList = protocol.msg;

        return nRtn;
    }

    /**
     * Sends mInputStr1 to the server. The server's result code goes into mOutInt1, and the method
     * itself always returns 0.
     */
    private int setUserInfoAgreeToServer()
    {
        ProtocolType protocol = StationProtocolControl.setUserInfoAgree(mContext , mInputStr1);
        mOutInt1 = protocol.result;
        return 0;
    }

    /**
     * Starts a download for each entry in mInOutAPKList in order and returns 8 as soon as a cancel
     * is seen. An empty or null list returns 0 at once.
     */
    private int DownAppFromList()
    {
        if(mInOutAPKList == null) return 0;

        for(int i = 0 ; i < mInOutAPKList.size() ; i++)
        {
            if(mIsActiveThread == false)
                return 8;

            protocolPkgInfo apkinfo = mInOutAPKList.get(i);

            StationProtocolControl.downloadPkg(mContext, false, apkinfo.packageName , apkinfo.versionCode , apkinfo.pkgSize , apkinfo.app_name , apkinfo.versionName , apkinfo.sOurceDir);
        }
        return 0;
    }

    /**
     * Deletes the pending download for each entry by package name and version code. The cancel
     * flag is checked before each item, and mInOutAPKList must not be null.
     */
    private int CancelDownAppFromList()
    {
        int nRtn = 0;
        for(int i = 0 ; i < mInOutAPKList.size() ; i++)
        {
            if(mIsActiveThread == false)
                return 8;

            protocolPkgInfo apkinfo = mInOutAPKList.get(i);

            StationProtocolControl.deletePkg(mContext, apkinfo.packageName , apkinfo.versionCode);

        }
        return nRtn;
    }

    /**
     * Installs each backup APK by file path under the shared lock. A progress Bundle with RESULT 7
     * is sent before each install and one with the real code after it, and each item goes to the
     * success or fail list. A cancel returns 8 with the lists holding only the finished items.
     */
    private int InstallBackupList()
    {
        int nRtn = 0;
        long  total_size = 0;
        long  sum_size = 0;

        mOutFailList = new ArrayList<protocolPkgInfo>();
        mOutSuccessList = new ArrayList<protocolPkgInfo>();

        for(int i = 0 ; i < mInOutAPKList.size() ; i++)
        {
            protocolPkgInfo apkinfo = mInOutAPKList.get(i);
            // pkgSize must parse as a decimal long for every entry; a null or non-numeric value
            // throws NumberFormatException here before any install starts.
            long pkg_size = Long.parseLong(apkinfo.pkgSize);
            total_size += pkg_size;
        }

        for(int i = 0 ; i < mInOutAPKList.size() ; i++)
        {
            if(mIsActiveThread == false)
                return 8;

            protocolPkgInfo apkinfo = mInOutAPKList.get(i);
            // The running total includes the current item before it is installed. Sizes 100 and
            // 200 give a total of 300, and sums of 100 and 300 in the two items' Bundles.
            sum_size += Long.parseLong(apkinfo.pkgSize);

            Bundle prev_bundle = new Bundle();

            prev_bundle.putString("PKG_NAME" , apkinfo.app_name);
            prev_bundle.putString("FILE_NAME" , apkinfo.sOurceDir);
            prev_bundle.putInt("RESULT" , 7);
            prev_bundle.putInt("PKG_POS" , i);
            prev_bundle.putString("PKG_SIZE" , apkinfo.pkgSize);
            prev_bundle.putInt("PKG_TOTAL_NUM" , mInOutAPKList.size());
            prev_bundle.putLong("PKG_SUM_SIZE", sum_size);

            prev_bundle.putLong("PKG_TOTAL_SIZE", total_size);
            prev_bundle.putBoolean("IS_MULTI", mInputflag1);

            StationBroadCast.sendCmdInfoBroadcast(mContext, mCmd, prev_bundle);

            int ret = 0;

            // Only the install call itself is held under the lock; the broadcasts run outside it.
            lock.lock();
            try
            {
                  ret = StationProtocolControl.installSDPkg(mContext, apkinfo.sOurceDir);
            }
            finally
            {
                lock.unlock();
            }

            if(StationError.isError(ret))
            {
                mOutFailList.add(apkinfo);
            }
            else
            {
                mOutSuccessList.add(apkinfo);
            }

            Bundle next_bundle = new Bundle();

            next_bundle.putString("PKG_NAME" , apkinfo.app_name);
            next_bundle.putString("FILE_NAME" , apkinfo.sOurceDir);
            next_bundle.putInt("RESULT" , ret);
            next_bundle.putInt("PKG_POS" , i);
            next_bundle.putString("PKG_SIZE" , apkinfo.pkgSize);
            next_bundle.putInt("PKG_TOTAL_NUM" , mInOutAPKList.size());
            next_bundle.putLong("PKG_SUM_SIZE", sum_size);

            next_bundle.putLong("PKG_TOTAL_SIZE", total_size);
            next_bundle.putBoolean("IS_MULTI", mInputflag1);

            StationBroadCast.sendCmdInfoBroadcast(mContext, mCmd, next_bundle);
        }

        // For a multi-item job, waits a fixed 1200 ms before returning; an interrupt cuts the wait
        // short.
        if(mInputflag1)
        {
          try
          {
              Thread.sleep(1200);
          }catch(InterruptedException ie){}
        }
        return nRtn;
    }

    /**
     * Clears app data for each package under the shared lock and sorts items into the success and
     * fail lists. mOutInt1 ends with the last item's code, and the method returns 0 unless
     * cancelled (8).
     */
    private int clearPackageData()
    {
        int ret = 0;
        mOutFailList = new ArrayList<protocolPkgInfo>();
        mOutSuccessList = new ArrayList<protocolPkgInfo>();

        for(int i = 0 ; i < mInOutAPKList.size() ; i++)
        {
            if(mIsActiveThread == false)
                return 8;

            protocolPkgInfo apkinfo = mInOutAPKList.get(i);

            lock.lock();
            try
            {
                ret = StationProtocolControl.clearPackageData(mContext, apkinfo.packageName);
            }finally
            {
                lock.unlock();
                // Set inside finally, so mOutInt1 reflects the latest code even if a later item's
                // call throws.
                mOutInt1 = ret;
            }

            if(StationError.isError(ret))
            {
                mOutFailList.add(apkinfo);
            }
            else
            {
                mOutSuccessList.add(apkinfo);
            }
        }
        return 0;
    }

    /**
     * Moves each installed app's install location by its source path: true for external SD, false
     * for internal. Items are sorted into the success and fail lists. mOutInt1 holds the last
     * item's code, and a cancel returns 8.
     */
    private int changeInstallLocationToSD(boolean bLocation)
    {
        int ret = 0;
        long  total_size = 0;
        long  sum_size = 0;

         // As in the other batches, every pkgSize must be a parsable number before any move runs.
         for(int i = 0 ; i < mInOutAPKList.size() ; i++)
        {
            protocolPkgInfo apkinfo = mInOutAPKList.get(i);
            long pkg_size = Long.parseLong(apkinfo.pkgSize);
            total_size += pkg_size;
        }

        mOutFailList = new ArrayList<protocolPkgInfo>();
        mOutSuccessList = new ArrayList<protocolPkgInfo>();

        for(int i = 0 ; i < mInOutAPKList.size() ; i++)
        {
            if(mIsActiveThread == false)
                return 8;

            protocolPkgInfo apkinfo = mInOutAPKList.get(i);
            sum_size += Long.parseLong(apkinfo.pkgSize);

            Bundle prev_bundle = new Bundle();

            prev_bundle.putString("PKG_NAME" , apkinfo.app_name);
            prev_bundle.putString("FILE_NAME" , apkinfo.sOurceDir);
            prev_bundle.putInt("RESULT" , 7);
            prev_bundle.putInt("PKG_POS" , i);
            prev_bundle.putString("PKG_SIZE" , apkinfo.pkgSize);
            prev_bundle.putInt("PKG_TOTAL_NUM" , mInOutAPKList.size());
            prev_bundle.putLong("PKG_SUM_SIZE", sum_size);

            prev_bundle.putLong("PKG_TOTAL_SIZE", total_size);

            lock.lock();
            try
            {
                  ret = StationProtocolControl.changeLocationToSD(mContext, apkinfo.sOurceDir , bLocation);
            }finally
            {
                lock.unlock();
                mOutInt1 = ret;
            }

            if(StationError.isError(ret))
            {
                mOutFailList.add(apkinfo);
            }
            else
            {
                mOutSuccessList.add(apkinfo);
            }

            Bundle next_bundle = new Bundle();

            next_bundle.putString("PKG_NAME" , apkinfo.sOurceDir);
            next_bundle.putString("FILE_NAME" , apkinfo.sOurceDir);
            next_bundle.putInt("RESULT" , ret);
            next_bundle.putInt("PKG_POS" , i);
            next_bundle.putString("PKG_SIZE" , apkinfo.pkgSize);
            next_bundle.putInt("PKG_TOTAL_NUM" , mInOutAPKList.size());
            next_bundle.putLong("PKG_SUM_SIZE", sum_size);

            next_bundle.putLong("PKG_TOTAL_SIZE", total_size);
        }

        return 0;
    }
    /**
     * Uninstalls each package by name under the shared lock, sending Bundles with RESULT 5 before
     * and the real code after. Entries whose pkgSize is null are skipped in both passes, so they
     * count toward PKG_TOTAL_NUM but are never uninstalled or placed in either list.
     */
    private int UninstallList()
    {
        int nRtn = 0;
        long  total_size = 0;
        long  sum_size = 0;

        mOutFailList = new ArrayList<protocolPkgInfo>();
        mOutSuccessList = new ArrayList<protocolPkgInfo>();

        for(int i = 0 ; i < mInOutAPKList.size() ; i++)
        {
            protocolPkgInfo apkinfo = mInOutAPKList.get(i);
            // A null size is left out of the total, unlike the other batches, which would throw on
            // it.
            if(apkinfo.pkgSize != null)
            {
                long pkg_size = Long.parseLong(apkinfo.pkgSize);
                total_size += pkg_size;
            }
        }

        for(int i = 0 ; i < mInOutAPKList.size() ; i++)
        {
            if(mIsActiveThread == false)
                return 8;

            protocolPkgInfo apkinfo = mInOutAPKList.get(i);

            if(apkinfo.pkgSize != null)
            {
                sum_size += Long.parseLong(apkinfo.pkgSize);

                Bundle prev_bundle = new Bundle();

                prev_bundle.putString("PKG_NAME" , apkinfo.app_name);
                prev_bundle.putInt("RESULT" , 5);
                prev_bundle.putInt("PKG_POS" , i);
                prev_bundle.putString("PKG_SIZE" , apkinfo.pkgSize);
                prev_bundle.putInt("PKG_TOTAL_NUM" , mInOutAPKList.size());
                prev_bundle.putLong("PKG_SUM_SIZE", sum_size);

                prev_bundle.putLong("PKG_TOTAL_SIZE", total_size);
                prev_bundle.putBoolean("IS_MULTI", mInputflag1);

                StationBroadCast.sendCmdInfoBroadcast(mContext, mCmd, prev_bundle);

                int ret = 0;

                lock.lock();
                try
                {
                    ret = StationProtocolControl.uninstallPkg(mContext, apkinfo.packageName);
                }finally
                {
                    lock.unlock();
                    // Logs after the lock is released, on both the normal and the exception path.
                    Log.d(TAG , "unlock in ######");
                }
                try
                {
                    // A fixed 2 s pause after each package, outside the lock, so n packages take
                    // at least 2n seconds.
                    Thread.sleep(2000);
                }catch(InterruptedException e){
                }

                if(StationError.isError(ret))
                {
                    mOutFailList.add(apkinfo);
                }
                else
                {
                    mOutSuccessList.add(apkinfo);
                }

                Bundle next_bundle = new Bundle();

                next_bundle.putString("PKG_NAME" , apkinfo.app_name);
                next_bundle.putInt("RESULT" , ret);
                next_bundle.putInt("PKG_POS" , i);
                next_bundle.putString("PKG_SIZE" , apkinfo.pkgSize);
                next_bundle.putInt("PKG_TOTAL_NUM" , mInOutAPKList.size());
                next_bundle.putLong("PKG_SUM_SIZE", sum_size);

                next_bundle.putLong("PKG_TOTAL_SIZE", total_size);
                next_bundle.putBoolean("IS_MULTI", mInputflag1);

                StationBroadCast.sendCmdInfoBroadcast(mContext, mCmd, next_bundle);
            }
        }

        // The final 700 ms wait applies only to a multi-select job that held exactly one item.
        if(mInputflag1 && mInOutAPKList.size() == 1)
        {
          try
          {
              Thread.sleep(700);
          }catch(InterruptedException ie){}
        }

        return nRtn;
    }

    /**
     * Replaces each entry with the server's record for that package, querying by version name when
     * one is known. Entries whose server result is negative go into mOutFailList. The list keeps
     * its size and order, and the method always returns 0.
     */
    private int getListPKGInfoFromServer()
    {
        mOutFailList = new ArrayList<protocolPkgInfo>();

        for(int i = 0 ; i < mInOutAPKList.size() ; i++)
        {
            ProtocolType apkinfo_server;

            protocolPkgInfo apkinfo = mInOutAPKList.get(i);

            if(apkinfo.versionName != null)
            {
                apkinfo_server = StationProtocolControl.getPkgInfoSvr(mContext, apkinfo.packageName, apkinfo.versionName);
            }
            else
            {
                apkinfo_server = StationProtocolControl.getPkgInfoSvr(mContext, apkinfo.packageName);
            }

            if(apkinfo_server.pkg != null)
            {
                // set() swaps the entry in place, so the loop index stays valid and later entries
                // are untouched.
                mInOutAPKList.set(i, apkinfo_server.pkg);

                // A negative result is added to mOutFailList in both branches, as the server
                // record when one came back and as the local entry otherwise.
                if(apkinfo_server.result < 0)
                {
                    mOutFailList.add(apkinfo_server.pkg);
                }
            }
            else
            {
                if(apkinfo_server.result < 0)
                {
                    mOutFailList.add(apkinfo);
                }
            }
        }
        return 0;
    }

    /**
     * Replaces mInOutAPKList with a single entry built from the firmware package name and the
     * locally read version code and name. The version name is saved to StationConfig only when it
     * is not null.
     */
    private int getSWLocalVer()
    {
        int ret = 0;

        protocolPkgInfo pkginfo = new protocolPkgInfo(StationEnv.getFirmwarePkgName(), StationProtocolControl.getFirmwareVersionCode(mContext) , StationProtocolControl.getFirmwareVersionName(mContext) , null,null);
        mInOutAPKList = new ArrayList<protocolPkgInfo>();

        if(pkginfo.versionName != null)
            StationConfig.SetFirmwareVerName(mContext, pkginfo.versionName);

        mInOutAPKList.add(pkginfo);

        return ret;
    }

    /**
     * Deletes the firmware database first and then all of its files, and always returns 0.
     */
    private int deleteSwDBandFile()
    {
        int ret = 0;
        StationFirmwareFS.delete_db(mContext);
        StationFirmwareFS.deleteAllFile(mContext);
        return ret;
    }

    /**
     * Builds the backup list from three scans in a fixed order: main backup files, older-format
     * backups, then external-SD backups. A cancel is checked before each group and returns 8 with
     * a partial list. Files that do not parse or open are skipped.
     */
    private int makeSDLIST()
    {
        int ret = 0;

        if(mIsActiveThread == false)
            return 8;

        // All three directory scans run before any parsing, so a cancel cannot interrupt them.
        Collection<File> found = APKFileControl.getListBackupFile();
        Collection<File> found_ex_sd = APKFileControl.getListBackupFileExSD(mContext);
        Collection<File> found_ver1 = APKFileControl.getListBackupFileVer1();

        mInOutAPKList = new ArrayList<protocolPkgInfo>();

        if(found != null)
        {
            for( File f : found)
            {
                // Parsing, opening and filling in size and date are the same for each of the three
                // groups; a file that parses but will not open is skipped.
                protocolPkgInfo pkginfo = StationProtocolControl.getPkgInfoFS(mContext, f.getAbsolutePath());
                if(pkginfo != null)
                {
                    pkginfo.sOurceDir = f.getAbsolutePath();
                    if(pkginfo.sOurceDir != null)
                    {
                        APKFileControl apkfile = new APKFileControl();
                        boolean open_flag = apkfile.open_apk(pkginfo.sOurceDir);
                        if(open_flag == false)
                        {
                            continue;
                        }
                        pkginfo.pkgSize = Long.toString(apkfile.get_size());
                        long date = apkfile.get_date();
                        pkginfo.pkgCreateDate = Long.toString(date);
                        apkfile.close_apk();
                    }
                    mInOutAPKList.add(pkginfo);
                }
            }
        }

        if(mIsActiveThread == false)
            return 8;

        if(found_ver1 != null)
        {
            for( File f : found_ver1)
            {
                protocolPkgInfo pkginfo = StationProtocolControl.getPkgInfoFS(mContext, f.getAbsolutePath());
                if(pkginfo != null)
                {
                    pkginfo.sOurceDir = f.getAbsolutePath();
                    if(pkginfo.sOurceDir != null)
                    {
                        APKFileControl apkfile = new APKFileControl();
                        boolean open_flag = apkfile.open_apk(pkginfo.sOurceDir);
                        if(open_flag == false)
                        {
                            continue;
                        }
                        pkginfo.pkgSize = Long.toString(apkfile.get_size());
                        long date = apkfile.get_date();
                        pkginfo.pkgCreateDate = Long.toString(date);
                        apkfile.close_apk();
                    }
                    mInOutAPKList.add(pkginfo);
                }
            }
        }

        if(mIsActiveThread == false)
            return 8;

        if(found_ex_sd != null)
        {
            for( File f : found_ex_sd)
            {
                protocolPkgInfo pkginfo = StationProtocolControl.getPkgInfoFS(mContext, f.getAbsolutePath());
                if(pkginfo != null)
                {
                    pkginfo.sOurceDir = f.getAbsolutePath();
                    if(pkginfo.sOurceDir != null)
                    {
                        APKFileControl apkfile = new APKFileControl();
                        boolean open_flag = apkfile.open_apk(pkginfo.sOurceDir);
                        if(open_flag == false)
                        {
                            continue;
                        }
                        pkginfo.pkgSize = Long.toString(apkfile.get_size());
                        long date = apkfile.get_date();
                        pkginfo.pkgCreateDate = Long.toString(date);
                        apkfile.close_apk();
                    }
                    mInOutAPKList.add(pkginfo);
                }
            }
        }

        // Sorting is skipped for zero or one entry, and the list is replaced by the object the
        // sort returns.
        if(mInOutAPKList.size() > 1)
        {
            sysPackManager sm = new sysPackManager(mContext);
            mInOutAPKList = (List) sm.sortByInputMethod(mInOutAPKList , 0);
        }

        return ret;
    }

    /**
     * Builds the same list as makeSDLIST but caches the sorted result in the XML file. It rebuilds
     * when bfilemakeneed is true or the cache cannot be read; otherwise it loads and re-sorts the
     * cache. The file is written only when the rebuilt list has more than one entry, so smaller
     * lists are rebuilt on every call.
     */
    private int makeSDLISTwithCache(boolean bfilemakeneed)
    {
        int ret = 0;
        boolean bmakefile = bfilemakeneed;

        if(mIsActiveThread == false)
            return 8;

        if(mlistutil == null)
            mlistutil = new stationlistUtil(mContext);

        // This read only decides whether a rebuild is needed; the cached-list branch reads the
        // file a second time.
        List<?> filter_list = mlistutil.getlistfromxml(this.FILE_FILTERED_SDDATA_PAKCAKGE_LIST_DATA);
        if(filter_list == null)
        {
            bmakefile = true;
        }

        if(bmakefile)
        {
            Collection<File> found = APKFileControl.getListBackupFile();
            Collection<File> found_ex_sd = APKFileControl.getListBackupFileExSD(mContext);
            Collection<File> found_ver1 = APKFileControl.getListBackupFileVer1();

            mInOutAPKList = new ArrayList<protocolPkgInfo>();

            if(found != null)
            {
                for( File f : found)
                {
                    protocolPkgInfo pkginfo = StationProtocolControl.getPkgInfoFS(mContext, f.getAbsolutePath());
                    if(pkginfo != null)
                    {
                        pkginfo.sOurceDir = f.getAbsolutePath();
                        if(pkginfo.sOurceDir != null)
                        {
                            APKFileControl apkfile = new APKFileControl();
                            boolean open_flag = apkfile.open_apk(pkginfo.sOurceDir);
                            if(open_flag == false)
                            {
                                continue;
                            }
                            pkginfo.pkgSize = Long.toString(apkfile.get_size());
                            long date = apkfile.get_date();
                            pkginfo.pkgCreateDate = Long.toString(date);
                            apkfile.close_apk();
                        }
                        mInOutAPKList.add(pkginfo);
                    }
                }
            }

            // A cancel here returns before any cache write, so the file keeps its old contents.
            if(mIsActiveThread == false)
                return 8;

            if(found_ver1 != null)
            {
                for( File f : found_ver1)
                {
                    protocolPkgInfo pkginfo = StationProtocolControl.getPkgInfoFS(mContext, f.getAbsolutePath());
                    if(pkginfo != null)
                    {
                        pkginfo.sOurceDir = f.getAbsolutePath();
                        if(pkginfo.sOurceDir != null)
                        {
                            APKFileControl apkfile = new APKFileControl();
                            boolean open_flag = apkfile.open_apk(pkginfo.sOurceDir);
                            if(open_flag == false)
                            {
                                continue;
                            }
                            pkginfo.pkgSize = Long.toString(apkfile.get_size());
                            long date = apkfile.get_date();
                            pkginfo.pkgCreateDate = Long.toString(date);
                            apkfile.close_apk();
                        }
                        mInOutAPKList.add(pkginfo);
                    }
                }
            }

            if(mIsActiveThread == false)
                return 8;

            if(found_ex_sd != null)
            {
                for( File f : found_ex_sd)
                {
                    protocolPkgInfo pkginfo = StationProtocolControl.getPkgInfoFS(mContext, f.getAbsolutePath());
                    if(pkginfo != null)
                    {
                        pkginfo.sOurceDir = f.getAbsolutePath();
                        if(pkginfo.sOurceDir != null)
                        {
                            APKFileControl apkfile = new APKFileControl();
                            boolean open_flag = apkfile.open_apk(pkginfo.sOurceDir);
                            if(open_flag == false)
                            {
                                continue;
                            }
                            pkginfo.pkgSize = Long.toString(apkfile.get_size());
                            long date = apkfile.get_date();
                            pkginfo.pkgCreateDate = Long.toString(date);
                            apkfile.close_apk();
                        }
                        mInOutAPKList.add(pkginfo);
                    }
                }
            }

            if(mInOutAPKList.size() > 1)
            {
                sysPackManager sm = new sysPackManager(mContext);
                mInOutAPKList = (List) sm.sortByInputMethod(mInOutAPKList , 0);
                // The cache is written after sorting, so a later load gets the sorted order before
                // its own re-sort.
                mlistutil.makelisttoxmlfile(mInOutAPKList , this.FILE_FILTERED_SDDATA_PAKCAKGE_LIST_DATA);
            }
        }
        else
        {
            sysPackManager sm = new sysPackManager(mContext);
            // The cache is read again here and sorted the same way as a fresh build.
            mInOutAPKList = (List) mlistutil.getlistfromxml(this.FILE_FILTERED_SDDATA_PAKCAKGE_LIST_DATA);
            mInOutAPKList = (List) sm.sortByInputMethod(mInOutAPKList , 0);
        }

        // Clearing the utility means the next call creates a new one.
        mlistutil = null;

        return ret;
    }

    /**
     * Backs up each package by name. Bundles with RESULT 4 are sent before and the real code after
     * each item. With two or more items a status-bar notification tracks completed bytes. A failed
     * item records its code in pkgdataInit, and -402 ends the batch at once.
     */
    private int BackupList()
    {
        int nRtn = 0;
        long backup_complete_size = 0;
        long  total_size = 0;
        long  sum_size = 0;

        boolean noti_flag = true;

        StationNotification mNotifier = null;

        mOutFailList = new ArrayList<protocolPkgInfo>();
        mOutSuccessList = new ArrayList<protocolPkgInfo>();

        // A single-item or empty job shows no notification, and the cancel path skips removing
        // one.
        if(mInOutAPKList.size() < 2)
            noti_flag = false;

        if(noti_flag)
        {
            mNotifier = new StationNotification(mContext);
            mNotifier.ClearItem();
        }

        for(int i = 0 ; i < mInOutAPKList.size() ; i++)
        {
            protocolPkgInfo apkinfo = mInOutAPKList.get(i);
            long pkg_size = Long.parseLong(apkinfo.pkgSize);
            total_size += pkg_size;
        }

        for(int i = 0 ; i < mInOutAPKList.size() ; i++)
        {
            if(mIsActiveThread == false)
            {
                if(noti_flag)
                {
                    StationUIControl.DelStateNotification(mContext, StationUIControl.STATE_NOTI_BACKUP_PROGRESS_ID);
                }

                return 8;
            }

            protocolPkgInfo apkinfo = mInOutAPKList.get(i);
            sum_size += Long.parseLong(apkinfo.pkgSize);

            Bundle prev_bundle = new Bundle();

            prev_bundle.putString("PKG_NAME" , apkinfo.app_name);
            prev_bundle.putInt("RESULT" , 4);
            prev_bundle.putInt("PKG_POS" , i);
            prev_bundle.putString("PKG_SIZE" , apkinfo.pkgSize);
            prev_bundle.putInt("PKG_TOTAL_NUM" , mInOutAPKList.size());
            prev_bundle.putLong("PKG_SUM_SIZE", sum_size);

            prev_bundle.putLong("PKG_TOTAL_SIZE", total_size);
            prev_bundle.putBoolean("IS_MULTI", mInputflag1);
            StationBroadCast.sendCmdInfoBroadcast(mContext, mCmd, prev_bundle);

            // Unlike install and uninstall, the backup call does not take the shared lock.
            int ret = StationProtocolControl.backupPkg(mContext, apkinfo.packageName);
            if(StationError.isError(ret))
            {
                apkinfo.pkgdataInit = ret;
                mOutFailList.add(apkinfo);
                // The break skips the after-item Bundle and the notification update for this item.
                // Later items land in neither list, though the notification is still removed after
                // the loop.
                if(-402 == ret)
                    break;
            }
            else
            {
                mOutSuccessList.add(apkinfo);
            }

            Bundle next_bundle = new Bundle();

            next_bundle.putString("PKG_NAME" , apkinfo.app_name);
            next_bundle.putInt("RESULT" , ret);
            next_bundle.putInt("PKG_POS" , i);
            next_bundle.putString("PKG_SIZE" , apkinfo.pkgSize);
            next_bundle.putInt("PKG_TOTAL_NUM" , mInOutAPKList.size());
            next_bundle.putLong("PKG_SUM_SIZE", sum_size);

            next_bundle.putLong("PKG_TOTAL_SIZE", total_size);
            next_bundle.putBoolean("IS_MULTI", mInputflag1);
            StationBroadCast.sendCmdInfoBroadcast(mContext, mCmd, next_bundle);

            if(mNotifier != null)
            {
               long pkg_size = Long.parseLong(apkinfo.pkgSize);
               // Counts completed bytes only, so the bar shows finished items and not the one
               // being worked on.
               backup_complete_size += pkg_size;
               mNotifier.ClearItem();
               // Progress and total are passed as int, so byte totals are only represented exactly
               // up to Integer.MAX_VALUE.
               mNotifier.AddItem(205 , "VEGA Station Backup ..." , "STATUS_PKG_BACKUP_PROGRESS","" , (int)backup_complete_size , (int)total_size);
               mNotifier.updateNotification();
            }
        }

        if(mlistutil != null)
        {
            mlistutil = null;
        }

        if(noti_flag)
            StationUIControl.DelStateNotification(mContext, StationUIControl.STATE_NOTI_BACKUP_PROGRESS_ID);

        // A multi-select job waits a fixed 1200 ms before returning.
        if(mInputflag1)
        {
          try
          {
              Thread.sleep(1200);
          }catch(InterruptedException ie){}
        }

        return nRtn;
    }

    /**
     * Works like BackupList but backs up to external SD through backupPkgExSD, with the same
     * notification, -402 stop and cancel handling.
     */
    private int BackupListExSD()
    {
        int nRtn = 0;
        long backup_complete_size = 0;
        long  total_size = 0;
        long  sum_size = 0;

        boolean noti_flag = true;

        StationNotification mNotifier = null;

        mOutFailList = new ArrayList<protocolPkgInfo>();
        mOutSuccessList = new ArrayList<protocolPkgInfo>();

        if(mInOutAPKList.size() < 2)
            noti_flag = false;

        if(noti_flag)
        {
            mNotifier = new StationNotification(mContext);
            mNotifier.ClearItem();
        }

        for(int i = 0 ; i < mInOutAPKList.size() ; i++)
        {
            protocolPkgInfo apkinfo = mInOutAPKList.get(i);
            long pkg_size = Long.parseLong(apkinfo.pkgSize);
            total_size += pkg_size;
        }

        for(int i = 0 ; i < mInOutAPKList.size() ; i++)
        {
            if(mIsActiveThread == false)
            {
                if(noti_flag)
                {
                    StationUIControl.DelStateNotification(mContext, StationUIControl.STATE_NOTI_BACKUP_PROGRESS_ID);
                }

                return 8;
            }

            protocolPkgInfo apkinfo = mInOutAPKList.get(i);
            sum_size += Long.parseLong(apkinfo.pkgSize);

            Bundle prev_bundle = new Bundle();

            prev_bundle.putString("PKG_NAME" , apkinfo.app_name);
            prev_bundle.putInt("RESULT" , 4);
            prev_bundle.putInt("PKG_POS" , i);
            prev_bundle.putString("PKG_SIZE" , apkinfo.pkgSize);
            prev_bundle.putInt("PKG_TOTAL_NUM" , mInOutAPKList.size());
            prev_bundle.putLong("PKG_SUM_SIZE", sum_size);

            prev_bundle.putLong("PKG_TOTAL_SIZE", total_size);
            prev_bundle.putBoolean("IS_MULTI", mInputflag1);
            StationBroadCast.sendCmdInfoBroadcast(mContext, mCmd, prev_bundle);

            // A -402 code again ends the whole batch after this item is placed in the fail list.
            int ret = StationProtocolControl.backupPkgExSD(mContext, apkinfo.packageName);
            if(StationError.isError(ret))
            {
                apkinfo.pkgdataInit = ret;
                mOutFailList.add(apkinfo);
                if(-402 == ret)
                    break;
            }
            else
            {
                mOutSuccessList.add(apkinfo);
            }

            Bundle next_bundle = new Bundle();

            next_bundle.putString("PKG_NAME" , apkinfo.app_name);
            next_bundle.putInt("RESULT" , ret);
            next_bundle.putInt("PKG_POS" , i);
            next_bundle.putString("PKG_SIZE" , apkinfo.pkgSize);
            next_bundle.putInt("PKG_TOTAL_NUM" , mInOutAPKList.size());
            next_bundle.putLong("PKG_SUM_SIZE", sum_size);

            next_bundle.putLong("PKG_TOTAL_SIZE", total_size);
            next_bundle.putBoolean("IS_MULTI", mInputflag1);
            StationBroadCast.sendCmdInfoBroadcast(mContext, mCmd, next_bundle);

            if(mNotifier != null)
            {
               long pkg_size = Long.parseLong(apkinfo.pkgSize);
               backup_complete_size += pkg_size;
               mNotifier.ClearItem();
               mNotifier.AddItem(205 , "VEGA Station Backup ..." , "STATUS_PKG_BACKUP_PROGRESS","" , (int)backup_complete_size , (int)total_size);
               mNotifier.updateNotification();
            }
        }

        if(noti_flag)
            StationUIControl.DelStateNotification(mContext, StationUIControl.STATE_NOTI_BACKUP_PROGRESS_ID);

        if(mlistutil != null)
        {
            mlistutil = null;
        }

        if(mInputflag1)
        {
          try
          {
              Thread.sleep(1200);
          }catch(InterruptedException ie){}
        }

        return nRtn;
    }

    /**
     * Appends apkinfo to the end of the given list, changing that list, or creates a one-item list
     * when the argument is null, and returns the list used.
     */
    private List<protocolPkgInfo> updateListAfterBackUp(List<protocolPkgInfo> orglist , protocolPkgInfo apkinfo)
    {
        List<protocolPkgInfo> retlist;

        if(orglist != null)
        {
            int pos = orglist.size();
            orglist.add(pos, apkinfo);
            retlist = orglist;
        }
        else
        {
            retlist = new ArrayList<protocolPkgInfo>();
            retlist.add(apkinfo);
        }

        return retlist;
    }

    /**
     * Removes the first entry whose source path equals deleteitem ignoring case, and returns the
     * same list object or null for a null input. Every non-null entry must have a non-null
     * sOurceDir, since equalsIgnoreCase is called on it.
     */
    private List<protocolPkgInfo> updateListAfterDelete(List<protocolPkgInfo> orglist , String deleteitem)
    {
        int itempos = -1;
        int listisze = 0;
        List<protocolPkgInfo> retlist = null;

        if(orglist != null)
        {
            retlist = orglist;
            listisze = orglist.size();
            for(int i = 0 ; i < listisze ; i++)
            {
                protocolPkgInfo pitem = orglist.get(i);
                if(pitem != null)
                    if(pitem.sOurceDir.equalsIgnoreCase(deleteitem))
                    {
                        itempos = i;
                        break;
                    }
            }

            if(itempos > -1 && listisze > 0)
                orglist.remove(itempos);
        }

        return retlist;
    }
    /**
     * Deletes each backup file by its source path, sending Bundles with RESULT 6 before and the
     * real code after. Results go into the success and fail lists, and a cancel returns 8 partway
     * through.
     */
    private int DeleteBackupList()
    {
        int nRtn = 0;
        long  total_size = 0;
        long  sum_size = 0;

        mOutFailList = new ArrayList<protocolPkgInfo>();
        mOutSuccessList = new ArrayList<protocolPkgInfo>();

        for(int i = 0 ; i < mInOutAPKList.size() ; i++)
        {
            protocolPkgInfo apkinfo = mInOutAPKList.get(i);
            long pkg_size = Long.parseLong(apkinfo.pkgSize);
            total_size += pkg_size;
        }

        for(int i = 0 ; i < mInOutAPKList.size() ; i++)
        {
            if(mIsActiveThread == false)
                return 8;

            protocolPkgInfo apkinfo = mInOutAPKList.get(i);
            sum_size += Long.parseLong(apkinfo.pkgSize);

            Bundle prev_bundle = new Bundle();

            prev_bundle.putString("PKG_NAME" , apkinfo.app_name);
            prev_bundle.putString("FILE_NAME" , apkinfo.sOurceDir);
            prev_bundle.putInt("RESULT" , 6);
            prev_bundle.putInt("PKG_POS" , i);
            prev_bundle.putString("PKG_SIZE" , apkinfo.pkgSize);
            prev_bundle.putInt("PKG_TOTAL_NUM" , mInOutAPKList.size());
            prev_bundle.putLong("PKG_SUM_SIZE", sum_size);

            prev_bundle.putLong("PKG_TOTAL_SIZE", total_size);
            prev_bundle.putBoolean("IS_MULTI", mInputflag1);
            StationBroadCast.sendCmdInfoBroadcast(mContext, mCmd, prev_bundle);

            // Deletion is by file path and runs outside the shared lock.
            int ret = StationProtocolControl.deleteBackupPkg(mContext, apkinfo.sOurceDir);
            if(StationError.isError(ret))
            {
                mOutFailList.add(apkinfo);
            }
            else
            {
                mOutSuccessList.add(apkinfo);
            }

            Bundle next_bundle = new Bundle();

            next_bundle.putString("PKG_NAME" , apkinfo.app_name);
            next_bundle.putString("FILE_NAME" , apkinfo.sOurceDir);
            next_bundle.putInt("RESULT" , ret);
            next_bundle.putInt("PKG_POS" , i);
            next_bundle.putString("PKG_SIZE" , apkinfo.pkgSize);
            next_bundle.putInt("PKG_TOTAL_NUM" , mInOutAPKList.size());
            next_bundle.putLong("PKG_SUM_SIZE", sum_size);

            next_bundle.putLong("PKG_TOTAL_SIZE", total_size);
            next_bundle.putBoolean("IS_MULTI", mInputflag1);
            StationBroadCast.sendCmdInfoBroadcast(mContext, mCmd, next_bundle);
        }
        if(mlistutil != null)
        {
            mlistutil = null;
        }
        // Same fixed 1200 ms wait as the other multi-select batches.
        if(mInputflag1)
        {
          try
          {
              Thread.sleep(1200);
          }catch(InterruptedException ie){}
        }

        return nRtn;
    }
}
