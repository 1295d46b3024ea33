/*
 * Maps trip rows to TripModel objects and back for the content URI of TripTable, with one extra
 * query that reads trips straight from the SQLite database. constructContentValues and
 * constructOperation write the same columns, and constructEntity turns every cursor row into a
 * model and closes the cursor. getTrips feeds its raw-query cursor through constructEntity.
 * constructOperation chooses between update and insert for each trip from the trip_ids already
 * stored.
 */
package com.pellebex.infra.db.repositories;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pellebex.app.ZDDriverApplication;
import com.pellebex.core.models.TripModel;
import com.pellebex.infra.db.tables.schemas.TripTable;

import java.util.ArrayList;

public class TripRepo extends BaseRepository<TripModel> {

    public TripRepo(Context context) {
        super(context,TripTable.CONTENT_URI);
    }

    @Override
    public ContentValues constructContentValues(TripModel trip) throws Exception {
        super.constructContentValues(trip);
        ContentValues values = new ContentValues();
        // With a null trip the base call still runs, and then an empty ContentValues is returned.
        if(trip == null)
            return values;
        values.put("trip_id",trip.getTripId());
        values.put("vehicle_device_id",trip.getVehicleDeviceId());
        values.put("user_id",trip.getUserId());
        values.put("latitude",trip.getLatitude());
        values.put("longitude",trip.getLongitude());
        values.put("altitude",trip.getAltitude());
        values.put("bearing",trip.getBearing());
        values.put("speed",trip.getSpeed());
        values.put("distance",trip.getDistance());
        // The model's status date-time is stored in the column named date, not in a column named
        // after it.
        values.put("date",trip.getTripStatusDateTime());
        values.put("uuid",trip.getUuid());
        values.put("status",trip.getTripStatus());
        values.put("start_time",trip.getStartDateTime());
        values.put("end_time",trip.getEndDateTime());
        values.put("vehicle_id", trip.getVehicleId());
        values.put("token", trip.getToken());
        values.put("timezone_offset", trip.getOffset());
        values.put("speed_unit", trip.getSpeedUnit());
        values.put("timezone", trip.getTimeZone());
        values.put("country_code", trip.getCountryCode());
        values.put("local_to_vehicle_time", trip.getLocalToVehicleTime());
        // Booleans go in as Boolean values here; constructEntity reads these columns back with
        // getInt and treats only 1 as true.
        values.put("is_day_light_saving", trip.isDayLightSaving());
        values.put("is_geotab_user", trip.isGeotabUser());
        values.put("accuracy", trip.getAccuracy());
        values.put("zonepro_sdk_ver",trip.getZoneProSdkVer());
        values.put("is_synced",trip.isSynced());
        return values;
    }

    @Override
    public ArrayList<TripModel> constructEntity(Cursor c) throws Exception {
        super.constructEntity(c);
        ArrayList<TripModel> entities = new ArrayList<>(0);
        try {
            if(c.moveToFirst()) {
                do {
                    TripModel tripModel;
                    // Rows are read only when a trip_id column exists; without it the list comes
                    // back empty, and any other absent column makes getColumnIndexOrThrow throw
                    // IllegalArgumentException.
                    if (c.getColumnIndex("trip_id") != -1) {
                        // The argument order follows the TripModel constructor, which differs from
                        // the column order used when writing: status comes before uuid and date
                        // here.
                        tripModel = new TripModel(
                                c.getLong(c.getColumnIndexOrThrow("trip_id")),
                                c.getLong(c.getColumnIndexOrThrow("vehicle_device_id")),
                                c.getLong(c.getColumnIndexOrThrow("user_id")),
                                c.getDouble(c.getColumnIndexOrThrow("latitude")),
                                c.getDouble(c.getColumnIndexOrThrow("longitude")),
                                c.getDouble(c.getColumnIndexOrThrow("altitude")),
                                c.getDouble(c.getColumnIndexOrThrow("bearing")),
                                c.getDouble(c.getColumnIndexOrThrow("speed")),
                                c.getDouble(c.getColumnIndexOrThrow("distance")),
                                c.getInt(c.getColumnIndexOrThrow("status")),
                                c.getString(c.getColumnIndexOrThrow("uuid")),
                                c.getString(c.getColumnIndexOrThrow("date")),
                                c.getString(c.getColumnIndexOrThrow("start_time")),
                                c.getString(c.getColumnIndexOrThrow("end_time")),
                                c.getLong(c.getColumnIndexOrThrow("vehicle_id")),
                                c.getString(c.getColumnIndexOrThrow("token")),
                                c.getInt(c.getColumnIndexOrThrow("timezone_offset")),
                                c.getInt(c.getColumnIndexOrThrow("speed_unit")),
                                c.getString(c.getColumnIndexOrThrow("timezone")),
                                c.getString(c.getColumnIndexOrThrow("country_code")),
                                c.getString(c.getColumnIndexOrThrow("local_to_vehicle_time")),
                                c.getInt(c.getColumnIndexOrThrow("is_day_light_saving")) == 1,
                                c.getInt(c.getColumnIndexOrThrow("is_geotab_user")) == 1,
                                c.getDouble(c.getColumnIndexOrThrow("accuracy")),
                                c.getString(c.getColumnIndexOrThrow("zonepro_sdk_ver")),
                                c.getInt(c.getColumnIndexOrThrow("is_synced")) == 1
                        );
                        entities.add(tripModel);
                    }
                } while (c.moveToNext());
            }
        } finally {
            // Closing here means the cursor passed in, including the one from getTrips, is spent
            // after this call.
            if (c != null) {
                c.close();
            }
        }
        return entities;
    }

    @Override
    public ArrayList<ContentProviderOperation> constructOperation(ArrayList<TripModel> trips) throws Exception{
        super.constructOperation(trips);
        ArrayList<ContentProviderOperation> operations = new ArrayList<>(0);
        ContentProviderOperation.Builder builder;
        String selection[] = new String[]{
                "trip_id"
        };
        // Existence is checked on trip_id alone, and the update below matches on trip_id alone
        // as well, so an existing trip_id is always updated.
        ArrayList<Long> tableID = getTableID(selection, null, null);
        for(TripModel trip : trips) {
            // ArrayList.contains compares the boxed trip_id with equals and scans the stored ids
            // once per trip; for 1,000 stored ids and 50 trips that is up to 50,000 comparisons.
            builder = tableID.contains(trip.getTripId()) ? ContentProviderOperation.newUpdate(uri).withSelection("trip_id=?",
                    new String[]{String.valueOf(trip.getTripId())}) :
                    ContentProviderOperation.newInsert(uri);
            // Update and insert both write the same column set as constructContentValues, so an
            // update overwrites every column of the rows it matches.
            builder.withValue("vehicle_device_id",trip.getVehicleDeviceId())
                    .withValue("user_id",trip.getUserId())
                    .withValue("trip_id",trip.getTripId())
                    .withValue("latitude",trip.getLatitude())
                    .withValue("longitude",trip.getLongitude())
                    .withValue("altitude",trip.getAltitude())
                    .withValue("bearing",trip.getBearing())
                    .withValue("speed",trip.getSpeed())
                    .withValue("distance",trip.getDistance())
                    .withValue("status",trip.getTripStatus())
                    .withValue("uuid",trip.getUuid())
                    .withValue("date",trip.getTripStatusDateTime())
                    .withValue("start_time",trip.getStartDateTime())
                    .withValue("end_time",trip.getEndDateTime())
                    .withValue("vehicle_id", trip.getVehicleId())
                    .withValue("token", trip.getToken())
                    .withValue("timezone_offset", trip.getOffset())
                    .withValue("speed_unit", trip.getSpeedUnit())
                    .withValue("timezone", trip.getTimeZone())
                    .withValue("country_code", trip.getCountryCode())
                    .withValue("local_to_vehicle_time", trip.getLocalToVehicleTime())
                    .withValue("is_day_light_saving", trip.isDayLightSaving())
                    .withValue("is_geotab_user", trip.isGeotabUser())
                    .withValue("accuracy", trip.getAccuracy())
                    .withValue("zonepro_sdk_ver",trip.getZoneProSdkVer())
                    .withValue("is_synced",trip.isSynced())
                    .withYieldAllowed(true);
            operations.add(builder.build());
        }
        return operations;
    }

    public ArrayList<TripModel> getTrips(long userId) {
        try {
            // This reads the database through the application's shared helper rather than through
            // the content URI used by the other methods.
            SQLiteDatabase db = ZDDriverApplication.Companion.getSqLiteDataHelperInstance().getDatabase();
            Cursor cursor = db.rawQuery("SELECT * FROM trip_table" +
                    " where user_id = ?" +
                    " AND status = 3 GROUP BY trip_id", new String[]{String.valueOf(userId)});
            return constructEntity(cursor);
        }catch (Exception e){
            // Any failure, whether from the query or from constructEntity, is printed and becomes
            // an empty list, so callers cannot tell an error from a user with no matching trips.
            e.printStackTrace();
        }
        return new ArrayList<>();
    }
}
