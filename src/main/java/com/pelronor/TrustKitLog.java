/*
 * Sends info messages to the Android log under the tag "TrustKit"; debug drops its message.
 */
package com.pelronor;

import android.util.Log;

public final class TrustKitLog {
    public TrustKitLog() {
    }

    public static void info(String message) {
        Log.i("TrustKit", message);
    }

    public static void debug(String message) {
    }
}
