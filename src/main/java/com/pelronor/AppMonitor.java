/*
 * Counts activities that are started but not yet stopped, and logs the moments when that count
 * goes from zero to one (foreground) and from one to zero (background). One shared instance is
 * reached through getInstance. register resets the count and subscribes the instance to the
 * application's lifecycle events.
 */
package com.pelronor;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.pelronor.hybird.md.engine.util.MDModlueUtil;

/**
 * Counts the started activities and logs when the app goes to the background and comes back.
 */
public class AppMonitor implements Application.ActivityLifecycleCallbacks {
    private static final AppMonitor INSTANCE = new AppMonitor();
    private int started;

    public static AppMonitor getInstance() {
        return INSTANCE;
    }

    public void register(Application application) {
        started = 0;
        application.registerActivityLifecycleCallbacks(this);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // The post-increment tests the old value, so only the first start, 0 becoming 1, logs
        // foreground. When A launches B, B starts before A stops, so the count goes 1, 2, 1 and
        // nothing is logged.
        if (started++ == 0) {
            MDModlueUtil.log("app to foreground: " + activity.getClass().getSimpleName());
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // The pre-decrement tests the new value, so only the last stop, 1 becoming 0, logs
        // background.
        if (--started == 0) {
            MDModlueUtil.log("app to background: " + activity.getClass().getSimpleName());
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
