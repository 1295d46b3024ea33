/*
 * A numbered schema step that applies its change to an open SQLite database.
 */
package com.pellebex.infra.db.tables;

import android.database.sqlite.SQLiteDatabase;

public interface TableRevision {
  void  applyRevision(SQLiteDatabase db);

    int getRevisionNumber();
}
