/*
 * Reads the global setting, falling back to 255 when it is missing. Writes only this activity's
 * window, leaving the system setting unchanged.
 */
package com.pelronor.hybird.md.engine.util;

import android.app.Activity;
import android.content.Context;
import android.provider.Settings;
import android.view.WindowManager;

/**
 * Screen brightness: the system setting (0-255) and the activity window's own value (0-1).
 */
public class MDBrightnessUtil {

    public static int getScreenBrightness(Context context) {
        return Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 255);
    }

    public static void setScreenBrightness(Activity activity, float brightness) {
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        // 1 is full brightness, and a negative value such as -1 hands the window back to the
        // system brightness.
        lp.screenBrightness = brightness;
        activity.getWindow().setAttributes(lp);
    }
}
