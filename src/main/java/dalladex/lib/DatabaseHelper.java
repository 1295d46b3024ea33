/*
 * Opens a SQLite database at schema version 3 holding one caller-named table. onConfigure turns on
 * foreign-key enforcement each time a connection is opened. onCreate runs the caller's creation
 * SQL for a new file, and onUpgrade adds columns in steps keyed on the stored version. The steps
 * are cumulative: a version-1 database receives both column batches, and a version-2 database only
 * the second.
 */
package dalladex.lib;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

final class DatabaseHelper extends SQLiteOpenHelper
{
    /**
     * Mirrors the literal 3 passed to super. Raising the schema version means changing both values
     * and adding a matching step in onUpgrade.
     */
    private int ANDROID_DATABASE_VERSION = 0;
    /**
     * The only constructor sets this to 1, so the guard in onUpgrade passes for every instance.
     */
    private int upgradeDatabase = 0;
    private String tableName = "0";
    private String ANDROID_CREATE_TABLE_SQL = null;

    /**
     * creationSQL must build the table named newTableName with all version-3 columns. A new
     * database runs onCreate and is stamped version 3 directly, so onUpgrade never adds those
     * columns for it.
     */
    DatabaseHelper(Context context, String databaseName, String creationSQL, String newTableName) {
        super(context, databaseName, null, 3);
        ANDROID_DATABASE_VERSION = 3;
        upgradeDatabase = 1;
        tableName = newTableName;
        ANDROID_CREATE_TABLE_SQL = creationSQL;
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        // Runs once, only when the database file has no stored version yet.
        db.execSQL(ANDROID_CREATE_TABLE_SQL);
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        // Any exception from enabling foreign keys is swallowed, and opening continues.
        try {
            db.setForeignKeyConstraintsEnabled(true);
        } catch (Exception ex) {}
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        String ANDROID_UPDATE_TABLE_SQL_1;
        String ANDROID_UPDATE_TABLE_SQL_2;
        String ANDROID_UPDATE_TABLE_SQL_3;
        String ANDROID_UPDATE_TABLE_SQL_4;
        String ANDROID_UPDATE_TABLE_SQL_5;
        String ANDROID_UPDATE_TABLE_SQL_6;
        String ANDROID_UPDATE_TABLE_SQL_7;
        String ANDROID_UPDATE_TABLE_SQL_8;

        if (upgradeDatabase == 1) {
            // Example: a stored version of 1 runs this batch of eight columns and then the eleven
            // below; a stored version of 2 skips straight to the second batch.
            if (oldVersion < 2) {
                ANDROID_UPDATE_TABLE_SQL_1 = "ALTER TABLE " + tableName + " ADD COLUMN UPLOAD_NEED INTEGER DEFAULT 1;";
                ANDROID_UPDATE_TABLE_SQL_2 = "ALTER TABLE " + tableName + " ADD COLUMN evnt_type TEXT DEFAULT OLD;";
                ANDROID_UPDATE_TABLE_SQL_3 = "ALTER TABLE " + tableName + " ADD COLUMN evnt_vio_val INTEGER DEFAULT -1;";
                ANDROID_UPDATE_TABLE_SQL_4 = "ALTER TABLE " + tableName + " ADD COLUMN evnt_val INTEGER DEFAULT -1;";
                ANDROID_UPDATE_TABLE_SQL_5 = "ALTER TABLE " + tableName + " ADD COLUMN evnt_TS TEXT DEFAULT OLD";
                ANDROID_UPDATE_TABLE_SQL_6 = "ALTER TABLE " + tableName + " ADD COLUMN evnt_lat FLOAT DEFAULT 0;";
                ANDROID_UPDATE_TABLE_SQL_7 = "ALTER TABLE " + tableName + " ADD COLUMN evnt_lon FLOAT DEFAULT 0;";
                ANDROID_UPDATE_TABLE_SQL_8 = "ALTER TABLE " + tableName + " ADD COLUMN evnt_bearing FLOAT DEFAULT 0;";
                // Each ALTER runs on its own. SQLiteOpenHelper runs onUpgrade inside a
                // transaction, so an exception here rolls back the whole upgrade and the version
                // is not bumped.
                db.execSQL(ANDROID_UPDATE_TABLE_SQL_1);
                db.execSQL(ANDROID_UPDATE_TABLE_SQL_2);
                db.execSQL(ANDROID_UPDATE_TABLE_SQL_3);
                db.execSQL(ANDROID_UPDATE_TABLE_SQL_4);
                db.execSQL(ANDROID_UPDATE_TABLE_SQL_5);
                db.execSQL(ANDROID_UPDATE_TABLE_SQL_6);
                db.execSQL(ANDROID_UPDATE_TABLE_SQL_7);
                db.execSQL(ANDROID_UPDATE_TABLE_SQL_8);
            }

            // Applies to every database older than 3, including one that has just run the block
            // above.
            if (oldVersion < 3) {
                db.execSQL("ALTER TABLE " + tableName + " ADD COLUMN bucket_name TEXT DEFAULT OLD;");
                db.execSQL("ALTER TABLE " + tableName + " ADD COLUMN event_end_ts TEXT DEFAULT '';");
                db.execSQL("ALTER TABLE " + tableName + " ADD COLUMN event_vid_generated INTEGER DEFAULT -1;");
                db.execSQL("ALTER TABLE " + tableName + " ADD COLUMN evnt_resolution INTEGER DEFAULT 0;");
                db.execSQL("ALTER TABLE " + tableName + " ADD COLUMN evnt_bitrate INTEGER DEFAULT 1;");
                db.execSQL("ALTER TABLE " + tableName + " ADD COLUMN evnt_metric INTEGER DEFAULT 0;");
                db.execSQL("ALTER TABLE " + tableName + " ADD COLUMN evnt_extra_ins TEXT DEFAULT '';");
                db.execSQL("ALTER TABLE " + tableName + " ADD COLUMN trip_doc_name TEXT DEFAULT '';");
                db.execSQL("ALTER TABLE " + tableName + " ADD COLUMN mp4_attempt_count INTEGER DEFAULT 0;");
                db.execSQL("ALTER TABLE " + tableName + " ADD COLUMN event_abs_ts TEXT DEFAULT '0';");
                db.execSQL("ALTER TABLE " + tableName + " ADD COLUMN ins_text_time_zone TEXT DEFAULT '0';");
            }
        }
    }
}
