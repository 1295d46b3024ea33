/*
 * Starts a tracked trip with TripRun and follows it through the database. It covers the trip row
 * made at start, a vehicle_location row for each fix, the distance summed from the fixes, and the
 * row once tracking is stopped. A second test checks that a fix's speed uses the exact time gap to
 * the previous fix, milliseconds included.
 */
package com.pellebex.infra.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import com.pellebex.TestSession;
import com.pellebex.app.ZDDriverApplication;
import com.pellebex.core.enums.TripStatus;
import com.pellebex.core.models.TripModel;
import com.pellebex.core.models.VehicleLocationModel;
import com.pellebex.infra.db.repositories.TripRepo;
import com.pellebex.infra.db.repositories.VehicleLocationRepo;
import com.pellebex.infra.prefs.PrefsConfig;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Location capture during a trip (J26): the trip's row, its fixes as vehicle_location rows, its distance, its end. */
@RunWith(RobolectricTestRunner.class)
public class TripLocationTest {

    @Before
    public void connect() throws Exception {
        TestSession.connect();
    }

    @Test
    public void fixesOfTrackedTripBecomeLocationRowsAndTripDistance() throws Exception {
        TripRun trip = new TripRun().start();
        PrefsConfig prefs = new PrefsConfig();
        // While tracking is on, the trip's id and GUID are kept in preferences, and the row is
        // looked up by that id.
        long tripId = prefs.getLongValue("VehicleDeviceTripId");
        String[] args = new String[]{String.valueOf(tripId)};
        TripRepo trips = new TripRepo(trip.app);
        TripModel row = trips.getRecord(null, "trip_id=?", args, null);
        assertEquals(prefs.getString("VehicleDeviceTripGuid"), row.getUuid());
        assertEquals(TripStatus.START.getStatus(), row.getTripStatus());
        // The row carries the device id of the vehicle picked at start, 701 for this truck.
        assertEquals(701, row.getVehicleDeviceId());

        // Three fixes: 100 m in 10 s, 150 m in 10 s and 50 m in 5 s, which add up to 300 m of
        // distance.
        trip.fix(TripRun.after(100, 10));
        trip.fix(TripRun.after(150, 10));
        trip.fix(TripRun.after(50, 5));

        ArrayList<VehicleLocationModel> locations = new VehicleLocationRepo(trip.app).getRecords(null, "trip_id=?", args, null);
        assertEquals(3, locations.size());
        // The second fix covers 150 m in 10 s, so its speed is 15.0.
        assertEquals(15.0, locations.get(1).getSpeed(), 0.01);
        assertEquals(300.0, trips.getRecord(null, "trip_id=?", args, null).getDistance(), 0.01);
        // The fixes also make the app ask for the location sync service.
        assertNotNull(trip.started(VehicleLocationSyncService.class));
        // Standing still arms the idle alarm (the vehicle picked has a camera)
        trip.fix(TripRun.after(0, 10));
        assertTrue(prefs.getBooleanValue("IS_IDLE_ALARM_SET"));

        // Clicking the tracking button again and confirming stops the trip.
        trip.clickTracking();
        // Hands the capture service the latest start the app asked for, as the system would, so
        // that it handles the stop.
        trip.capture.onStartCommand(trip.started(EventCaptureService.class), 0, 2);
        row = trips.getRecord(null, "trip_id=?", args, null);
        assertEquals(TripStatus.STOP.getStatus(), row.getTripStatus());
        assertNotNull(row.getEndDateTime());
        assertEquals(300.0, row.getDistance(), 0.01);
        // After the stop, the id drops to 0 and the GUID is empty, while the row keeps its 300 m
        // distance.
        assertEquals(0, prefs.getLongValue("VehicleDeviceTripId"));
        assertTrue(prefs.getString("VehicleDeviceTripGuid").isEmpty());
    }

    /** The speed of a fix is taken over the whole gap to the last one, fractions of a second included. */
    @Test
    public void speedCountsTheFractionOfASecond() throws Exception {
        TripRun trip = new TripRun().start();
        Location fix = TripRun.after(12, 2);
        // Now the fix lies 12 m north and 2.5 s after the last one, so its speed is 12 / 2.5 =
        // 4.8.
        fix.setTime(fix.getTime() + 500);
        trip.fix(fix);
        assertEquals(4.8, ZDDriverApplication.Companion.getBlipSpeed(), 0.05);
    }
}
