/*
 * Maps ViennaConfigModel records to and from rows of the Vienna config table and builds batched
 * upserts for them. Each record has four columns, keyed on id, holding a country code and two
 * integer units. Reads go through getRecordCursor on the content resolver and then
 * constructEntity, which closes the cursor it receives.
 */
package com.pellebex.infra.db.repositories;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.pellebex.core.models.ViennaConfigModel;
import com.pellebex.infra.db.tables.schemas.ViennaConfigTable;

import java.util.ArrayList;

public class ViennaConfigRepo extends BaseRepository<ViennaConfigModel> {

    public ViennaConfigRepo(Context context) {
        super(context, ViennaConfigTable.CONTENT_URI);
    }

    @Override
    public ContentValues constructContentValues(ViennaConfigModel type) throws Exception {
        super.constructContentValues(type);
        ContentValues contentValues = new ContentValues();

        // A null model gives an empty ContentValues.
        if (type == null) return contentValues;

        contentValues.put("id", type.getId());
        contentValues.put("country_code", type.getCountryCode());
        contentValues.put("vienna_unit", type.getViennaUnit());
        contentValues.put("speed_unit", type.getSpeedUnit());

        return contentValues;
    }

    @Override
    public ArrayList<ViennaConfigModel> constructEntity(Cursor cursor) throws Exception {
        super.constructEntity(cursor);
        ArrayList<ViennaConfigModel> viennaConfigModels = new ArrayList<>(0);

        try {

            if (cursor.moveToFirst()) {
                do {
                    // Rows are kept only if the cursor has an id column; without it the result is
                    // an empty list, and any other missing column throws IllegalArgumentException.
                    if (cursor.getColumnIndex("id") != -1) {
                        ViennaConfigModel viennaConfigModel = new ViennaConfigModel(
                                cursor.getLong(cursor.getColumnIndexOrThrow("id")),
                                cursor.getString(cursor.getColumnIndexOrThrow("country_code")),
                                cursor.getInt(cursor.getColumnIndexOrThrow("vienna_unit")),
                                cursor.getInt(cursor.getColumnIndexOrThrow("speed_unit"))
                        );

                        viennaConfigModels.add(viennaConfigModel);
                    }

                } while (cursor.moveToNext());
            }
        } finally {
            // The cursor is closed even if the mapping throws.
            if (cursor != null) {
                cursor.close();
            }
        }

        return viennaConfigModels;
    }

    @Override
    public ArrayList<ContentProviderOperation> constructOperation(ArrayList<ViennaConfigModel> data) throws Exception {
        super.constructOperation(data);

        ArrayList<ContentProviderOperation> contentProviderOperations = new ArrayList<>(0);

        // Existing ids are read once, so duplicates of a new id within one batch each become an
        // insert.
        ArrayList<Long> viennaIdsList = getTableID(new String[]{"id"}, null, null);

        for (ViennaConfigModel viennaConfigModel : data) {
            ContentProviderOperation.Builder builder;

            // With ids 1 and 2 stored, a batch holding ids 2 and 3 gives an update selecting id=2
            // and an insert for id 3.
            if (viennaIdsList.contains(viennaConfigModel.getId()))
                builder = ContentProviderOperation.newUpdate(uri)
                        .withSelection("id=?", new String[]{String.valueOf(viennaConfigModel.getId())});
            else
                builder = ContentProviderOperation.newInsert(uri);

            builder.withValue("id", viennaConfigModel.getId())
                    .withValue("country_code", viennaConfigModel.getCountryCode())
                    .withValue("vienna_unit", viennaConfigModel.getViennaUnit())
                    .withValue("speed_unit", viennaConfigModel.getSpeedUnit())
                    .withYieldAllowed(true);

            contentProviderOperations.add(builder.build());
        }

        return contentProviderOperations;
    }

    @Override
    public Cursor getRecordCursor(String[] projection, String sel, String[] selArgs, String sortOrder) throws Exception {
        // Reads through the content resolver at this repository's uri, passing every argument
        // through unchanged.
        return contextWk.get().getContentResolver().query(uri, projection, sel, selArgs, sortOrder);
    }
}
