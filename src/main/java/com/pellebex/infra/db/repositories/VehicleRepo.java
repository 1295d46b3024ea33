/*
 * Maps VehicleModel objects to and from rows of the vehicle table, keyed on the id column, and
 * builds batched upserts for many vehicles. Reads go through the content resolver via
 * getRecordCursor, and constructEntity turns the cursor into models, adding a preference value
 * that is not stored in the table. insert is a single-record upsert: it looks the id up with
 * getRecord first and then updates or inserts, so its return value means different things in the
 * two branches.
 */
package com.pellebex.infra.db.repositories;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.pellebex.core.models.VehicleModel;
import com.pellebex.infra.db.tables.schemas.VehicleTable;
import com.pellebex.infra.prefs.PrefsConfig;

import java.util.ArrayList;

public class VehicleRepo extends BaseRepository<VehicleModel> {

    public VehicleRepo(Context context) {
        super(context, VehicleTable.CONTENT_URI);
    }

    @Override
    public ContentValues constructContentValues(VehicleModel type) throws Exception {
        super.constructContentValues(type);
        ContentValues contentValues = new ContentValues();

        // A null vehicle gives an empty ContentValues.
        if (type == null) return contentValues;

        contentValues.put("id", type.getId());
        contentValues.put("user_id", type.getUserId());
        contentValues.put("name", type.getName());
        contentValues.put("alias", type.getAlias());
        // is_selected goes in as a Boolean here but as 1 or 0 in constructOperation;
        // constructEntity treats only 1 as selected.
        contentValues.put("is_selected", type.isSelected());
        contentValues.put("vin_number", type.getVinNumber());
        contentValues.put("driver_name", type.getDriverName());
        contentValues.put("serial_number", type.getDeviceSerialNumber());
        contentValues.put("vehicle_device_id", type.getVehicleDeviceId());
        contentValues.put("license_plate", type.getLicensePlate());

        return contentValues;
    }

    @Override
    public ArrayList<VehicleModel> constructEntity(Cursor cursor) throws Exception {
        super.constructEntity(cursor);
        ArrayList<VehicleModel> vehicleModels = new ArrayList<>(0);
        try {

            if (cursor.moveToFirst()) {
                do {
                    // Without an id column every row is skipped; any other missing column throws
                    // from getColumnIndexOrThrow.
                    if (cursor.getColumnIndex("id") != -1) {
                        // The last argument is the SSID_FORMAT preference, read from a new
                        // PrefsConfig for each row, so every model gets that preference value
                        // rather than a column value.
                        VehicleModel vehicleModel = new VehicleModel(
                                cursor.getLong(cursor.getColumnIndexOrThrow("id")),
                                cursor.getLong(cursor.getColumnIndexOrThrow("user_id")),
                                cursor.getString(cursor.getColumnIndexOrThrow("name")),
                                cursor.getString(cursor.getColumnIndexOrThrow("alias")),
                                cursor.getInt(cursor.getColumnIndexOrThrow("is_selected")) == 1,
                                cursor.getString(cursor.getColumnIndexOrThrow("vin_number")),
                                cursor.getString(cursor.getColumnIndexOrThrow("driver_name")),
                                cursor.getString(cursor.getColumnIndexOrThrow("serial_number")),
                                cursor.getLong(cursor.getColumnIndexOrThrow("vehicle_device_id")),
                                cursor.getString(cursor.getColumnIndexOrThrow("license_plate")),
                                new PrefsConfig().getString("SSID_FORMAT")
                        );
                        vehicleModels.add(vehicleModel);
                    }

                } while (cursor.moveToNext());
            }
        } finally {
            // The cursor is closed whether or not the mapping throws and cannot be used
            // afterwards.
            if (cursor != null) {
                cursor.close();
            }
        }

        return vehicleModels;
    }

    @Override
    public ArrayList<ContentProviderOperation> constructOperation(ArrayList<VehicleModel> data) throws Exception {
        super.constructOperation(data);

        ArrayList<ContentProviderOperation> contentProviderOperations = new ArrayList<>(0);

        // Ids are read once before the loop, so two models in one batch that share a new id both
        // become inserts.
        ArrayList<Long> vehicleIdsList = getTableID(new String[]{"id"}, null, null);

        for (VehicleModel vehicle : data) {
            ContentProviderOperation.Builder builder;
            if (vehicleIdsList.contains(vehicle.getId()))
                builder = ContentProviderOperation.newUpdate(uri)
                        .withSelection("id=?", new String[]{String.valueOf(vehicle.getId())});
            else
                builder = ContentProviderOperation.newInsert(uri);

            // An update rewrites id with the same value it selects on and overwrites every other
            // column from the model.
            builder.withValue("id", vehicle.getId())
                    .withValue("user_id", vehicle.getUserId())
                    .withValue("name", vehicle.getName())
                    .withValue("alias", vehicle.getAlias())
                    .withValue("is_selected", vehicle.isSelected() ? 1 : 0)
                    .withValue("vin_number", vehicle.getVinNumber())
                    .withValue("driver_name", vehicle.getDriverName())
                    .withValue("serial_number", vehicle.getDeviceSerialNumber())
                    .withValue("vehicle_device_id", vehicle.getVehicleDeviceId())
                    .withValue("license_plate", vehicle.getLicensePlate())
                    .withYieldAllowed(true);

            contentProviderOperations.add(builder.build());
        }

        return contentProviderOperations;
    }

    @Override
    public Cursor getRecordCursor(String[] projection, String sel, String[] selArgs, String sortOrder) throws Exception {
        // Queries the content resolver at this repository's uri, passing projection, selection,
        // arguments and sort order through unchanged.
        return contextWk.get().getContentResolver().query(uri, projection, sel, selArgs, sortOrder);
    }

    @Override
    public long insert(VehicleModel vehicleModel) throws Exception {

        // The existence check uses a null projection, so every column is read just to test whether
        // the id is present.
        VehicleModel existing = getRecord(null, "id=?", new String[]{String.valueOf(vehicleModel.getId())}, null);

        if (existing != null) {
            // For an existing id this returns the number of rows updated, not a row id; updating
            // vehicle 7 returns 1.
            return contextWk.get().getContentResolver().update(uri, constructContentValues(vehicleModel), "id=?", new String[]{String.valueOf(vehicleModel.getId())});
        } else {
            Uri newUri = contextWk.get().getContentResolver().insert(uri, constructContentValues(vehicleModel));

            // A null URI from the provider is reported as -1.
            if (newUri == null) return -1;

            // parseId reads the last path segment of the returned URI as the new row id, so a URI
            // ending in /42 gives 42.
            return ContentUris.parseId(newUri);
        }
    }

}
