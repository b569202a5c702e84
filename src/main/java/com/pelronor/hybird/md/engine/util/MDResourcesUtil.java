package com.pelronor.hybird.md.engine.util;

import android.content.Context;

import com.pelronor.hybird.md.engine.context.MDApplication;

/**
 * Looks resources up by name in the app package; an unknown name gives 0.
 */
public class MDResourcesUtil {

    public static int getResAnimID(String name) {
        return getResID(name, "anim");
    }

    public static int getResStyleID(String name) {
        return getResID(name, "style");
    }

    public static int getResDrawableID(String name) {
        return getResID(name, "drawable");
    }

    public static int getResStringID(String name) {
        return getResID(name, "string");
    }

    public static int getResRawID(String name) {
        return getResID(name, "raw");
    }

    /**
     * Takes the bare entry name, for example "ic_back". It searches only the app's own package,
     * not "android". Check for a 0 result before use, because resource calls with id 0 throw.
     */
    private static int getResID(String name, String type) {
        Context context = MDApplication.getContext();
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    /** The app's version name; the bundled widget's appInfo.version carries the same value. */
    public static String getPackageVersion() {
        // Null when the version name cannot be read.
        return MDNativeUtils.getAppVersionName(MDApplication.getContext());
    }
}
