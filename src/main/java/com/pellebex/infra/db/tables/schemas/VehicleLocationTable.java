/*
 * Defines the schema of the vehicle_location SQLite table, which stores location samples tied to a
 * user, vehicle and trip, each with a sync flag. The constructor registers three revisions,
 * reporting 1, 3 and 4. The first creates the table with every column, and the later two add nine
 * of those columns through ALTER TABLE. Its column constants repeat many of the trip table's names
 * and text, such as timezone_offset behind OFFSET.
 */
package com.pellebex.infra.db.tables.schemas;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.pellebex.infra.db.ContentDescriptor;
import com.pellebex.infra.db.tables.TableHelper;
import com.pellebex.infra.db.tables.TableRevision;

public class VehicleLocationTable extends TableHelper {

    public static final String TABLE_NAME = "vehicle_location";
    public static final String PATH       = "vehicle_location";
    /**
     * Token 12 differs from the tokens 1, 2, 13 and 14 given to the user, vehicle, trip and Vienna
     * config tables.
     */
    public static final int PATH_TOKEN    = 12;

    /**
     * Built once at class load by appending PATH to ContentDescriptor.BASE_URI, so the URI ends in
     * /vehicle_location.
     */
    public static final Uri CONTENT_URI = ContentDescriptor.BASE_URI.buildUpon().appendPath(PATH).build();

    public static class Cols {

        public static final String VEHICLE_ID                 = "vehicle_id";

        public static final String LOCATION_ID                    = "location_id";

        public static final String USER_ID                  = "user_id";

        public static final String TRIP_ID                    = "trip_id";

        public static final String LATITUDE                   = "latitude";

        public static final String LONGITUDE                  = "longitude";

        public static final String ALTITUDE                   = "altitude";

        public static final String BEARING                    = "bearing";

        public static final String SPEED                      = "speed";

        public static final String DISTANCE                   = "distance";

        public static final String DATE                       = "date";

        public static final String IS_LOCATION_SYNCED         = "is_location_synced";

        public static final String VEHICLE_DEVICE_ID          = "vehicle_device_id";

        public static final String TIMESTAMP                  = "timestamp";

        public static final String TOKEN                      = "token";

        /**
         * OFFSET names the column timezone_offset, the same text the trip and user tables use for
         * their offset column.
         */
        public static final String OFFSET                     = "timezone_offset";

        public static final String SPEED_UNIT                 = "speed_unit";

        public static final String TIMEZONE                   = "timezone";

        public static final String COUNTRY_CODE                = "country_code";

        public static final String LOCAL_TO_VEHICLE_TIME = "local_to_vehicle_time";

        public static final String IS_DAY_LIGHT_SAVING        = "is_day_light_saving";

        public static final String IS_GEOTAB_USER        = "is_geotab_user";

        public static final String ACCURACY        = "accuracy";


    }


    /**
     * The three revision fields are instance initializers, assigned before this body runs despite
     * being declared below it.
     */
    public VehicleLocationTable(){
        registerRevision(tableVersion1);
        registerRevision(tableVersion3);
        registerRevision(tableVersion4);
    }

    private TableRevision tableVersion1 = new TableRevision() {
        // Only user_id is not null, so a sample may be stored without a vehicle, trip or location
        // id. is_location_synced, is_day_light_saving and is_geotab_user default to 0. LONG
        // columns take numeric affinity in SQLite and DOUBLE columns real affinity.
        private final String TABLE_CREATE = "create table if not exists " + TABLE_NAME + "("
                + Cols.VEHICLE_ID + " LONG ,"
                + Cols.LOCATION_ID + " LONG ,"
                + Cols.USER_ID + "  LONG not null, "
                + Cols.TRIP_ID + " LONG  ,"
                + Cols.LATITUDE + " DOUBLE, "
                + Cols.LONGITUDE + " DOUBLE, "
                + Cols.ALTITUDE + " DOUBLE, "
                + Cols.BEARING + " DOUBLE, "
                + Cols.SPEED + " DOUBLE, "
                + Cols.DISTANCE + " DOUBLE, "
                + Cols.DATE + " TEXT ,"
                + Cols.IS_LOCATION_SYNCED + " INTEGER DEFAULT 0, "
                + Cols.VEHICLE_DEVICE_ID + " LONG , "
                + Cols.TIMESTAMP + " LONG , "
                + Cols.TOKEN + " TEXT, "
                + Cols.OFFSET + " INTEGER, "
                + Cols.SPEED_UNIT + " INTEGER, "
                + Cols.TIMEZONE + " TEXT, "
                + Cols.COUNTRY_CODE + " TEXT, "
                + Cols.LOCAL_TO_VEHICLE_TIME  + " TEXT, "
                + Cols.IS_DAY_LIGHT_SAVING + " INTEGER DEFAULT 0, "
                + Cols.IS_GEOTAB_USER   + " INTEGER DEFAULT 0, "
                + Cols.ACCURACY + " DOUBLE );";
        @Override
        public int getRevisionNumber() {
            return 1;
        }

        @Override
        public void applyRevision(SQLiteDatabase db) {
            db.execSQL(TABLE_CREATE);
        }
    };

    private TableRevision tableVersion3 = new TableRevision() {
        // The constants are declared in a different order from the one applyRevision runs them in,
        // and the run order decides where each added column sits in the table.
        final static String ADD_COLUMN_OFFSET = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + Cols.OFFSET + " INTEGER;";
        final static String ADD_COLUMN_TOKEN = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + Cols.TOKEN + " TEXT;";
        final static String ADD_COLUMN_SPEED_UNIT = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + Cols.SPEED_UNIT + " INTEGER;";
        final static String ADD_COLUMN_TIMEZONE = "ALTER TABLE " + TABLE_NAME+" ADD COLUMN "+Cols.TIMEZONE+" TEXT;";
        final static String ADD_COLUMN_COUNTRY_CODE = "ALTER TABLE " + TABLE_NAME+" ADD COLUMN "+Cols.COUNTRY_CODE+" TEXT;";
        final static String ADD_COLUMN_LOCAL_TO_VEHICLE_TIME = "ALTER TABLE " + TABLE_NAME+" ADD COLUMN "+ Cols.LOCAL_TO_VEHICLE_TIME+" TEXT;";
        final static String ADD_COLUMN_IS_DAY_LIGHT_SAVING ="ALTER TABLE "+ TABLE_NAME+" ADD COLUMN "+Cols.IS_DAY_LIGHT_SAVING+" INTEGER DEFAULT 0;";

        @Override
        public int getRevisionNumber() {
            return 3;
        }

        @Override
        public void applyRevision(SQLiteDatabase db) {
            // All seven of these columns are already in the create statement, and SQLite rejects
            // ADD COLUMN for an existing name. This therefore succeeds only on a table without
            // them; the first failure throws from execSQL and stops the rest.
            db.execSQL(ADD_COLUMN_TOKEN);
            db.execSQL(ADD_COLUMN_OFFSET);
            db.execSQL(ADD_COLUMN_SPEED_UNIT);
            db.execSQL(ADD_COLUMN_TIMEZONE);
            db.execSQL(ADD_COLUMN_COUNTRY_CODE);
            db.execSQL(ADD_COLUMN_LOCAL_TO_VEHICLE_TIME);
            db.execSQL(ADD_COLUMN_IS_DAY_LIGHT_SAVING);

        }
    };

    private TableRevision tableVersion4 = new TableRevision() {
        final static String ADD_COLUMN_IS_GEOTAB_USER = "ALTER TABLE "+ TABLE_NAME +" ADD COLUMN "+Cols.IS_GEOTAB_USER+" INTEGER DEFAULT 0;";
        final static String ADD_COLUMN_ACCURACY = "ALTER TABLE " + TABLE_NAME+ " ADD COLUMN " + Cols.ACCURACY   + " DOUBLE;";
        @Override
        public int getRevisionNumber() {
            // Reports 4, one above the previous revision's 3.
            return 4;
        }

        @Override
        public void applyRevision(SQLiteDatabase db) {
            // Adds the two columns that the revision reporting 3 leaves out, with the same type
            // and default as the create statement. Like that revision, it fails if either column
            // already exists.
            db.execSQL(ADD_COLUMN_IS_GEOTAB_USER);
            db.execSQL(ADD_COLUMN_ACCURACY);
        }
    };

}
