/*
 * Feeds the app's current latitude, longitude and bearing to the service's DriverMonitor as
 * external GPS; EventCaptureService starts it on the main looper at begin trip and removes it at
 * trip end.
 */
package com.pellebex.infra.services;

import android.os.Handler;

import com.pellebex.app.ZDDriverApplication;

/**
 * Feeds the app's current location to the camera as external GPS once per second.
 */
class ExternalGpsTask implements Runnable {
    final EventCaptureService service;
    final Handler handler;

    ExternalGpsTask(EventCaptureService service, Handler handler) {
        this.service = service;
        this.handler = handler;
    }

    @Override
    public void run() {
        // With no current location, nothing is sent for this tick.
        if (ZDDriverApplication.Companion.getCurrentLocation() != null) {
            service.driverMonitor.setExternalGPS((byte) 2
                    , ZDDriverApplication.Companion.getCurrentLocation().getLatitude()
                    , ZDDriverApplication.Companion.getCurrentLocation().getLongitude()
                    , 0, (float) 70
                    , ZDDriverApplication.Companion.getCurrentLocation().getBearing());
        }
        // Re-posts itself even without a fix, so the loop runs until tripEnd removes its
        // callbacks.
        handler.postDelayed(this, (long) 1000);
    }
}
