/*
 * Maps ZoneProEventModel objects to and from rows of the provider table at
 * ZoneProLogTable.CONTENT_URI, using the same column names and mappings as ZoneProEventRepo but
 * without a raw count query. constructContentValues flattens one model, constructEntity reads
 * every cursor row into a model and closes the cursor, and constructOperation builds an
 * insert-or-update batch keyed on the ids already stored in the table.
 */
package com.pellebex.infra.db.repositories;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.pellebex.core.models.ZoneProEventModel;
import com.pellebex.infra.db.tables.schemas.ZoneProLogTable;

import java.util.ArrayList;

public class ZoneProLogRepo extends BaseRepository<ZoneProEventModel> {

    public ZoneProLogRepo(Context context) {
        super(context, ZoneProLogTable.CONTENT_URI);
    }

    @Override
    public ContentValues constructContentValues(ZoneProEventModel model) throws Exception {

        // The base hook's return value is ignored; the values are built fresh below.
        super.constructContentValues(model);

        ContentValues val = new ContentValues();

        // A null model yields an empty ContentValues rather than throwing.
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
        // The model's server id is stored in the description column.
        val.put("description", model.getServerId());
        // Booleans use the Boolean overload; on reading, only a stored int of 1 becomes true.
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
        // Called only for the base behaviour; the entity list is assembled here.
        super.constructEntity(cursor);

        ArrayList<ZoneProEventModel> entities = new ArrayList<>(0);
        ZoneProEventModel model;

        try {
            // With no rows, moveToFirst is false and an empty list is returned.
            if (cursor.moveToFirst()) {
                do {

                    // continue in this do-while still reaches moveToNext; a projection lacking id
                    // skips every row and returns an empty list.
                    if (cursor.getColumnIndex("id") == -1) {
                        continue;
                    }

                    // A missing column other than id makes getColumnIndexOrThrow throw, and the
                    // finally block still closes the cursor.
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
            // The cursor is owned and closed here on every path, including exceptions.
            if (cursor != null) {
                cursor.close();
            }
        }

        return entities;
    }


    @Override
    public ArrayList<ContentProviderOperation> constructOperation(ArrayList<ZoneProEventModel> entities) throws Exception {
        // The base hook runs first, and its result is discarded.
        super.constructOperation(entities);

        ArrayList<ContentProviderOperation> operations = new ArrayList<>(0);
        String[] projectionIdOnly = {"id"};

        // Existing ids are fetched once with an id-only projection and no selection. Entities
        // repeating an id within the same call are each treated as inserts when that id was not
        // already stored.
        ArrayList<Long> ids = this.getTableID(projectionIdOnly, null, null);

        for (ZoneProEventModel entity : entities) {
            // A stored id becomes an update matched on id, user_id and vehicle_id, so a stored id
            // under a different user or vehicle updates no row; an unknown id becomes an insert.
            ContentProviderOperation.Builder builder = ids.contains(entity.getEventId()) ?
                    ContentProviderOperation.newUpdate(uri)
                            .withSelection("id=? AND user_id=? AND vehicle_id=?",
                                    new String[]{String.valueOf(entity.getEventId()), String.valueOf(entity.getUserId()), String.valueOf(entity.getVehicleId())}) :
                    ContentProviderOperation.newInsert(uri);

            // Updates and inserts both carry every column, so an update replaces all stored
            // values.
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
            // Written as 1 or 0 so that constructEntity's comparison with 1 reads them back
            // correctly.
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
            // Passed exactly as the model returns them, with no 1/0 conversion.
            builder.withValue("is_day_light_saving", entity.isDayLightSaving());
            builder.withValue("is_geotab_user", entity.isGeotabUser());
            builder.withValue("is_event", entity.isEvent());
            builder.withValue("accuracy", entity.getAccuracy());
            builder.withValue("zonepro_sdk_ver", entity.getZoneProSdkVer());

            // Allowing a yield after each operation lets applyBatch release the database between
            // operations instead of holding it for the whole batch.
            builder.withYieldAllowed(true);
            operations.add(builder.build());
        }

        return operations;
    }
}
