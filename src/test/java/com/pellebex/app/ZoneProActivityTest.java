/*
 * Checks the home screen's container fragment and how it starts and stops tracking. Tapping
 * connect_zonepro and confirming the dialog swaps between the connection and event-list fragments.
 * It also starts EventCaptureService with an isMonitoring extra, which is true to start and false
 * to stop. Two more launches show that the isLiveViewToBeShow and isDiagnosticToBeShow extras open
 * the live-view and diagnostic fragments.
 */
package com.pellebex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.pellebex.R;
import com.pellebex.TestSession;
import com.pellebex.app.fragments.ZoneProConnectionFragment;
import com.pellebex.app.fragments.ZoneProDiagnosticFragment;
import com.pellebex.app.fragments.ZoneProEventListFragment;
import com.pellebex.app.fragments.ZoneProLiveViewFragment;
import com.pellebex.infra.prefs.PrefsConfig;
import com.pellebex.infra.services.EventCaptureService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** The home screen (J18, J21, J22): its fragments, and tracking started and stopped through EventCaptureService. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ZDDriverApplication.class)
public class ZoneProActivityTest {

    @Before
    public void connect() throws Exception {
        TestSession.connect();
    }

    @Test
    public void opensEachFragmentAndStartsAndStopsTracking() {
        // confirmVehicle returns the home intent the vehicle picker started, so the activity is
        // built with the extras it would really receive.
        Intent home = TestSession.confirmVehicle("driver1", "Driver@123", "Truck 101");
        ZoneProActivity activity = Robolectric.buildActivity(ZoneProActivity.class, home).setup().get();
        assertTrue(fragment(activity) instanceof ZoneProConnectionFragment);

        Intent start = tapConnectAndConfirm(activity);
        assertTrue(fragment(activity) instanceof ZoneProEventListFragment);
        assertTrue(new PrefsConfig().getBooleanValue("isMonitoring"));
        // With a default of true this check also passes when the extra is missing; the stop check
        // below uses the same default, so there the extra must be present and false.
        assertTrue(start.getBooleanExtra("isMonitoring", true));

        Intent stop = tapConnectAndConfirm(activity);
        assertTrue(fragment(activity) instanceof ZoneProConnectionFragment);
        assertFalse(stop.getBooleanExtra("isMonitoring", true));
        // Stopping also sets STOP_TRIP_INITIATED in the preferences.
        assertTrue(new PrefsConfig().getBooleanValue("STOP_TRIP_INITIATED"));

        assertTrue(fragment(open("isLiveViewToBeShow")) instanceof ZoneProLiveViewFragment);
        assertTrue(fragment(open("isDiagnosticToBeShow")) instanceof ZoneProDiagnosticFragment);
    }

    /**
     * Builds a new ZoneProActivity whose intent carries the given extra set to true.
     */
    private static ZoneProActivity open(String extra) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ZoneProActivity.class).putExtra(extra, true);
        return Robolectric.buildActivity(ZoneProActivity.class, intent).setup().get();
    }

    /** Taps the fragment's start/stop button, says Yes, and returns the intent it sent EventCaptureService. */
    private static Intent tapConnectAndConfirm(ZoneProActivity activity) {
        // Clearing the recorded starts first makes getNextStartedService return the service
        // started by this tap, not one left from an earlier tap.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        activity.findViewById(R.id.connect_zonepro).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles so the dialog's positive action runs, including the fragment swap and the service
        // start.
        shadowOf(Looper.getMainLooper()).idle();
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Fails the test if the next started service is not EventCaptureService; if no service was
        // started, sent is null and the call throws.
        assertEquals(EventCaptureService.class.getName(), sent.getComponent().getClassName());
        return sent;
    }

    /**
     * Idles first so any pending fragment transactions are applied before the container's fragment
     * is read.
     */
    private static Fragment fragment(ZoneProActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.zonepro_container);
    }
}
