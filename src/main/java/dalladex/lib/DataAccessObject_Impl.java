/*
 * Implements the DataAccessObject queries on the recorded_files table through Room's low-level
 * API. The constructor builds a reusable insert adapter and a shared delete statement bound to the
 * given database. The methods then run these, or one-off queries, against that database. Writes
 * run inside a transaction, and reads map each cursor row, column by column, into a new
 * RecordedFileInfo. Every statement and cursor acquired is released or closed in a finally block,
 * so it is returned even when a query throws.
 */
package dalladex.lib;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;

public class DataAccessObject_Impl implements DataAccessObject {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfRecordedFileInfo;

  private final SharedSQLiteStatement __preparedStmtOfDeleteRecordedFileInfo;

  public DataAccessObject_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfRecordedFileInfo = new EntityInsertionAdapter<RecordedFileInfo>(__db) {
    @Override
      public String createQuery() {
        // nullif(?, 0) sends NULL for an id of 0 and any other id as given: id 0 inserts NULL
        // while id 7 inserts 7. If the insert hits a constraint conflict, OR ABORT makes the
        // statement fail.
        return "INSERT OR ABORT INTO `recorded_files`(`id`,`trip_doc_name`,`start_ts`,`dvr`) VALUES (nullif(?, 0),?,?,?)";
      }

    @Override
      public void bind(SupportSQLiteStatement stmt, RecordedFileInfo value) {
        // Parameter positions follow the column list above: id, trip_doc_name, start_ts, dvr. A
        // null trip name is bound as SQL NULL.
        stmt.bindLong(1, value.id);
        if (value.tripDocName == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.tripDocName);
        }
        stmt.bindLong(3, value.startTs);
        stmt.bindLong(4, value.dvr);
      }
    };
    // Compiled once and reused across deleteRecordedFileInfo calls through acquire and release.
    this.__preparedStmtOfDeleteRecordedFileInfo = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM recorded_files WHERE start_ts = ? AND trip_doc_name = ?";
        return _query;
      }
    };
  }

  @Override
  public void insertRecordedFileInfo(RecordedFileInfo info) {
    // The transaction makes the insert all-or-nothing: endTransaction rolls back unless
    // setTransactionSuccessful was reached, so an exception from insert leaves no row.
    __db.beginTransaction();
    try {
      __insertionAdapterOfRecordedFileInfo.insert(info);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteRecordedFileInfo(String docName, long startTs) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteRecordedFileInfo.acquire();
    __db.beginTransaction();
    try {
      // Binding order follows the SQL, start_ts first and then trip_doc_name, which is the reverse
      // of the method's argument order.
      int _argIndex = 1;
      _stmt.bindLong(_argIndex, startTs);
      _argIndex = 2;
      // A null name binds NULL, and trip_doc_name = NULL is never true in SQL, so no row is
      // deleted.
      if (docName == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, docName);
      }
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // The statement goes back to the shared pool only after the transaction ends, whether or not
      // the delete succeeded.
      __preparedStmtOfDeleteRecordedFileInfo.release(_stmt);
    }
  }

  @Override
  public RecordedFileInfo[] getAll() {
    final String _sql = "SELECT * FROM recorded_files";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfTripDocName = _cursor.getColumnIndexOrThrow("trip_doc_name");
      final int _cursorIndexOfStartTs = _cursor.getColumnIndexOrThrow("start_ts");
      final int _cursorIndexOfDvr = _cursor.getColumnIndexOrThrow("dvr");
      // The array is sized from the row count before any row is read, so an empty table yields a
      // zero-length array, never null.
      final RecordedFileInfo[] _result = new RecordedFileInfo[_cursor.getCount()];
      int _index = 0;
      while(_cursor.moveToNext()) {
        final RecordedFileInfo _item;
        _item = new RecordedFileInfo();
        _item.id = _cursor.getInt(_cursorIndexOfId);
        _item.tripDocName = _cursor.getString(_cursorIndexOfTripDocName);
        _item.startTs = _cursor.getLong(_cursorIndexOfStartTs);
        _item.dvr = _cursor.getInt(_cursorIndexOfDvr);
        _result[_index] = _item;
        _index ++;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public RecordedFileInfo[] getAllFilesInfo(String docName) {
    // Rows come back with the smallest start_ts first; as in delete, a null name matches nothing
    // and gives an empty array.
    final String _sql = "SELECT * FROM recorded_files WHERE trip_doc_name = ? ORDER BY start_ts ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (docName == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, docName);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfTripDocName = _cursor.getColumnIndexOrThrow("trip_doc_name");
      final int _cursorIndexOfStartTs = _cursor.getColumnIndexOrThrow("start_ts");
      final int _cursorIndexOfDvr = _cursor.getColumnIndexOrThrow("dvr");
      final RecordedFileInfo[] _result = new RecordedFileInfo[_cursor.getCount()];
      int _index = 0;
      while(_cursor.moveToNext()) {
        final RecordedFileInfo _item;
        _item = new RecordedFileInfo();
        _item.id = _cursor.getInt(_cursorIndexOfId);
        _item.tripDocName = _cursor.getString(_cursorIndexOfTripDocName);
        _item.startTs = _cursor.getLong(_cursorIndexOfStartTs);
        _item.dvr = _cursor.getInt(_cursorIndexOfDvr);
        _result[_index] = _item;
        _index ++;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public RecordedFileInfo getEventRawFileInfo(String docName, long eventStartTs) {
    // Only rows whose dvr is 0 qualify.
    final String _sql = "SELECT * FROM recorded_files WHERE trip_doc_name = ? AND start_ts = ? AND dvr = 0";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (docName == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, docName);
    }
    _argIndex = 2;
    _statement.bindLong(_argIndex, eventStartTs);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfTripDocName = _cursor.getColumnIndexOrThrow("trip_doc_name");
      final int _cursorIndexOfStartTs = _cursor.getColumnIndexOrThrow("start_ts");
      final int _cursorIndexOfDvr = _cursor.getColumnIndexOrThrow("dvr");
      final RecordedFileInfo _result;
      // If several rows match, only the first one the cursor returns is used; if none match, the
      // method returns null rather than an empty object.
      if(_cursor.moveToFirst()) {
        _result = new RecordedFileInfo();
        _result.id = _cursor.getInt(_cursorIndexOfId);
        _result.tripDocName = _cursor.getString(_cursorIndexOfTripDocName);
        _result.startTs = _cursor.getLong(_cursorIndexOfStartTs);
        _result.dvr = _cursor.getInt(_cursorIndexOfDvr);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
