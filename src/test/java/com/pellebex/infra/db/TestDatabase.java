package com.pellebex.infra.db;

import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/**
 * Robolectric keeps SQLiteDataHelper's static database open from one test to the next while each
 * test gets a new application and new files. Call reset() in @Before to open this test's own
 * database (as on a fresh install).
 */
public final class TestDatabase {

    private TestDatabase() {
    }

    /** Closes the database SQLiteDataHelper holds, so its next getInstance opens this test's file. */
    public static void close() throws Exception {
        Field field = SQLiteDataHelper.class.getDeclaredField("sqlDb");
        field.setAccessible(true);
        SQLiteDatabase db = (SQLiteDatabase) field.get(null);
        if (db != null) {
            db.close();
        }
        field.set(null, null);
    }

    public static SQLiteDatabase reset() throws Exception {
        close();
        return SQLiteDataHelper.getInstance(RuntimeEnvironment.getApplication()).getDatabase();
    }
}
