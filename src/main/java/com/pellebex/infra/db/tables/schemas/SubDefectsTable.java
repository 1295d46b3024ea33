/*
 * Names the sub_defects table and its content URI, and registers one revision, number 1, that
 * creates it. Each sub-defect belongs to a defect through parent_id, which completes the chain
 * from type to defect to sub-defect.
 */
package com.pellebex.infra.db.tables.schemas;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.pellebex.infra.db.ContentDescriptor;
import com.pellebex.infra.db.tables.TableHelper;
import com.pellebex.infra.db.tables.TableRevision;

public class SubDefectsTable extends TableHelper {

    public static final String TABLE_NAME = "sub_defects";
    public static final String PATH = "sub_defects";
    public static final int PATH_TOKEN = 6;
    public static final Uri CONTENT_URI = ContentDescriptor.BASE_URI.buildUpon().appendPath(PATH).build();

    public SubDefectsTable() {
        registerRevision(new TableRevision() {
            // Deleting a defect removes its sub-defects through ON DELETE CASCADE when SQLite
            // foreign-key enforcement is on. With cascades at both levels, deleting a type clears
            // both lower tables.
            private final String TABLE_CREATE = "create table if not exists " + TABLE_NAME + "(" +
                    Cols._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    Cols.SUB_DEFECT_ID + "  LONG not null, " +
                    Cols.SUB_DEFECT_NAME + " TEXT not null, " +
                    Cols.PARENT_ID + " LONG not null, " +
                    "FOREIGN KEY (" + Cols.PARENT_ID+ ") REFERENCES " + DefectsTable.TABLE_NAME + "(" + DefectsTable.Cols.DEFECT_ID + ") ON DELETE CASCADE" +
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
         * Unlike defects.id, this id is not UNIQUE, so the same sub-defect id may appear twice,
         * for example under two parents.
         */
        public static final String SUB_DEFECT_ID = "id";
        public static final String SUB_DEFECT_NAME = "name";
        public static final String PARENT_ID = "parent_id";
    }
}
