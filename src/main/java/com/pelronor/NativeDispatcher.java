package com.pelronor;

import com.pelronor.hybird.md.engine.bridge.JSBridge;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Runs JSBridge's page methods, each a public (String json, String callbackId) method, by name.
 */
public class NativeDispatcher {
    /** No such method. */
    public static final int THREAD_NONE = -1;
    /** Runs on the main thread while the page waits for the String it returns. */
    public static final int THREAD_SYNC = 0;
    /** Posted to the main thread; the page hears back through its callback. */
    public static final int THREAD_ASYNC = 1;

    /** Throws what the method throws, wrapped in a RuntimeException. */
    public static String invoke(JSBridge bridge, String method, String json, String callbackId) {
        try {
            // The page's json and callback id are the method's two arguments. A null result stays
            // null rather than becoming "null".
            Object ret = bridge.getModuleExecuteInfo(method).method.invoke(bridge, json, callbackId);
            return ret == null ? null : ret.toString();
        } catch (InvocationTargetException e) {
            // Unwraps the reflection layer so the caller sees the method's own exception as the
            // cause.
            throw new RuntimeException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Looks the name up among JSBridge's public methods, inherited ones included, with exactly two
     * String parameters.
     */
    public static int getThreadModel(String method) {
        try {
            return threadModelOf(JSBridge.class.getMethod(method, String.class, String.class));
        } catch (NoSuchMethodException e) {
            return THREAD_NONE;
        }
    }

    /** A method that returns a String answers at once; any other answers through callbacks. */
    static int threadModelOf(Method method) {
        // Only an exact String return type counts as sync. For example, void or Object gives
        // THREAD_ASYNC.
        return String.class.equals(method.getReturnType()) ? THREAD_SYNC : THREAD_ASYNC;
    }
}
