package dalladex.lib;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.ArrayList;

/**
 * The registry of recorded clips and diagnostic files: the table videoDataDB_v0 in
 * files/dalladex/video_list/videoDataDB_v0, opened through DatabaseHelper. Each row names its file
 * (vidid, relative to files/dalladex), the event, where and when it happened and the trip it
 * belongs to. The trip is the one RideMonitor stored in sharedPrefRideInfo when the ride started.
 */
final class ClipRegistry
{
    static final String TABLE = "videoDataDB_v0";
    private static final String CREATE_SQL = "CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "vidid TEXT, tid TEXT, did TEXT, trip_date TEXT, trip_start_time TEXT, "
            + "UPLOAD_NEED INTEGER DEFAULT 1, evnt_type TEXT DEFAULT OLD, evnt_vio_val INTEGER DEFAULT -1, "
            + "evnt_val INTEGER DEFAULT -1, evnt_TS TEXT DEFAULT OLD, evnt_lat FLOAT DEFAULT 0, "
            + "evnt_lon FLOAT DEFAULT 0, evnt_bearing FLOAT DEFAULT 0, bucket_name TEXT DEFAULT OLD, "
            + "event_end_ts TEXT DEFAULT '', event_vid_generated INTEGER DEFAULT -1, evnt_resolution INTEGER DEFAULT 0, "
            + "evnt_bitrate INTEGER DEFAULT 1, evnt_metric INTEGER DEFAULT 0, evnt_extra_ins TEXT DEFAULT '', "
            + "trip_doc_name TEXT DEFAULT '', mp4_attempt_count INTEGER DEFAULT 0, event_abs_ts TEXT DEFAULT '0', "
            + "ins_text_time_zone TEXT DEFAULT '0');";

    static ClipRegistry instance;

    private final Context context;
    private final DatabaseHelper helper;
    SQLiteDatabase database;

    private ClipRegistry(Context context)
    {
        this.context = context.getApplicationContext();
        File dir = new File(BitUtil.getStoragePath(this.context), "video_list");
        dir.mkdirs();
        helper = new DatabaseHelper(this.context, new File(dir, TABLE).getAbsolutePath(), CREATE_SQL, TABLE);
    }

    static synchronized ClipRegistry getInstance(Context context)
    {
        if (instance == null) instance = new ClipRegistry(context);
        instance.ensureOpen();
        return instance;
    }

    /**
     * Null until a ClipRegistry has been made with a context.
     */
    static synchronized ClipRegistry getInstance()
    {
        return instance;
    }

    final synchronized void ensureOpen()
    {
        if (database == null || !database.isOpen()) {
            try {
                database = helper.getWritableDatabase();
            } catch (Exception e) {
                e.printStackTrace();
                database = null;
            }
        }
    }

    static void closeCursor(Cursor cursor)
    {
        if (cursor != null && !cursor.isClosed()) cursor.close();
    }

    /**
     * Clips still waiting for their video, oldest first. Diagnostic files need none.
     */
    final Cursor queryVideoData()
    {
        ensureOpen();
        if (database == null) return null;
        return database.query(TABLE, null, "event_vid_generated <> 1 AND evnt_type NOT LIKE ?",
                new String[] { "diagnostic%" }, null, null, "id");
    }

    /**
     * Adds an event clip of the current trip. vioVal and value are the event's two numbers, ts its
     * time as text, x, y, z its longitude, latitude and bearing. Returns the row id, or -1.
     */
    final long insertVideoRecord(String videoId, String eventType, int vioVal, int value, String ts, String startTs,
            String endTs, float x, float y, float z, int metric, int resolution, int bitrate, String extraIns)
    {
        ContentValues values = eventValues(videoId, eventType, vioVal, value, ts, x, y, z);
        values.put("event_abs_ts", startTs);
        values.put("event_end_ts", endTs);
        values.put("evnt_metric", metric);
        values.put("evnt_resolution", resolution);
        values.put("evnt_bitrate", bitrate);
        values.put("evnt_extra_ins", extraIns);
        values.put("bucket_name", RideMonitor.s3Bucket);
        values.put("ins_text_time_zone", String.valueOf(TimeFormatter.isUtcMode()));
        return insert(values);
    }

    /**
     * Adds a finished file (a diagnostic recording) of the current trip; it needs no video.
     */
    final long register(String fileName, String eventType, int vioVal, int value, String ts, float x, float y, float z)
    {
        ContentValues values = eventValues(fileName, eventType, vioVal, value, ts, x, y, z);
        values.put("event_abs_ts", String.valueOf(System.currentTimeMillis()));
        values.put("event_vid_generated", 1);
        return insert(values);
    }

    /** The current trip's columns with the row's file, event and position. */
    private ContentValues eventValues(String videoId, String eventType, int vioVal, int value, String ts, float x, float y, float z)
    {
        ContentValues values = tripValues();
        values.put("vidid", videoId);
        values.put("evnt_type", eventType);
        values.put("evnt_vio_val", vioVal);
        values.put("evnt_val", value);
        values.put("evnt_TS", ts);
        values.put("evnt_lon", x);
        values.put("evnt_lat", y);
        values.put("evnt_bearing", z);
        return values;
    }

    private synchronized long insert(ContentValues values)
    {
        ensureOpen();
        return database != null ? database.insert(TABLE, null, values) : -1;
    }

    private ContentValues tripValues()
    {
        SharedPreferences rideInfo = context.getSharedPreferences("sharedPrefRideInfo", Context.MODE_PRIVATE);
        ContentValues values = new ContentValues();
        String tripId = rideInfo.getString("sharedPrefTripID", "0");
        values.put("tid", tripId);
        values.put("trip_doc_name", tripId);
        values.put("did", rideInfo.getString("sharedPrefDriverID", "0"));
        values.put("trip_date", rideInfo.getString("sharedPrefTripDate", "0"));
        values.put("trip_start_time", rideInfo.getString("sharedPrefTripStartTime", "0"));
        return values;
    }

    /**
     * The rows matching the selection as the client's event list; their files are given with
     * their full path.
     */
    final ArrayList<eventInfoList> queryEventInfo(String selection, String[] args)
    {
        ArrayList<eventInfoList> events = new ArrayList<>();
        ensureOpen();
        if (database == null) return events;
        String dir = BitUtil.getStoragePath(context);
        Cursor c = database.query(TABLE, null, selection, args, null, null, "id");
        try {
            while (c.moveToNext()) {
                eventInfoList e = new eventInfoList();
                e.eventUniqueID = c.getInt(c.getColumnIndexOrThrow("id"));
                e.eventLocalLocation = dir + File.separator + c.getString(c.getColumnIndexOrThrow("vidid"));
                e.eventType = c.getString(c.getColumnIndexOrThrow("evnt_type"));
                e.eventViolationValue = c.getInt(c.getColumnIndexOrThrow("evnt_vio_val"));
                e.eventValue = c.getInt(c.getColumnIndexOrThrow("evnt_val"));
                e.eventTimeStamp = c.getString(c.getColumnIndexOrThrow("evnt_TS"));
                e.latitude = c.getFloat(c.getColumnIndexOrThrow("evnt_lat"));
                e.longitude = c.getFloat(c.getColumnIndexOrThrow("evnt_lon"));
                e.bearing = c.getFloat(c.getColumnIndexOrThrow("evnt_bearing"));
                e.setUploadFlag(c.getInt(c.getColumnIndexOrThrow("UPLOAD_NEED")));
                e.tripId = c.getString(c.getColumnIndexOrThrow("tid"));
                e.driverId = c.getString(c.getColumnIndexOrThrow("did"));
                e.tripDate = c.getString(c.getColumnIndexOrThrow("trip_date"));
                e.tripStartTime = c.getString(c.getColumnIndexOrThrow("trip_start_time"));
                events.add(e);
            }
        } finally {
            closeCursor(c);
        }
        return events;
    }
}
