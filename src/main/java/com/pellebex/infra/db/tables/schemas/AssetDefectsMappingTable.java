/*
 * Names the asset_defects_mapping table and its content URI, and registers one revision, number 1,
 * that creates it. Each row links one report_id to a text defects_ids value.
 */
package com.pellebex.infra.db.tables.schemas;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.pellebex.infra.db.ContentDescriptor;
import com.pellebex.infra.db.tables.TableHelper;
import com.pellebex.infra.db.tables.TableRevision;

public class AssetDefectsMappingTable extends TableHelper {

    public static final String TABLE_NAME = "asset_defects_mapping";
    public static final String PATH = "asset_defects_mapping";
    public static final int PATH_TOKEN = 8;
    public static final Uri CONTENT_URI = ContentDescriptor.BASE_URI.buildUpon().appendPath(PATH).build();

    public AssetDefectsMappingTable() {
        registerRevision(new TableRevision() {
            // With if not exists, reruns are harmless, but an existing table's columns are left as
            // they are.
            private final String TABLE_CREATE = "create table if not exists " + TABLE_NAME + "(" +
                    Cols._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    Cols.REPORT_ID + "  LONG UNIQUE not null, " +
                    Cols.DEFECT_IDS + " TEXT not null" +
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
         * The column is UNIQUE and not null, so each report has at most one row and a second
         * insert for the same report_id fails.
         */
        public static final String REPORT_ID = "report_id";
        /**
         * The column name is defects_ids, which differs from the constant's name.
         */
        public static final String DEFECT_IDS = "defects_ids";
    }
}
