/*
 * Reads device, screen, app and network facts from the Android framework for pages. Screen and
 * system bar sizes go through getSystemDimen and then getRelativeWH, so each comes back in
 * density-independent units rather than pixels. Version, package name and icon come from the
 * package manager or application info. The connection type turns the active network's type and
 * subtype into a short label.
 */
package com.pelronor.hybird.md.engine.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.pelronor.hybird.md.engine.context.MDApplication;

import java.util.UUID;

/**
 * Device and app facts handed to pages. Sizes are relative (density-independent) values, the
 * unit pages lay out in.
 */
public class MDNativeUtils {

    public static int getNavBarHeight(Activity activity) {
        return getSystemDimen(activity, "navigation_bar_height");
    }

    public static int getStatusBarHeight(Context context) {
        return getSystemDimen(context, "status_bar_height");
    }

    private static int getSystemDimen(Context context, String name) {
        // getIdentifier gives 0 when the platform has no dimen of that name; 0 is then returned
        // instead of reading a resource that does not exist.
        int id = context.getResources().getIdentifier(name, "dimen", "android");
        return id > 0 ? getRelativeWH(context.getResources().getDimensionPixelSize(id), context) : 0;
    }

    /** Pixels to relative units. */
    public static int getRelativeWH(int px, Context context) {
        // Float division then rounding: 63 px at density 2.625 gives exactly 24, and 100 px at
        // density 3.0 gives 33.33, which rounds to 33.
        return Math.round(px / context.getResources().getDisplayMetrics().density);
    }

    public static int getScreenWidth(Context context) {
        // Full display width in pixels, so 1080 px at density 3.0 gives 360.
        return getRelativeWH(context.getResources().getDisplayMetrics().widthPixels, context);
    }

    public static int getScreenHeight(Context context) {
        return getRelativeWH(context.getResources().getDisplayMetrics().heightPixels, context);
    }

    /** The app's version name, null when it cannot be read. */
    public static String getAppVersionName(Context context) {
        try {
            // Flags 0 asks for no extra package data; the lookup only fails when the package name
            // is unknown.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    public static String getAppName(Context context) {
        return MDApplication.getAppName(context);
    }

    public static int getAppIconId(Context context) {
        return context.getApplicationInfo().icon;
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getMoblileType() {
        return Build.MODEL;
    }

    /** The SIM operator's name. */
    public static String getOperator(Context context) {
        return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSimOperatorName();
    }

    /** "none" when offline, else "wifi", "ethernet", "2g", "3g", "4g", "5g" or "unknown". */
    public static String getConnectionType(Context context) {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
        // No active network, or one that is not yet connected, counts as offline.
        if (info == null || !info.isConnected()) {
            return "none";
        } else if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return "wifi";
        } else if (info.getType() == ConnectivityManager.TYPE_ETHERNET) {
            return "ethernet";
        } else if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return "unknown";
        }
        // Only mobile networks get this far; the subtype names the radio technology in use.
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return "2g";
            case TelephonyManager.NETWORK_TYPE_LTE:
            case TelephonyManager.NETWORK_TYPE_IWLAN:
                return "4g";
            case TelephonyManager.NETWORK_TYPE_NR:
                return "5g";
            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                return "unknown";
            // Every mobile subtype not listed above, such as UMTS or HSPA, is reported as 3g.
            default:
                return "3g";
        }
    }

    /** A stable id for this device (from ANDROID_ID), as the device whitelist lists it. */
    public static String getUUIDString(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // The ID is hashed into a name-based (MD5, version 3) UUID, so the same ANDROID_ID always
        // gives the same string; a null ID is hashed as the text "null".
        return UUID.nameUUIDFromBytes(String.valueOf(androidId).getBytes()).toString();
    }
}
