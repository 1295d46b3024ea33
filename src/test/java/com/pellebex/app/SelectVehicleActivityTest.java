/*
 * Checks vehicle confirmation. After sign-in the picker lists nearby vehicles sorted by distance,
 * and confirming Truck 101 opens the home screen. Confirming also stores the vehicle, its device
 * and its attached trailer. The result is checked in three places: the preferences, the local
 * vehicle and trailer tables, and the server's vehicle record.
 */
package com.pellebex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.pellebex.R;
import com.pellebex.TestSession;
import com.pellebex.core.models.TrailerModel;
import com.pellebex.core.models.VehicleModel;
import com.pellebex.infra.db.repositories.TrailerRepo;
import com.pellebex.infra.db.repositories.VehicleRepo;
import com.pellebex.infra.prefs.PrefsConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

import stubs.backend.FleetBackend;

/** Select and confirm a vehicle (J5): sign-in, nearby list from the fix, detail, prompt, assignment. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ZDDriverApplication.class)
public class SelectVehicleActivityTest {

    /**
     * Returned by TestSession.connect; it is read at the end for the server's vehicle record.
     */
    private FleetBackend backend;

    @Before
    public void connect() throws Exception {
        backend = TestSession.connect();
    }

    @Test
    public void nearbyVehicleConfirmedIsStoredAndOpensZonePro() throws Exception {
        SelectVehicleActivity picker = TestSession.openVehiclePicker("driver1", "Driver@123");
        ListView nearby = picker.findViewById(R.id.nearby_vehicle_list);
        StringBuilder rows = new StringBuilder();
        // Joins the name and distance of every laid-out row into one string, so a single assertion
        // checks both the row order and the row text.
        for (int i = 0; i < nearby.getChildCount(); i++) {
            rows.append(((TextView) nearby.getChildAt(i).findViewById(R.id.nearby_vehicle_name)).getText()).append(' ')
                    .append(((TextView) nearby.getChildAt(i).findViewById(R.id.nearby_vehicle_distance)).getText()).append("; ");
        }
        // Nearest first, in the user's unit, though the server sends them in its own order
        assertEquals("Truck 102 0 Miles; Truck 101 3 Miles; Van 103 65 Miles; ", rows.toString());
        // pickVehicle returns the intent the picker started after confirming, which must name
        // ZoneProActivity.
        Intent next = TestSession.pickVehicle(picker, "Truck 101");

        assertEquals(ZoneProActivity.class.getName(), next.getComponent().getClassName());
        PrefsConfig prefs = new PrefsConfig();
        assertEquals(101, prefs.getLongValue("VehicleId"));
        assertTrue(prefs.getBooleanValue("VEHICLE_SELECTED"));
        assertEquals("Truck 101", prefs.getString("VEHICLE_NAME"));
        // The associated name is the SSID format followed by the device serial: RIDECAM_ plus
        // ZP10001 gives RIDECAM_ZP10001.
        assertEquals("RIDECAM_", prefs.getString("SSID_FORMAT"));
        assertEquals("RIDECAM_ZP10001", prefs.getString("ASSOCIATED_ZONEPRO"));
        assertEquals(701, prefs.getLongValue("VehicleDeviceId"));
        assertTrue(prefs.getBooleanValue("ZoneProAssociated"));
        // The local row for vehicle 101 carries the same device serial and device id that the
        // preferences hold.
        VehicleModel row = new VehicleRepo(RuntimeEnvironment.getApplication()).getRecord(null, "id=?", new String[]{"101"}, null);
        assertEquals("ZP10001", row.getDeviceSerialNumber());
        assertEquals(701, row.getVehicleDeviceId());
        // is_selected=1 picks out the trailers attached to the confirmed vehicle, and only 201 is
        // attached.
        ArrayList<TrailerModel> attached = new TrailerRepo(RuntimeEnvironment.getApplication()).getRecords(null, "is_selected=1", null, null);
        assertEquals(1, attached.size());
        assertEquals(201, attached.get(0).getId());
        // The server's vehicle record now holds DriverId 7, which assigns the vehicle to the
        // signed-in driver.
        assertEquals(7, backend.records("Vehicle").get(0).get("DriverId").getAsLong());
    }
}
