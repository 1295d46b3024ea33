/*
 * Converts inspection report rows to and from DVIRReportModel. The columns cover vehicle and
 * trailer ids plus the creation, repair, certification, status and driver details.
 * constructContentValues feeds the inherited insert and update, and constructEntity rebuilds
 * models from a cursor for getRecord and getRecords. constructOperation turns a model list into
 * insert-or-update operations keyed by id for applyBatch. The three methods name the same column
 * set. A column added to only one of them is either written and never read back, or read without
 * ever being written.
 */
package com.pellebex.infra.db.repositories;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.pellebex.core.models.DVIRReportModel;
import com.pellebex.infra.db.tables.schemas.DVIRReportTable;

import java.util.ArrayList;

public class DVIRReportRepo extends BaseRepository<DVIRReportModel> {
    public DVIRReportRepo(Context context) {
        super(context, DVIRReportTable.CONTENT_URI);
    }

    @Override
    public ContentValues constructContentValues(DVIRReportModel entity) throws Exception {
        // The base call returns null and its result is ignored. A null entity gives empty values,
        // so nothing is written from it.
        super.constructContentValues(entity);
        ContentValues contentValues = new ContentValues();
        if (entity == null) {
            return contentValues;
        }
        // The model's report id goes into the id column, which constructOperation uses to decide
        // between update and insert.
        contentValues.put("id", entity.getReportId());
        contentValues.put("vehicle_id", entity.getVehicleId());
        contentValues.put("trailer_id", entity.getTrailerId());
        contentValues.put("driver_remark", entity.getDriverRemark());
        contentValues.put("created_by_id", entity.getCreatedById());
        contentValues.put("created_by_name", entity.getCreatedByName());
        contentValues.put("created_remark", entity.getCreatedRemark());
        contentValues.put("created_date", entity.getCreatedDate());
        contentValues.put("repaired_by_id", entity.getRepairedById());
        contentValues.put("repaired_by_name", entity.getRepairedByName());
        contentValues.put("repaired_remark", entity.getRepairRemark());
        contentValues.put("repaired_date", entity.getRepairDate());
        contentValues.put("certified_by_id", entity.getCertifyById());
        contentValues.put("certified_by_name", entity.getCertifyByName());
        contentValues.put("log_type_id", entity.getLogTypeId());
        contentValues.put("log_type", entity.getLogType());
        contentValues.put("certified_remark", entity.getCertifyRemark());
        // The boolean is stored through ContentValues and read back in constructEntity with getInt
        // > 0, so true comes back as true once stored as 1.
        contentValues.put("is_safe_to_operate",
                entity.isSafeToOperate());
        contentValues.put("certified_date", entity.getCertifyDate());
        contentValues.put("user_id", entity.getUserId());
        // The status fields are written as they stand on the model; unlike constructOperation,
        // this path does not call updateStatusValues first.
        contentValues.put("report_status", entity.getReportStatus());
        contentValues.put("status_remark", entity.getStatusRemark());
        contentValues.put("status_date", entity.getStatusDate());
        contentValues.put("report_title", entity.getReportTitle());
        contentValues.put("driver_name", entity.getDriverName());
        contentValues.put("address", entity.getAddress());
        contentValues.put("organization_name", entity.getOrganizationName());
        return contentValues;
    }

    @Override
    public ArrayList<DVIRReportModel> constructEntity(Cursor cursor) throws Exception {
        super.constructEntity(cursor);
        ArrayList<DVIRReportModel> DVIRReports = new ArrayList<DVIRReportModel>(0);
        try {
            // Iterate the cursor
            if (cursor.moveToFirst()) {
                do {
                    // Only user_id is checked. Without it the row is skipped, but if any other
                    // column read below is missing, getColumnIndexOrThrow throws. Callers
                    // therefore need a null projection or one that lists every column.
                    if (cursor.getColumnIndex("user_id") != -1) {
                        // The arguments go to the model constructor by position, so their order
                        // must follow its parameter list, not the order used in
                        // constructContentValues.
                        DVIRReports.add(new DVIRReportModel(
                                cursor.getLong(cursor.getColumnIndexOrThrow("id")),
                                cursor.getLong(cursor.getColumnIndexOrThrow("vehicle_id")),
                                cursor.getLong(cursor.getColumnIndexOrThrow("trailer_id")),
                                cursor.getString(cursor.getColumnIndexOrThrow("driver_remark")),
                                cursor.getLong(cursor.getColumnIndexOrThrow("created_by_id")),
                                cursor.getString(cursor.getColumnIndexOrThrow("created_by_name")),
                                cursor.getString(cursor.getColumnIndexOrThrow("created_remark")),
                                cursor.getString(cursor.getColumnIndexOrThrow("created_date")),
                                cursor.getLong(cursor.getColumnIndexOrThrow("repaired_by_id")),
                                cursor.getString(cursor.getColumnIndexOrThrow("repaired_by_name")),
                                cursor.getString(cursor.getColumnIndexOrThrow("repaired_remark")),
                                cursor.getString(cursor.getColumnIndexOrThrow("repaired_date")),
                                cursor.getLong(cursor.getColumnIndexOrThrow("certified_by_id")),
                                cursor.getString(cursor.getColumnIndexOrThrow("certified_by_name")),
                                cursor.getString(cursor.getColumnIndexOrThrow("certified_remark")),
                                cursor.getString(cursor.getColumnIndexOrThrow("certified_date")),
                                cursor.getInt(cursor.getColumnIndexOrThrow("is_safe_to_operate")) > 0,
                                cursor.getLong(cursor.getColumnIndexOrThrow("log_type_id")),
                                cursor.getString(cursor.getColumnIndexOrThrow("log_type")),
                                cursor.getLong(cursor.getColumnIndexOrThrow("user_id")),
                                cursor.getInt(cursor.getColumnIndexOrThrow("report_status")),
                                cursor.getString(cursor.getColumnIndexOrThrow("status_remark")),
                                cursor.getString(cursor.getColumnIndexOrThrow("status_date")),
                                cursor.getString(cursor.getColumnIndexOrThrow("report_title")),
                                cursor.getString(cursor.getColumnIndexOrThrow("driver_name")),
                                cursor.getString(cursor.getColumnIndexOrThrow("address")),
                                cursor.getString(cursor.getColumnIndexOrThrow("organization_name"))
                        ));
                    }
                }
                while (cursor.moveToNext());
            }
        } finally {
            // The cursor is closed even when building a model throws, so it cannot be reused after
            // this call.
            if (cursor != null) {
                cursor.close();
            }
        }
        return DVIRReports;
    }

    @Override
    public ArrayList<ContentProviderOperation> constructOperation(ArrayList<DVIRReportModel> entity) throws Exception {
        super.constructOperation(entity);
        ArrayList<ContentProviderOperation> providerOperations = new ArrayList<ContentProviderOperation>(0);
        ContentProviderOperation.Builder builder;
        // Every stored report id is collected in one query before the loop. Ids added by this
        // batch are not in the list, so two models with the same new id both become inserts.
        ArrayList<Long> recordIDs = getTableID(new String[]{"id"}, null, null);
        for (DVIRReportModel DVIR : entity) {
            // If exists update instead
            if (recordIDs.contains(DVIR.getReportId())) {
                // Example: if report 17 is stored and 18 is not, 17 becomes an update with
                // selection id=? and argument "17", while 18 becomes an insert; both carry every
                // column below.
                builder = ContentProviderOperation.newUpdate(this.uri).withSelection("id=?", new String[]{String.valueOf(DVIR.getReportId())});
            } else {
                builder = ContentProviderOperation.newInsert(this.uri);
            }
            // This is called before any getter is read, so whatever it changes on the caller's
            // model object is part of the written values.
            DVIR.updateStatusValues();
            // These are the same columns as constructContentValues. withYieldAllowed lets the
            // provider yield its transaction after this operation during applyBatch.
            providerOperations.add(builder
                    .withValue("id", DVIR.getReportId())
                    .withValue("vehicle_id", DVIR.getVehicleId())
                    .withValue("trailer_id", DVIR.getTrailerId())
                    .withValue("driver_remark", DVIR.getDriverRemark())
                    .withValue("created_by_id", DVIR.getCreatedById())
                    .withValue("created_by_name", DVIR.getCreatedByName())
                    .withValue("created_remark", DVIR.getCreatedRemark())
                    .withValue("created_date", DVIR.getCreatedDate())
                    .withValue("repaired_by_id", DVIR.getRepairedById())
                    .withValue("repaired_by_name", DVIR.getRepairedByName())
                    .withValue("repaired_remark", DVIR.getRepairRemark())
                    .withValue("repaired_date", DVIR.getRepairDate())
                    .withValue("certified_by_id", DVIR.getCertifyById())
                    .withValue("certified_by_name", DVIR.getCertifyByName())
                    .withValue("certified_remark", DVIR.getCertifyRemark())
                    .withValue("certified_date", DVIR.getCertifyDate())
                    .withValue("is_safe_to_operate",
                            DVIR.isSafeToOperate())
                    .withValue("log_type_id", DVIR.getLogTypeId())
                    .withValue("log_type", DVIR.getLogType())
                    .withValue("user_id", DVIR.getUserId())
                    .withValue("report_status", DVIR.getReportStatus())
                    .withValue("status_remark", DVIR.getStatusRemark())
                    .withValue("status_date", DVIR.getStatusDate())
                    .withValue("report_title", DVIR.getReportTitle())
                    .withValue("driver_name", DVIR.getDriverName())
                    .withValue("address", DVIR.getAddress())
                    .withValue("organization_name", DVIR.getOrganizationName())
                    .withYieldAllowed(true)
                    .build());
        }
        return providerOperations;
    }

    @Override
    public Cursor getRecordCursor(String[] projection, String selection, String[] selectionArgs, String sortOrder) throws Exception {
        // Runs the same query as the base class; the caller must close the returned cursor.
        return contextWk.get().getContentResolver().query(
                this.uri, projection,
                selection, selectionArgs,
                sortOrder);
    }


}
