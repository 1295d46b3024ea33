/*
 * Converts ZoneProModel records (a name, vehicle and vehicle-device ids, a serial number and a MAC
 * address) to and from rows at ZoneProTable.CONTENT_URI. insert is overridden to match on serial
 * number, while constructOperation matches models to rows by id. constructEntity reads cursor rows
 * into models and closes the cursor.
 */
package com.pellebex.infra.db.repositories;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.pellebex.core.models.ZoneProModel;
import com.pellebex.infra.db.tables.schemas.ZoneProTable;

import java.util.ArrayList;

public class ZoneProRepo extends BaseRepository<ZoneProModel> {

    public ZoneProRepo(Context context) {
        super(context, ZoneProTable.CONTENT_URI);
    }

    // Updates the record with the same serial number if one exists, otherwise inserts a new one.
    @Override
    public long insert(ZoneProModel zonePro) throws Exception {
        // The found record serves only as a presence test, and none of its fields are merged into
        // zonePro.
        ZoneProModel model = getRecord(null, "serial_number=?", new String[]{zonePro.getSerialNumber()}, null);
        long id;
        if (model != null) {
            // On this branch the result is the number of rows updated, such as 1, not a row id,
            // and every column, id included, is overwritten from zonePro.
            id = contextWk.get().getContentResolver().update(uri, constructContentValues(zonePro), "serial_number=?", new String[]{zonePro.getSerialNumber()});
        } else {
            Uri insertedUri = contextWk.get().getContentResolver().insert(uri, constructContentValues(zonePro));
            // ContentUris.parseId reads the trailing number of the returned URI; a null URI from
            // the resolver maps to -1.
            id = (insertedUri == null) ? -1 : ContentUris.parseId(insertedUri);
        }
        return id;
    }

    @Override
    public ContentValues constructContentValues(ZoneProModel model) throws Exception {
        super.constructContentValues(model);
        ContentValues values = new ContentValues();
        // A null model gives an empty map instead of throwing.
        if (model == null)
            return values;

        values.put("id", model.getId());
        values.put("name", model.getName());
        values.put("vehicle_id", model.getVehicleId());
        values.put("vehicle_device_id", model.getVehicleDeviceId());
        values.put("serial_number", model.getSerialNumber());
        values.put("mac_address", model.getMacAddress());
        return values;
    }

    @Override
    public ArrayList<ZoneProModel> constructEntity(Cursor cursor) throws Exception {
        super.constructEntity(cursor);
        ArrayList<ZoneProModel> list = new ArrayList<>(0);
        try {
            if (cursor.moveToFirst()) {
                do {
                    // Rows are skipped when the projection lacks serial_number, the column insert
                    // matches on; continue still advances through moveToNext.
                    if (cursor.getColumnIndex("serial_number") == -1)
                        continue;

                    ZoneProModel zonePro = new ZoneProModel(
                            cursor.getLong(cursor.getColumnIndexOrThrow("id")),
                            cursor.getString(cursor.getColumnIndexOrThrow("name")),
                            cursor.getLong(cursor.getColumnIndexOrThrow("vehicle_id")),
                            cursor.getLong(cursor.getColumnIndexOrThrow("vehicle_device_id")),
                            cursor.getString(cursor.getColumnIndexOrThrow("serial_number")),
                            cursor.getString(cursor.getColumnIndexOrThrow("mac_address"))
                    );
                    list.add(zonePro);
                } while (cursor.moveToNext());
            }
        } finally {
            // The cursor is closed whether mapping finishes or throws, so the caller must not
            // reuse it.
            if (cursor != null)
                cursor.close();
        }
        return list;
    }

    @Override
    public ArrayList<ContentProviderOperation> constructOperation(ArrayList<ZoneProModel> zoneProModels) throws Exception {
        super.constructOperation(zoneProModels);
        ArrayList<ContentProviderOperation> operations = new ArrayList<>(0);
        // Matching here is by id against a snapshot taken before the loop, so a model whose serial
        // number is stored under a different id becomes an insert, unlike the serial-number match
        // in insert.
        ArrayList<Long> ids = getTableID(new String[]{"id"}, null, null);

        for (ZoneProModel model : zoneProModels) {
            ContentProviderOperation.Builder operationBuilder = (ids.contains(model.getId()))
                    ? ContentProviderOperation.newUpdate(uri).withSelection("id=?", new String[]{String.valueOf(model.getId())}) :
                    ContentProviderOperation.newInsert(uri);

            ContentProviderOperation operation = operationBuilder
                    .withValue("id", model.getId())
                    .withValue("name", model.getName())
                    .withValue("vehicle_id", model.getVehicleId())
                    .withValue("vehicle_device_id", model.getVehicleDeviceId())
                    .withValue("serial_number", model.getSerialNumber())
                    .withValue("mac_address", model.getMacAddress())
                    .withYieldAllowed(true)
                    .build();

            operations.add(operation);
        }
        // There is one operation per model, in input order, for the caller to apply.
        return operations;
    }
}
