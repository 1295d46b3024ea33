/*
 * Declares the SQLite schema for the ride_cam_media table with one revision that creates all
 * twelve columns at once. The content URI is built from ContentDescriptor.BASE_URI and PATH.
 */
package com.pellebex.infra.db.tables.schemas;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.pellebex.infra.db.ContentDescriptor;
import com.pellebex.infra.db.tables.TableHelper;
import com.pellebex.infra.db.tables.TableRevision;

public class ZoneProMediaTable extends TableHelper {
    public static final String TABLE_NAME = "ride_cam_media";
    public static final String PATH = "ride_cam_media";
    public static final int PATH_TOKEN = 11;

    public static final Uri CONTENT_URI;

    /**
     * The column name id stands for MEDIA_ID here but for EVENT_ID in ZoneProEventsTable, so the
     * same column name means different things in each table.
     */
    public static class Cols {
        public static final String MEDIA_ID = "id";
        public static final String TRIP_ID = "trip_id";
        public static final String TIMESTAMP = "timestamp";
        public static final String LATITUDE = "latitude";
        public static final String LONGITUDE = "longitude";
        public static final String BEARING = "bearing";
        public static final String DATE = "date";
        public static final String DESCRIPTION = "description";
        public static final String MEDIA_TYPE = "media_type";
        public static final String MEDIA_PATH = "media_path";
        public static final String IS_MEDIA_SYNCED = "is_media_synced";
        public static final String EVENT_ID = "event_id";
    }

    public ZoneProMediaTable() {
        registerRevision(new TableRevision() {
            // No column is constrained: there is no primary key and no not null, so any column may
            // be left null and duplicate ids are accepted. is_media_synced defaults to 0. Under
            // SQLite's affinity rules LONG gets NUMERIC affinity and DOUBLE gets REAL affinity.
            private final String TABLE_CREATE =
                    "create table if not exists " + TABLE_NAME + "(" +
                            Cols.MEDIA_ID + " LONG, " +
                            Cols.TRIP_ID + " LONG, " +
                            Cols.TIMESTAMP + " LONG, " +
                            Cols.LATITUDE + " DOUBLE, " +
                            Cols.LONGITUDE + " DOUBLE, " +
                            Cols.BEARING + " DOUBLE, " +
                            Cols.DATE + " TEXT, " +
                            Cols.DESCRIPTION + " TEXT, " +
                            Cols.MEDIA_TYPE + " INTEGER, " +
                            Cols.MEDIA_PATH + " TEXT, " +
                            Cols.IS_MEDIA_SYNCED + " INTEGER DEFAULT 0, " +
                            Cols.EVENT_ID + " LONG " +
                            ");";

            public void applyRevision(SQLiteDatabase database) {
                database.execSQL(TABLE_CREATE);
            }

            // This is the only revision registered for this table, and its number is 1.
            public int getRevisionNumber() {
                return 1;
            }
        });
    }

    static {
        // Set once at class load to BASE_URI plus the segment ride_cam_media.
        CONTENT_URI = ContentDescriptor.BASE_URI.buildUpon().appendPath(PATH).build();
    }
}
