/*
 * Names the defects table and its content URI, and registers one revision, number 1, that creates
 * it. Each defect has a unique id and a required name, and it belongs to a defect type through
 * parent_id.
 */
package com.pellebex.infra.db.tables.schemas;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.pellebex.infra.db.ContentDescriptor;
import com.pellebex.infra.db.tables.TableHelper;
import com.pellebex.infra.db.tables.TableRevision;

public class DefectsTable extends TableHelper {

    public static final String TABLE_NAME = "defects";
    public static final String PATH = "defects";
    public static final int PATH_TOKEN = 5;
    public static final Uri CONTENT_URI = ContentDescriptor.BASE_URI.buildUpon().appendPath(PATH).build();

    public DefectsTable() {
        registerRevision(new TableRevision() {
            // The foreign key points at defects_types(id), so deleting a type also deletes its
            // defects, but only on a connection where SQLite foreign-key enforcement is on; with
            // enforcement on, a parent_id not found there is rejected.
            private final String TABLE_CREATE = "create table if not exists " + TABLE_NAME + "(" +
                    Cols._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    Cols.DEFECT_ID + "  LONG UNIQUE not null, " +
                    Cols.DEFECT_NAME + " TEXT not null, " +
                    Cols.PARENT_ID + " LONG not null, " +
                    "FOREIGN KEY (" + Cols.PARENT_ID+ ") REFERENCES " + DefectsTypeTable.TABLE_NAME + "(" + DefectsTypeTable.Cols.DEFECT_TYPE_ID + ") ON DELETE CASCADE" +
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
        /**
         * The id column is UNIQUE, which lets sub_defects reference it as a foreign-key parent.
         */
        public static final String DEFECT_ID = "id";
        public static final String DEFECT_NAME = "name";
        public static final String PARENT_ID = "parent_id";
    }
}
