/*
 * Tests the DVIR screen from start to finish: a vehicle report with two defects and a trailer
 * report with none. Setup connects and signs in driver2, and the tests then use vehicle 102 and
 * trailer 202. open builds the screen with isVehicle and the asset id under the dvirReportId
 * extra, then waits until the defect list's adapter is set. tick clicks a child row taken from the
 * adapter, and done sends the report. The id the server gives the saved log then keys the local
 * defect mapping and the report row.
 */
package com.pellebex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.pellebex.R;
import com.pellebex.TestBackend;
import com.pellebex.TestSession;
import com.pellebex.core.models.AssetDefectsMappingModel;
import com.pellebex.core.models.DVIRReportModel;
import com.pellebex.infra.db.repositories.AssetDefectsMappingRepo;
import com.pellebex.infra.db.repositories.DVIRReportRepo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

import stubs.backend.FleetBackend;

/**
 * DVIR (J17): the defect list and recent reports fetched into the local tables, defects picked,
 * the report saved by the server and its defects mapped locally. Nothing in the first commit
 * starts DVIRActivity, so the test starts it with the extras it reads (the asset's id).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ZDDriverApplication.class)
public class DVIRActivityTest {

    private FleetBackend backend;

    @Before
    public void signIn() throws Exception {
        backend = TestSession.connect();
        // Signing in before each test means the screen's requests are made as this driver.
        TestSession.signIn("driver2", "Haul#2024");
    }

    @Test
    public void vehicleReportWithTwoDefectsIsSavedAndMapped() throws Exception {
        DVIRActivity activity = open(true, 102);
        ExpandableListView defects = activity.findViewById(R.id.defect_list_type);
        tick(defects, 0, 0); // Parking brake
        tick(defects, 1, 1); // Turn signals
        ((EditText) activity.findViewById(R.id.remark_text)).setText("Brake light out");
        // Done sends the report, and the activity finishes once the server replies.
        activity.findViewById(R.id.done).performClick();
        TestBackend.await(activity::isFinishing);

        List<JsonObject> logs = backend.records("DvirLog");
        assertEquals(1, logs.size());
        JsonObject log = logs.get(0);
        assertEquals(102, log.get("VehicleId").getAsLong());
        assertEquals("Brake light out", log.get("DriverRemark").getAsString());
        // Defects keep the order they were ticked in: group 0 child 0 has id 111 and group 1 child
        // 1 has id 122.
        assertEquals(111, log.getAsJsonArray("Defects").get(0).getAsJsonObject().get("Id").getAsLong());
        assertEquals(122, log.getAsJsonArray("Defects").get(1).getAsJsonObject().get("Id").getAsLong());
        long id = log.get("Id").getAsLong();
        // The local mapping, keyed by the log's id, stores the ids joined by commas in that same
        // order.
        assertEquals("111,122", mapping(id).getDefectsIds());
        // The local report row for vehicle 102 carries the same server id.
        assertEquals(id, report("vehicle_id=?", 102).getReportId());

        // Opened again, the saved defects come back ticked.
        DVIRActivity again = open(true, 102);
        // The summary joins the names of the ticked defects with a comma and space.
        assertEquals("Parking brake, Turn signals",
                ((TextView) again.findViewById(R.id.defect_text)).getText().toString());
    }

    @Test
    public void trailerReportWithNoDefectIsSavedAndMapped() throws Exception {
        DVIRActivity activity = open(false, 202);
        // Pressing done with nothing ticked and no remark still saves a report.
        activity.findViewById(R.id.done).performClick();
        TestBackend.await(activity::isFinishing);

        JsonObject log = backend.records("DvirLog").get(0);
        assertEquals(202, log.get("TrailerId").getAsLong());
        // With no defects, the server gets an empty array and the local mapping an empty id
        // string.
        assertEquals(0, log.getAsJsonArray("Defects").size());
        assertEquals("", mapping(log.get("Id").getAsLong()).getDefectsIds());
        // The server assigns the id, so the test only requires it to be positive.
        assertTrue(report("trailer_id=?", 202).getReportId() > 0);
    }

    private static DVIRActivity open(boolean isVehicle, long assetId) {
        // For both vehicles and trailers, the asset id goes in the dvirReportId extra.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DVIRActivity.class)
                .putExtra("isVehicle", isVehicle).putExtra("dvirReportId", assetId);
        DVIRActivity activity = Robolectric.buildActivity(DVIRActivity.class, intent).setup().get();
        ExpandableListView defects = activity.findViewById(R.id.defect_list_type);
        // await holds until the list has an adapter, which is set once the defects are ready.
        TestBackend.await(() -> defects.getExpandableListAdapter() != null);
        return activity;
    }

    /** Ticks a sub-defect's check box as the driver does, in the row the adaptor gives. */
    private static void tick(ExpandableListView list, int group, int child) {
        // The row comes from getChildView with a new FrameLayout as parent, so it is usable
        // whether or not the group is expanded; clicking it is expected to tick the box.
        list.getExpandableListAdapter().getChildView(group, child, false, null, new FrameLayout(list.getContext()))
                .performClick();
    }

    /**
     * Reads the local mapping row stored for a server report id.
     */
    private static AssetDefectsMappingModel mapping(long reportId) throws Exception {
        return new AssetDefectsMappingRepo(RuntimeEnvironment.getApplication())
                .getRecord(null, "report_id=?", new String[]{String.valueOf(reportId)}, null);
    }

    /**
     * Reads the local report row for a selection on vehicle_id or trailer_id.
     */
    private static DVIRReportModel report(String selection, long assetId) throws Exception {
        return new DVIRReportRepo(RuntimeEnvironment.getApplication())
                .getRecord(null, selection, new String[]{String.valueOf(assetId)}, null);
    }
}
