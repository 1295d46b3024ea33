/*
 * Maps defect type rows, made of id, name and alias, to and from DefectTypeModel through the
 * content resolver. constructContentValues feeds the inherited insert and update. constructEntity
 * builds the models returned by getRecord and getRecords and closes the cursor. constructOperation
 * turns a model list into insert-or-update operations keyed by id, which can be passed to
 * applyBatch.
 */
package com.pellebex.infra.db.repositories;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.pellebex.core.models.DefectTypeModel;
import com.pellebex.infra.db.tables.schemas.DefectsTypeTable;

import java.util.ArrayList;

public class DefectTypeRepo extends BaseRepository<DefectTypeModel> {
    //region Constructor

    public DefectTypeRepo(Context context) {
        super(context, DefectsTypeTable.CONTENT_URI);
    }

    //endregion

    @Override
    public ContentValues constructContentValues(DefectTypeModel entity) throws Exception {
        // The base call returns null and its result is ignored. A null entity gives empty values.
        super.constructContentValues(entity);
        ContentValues contentValues = new ContentValues();
        if (entity == null) {
            return contentValues;
        }
        contentValues.put("id", entity.getId());
        contentValues.put("name", entity.getName());
        contentValues.put("alias", entity.getAlias());

        return contentValues;
    }

    @Override
    public ArrayList<DefectTypeModel> constructEntity(Cursor cursor) throws Exception {
        super.constructEntity(cursor);
        ArrayList<DefectTypeModel> defectsModel = new ArrayList<DefectTypeModel>(0);
        try {
            // Iterate the cursor
            if (cursor.moveToFirst()) {
                do {
                    // Rows are skipped when id is not projected. name and alias must also be
                    // present, or getColumnIndexOrThrow throws.
                    if (cursor.getColumnIndex("id") != -1) {
                        defectsModel.add(new DefectTypeModel(
                                cursor.getLong(cursor.getColumnIndexOrThrow("id")),
                                cursor.getString(cursor.getColumnIndexOrThrow("name")),
                                cursor.getString(cursor.getColumnIndexOrThrow("alias"))));
                    }
                }
                while (cursor.moveToNext());
            }
        } finally {
            // The cursor is closed in every case, so callers cannot reuse it afterwards.
            if (cursor != null) {
                cursor.close();
            }
        }

        return defectsModel;
    }

    @Override
    public ArrayList<ContentProviderOperation> constructOperation(ArrayList<DefectTypeModel> entity) throws Exception {
        super.constructOperation(entity);
        ArrayList<ContentProviderOperation> providerOperations = new ArrayList<ContentProviderOperation>(0);
        ContentProviderOperation.Builder builder;
        // Stored ids are read once, before the loop, so two models sharing a new id both become
        // inserts.
        ArrayList<Long> recordIDs = getTableID(new String[]{"id"}, null, null);
        for (DefectTypeModel defect : entity) {
            // Example: with stored ids [1, 2], models 2 and 3 give an update selected by id=2 and
            // an insert for 3.
            if (recordIDs.contains(defect.getId())) {
                builder = ContentProviderOperation.newUpdate(this.uri).withSelection("id=?", new String[]{String.valueOf(defect.getId())});
            } else {
                builder = ContentProviderOperation.newInsert(this.uri);
            }
            // withYieldAllowed lets the provider yield its transaction after this operation when
            // the batch runs.
            providerOperations.add(builder
                    .withValue("id", defect.getId())
                    .withValue("name", defect.getName())
                    .withValue("alias", defect.getAlias())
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
