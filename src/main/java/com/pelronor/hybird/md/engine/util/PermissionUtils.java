package com.pelronor.hybird.md.engine.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Runtime permission requests. One request is pending at a time: the activity forwards its
 * onRequestPermissionsResult here and the listener of the last request gets the outcome.
 */
public class PermissionUtils {

    public interface OnPermissionListener {
        void onPermissionGranted();

        void onPermissionDenied(String[] deniedPermissions);
    }

    /**
     * Static, so only one request can be pending. A newer request replaces the older listener, and
     * the older one never hears back.
     */
    private static OnPermissionListener mOnPermissionListener;
    private static int mRequestCode;
    /**
     * The permissions actually asked for. They are reported as denied when the request comes back
     * empty.
     */
    private static String[] mAsked;

    public static void requestPermissions(Context context, int requestCode, String[] permissions,
                                          OnPermissionListener listener) {
        requestPermissions(context, requestCode, permissions, listener, null);
    }

    /**
     * Asks for the permissions not yet granted, through the fragment when one is given, else
     * through the activity that context is. When all are granted already, the listener hears so
     * at once.
     */
    public static void requestPermissions(Context context, int requestCode, String[] permissions,
                                          OnPermissionListener listener, Fragment fragment) {
        // Null results mean the current grant state is checked through the context.
        String[] denied = getDenied(context, permissions, null);
        if (denied.length == 0) {
            // Called before returning, with no pending state stored.
            listener.onPermissionGranted();
            return;
        }
        mOnPermissionListener = listener;
        mRequestCode = requestCode;
        mAsked = denied;
        if (fragment != null) {
            // The fragment's result callback must forward to onRequestPermissionsResult for the
            // listener to hear.
            fragment.requestPermissions(denied, requestCode);
        } else {
            // Without a fragment, context must be an Activity, or the cast throws.
            ActivityCompat.requestPermissions((Activity) context, denied, requestCode);
        }
    }

    public static void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions,
                                                  int[] grantResults) {
        // A result for another request code is ignored, and the pending listener stays waiting.
        if (mOnPermissionListener == null || requestCode != mRequestCode) {
            return;
        }
        OnPermissionListener listener = mOnPermissionListener;
        // Cleared before the listener runs, so a listener that starts a new request keeps that
        // request. A repeated result is ignored.
        mOnPermissionListener = null;
        // An interrupted request comes back empty: what was asked stays denied.
        String[] denied = grantResults.length == 0 ? mAsked : getDenied(activity, permissions, grantResults);
        if (denied.length == 0) {
            listener.onPermissionGranted();
        } else {
            listener.onPermissionDenied(denied);
        }
    }

    /**
     * Replaces the pending listener. Null drops delivery of the pending result.
     */
    public static void setmOnPermissionListener(OnPermissionListener listener) {
        mOnPermissionListener = listener;
    }

    /** The permissions not granted, by the given results or, when they are null, by the context. */
    private static String[] getDenied(Context context, String[] permissions, int[] grantResults) {
        List<String> denied = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            // grantResults must be at least as long as permissions, index for index.
            int result = grantResults != null ? grantResults[i]
                    : ContextCompat.checkSelfPermission(context, permissions[i]);
            if (result != PackageManager.PERMISSION_GRANTED) {
                denied.add(permissions[i]);
            }
        }
        return denied.toArray(new String[0]);
    }
}
