/*
 * Notified when an activity is stopped or destroyed; each call receives that activity.
 */
package com.pelronor.hybird.md.engine.context;

import android.app.Activity;

public interface ActivityLifecycleListener {
    void onActivityDestroyed(Activity activity);

    void onActivityStopped(Activity activity);
}
