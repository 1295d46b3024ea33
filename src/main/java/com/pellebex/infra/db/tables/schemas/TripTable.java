/*
 * Defines the schema of the trip_table SQLite table: its name, content URI, the column names used
 * in SQL, and two revisions that build or extend it. The constructor hands both revisions to the
 * inherited registerRevision. Revision 1 runs one create statement that holds every column. The
 * revision reporting 6 runs twelve ALTER TABLE statements, each adding one column. Callers should
 * refer to columns through Cols, because several constant names differ from the column text they
 * hold.
 */
package com.pellebex.infra.db.tables.schemas;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.pellebex.infra.db.ContentDescriptor;
import com.pellebex.infra.db.tables.TableHelper;
import com.pellebex.infra.db.tables.TableRevision;

public class TripTable extends TableHelper {

    /**
     * TABLE_NAME and PATH hold the same text but have different jobs: the first names the table in
     * SQL, and the second becomes the last segment of CONTENT_URI.
     */
    public static final String TABLE_NAME = "trip_table";
    public static final String PATH = "trip_table";
    /**
     * Token 13 differs from the tokens 1, 2, 12 and 14 given to the user, vehicle, vehicle
     * location and Vienna config tables.
     */
    public static final int PATH_TOKEN = 13;

    /**
     * Built once at class load by appending PATH to ContentDescriptor.BASE_URI, so the URI ends in
     * /trip_table.
     */
    public static final Uri CONTENT_URI = ContentDescriptor.BASE_URI.buildUpon().appendPath(PATH).build();

    public static class Cols {

        public static final String TRIP_ID                    = "trip_id";

        /**
         * The constant is named PERSON_ID but the column it names is user_id. Likewise TRIP_STATUS
         * names status and OFFSET names timezone_offset, so SQL text must use these constants
         * rather than the constant names.
         */
        public static final String PERSON_ID                  = "user_id";

        public static final String LATITUDE                   = "latitude";

        public static final String LONGITUDE                  = "longitude";

        public static final String ALTITUDE                   = "altitude";

        public static final String BEARING                    = "bearing";

        public static final String SPEED                      = "speed";

        public static final String DISTANCE                   = "distance";

        public static final String UUID                       = "uuid";

        public static final String DATE                       = "date";

        public static final String START_TIME                 = "start_time";

        public static final String END_TIME                   = "end_time";

        public static final String VEHICLE_DEVICE_ID          = "vehicle_device_id";

        public static final String TRIP_STATUS                = "status";

        public static final String VEHICLE_ID                 = "vehicle_id";

        public static final String TOKEN                      = "token";

        public static final String OFFSET                     = "timezone_offset";

        public static final String SPEED_UNIT                 = "speed_unit";

        public static final String TIMEZONE                   = "timezone";

        public static final String COUNTRY_CODE                = "country_code";

        public static final String LOCAL_TO_VEHICLE_TIME  = "local_to_vehicle_time";

        public static final String IS_DAY_LIGHT_SAVING        = "is_day_light_saving";

        public static final String IS_GEOTAB_USER        = "is_geotab_user";

        public static final String ACCURACY        = "accuracy";

        public static final String ZONEPRO_SDK_VER        = "zonepro_sdk_ver";

        public static final String IS_SYNCED        = "is_synced";


    }
	/**
	 * Both revision fields are instance initializers, which Java runs before the constructor body
	 * even though they are declared below it, so the objects passed here are already assigned.
	 */
	public TripTable(){
        registerRevision(tableCreate1);
        registerRevision(tableVersion2);
    }

    private TableRevision tableCreate1 = new TableRevision() {
        // SQLite gives LONG columns numeric affinity and DOUBLE columns real affinity. Only
        // user_id and vehicle_id are not null, and the three flag columns default to 0. The if not
        // exists clause leaves an existing table untouched.
        private final String TABLE_CREATE = "create table if not exists " + TABLE_NAME + "("
                + Cols.PERSON_ID + "  LONG not null, "
                + Cols.TRIP_ID + " LONG  ,"
                + Cols.LATITUDE + " DOUBLE, "
                + Cols.LONGITUDE + " DOUBLE, "
                + Cols.ALTITUDE + " DOUBLE, "
                + Cols.BEARING + " DOUBLE, "
                + Cols.SPEED + " DOUBLE, "
                + Cols.DISTANCE + " DOUBLE, "
                + Cols.UUID + " TEXT ,"
                + Cols.DATE + " TEXT ,"
                + Cols.START_TIME + " TEXT ,"
                + Cols.END_TIME + " TEXT ,"
                + Cols.VEHICLE_DEVICE_ID + " LONG , "
                + Cols.TRIP_STATUS + " LONG ,  " + Cols.VEHICLE_ID + " LONG not null, "
                + Cols.TOKEN + " TEXT, "
                + Cols.OFFSET + " INTEGER, "
                + Cols.SPEED_UNIT + " INTEGER, "
                + Cols.TIMEZONE + " TEXT, "
                + Cols.COUNTRY_CODE + " TEXT, "
                + Cols.LOCAL_TO_VEHICLE_TIME  + " TEXT, "
                + Cols.IS_DAY_LIGHT_SAVING + " INTEGER DEFAULT 0, "
                + Cols.IS_GEOTAB_USER   + " INTEGER DEFAULT 0, "
                + Cols.ACCURACY + " DOUBLE, "
                + Cols.ZONEPRO_SDK_VER + " TEXT, "
                + Cols.IS_SYNCED + " INTEGER DEFAULT 0 );";
        @Override
        public int getRevisionNumber() {
            return 1;
        }

        @Override
        public void applyRevision(SQLiteDatabase db) {
            db.execSQL(TABLE_CREATE);

        }
    };

    private TableRevision tableVersion2 = new TableRevision() {

        // Each statement adds one column with the type the create statement gives it. The
        // exception is vehicle_id, which is added without not null, because SQLite refuses ADD
        // COLUMN for a NOT NULL column that has no non-null default.
        final static String ADD_COLUMN_ACCURACY = "ALTER TABLE " + TABLE_NAME+ " ADD COLUMN " + Cols.ACCURACY   + " DOUBLE;";
        final static String ADD_COLUMN_ZONEPRO_SDK_VER = "ALTER TABLE " + TABLE_NAME+ " ADD COLUMN " + Cols.ZONEPRO_SDK_VER + " TEXT;";
        final static String ADD_COLUMN_IS_SYNCED = "ALTER TABLE "+TABLE_NAME+" ADD COLUMN "+Cols.IS_SYNCED+" INTEGER DEFAULT 0;";
        final static String ADD_COLUMN_LOCAL_TO_VEHICLE_TIME = "ALTER TABLE " + TABLE_NAME+" ADD COLUMN "+ Cols.LOCAL_TO_VEHICLE_TIME+" TEXT;";
        final static String ADD_COLUMN_IS_DAY_LIGHT_SAVING ="ALTER TABLE "+TABLE_NAME+" ADD COLUMN "+Cols.IS_DAY_LIGHT_SAVING+" INTEGER DEFAULT 0;";
        final static String ADD_COLUMN_IS_GEOTAB_USER = "ALTER TABLE "+TABLE_NAME+" ADD COLUMN "+Cols.IS_GEOTAB_USER+" INTEGER DEFAULT 0;";
        final static String ADD_COLUMN_COUNTRY_CODE = "ALTER TABLE "+TABLE_NAME+" ADD COLUMN "+Cols.COUNTRY_CODE+" TEXT;";
        final static String ADD_COLUMN_TIMEZONE = "ALTER TABLE "+TABLE_NAME+" ADD COLUMN "+Cols.TIMEZONE+" TEXT;";
        final static String ADD_COLUMN_SPEED_UNIT = "ALTER TABLE " + TABLE_NAME+" ADD COLUMN "+ Cols.SPEED_UNIT+" INTEGER;";
        final static String ADD_COLUMN_OFFSET   = "ALTER TABLE " + TABLE_NAME+" ADD COLUMN "+ Cols.OFFSET+" INTEGER;";
        final static String ADD_COLUMN_TOKEN    = "ALTER TABLE " + TABLE_NAME+" ADD COLUMN "+ Cols.TOKEN+" TEXT;";
        final static String ADD_COLUMN_VEHICLE_ID = "ALTER TABLE "+TABLE_NAME+" ADD COLUMN "+Cols.VEHICLE_ID+" LONG;";

        @Override
        public int getRevisionNumber() {
            // Reports 6, not 2, even though it is the second revision registered.
            return 6;
        }

        @Override
        public void applyRevision(SQLiteDatabase db) {

            // SQLite rejects ADD COLUMN for a name the table already has, and the create statement
            // already holds all twelve of these columns. These statements therefore succeed only
            // on a table that lacks them. The first failing execSQL throws, and the calls after it
            // do not run.
            db.execSQL(ADD_COLUMN_VEHICLE_ID);
            db.execSQL(ADD_COLUMN_TOKEN);
            db.execSQL(ADD_COLUMN_OFFSET);
            db.execSQL(ADD_COLUMN_SPEED_UNIT);
            db.execSQL(ADD_COLUMN_TIMEZONE);
            db.execSQL(ADD_COLUMN_COUNTRY_CODE);
            db.execSQL(ADD_COLUMN_LOCAL_TO_VEHICLE_TIME);
            db.execSQL(ADD_COLUMN_IS_DAY_LIGHT_SAVING);
            db.execSQL(ADD_COLUMN_IS_GEOTAB_USER);
            db.execSQL(ADD_COLUMN_ACCURACY);
            db.execSQL(ADD_COLUMN_ZONEPRO_SDK_VER);
            db.execSQL(ADD_COLUMN_IS_SYNCED);
        }
    };
}
