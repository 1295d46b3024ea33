/*
 * Checks that trailers ticked on the select-trailers screen, opened from the Assets screen's
 * attach button, are saved both on the server's vehicle record and in the local trailer table. The
 * list starts with three trailers, one already attached. A search filters the list down to one
 * row, which is ticked, and the toolbar action saves the choice and closes the screen.
 */
package com.pellebex.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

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
import org.robolectric.annotation.Config;

import java.util.ArrayList;

import stubs.backend.FleetBackend;

/** Select trailers (J8): from Assets' attach button, ticks (one in the filtered list) saved. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ZDDriverApplication.class)
public class SelectTrailersActivityTest {

    /**
     * The backend returned by TestSession.connect; it is read at the end for the saved trailer
     * ids.
     */
    private FleetBackend backend;

    @Before
    public void connect() throws Exception {
        backend = TestSession.connect();
    }

    @Test
    public void trailerTickedInFilteredListIsSavedToServerAndTable() throws Exception {
        AssetsActivity assets = AssetsActivityTest.open().get();
        assets.findViewById(R.id.attach_button).performClick();
        Intent next = shadowOf(assets).getNextStartedActivity();
        SelectTrailersActivity activity = Robolectric.buildActivity(SelectTrailersActivity.class, next).setup().get();
        ListView list = activity.findViewById(R.id.select_trailers_list_view);
        // The rows are checked as child views, so the wait lasts until all three rows are laid
        // out.
        TestBackend.await(() -> list.getAdapter() != null && list.getChildCount() == 3);
        // Flatbed 201 (attached) unticked and ticked again: the box follows each tap.
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));

        ((EditText) activity.findViewById(R.id.search_trailer)).setText("dry");
        // Typing filters the list asynchronously, so the wait checks both the row count and that
        // the one row left is Dry Van 203.
        TestBackend.await(() -> list.getChildCount() == 1 && "Dry Van 203".contentEquals(((CheckBox) list.getChildAt(0)).getText()));
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        shadowOf(activity).clickMenuItem(R.id.add_driver);
        TestBackend.await(activity::isFinishing);

        // The saved ids are 201, kept after its two taps, and 203, ticked in the filtered list.
        assertEquals("[201,203]", backend.records("Vehicle").get(0).getAsJsonArray("TrailerIds").toString());
        // The rows are ordered by id, so index 1 is trailer 203, the one ticked after filtering.
        ArrayList<TrailerModel> stored = new TrailerRepo(activity).getRecords(null, "is_selected=1", null, "id");
        assertEquals(2, stored.size());
        assertEquals(203, stored.get(1).getId());
    }
}
