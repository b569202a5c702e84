package com.pelronor;

import android.util.Log;

import com.pelronor.hybird.md.engine.util.MDTextUtil;

/**
 * DebugLogger's target 2: like PrimaryLogger, but names the code that logged: the message is
 * prefixed with the calling method, and an empty tag becomes the calling class. Levels outside
 * 0..3 log nothing.
 */
public class SecondaryLogger {

    /** DebugLogger calls only while showDebug is on; release builds turn this off as well. */
    public static boolean enabled = true;

    public static void log(int level, String tag, String msg) {
        if (enabled && level >= DebugLogger.LEVEL_DEBUG && level <= DebugLogger.LEVEL_ERROR) {
            // Frame 0 is this method, frame 1 DebugLogger.log, frame 2 the code that logged.
            StackTraceElement[] stack = new Exception().getStackTrace();
            // Math.min keeps the index inside a short stack by falling back to the deepest frame.
            StackTraceElement caller = stack[Math.min(2, stack.length - 1)];
            // The fallback tag is the fully qualified calling class in brackets. A null msg prints
            // as "null".
            Log.println(Log.DEBUG + level, MDTextUtil.isEmpty(tag) ? "[" + caller.getClassName() + "]" : tag,
                    "{" + caller.getMethodName() + "} " + msg);
        }
    }
}
