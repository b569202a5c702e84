package com.pelronor.hybird.md.engine.device;

import android.location.Location;

/**
 * Receives each location fix of {@link NativeLoaction}.
 */
public interface MDLoactionListener {
    /**
     * Called on the main thread, because NativeLoaction requests updates with the main looper.
     */
    void onLocationChanged(Location location);
}
