/*
 * Maps defect rows (id, name, parent_id) to and from DefectModel, and attaches each defect's sub
 * defects when reading. constructEntity runs one SubDefectRepo query per row while its own cursor
 * is still open, so reading n defects costs n + 1 queries. The write paths, constructContentValues
 * and constructOperation, cover only the defect's own three columns, so sub defects have to be
 * stored through SubDefectRepo.
 */
package com.pellebex.infra.db.repositories;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.pellebex.core.models.DefectModel;
import com.pellebex.infra.db.tables.schemas.DefectsTable;

import java.util.ArrayList;

public class DefectRepo extends BaseRepository<DefectModel> {
    //region Constructor

    public DefectRepo(Context context) {
        super(context, DefectsTable.CONTENT_URI);
    }

    //endregion

    @Override
    public ContentValues constructContentValues(DefectModel entity) throws Exception {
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

    /**
     * Builds the defects from the cursor, each with its sub defects loaded.
     */
    @Override
    public ArrayList<DefectModel> constructEntity(Cursor cursor) throws Exception {
        super.constructEntity(cursor);
        ArrayList<DefectModel> defectsModel = new ArrayList<DefectModel>(0);
        try {
            // Iterate the cursor
            if (cursor.moveToFirst()) {
                do {
                    // Rows are skipped when id is not projected. name and parent_id must also be
                    // present, or getColumnIndexOrThrow throws.
                    if (cursor.getColumnIndex("id") != -1) {
                        DefectModel defectModel = new DefectModel(
                                cursor.getLong(cursor.getColumnIndexOrThrow("id")),
                                cursor.getString(cursor.getColumnIndexOrThrow("name")),
                                cursor.getLong(cursor.getColumnIndexOrThrow("parent_id")));

                        // A fresh SubDefectRepo is made for each row from the same weakly held
                        // Context, which must still be alive at this point.
                        SubDefectRepo subDefectRepo = new SubDefectRepo(contextWk.get());

                        // This loads the sub defects whose parent_id equals this row's id. For
                        // example, defect 4 gets every sub defect with parent_id 4, or an empty
                        // list when none match.
                        defectModel.setSubDefectModels(subDefectRepo.getRecords(null,
                                "parent_id=?",
                                new String[]{String.valueOf(cursor.getLong(cursor.getColumnIndexOrThrow("id")))},
                                null));

                        defectsModel.add(defectModel);
                    }
                }
                while (cursor.moveToNext());
            }
        } finally {
            // The outer cursor is closed only here, after all nested sub defect queries have
            // finished.
            if (cursor != null) {
                cursor.close();
            }
        }
        return defectsModel;
    }

    @Override
    public ArrayList<ContentProviderOperation> constructOperation(ArrayList<DefectModel> entity) throws Exception {
        super.constructOperation(entity);
        ArrayList<ContentProviderOperation> providerOperations = new ArrayList<ContentProviderOperation>(0);
        ContentProviderOperation.Builder builder;
        // Stored ids are read once, before the loop; duplicates in the input that are not yet
        // stored all become inserts.
        ArrayList<Long> recordIDs = getTableID(new String[]{"id"}, null, null);
        for (DefectModel defect : entity) {
            if (recordIDs.contains(defect.getId())) {
                builder = ContentProviderOperation.newUpdate(this.uri).withSelection("id=?", new String[]{String.valueOf(defect.getId())});
            } else {
                builder = ContentProviderOperation.newInsert(this.uri);
            }
            // Sub defect lists attached to the models are not part of these operations.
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
        return contextWk.get().getContentResolver().query(
                this.uri, projection,
                selection, selectionArgs,
                sortOrder);
    }
}
