/*
 * Converts vehicle location points between VehicleLocationModel objects and rows of the
 * vehicle_location table in three ways: one model to ContentValues, a cursor to a list of models,
 * and many models to a batch of ContentProviderOperations. The same 23 column names appear in all
 * three mappings, so a column that is added or renamed must change in each of them.
 * getLocationData reads the database directly and passes its grouped cursor through
 * constructEntity to get one representative row per user, trip and device. It then asks getRecords
 * for each group's unsynced points.
 */
package com.pellebex.infra.db.repositories;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pellebex.app.ZDDriverApplication;
import com.pellebex.core.models.VehicleLocationModel;
import com.pellebex.infra.db.tables.schemas.VehicleLocationTable;

import java.util.ArrayList;
import java.util.Objects;

/**
 * Maps VehicleLocationModel to vehicle_location rows and back, and builds batched upserts keyed on
 * the location id.
 */
public class VehicleLocationRepo extends BaseRepository<VehicleLocationModel> {
    /**
     * Binds this repository to the vehicle_location content URI taken from VehicleLocationTable.
     */
    public VehicleLocationRepo(Context context) {
        super(context, VehicleLocationTable.CONTENT_URI);
    }

    @Override
    public ContentValues constructContentValues(VehicleLocationModel model) throws Exception {
        // The base call's return value is ignored; only its side effects or the exceptions it
        // throws matter here.
        super.constructContentValues(model);
        ContentValues contentValues = new ContentValues();

        // A null model yields an empty ContentValues, with no columns to write, rather than an
        // exception.
        if (model == null) return contentValues;

        contentValues.put("location_id", model.getLocationId());
        contentValues.put("user_id", model.getUserId());
        contentValues.put("trip_id", model.getTripId());
        contentValues.put("vehicle_id", model.getVehicleId());
        contentValues.put("vehicle_device_id", model.getVehicleDeviceId());
        contentValues.put("latitude", model.getLatitude());
        contentValues.put("longitude", model.getLongitude());
        contentValues.put("altitude", model.getAltitude());
        contentValues.put("bearing", model.getBearing());
        contentValues.put("speed", model.getSpeed());
        contentValues.put("distance", model.getDistance());
        contentValues.put("timestamp", model.getTimeStamp());
        contentValues.put("date", model.getDate());
        // The three flags (is_location_synced, is_day_light_saving, is_geotab_user) go in as
        // Booleans; constructEntity reads them back as ints and treats only 1 as true.
        contentValues.put("is_location_synced", model.isSynced());
        contentValues.put("token", model.getToken());
        contentValues.put("timezone_offset", model.getOffset());
        contentValues.put("speed_unit", model.getSpeedUnit());
        contentValues.put("timezone", model.getTimeZone());
        contentValues.put("country_code", model.getCountryCode());
        contentValues.put("local_to_vehicle_time", model.getLocalToVehicleTime());
        contentValues.put("is_day_light_saving", model.isDayLightSaving());
        contentValues.put("is_geotab_user", model.isGeotabUser());
        contentValues.put("accuracy", model.getAccuracy());

        return contentValues;
    }

    @Override
    public ArrayList<VehicleLocationModel> constructEntity(Cursor cursor) throws Exception {
        super.constructEntity(cursor);

        ArrayList<VehicleLocationModel> vehicleLocationModelArrayList = new ArrayList<>(0);

        try {

            // An empty cursor skips the loop and returns an empty list; otherwise each row is
            // visited once, starting from the first.
            if (cursor.moveToFirst()) {
                do {
                    // If the cursor has no location_id column, every row is skipped and the list
                    // comes back empty; any other missing column makes getColumnIndexOrThrow throw
                    // IllegalArgumentException.
                    if (cursor.getColumnIndex("location_id") != -1) {
                        // The arguments are positional, so their order must follow the model
                        // constructor; date is read before is_location_synced and timestamp here,
                        // unlike the order used when writing.
                        VehicleLocationModel vehicleLocationModel = new VehicleLocationModel(
                                cursor.getLong(cursor.getColumnIndexOrThrow("location_id")),
                                cursor.getLong(cursor.getColumnIndexOrThrow("user_id")),
                                cursor.getLong(cursor.getColumnIndexOrThrow("trip_id")),
                                cursor.getLong(cursor.getColumnIndexOrThrow("vehicle_id")),
                                cursor.getLong(cursor.getColumnIndexOrThrow("vehicle_device_id")),
                                cursor.getDouble(cursor.getColumnIndexOrThrow("latitude")),
                                cursor.getDouble(cursor.getColumnIndexOrThrow("longitude")),
                                cursor.getDouble(cursor.getColumnIndexOrThrow("altitude")),
                                cursor.getDouble(cursor.getColumnIndexOrThrow("bearing")),
                                cursor.getDouble(cursor.getColumnIndexOrThrow("speed")),
                                cursor.getDouble(cursor.getColumnIndexOrThrow("distance")),
                                cursor.getString(cursor.getColumnIndexOrThrow("date")),
                                cursor.getInt(cursor.getColumnIndexOrThrow("is_location_synced")) == 1,
                                cursor.getLong(cursor.getColumnIndexOrThrow("timestamp")),
                                cursor.getString(cursor.getColumnIndexOrThrow("token")),
                                cursor.getInt(cursor.getColumnIndexOrThrow("timezone_offset")),
                                cursor.getInt(cursor.getColumnIndexOrThrow("speed_unit")),
                                cursor.getString(cursor.getColumnIndexOrThrow("timezone")),
                                cursor.getString(cursor.getColumnIndexOrThrow("country_code")),
                                cursor.getString(cursor.getColumnIndexOrThrow("local_to_vehicle_time")),
                                cursor.getInt(cursor.getColumnIndexOrThrow("is_day_light_saving")) == 1,
                                cursor.getInt(cursor.getColumnIndexOrThrow("is_geotab_user")) == 1,
                                cursor.getDouble(cursor.getColumnIndexOrThrow("accuracy"))
                        );
                        vehicleLocationModelArrayList.add(vehicleLocationModel);
                    }

                } while (cursor.moveToNext());
            }
        } finally {
            // The cursor is closed whether the mapping succeeds or throws, so a caller must not
            // use it after this method returns.
            if (cursor != null) {
                cursor.close();
            }
        }

        return vehicleLocationModelArrayList;
    }

    @Override
    public ArrayList<ContentProviderOperation> constructOperation(ArrayList<VehicleLocationModel> data) throws Exception {
        super.constructOperation(data);

        ArrayList<ContentProviderOperation> contentProviderOperations = new ArrayList<>(0);

        // Location ids are read once, before the loop. Two models in the same batch with the same
        // new location id therefore both become inserts.
        ArrayList<Long> locationIdArrayList = getTableID(new String[]{"location_id"}, null, null);

        for (VehicleLocationModel vehicleLocation : data) {
            ContentProviderOperation.Builder builder;
            // A known location id turns the model into an update of the row with that location id.
            // Any other point is inserted.
            if (locationIdArrayList.contains(vehicleLocation.getLocationId())) {

                builder = ContentProviderOperation.newUpdate(uri)
                        .withSelection("location_id=?",
                                new String[]{String.valueOf(vehicleLocation.getLocationId())});
            } else {
                // New points are inserted with their own location_id included among the values
                // below.
                builder = ContentProviderOperation.newInsert(uri);
            }
            // An update also writes location_id, the same value it selects on, so the matched row
            // keeps its key and every other column is overwritten from the model; withYieldAllowed
            // marks each operation as a point where applyBatch may yield its transaction.
            builder.withValue("location_id", vehicleLocation.getLocationId())
                    .withValue("user_id", vehicleLocation.getUserId())
                    .withValue("trip_id", vehicleLocation.getTripId())
                    .withValue("vehicle_id", vehicleLocation.getVehicleId())
                    .withValue("vehicle_device_id", vehicleLocation.getVehicleDeviceId())
                    .withValue("latitude", vehicleLocation.getLatitude())
                    .withValue("longitude", vehicleLocation.getLongitude())
                    .withValue("altitude", vehicleLocation.getAltitude())
                    .withValue("bearing", vehicleLocation.getBearing())
                    .withValue("speed", vehicleLocation.getSpeed())
                    .withValue("distance", vehicleLocation.getDistance())
                    .withValue("timestamp", vehicleLocation.getTimeStamp())
                    .withValue("date", vehicleLocation.getDate())
                    .withValue("is_location_synced", vehicleLocation.isSynced())
                    .withValue("token", vehicleLocation.getToken())
                    .withValue("timezone_offset", vehicleLocation.getOffset())
                    .withValue("speed_unit", vehicleLocation.getSpeedUnit())
                    .withValue("timezone", vehicleLocation.getTimeZone())
                    .withValue("country_code", vehicleLocation.getCountryCode())
                    .withValue("local_to_vehicle_time", vehicleLocation.getLocalToVehicleTime())
                    .withValue("is_day_light_saving", vehicleLocation.isDayLightSaving())
                    .withValue("is_geotab_user", vehicleLocation.isGeotabUser())
                    .withValue("accuracy", vehicleLocation.getAccuracy())
                    .withYieldAllowed(true);

            contentProviderOperations.add(builder.build());
        }

        // One operation per input model, in input order; an empty input gives an empty list.
        return contentProviderOperations;
    }


    // Per distinct user/trip/device group, collects up to the 50 newest unsynced locations of that group.
    public ArrayList<ArrayList<VehicleLocationModel>> getLocationData() throws Exception
    {
        // The SQLite database is reached directly rather than through the content resolver;
        // requireNonNull throws NullPointerException if the helper instance is not set.
        SQLiteDatabase sqLiteDatabase = Objects.requireNonNull(ZDDriverApplication.Companion.getSqLiteDataHelperInstance()).getDatabase();
        // Grouping on user, trip and device with no selection returns one row per distinct
        // combination, including groups whose points are all synced; SQLite fills the other
        // columns from one row of the group, and only the three grouping ids are used below.
        Cursor cursor = sqLiteDatabase.query("vehicle_location", null, null, null, "user_id,trip_id,vehicle_device_id", null, null);

        // constructEntity closes this cursor, so it is not touched again here.
        ArrayList<VehicleLocationModel> vehicleLocationModels = constructEntity(cursor);

        ArrayList<ArrayList<VehicleLocationModel>> tripIDArrayList = new ArrayList<>(0);

        for (VehicleLocationModel modal : vehicleLocationModels) {
            // The batch is filtered by user, trip and device, so each group gets only its own
            // points. With 120 unsynced points in a group, only the 50 latest come back, newest first.
            ArrayList<VehicleLocationModel> vehicleModels = getRecords(null, "is_location_synced=0 AND trip_id=? AND user_id=? AND vehicle_device_id=?", new String[]{String.valueOf(modal.getTripId()), String.valueOf(modal.getUserId()), String.valueOf(modal.getVehicleDeviceId())}, "timestamp DESC LIMIT 50");
            // Groups with no unsynced points give an empty list and are left out. For example,
            // group (user 1, trip 10, device 5) with 3 unsynced points and group (user 1, trip 11,
            // device 5) with every point synced give an outer list holding one inner list of 3.
            if (vehicleModels.size() > 0)
                tripIDArrayList.add(vehicleModels);
        }

        // The grouped query has no ORDER BY, so the order of the outer list is not fixed.
        return tripIDArrayList;
    }


}
