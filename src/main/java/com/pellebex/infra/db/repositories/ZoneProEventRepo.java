/*
 * Maps ZoneProEventModel objects to and from rows of the provider table at
 * ZoneProEventsTable.CONTENT_URI through the BaseRepository hooks. constructContentValues flattens
 * one model into column values, constructEntity rebuilds models from every cursor row and then
 * closes the cursor, and constructOperation turns a model list into a batch of provider
 * operations. For each model in that batch, the ids read back from the table decide whether it
 * becomes an insert or an update. getUnSyncedData bypasses the provider and runs raw SQL on the
 * app's database to count the current user's events and unsynced events and media.
 */
package com.pellebex.infra.db.repositories;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.pellebex.app.ZDDriverApplication;
import com.pellebex.core.models.ZoneProEventModel;
import com.pellebex.infra.db.tables.schemas.ZoneProEventsTable;
import com.pellebex.infra.prefs.PrefsConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

public class ZoneProEventRepo extends BaseRepository<ZoneProEventModel> {
    public ZoneProEventRepo(Context context) {
        super(context, ZoneProEventsTable.CONTENT_URI);
    }

    @Override
    public ContentValues constructContentValues(ZoneProEventModel model) throws Exception {

        // The base hook runs first, but its return value is dropped; the values are always built
        // fresh below.
        super.constructContentValues(model);

        ContentValues val = new ContentValues();

        // A null model gives an empty ContentValues instead of an exception, after the base hook
        // has already been handed the null.
        if (null == model) {
            return val;
        }

        val.put("id", model.getEventId());
        val.put("vehicle_id", model.getVehicleId());
        val.put("user_id", model.getUserId());
        val.put("trip_id", model.getTripId());
        val.put("trip_uuid", model.getTripUuid());
        val.put("event_type", model.getEventType());
        val.put("event_value", model.getEventValue());
        val.put("event_vio_value", model.getEventViolationValue());
        val.put("timestamp", model.getTimestamp());
        val.put("latitude", model.getLatitude());
        val.put("longitude", model.getLongitude());
        val.put("altitude", model.getAltitude());
        val.put("bearing", model.getBearing());
        val.put("speed", model.getSpeed());
        val.put("date", model.getDate());
        // The description column carries the model's server id, not free text.
        val.put("description", model.getServerId());
        // Flags go in through the Boolean overload; constructEntity later treats only a stored int
        // of 1 as true.
        val.put("is_event_synced", model.isSynced());
        val.put("is_media_synced", model.isMediaSynced());
        val.put("vehicle_device_id", model.getVehicleDeviceId());
        val.put("is_start_trip", model.isStartTrip());
        val.put("token", model.getToken());
        val.put("timezone_offset", model.getOffset());
        val.put("speed_unit", model.getSpeedUnit());
        val.put("timezone", model.getTimeZone());

        val.put("country_code", model.getCountryCode());
        val.put("local_to_vehicle_time", model.getLocalToVehicleTime());
        val.put("is_day_light_saving", model.isDayLightSaving());
        val.put("is_geotab_user", model.isGeotabUser());
        val.put("is_event", model.isEvent());
        val.put("accuracy", model.getAccuracy());
        val.put("zonepro_sdk_ver", model.getZoneProSdkVer());

        return val;
    }

    @Override
    public ArrayList<ZoneProEventModel> constructEntity(Cursor cursor) throws Exception {
        // The base hook is run for its side effects only; the list is built here.
        super.constructEntity(cursor);

        ArrayList<ZoneProEventModel> entities = new ArrayList<>(0);
        ZoneProEventModel model;

        try {
            // An empty cursor fails moveToFirst, so the method returns an empty list, and the
            // cursor is still closed.
            if (cursor.moveToFirst()) {
                do {

                    // Inside do-while, continue jumps to moveToNext, so the loop still advances;
                    // because the column set is the same for every row, a projection without id
                    // skips all rows and yields an empty list.
                    if (cursor.getColumnIndex("id") == -1) {
                        continue;
                    }

                    // Every other column must be in the projection, or getColumnIndexOrThrow
                    // throws IllegalArgumentException; flag columns become true only when the
                    // stored int equals 1.
                    model = new ZoneProEventModel(cursor.getLong(cursor.getColumnIndexOrThrow("id")),
                            cursor.getLong(cursor.getColumnIndexOrThrow("vehicle_id")),
                            cursor.getLong(cursor.getColumnIndexOrThrow("user_id")),
                            cursor.getLong(cursor.getColumnIndexOrThrow("trip_id")),
                            cursor.getString(cursor.getColumnIndexOrThrow("trip_uuid")),
                            cursor.getInt(cursor.getColumnIndexOrThrow("event_type")),
                            cursor.getDouble(cursor.getColumnIndexOrThrow("event_value")),
                            cursor.getDouble(cursor.getColumnIndexOrThrow("event_vio_value")),
                            cursor.getLong(cursor.getColumnIndexOrThrow("timestamp")),
                            cursor.getDouble(cursor.getColumnIndexOrThrow("latitude")),
                            cursor.getDouble(cursor.getColumnIndexOrThrow("longitude")),
                            cursor.getDouble(cursor.getColumnIndexOrThrow("altitude")),
                            cursor.getDouble(cursor.getColumnIndexOrThrow("bearing")),
                            cursor.getDouble(cursor.getColumnIndexOrThrow("speed")),
                            cursor.getString(cursor.getColumnIndexOrThrow("date")),
                            cursor.getString(cursor.getColumnIndexOrThrow("description")),
                            cursor.getInt(cursor.getColumnIndexOrThrow("is_event_synced")) == 1,
                            cursor.getInt(cursor.getColumnIndexOrThrow("is_media_synced")) == 1,
                            cursor.getLong(cursor.getColumnIndexOrThrow("vehicle_device_id")),
                            cursor.getInt(cursor.getColumnIndexOrThrow("is_start_trip")) == 1,
                            cursor.getString(cursor.getColumnIndexOrThrow("token")),
                            cursor.getInt(cursor.getColumnIndexOrThrow("timezone_offset")),
                            cursor.getInt(cursor.getColumnIndexOrThrow("speed_unit")),
                            cursor.getString(cursor.getColumnIndexOrThrow("timezone")),
                            cursor.getString(cursor.getColumnIndexOrThrow("country_code")),
                            cursor.getString(cursor.getColumnIndexOrThrow("local_to_vehicle_time")),
                            cursor.getInt(cursor.getColumnIndexOrThrow("is_day_light_saving")) == 1,
                            cursor.getInt(cursor.getColumnIndexOrThrow("is_geotab_user")) == 1,
                            cursor.getInt(cursor.getColumnIndexOrThrow("is_event")) == 1,
                            cursor.getDouble(cursor.getColumnIndexOrThrow("accuracy")),
                            cursor.getString(cursor.getColumnIndexOrThrow("zonepro_sdk_ver"))
                    );

                    entities.add(model);

                } while (cursor.moveToNext());

            }
        } finally {
            // The cursor is closed even when a read throws, so callers must not use it after this
            // method returns.
            if (cursor != null) {
                cursor.close();
            }
        }

        return entities;
    }

    @Override
    public ArrayList<ContentProviderOperation> constructOperation(ArrayList<ZoneProEventModel> entities) throws Exception {
        super.constructOperation(entities);

        ArrayList<ContentProviderOperation> operations = new ArrayList<>(0);
        String[] projectionIdOnly = {"id"};

        // The ids come from one id-only query with no selection, taken before any operation runs,
        // so an id that appears twice in entities is not in this list and becomes an insert both
        // times.
        ArrayList<Long> ids = this.getTableID(projectionIdOnly, null, null);

        for (ZoneProEventModel entity : entities) {
            // A known id becomes an update filtered on id, user_id and vehicle_id together; for
            // example, id 42 stored under user 7 and sent with user 8 matches no row, so nothing
            // is written for it.
            ContentProviderOperation.Builder builder = ids.contains(entity.getEventId()) ?
                    ContentProviderOperation.newUpdate(uri)
                            .withSelection("id=? AND user_id=? AND vehicle_id=?",
                                    new String[]{String.valueOf(entity.getEventId()), String.valueOf(entity.getUserId()), String.valueOf(entity.getVehicleId())}) :
                    ContentProviderOperation.newInsert(uri);

            // The full column set is written for both inserts and updates, so an update overwrites
            // every column, including id.
            builder.withValue("id", entity.getEventId());
            builder.withValue("vehicle_id", entity.getVehicleId());
            builder.withValue("user_id", entity.getUserId());
            builder.withValue("trip_id", entity.getTripId());
            builder.withValue("trip_uuid", entity.getTripUuid());
            builder.withValue("event_type", entity.getEventType());
            builder.withValue("event_value", entity.getEventValue());
            builder.withValue("event_vio_value", entity.getEventViolationValue());
            builder.withValue("timestamp", entity.getTimestamp());
            builder.withValue("latitude", entity.getLatitude());
            builder.withValue("longitude", entity.getLongitude());
            builder.withValue("altitude", entity.getAltitude());
            builder.withValue("bearing", entity.getBearing());
            builder.withValue("speed", entity.getSpeed());
            builder.withValue("date", entity.getDate());
            builder.withValue("description", entity.getServerId());
            // These three flags are written as 1 or 0, which is what constructEntity's comparison
            // with 1 expects.
            builder.withValue("is_event_synced", entity.isSynced() ? 1 : 0);
            builder.withValue("is_media_synced", entity.isMediaSynced() ? 1 : 0);
            builder.withValue("vehicle_device_id", entity.getVehicleDeviceId());
            builder.withValue("is_start_trip", entity.isStartTrip() ? 1 : 0);
            builder.withValue("token", entity.getToken());
            builder.withValue("timezone_offset", entity.getOffset());
            builder.withValue("speed_unit", entity.getSpeedUnit());
            builder.withValue("timezone", entity.getTimeZone());

            builder.withValue("country_code", entity.getCountryCode());
            builder.withValue("local_to_vehicle_time", entity.getLocalToVehicleTime());
            // These flags are passed as the model returns them, without the 1/0 mapping used
            // above.
            builder.withValue("is_day_light_saving", entity.isDayLightSaving());
            builder.withValue("is_geotab_user", entity.isGeotabUser());
            builder.withValue("is_event", entity.isEvent());
            builder.withValue("accuracy", entity.getAccuracy());
            builder.withValue("zonepro_sdk_ver", entity.getZoneProSdkVer());

            // Yield points let a batch applied with applyBatch release the database between
            // operations, so a long batch is not one unbroken transaction.
            builder.withYieldAllowed(true);
            operations.add(builder.build());
        }

        return operations;
    }

    /**
     * Returns the keys total, unsynced_events and unsynced_media for the user id stored in
     * PrefsConfig under UserId, counting only rows with trip_id above 0.
     */
    public HashMap<String, Integer> getUnSyncedData() {
        HashMap<String, Integer> map = new HashMap<>(0);
        // t2 rejoins each event to itself only when it is unsynced, and t4 adds that event's
        // unsynced media rows. An event with two unsynced media rows appears twice, adding 2 to
        // total and 2 to unsynced_media, while an event with none adds 1 to total and 0 to
        // unsynced_media.
        String sqlQuery = "select Count(t1.id) as total, count(t2.id) as unsynced_events,\n" +
                "Count(t4.id) as unsynced_media  \n" +
                "from ride_cam_events t1\n" +
                "left join ride_cam_events t2\n" +
                "on t1.id = t2.id and t2.is_event_synced = 0\n" +
                "left join ride_cam_media t4\n" +
                "on t4.event_id = t1.id and t4.is_media_synced = 0 " +
                "Where t1.user_id = " + new PrefsConfig().getLongValue("UserId") + " AND t1.trip_id > 0";
        // Throws NullPointerException if the application has no SQLite helper instance yet.
        Cursor cursor = Objects.requireNonNull(ZDDriverApplication.Companion.getSqLiteDataHelperInstance()).getDatabase().rawQuery(sqlQuery, null);
        // An aggregate without GROUP BY returns one row, so all three keys are filled, each 0 when
        // the user has no matching events.
        if (cursor.moveToFirst()) {
            map.put("total", cursor.getInt(cursor.getColumnIndexOrThrow("total")));
            map.put("unsynced_events", cursor.getInt(cursor.getColumnIndexOrThrow("unsynced_events")));
            map.put("unsynced_media", cursor.getInt(cursor.getColumnIndexOrThrow("unsynced_media")));
        }
        cursor.close();

        return map;
    }

}
