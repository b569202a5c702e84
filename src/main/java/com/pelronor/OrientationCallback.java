package com.pelronor;

/**
 * Takes a screen orientation (an ActivityInfo.SCREEN_ORIENTATION_* value) for the activity.
 */
public interface OrientationCallback {
    /**
     * Receives the value as given; nothing here limits its range.
     */
    void submit(int orientation);
}
