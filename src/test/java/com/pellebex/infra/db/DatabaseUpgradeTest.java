/*
 * Checks that opening an old database through SQLiteDataHelper upgrades it without losing rows.
 * The test deletes the database file and rebuilds it at version 2 by creating every table from the
 * private getTablesList, then dropping the tables and columns that came later. It inserts one user
 * row and marks the file as version 2. Then SQLiteDataHelper opens it, and each table's column set
 * is compared with an in-memory database made from the same table list. Finally the user row is
 * read back through UserRepo.
 */
package com.pellebex.infra.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pellebex.core.models.UserInfoModel;
import com.pellebex.infra.db.repositories.UserRepo;
import com.pellebex.infra.db.tables.TableHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class DatabaseUpgradeTest {

    /** The columns that the revisions after 2 add to tables that existed at version 2. */
    private static final String[][] ADDED_AFTER_2 = {
            {"user", "distance_unit"},
            {"vehicle", "license_plate"},
            {"ride_cam_events", "timezone", "country_code", "local_to_vehicle_time", "is_day_light_saving",
                    "is_geotab_user", "is_event", "accuracy", "zonepro_sdk_ver"},
            {"vehicle_location", "token", "timezone_offset", "speed_unit", "timezone", "country_code",
                    "local_to_vehicle_time", "is_day_light_saving", "is_geotab_user", "accuracy"},
            {"trip_table", "vehicle_id", "token", "timezone_offset", "speed_unit", "timezone", "country_code",
                    "local_to_vehicle_time", "is_day_light_saving", "is_geotab_user", "accuracy",
                    "zonepro_sdk_ver", "is_synced"},
    };

    @Test
    public void upgradeFromVersion2KeepsTheRowsAndGivesTheSchemaOfAFreshInstall() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The shared test database is closed first so the file can be deleted and rebuilt.
        TestDatabase.close();
        context.deleteDatabase(SQLiteDataHelper.DB_NAME);
        File file = context.getDatabasePath(SQLiteDataHelper.DB_NAME);
        // openOrCreateDatabase does not create parent folders, so the folder must exist first.
        file.getParentFile().mkdirs();

        // A version 2 database: no vienna_config or log_events yet, and none of the later columns.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        for (TableHelper table : tables()) {
            table.onCreate(old);
        }
        // These two tables did not exist at version 2.
        old.execSQL("DROP TABLE vienna_config");
        old.execSQL("DROP TABLE log_events");
        // In each entry, index 0 is the table name and the rest are columns, so the loop starts at
        // 1; DROP COLUMN needs SQLite 3.35 or later.
        for (String[] added : ADDED_AFTER_2) {
            for (int i = 1; i < added.length; i++) {
                old.execSQL("ALTER TABLE " + added[0] + " DROP COLUMN " + added[i]);
            }
        }
        old.execSQL("INSERT INTO user (id, first_name, full_name, date_format, date_time_format, lang_short_name,"
                + " organization, organization_id, organization_role_user_id, role_id, role_name, system_role_id,"
                + " time_format, timezone_id, timezone_offset) VALUES (7, 'Ann', 'Ann Lee', 'd', 'dt', 'en', 'Fleet',"
                + " 1, 2, 3, 'Driver', 4, 't', 'UTC', 0)");
        // The stored version is what makes the helper treat the file as version 2 when it opens
        // it.
        old.setVersion(2);
        old.close();

        SQLiteDatabase db = SQLiteDataHelper.getInstance(context).getDatabase();

        // The helper's open should have moved the file from 2 up to DB_VERSION.
        assertEquals(SQLiteDataHelper.DB_VERSION, db.getVersion());
        // create(null) gives an in-memory database, used as the schema of a fresh install.
        SQLiteDatabase fresh = SQLiteDatabase.create(null);
        for (TableHelper table : tables()) {
            table.onCreate(fresh);
        }
        // Skipping sqlite_ names leaves out SQLite's own tables; only tables of the fresh schema
        // are compared.
        Cursor names = fresh.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name NOT LIKE 'sqlite_%'", null);
        while (names.moveToNext()) {
            // The table name is the message, so a failure shows which table's columns differ.
            assertEquals(names.getString(0), columns(fresh, names.getString(0)), columns(db, names.getString(0)));
        }
        names.close();
        UserInfoModel user = new UserRepo(context).getRecord(null, "id=?", new String[]{"7"}, null);
        assertEquals("Fleet", user.getOrganizationName());
    }

    @SuppressWarnings("unchecked")
    private static ArrayList<TableHelper> tables() throws Exception {
        // getDeclaredMethod with setAccessible reaches a non-public method, and invoke(null) calls
        // it as a static method.
        Method method = SQLiteDataHelper.class.getDeclaredMethod("getTablesList");
        method.setAccessible(true);
        return (ArrayList<TableHelper>) method.invoke(null);
    }

    private static Set<String> columns(SQLiteDatabase db, String table) {
        Set<String> columns = new HashSet<>();
        Cursor cursor = db.rawQuery("PRAGMA table_info(" + table + ")", null);
        while (cursor.moveToNext()) {
            columns.add(cursor.getString(cursor.getColumnIndexOrThrow("name")));
        }
        cursor.close();
        return columns;
    }
}
