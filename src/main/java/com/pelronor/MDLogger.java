/*
 * Writes a message to Android logcat at debug, info, warn or error level, chosen by a DebugLogger
 * level code. With an empty tag, the caller-named helpers build the tag and prefix from the stack;
 * otherwise the given tag is used as is. Every helper prints nothing unless debugEnabled is set.
 */
package com.pelronor;

import android.util.Log;

import com.pelronor.hybird.md.engine.util.MDTextUtil;

public class MDLogger {

	public static final String TAG = "mdLoader";
	/**
	 * This is copied once when the class initializes, so later changes to DebugLogger.showDebug do
	 * not reach it.
	 */
	public static boolean debugEnabled = DebugLogger.showDebug;

	public static void log(int level, String tag, String msg) {
		switch (level) {
			case DebugLogger.LEVEL_DEBUG:
				if ( MDTextUtil.isEmpty(tag) ) {
					debugWithCaller(msg);
				} else {
					debug(tag, msg);
				}
				break;

			case DebugLogger.LEVEL_INFO:
				if ( MDTextUtil.isEmpty(tag) ) {
					infoWithCaller(msg);
				} else {
					info(tag, msg);
				}
				break;

			case DebugLogger.LEVEL_WARN:
				// A non-empty tag is emitted twice: once with caller info and once under the given
				// tag; an empty tag only in the caller-named form.
				if ( !MDTextUtil.isEmpty(tag) ) {
					warnWithCaller(msg);
					warn(tag, msg);
				} else {
					warnWithCaller(msg);
				}
				break;

			case DebugLogger.LEVEL_ERROR:
				if ( MDTextUtil.isEmpty(tag) ) {
					errorWithCaller(msg);
				} else {
					error(tag, msg);
				}
				break;
		}
	}

	private static void debugWithCaller(String msg) {
		if (debugEnabled) {
			// Frame 0 is this helper, so frame 1 is the method that called it; when reached
			// through log(), that method is log itself. Debug output keeps the fixed TAG, while
			// the other caller-named helpers use the caller's class name in brackets as the tag.
			Log.d(TAG, "{" + new Exception().getStackTrace()[1].getMethodName()
					+ "} " + msg);
		}
	}

	private static void debug(String tag, String msg) {
		if (debugEnabled) {
			Log.d(tag, msg);
		}
	}

	private static void info(String tag, String msg) {
		if (debugEnabled) {
			Log.i(tag, msg);
		}
	}

	private static void infoWithCaller(String msg) {
		if (debugEnabled) {
			Log.i("[" + new Exception().getStackTrace()[1].getClassName() + "]",
					"{" + new Exception().getStackTrace()[1].getMethodName()
							+ "} " + msg);
		}
	}

	private static void warn(String tag, String msg) {
		if (debugEnabled) {
			Log.w(tag, msg);
		}
	}

	private static void warnWithCaller(String msg) {
		if (debugEnabled) {
			Log.w("[" + new Exception().getStackTrace()[1].getClassName() + "]",
					"{" + new Exception().getStackTrace()[1].getMethodName()
							+ "} " + msg);
		}
	}

	private static void error(String tag, String msg) {
		if (debugEnabled) {
			Log.e(tag, msg);
		}
	}

	private static void errorWithCaller(String msg) {
		if (debugEnabled) {
			Log.e("[" + new Exception().getStackTrace()[1].getClassName()
					+ "]", "{"
					+ new Exception().getStackTrace()[1].getMethodName() + "} "
					+ msg);
		}
	}
}
