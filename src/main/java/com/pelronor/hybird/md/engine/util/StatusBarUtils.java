package com.pelronor.hybird.md.engine.util;

import android.app.Activity;
import android.os.Build;
import android.view.View;

/**
 * Status bar icon colour. The mode type says how the system switches it: TYPE_M (Android 6+
 * light status bar flag), or 0 where it cannot.
 */
public class StatusBarUtils {

    /**
     * Any type other than this one, including 0, makes the light and dark setters do nothing.
     */
    private static final int TYPE_M = 3;

    /** Dark icons on a light status bar; returns the mode type the two-argument forms take. */
    public static int StatusBarLightMode(Activity activity) {
        // The light status bar flag exists from Android 6 (API 23).
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? TYPE_M : 0;
        StatusBarLightMode(activity, type);
        return type;
    }

    public static void StatusBarLightMode(Activity activity, int type) {
        setLightStatusBar(activity, type, true);
    }

    /** Light icons, for a dark status bar. */
    public static void StatusBarDarkMode(Activity activity, int type) {
        setLightStatusBar(activity, type, false);
    }

    private static void setLightStatusBar(Activity activity, int type, boolean light) {
        if (type != TYPE_M) {
            return;
        }
        View decor = activity.getWindow().getDecorView();
        int flags = decor.getSystemUiVisibility();
        // Only the light-status-bar bit changes. Layout flags such as those MDStatusBarUtil sets
        // are kept.
        decor.setSystemUiVisibility(light ? flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                : flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }
}
