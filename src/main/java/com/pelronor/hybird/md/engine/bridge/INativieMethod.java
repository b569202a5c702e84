package com.pelronor.hybird.md.engine.bridge;

/**
 * A module that runs its page methods itself, by name, instead of being invoked by reflection.
 */
public interface INativieMethod {

    /** Runs methodName(jsonStr, callbackId) and returns what it returns (null for void). */
    String callNative(String methodName, String jsonStr, String callbackId);

    /** How methodName is run: one of NativeDispatcher's THREAD_ values. */
    int threadModel(String methodName);
}
