/*
 * Asks the LocationManager for updates from the best enabled provider that meets the chosen
 * accuracy and hands each fix to the listener given in the constructor. With autoStop on, it
 * removes itself after the first fix. The setters only take effect on the next startLocation,
 * where their values are read. stopLocation has an effect only after startLocation has stored the
 * LocationManager.
 */
package com.pelronor.hybird.md.engine.device;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.pelronor.hybird.md.engine.bridge.MDModule;

/**
 * Location updates from the LocationManager's best enabled provider. With autoStop (the
 * default) the updates stop after the first fix.
 */
@SuppressLint("MissingPermission")
public class NativeLoaction implements LocationListener {
    private final MDLoactionListener listener;
    private LocationManager locationManager;
    private boolean autoStop = true;
    /** Least distance in metres between two fixes. */
    private float filter = 1;
    /** 1 fine, 2 coarse. */
    private int accuracy = 1;

    public NativeLoaction(MDLoactionListener listener) {
        this.listener = listener;
    }

    public void setAudoStop(boolean autoStop) {
        this.autoStop = autoStop;
    }

    public void setFilter(float filter) {
        this.filter = filter;
    }

    public void setAccuracy(int accuracy) {
        this.accuracy = accuracy;
    }

    /** Without an enabled provider the page's callback gets an error. */
    public void startLocation(Context context, MDModule module, String callbackId) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Criteria criteria = new Criteria();
        // Any value other than 2, such as 0 or 3, asks for fine accuracy.
        criteria.setAccuracy(accuracy == 2 ? Criteria.ACCURACY_COARSE : Criteria.ACCURACY_FINE);
        // With enabledOnly set to true, providers the user has switched off are skipped, and null
        // comes back when no enabled provider is left.
        String provider = locationManager.getBestProvider(criteria, true);
        if (provider == null) {
            // No updates are requested on this path, so the listener never hears anything; only
            // the page's callback gets the error.
            module.excuteCallback(callbackId, null, "定位服务不可用");
            return;
        }
        // At least 1000 ms and filter metres lie between fixes. Passing the main looper makes
        // onLocationChanged run on the main thread whatever thread called this.
        locationManager.requestLocationUpdates(provider, 1000, filter, this, Looper.getMainLooper());
    }

    public void stopLocation() {
        // Called before any startLocation, this does nothing.
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // The listener runs before the updates are removed, so a listener that throws leaves them
        // running even with autoStop.
        listener.onLocationChanged(location);
        if (autoStop) {
            stopLocation();
        }
    }

    /**
     * Provider status changes are ignored. A provider switched off during a request just stops
     * sending fixes, and nothing tells the page.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
