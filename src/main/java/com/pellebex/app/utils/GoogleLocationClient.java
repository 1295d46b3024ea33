package com.pellebex.app.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * One fix for a screen: the newest last-known fix of the device's location providers, handed over
 * at once. The listener gets null when there is none or no location permission.
 */
public class GoogleLocationClient {

    private final Activity activity;
    private CurrentLocationListener listener;

    public GoogleLocationClient(Activity activity, CurrentLocationListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    @SuppressLint("MissingPermission")
    public void getLocation() {
        Location best = null;
        try {
            LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
            for (String provider : locationManager.getProviders(true)) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        if (listener != null) {
            listener.onLocationChanged(best);
        }
    }

    /**
     * After this no fix is delivered any more.
     */
    public void disconnectLocationClient() {
        listener = null;
    }

    public interface CurrentLocationListener {
        void onLocationChanged(Location location);
    }
}
