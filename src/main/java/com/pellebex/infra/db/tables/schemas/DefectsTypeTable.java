/*
 * Names the defects_types table and its content URI, and registers one revision, number 1, that
 * creates it with an id, a name and an alias, all required.
 */
package com.pellebex.infra.db.tables.schemas;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.pellebex.infra.db.ContentDescriptor;
import com.pellebex.infra.db.tables.TableHelper;
import com.pellebex.infra.db.tables.TableRevision;

public class DefectsTypeTable extends TableHelper {

    public static final String TABLE_NAME = "defects_types";
    public static final String PATH = "defects_types";
    public static final int PATH_TOKEN = 4;
    public static final Uri CONTENT_URI = ContentDescriptor.BASE_URI.buildUpon().appendPath(PATH).build();

    public DefectsTypeTable() {
        registerRevision(new TableRevision() {
            private final String TABLE_CREATE = "create table if not exists " + TABLE_NAME + "(" +
                    Cols._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    Cols.DEFECT_TYPE_ID + "  LONG UNIQUE not null, " +
                    Cols.DEFECT_TYPE_NAME + " TEXT not null, " +
                    Cols.DEFECT_TYPE_ALIAS + " TEXT not null" +
                    ");";

            @Override
            public void applyRevision(SQLiteDatabase db) {
                // With if not exists, reruns are harmless, but an existing table's columns are
                // left as they are.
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
         * The id column is UNIQUE, which lets defects.parent_id reference it as a foreign-key
         * parent; inserting a duplicate id fails.
         */
        public static final String DEFECT_TYPE_ID = "id";
        public static final String DEFECT_TYPE_NAME = "name";
        public static final String DEFECT_TYPE_ALIAS = "alias";
    }
}
