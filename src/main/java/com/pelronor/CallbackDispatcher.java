package com.pelronor;

/**
 * Holds the pre-check callback that ProxyPolicy and HostVerifier report their details to.
 */
public class CallbackDispatcher {
    /**
     * There is one callback. Each setCallback replaces the last one, and null turns dispatching
     * off.
     */
    private static DispatchCallback callback;

    public static void setCallback(DispatchCallback dispatchCallback) {
        callback = dispatchCallback;
    }

    /**
     * A verify callback can serve as the pre-check callback.
     */
    public static void setCallback(final HostVerifyCallback verifyCallback) {
        // Null clears the callback instead of wrapping null.
        callback = verifyCallback == null ? null : verifyCallback::onHostInfo;
    }

    static void dispatch(String info) {
        if (callback != null) {
            callback.onDispatch(info);
        }
    }
}
