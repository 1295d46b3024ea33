/*
 * Checks the trip-event part of the base activity without any screen: the idle alarm receiver and
 * the covered distance lookup. Setup empties the test database and writes the current user,
 * vehicle, device and trip ids into preferences. It also sets a current location and timezone on
 * the application companion and stores the running trip 9001. The stored event is expected to copy
 * those ids, the trip guid, the latitude and the timezone. The companion's location and timezone
 * stay set between tests, so they are reset to null after each one.
 */
package com.pellebex.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;

import com.pellebex.core.constants.Actions;
import com.pellebex.core.enums.EventType;
import com.pellebex.core.models.TripModel;
import com.pellebex.core.models.ZoneProEventModel;
import com.pellebex.infra.alarms.ZDAlarmReceiver;
import com.pellebex.infra.db.TestDatabase;
import com.pellebex.infra.db.repositories.TripRepo;
import com.pellebex.infra.db.repositories.ZoneProEventRepo;
import com.pellebex.infra.prefs.PrefsConfig;
import com.pellebex.infra.services.EventSyncService;

import java.util.ArrayList;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityEventsTest {

    /**
     * Application context, used by the repositories and for reading which services were started.
     */
    private ZDDriverApplication app;

    @Before
    public void currentTrip() throws Exception {
        // The reset comes first so that lookups by trip id find only the trip inserted here.
        TestDatabase.reset();
        app = ZDDriverApplication.getAppContext();
        PrefsConfig prefs = new PrefsConfig();
        prefs.setLongValue("UserId", 7);
        prefs.setLongValue("VehicleId", 42);
        prefs.setLongValue("VehicleDeviceId", 420);
        prefs.setLongValue("VehicleDeviceTripId", 9001);
        prefs.setString("VehicleDeviceTripGuid", "trip-guid-9001");
        prefs.setBooleanValue("isMonitoring", true);
        Location fix = new Location("gps");
        fix.setLatitude(52.37);
        fix.setLongitude(4.89);
        // The latitude 52.37 of this fix is expected to appear in the stored event.
        ZDDriverApplication.Companion.setCurrentLocation(fix);
        ZDDriverApplication.Companion.setTimezone(TimeZone.getTimeZone("Europe/Amsterdam"));

        TripModel trip = new TripModel();
        trip.setTripId(9001);
        trip.setUserId(7);
        trip.setVehicleDeviceId(420);
        trip.setUuid("trip-guid-9001");
        trip.setTripStatus(1);
        // getCoveredDistance(9001) must return this 1234.5.
        trip.setDistance(1234.5);
        trip.setTripStatusDateTime("2024-03-15T10:00:00");
        trip.setStartDateTime("2024-03-15T10:00:00");
        trip.setTimeZone("Europe/Amsterdam");
        new TripRepo(app).insert(trip);
    }

    @After
    public void clearState() {
        // Nulling the companion's values keeps later tests from seeing this trip's location and
        // zone.
        ZDDriverApplication.Companion.setCurrentLocation(null);
        ZDDriverApplication.Companion.setTimezone(null);
    }

    /** The idle alarm's receiver stores an IDLING event of the running trip and starts the event sync. */
    @Test
    public void idleAlarmStoresEventOfCurrentTrip() throws Exception {
        // onReceive is called directly with the idle action, as the alarm would deliver it.
        new ZDAlarmReceiver().onReceive(app, new Intent(Actions.ZONEPRO_IDLE_EVENT));

        // Events are looked up by the trip id held in preferences; exactly one means a single
        // alarm stores a single event.
        ArrayList<ZoneProEventModel> events = new ZoneProEventRepo(app).getRecords(null, "trip_id=?", new String[]{"9001"}, null);
        assertEquals(1, events.size());
        ZoneProEventModel event = events.get(0);
        assertEquals(EventType.IDLING.getType(), event.getEventType());
        assertEquals("trip-guid-9001", event.getTripUuid());
        assertEquals(7, event.getUserId());
        assertEquals(42, event.getVehicleId());
        assertEquals(420, event.getVehicleDeviceId());
        // A tolerance of 1e-9 compares a double that should be copied unchanged.
        assertEquals(52.37, event.getLatitude(), 1e-9);
        assertEquals("Europe/Amsterdam", event.getTimeZone());
        assertTrue(event.isEvent());

        // The receiver also starts the event sync service; the shadow application records each
        // service started.
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(started);
        assertEquals(EventSyncService.class.getName(), started.getComponent().getClassName());
    }

    /** The event and location syncs send the trip's covered distance and guid; an unknown trip has none. */
    @Test
    public void coveredDistanceOfTrip() {
        // The result is a two-element array holding the distance and then the guid.
        assertArrayEquals(new Object[]{1234.5, "trip-guid-9001"}, BaseActivityEvents.getCoveredDistance(9001));
        // Trip 5 was never stored, so the lookup gives 0.0 and an empty guid.
        assertArrayEquals(new Object[]{0.0, ""}, BaseActivityEvents.getCoveredDistance(5));
    }
}
