/*
 * Maps sub defect rows, made of id, name and parent_id, to and from SubDefectModel. DefectRepo
 * reads them through getRecords with a parent_id selection to fill each defect's list.
 * constructContentValues feeds the inherited insert and update. constructOperation turns a model
 * list into insert-or-update operations keyed by id, which can be passed to applyBatch.
 */
package com.pellebex.infra.db.repositories;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.pellebex.core.models.SubDefectModel;
import com.pellebex.infra.db.tables.schemas.SubDefectsTable;

import java.util.ArrayList;

public class SubDefectRepo extends BaseRepository<SubDefectModel> {
    //region Constructor

    public SubDefectRepo(Context context) {
        super(context, SubDefectsTable.CONTENT_URI);
    }

    //endregion

    @Override
    public ContentValues constructContentValues(SubDefectModel entity) throws Exception {
        // The base call returns null and its result is ignored. A null entity gives empty values.
        super.constructContentValues(entity);
        ContentValues contentValues = new ContentValues();
        if (entity == null) {
            return contentValues;
        }

        contentValues.put("id", entity.getId());
        contentValues.put("name", entity.getName());
        contentValues.put("parent_id", entity.getParentId());

        return contentValues;
    }

    @Override
    public ArrayList<SubDefectModel> constructEntity(Cursor cursor) throws Exception {
        super.constructEntity(cursor);
        ArrayList<SubDefectModel> subDefectModels = new ArrayList<SubDefectModel>(0);
        try {
            // Iterate the cursor
            if (cursor.moveToFirst()) {
                do {
                    if (cursor.getColumnIndex("id") != -1) {
                        // Rows need id projected to be kept. name and parent_id must also be
                        // present, or getColumnIndexOrThrow throws.
                        subDefectModels.add(new SubDefectModel(
                                cursor.getLong(cursor.getColumnIndexOrThrow("id")),
                                cursor.getString(cursor.getColumnIndexOrThrow("name")),
                                cursor.getLong(cursor.getColumnIndexOrThrow("parent_id"))));
                    }
                }
                while (cursor.moveToNext());
            }
        } finally {
            // The cursor is closed in every case, including when DefectRepo passes in the cursor
            // from its per-defect query.
            if (cursor != null) {
                cursor.close();
            }
        }

        return subDefectModels;
    }

    @Override
    public ArrayList<ContentProviderOperation> constructOperation(ArrayList<SubDefectModel> entity) throws Exception {
        super.constructOperation(entity);
        ArrayList<ContentProviderOperation> providerOperations = new ArrayList<ContentProviderOperation>(0);
        ContentProviderOperation.Builder builder;
        // Stored ids are read once, before the loop, so two models sharing a new id both become
        // inserts.
        ArrayList<Long> recordIDs = getTableID(new String[]{"id"}, null, null);
        for (SubDefectModel defect : entity) {
            if (recordIDs.contains(defect.getId())) {
                // Example: with stored ids [10, 11], model 11 becomes an update selected by id=11
                // and model 12 becomes an insert.
                builder = ContentProviderOperation.newUpdate(this.uri).withSelection("id=?", new String[]{String.valueOf(defect.getId())});
            } else {
                builder = ContentProviderOperation.newInsert(this.uri);
            }
            // parent_id is written with each row, and it is the value DefectRepo matches against a
            // defect's id when loading sub defects.
            providerOperations.add(builder
                    .withValue("id", defect.getId())
                    .withValue("name", defect.getName())
                    .withValue("parent_id", defect.getParentId())
                    .withYieldAllowed(true)
                    .build());
        }
        return providerOperations;
    }

    @Override
    public Cursor getRecordCursor(String[] projection, String selection, String[] selectionArgs, String sortOrder) throws Exception {
        // Runs the same query as the base class; the caller must close the returned cursor.
        return contextWk.get().getContentResolver().query(
                this.uri, projection,
                selection, selectionArgs,
                sortOrder);
    }
}
