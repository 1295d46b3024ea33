/*
 * Defines the vienna_config SQLite table, which holds one row per id with a country code, a
 * vienna_unit value and a speed unit, all required. A single revision, reporting 3, creates the
 * table.
 */
package com.pellebex.infra.db.tables.schemas;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.pellebex.infra.db.ContentDescriptor;
import com.pellebex.infra.db.tables.TableHelper;
import com.pellebex.infra.db.tables.TableRevision;

public class ViennaConfigTable extends TableHelper{

    public static final String TABLE_NAME = "vienna_config";
    public static final String PATH       = "vienna_config";
    public static final int PATH_TOKEN    = 14;

    /**
     * Built once at class load by appending PATH to ContentDescriptor.BASE_URI, so the URI ends in
     * /vienna_config.
     */
    public static final Uri CONTENT_URI = ContentDescriptor.BASE_URI.buildUpon().appendPath(PATH).build();

    public static class Cols {

        public static final String _ID                  = "_id";

        public static final String VIENNA_CONFIG_ID     = "id";

        public static final String COUNTRY_CODE         = "country_code";

        public static final String VIENNA_UNIT          = "vienna_unit";

        public static final String SPEED_UNIT           = "speed_unit";

    }

    public ViennaConfigTable() {
        registerRevision(tableRevision1);
    }

    TableRevision tableRevision1 = new TableRevision() {

        // The UNIQUE constraint on id makes an insert with an id already present fail unless the
        // caller asks for a conflict rule such as replace. Every column except _id is not null.
        private final String TABLE_CREATE = "create table if not exists " + TABLE_NAME + "(" +
                Cols._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                Cols.VIENNA_CONFIG_ID + "  LONG UNIQUE not null, " +
                Cols.COUNTRY_CODE + " TEXT not null, " +
                Cols.VIENNA_UNIT + " INTEGER not null, " +
                Cols.SPEED_UNIT + " INTEGER not null" +
                ");";

        @Override
        public int getRevisionNumber() {
            // Reports 3 even though it is this table's only revision.
            return 3;
        }

        @Override
        public void applyRevision(SQLiteDatabase db) {
            db.execSQL(TABLE_CREATE);

        }
    };
}
