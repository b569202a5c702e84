package com.pelronor;

import android.util.Log;

import com.pelronor.hybird.md.engine.util.MDTextUtil;

/**
 * DebugLogger's target 0: logs at the given level (DebugLogger.LEVEL_*) under the given tag, or
 * under TAG when the tag is empty. Levels outside 0..3 log nothing.
 */
public class PrimaryLogger {

    /**
     * Used when the caller passes a null or empty tag.
     */
    public static final String TAG = "mdPrimary";
    /** DebugLogger calls only while showDebug is on; release builds turn this off as well. */
    public static boolean enabled = true;

    public static void log(int level, String tag, String msg) {
        // For example, level 2 logs at Log.DEBUG + 2, which is Log.WARN. A null msg prints as
        // "null".
        if (enabled && level >= DebugLogger.LEVEL_DEBUG && level <= DebugLogger.LEVEL_ERROR) {
            // Log.DEBUG, INFO, WARN and ERROR follow each other as the levels do.
            Log.println(Log.DEBUG + level, MDTextUtil.isEmpty(tag) ? TAG : tag, String.valueOf(msg));
        }
    }
}
