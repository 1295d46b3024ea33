/*
 * Tests the Assets screen, which is reached from the home screen's drawer after a vehicle is
 * confirmed. It checks how the screen shows the vehicle and its attached trailers and how those
 * trailers are detached. open() is shared with AddTrailerActivityTest and returns the controller,
 * so callers can drive the screen's lifecycle. Removing a trailer updates the list and the
 * attached trailers line at once. The save menu item sends the change to the backend and clears
 * the local selection.
 */
package com.pellebex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.pellebex.R;
import com.pellebex.TestBackend;
import com.pellebex.TestSession;
import com.pellebex.core.models.TrailerModel;
import com.pellebex.infra.db.repositories.TrailerRepo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import stubs.backend.FleetBackend;

/** Assets (J6): drawer item 1 after the vehicle is confirmed; a trailer removed and saved. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ZDDriverApplication.class)
public class AssetsActivityTest {

    /**
     * Backend handle from TestSession.connect, renewed before each test and read for the saved
     * vehicle's trailer ids.
     */
    private FleetBackend backend;

    @Before
    public void connect() throws Exception {
        backend = TestSession.connect();
    }

    /** driver1 confirms Truck 101 (with Flatbed 201), then the drawer's Assets item. */
    static ActivityController<AssetsActivity> open() {
        // TestSession.confirmVehicle gives the intent that opens home for the named driver with
        // the named vehicle confirmed.
        ZoneProActivity home = Robolectric.buildActivity(ZoneProActivity.class,
                TestSession.confirmVehicle("driver1", "Driver@123", "Truck 101")).setup().get();
        ExpandableListView menu = home.findViewById(R.id.drawer_menu_list);
        // Drawer position 1 is Assets; performItemClick takes that row's view, its position and
        // its id.
        menu.performItemClick(menu.getChildAt(1), 1, menu.getItemIdAtPosition(1));
        // nextStarted returns what home started; the class check fails early if the drawer's order
        // changes.
        Intent assets = TestSession.nextStarted(home);
        assertEquals(AssetsActivity.class.getName(), assets.getComponent().getClassName());
        // Built from that intent, Assets receives whatever extras home put there.
        return Robolectric.buildActivity(AssetsActivity.class, assets).setup();
    }

    @Test
    public void trailerRemovedAndSaved() throws Exception {
        AssetsActivity activity = open().get();
        assertEquals("Truck 101", ((TextView) activity.findViewById(R.id.vehicle_name)).getText().toString());
        assertEquals("Flatbed 201", ((TextView) activity.findViewById(R.id.attached_trailers)).getText().toString());

        ListView trailers = activity.findViewById(R.id.trailer_list_view);
        // Idling the main looper lets the list lay out its rows, so getChildAt(0) has a row to
        // click.
        shadowOf(Looper.getMainLooper()).idle();
        trailers.getChildAt(0).findViewById(R.id.remove_trailer).performClick();
        // The attached trailers line empties as soon as the trailer is removed, before anything is
        // saved.
        assertEquals("", ((TextView) activity.findViewById(R.id.attached_trailers)).getText().toString());
        // The save menu item; the activity finishes only after the server answers, hence the wait.
        shadowOf(activity).clickMenuItem(R.id.add_driver);
        TestBackend.await(activity::isFinishing);

        // The vehicle's TrailerIds on the backend is now empty, and no local trailer row keeps
        // is_selected=1.
        assertEquals(0, backend.records("Vehicle").get(0).getAsJsonArray("TrailerIds").size());
        assertTrue(new TrailerRepo(activity).getRecords(null, "is_selected=1", null, null).isEmpty());
    }

    /** With two trailers attached, each one removed in turn leaves the list. */
    @Test
    public void eachRemovedTrailerLeavesTheList() throws Exception {
        ActivityController<AssetsActivity> controller = open();
        // A second selected trailer is written straight into the local table, without a server
        // call; pause and resume make the screen load it.
        new TrailerRepo(controller.get()).insert(new TrailerModel(203, "Dry Van 203", "53 ft dry van", true));
        controller.pause().resume();
        ListView trailers = controller.get().findViewById(R.id.trailer_list_view);
        // Each pass checks the row count and then removes the first row: 2 rows, then 1, and none
        // after the loop.
        for (int attached = 2; attached > 0; attached--) {
            // Idle before each count so the adapter's updated rows are laid out.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(attached, trailers.getAdapter().getCount());
            trailers.getChildAt(0).findViewById(R.id.remove_trailer).performClick();
        }
        assertEquals(0, trailers.getAdapter().getCount());
    }
}
