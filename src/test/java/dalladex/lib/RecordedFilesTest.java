/*
 * Exercises the library's two stores of recordings. The Room DAO is checked for insert, lookup by
 * trip in start-time order, lookup of one recording, delete, and listing of all. The clip registry
 * is checked for records read through its own queries, and through a separate handle on its SQLite
 * file, the way the app reads it. Library singletons are reset before and after each test, so
 * every test opens its databases under its own application files.
 */
package dalladex.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The library's two stores of recordings: the Room table of raw recordings, and the clip registry
 * videoDataDB_v0 that the app reads directly.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordedFilesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    @After
    public void resetLibrary() throws Exception {
        // Carrying both annotations, this one method runs around every test.
        LibraryState.reset();
    }

    /** Room refuses queries on the main thread. */
    private static <T> T offMain(Callable<T> job) throws Exception {
        // get() blocks until the job finishes, and rethrows any failure in the job wrapped in an
        // ExecutionException.
        return Executors.newSingleThreadExecutor().submit(job).get();
    }

    /**
     * Only the trip and the start time are set; every other field keeps its default.
     */
    private static RecordedFileInfo recording(String trip, long start) {
        RecordedFileInfo info = new RecordedFileInfo();
        info.tripDocName = trip;
        info.startTs = start;
        return info;
    }

    @Test
    public void rawRecordingsAreInsertedListedAndDeleted() throws Exception {
        DataAccessObject dao = AppDatabase.getInstance(context).getDataAccessObject();
        offMain(() -> {
            // Inserted out of order, with 2000 before 1000, so the ascending order checked below
            // comes from the query and not from the order of insertion.
            dao.insertRecordedFileInfo(recording("trip-1", 2000));
            dao.insertRecordedFileInfo(recording("trip-1", 1000));
            dao.insertRecordedFileInfo(recording("trip-2", 1500));
            return null;
        });

        RecordedFileInfo[] trip1 = offMain(() -> dao.getAllFilesInfo("trip-1"));
        assertEquals(2, trip1.length);
        assertEquals(1000, trip1[0].startTs);
        assertEquals(2000, trip1[1].startTs);
        // A single recording is looked up by both trip and start time.
        assertEquals("trip-1", offMain(() -> dao.getEventRawFileInfo("trip-1", 2000)).tripDocName);

        offMain(() -> { dao.deleteRecordedFileInfo("trip-1", 2000); return null; });
        assertNull(offMain(() -> dao.getEventRawFileInfo("trip-1", 2000)));
        // getAll spans trips: after the delete, trip-1 at 1000 and trip-2 at 1500 remain.
        assertEquals(2, offMain(dao::getAll).length);
    }

    @Test
    public void clipRegistryAnswersTheAppsQueries() {
        // The trip a licensed ride stores before it records
        SharedPreferences rideInfo = context.getSharedPreferences("sharedPrefRideInfo", Context.MODE_PRIVATE);
        // commit() writes synchronously. The stored trip and driver ids, 42_1000 and 42, later
        // show up on the registry rows even though insertVideoRecord takes neither as an argument.
        rideInfo.edit().putString("sharedPrefTripID", "42_1000").putString("sharedPrefDriverID", "42").commit();
        ClipRegistry registry = ClipRegistry.getInstance(context);
        registry.insertVideoRecord("eventLaneDrift_1.mp4", "Lane-Drift-Found", -1, 54, "2024-01-01-10-00-00-000",
                "1000", "16000", 13.4f, 52.5f, 90f, 0, 1, 1, "null");
        // register files a diagnostic_raw row without any trip arguments.
        registry.register("diagnostic_cam_1.h264", "diagnostic_raw", -1, -1, "2024-01-01-10-01-00-000", 0f, 0f, 0f);

        // LMDataInfo.updateEventLocation: the event's place by its file name
        File file = new File(BitUtil.getStoragePath(context), "video_list/videoDataDB_v0");
        // A second connection to the same file, independent of the registry's own handle.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        Cursor cursor = db.query("videoDataDB_v0", null, "vidid = ?", new String[] { "eventLaneDrift_1.mp4" }, null, null, null);
        assertTrue(cursor.moveToFirst());
        assertTrue(cursor.getColumnIndex("id") != -1);
        // insertVideoRecord takes longitude before latitude: 13.4f lands in evnt_lon and 52.5f in
        // evnt_lat.
        assertEquals(52.5f, cursor.getFloat(cursor.getColumnIndexOrThrow("evnt_lat")), 0f);
        assertEquals(13.4f, cursor.getFloat(cursor.getColumnIndexOrThrow("evnt_lon")), 0f);
        cursor.close();

        // Only the clip waits for its video; the event list holds both with their full paths
        ArrayList<DriverEventListener> pending = BitUtil.toEventList(registry.queryVideoData());
        // The diagnostic row is not in queryVideoData's result, so only the clip comes back,
        // carrying the stored trip.
        assertEquals(1, pending.size());
        assertEquals("42_1000", pending.get(0).tripDocName);
        ArrayList<eventInfoList> diagnostics = registry.queryEventInfo("evnt_type LIKE ?", new String[] { "diagnostic%" });
        assertEquals(1, diagnostics.size());
        // The local location is the storage path joined with the registered file name.
        assertEquals(new File(BitUtil.getStoragePath(context), "diagnostic_cam_1.h264").getPath(),
                diagnostics.get(0).getEventLocalLocation());

        // ZoneProDiagnosticFragment removes the uploaded diagnostic rows
        db.delete("videoDataDB_v0", "evnt_type = 'diagnostic_log' OR evnt_type = 'diagnostic_raw'", null);
        db.close();
        assertTrue(registry.queryEventInfo("evnt_type LIKE ?", new String[] { "diagnostic%" }).isEmpty());
        // The clip row is still found by the trip and driver ids taken from the preferences.
        assertFalse(registry.queryEventInfo("tid = ? AND did = ?", new String[] { "42_1000", "42" }).isEmpty());
    }
}
