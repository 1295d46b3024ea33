package com.pellebex.infra.db;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.ArrayList;

/**
 * Serves the tables of ContentDescriptor on SQLiteDataHelper's database. Each path is the name of
 * its table.
 */
public class ZDContentProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        return true;
    }

    private SQLiteDatabase getDatabase() {
        return SQLiteDataHelper.getInstance(getContext()).getDatabase();
    }

    private String getTable(Uri uri) {
        if (ContentDescriptor.URI_MATCHER.match(uri) == -1) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return uri.getLastPathSegment();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return getDatabase().query(getTable(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = getDatabase().insert(getTable(uri), null, values);
        return (id == -1) ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return getDatabase().delete(getTable(uri), selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return getDatabase().update(getTable(uri), values, selection, selectionArgs);
    }

    /**
     * Applies the whole batch in one transaction: a failing operation rolls back all of them.
     * SQLiteDataHelper's lock is held throughout: each operation takes it again in getInstance,
     * and another thread holding it there would wait for the connection this transaction holds.
     */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
        synchronized (SQLiteDataHelper.class) {
            SQLiteDatabase db = getDatabase();
            db.beginTransaction();
            try {
                ContentProviderResult[] results = super.applyBatch(operations);
                db.setTransactionSuccessful();
                return results;
            } finally {
                db.endTransaction();
            }
        }
    }
}
