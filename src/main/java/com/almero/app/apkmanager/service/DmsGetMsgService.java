/*
 * Fetches DMS messages from the server for a given command and then starts DMS command processing
 * whenever DMSTask has queued entries. Runs are serialised by a static lock. With no command, a
 * run only starts processing for any entries already queued.
 */
package com.almero.app.apkmanager.service;

import android.content.Context;
import android.content.Intent;

import com.almero.app.apkmanager.StationConfig;
import com.almero.app.apkmanager.dms.DMSTask;
import com.almero.app.apkmanager.dms.StationDMSUtil;
import com.almero.app.apkmanager.protocol.protocolException;
import com.almero.app.apkmanager.protocol.protocolServiceManger;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class DmsGetMsgService extends WakefulIntentService {
    private Context mContext;

    protected static final String TAG = "DmsGetMsgService";

    /**
     * Static, so fetches from separate starts never overlap.
     */
    private static final Lock lock = new ReentrantLock();

    protected void log(String msg) {
    }

    public DmsGetMsgService() {
        super("SetHoldService");
    }

    @Override
    public void onCreate() {
        log("onCreate()");
        super.onCreate();
        mContext = this;
    }

    @Override
    public void onDestroy() {
        log("onDestroy()");
        super.onDestroy();
    }

    @Override
    void doWakefulWork(Intent intent) {
        lock.lock();

        try {
            String cmd = intent.getStringExtra("server-cmd");
            StationDMSUtil.trackerLog("Get DMS data Start!!!!");

            // The stored network setting is passed to the protocol manager that performs the
            // request.
            int net_use = StationConfig.GetNetUse(mContext);

            if (cmd != null) {
                try {
                    protocolServiceManger protocol = new protocolServiceManger(mContext, net_use,
                            "http://server.example/apkmanager/Process/dms/dms_40_server.php", false);

                    // Each listed exception is printed and swallowed, so a failed fetch does not
                    // stop queued work from starting.
                    protocol.getDmsMsg(cmd, null);

                } catch (SocketTimeoutException e) {
                    e.printStackTrace();
                } catch (protocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (ParserConfigurationException e) {
                    e.printStackTrace();
                } catch (SAXException e) {
                    e.printStackTrace();
                } finally {
                    // Runs even when the fetch throws, so tasks already in DMSTask are still
                    // started.
                    if (DMSTask.getInstance().size() > 0) {
                        DMSTask.getInstance().startDMSService(mContext);
                    }
                }
            } else if (DMSTask.getInstance().size() > 0) {
                DMSTask.getInstance().startDMSService(mContext);
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * With a command, the service fetches messages first and then starts queued tasks.
     */
    public static void startDmsGetMsgService(Context context, String cmd) {
        Intent intentService = new Intent(context, DmsGetMsgService.class);
        intentService.putExtra("server-cmd", cmd);
        acquireStaticLock(context);
        context.startService(intentService);
    }
    
    /**
     * Without a command, the service only starts tasks already queued in DMSTask.
     */
    public static void startDmsGetMsgService(Context context) {
        Intent intentService = new Intent(context, DmsGetMsgService.class);
        acquireStaticLock(context);
        context.startService(intentService);
    }
}
