package com.pelronor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * Reads the SIM's subscriber id (IMSI); init needs READ_PHONE_STATE.
 */
public class DeviceInfoUtil {
    private static String imsi;

    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static void init(Context context) {
        // Without READ_PHONE_STATE, getSubscriberId throws SecurityException and imsi becomes
        // null. Until init runs, getImsi returns null.
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            imsi = tm.getSubscriberId();
        } catch (SecurityException e) {
            // Android 10 and later keep the IMSI from ordinary apps.
            imsi = null;
        }
    }

    /** The IMSI read by the last init, null when there is none. */
    public static String getImsi() {
        return imsi;
    }
}
