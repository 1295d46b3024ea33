package com.pellebex.infra.db.tables;

import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

/**
 * Base of the table schemas. Each schema registers its revisions in ascending order; the first
 * one creates the table and already holds the columns the later ones add.
 */
public class TableHelper {

    private final ArrayList<TableRevision> revisions = new ArrayList<>(0);

    protected void registerRevision(TableRevision revision) {
        revisions.add(revision);
    }

    /**
     * A fresh install runs the create revision only.
     */
    public void onCreate(SQLiteDatabase db) {
        if (!revisions.isEmpty()) {
            revisions.get(0).applyRevision(db);
        }
    }

    /**
     * A table that did not exist at oldVersion is created whole; an existing one gets the
     * revisions above oldVersion up to newVersion, in order.
     */
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (revisions.isEmpty()) {
            return;
        }
        if (revisions.get(0).getRevisionNumber() > oldVersion) {
            onCreate(db);
            return;
        }
        for (TableRevision revision : revisions) {
            int number = revision.getRevisionNumber();
            if (number > oldVersion && number <= newVersion) {
                revision.applyRevision(db);
            }
        }
    }
}
