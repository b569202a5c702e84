package com.pelronor;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;

import com.pelronor.hybird.md.engine.context.MDApplication;

/**
 * Verifies that the app runs in its own process and not inside a host app (a virtual container).
 */
public class HostVerifier {
    private static final HostVerifier INSTANCE = new HostVerifier();

    public static HostVerifier getInstance() {
        return INSTANCE;
    }

    /**
     * Returns true when the current process does not belong to caller (a package name); the
     * process name then goes to the callback.
     */
    public boolean verify(String caller, HostVerifyCallback callback) {
        // Stays null when no running process has this pid. The check then reports a foreign host
        // with a null name.
        String process = null;
        ActivityManager manager = (ActivityManager) MDApplication.getContext().getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo info : manager.getRunningAppProcesses()) {
            if (info.pid == Process.myPid()) {
                process = info.processName;
            }
        }
        // Matches the app's own process or one of its ":" processes. For example, caller "com.a"
        // passes "com.a" and "com.a:push" but not "com.ab".
        if (process != null && (process.equals(caller) || process.startsWith(caller + ":"))) {
            return false;
        }
        if (callback != null) {
            callback.onHostInfo(process);
        }
        // Dispatched even when callback is null.
        CallbackDispatcher.dispatch("host: " + process);
        return true;
    }
}
