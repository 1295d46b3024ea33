/*
 * Names the trailer table and its content URI, and registers one revision, number 1, that creates
 * it. Each row is a trailer with a required id and name, an optional description and a selection
 * flag.
 */
package com.pellebex.infra.db.tables.schemas;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.pellebex.infra.db.ContentDescriptor;
import com.pellebex.infra.db.tables.TableHelper;
import com.pellebex.infra.db.tables.TableRevision;

public class TrailerTable extends TableHelper {

    public static final String TABLE_NAME = "trailer";
    public static final String PATH = "trailer";
    public static final int PATH_TOKEN = 3;
    public static final Uri CONTENT_URI = ContentDescriptor.BASE_URI.buildUpon().appendPath(PATH).build();

    public TrailerTable() {
        registerRevision(new TableRevision() {
            // With if not exists, reruns are harmless, but an existing table's columns are left as
            // they are. The id column is not UNIQUE, so the same trailer id can be stored twice.
            private final String TABLE_CREATE = "create table if not exists " + TABLE_NAME + "(" +
                    Cols._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    Cols.TRAILER_ID + "  LONG not null, " +
                    Cols.TRAILER_NAME + " TEXT not null, " +
                    Cols.DESCRIPTION + " TEXT, " +
                    Cols.IS_SELECTED + " INTEGER DEFAULT 0" +
                    ");";

            @Override
            public void applyRevision(SQLiteDatabase db) {
                db.execSQL(TABLE_CREATE);
            }

            @Override
            public int getRevisionNumber() {
                return 1;
            }
        });
    }


    public static class Cols {
        public static final String _ID = "_id";
        public static final String TRAILER_ID = "id";
        public static final String TRAILER_NAME = "name";
        public static final String DESCRIPTION = "description";
        /**
         * The flag defaults to 0, so new rows start unselected unless a value is given.
         */
        public static final String IS_SELECTED = "is_selected";
    }
}
