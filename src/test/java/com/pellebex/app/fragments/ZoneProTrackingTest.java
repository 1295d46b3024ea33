/*
 * Runs trips from the home screen against a Dashcam whose port the library is pointed at, and
 * against the RideMonitorHost harness. EventCaptureService is driven by hand through a
 * ServiceController. Each test calls startTrip, which confirms Truck 101, waits for the fleet
 * configuration, confirms the connect dialog and hands the resulting start commands to the
 * service. Later steps replay library reports with RideMonitorHost.play and check toasts,
 * preferences, the trip, event and log tables, and the home fragment. The service controller is
 * shared across runCaptureService calls and is destroyed after each test.
 */
package com.pellebex.app.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.pellebex.R;
import com.pellebex.TestBackend;
import com.pellebex.TestSession;
import com.pellebex.app.ZDDriverApplication;
import com.pellebex.app.ZoneProActivity;
import com.pellebex.core.enums.EventType;
import com.pellebex.core.enums.TripStatus;
import com.pellebex.core.models.TripModel;
import com.pellebex.core.models.ZoneProEventModel;
import com.pellebex.infra.db.repositories.TripRepo;
import com.pellebex.infra.db.repositories.ZoneProEventRepo;
import com.pellebex.infra.db.repositories.ZoneProLogRepo;
import com.pellebex.infra.prefs.PrefsConfig;
import com.pellebex.infra.services.EventCaptureService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;

import dalladex.lib.RideMonitorHost;
import stubs.dashcam.Dashcam;

/**
 * Tracking a trip from the home screen (J18 trip, J19 bookmark, J20 driving mode) with the
 * dashcam stand-in at the library's camera address. EventCaptureService's DriverMonitor is bound
 * to RideMonitorService, whose licence check refuses, so the camera is never asked; the steps past
 * the refusal get what a licensed library reports (RideMonitorHost.play).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ZDDriverApplication.class)
public class ZoneProTrackingTest {
    /**
     * Its connection count shows whether the app ever reached the camera.
     */
    private Dashcam camera;
    private RideMonitorHost host;
    /**
     * Null until the first start command reaches runCaptureService; later commands go to the same
     * service.
     */
    private ServiceController<EventCaptureService> capture;
    private ZoneProActivity activity;

    @Before
    public void connect() throws Exception {
        TestSession.connect();
        camera = new Dashcam(0);
        host = new RideMonitorHost();
        // The library is pointed at this camera's port before any activity or service is built.
        RideMonitorHost.pointCameraAt(camera.port());
    }

    @After
    public void release() throws Exception {
        // The service is destroyed only if a test started it; the harness and the camera are
        // released afterwards.
        if (capture != null) capture.destroy();
        host.release();
        camera.close();
    }

    @Test
    public void tripStartsAndStopsFromTheHomeScreen() throws Exception {
        startTrip();
        PrefsConfig prefs = new PrefsConfig();
        assertTrue(fragment() instanceof ZoneProEventListFragment);
        assertTrue(prefs.getBooleanValue("isMonitoring"));
        assertEquals(1, prefs.getIntValue("CAMERA_PROCESS"));
        // The service's licence check refuses: the refusal is shown (the fleet's setting for it)
        // and logged, the camera never asked
        assertEquals("The dashcam library could not start", ShadowToast.getTextOfLatestToast());
        // The refusal is recorded in the ZoneProLog table as a DRIVER_MONITOR_INITIALIZATION_ERROR
        // entry.
        assertTrue(loggedTypes().contains(EventType.DRIVER_MONITOR_INITIALIZATION_ERROR.getType()));
        assertEquals(0, camera.connections());
        // No trip row exists until the replayed trip-start report arrives.
        assertTrue(trips().isEmpty());

        // What a licensed library reports next: the camera connected, the trip begun
        RideMonitorHost.play(-5001, 2);
        assertEquals(activity.getString(R.string.zonepro_event_connected_to_camera), ShadowToast.getTextOfLatestToast());
        RideMonitorHost.play(-78, 0);
        assertEquals("Trip started", ShadowToast.getTextOfLatestToast());
        // The trip id kept in the preferences is the one stored on the new trip row, whose status
        // is START.
        long tripId = prefs.getLongValue("VehicleDeviceTripId");
        assertEquals(1, trips().size());
        assertEquals(tripId, trips().get(0).getTripId());
        assertEquals(TripStatus.START.getStatus(), trips().get(0).getTripStatus());

        // Tapping the same button during a trip stops it; the stop command has to be run by the
        // service before the trip ends.
        activity.findViewById(R.id.connect_zonepro).performClick();
        confirm();
        runCaptureService();
        assertTrue(fragment() instanceof ZoneProConnectionFragment);
        assertFalse(prefs.getBooleanValue("isMonitoring"));
        // Once the stop command has run, the status line reads Trip completed, and the first trip
        // row moves from START to STOP.
        assertEquals("Trip completed", status());
        assertEquals(TripStatus.STOP.getStatus(), trips().get(0).getTripStatus());
    }

    @Test
    public void bookmarkIsStoredAsAnEventOfTheTripThenWaitsTenSeconds() throws Exception {
        // Plugged in, with GPS: a bookmark also needs the recording on (-350)
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
        startTrip();
        View bookmark = activity.findViewById(R.id.iv_bookmark);
        // The bookmark stays disabled right after the start, before the library has reported
        // anything.
        assertFalse(bookmark.isEnabled());
        RideMonitorHost.play(-78, 0);
        RideMonitorHost.play(-350, 0);
        // The button is enabled only after a delay following the replayed reports; 2.1 seconds of
        // looper time is enough for it here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertTrue(bookmark.isEnabled());

        bookmark.performClick();
        // The bookmark is saved through EventCaptureService, so the command sent by the click is
        // run before the event table is read.
        runCaptureService();
        assertFalse(bookmark.isEnabled());
        ArrayList<ZoneProEventModel> events = new ZoneProEventRepo(activity).getRecords(null, "event_type=?",
                new String[] {String.valueOf(EventType.BOOKMARK.getType())}, null);
        assertEquals(1, events.size());
        // The bookmark event carries the current trip's id from the preferences, and the on-screen
        // bookmark counter shows 1.
        assertEquals(new PrefsConfig().getLongValue("VehicleDeviceTripId"), events.get(0).getTripId());
        assertEquals("1", String.valueOf(((TextView) activity.findViewById(R.id.event_list_bookmark)).getText()));

        // 10.1 seconds of looper time passes the ten-second lockout, so the button is enabled
        // again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10100));
        assertTrue(bookmark.isEnabled());
    }

    @Test
    public void drivingModeOverlayForAManualLoginGeotabUser() throws Exception {
        // Set by GeotabUserLogin when Geotab Drive opens the app during a manually signed-in trip
        new PrefsConfig().setBooleanValue("IS_GEOTAB_USER_MANUAL_LOGIN", true);
        startTrip();
        View overlay = activity.findViewById(R.id.rl_overlay);
        // With the manual-login flag set before the trip, the overlay is visible and the bottom
        // text layout is hidden.
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.bottom_text_layout).getVisibility());

        // Exiting hides the overlay, and the driving_mode menu item shows it again.
        activity.findViewById(R.id.overlay_exit).performClick();
        assertEquals(View.GONE, overlay.getVisibility());
        shadowOf(activity).clickMenuItem(R.id.driving_mode);
        assertEquals(View.VISIBLE, overlay.getVisibility());

        // The overlay's end-trip button stops tracking through the service, the same way the
        // connect button does.
        activity.findViewById(R.id.overlay_end_trip).performClick();
        runCaptureService();
        assertFalse(new PrefsConfig().getBooleanValue("isMonitoring"));
        assertTrue(fragment() instanceof ZoneProConnectionFragment);
    }

    @Test
    public void cameraTimeoutRetriesWithTheGenericNameThenEndsTheAttempts() throws Exception {
        startTrip();
        PrefsConfig prefs = new PrefsConfig();
        // Before any timeout, the associated name is the confirmed vehicle's camera.
        assertEquals("RIDECAM_ZP10001", prefs.getString("ASSOCIATED_ZONEPRO"));
        // The associated camera was not seen: once, the generic name is tried instead
        RideMonitorHost.play(-85, 0);
        // After the first timeout the associated name is cleared to an empty string, so the next
        // attempt uses the generic name; IS_RESUME_TRIP stays false.
        assertEquals("", prefs.getString("ASSOCIATED_ZONEPRO"));
        assertFalse(prefs.getBooleanValue("IS_RESUME_TRIP"));
        RideMonitorHost.play(-85, 0);
        // A second timeout ends the attempts with a toast and sets IS_RESUME_TRIP.
        assertEquals(activity.getString(R.string.zonepro_event_connection_attempt_end), ShadowToast.getTextOfLatestToast());
        assertTrue(prefs.getBooleanValue("IS_RESUME_TRIP"));
    }

    /**
     * Returns every row of the local trip table, unfiltered and in the table's default order.
     */
    private ArrayList<TripModel> trips() throws Exception {
        return new TripRepo(activity).getRecords(null, null, null, null);
    }

    /**
     * Collects the event type of every ZoneProLog row, so a test can check whether a type was
     * logged.
     */
    private ArrayList<Integer> loggedTypes() throws Exception {
        ArrayList<Integer> types = new ArrayList<>();
        for (ZoneProEventModel log : new ZoneProLogRepo(activity).getRecords(null, null, null, null)) types.add(log.getEventType());
        return types;
    }

    private String status() {
        return String.valueOf(((TextView) activity.findViewById(R.id.connection_status)).getText());
    }

    /** Signs in, confirms Truck 101 and starts tracking on the home screen it opens. */
    private void startTrip() {
        Intent home = TestSession.confirmVehicle("driver1", "Driver@123", "Truck 101");
        activity = Robolectric.buildActivity(ZoneProActivity.class, home).setup().get();
        // The connect tap is made only after the fleet's zoneProConfiguration has arrived in the
        // preferences.
        TestBackend.await(() -> new PrefsConfig().getString("zoneProConfiguration").length() > 0);
        // Connect, confirm and run the service: the started trip every test builds on.
        activity.findViewById(R.id.connect_zonepro).performClick();
        confirm();
        runCaptureService();
    }

    /**
     * The system's part: EventCaptureService gets the start commands the app sent; the first
     * creates it, and its DriverMonitor binds RideMonitorService.
     */
    private void runCaptureService() {
        Intent intent;
        // Drains every service intent recorded so far, skipping intents for other services.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (!intent.getComponent().getClassName().equals(EventCaptureService.class.getName())) continue;
            if (capture == null) {
                // The first command creates the service with start id 1 and binds the harness;
                // each later command goes to the same instance with start id 2.
                capture = Robolectric.buildService(EventCaptureService.class, intent).create().startCommand(0, 1);
                host.bind();
            } else {
                capture.withIntent(intent).startCommand(0, 2);
            }
        }
        RideMonitorHost.settle();
    }

    private static void confirm() {
        // Presses Yes on the newest alert dialog, then idles so its action runs.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Fragment fragment() {
        // Idles first so any pending fragment transactions are applied before the container's
        // fragment is read.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.zonepro_container);
    }
}
