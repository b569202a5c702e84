package com.pelronor;

/**
 * Can be given to CallbackDispatcher.setCallback as the pre-check callback. info may be null when
 * no process name was found.
 */
public interface HostVerifyCallback {
    /**
     * Called with the name of the process the app runs in when it is not the caller's.
     */
    void onHostInfo(String info);
}
