package com.pelronor;

import java.lang.reflect.Method;

/**
 * A module method a page can call, (String json, String callbackId), and how it is run.
 */
public class ModuleExecuteInfo {
    public final Method method;
    /** NativeDispatcher.THREAD_SYNC or THREAD_ASYNC. */
    public final int threadModel;

    public ModuleExecuteInfo(Method method) {
        this.method = method;
        // Fixed when built. MDModuleManager overrides it for listed syncMethods and for
        // INativieMethod modules.
        this.threadModel = NativeDispatcher.threadModelOf(method);
    }
}
