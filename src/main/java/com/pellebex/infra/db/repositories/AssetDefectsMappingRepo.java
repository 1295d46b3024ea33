/*
 * Maps rows of the asset-defects mapping table to and from AssetDefectsMappingModel through the
 * content resolver. Each row holds a report_id and a defects_ids string. constructContentValues
 * feeds the inherited insert and update, and constructEntity turns query cursors into models for
 * getRecord and getRecords. constructOperation turns a list of models into insert-or-update
 * operations, matched on report_id, that can be handed to applyBatch.
 */
package com.pellebex.infra.db.repositories;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.pellebex.core.models.AssetDefectsMappingModel;
import com.pellebex.infra.db.tables.schemas.AssetDefectsMappingTable;

import java.util.ArrayList;

public class AssetDefectsMappingRepo extends BaseRepository<AssetDefectsMappingModel> {
    public AssetDefectsMappingRepo(Context context) {
        super(context, AssetDefectsMappingTable.CONTENT_URI);
    }

    @Override
    public ContentValues constructContentValues(AssetDefectsMappingModel entity) throws Exception {
        // The base call returns null and its result is ignored. A null entity gives empty values,
        // so an insert or update made from it writes no columns.
        super.constructContentValues(entity);
        ContentValues contentValues = new ContentValues();
        if (entity == null) {
            return contentValues;
        }
        contentValues.put("report_id", entity.getReportId());
        contentValues.put("defects_ids", entity.getDefectsIds());
        return contentValues;
    }

    @Override
    public ArrayList<AssetDefectsMappingModel> constructEntity(Cursor cursor) throws Exception {
        super.constructEntity(cursor);
        ArrayList<AssetDefectsMappingModel> list = new ArrayList<AssetDefectsMappingModel>(0);
        try {
            // Iterate the cursor
            if (cursor.moveToFirst()) {
                do {
                    // A row becomes a model only when the projection includes report_id. A
                    // projection that has report_id but lacks defects_ids makes
                    // getColumnIndexOrThrow throw.
                    if (cursor.getColumnIndex("report_id") != -1) {
                        list.add(new AssetDefectsMappingModel(cursor.getLong(cursor.getColumnIndexOrThrow("report_id")),
                                cursor.getString(cursor.getColumnIndexOrThrow("defects_ids"))));
                    }
                }
                while (cursor.moveToNext());
            }
        } finally {
            // The cursor is closed here in every case, so callers must not use it after this
            // method returns.
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    @Override
    public ArrayList<ContentProviderOperation> constructOperation(ArrayList<AssetDefectsMappingModel> entity) throws Exception {
        super.constructOperation(entity);
        ArrayList<ContentProviderOperation> providerOperations = new ArrayList<ContentProviderOperation>(0);
        ContentProviderOperation.Builder builder;
        // Every stored report_id is read once, before the loop. The list does not grow as
        // operations are added, so two models sharing a new report_id both become inserts.
        ArrayList<Long> recordIDs = getTableID(new String[]{"report_id"}, null, null);
        for (AssetDefectsMappingModel defect : entity) {
            // Example: with stored ids [3, 5], models 5 and 8 give an update selected by
            // report_id=5 and an insert for 8. Both kinds carry the same two values.
            if (recordIDs.contains(defect.getReportId())) {
                builder = ContentProviderOperation.newUpdate(this.uri).withSelection("report_id=?", new String[]{String.valueOf(defect.getReportId())});
            } else {
                builder = ContentProviderOperation.newInsert(this.uri);
            }
            // withYieldAllowed lets the provider yield its transaction after this operation when
            // the batch is applied.
            providerOperations.add(builder
                    .withValue("report_id", defect.getReportId())
                    .withValue("defects_ids", defect.getDefectsIds())
                    .withYieldAllowed(true)
                    .build());
        }
        return providerOperations;
    }

    @Override
    public Cursor getRecordCursor(String[] projection, String selection, String[] selectionArgs, String sortOrder) throws Exception {
        // Runs the same query as the base class; the caller must close the returned cursor.
        return this.contextWk.get().getContentResolver().query(this.uri, projection, selection, selectionArgs, sortOrder);
    }
}
