/*
 * Maps trailer rows to TrailerModel objects and back for the content URI of TrailerTable.
 * constructContentValues turns one model into column values, and constructEntity reads every
 * cursor row into a list and then closes the cursor. constructOperation builds a batch that
 * updates rows whose id is already stored and inserts the rest.
 */
package com.pellebex.infra.db.repositories;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.pellebex.core.models.TrailerModel;
import com.pellebex.infra.db.tables.schemas.TrailerTable;

import java.util.ArrayList;

public class TrailerRepo extends BaseRepository<TrailerModel> {

    public TrailerRepo(Context context) {
        super(context,TrailerTable.CONTENT_URI);
    }

    @Override
    public ContentValues constructContentValues(TrailerModel fleet) throws Exception {
        super.constructContentValues(fleet);
        ContentValues values = new ContentValues();
        // A null model yields an empty ContentValues rather than an exception, but only after the
        // base call has run.
        if(fleet == null)
            return values;
        values.put("id",fleet.getId());
        values.put("name",fleet.getName());
        values.put("description",fleet.getDescription());
        values.put("is_selected", fleet.isSelected());
        return values;
    }

    @Override
    public ArrayList<TrailerModel> constructEntity(Cursor c) throws Exception {
        super.constructEntity(c);
        ArrayList<TrailerModel> entities = new ArrayList<>(0);
        try {
            if(c.moveToFirst()) {
                do {
                    TrailerModel fleetModel;
                    // Rows are read only when the cursor has an id column; without it every row is
                    // skipped and the list comes back empty, while any other missing column makes
                    // getColumnIndexOrThrow throw.
                    if (c.getColumnIndex("id") != -1) {
                        fleetModel = new TrailerModel(
                                c.getLong(c.getColumnIndexOrThrow("id")),
                                c.getString(c.getColumnIndexOrThrow("name")),
                                c.getString(c.getColumnIndexOrThrow("description")),
                                c.getInt(c.getColumnIndexOrThrow("is_selected")) == 1
                        );
                        entities.add(fleetModel);
                    }
                } while (c.moveToNext());
            }
        } finally {
            // The cursor is closed here even when reading throws, so callers must not use it after
            // this call.
            if (c != null) {
                c.close();
            }
        }
        return entities;
    }

    @Override
    public ArrayList<ContentProviderOperation> constructOperation(ArrayList<TrailerModel> users) throws Exception {
        super.constructOperation(users);
        ArrayList<ContentProviderOperation> operations = new ArrayList<>(0);
        ContentProviderOperation.Builder builder;
        String selection[] = new String[]{
                "id"
        };
        // The stored ids are fetched once before the loop, so two new models in one call with the
        // same id both become inserts.
        ArrayList<Long> tableID = getTableID(selection, null, null);
        for(TrailerModel user : users) {
            builder = tableID.contains(user.getId())
                    ? ContentProviderOperation.newUpdate(uri)
                    .withSelection("id=?", new String[]{String.valueOf(user.getId())})
                    : ContentProviderOperation.newInsert(uri);
            builder.withValue("id",user.getId())
                    .withValue("name",user.getName())
                    .withValue("description",user.getDescription())
                    .withValue("is_selected",user.isSelected()?1:0)
                    .withYieldAllowed(true);
            operations.add(builder.build());
        }
        return operations;
    }
}
