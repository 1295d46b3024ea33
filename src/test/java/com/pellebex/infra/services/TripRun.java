package com.pellebex.infra.services;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.BatteryManager;
import android.os.Looper;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.pellebex.R;
import com.pellebex.TestBackend;
import com.pellebex.TestSession;
import com.pellebex.app.ZDDriverApplication;
import com.pellebex.app.ZoneProActivity;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import dalladex.lib.DriverMonitor;

/**
 * A tracked trip as a driver starts it (sign-in, Truck 101, Start tracking on the home screen),
 * with the host's parts: the system running the services the app starts, the camera library
 * reporting a begin-trip (-78), Play services delivering fixes to the location service.
 */
final class TripRun {

    final Application app = RuntimeEnvironment.getApplication();
    ZoneProActivity home;
    EventCaptureService capture;
    GoogleLocationClientService location;
    private final Map<Class<?>, Service> syncs = new HashMap<>();

    /** Starts tracking, the capture service, its location service (on the vehicle's charger) and the SDK's begin-trip. */
    TripRun start() throws Exception {
        home = Robolectric.buildActivity(ZoneProActivity.class,
                TestSession.confirmVehicle("driver1", "Driver@123", "Truck 101")).setup().get();
        clickTracking();
        capture = run(EventCaptureService.class).get();
        startLocation();
        sdkEvent(-78);
        return this;
    }

    /** Runs the location service the app started, on the vehicle's charger (updates need power). */
    void startLocation() {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
        location = run(GoogleLocationClientService.class).get();
    }

    void clickTracking() {
        home.findViewById(R.id.connect_zonepro).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The camera library's report to the callback EventCaptureService registered. */
    static void sdkEvent(int code) throws Exception {
        Field callback = DriverMonitor.class.getDeclaredField("eventCallback");
        callback.setAccessible(true);
        ((DriverMonitor.EventCallback) callback.get(null)).evntCallBackFunc(code, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A fix the way Play services hands it to the service's LocationCallback. */
    void fix(Location fix) throws Exception {
        Field callback = GoogleLocationClientService.class.getDeclaredField("locationCallback");
        callback.setAccessible(true);
        ((LocationCallback) callback.get(location)).onLocationResult(LocationResult.create(Collections.singletonList(fix)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** metresNorth of the last fix the app has, secondsLater. */
    static Location after(double metresNorth, long secondsLater) {
        Location last = ZDDriverApplication.Companion.getCurrentLocation();
        Location fix = new Location("fused");
        fix.setLatitude(last.getLatitude() + metresNorth / 111_132.57);
        fix.setLongitude(last.getLongitude());
        fix.setTime(last.getTime() + secondsLater * 1000);
        return fix;
    }

    /**
     * The system's part for the sync services: hands each start the app asks for to the service's
     * worker (onHandleIntent, here on the test thread; a running service gets it on the same
     * instance) until done holds. Other starts are dropped.
     */
    void syncUntil(BooleanSupplier done) {
        TestBackend.await(() -> {
            for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
                String name = next.getComponent().getClassName();
                if (name.equals(TripSyncService.class.getName())) sync(TripSyncService.class).onHandleIntent(next);
                if (name.equals(EventSyncService.class.getName())) sync(EventSyncService.class).onHandleIntent(next);
                if (name.equals(EventMediaSyncService.class.getName())) sync(EventMediaSyncService.class).onHandleIntent(next);
                if (name.equals(VehicleLocationSyncService.class.getName())) sync(VehicleLocationSyncService.class).onHandleIntent(next);
            }
            return done.getAsBoolean();
        });
    }

    private <T extends Service> T sync(Class<T> service) {
        if (!syncs.containsKey(service)) syncs.put(service, Robolectric.buildService(service).create().get());
        return service.cast(syncs.get(service));
    }

    /** The latest start of this service the app asked for since the last call (others are dropped). */
    Intent started(Class<? extends Service> service) {
        Intent intent = null;
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            if (next.getComponent().getClassName().equals(service.getName())) intent = next;
        }
        return intent;
    }

    /** The system's part: creates and starts the service the app started. */
    <T extends Service> ServiceController<T> run(Class<T> service) {
        return Robolectric.buildService(service, started(service)).create().startCommand(0, 1);
    }
}
