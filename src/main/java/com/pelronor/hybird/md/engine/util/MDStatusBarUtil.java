/*
 * Makes the status or navigation bar transparent and lets the page lay out beneath it. Both public
 * methods go through drawBarBackgrounds, which adds layout flags, and then clear that bar's
 * colour.
 */
package com.pelronor.hybird.md.engine.util;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * Lets the page draw under the system bars (config.json statusBarAppearance and
 * navigationBarTransparent).
 */
public class MDStatusBarUtil {

    public static void setStatusBarTransparent(Activity activity) {
        Window window = drawBarBackgrounds(activity, View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        window.setStatusBarColor(Color.TRANSPARENT);
    }

    public static void setNavigationBarTransparent(Activity activity) {
        Window window = drawBarBackgrounds(activity, View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        window.setNavigationBarColor(Color.TRANSPARENT);
    }

    private static Window drawBarBackgrounds(Activity activity, int layoutFlag) {
        Window window = activity.getWindow();
        // Without this flag the window does not draw the bar colour set afterwards.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        View decor = window.getDecorView();
        // Flags are OR-ed onto the current ones, so calling both methods keeps both layouts.
        // LAYOUT_STABLE keeps insets fixed as the bars show or hide.
        decor.setSystemUiVisibility(decor.getSystemUiVisibility() | layoutFlag
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        return window;
    }
}
