package com.pelronor.hybird.md.engine.util;

import android.content.Context;

import com.pelronor.PrefsManager;

public class MDUpdateUtil {

    /**
     * True when the bundled widget has not been installed for this app version: the version name
     * recorded after the last install (PrefsManager.setAppVersion) differs from the current one.
     */
    public static boolean isNeedUpdateWidget(Context context) {
        String installed = PrefsManager.getInstance(context).get("appVersion");
        // Nothing recorded yet gives null. Null never equals a version name, so the first launch
        // installs the widget.
        return !MDNativeUtils.getAppVersionName(context).equals(installed);
    }
}
