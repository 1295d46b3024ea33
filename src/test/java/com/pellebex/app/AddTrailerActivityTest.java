/*
 * Drives the add-trailer screen under Robolectric and checks the result in two places: the
 * backend's records and the local trailer table. Before each test, TestSession.connect hands back
 * a backend whose records the assertions read. The success test reaches the screen as a user does,
 * through the Assets screen's add button, so it relies on AssetsActivityTest.open having confirmed
 * a vehicle first. The refusal test builds the screen directly, because no request is expected.
 */
package com.pellebex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import stubs.backend.FleetBackend;

/** Add a trailer (J7): from Assets' add button, created on the server, stored and listed. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ZDDriverApplication.class)
public class AddTrailerActivityTest {

    /**
     * Returned by TestSession.connect before each test; assertions read its stored records by
     * kind, such as Trailer or Vehicle.
     */
    private FleetBackend backend;

    @Before
    public void connect() throws Exception {
        backend = TestSession.connect();
    }

    @Test
    public void trailerAddedIsAttachedStoredAndListed() throws Exception {
        // Assets must be open first because the new trailer is expected to join the confirmed
        // vehicle's trailers and to show up on returning there.
        ActivityController<AssetsActivity> assets = AssetsActivityTest.open();
        assets.get().findViewById(R.id.add_trailer_button).performClick();
        // The add screen is built from the intent Assets actually started, so it gets whatever
        // extras Assets put on it.
        AddTrailerActivity activity = Robolectric.buildActivity(AddTrailerActivity.class,
                shadowOf(assets.get()).getNextStartedActivity()).setup().get();
        // Assets is paused and stopped like a screen covered by another, so the later restart and
        // resume make it show the new state.
        assets.pause().stop();
        save(activity, "Tanker 204", "40 ft tanker");
        // Saving waits on the server, and the activity finishes only after the reply, so the test
        // waits for isFinishing before reading records.
        TestBackend.await(activity::isFinishing);

        List<JsonObject> trailers = backend.records("Trailer");
        // The newest Trailer record is the one just created; its server id links the backend
        // record, the vehicle and the local row.
        long id = trailers.get(trailers.size() - 1).get("TrailerId").getAsLong();
        assertEquals("Tanker 204", trailers.get(trailers.size() - 1).get("TrailerName").getAsString());
        // Trailer 201 was already attached and the new id is appended after it: if the server gave
        // id 204, the array reads [201,204].
        assertEquals("[201," + id + "]", backend.records("Vehicle").get(0).getAsJsonArray("TrailerIds").toString());
        TrailerModel stored = new TrailerRepo(activity).getRecord(null, "id=?", new String[]{String.valueOf(id)}, null);
        assertTrue(stored.isSelected());
        assets.restart().resume();
        // After resume, the attached trailers line joins the names with a comma and space, with
        // the earlier trailer first.
        assertEquals("Flatbed 201, Tanker 204", ((TextView) assets.get().findViewById(R.id.attached_trailers)).getText().toString());
    }

    @Test
    public void emptyNameIsRefusedWithoutARequest() {
        AddTrailerActivity activity = Robolectric.buildActivity(AddTrailerActivity.class).setup().get();
        // A name made only of spaces must count as empty, so the check is expected to look past
        // whitespace.
        save(activity, "  ", "40 ft tanker");

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.error_all_fields_required), shadowOf(dialog).getMessage().toString());
        // Three Trailer records remain, the count present after connect, so no create request
        // reached the backend.
        assertEquals(3, backend.records("Trailer").size());
        assertFalse(activity.isFinishing());
    }

    /**
     * Fills both fields and presses save; each caller decides whether to wait for the activity to
     * finish.
     */
    private static void save(AddTrailerActivity activity, String name, String description) {
        ((EditText) activity.findViewById(R.id.trailer_name)).setText(name);
        ((EditText) activity.findViewById(R.id.description)).setText(description);
        // On this screen, save is the menu item with id add_driver.
        shadowOf(activity).clickMenuItem(R.id.add_driver);
    }
}
