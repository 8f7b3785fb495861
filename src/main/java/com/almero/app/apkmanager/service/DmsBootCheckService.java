/*
 * Checks once per process whether the SIM has changed since the DMS account was saved, and if so
 * puts the device on hold. The check proceeds only when the shutdown property is not "1", the hold
 * value has the active bit 2 and the set bit 1 is still clear. It compares the saved line number,
 * in either of two forms, or the saved SIM serial against the current SIM. On a mismatch it sets
 * bit 1, stores a reason message and broadcasts enable_hold. Any exception is only logged, and the
 * lock is always released.
 */
package com.almero.app.apkmanager.service;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.almero.app.apkmanager.R;
import com.almero.app.apkmanager.StationProtocolControl;
import com.almero.app.apkmanager.dms.StationDMSUtil;

import java.lang.reflect.Method;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

//BOOT_COMPLETED시 check
//SIM값 변경 확인 후 hold-on;
public class DmsBootCheckService extends WakefulIntentService {

    private Context mContext;

    protected final static String TAG = "DMSCommandService";

    private static final Lock lock = new ReentrantLock();
    /**
     * Static and set before any check, so even a run that returns early or throws is not repeated
     * until the process restarts.
     */
    private static boolean isChecked = false;

    protected static void log(String msg) {
    }

    public DmsBootCheckService() {
        super("DMSCommandService");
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
            log("DmsBootCheckService start ******************************");
            if (isChecked) {
                return;
            }
            isChecked = true;

            String ss = intent.getStringExtra("ss");

            //Service off 된 단말엔 실행되면 안되므로 실행 중지
            String vega_shutdown = StationProtocolControl.factoryProp_proc(mContext, "FACTORY_PROPERTY:GET vega.station.shutdown");
            if (vega_shutdown != null && vega_shutdown.equals("1")) {
                log("dms shutdown set return ******************************");
                return;
            }

            //hold값 확인
            int hold = Integer.parseInt(StationProtocolControl.pam_proc(getApplicationContext(), "DMS_GET_HOLD:SKY"));
            log("Hold info : " + hold);

            // For example, hold 2 continues, hold 3 returns because the hold is already set, and
            // holds 0 or 1 return because the active bit is missing.
            if ((hold & 2) != 2) {
                return;
            }

            if ((hold & 1) == 1) {
                return;
            }

            //SIM 정보 확인
            String simInfo = StationProtocolControl.pam_proc(getApplicationContext(), "DMS_GET_ACCOUNT:SKY");
            if (simInfo == null || simInfo.length() == 0) {
                return;
            }
            // For example, "a;;b;;0101234;;S1" gives saved number "0101234" and serial "S1";
            // without a fourth field the serial stays "".
            String[] accountInfo = simInfo.split(";;");
            if (accountInfo.length < 3) {
                return;
            }

            String saveTelnum = accountInfo[2];
            String saveSimSerial = "";
            if (accountInfo.length > 3) {
                saveSimSerial = accountInfo[3];
            }

            // getLine1Number can return null, and in that case the SIM serial is compared instead.
            String telnum = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getLine1Number();
            String simSerial = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getSimSerialNumber();
            log("telnum info : " + telnum + ", " + saveTelnum + ", " + simSerial + ", " + saveSimSerial);

            if (telnum != null) {
                //SIM 값 변경 안되었으면 정상 리턴
                if (saveTelnum.equals(telnum)) {
                    return;
                }

                // Also accepts the +82 form of the saved number: "0101234" becomes "+82101234".
                if (("+82" + saveTelnum.substring(1)).equals(telnum)) {
                    return;
                }
            } else {
                if (saveSimSerial.equals(simSerial)) {
                    return;
                }
            }

            //hold를 설정하고 사유정보 전달
            int setHold = (hold | 1);
            StationProtocolControl.pam_proc(getApplicationContext(), "DMS_SET_HOLD:" + setHold);

            String holdinfo;
            TelephonyManager tManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

            log("ss : " + ss + ", sim state : " + tManager.getSimState());
            // The SIM counts as absent if the caller passed "ABSENT" or telephony reports
            // SIM_STATE_ABSENT.
            if ((ss != null && ss.equals("ABSENT")) || (TelephonyManager.SIM_STATE_ABSENT == tManager.getSimState())) {
                int uim_status = 0xFF;
                try {
                    Class<?> cs = Class.forName("com.almero.test.Sky_ctrl_drv");
                    Object obj = cs.newInstance();
                    Method m;
                    Class<?>[] args = new Class[] {};
                    m = cs.getDeclaredMethod("Sky_Ctrl_GetUimStatus", args);
                    uim_status = (Integer) m.invoke(obj, (Object[]) null);
                } catch (Exception e) {
                    log("maybe not support : " + e);
                }

                // The listed statuses, and the 0xFF default kept when the reflective call fails,
                // pick the no-USIM message. Any other status returns without storing a reason or
                // broadcasting.
                if (uim_status == 0xFF || uim_status == 0 || uim_status == 0x1D || uim_status == 0x07) {
                    holdinfo = getString(R.string.str_certus_no_usim);
                } else {
                    log("Hardware detected USIM uim_status : " + uim_status);
                    return;
                }
            } else {
                holdinfo = getString(R.string.str_certus_change_usim);
            }

            // The reason is stored before the broadcast is sent.
            StationProtocolControl.pam_proc(getApplicationContext(), "DMS_SET_HOLD_INFO:" + holdinfo);

            Intent newIntent = new Intent("com.almero.app.pps.dms.enable_hold");
            getApplicationContext().sendBroadcast(newIntent);

            log(StationDMSUtil.getDMSValues(getApplicationContext()));

        } catch (Exception e) {
            log("maybe not support");
        } finally {
            lock.unlock();
        }
    }

    /**
     * The caller's "ss" value is carried in the intent and read as the SIM-absent hint.
     */
    public static void start(Context context, final String ss) {
        log("start() start");
        Intent intent = new Intent(context, DmsBootCheckService.class);
        intent.putExtra("ss", ss);
        acquireStaticLock(context);
        context.startService(intent);
        log("start() end");
    }

}
