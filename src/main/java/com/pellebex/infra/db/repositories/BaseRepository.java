/*
 * Gives table repositories shared content-resolver access: each instance holds a weak reference to
 * a Context and one table URI, and all reads and writes go through that URI. Subclasses supply
 * three builders. insert and update use constructContentValues to turn a model into column values,
 * and getRecord and getRecords pass the query cursor to constructEntity. constructOperation
 * produces operations that applyBatch can run. The base builders return null, so used directly
 * this class yields null values, null entity lists and a null operation list.
 */
package com.pellebex.infra.db.repositories;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.util.Log;

import com.pellebex.core.interfaces.IRepository;
import com.pellebex.core.models.BaseModel;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class BaseRepository<T extends BaseModel> implements IRepository<T> {
    //region Members

    /**
     * The context, but implemented as weak reference
     */
    protected WeakReference<Context> contextWk;
    /**
     * The content resolver uri
     */
    protected Uri uri;

    //endregion

    //region Constructor

    public BaseRepository(Context context, Uri uri) {
        // Every method reads contextWk.get(), so the Context must still be reachable when a
        // repository method runs; once it has been collected, calls fail with a
        // NullPointerException.
        this.contextWk = new WeakReference<>(context);
        this.uri = uri;
    }

    //endregion

    //region IRepository

    @Override
    public ContentValues constructContentValues(T entity) throws Exception {
        return null;
    }

    @Override
    public long insert(T entity) throws Exception {
        Uri insertedUri = this.contextWk.get().getContentResolver().insert(this.uri, constructContentValues(entity));
        if (insertedUri == null) {
            // The resolver returns null when nothing was inserted, and this is reported as -1.
            return -1L;
        }
        // The row id is the number at the end of the returned URI; for example, a URI ending in
        // /42 gives 42.
        return ContentUris.parseId(insertedUri);
    }

    @Override
    public ArrayList<T> constructEntity(Cursor cursor) throws Exception {
        return null;
    }

    @Override
    public int update(T entity, String selection, String[] selectionArgs) throws Exception {
        // Only the columns that the subclass's constructContentValues puts are changed in the
        // matching rows; the result is the number of rows updated.
        return this.contextWk.get().getContentResolver().update(uri, constructContentValues(entity), selection, selectionArgs);
    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> entity) throws Exception {
        // The batch goes to the fixed authority "com.pellebex.provider", not to this.uri. Every
        // operation in it must target a URI under that authority.
        return this.contextWk.get().getContentResolver().applyBatch("com.pellebex.provider", entity);
    }

    @Override
    public ArrayList<ContentProviderOperation> constructOperation(ArrayList<T> entity) throws Exception {
        return null;
    }

    @Override
    public int deleteRow(String selection, String[] selectionArgs) throws Exception {
        return this.contextWk.get().getContentResolver().delete(this.uri, selection, selectionArgs);
    }

    @Override
    public int deleteTable() throws SQLException {
        // A null selection removes every row of this table; the result is the number deleted.
        return this.contextWk.get().getContentResolver().delete(this.uri, null, null);
    }

    @Override
    public T getRecord(String[] projection, String selection,
                       String[] selectionArgs, String sortOrder) throws Exception {
        Cursor cursor = this.contextWk.get().getContentResolver().query(this.uri, projection, selection, selectionArgs, sortOrder);
        // The subclass constructEntity closes the cursor in its finally block, so it is not closed
        // here.
        ArrayList<T> list = constructEntity(cursor);
        // Only the first model is returned. With no match, or with the null list from the base
        // constructEntity, the result is null. A query matching three rows still gives just the
        // first one in sortOrder.
        if (list != null && list.size() != 0) {
            return list.get(0);
        }
        return null;
    }

    @Override
    public ArrayList<T> getRecords(String[] projection, String selection,
                                   String[] selectionArgs, String sortOrder) throws Exception {
        // This uses the query overload that takes a cancellation signal, passed as null; otherwise
        // it matches getRecord but returns the whole list.
        Cursor cursor = this.contextWk.get().getContentResolver().query(this.uri, projection, selection, selectionArgs, sortOrder, null);
        return constructEntity(cursor);
    }

    @Override
    public ArrayList<T> getRecords(String[] projection, String selection,
                                   String[] selectionArgs, String sortOrder, String having) throws Exception {
        return null;
    }

    @Override
    public Cursor getRecordCursor(String[] projection,
                                  String selection, String[] selectionArgs, String sortOrder) throws Exception {
        // The cursor is returned open; the caller owns it and must close it.
        return contextWk.get().getContentResolver().query(this.uri, projection, selection, selectionArgs, sortOrder);
    }

    /**
     * Counts the rows matching the selection. A null cursor counts as none, and any exception is
     * logged and swallowed, so a failure shows up as 0.
     */
    public int getDataRows(String selection,
                           String[] selectionArgs) {
        int result = 0;
        Cursor cursor = null;
        try {
            cursor = contextWk.get().getContentResolver().query(
                    this.uri,
                    null,
                    selection,
                    selectionArgs,
                    null);
            if (cursor != null) {
                // extract the result
                result = cursor.getCount();
            }
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), "getDataRows()", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Collects the values of the first projected column for all matching rows.
     */
    public ArrayList<Long> getTableID(String[] projection, String selection, String[] selectionArgs) {
        // Only projection[0] is read, as a long. A failing query, a null cursor or a null
        // projection all end in the catch, so the caller gets the values gathered so far rather
        // than an exception. The subclasses call this to learn which keys already exist before
        // they build operations.
        ArrayList<Long> recordIDs = new ArrayList<>(0);
        Cursor cursor = null;
        int rows = 0;
        try {
            cursor = contextWk.get().getContentResolver().query(
                    this.uri,
                    projection,
                    selection,
                    selectionArgs,
                    null);
            if (cursor.moveToFirst()) {
                do {
                    if (cursor.getColumnIndex(projection[0]) != -1) {
                        recordIDs.add(cursor.getLong(cursor.getColumnIndexOrThrow(projection[0])));
                    }
                } while (cursor.moveToNext());
            }
            if (cursor != null) {
                rows = cursor.getCount();
            }
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), "getDataRows()", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return recordIDs;
    }


    /**
     * Writes raw values and bypasses constructContentValues, so only the columns the caller put
     * are changed.
     */
    public int update(ContentValues entity, String selection, String[] selectionArgs) throws Exception {
        return this.contextWk.get().getContentResolver().update(uri, entity, selection, selectionArgs);
    }
    //endregion
}
