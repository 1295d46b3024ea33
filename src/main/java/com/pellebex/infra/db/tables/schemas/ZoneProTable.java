/*
 * Declares the SQLite schema for the ride_cam table, holding a name, serial number, MAC address
 * and vehicle ids per row. A single revision creates it, and a content URI is built from
 * ContentDescriptor.BASE_URI and PATH.
 */
package com.pellebex.infra.db.tables.schemas;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.pellebex.infra.db.ContentDescriptor;
import com.pellebex.infra.db.tables.TableHelper;
import com.pellebex.infra.db.tables.TableRevision;

/**
 * RideCams
 */
public class ZoneProTable extends TableHelper {
    public static final String TABLE_NAME = "ride_cam";
    public static final String PATH = "ride_cam";
    public static final int PATH_TOKEN = 9;

    public static final Uri CONTENT_URI;

    /**
     * _ID and ZonePro_ID are different columns: _id is the local key SQLite generates, while id is
     * a separate LONG value set by whoever inserts the row.
     */
    public static class Cols {
        public static final String _ID = "_id";
        public static final String ZonePro_ID = "id";
        public static final String NAME = "name";
        public static final String SERIAL_NUMBER = "serial_number";
        public static final String MAC_ADDRESS = "mac_address";
        public static final String VEHICLE_ID = "vehicle_id";
        public static final String VEHICLE_DEVICE_ID = "vehicle_device_id";
    }

    public ZoneProTable() {
        registerRevision(new TableRevision() {
            // _id is INTEGER PRIMARY KEY, so it aliases the rowid and is filled in when omitted,
            // and AUTOINCREMENT keeps SQLite from reusing ids of deleted rows. serial_number is
            // the only not null column, so an insert without it fails.
            private final String TABLE_CREATE =
                    "create table if not exists " + TABLE_NAME + "(" +
                        Cols._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        Cols.ZonePro_ID + " LONG, " +
                        Cols.NAME + " TEXT, " +
                        Cols.SERIAL_NUMBER + " TEXT not null, " +
                        Cols.MAC_ADDRESS + " TEXT, " +
                        Cols.VEHICLE_ID + " LONG, " +
                        Cols.VEHICLE_DEVICE_ID + " LONG " +
                    ");";

            public void applyRevision(SQLiteDatabase sqLiteDatabase) {
                sqLiteDatabase.execSQL(TABLE_CREATE);
            }

            public int getRevisionNumber() {
                return 1;
            }
        });
    }

    static {
        // Yields BASE_URI with the extra segment ride_cam when the class is first initialised.
        CONTENT_URI = ContentDescriptor.BASE_URI.buildUpon().appendPath(PATH).build();
    }
}
