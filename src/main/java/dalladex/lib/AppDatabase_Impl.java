/*
 * Implements the Room database for one table, recorded_files, at schema version 1. Its open helper
 * creates the table and the master row holding the schema identity hash, and it checks an existing
 * table's shape when a migration runs. The invalidation tracker watches recorded_files for
 * changes, and clearAllTables empties it inside a transaction. The data access object is created
 * lazily once per database instance.
 */
package dalladex.lib;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomOpenHelper;
import android.arch.persistence.room.util.TableInfo;

import java.util.HashMap;
import java.util.HashSet;

public class AppDatabase_Impl extends AppDatabase {
  private volatile DataAccessObject daoInstance;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The delegate's 1 is the schema version; the two strings passed at its end are the identity
    // hash and legacy hash that Room compares with the one stored in room_master_table on open.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("CREATE TABLE IF NOT EXISTS `recorded_files` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `trip_doc_name` TEXT, `start_ts` INTEGER NOT NULL, `dvr` INTEGER NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Row id 42 holds the identity hash that later opens compare against the expected one.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"f02eebd754a78afe7125e2ca629bf73f\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `recorded_files`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // mDatabase must be set before the tracker is initialised, since the tracker works on this
        // connection.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        // Each Column takes name, type, not-null flag and primary key position; only id has
        // position 1.
        final HashMap<String, TableInfo.Column> _columnsRecordedFiles = new HashMap<String, TableInfo.Column>(4);
        _columnsRecordedFiles.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsRecordedFiles.put("trip_doc_name", new TableInfo.Column("trip_doc_name", "TEXT", false, 0));
        _columnsRecordedFiles.put("start_ts", new TableInfo.Column("start_ts", "INTEGER", true, 0));
        _columnsRecordedFiles.put("dvr", new TableInfo.Column("dvr", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysRecordedFiles = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesRecordedFiles = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoRecordedFiles = new TableInfo("recorded_files", _columnsRecordedFiles, _foreignKeysRecordedFiles, _indicesRecordedFiles);
        final TableInfo _existingRecordedFiles = TableInfo.read(_db, "recorded_files");
        // A table whose shape differs from this description makes the open fail instead of using a
        // mismatched table.
        if (! _infoRecordedFiles.equals(_existingRecordedFiles)) {
          throw new IllegalStateException("Migration didn't properly handle recorded_files(dalladex.lib.RecordedFileInfo).\n"
                  + " Expected:\n" + _infoRecordedFiles + "\n"
                  + " Found:\n" + _existingRecordedFiles);
        }
      }
    }, "f02eebd754a78afe7125e2ca629bf73f", "bf5c8ef0df81774866a46382306baa4f");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    return new InvalidationTracker(this, "recorded_files");
  }

  @Override
  public void clearAllTables() {
    // Room refuses this call on the main thread.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `recorded_files`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // The checkpoint flushes the write-ahead log, and VACUUM runs only outside a transaction
      // because SQLite rejects it inside one.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  /**
   * Double-checked under this instance's lock, so concurrent first callers share one
   * DataAccessObject_Impl.
   */
  @Override
  final DataAccessObject getDataAccessObject() {
    if (daoInstance != null) {
      return daoInstance;
    } else {
      synchronized(this) {
        if(daoInstance == null) {
          daoInstance = new DataAccessObject_Impl(this);
        }
        return daoInstance;
      }
    }
  }
}
