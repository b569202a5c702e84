package com.pelronor.hybird.md.engine.util;

import android.content.Context;

public class MDBuildConfigUtil {

    /** A static field of the app package's BuildConfig, or null when there is no such field. */
    public static Object getBuildConfigValue(Context context, String fieldName) {
        try {
            // Found by the app's package name, so BuildConfig must be in that package; a static
            // field set to null also gives null.
            return Class.forName(context.getPackageName() + ".BuildConfig").getField(fieldName).get(null);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }
}
