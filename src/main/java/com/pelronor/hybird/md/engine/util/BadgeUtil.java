/*
 * Sends one broadcast naming the package, its launcher activity class and the count. Whether a
 * badge appears depends on the launcher receiving it.
 */
package com.pelronor.hybird.md.engine.util;

import android.content.Context;
import android.content.Intent;

/**
 * The launcher icon's badge, through the badge broadcast that launchers supporting it receive.
 */
public class BadgeUtil {

    public static void setBadgeCount(Context context, int count) {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Without a launch intent there is no activity class to name, so the call does nothing.
        if (launch == null) {
            return;
        }
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count", count);
        intent.putExtra("badge_count_package_name", context.getPackageName());
        intent.putExtra("badge_count_class_name", launch.getComponent().getClassName());
        context.sendBroadcast(intent);
    }
}
