/*
 * Fans activity lifecycle events out to two caller-filled listener lists: resume and pause go to
 * the ActivityLifecycleListener2 entries, and stop and destroy go to the ActivityLifecycleListener
 * entries, each in the order they were added. Create, start and save-state events are ignored.
 */
package com.pelronor;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.pelronor.hybird.md.engine.context.ActivityLifecycleListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Passes resume/pause to ActivityLifecycleListener2s and stop/destroy to ActivityLifecycleListeners.
 */
public class ActivityLifecycleHandler implements Application.ActivityLifecycleCallbacks {
    /**
     * Duplicates are kept, so a listener added twice is called twice for each event.
     */
    private final List<ActivityLifecycleListener2> listeners = new ArrayList<>();
    private final List<ActivityLifecycleListener> lifecycleListeners = new ArrayList<>();

    public interface ActivityLifecycleListener2 {
        void onResume(Activity activity);

        void onPause(Activity activity);
    }

    public void addListener(ActivityLifecycleListener2 listener) {
        listeners.add(listener);
    }

    public void addActivityLifecycleListener(ActivityLifecycleListener listener) {
        lifecycleListeners.add(listener);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // This loop walks the live list, so onResume and onPause must not call addListener.
        for (ActivityLifecycleListener2 listener : listeners) {
            listener.onResume(activity);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        for (ActivityLifecycleListener2 listener : listeners) {
            listener.onPause(activity);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Walking a copy lets a listener register more listeners during the callback; the ones
        // added now hear only later events.
        for (ActivityLifecycleListener listener : new ArrayList<>(lifecycleListeners)) {
            listener.onActivityStopped(activity);
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        for (ActivityLifecycleListener listener : new ArrayList<>(lifecycleListeners)) {
            listener.onActivityDestroyed(activity);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }
}
