/*
 * Declares the SQLite schema for the ride_cam_events table and the numbered steps that build it.
 * The constructor registers five TableRevision objects through the inherited registerRevision.
 * Revision 1 creates the table with every column, and revisions 2 to 5 each add columns with ALTER
 * TABLE. Column names are kept as constants in Cols so callers can refer to them. CONTENT_URI is
 * set once when the class loads, by joining ContentDescriptor.BASE_URI with PATH.
 */
package com.pellebex.infra.db.tables.schemas;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.pellebex.infra.db.ContentDescriptor;
import com.pellebex.infra.db.tables.TableHelper;
import com.pellebex.infra.db.tables.TableRevision;

/**
 * Events
 */
public class ZoneProEventsTable extends TableHelper {
    /**
     * Every statement below, the CREATE and each ALTER, uses this name, so renaming it changes
     * which table all five revisions touch.
     */
    public static final String TABLE_NAME = "ride_cam_events";
    public static final String PATH = "ride_cam_events";
    /**
     * ZoneProTable, ZoneProMediaTable and ZoneProLogTable use 9, 11 and 15, so each of the four
     * tables has its own token.
     */
    public static final int PATH_TOKEN = 10;

    /**
     * Assigned in the static block at the end of the class rather than inline; being final, that
     * block is its only assignment.
     */
    public static final Uri CONTENT_URI;

    /**
     * Each constant holds the SQL column name, and the constant name and column name differ in
     * places: SERVER_ID is the column description and OFFSET is timezone_offset, so queries must
     * go through these constants rather than be written from the names.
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

    public ZoneProEventsTable() {
        // Revision 1 builds the whole current table in one statement. It already holds token,
        // timezone_offset and speed_unit from revision 2, the six columns of revision 3, accuracy
        // from revision 4 and zonepro_sdk_ver from revision 5. A new column therefore has to
        // appear both here and in a new revision with the next number.
        registerRevision(new TableRevision() {
            // Types follow SQLite's affinity rules: LONG matches no type keyword and gets NUMERIC
            // affinity, so whole numbers are still stored as integers, while DOUBLE gets REAL
            // affinity. No column is PRIMARY KEY, so rows are keyed by SQLite's implicit rowid and
            // nothing keeps id unique. An insert that omits vehicle_device_id, user_id or
            // vehicle_id fails on their not null constraints, and omitted flag columns read 0.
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

            public void applyRevision(SQLiteDatabase sqLiteDatabase) {
                // With if not exists this does nothing when the table is already there, so running
                // it again neither fails nor drops data.
                sqLiteDatabase.execSQL(TABLE_CREATE);
            }

            public int getRevisionNumber() {
                return 1;
            }
        });

        // SQLite rejects ADD COLUMN for a name the table already has, so each ALTER in revisions 2
        // to 5 only succeeds on a table that does not yet hold that column.
        registerRevision(new TableRevision() {
            // Static fields in an anonymous class must stay compile-time constants, like these
            // concatenations of constants; before Java 16 any other static member there fails to
            // compile.
            static final String ADD_COLUMN_TOKEN = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " +
                    Cols.TOKEN + " TEXT;";

            static final String ADD_COLUMN_OFFSET = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " +
                    Cols.OFFSET + " INTEGER;";

            static final String ADD_COLUMN_SPEED_UNIT = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " +
                    Cols.SPEED_UNIT + " INTEGER;";

            // The three statements run one after another, so if a later one throws, the earlier
            // ones have already changed the table unless the call is wrapped in a transaction.
            public void applyRevision(SQLiteDatabase sqLiteDatabase) {
                sqLiteDatabase.execSQL(ADD_COLUMN_TOKEN);
                sqLiteDatabase.execSQL(ADD_COLUMN_OFFSET);
                sqLiteDatabase.execSQL(ADD_COLUMN_SPEED_UNIT);
            }

            public int getRevisionNumber() {
                return 2;
            }
        });

        // Revision 3 adds six columns. The three flags get DEFAULT 0, so rows written before this
        // revision read 0 for them, while the three text columns read null.
        registerRevision(new TableRevision() {
            static final String ADD_COLUMN_TIMEZONE = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " +
                    Cols.TIMEZONE + " TEXT;";

            static final String ADD_COLUMN_COUNTRY_CODE = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " +
                    Cols.COUNTRY_CODE + " TEXT;";

            static final String ADD_COLUMN_LOCAL_TO_VEHICLE_TIME = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " +
                    Cols.LOCAL_TO_VEHICLE_TIME + " TEXT;";

            static final String ADD_COLUMN_IS_DAY_LIGHT_SAVING = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " +
                    Cols.IS_DAY_LIGHT_SAVING + " INTEGER DEFAULT 0;";

            static final String ADD_COLUMN_IS_GEOTAB_USER = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " +
                    Cols.IS_GEOTAB_USER + " INTEGER DEFAULT 0;";

            static final String ADD_COLUMN_IS_EVENT = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " +
                    Cols.IS_EVENT + " INTEGER DEFAULT 0;";

            public void applyRevision(SQLiteDatabase sqLiteDatabase) {
                sqLiteDatabase.execSQL(ADD_COLUMN_TIMEZONE);
                sqLiteDatabase.execSQL(ADD_COLUMN_COUNTRY_CODE);
                sqLiteDatabase.execSQL(ADD_COLUMN_LOCAL_TO_VEHICLE_TIME);
                sqLiteDatabase.execSQL(ADD_COLUMN_IS_DAY_LIGHT_SAVING);
                sqLiteDatabase.execSQL(ADD_COLUMN_IS_GEOTAB_USER);
                sqLiteDatabase.execSQL(ADD_COLUMN_IS_EVENT);
            }

            public int getRevisionNumber() {
                return 3;
            }
        });

        // accuracy takes REAL affinity like the other DOUBLE columns and reads null on rows
        // written before it was added.
        registerRevision(new TableRevision() {
            static final String ADD_COLUMN_ACCURACY = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " +
                    Cols.ACCURACY + " DOUBLE;";

            public void applyRevision(SQLiteDatabase sqLiteDatabase) {
                sqLiteDatabase.execSQL(ADD_COLUMN_ACCURACY);
            }

            public int getRevisionNumber() {
                return 4;
            }
        });

        // Revision 5, the highest number here, adds zonepro_sdk_ver as TEXT with no default, so
        // earlier rows read null.
        registerRevision(new TableRevision() {
            static final String ADD_COLUMN_ZONEPRO_SDK_VER = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " +
                    Cols.ZONEPRO_SDK_VER + " TEXT;";

            public void applyRevision(SQLiteDatabase sqLiteDatabase) {
                sqLiteDatabase.execSQL(ADD_COLUMN_ZONEPRO_SDK_VER);
            }

            public int getRevisionNumber() {
                return 5;
            }
        });
    }

    static {
        // Runs once at class initialisation; TABLE_NAME and PATH are compile-time constants and
        // are already set. The result is BASE_URI with one more path segment, ride_cam_events.
        CONTENT_URI = ContentDescriptor.BASE_URI.buildUpon().appendPath(PATH).build();
    }
}
