package dalladex.lib;

import java.lang.reflect.Field;

/**
 * The library keeps its databases in process-wide singletons; each Robolectric test has its own
 * application and files, so the singletons are dropped between tests.
 */
final class LibraryState {
    static void reset() throws Exception {
        if (ClipRegistry.instance != null && ClipRegistry.instance.database != null) ClipRegistry.instance.database.close();
        ClipRegistry.instance = null;
        Field appDatabase = AppDatabase.class.getDeclaredField("instance");
        appDatabase.setAccessible(true);
        AppDatabase db = (AppDatabase) appDatabase.get(null);
        if (db != null) db.close();
        appDatabase.set(null, null);
    }
}
