/*
 * Defines the vehicle SQLite table, whose rows belong to a user through a foreign key on user_id
 * that references the user table's id. The constructor registers a create revision reporting 1 and
 * a revision reporting 4 that adds license_plate.
 */
package com.pellebex.infra.db.tables.schemas;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.pellebex.infra.db.ContentDescriptor;
import com.pellebex.infra.db.tables.TableHelper;
import com.pellebex.infra.db.tables.TableRevision;

public class VehicleTable extends TableHelper {

    public static final String TABLE_NAME = "vehicle";
    public static final String PATH       = "vehicle";
    public static final int PATH_TOKEN    = 2;

    /**
     * Built once at class load by appending PATH to ContentDescriptor.BASE_URI, so the URI ends in
     * /vehicle.
     */
    public static final Uri CONTENT_URI = ContentDescriptor.BASE_URI.buildUpon().appendPath(PATH).build();

    public VehicleTable() {
        registerRevision(tableRevision1);
        registerRevision(tableRevision4);
    }


    public static class Cols {

        /**
         * _id is the row's autoincrement key, while VEHICLE_ID names a separate column called id;
         * queries must pick the one they mean.
         */
        public static final String _ID                  = "_id";

        public static final String VEHICLE_ID           = "id";

        public static final String VEHICLE_NAME         = "name";

        public static final String VEHICLE_ALIAS        = "alias";

        public static final String IS_SELECTED          = "is_selected";

        public static final String VIN_NUMBER           = "vin_number";

        public static final String DRIVER_NAME          = "driver_name";

        public static final String ZONEPRO_SERIAL_NUMBER = "serial_number";

        public static final String LICENSE_PLATE        = "license_plate";

        public static final String USER_ID              = "user_id";

        public static final String VEHICLE_DEVICE_ID    = "vehicle_device_id";

    }

    TableRevision tableRevision1 = new TableRevision() {

        private final String TABLE_CREATE ="create table if not exists " + TABLE_NAME + "(" +
                Cols._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                Cols.VEHICLE_ID + "  LONG not null, " +
                Cols.VEHICLE_NAME + " TEXT not null, " +
                Cols.VEHICLE_ALIAS + " TEXT, " +
                Cols.IS_SELECTED + " INTEGER DEFAULT 0, " +
                Cols.VIN_NUMBER + " TEXT, " +
                Cols.DRIVER_NAME + " TEXT, " +
                Cols.ZONEPRO_SERIAL_NUMBER   + " TEXT, " +
                Cols.LICENSE_PLATE  + " TEXT, " +
                Cols.USER_ID + " LONG not null, " +
                Cols.VEHICLE_DEVICE_ID + " LONG, " +
                "FOREIGN KEY (" + Cols.USER_ID + ") REFERENCES " + UserTable.TABLE_NAME + "(" + UserTable.Cols.USER_ID + ") " +
                "ON DELETE CASCADE" +
                ");";

        @Override
        public int getRevisionNumber() {
            return 1;
        }

        @Override
        public void applyRevision(SQLiteDatabase db) {
            db.execSQL(TABLE_CREATE);

        }
    };

    private TableRevision tableRevision4 = new TableRevision() {
        final static String ADD_COLUMN_LICENSE_PLATE = "ALTER TABLE "+TABLE_NAME+" ADD COLUMN "+Cols.LICENSE_PLATE+" TEXT;";

        @Override
        public int getRevisionNumber() {
            return 4;
        }

        @Override
        public void applyRevision(SQLiteDatabase db) {
            // license_plate is already in the create statement, and SQLite rejects ADD COLUMN for
            // an existing name. This therefore succeeds only on a vehicle table that lacks the
            // column.
            db.execSQL(ADD_COLUMN_LICENSE_PLATE);

        }
    };
}
