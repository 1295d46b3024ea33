/*
 * Declares the contract each table repository implements. Models become ContentValues for single
 * inserts and updates, and ContentProviderOperations for batch writes. Cursors come back as model
 * lists through constructEntity. Reads take the usual query parts: projection, a selection with
 * its arguments, and a sort order.
 */
package com.pellebex.core.interfaces;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;

import java.util.ArrayList;

/**
 * Reads and writes one table's rows as models of type T.
 */
public interface IRepository<T> {

    ContentValues constructContentValues(T entity) throws Exception;

    long insert(T entity) throws Exception;

    ArrayList<T> constructEntity(Cursor cursor) throws Exception;

    int update(T entity, String selection, String[] selectionArgs) throws Exception;

    /**
     * Takes the operations that constructOperation builds from a list of models, so a batch write
     * is two calls.
     */
    ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> entity) throws Exception;

    ArrayList<ContentProviderOperation> constructOperation(ArrayList<T> entity) throws Exception;

    int deleteRow(String selection, String[] selectionArgs) throws Exception;

    int deleteTable() throws SQLException;

    T getRecord(String[] projection, String selection, String[] selectionArgs, String sortOrder) throws Exception;

    ArrayList<T> getRecords(String[] projection, String selection, String[] selectionArgs, String sortOrder) throws Exception;

    ArrayList<T> getRecords(String[] projection, String selection, String[] selectionArgs, String sortOrder, String having) throws Exception;

    Cursor getRecordCursor(String[] projection, String selection, String[] selectionArgs, String sortOrder) throws Exception;
}
