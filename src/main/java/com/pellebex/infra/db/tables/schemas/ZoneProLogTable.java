/*
 * Declares the SQLite schema for the log_events table and the revisions that build it; its columns
 * have the same names and types as ride_cam_events in ZoneProEventsTable. The constructor
 * registers three TableRevision objects numbered 3, 4 and 5. Revision 3 creates the table with all
 * columns, and revisions 4 and 5 add accuracy and zonepro_sdk_ver. CONTENT_URI is set once at
 * class load from ContentDescriptor.BASE_URI and PATH.
 */
package com.pellebex.infra.db.tables.schemas;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.pellebex.infra.db.ContentDescriptor;
import com.pellebex.infra.db.tables.TableHelper;
import com.pellebex.infra.db.tables.TableRevision;

/**
 * log
 */
public class ZoneProLogTable extends TableHelper {
    /**
     * Differs from the events table name, so the two tables stay separate even though their
     * columns match.
     */
    public static final String TABLE_NAME = "log_events";
    public static final String PATH = "log_events";
    /**
     * This table takes 15, against 9, 10 and 11 for the other three tables.
     */
    public static final int PATH_TOKEN = 15;

    public static final Uri CONTENT_URI;

    /**
     * This is a separate copy of the events columns. A change to one Cols class does not reach the
     * other, so both must be edited to keep the two schemas equal.
     */
    public static class Cols {
        public static final String EVENT_ID = "id";
        public static final String TRIP_ID = "trip_id";
        public static final String TRIP_UUID = "trip_uuid";
        public static final String EVENT_TYPE = "event_type";
        public static final String EVENT_VALUE = "event_value";
        public static final String EVENT_VIOLATION_VALUE = "event_vio_value";
        public static final String TIMESTAMP = "timestamp";
        public static final String LATITUDE = "latitude";
        public static final String LONGITUDE = "longitude";
        public static final String ALTITUDE = "altitude";
        public static final String BEARING = "bearing";
        public static final String SPEED = "speed";
        public static final String DATE = "date";
        public static final String SERVER_ID = "description";
        public static final String MEDIA_ID = "media_id";
        public static final String MEDIA_TYPE = "media_type";
        public static final String IS_EVENT_SYNCED = "is_event_synced";
        public static final String IS_MEDIA_SYNCED = "is_media_synced";
        public static final String VIDEO_PATH = "video_path";
        public static final String IMAGE_PATH = "image_path";
        public static final String VEHICLE_DEVICE_ID = "vehicle_device_id";
        public static final String USER_ID = "user_id";
        public static final String VEHICLE_ID = "vehicle_id";
        public static final String IS_START_TRIP = "is_start_trip";
        public static final String TOKEN = "token";
        public static final String OFFSET = "timezone_offset";
        public static final String SPEED_UNIT = "speed_unit";
        public static final String TIMEZONE = "timezone";
        public static final String COUNTRY_CODE = "country_code";
        public static final String LOCAL_TO_VEHICLE_TIME = "local_to_vehicle_time";
        public static final String IS_DAY_LIGHT_SAVING = "is_day_light_saving";
        public static final String IS_GEOTAB_USER = "is_geotab_user";
        public static final String IS_EVENT = "is_event";
        public static final String ACCURACY = "accuracy";
        public static final String ZONEPRO_SDK_VER = "zonepro_sdk_ver";
    }

    public ZoneProLogTable() {
        // The first revision is numbered 3, not 1. Its create statement already includes accuracy
        // and zonepro_sdk_ver, the columns that revisions 4 and 5 add.
        registerRevision(new TableRevision() {
            // Uses the same column list and types as the events table. LONG columns get NUMERIC
            // affinity, the three ids marked not null must be given on every insert, and the flag
            // columns default to 0.
            private final String TABLE_CREATE =
                    "create table if not exists " + TABLE_NAME + "(" +
                        Cols.EVENT_ID + " LONG, " +
                        Cols.TRIP_ID + " LONG, " +
                        Cols.TRIP_UUID + " TEXT, " +

                        Cols.EVENT_TYPE + " INTEGER, " +
                        Cols.EVENT_VALUE + " DOUBLE, " +
                        Cols.EVENT_VIOLATION_VALUE + " DOUBLE, " +

                        Cols.TIMESTAMP + " LONG, " +
                        Cols.LATITUDE + " DOUBLE, " +
                        Cols.LONGITUDE + " DOUBLE, " +
                        Cols.ALTITUDE + " DOUBLE, " +
                        Cols.BEARING + " DOUBLE, " +
                        Cols.SPEED + " DOUBLE, " +
                        Cols.DATE + " TEXT, " +
                        Cols.SERVER_ID + " TEXT, " +

                        Cols.MEDIA_ID + " LONG, " +
                        Cols.MEDIA_TYPE + " INTEGER, " +

                        Cols.IS_EVENT_SYNCED + " INTEGER DEFAULT 0, " +
                        Cols.IS_MEDIA_SYNCED + " INTEGER DEFAULT 0, " +
                        Cols.VIDEO_PATH + " TEXT, " +
                        Cols.IMAGE_PATH + " TEXT, " +
                        Cols.VEHICLE_DEVICE_ID + " LONG not null, " +
                        Cols.USER_ID + "  LONG not null, " +
                        Cols.VEHICLE_ID + " LONG not null, " +
                        Cols.IS_START_TRIP + " INTEGER DEFAULT 0, " +
                        Cols.TOKEN + " TEXT, " +
                        Cols.OFFSET + " INTEGER, " +
                        Cols.SPEED_UNIT + " INTEGER, " +
                        Cols.TIMEZONE + " TEXT, " +
                        Cols.COUNTRY_CODE + " TEXT, " +
                        Cols.LOCAL_TO_VEHICLE_TIME + " TEXT, " +
                        Cols.IS_DAY_LIGHT_SAVING + " INTEGER DEFAULT 0, " +
                        Cols.IS_GEOTAB_USER + " INTEGER DEFAULT 0, " +
                        Cols.IS_EVENT + " INTEGER DEFAULT 0, " +
                        Cols.ACCURACY + " DOUBLE, " +
                        Cols.ZONEPRO_SDK_VER + " TEXT " +
                    ");";

            public void applyRevision(SQLiteDatabase database) {
                // With if not exists this does not fail when log_events is already present.
                database.execSQL(TABLE_CREATE);
            }

            public int getRevisionNumber() {
                return 3;
            }
        });

        // SQLite's ALTER TABLE ADD COLUMN fails if accuracy is already present, so this only
        // succeeds on a table made without that column.
        registerRevision(new TableRevision() {
            static final String ADD_COLUMN_ACCURACY = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " +
                    Cols.ACCURACY + " DOUBLE;";

            public void applyRevision(SQLiteDatabase database) {
                database.execSQL(ADD_COLUMN_ACCURACY);
            }

            public int getRevisionNumber() {
                return 4;
            }
        });

        // zonepro_sdk_ver has no default, so rows written before it existed read null.
        registerRevision(new TableRevision() {
            static final String ADD_COLUMN_ZONEPRO_SDK_VER = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " +
                    Cols.ZONEPRO_SDK_VER + " TEXT;";

            public void applyRevision(SQLiteDatabase database) {
                database.execSQL(ADD_COLUMN_ZONEPRO_SDK_VER);
            }

            public int getRevisionNumber() {
                return 5;
            }
        });
    }

    static {
        // Appends the segment log_events to ContentDescriptor.BASE_URI when the class is first
        // initialised.
        CONTENT_URI = ContentDescriptor.BASE_URI.buildUpon().appendPath(PATH).build();
    }
}
