package com.pelronor.hybird.md.engine.util;

import android.content.Context;
import android.content.pm.PackageManager;

import java.security.MessageDigest;

public class AppInfoUtil {

    /**
     * MD5 of the app's signing certificate as 32 lower-case hex digits (the form config.json's
     * signInfo holds), or null when it cannot be read.
     */
    public static String getSignMD5(Context context) {
        try {
            // Only the first certificate is hashed, so an app with several signers is judged by
            // that one.
            byte[] cert = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_SIGNATURES).signatures[0].toByteArray();
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(cert)) {
                // %02x keeps leading zeros: two digits per byte, 32 for the 16-byte digest.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            MDModlueUtil.log("getSignMD5: " + e);
            return null;
        }
    }
}
