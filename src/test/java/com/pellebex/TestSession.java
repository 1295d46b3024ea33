package com.pellebex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pellebex.app.LoginActivity;
import com.pellebex.app.SelectVehicleActivity;
import com.pellebex.infra.db.TestDatabase;
import com.pellebex.infra.services.GoogleLocationClientService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.backend.FleetBackend;

/**
 * Starts a test the way a driver starts the app: a fresh database, the backend stand-in, and a
 * sign-in through LoginActivity's form. Returns the intent LoginActivity started next.
 */
public final class TestSession {

    private TestSession() {
    }

    /** Also the device's sticky battery status (on battery), which Android always holds. */
    public static FleetBackend connect() throws Exception {
        TestDatabase.reset();
        RuntimeEnvironment.getApplication().sendStickyBroadcast(
                new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(android.os.BatteryManager.EXTRA_PLUGGED, 0));
        return TestBackend.connect();
    }

    public static Intent signIn(String username, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.email)).setText(username);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.email_sign_in_button).performClick();
        return nextStarted(login);
    }

    /** The intent of the activity this one starts next, once it has (the backend answers in real time). */
    public static Intent nextStarted(Activity activity) {
        ShadowActivity shadow = shadowOf(activity);
        TestBackend.await(() -> shadow.peekNextStartedActivity() != null);
        return shadow.getNextStartedActivity();
    }

    /**
     * Signs in, then opens the SelectVehicleActivity LoginActivity started with a fix by Truck 102
     * in the Columbus yard, and waits for its nearby list.
     */
    public static SelectVehicleActivity openVehiclePicker(String username, String password) {
        ActivityController<SelectVehicleActivity> controller =
                Robolectric.buildActivity(SelectVehicleActivity.class, signIn(username, password)).create();
        deliverFix(fix(39.9985, -83.0115));
        SelectVehicleActivity activity = controller.start().postCreate(null).resume().visible().get();
        ListView nearby = activity.findViewById(R.id.nearby_vehicle_list);
        TestBackend.await(() -> row(nearby, "Truck 101") != null);
        return activity;
    }

    /**
     * On the vehicle picker: a tap on the nearby vehicle named vehicleName and Yes on the prompt.
     * Returns the intent SelectVehicleActivity started (ZoneProActivity).
     */
    public static Intent confirmVehicle(String username, String password, String vehicleName) {
        return pickVehicle(openVehiclePicker(username, password), vehicleName);
    }

    public static Intent pickVehicle(SelectVehicleActivity activity, String vehicleName) {
        row(activity.findViewById(R.id.nearby_vehicle_list), vehicleName).performClick();
        // The prompt, not the spinner (a ProgressDialog is an AlertDialog too) shown before it
        TestBackend.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog)
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return nextStarted(activity);
    }

    public static Location fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /**
     * The host's fix: the GPS provider's location (what GoogleLocationClient reads) and the
     * location service's callback (which sets ZDDriverApplication.currentLocation).
     */
    public static void deliverFix(Location location) {
        android.app.Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        Robolectric.buildService(GoogleLocationClientService.class).create().get().onLocationChanged(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The nearby-vehicle row showing this name, once the list has it. */
    private static View row(ListView list, String name) {
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.nearby_vehicle_name);
            if (text != null && name.contentEquals(text.getText())) return list.getChildAt(i);
        }
        return null;
    }
}
