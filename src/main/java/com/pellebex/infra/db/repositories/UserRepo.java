/*
 * Maps user rows to UserInfoModel objects and back for the content URI of UserTable.
 * constructContentValues turns one model into column values, and constructEntity turns every
 * cursor row into a model and closes the cursor when done. Two model values are not taken from the
 * table at all. They are read from PrefsConfig under the ServerVersion and SSID_FORMAT keys for
 * each row built.
 */
package com.pellebex.infra.db.repositories;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.pellebex.core.models.UserInfoModel;
import com.pellebex.infra.db.tables.schemas.UserTable;
import com.pellebex.infra.prefs.PrefsConfig;

import java.util.ArrayList;

public class UserRepo extends BaseRepository<UserInfoModel> {

    public UserRepo(Context context) {
        super(context,UserTable.CONTENT_URI);
    }

    @Override
    public ContentValues constructContentValues(UserInfoModel user) throws Exception {
        super.constructContentValues(user);
        ContentValues values = new ContentValues();
        // A null user still triggers the base call and then yields an empty ContentValues.
        if(user == null)
            return values;
        // The model's user id is written to the id column, which constructEntity uses both as its
        // presence check and as the first constructor argument.
        values.put("id",user.getUserId());
        values.put("first_name",user.getFirstName());
        values.put("middle_name",user.getMiddleName());
        values.put("last_name",user.getLastName());
        values.put("full_name",user.getFullName());
        values.put("phone_no",user.getPhoneNo());
        values.put("email_id",user.getEmailId());
        values.put("date_of_birth",user.getDateOfBirth());
        values.put("date_format",user.getDateFormat());
        values.put("date_time_format",user.getDateTimeFormat());
        values.put("default_page",user.getDefaultPage());
        values.put("default_zone_display",user.getDefaultZoneDisplay());
        // The group goes to group_name and the organization name to organization; these column
        // names must stay in step with the reads in constructEntity.
        values.put("group_name",user.getGroup());
        // The three flags are put as Boolean values, and reading them back treats only a stored 1
        // as true.
        values.put("is_force_change_password", user.isForceChangePassword());
        values.put("is_term_condition_accepted", user.isTermsAndConditionAccepted());
        values.put("is_tour_gide_read", user.isTourGuideRead());
        values.put("lang_short_name", user.getLanguageShortName());
        values.put("last_login_at", user.getLastLoginAt());
        values.put("logo_id", user.getLogoId());
        values.put("logo_url", user.getLogoUrl());
        values.put("organization", user.getOrganizationName());
        values.put("organization_id", user.getOrganizationId());
        values.put("organization_role_user_id", user.getOrganizationRoleUserId());
        values.put("organization_type", user.getOrganizationType());
        values.put("role_id", user.getRoleId());
        values.put("role_alias", user.getRoleAlias());
        values.put("role_name", user.getRoleName());
        values.put("system_role_id", user.getSystemRoleId());
        values.put("time_format", user.getTimeFormat());
        values.put("timezone", user.getTimeZone());
        values.put("timezone_id", user.getTimeZoneId());
        values.put("timezone_offset", user.getTimeZoneOffset());
        values.put("assigned_vehicle_id", user.getUserAssignVehicleId());
        values.put("distance_unit", user.getDistanceUnit());
        // The two preference-backed model values are not put here, so saving a user does not store
        // them in this table.
        return values;
    }

    @Override
    public ArrayList<UserInfoModel> constructEntity(Cursor c) throws Exception {
        super.constructEntity(c);
        ArrayList<UserInfoModel> entities = new ArrayList<>(0);
        try {
            if(c.moveToFirst()) {
                do {
                    UserInfoModel userModel;
                    // Without an id column no row is read and the list is empty; any other absent
                    // column makes getColumnIndexOrThrow throw IllegalArgumentException.
                    if (c.getColumnIndex("id") != -1) {
                        // Arguments follow the UserInfoModel constructor order, which differs from
                        // the write order: is_term_condition_accepted, is_tour_gide_read and
                        // is_force_change_password come in that order here, unlike in
                        // constructContentValues. The last two arguments come from new PrefsConfig
                        // instances made for each row, so every row built in one call gets the
                        // preference values current while it is read.
                        userModel = new UserInfoModel(
                                c.getLong(c.getColumnIndexOrThrow("id")),
                                c.getString(c.getColumnIndexOrThrow("first_name")),
                                c.getString(c.getColumnIndexOrThrow("middle_name")),
                                c.getString(c.getColumnIndexOrThrow("last_name")),
                                c.getString(c.getColumnIndexOrThrow("full_name")),
                                c.getString(c.getColumnIndexOrThrow("phone_no")),
                                c.getString(c.getColumnIndexOrThrow("email_id")),
                                c.getString(c.getColumnIndexOrThrow("date_of_birth")),
                                c.getString(c.getColumnIndexOrThrow("date_format")),
                                c.getString(c.getColumnIndexOrThrow("date_time_format")),
                                c.getString(c.getColumnIndexOrThrow("default_page")),
                                c.getString(c.getColumnIndexOrThrow("default_zone_display")),
                                c.getString(c.getColumnIndexOrThrow("group_name")),
                                c.getInt(c.getColumnIndexOrThrow("is_term_condition_accepted")) == 1,
                                c.getInt(c.getColumnIndexOrThrow("is_tour_gide_read")) == 1,
                                c.getInt(c.getColumnIndexOrThrow("is_force_change_password")) == 1,
                                c.getString(c.getColumnIndexOrThrow("lang_short_name")),
                                c.getString(c.getColumnIndexOrThrow("last_login_at")),
                                c.getLong(c.getColumnIndexOrThrow("logo_id")),
                                c.getString(c.getColumnIndexOrThrow("logo_url")),
                                c.getString(c.getColumnIndexOrThrow("organization")),
                                c.getLong(c.getColumnIndexOrThrow("organization_id")),
                                c.getLong(c.getColumnIndexOrThrow("organization_role_user_id")),
                                c.getInt(c.getColumnIndexOrThrow("organization_type")),
                                c.getInt(c.getColumnIndexOrThrow("role_id")),
                                c.getString(c.getColumnIndexOrThrow("role_alias")),
                                c.getString(c.getColumnIndexOrThrow("role_name")),
                                c.getInt(c.getColumnIndexOrThrow("system_role_id")),
                                c.getString(c.getColumnIndexOrThrow("time_format")),
                                c.getString(c.getColumnIndexOrThrow("timezone")),
                                c.getString(c.getColumnIndexOrThrow("timezone_id")),
                                c.getInt(c.getColumnIndexOrThrow("timezone_offset")),
                                c.getLong(c.getColumnIndexOrThrow("assigned_vehicle_id")),
                                c.getString(c.getColumnIndexOrThrow("distance_unit")),
                                new PrefsConfig().getString("ServerVersion"),
                                new PrefsConfig().getString("SSID_FORMAT")
                                );
                        entities.add(userModel);
                    }
                } while (c.moveToNext());
            }
        } finally {
            // Closing in finally means the caller's cursor is spent after this call, even when a
            // row fails to read.
            if (c != null) {
                c.close();
            }
        }
        return entities;
    }
}
