/*
 * Names the dvir_reports table, its content URI and match token, and registers one revision,
 * number 1, that creates it. A row holds a report's vehicle and trailer ids and a driver remark.
 * It also holds the created, repaired and certified stages, each with an id, name, remark and
 * date. The rest is a safety flag, log type, status fields, and display fields such as title,
 * driver, address and organization. Cols supplies every column name used in the create statement.
 */
package com.pellebex.infra.db.tables.schemas;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.pellebex.infra.db.ContentDescriptor;
import com.pellebex.infra.db.tables.TableHelper;
import com.pellebex.infra.db.tables.TableRevision;

public class DVIRReportTable extends TableHelper {

    public static final String TABLE_NAME = "dvir_reports";
    public static final String PATH = "dvir_reports";
    public static final int PATH_TOKEN = 7;
    public static final Uri CONTENT_URI = ContentDescriptor.BASE_URI.buildUpon().appendPath(PATH).build();

    public DVIRReportTable() {
        registerRevision(new TableRevision() {
            // With if not exists, reruns are harmless, but an existing table's columns are left as
            // they are. The type name LONG has no special meaning in SQLite and gives its columns
            // NUMERIC affinity.
            private final String TABLE_CREATE = "create table if not exists " + TABLE_NAME + "(" +
                    Cols._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    Cols.REPORT_ID + "  LONG, " +
                    Cols.VEHICLE_ID + "  LONG, " +
                    Cols.TRAILER_ID + "  LONG, " +
                    Cols.DRIVER_REMARK + " TEXT, " +
                    Cols.CREATED_BY_ID + " LONG, " +
                    Cols.CREATED_BY_NAME + " TEXT, " +
                    Cols.CREATED_REMARK + " TEXT, " +
                    Cols.CREATED_DATE + " TEXT, " +
                    Cols.REPAIRED_BY_ID + " LONG, " +
                    Cols.REPAIRED_BY_NAME + " TEXT, " +
                    Cols.REPAIRED_REMARK + " TEXT, " +
                    Cols.REPAIRED_DATE + " TEXT, " +
                    Cols.CERTIFIED_BY_ID + " LONG, " +
                    Cols.CERTIFIED_BY_NAME + " TEXT, " +
                    Cols.CERTIFIED_REMARK + " TEXT, " +
                    Cols.CERTIFIED_DATE + " TEXT, " +
                    Cols.IS_SAFE_TO_OPERATE + " INTEGER DEFAULT 1, " +
                    Cols.LOG_TYPE_ID + " TEXT, " +
                    Cols.LOG_TYPE + " TEXT, " +
                    Cols.REPORT_STATUS + " INTEGER, " +
                    Cols.STATUS_REMARK + " TEXT, " +
                    Cols.STATUS_DATE + " TEXT, " +
                    Cols.REPORT_TITLE + " TEXT, " +
                    Cols.DRIVER_NAME + " TEXT, " +
                    Cols.ADDRESS + " TEXT, " +
                    Cols.ORGANIZATION_NAME + " TEXT, " +
                    Cols.USER_ID + " LONG not null " +
                    ");";

            @Override
            public void applyRevision(SQLiteDatabase db) {
                db.execSQL(TABLE_CREATE);
            }

            @Override
            public int getRevisionNumber() {
                // Revision 1 is the only one this table registers.
                return 1;
            }
        });
    }


    public static class Cols {
        public static final String _ID = "_id";
        /**
         * The report id is stored in the column named id, which is neither UNIQUE nor required, so
         * it may repeat; _id is the only key.
         */
        public static final String REPORT_ID = "id";
        public static final String VEHICLE_ID = "vehicle_id";
        public static final String TRAILER_ID = "trailer_id";
        public static final String DRIVER_REMARK = "driver_remark";
        public static final String CREATED_BY_ID = "created_by_id";
        public static final String CREATED_BY_NAME = "created_by_name";
        public static final String CREATED_REMARK = "created_remark";
        /**
         * Dates are kept as TEXT in whatever form the writer supplies, and SQLite does not check
         * them.
         */
        public static final String CREATED_DATE = "created_date";
        public static final String REPAIRED_BY_ID = "repaired_by_id";
        public static final String REPAIRED_BY_NAME = "repaired_by_name";
        public static final String REPAIRED_REMARK = "repaired_remark";
        public static final String REPAIRED_DATE = "repaired_date";
        public static final String CERTIFIED_BY_ID = "certified_by_id";
        public static final String CERTIFIED_BY_NAME = "certified_by_name";
        public static final String CERTIFIED_REMARK = "certified_remark";
        public static final String CERTIFIED_DATE = "certified_date";
        /**
         * The column defaults to 1, so a row inserted without it counts as safe to operate.
         */
        public static final String IS_SAFE_TO_OPERATE = "is_safe_to_operate";
        public static final String LOG_TYPE_ID = "log_type_id";
        public static final String LOG_TYPE = "log_type";
        public static final String REPORT_STATUS = "report_status";
        public static final String STATUS_REMARK = "status_remark";
        public static final String STATUS_DATE = "status_date";
        public static final String REPORT_TITLE = "report_title";
        public static final String DRIVER_NAME = "driver_name";
        public static final String ADDRESS = "address";
        public static final String ORGANIZATION_NAME = "organization_name";
        /**
         * user_id is the only required column besides the generated _id, so every insert must
         * supply it.
         */
        public static final String USER_ID = "user_id";

    }
}
