/*
 * Classifies the device's carrier as one of the IS_* codes, using three sources. Two of them are
 * the SIM operator code and the network operator code, which are MCC+MNC strings matched against
 * OPERATOR_*. The third is the last letters of Build.MODEL, together with the firmware version
 * name. getCarrierInfo reconciles these sources and stores its answer in
 * StationFeature.mCarrierInfo. Each iscarrier* check calls it again, so every check queries
 * TelephonyManager anew and overwrites that shared field.
 */
package com.almero.app.apkmanager.util;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.almero.app.apkmanager.StationFeature;
import com.almero.app.apkmanager.StationProtocolControl;

public class sCarrierInfo {
    protected static final String TAG = "sCarrierInfo";

    public static final String IS_SKT = "SKT-KOR";
    public static final String IS_KT = "KT-KOR";
    public static final String IS_LGT = "LGT-KOR";
    public static final String IS_CJ = "CJ-KOR";
    public static final String IS_APT_TW = "APT-TW";
    public static final String IS_CARIER_IS_UNKNOW = "UN-UN";

    public static final String SIM_OPERATOR_SKT = "SKTelecom";
    public static final String SIM_OPERATOR_KT = "KT-KOR";
    public static final String SIM_OPERATOR_LGT = "LG U+";

    public static final String SKT_LAST_CHARCTER = "s";
    public static final String KT_LAST_CHARCTER = "k";
    public static final String SKT_LAST_2CHARACTER = "sp";
    public static final String LGT_LAST_CHARCTER = "l";
    public static final String CJ_LACT_CHARACTER = "c";
    public static final String CARRIER_TW_MARUKO = "KBTW";
    public static final String CARRIER_TW_NO6 = "KCTW";

    public static final String OPERATOR_SKT = "45005";
    public static final String OPERATOR_SKT_MVNO = "45011";
    public static final String OPERATOR_KT = "45008";
    public static final String OPERATOR_LGT = "45006";
    public static final String SIM_OPERATOTR_CODE_KT = "45008";

    /**
     * Of these four codes, only IS_CARRIER_AND_MODEL_MATCH is returned by any method here.
     */
    public final int IS_SIM_AND_MODEL_MATCH = 1;
    public final int IS_SIM_AND_MODEL_DIS_MATCH = 2;
    public final int IS_SIM_AND_CARRIER_MATCH = 3;
    public final int IS_CARRIER_AND_MODEL_MATCH = 4;

    /**
     * Keeps the last name read, so when mTelManger is null the getter returns the earlier value,
     * or null.
     */
    private String soperatorname;

    private String ssimoperatorcode;

    private String scarriername;

    private TelephonyManager mTelManger = null;

    Context mContext;

    public sCarrierInfo(Context context) {
        mContext = context;
        mTelManger = (TelephonyManager) mContext
                .getSystemService(Context.TELEPHONY_SERVICE);
    }

    public String getSimOPeraortName() {
        if (mTelManger != null) {
            soperatorname = mTelManger.getSimOperatorName();
        }
        return soperatorname;
    }

    /**
     * Cases: SIM and network both known and equal return that code. A known SIM with no network,
     * or no SIM at all, returns the model-based answer. Two known but different codes, such as SIM
     * "45005" (SKT-KOR) with network "45008" (KT-KOR), return UN-UN.
     */
    public String getCarrierInfo() {
        String carrier1 = getCarrierInfoWithUSIM();
        String carrier2 = getCarrierInfoWithNetworkOperator();

        if (carrier1 != null && carrier2 != null) {
            if (carrier1.equalsIgnoreCase(carrier2)) {
                StationFeature.mCarrierInfo = carrier2;
                return carrier2;
            }
        } else if (carrier1 != null && carrier2 == null) {
            carrier2 = getCarrierInfoWithModelName();
            StationFeature.mCarrierInfo = carrier2;
            return carrier2;
        }

        // Reached when the SIM code is null, or when both codes are present but differ.
        if (carrier1 == null) {
            carrier1 = getCarrierInfoWithModelName();
            StationFeature.mCarrierInfo = carrier1;
        } else {
            carrier1 = IS_CARIER_IS_UNKNOW;
            StationFeature.mCarrierInfo = carrier1;
        }

        return (carrier1);
    }

    public String getCarrierInfoOnlyModelName() {
        String carrier2 = getCarrierInfoWithModelName();
        StationFeature.mCarrierInfo = carrier2;

        return carrier2;
    }

    /**
     * A firmware version containing KBTW or KCTW returns APT-TW before any model letter is
     * checked. An empty Build.MODEL makes substring(-1) throw.
     */
    public String getCarrierInfoWithModelName() {
        String smodel = Build.MODEL; // Get Model name
        int smodelLen = 0;
        String endStr = null;

        smodelLen = smodel.length();
        endStr = smodel.substring(smodelLen - 1);
        String Carrier_Version = StationProtocolControl.getFirmwareVersionName(mContext);

        if (Carrier_Version != null && Carrier_Version.contains(CARRIER_TW_MARUKO)) {
            return IS_APT_TW;
        } else if (Carrier_Version != null && Carrier_Version.contains(CARRIER_TW_NO6)) {
            return IS_APT_TW;
        }

        // Matching ignores case, so a model ending in "S" gives SKT-KOR. The "sp" ending is tested
        // only after s, k, l and c have failed, so a model ending "SP" also gives SKT-KOR.
        if (endStr.equalsIgnoreCase(SKT_LAST_CHARCTER))
            return IS_SKT;
        else if (endStr.equalsIgnoreCase(KT_LAST_CHARCTER))
            return IS_KT;
        else if (endStr.equalsIgnoreCase(LGT_LAST_CHARCTER))
            return IS_LGT;
        else if (endStr.equalsIgnoreCase(CJ_LACT_CHARACTER))
            return IS_CJ;
        else if (endStr.equalsIgnoreCase("p")
                && smodel.substring(smodelLen - 2).equalsIgnoreCase(SKT_LAST_2CHARACTER))
            return IS_SKT;
        else
            return IS_CARIER_IS_UNKNOW;
    }

    /**
     * Returns null for an absent, empty or "00000" network operator, which getCarrierInfo treats
     * as no network data. Codes other than the three listed, including OPERATOR_SKT_MVNO, give
     * UN-UN.
     */
    public String getCarrierInfoWithNetworkOperator() {
        String smcc_mccData = null;
        TelephonyManager tm = (TelephonyManager) mContext
                .getSystemService(Context.TELEPHONY_SERVICE);
        smcc_mccData = tm.getNetworkOperator();

        if (smcc_mccData == null || "".equals(smcc_mccData)
                || "00000".equals(smcc_mccData)) {
            smcc_mccData = null;
        } else if (smcc_mccData != null && !"".equals(smcc_mccData)) {
            if (smcc_mccData.equals(OPERATOR_SKT)) {
                return IS_SKT;
            } else if (smcc_mccData.equals(OPERATOR_KT)) {
                return IS_KT;
            } else if (smcc_mccData.equals(OPERATOR_LGT)) {
                return IS_LGT;
            } else {
                return IS_CARIER_IS_UNKNOW;
            }
        }

        return smcc_mccData;
    }

    /**
     * Same mapping as the network lookup, except that "00000" is not treated as absent here and
     * maps to UN-UN.
     */
    public String getCarrierInfoWithUSIM() {
        String smcc_mccData = null;

        TelephonyManager tm = (TelephonyManager) mContext
                .getSystemService(Context.TELEPHONY_SERVICE);
        smcc_mccData = tm.getSimOperator();

        if (smcc_mccData == null || "".equals(smcc_mccData)) {
            smcc_mccData = null;
        } else if (smcc_mccData != null && !"".equals(smcc_mccData)) {
            if (smcc_mccData.equals(OPERATOR_SKT)) {
                return IS_SKT;
            } else if (smcc_mccData.equals(OPERATOR_KT)) {
                return IS_KT;
            } else if (smcc_mccData.equals(OPERATOR_LGT)) {
                return IS_LGT;
            } else {
                return IS_CARIER_IS_UNKNOW;
            }
        }

        return smcc_mccData;
    }

    /**
     * Each call runs the full getCarrierInfo resolution again rather than reading
     * StationFeature.mCarrierInfo.
     */
    public boolean iscarrierSKT() {
        String carrier = getCarrierInfo();

        if (carrier.equalsIgnoreCase(IS_SKT))
            return true;
        else
            return false;
    }

    public boolean iscarrierCJ() {
        String carrier = getCarrierInfo();

        if (carrier.equalsIgnoreCase(IS_CJ))
            return true;
        else
            return false;
    }
    public boolean iscarrierKT() {
        String carrier = getCarrierInfo();

        if (carrier.equalsIgnoreCase(IS_KT))
            return true;
        else
            return false;
    }

    public boolean iscarrierLGT() {
        String carrier = getCarrierInfo();

        if (carrier.equalsIgnoreCase(IS_LGT))
            return true;
        else
            return false;
    }

    /**
     * Can run getCarrierInfo up to three times. It returns 4 only when the model's last letter
     * agrees with SKT, KT or LGT, and -1 otherwise. That includes CJ, APT-TW, and an SKT model
     * ending "sp", whose last letter "p" is not "s".
     */
    public int isCarrierandModelareSame() {
        boolean returnVal = false;
        String smodel = Build.MODEL; // Get Model name
        int smodelLen = 0;

        smodelLen = smodel.length();

        if (iscarrierSKT()) {
            returnVal = smodel.substring(smodelLen - 1).equalsIgnoreCase(
                    SKT_LAST_CHARCTER);
        } else if (iscarrierKT()) {
            returnVal = smodel.substring(smodelLen - 1).equalsIgnoreCase(
                    KT_LAST_CHARCTER);
        } else if (iscarrierLGT()) {
            returnVal = smodel.substring(smodelLen - 1).equalsIgnoreCase(
                    LGT_LAST_CHARCTER);
        }

        if (returnVal)
            return IS_CARRIER_AND_MODEL_MATCH;
        else
            return -1;
    }

    /**
     * Tries getLine1Number up to three times back to back, with no wait, and returns null if every
     * attempt returned null.
     */
    public String getTelePhoneNum() {
        TelephonyManager TelManger = (TelephonyManager) mContext
                .getSystemService(Context.TELEPHONY_SERVICE);

        TelManger.getSimState();
        String retNum;
        int getCount = 0;

        do {
            retNum = TelManger.getLine1Number();

            if (retNum != null)
                break;

            getCount++;
        } while (getCount < 3);

        if (retNum != null)
            return retNum;
        else
            return null;
    }
}
