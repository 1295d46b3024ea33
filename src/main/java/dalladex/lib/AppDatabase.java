/*
 * Lazily builds one process-wide Room database, stored as "raw_vid" under BitUtil's storage path,
 * and exposes its data access object.
 */
package dalladex.lib;

import android.arch.persistence.room.Room;
import android.arch.persistence.room.RoomDatabase;
import android.content.Context;

import java.io.File;

public abstract class AppDatabase extends RoomDatabase {
    abstract DataAccessObject getDataAccessObject();
    private static volatile AppDatabase instance = null;

    static AppDatabase getInstance(Context context) {
        if (instance == null) {
            synchronized (AppDatabase.class) {
                // The volatile field and second check inside the lock keep concurrent first calls
                // to one build.
                if (instance == null) {
                    instance = Room.databaseBuilder(context, AppDatabase.class, BitUtil.getStoragePath(context) +
                            File.separator + "raw_vid").build();
                }
            }
        }
        return  instance;
    }
}
