/*
 * Converts ZoneProMediaModel objects to and from rows of the table at
 * ZoneProMediaTable.CONTENT_URI. constructContentValues flattens one model into values keyed by
 * column name. constructEntity reads every cursor row back into a model and closes the cursor.
 * constructOperation turns a list of models into batch operations that update rows whose id is
 * already stored and insert the rest. All three use the same twelve column names, so adding or
 * renaming a column means changing each of them together.
 */
package com.pellebex.infra.db.repositories;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.pellebex.core.models.ZoneProMediaModel;
import com.pellebex.infra.db.tables.schemas.ZoneProMediaTable;

import java.util.ArrayList;

public class ZoneProMediaRepo extends BaseRepository<ZoneProMediaModel> {
    public ZoneProMediaRepo(Context context) {
        super(context, ZoneProMediaTable.CONTENT_URI);
    }

    @Override
    public ContentValues constructContentValues(ZoneProMediaModel zoneProMediaModel) throws Exception {
        // The base call's return value is discarded, and the map is built fresh below.
        super.constructContentValues(zoneProMediaModel);
        ContentValues values = new ContentValues();

        // A null model gives an empty map instead of throwing.
        if (zoneProMediaModel == null)
            return values;

        values.put("id", zoneProMediaModel.getMediaId());
        values.put("media_type", zoneProMediaModel.getMediaType());
        values.put("timestamp", zoneProMediaModel.getTimestamp());
        values.put("latitude", zoneProMediaModel.getLatitude());
        values.put("longitude", zoneProMediaModel.getLongitude());
        values.put("bearing", zoneProMediaModel.getBearing());
        values.put("date", zoneProMediaModel.getDate());
        values.put("description", zoneProMediaModel.getDescription());
        values.put("media_path", zoneProMediaModel.getMediaPath());
        // constructEntity turns this back into true only when the stored value reads as the
        // integer 1.
        values.put("is_media_synced", zoneProMediaModel.isMediaSynced());
        values.put("event_id", zoneProMediaModel.getEventId());
        values.put("trip_id", zoneProMediaModel.getTripId());
        return values;
    }

    @Override
    public ArrayList<ZoneProMediaModel> constructEntity(Cursor cursor) throws Exception {
        super.constructEntity(cursor);
        ArrayList<ZoneProMediaModel> zoneProMediaModels = new ArrayList<>(0);
        try {
            // moveToFirst is false on an empty cursor, so a cursor with no rows yields an empty
            // list.
            if (cursor.moveToFirst()) {
                do {
                    // Inside a do-while, continue still runs moveToNext, so a cursor whose
                    // projection lacks id skips every row and returns an empty list; a projection
                    // that has id but lacks any other column throws from getColumnIndexOrThrow.
                    if (cursor.getColumnIndex("id") == -1)
                        continue;

                    ZoneProMediaModel model = new ZoneProMediaModel(
                            cursor.getLong(cursor.getColumnIndexOrThrow("id")),
                            cursor.getInt(cursor.getColumnIndexOrThrow("media_type")),
                            cursor.getLong(cursor.getColumnIndexOrThrow("timestamp")),
                            cursor.getDouble(cursor.getColumnIndexOrThrow("latitude")),
                            cursor.getDouble(cursor.getColumnIndexOrThrow("longitude")),
                            cursor.getDouble(cursor.getColumnIndexOrThrow("bearing")),
                            cursor.getString(cursor.getColumnIndexOrThrow("date")),
                            cursor.getString(cursor.getColumnIndexOrThrow("description")),
                            cursor.getString(cursor.getColumnIndexOrThrow("media_path")),
                            cursor.getInt(cursor.getColumnIndexOrThrow("is_media_synced")) == 1,
                            cursor.getLong(cursor.getColumnIndexOrThrow("event_id")),
                            cursor.getLong(cursor.getColumnIndexOrThrow("trip_id")));

                    zoneProMediaModels.add(model);
                } while (cursor.moveToNext());
            }
        } finally {
            // The cursor is closed whether mapping finishes or throws, so the caller hands it over
            // and must not read it afterwards.
            if (cursor != null)
                cursor.close();
        }
        return zoneProMediaModels;
    }

    @Override
    public ArrayList<ContentProviderOperation> constructOperation(ArrayList<ZoneProMediaModel> zoneProMediaModels) throws Exception {
        super.constructOperation(zoneProMediaModels);
        ArrayList<ContentProviderOperation> operations = new ArrayList<>(0);
        // Existing ids are read once before the loop, so two models that share an id not yet
        // stored both become inserts.
        ArrayList<Long> ids = getTableID(new String[]{"id"}, null, null);

        for (ZoneProMediaModel model : zoneProMediaModels) {
            // With stored ids [5, 7], models 7 and 9 give an update selected by id=7 and an insert
            // for 9; both set every column, id included, and let the batch yield between
            // operations.
            operations.add((ids.contains(model.getMediaId()) ?
                    ContentProviderOperation.newUpdate(uri).withSelection("id=?", new String[]{String.valueOf(model.getMediaId())}) :
                    ContentProviderOperation.newInsert(uri))
                    .withValue("id", model.getMediaId())
                    .withValue("media_type", model.getMediaType())
                    .withValue("timestamp", model.getTimestamp())
                    .withValue("latitude", model.getLatitude())
                    .withValue("longitude", model.getLongitude())
                    .withValue("bearing", model.getBearing())
                    .withValue("date", model.getDate())
                    .withValue("description", model.getDescription())
                    .withValue("media_path", model.getMediaPath())
                    .withValue("is_media_synced", model.isMediaSynced())
                    .withValue("event_id", model.getEventId())
                    .withValue("trip_id", model.getTripId())
                    .withYieldAllowed(true)
                    .build()
            );
        }

        // There is one operation per model, in list order, and nothing is applied here.
        return operations;
    }
}
