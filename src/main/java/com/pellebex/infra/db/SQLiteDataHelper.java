/*
 * Keeps one process-wide writable SQLiteDatabase behind a singleton. On its first call,
 * getInstance opens the database through the inner SQLiteOpenHelper, which hands table creation
 * and version upgrades to each TableHelper from getTablesList. The handle sits in a static field
 * shared by getInstance, getDatabase, clearDB and the helper's close, so getDatabase returns null
 * until getInstance has run once.
 */
package com.pellebex.infra.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.pellebex.app.ZDDriverApplication;
import com.pellebex.infra.db.tables.TableHelper;
import com.pellebex.infra.db.tables.schemas.AssetDefectsMappingTable;
import com.pellebex.infra.db.tables.schemas.DVIRReportTable;
import com.pellebex.infra.db.tables.schemas.DefectsTable;
import com.pellebex.infra.db.tables.schemas.DefectsTypeTable;
import com.pellebex.infra.db.tables.schemas.SubDefectsTable;
import com.pellebex.infra.db.tables.schemas.TrailerTable;
import com.pellebex.infra.db.tables.schemas.TripTable;
import com.pellebex.infra.db.tables.schemas.UserTable;
import com.pellebex.infra.db.tables.schemas.VehicleLocationTable;
import com.pellebex.infra.db.tables.schemas.VehicleTable;
import com.pellebex.infra.db.tables.schemas.ViennaConfigTable;
import com.pellebex.infra.db.tables.schemas.ZoneProEventsTable;
import com.pellebex.infra.db.tables.schemas.ZoneProLogTable;
import com.pellebex.infra.db.tables.schemas.ZoneProMediaTable;
import com.pellebex.infra.db.tables.schemas.ZoneProTable;

import java.util.ArrayList;

public class SQLiteDataHelper {
    public static final String DB_NAME = "pellebex.db"; //never change this name
    /**
     * Passed to SQLiteOpenHelper. Raising it, say from 6 to 7, makes the next open of an existing
     * file call onUpgrade with oldVersion 6 and newVersion 7.
     */
    public static final int DB_VERSION = 6;

    /**
     * A mutable copy taken when the class is initialized; because it is not final, a later
     * assignment elsewhere could make it differ from DB_VERSION.
     */
    public static int NEWEST_REVISION = DB_VERSION;

    private static String TAG = SQLiteDataHelper.class.getSimpleName();
    private static SQLiteDataHelper ref = null;
    private static SQLiteDatabase sqlDb;

    private SQLiteDataHelper() {
    }


    /**
     * Synchronized on the class, so two threads making the first call at once still end up with
     * one instance and one opened database.
     */
    public static synchronized SQLiteDataHelper getInstance(Context context) {
        if (ref == null) {
            ref = new SQLiteDataHelper();
        }
        if (sqlDb == null) {
            // Only the database is kept, not the helper object. getWritableDatabase runs onCreate
            // or onUpgrade as needed before it returns.
            DatabaseHelper openHelper = ref.new DatabaseHelper(context, getTablesList());
            sqlDb = openHelper.getWritableDatabase();
        }
        // SQLite leaves foreign key enforcement off on each new connection by default. This turns
        // it on again on every call, which has no further effect once it is on.
        sqlDb.execSQL("PRAGMA foreign_keys=ON");
        return ref;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

    public SQLiteDatabase getDatabase() {
        return sqlDb;
    }

    /**
     * With no open database, it opens one through the application context, or returns without
     * deleting anything when that context is null.
     */
    public static void clearDB() //DANGER
    {
        if (sqlDb == null) {
            if (ZDDriverApplication.Companion.getAppContext() == null) {
                return;
            } else {
                getInstance(ZDDriverApplication.Companion.getAppContext()); //get context from global application
            }
        }

        // Rows are deleted but the tables stay; ride_cam_events, ride_cam_media, vehicle_location
        // and log_events are not emptied here. With foreign keys on, whether each delete succeeds
        // in this order depends on the constraints declared by the table classes.
        sqlDb.delete("user", null, null);
        sqlDb.delete("vehicle", null, null);
        sqlDb.delete("trailer", null, null);
        sqlDb.delete("defects_types", null, null);
        sqlDb.delete("defects", null, null);
        sqlDb.delete("sub_defects", null, null);
        sqlDb.delete("dvir_reports", null, null);
        sqlDb.delete("asset_defects_mapping", null, null);
        sqlDb.delete("ride_cam", null, null);
        sqlDb.delete("trip_table", null, null);
        sqlDb.delete("vienna_config", null, null);
    }

    /**
     * onCreate and onUpgrade visit the tables in this list order.
     */
    private static ArrayList<TableHelper> getTablesList() {
        ArrayList<TableHelper> tables = new ArrayList<>(0);
        tables.add(new UserTable());
        tables.add(new VehicleTable());
        tables.add(new TrailerTable());
        tables.add(new DefectsTypeTable());
        tables.add(new DefectsTable());
        tables.add(new SubDefectsTable());
        tables.add(new DVIRReportTable());
        tables.add(new AssetDefectsMappingTable());

        tables.add(new ZoneProTable());
        tables.add(new ZoneProEventsTable());
        tables.add(new ZoneProMediaTable());
        tables.add(new VehicleLocationTable());
        tables.add(new TripTable());
        tables.add(new ViennaConfigTable());
        tables.add(new ZoneProLogTable());
        return tables;
    }

    private class DatabaseHelper extends SQLiteOpenHelper {
        private ArrayList<TableHelper> tables;

        DatabaseHelper(Context context, ArrayList<TableHelper> tables) {

            super(context, DB_NAME, null, DB_VERSION);
            this.tables = tables;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            for (TableHelper table : tables) {
                table.onCreate(db);
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w(TAG + " onUpdate ", db.toString() + ": Old Version - " + String.valueOf(oldVersion)
                    + ": New Version - " + String.valueOf(newVersion));

            for (TableHelper table : tables) {
                table.onUpgrade(db, oldVersion, newVersion);
            }
        }

        @Override
        public synchronized void close() {
            if (sqlDb != null)
                sqlDb.close();
            super.close();
        }

    }


}
