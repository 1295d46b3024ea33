/*
 * Runs a tracked trip through TripRun and checks that the sync services send its trip, events,
 * media and locations to the backend and then remove them from the device. It also checks that a
 * failed sync leaves them waiting for the next run. startTrip waits for the begin-trip event sync
 * to finish, then feeds two fixes and SDK code -40. Each test therefore starts with one unsynced
 * event and two location rows. Sync services run only inside TripRun.syncUntil, which passes every
 * start the app asks for to that service's onHandleIntent on the test thread until its condition
 * holds.
 */
package com.pellebex.infra.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.pellebex.TestSession;
import com.pellebex.app.ZDDriverApplication;
import com.pellebex.core.constants.AppConstants;
import com.pellebex.core.enums.EventType;
import com.pellebex.infra.db.repositories.TripRepo;
import com.pellebex.infra.db.repositories.VehicleLocationRepo;
import com.pellebex.infra.db.repositories.ZoneProEventRepo;
import com.pellebex.infra.db.repositories.ZoneProLogRepo;
import com.pellebex.infra.db.repositories.ZoneProMediaRepo;
import com.pellebex.infra.netio.DataRequest;
import com.pellebex.infra.prefs.PrefsConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import dalladex.lib.DriverMonitor;
import stubs.backend.FleetBackend;

/** Background sync of a trip's events, media, status and locations to the backend (J27). */
@RunWith(RobolectricTestRunner.class)
public class SyncServicesTest {

    /**
     * The backend returned by TestSession.connect; its records are what the app sent.
     */
    private FleetBackend backend;
    private TripRun trip;
    /**
     * The trip's GUID is read once at start, and the trip, event and location records sent for
     * this trip are checked against it.
     */
    private String guid;

    @Before
    public void startTrip() throws Exception {
        backend = TestSession.connect();
        trip = new TripRun().start();
        guid = new PrefsConfig().getString("VehicleDeviceTripGuid");
        // The event sync the posted trip started (its begin-trip log) ends first: a start while a
        // run is in progress is dropped, and the run doesn't see rows stored after it began
        trip.syncUntil(() -> trips("is_synced=1") == 1 && !ZDDriverApplication.Companion.getEventSyncingInProgress());
        // Each fix is 100 m north of the last and 10 s later; together they make the two location
        // rows the tests count.
        trip.fix(TripRun.after(100, 10));
        trip.fix(TripRun.after(100, 10));
        // Code -40 makes the capture service store an event for this trip, which the first test
        // later finds on the backend as harsh braking.
        TripRun.sdkEvent(-40);
    }

    @Test
    public void eventsMediaTripAndLocationsReachBackendAndLeaveTheDevice() throws Exception {
        // The camera library's clip of the harsh braking and its registry row
        File dalladex = new File(trip.app.getExternalFilesDir(null), "dalladex");
        // video_list holds the library's registry database, and the clip itself sits one level up.
        new File(dalladex, "video_list").mkdirs();
        File clip = new File(dalladex, "clip.mp4");
        try (FileOutputStream out = new FileOutputStream(clip)) {
            // Only the clip's name and its existence are checked, so its content does not matter.
            out.write(new byte[2048]);
        }
        SQLiteDatabase registry = SQLiteDatabase.openOrCreateDatabase(new File(dalladex, "video_list/videoDataDB_v0"), null);
        // The table holds the clip's name and the event's position; evnt_lat 39.97 comes back
        // later as the event's Latitude.
        registry.execSQL("CREATE TABLE videoDataDB_v0 (id INTEGER PRIMARY KEY, vidid TEXT, evnt_lat FLOAT, evnt_lon FLOAT)");
        ContentValues row = new ContentValues();
        row.put("vidid", "clip.mp4");
        row.put("evnt_lat", 39.97f);
        row.put("evnt_lon", -83.0f);
        registry.insert("videoDataDB_v0", null, row);
        registry.close();
        // Code -9000 reports a media file for the last event, giving its name and a time.
        sdkString(-9000, "Harsh-Braking", "clip.mp4", "2026-01-05 10:00:00", "0");

        // Waits for the event, both locations and the end of the event sync, so the next start is
        // not dropped as one arriving mid-run.
        trip.syncUntil(() -> backend.records("Event").size() == 1 && backend.records("Location").size() == 2
                && !ZDDriverApplication.Companion.getEventSyncingInProgress());
        TripRun.sdkEvent(-354);
        // The wait ends only when the event table is empty, and the assertions below build on
        // that.
        trip.syncUntil(() -> new ZoneProEventRepo(trip.app).getDataRows(null, null) == 0);

        JsonObject tripRecord = backend.records("Trip").get(0);
        assertEquals(guid, tripRecord.get("VehicleDeviceTripGuid").getAsString());
        assertEquals(1, tripRecord.get("TripStatus").getAsInt());
        JsonObject event = backend.records("Event").get(0);
        assertEquals(EventType.HARSH_BREAKING.getType(), event.get("EventTypeId").getAsInt());
        assertEquals(guid, event.get("VehicleDeviceTripGuid").getAsString());
        assertEquals(39.97, event.get("Latitude").getAsDouble(), 1e-4);
        assertTrue(logged(EventType.BEGIN_TRIP.getType()).get("IsStartTrip").getAsBoolean());
        assertEquals(0, new ZoneProLogRepo(trip.app).getDataRows(null, null));
        List<JsonObject> media = backend.records("Media");
        assertEquals(1, media.size());
        // The media record points to its event through EventId in FieldName, and the file name is
        // sent without the .mp4 extension.
        assertEquals(event.get("EventId").getAsString(), media.get(0).get("FieldName").getAsString());
        assertEquals("clip", media.get(0).get("FileName").getAsString());
        assertEquals(0, new ZoneProMediaRepo(trip.app).getDataRows(null, null));
        // The clip is removed from the device once its upload has gone through.
        assertFalse(clip.exists());
        assertEquals(guid, backend.records("Location").get(1).get("VehicleDeviceTripGuid").getAsString());
        assertEquals(0, new VehicleLocationRepo(trip.app).getDataRows(null, null));
    }

    @Test
    public void failedSyncKeepsRowsPendingForTheNextRun() throws Exception {
        PrefsConfig prefs = new PrefsConfig();
        // Binds a free port and closes it at once, so the URL points at a port that nothing
        // listens on and connections are refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            prefs.setString(AppConstants.SERVER_URL, "http://127.0.0.1:" + closed.getLocalPort() + "/");
        }
        // Makes the next request build Retrofit again, now with the refused URL.
        DataRequest.Companion.clearRetrofit();
        ZDDriverApplication.Companion.getAppContext().startEventSyncService();
        // A failed run still clears the in-progress flag, which is what this wait watches.
        trip.syncUntil(() -> !ZDDriverApplication.Companion.getEventSyncingInProgress());
        // The event stays marked unsynced and both location rows stay, so a failed run loses
        // nothing.
        assertEquals(1, new ZoneProEventRepo(trip.app).getDataRows("is_event_synced=0", null));
        assertEquals(2, new VehicleLocationRepo(trip.app).getDataRows(null, null));

        // Back to the working backend; the same rows are sent on this run.
        prefs.setString(AppConstants.SERVER_URL, backend.url());
        DataRequest.Companion.clearRetrofit();
        ZDDriverApplication.Companion.getAppContext().startEventSyncService();
        trip.syncUntil(() -> new ZoneProEventRepo(trip.app).getDataRows("is_event_synced=0", null) == 0);
        // Exactly one event record shows that the failed run sent nothing.
        assertEquals(1, backend.records("Event").size());
    }

    private int trips(String selection) {
        return new TripRepo(trip.app).getDataRows(selection, null);
    }

    private JsonObject logged(int eventType) {
        // Returns the first LogEvent record of the given type and throws if the app never logged
        // that type.
        for (JsonObject log : backend.records("LogEvent")) {
            if (log.get("EventTypeId").getAsInt() == eventType) return log;
        }
        throw new AssertionError("no log event " + eventType);
    }

    /** The camera library's report with strings (-9000: a media file of the last event). */
    private static void sdkString(int code, String... values) throws Exception {
        // The field is static, so it is read with get(null); it holds the callback registered with
        // the library.
        Field callback = DriverMonitor.class.getDeclaredField("stringEventCallback");
        callback.setAccessible(true);
        ((DriverMonitor.EventCallbackString) callback.get(null)).evntCallBackStringFunc(code, 0, values);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
