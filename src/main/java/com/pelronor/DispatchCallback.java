package com.pelronor;

/**
 * Pre-check callback: receives the details of each check that dispatches through CallbackDispatcher.
 */
public interface DispatchCallback {
    /**
     * info is free text, such as "host: " followed by a process name.
     */
    void onDispatch(String info);
}
