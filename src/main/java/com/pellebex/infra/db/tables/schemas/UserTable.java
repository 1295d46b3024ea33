/*
 * Defines the schema of the user SQLite table: its name, content URI, column names, and two
 * revisions registered in the constructor. Revision 1 creates the table, with the user id as
 * primary key and many required profile, organization, role and time settings. The revision
 * reporting 3 adds distance_unit through ALTER TABLE. The vehicle table's foreign key on user_id
 * references the id column defined here.
 */
package com.pellebex.infra.db.tables.schemas;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.pellebex.infra.db.ContentDescriptor;
import com.pellebex.infra.db.tables.TableHelper;
import com.pellebex.infra.db.tables.TableRevision;

public class UserTable extends TableHelper {

    public static final String  TABLE_NAME  = "user";
    public static final String  PATH        = "user";
    public static final int     PATH_TOKEN  = 1;

    /**
     * Appends PATH to ContentDescriptor.BASE_URI once at class load, giving a URI that ends in
     * /user.
     */
    public static final Uri CONTENT_URI = ContentDescriptor.BASE_URI.buildUpon().appendPath(PATH).build();

    /**
     * The revision fields below are instance initializers, so they are assigned before this body
     * runs and registration never receives an unset field.
     */
    public UserTable() {
        registerRevision(userTableVersion1);
        registerRevision(userTableVersion2);
    }

    public static class Cols {
        /**
         * The column is plain id. The vehicle table's foreign key names it through this constant,
         * so changing the text changes both schemas.
         */
        public static final String USER_ID                       = "id";

        public static final String FIRST_NAME                    = "first_name";

        public static final String MIDDLE_NAME                   = "middle_name";

        public static final String LAST_NAME                     = "last_name";

        public static final String FULL_NAME                     = "full_name";

        public static final String PHONE_NO                      = "phone_no";

        public static final String EMAIL_ID                      = "email_id";

        public static final String DATE_OF_BIRTH                 = "date_of_birth";

        public static final String DATE_FORMAT                   = "date_format";

        public static final String DATE_TIME_FORMAT              = "date_time_format";

        public static final String DEFAULT_PAGE                  = "default_page";

        public static final String DEFAULT_ZONE_DISPLAY          = "default_zone_display";

        public static final String GROUP                         = "group_name";

        public static final String IS_FORCE_CHANGE_PASSWORD      = "is_force_change_password";

        public static final String IS_TERM_CONDITION_ACCEPTED    = "is_term_condition_accepted";

        /**
         * The column text is is_tour_gide_read, which differs from the constant's name. Code that
         * reads stored rows must use this constant to match it.
         */
        public static final String IS_TOUR_GUIDE_READ            = "is_tour_gide_read";

        public static final String LANGUAGE_SHORT_NAME           = "lang_short_name";

        public static final String LAST_LOGIN_AT                 = "last_login_at";

        public static final String LOGO_ID                       = "logo_id";

        public static final String LOGO_URL                      = "logo_url";

        public static final String ORGANIZATION                  = "organization";

        public static final String ORGANIZATION_ID               = "organization_id";

        public static final String ORGANIZATION_ROLE_USER_ID     = "organization_role_user_id";

        public static final String ORGANIZATION_TYPE             = "organization_type";

        public static final String ROLE_ID                       = "role_id";

        public static final String ROLE_ALIAS                    = "role_alias";

        public static final String ROLE_NAME                     = "role_name";

        public static final String SYSTEM_ROLE_ID                = "system_role_id";

        public static final String TIME_FORMAT                   = "time_format";

        public static final String TIMEZONE_ID                   = "timezone_id";

        public static final String TIMEZONE_OFFSET               = "timezone_offset";

        public static final String TIMEZONE                      = "timezone";

        public static final String DISTANCE_UNIT                 = "distance_unit";

        public static final String ASSIGNED_VEHICLE_ID           = "assigned_vehicle_id";



    }

    private TableRevision userTableVersion1 = new TableRevision() {
        // Fifteen columns, id among them, are not null with no default, so an insert that leaves
        // any of them out is rejected by SQLite. The three is_ flags default to 0. Because the
        // type is LONG PRIMARY KEY rather than INTEGER PRIMARY KEY, id is a separate unique
        // column, not an alias for the rowid, and a duplicate id fails the insert.
        private final String TABLE_CREATE = "create table if not exists " + TABLE_NAME + "("

                + Cols.USER_ID  + "  LONG PRIMARY KEY not null, "

                + Cols.FIRST_NAME + " TEXT not null, "

                + Cols.MIDDLE_NAME + " TEXT, "

                + Cols.LAST_NAME + " TEXT, "

                + Cols.FULL_NAME + " TEXT not null, "

                + Cols.PHONE_NO + " TEXT, "

                + Cols.EMAIL_ID + " TEXT, "

                + Cols.DATE_OF_BIRTH + " TEXT, "

                + Cols.DATE_FORMAT + " TEXT not null, "

                + Cols.DATE_TIME_FORMAT + " TEXT not null, "

                + Cols.DEFAULT_PAGE + " TEXT, "

                + Cols.DEFAULT_ZONE_DISPLAY + " TEXT, "

                + Cols.GROUP + " TEXT, "

                + Cols.IS_FORCE_CHANGE_PASSWORD + " INTEGER DEFAULT 0, "

                + Cols.IS_TERM_CONDITION_ACCEPTED + " INTEGER DEFAULT 0, "

                + Cols.IS_TOUR_GUIDE_READ + " INTEGER DEFAULT 0, "

                + Cols.LANGUAGE_SHORT_NAME + " TEXT not null, "

                + Cols.LAST_LOGIN_AT + " TEXT, "

                + Cols.LOGO_ID + " LONG, "

                + Cols.LOGO_URL + " TEXT, "

                + Cols.ORGANIZATION + " TEXT not null, "

                + Cols.ORGANIZATION_ID + " LONG not null, "

                + Cols.ORGANIZATION_ROLE_USER_ID + " LONG not null, "

                + Cols.ORGANIZATION_TYPE + " INTEGER, "

                + Cols.ROLE_ID + " INTEGER not null, "

                + Cols.ROLE_ALIAS + " TEXT, "

                + Cols.ROLE_NAME + " TEXT not null, "

                + Cols.SYSTEM_ROLE_ID + " INTEGER not null, "

                + Cols.TIME_FORMAT + " TEXT not null, "

                + Cols.TIMEZONE_ID + " TEXT not null, "

                + Cols.TIMEZONE_OFFSET + " INTEGER not null, "

                 + Cols.TIMEZONE + " TEXT, "

                + Cols.DISTANCE_UNIT + " TEXT, "

                + Cols.ASSIGNED_VEHICLE_ID + " LONG);";
        @Override
        public int getRevisionNumber() {
            return 1;
        }

        @Override
        public void applyRevision(SQLiteDatabase db) {
            db.execSQL(TABLE_CREATE);

        }
    };


    private TableRevision userTableVersion2 = new TableRevision() {
        // Adds distance_unit with the lowercase type text, which SQLite treats the same as TEXT.
        // The missing trailing semicolon does not matter to execSQL.
        public final static String DISTANCE_UNIT = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + Cols.DISTANCE_UNIT + " text";
        @Override
        public int getRevisionNumber() {
            // Reports 3 although it is only the second revision registered.
            return 3;
        }

        @Override
        public void applyRevision(SQLiteDatabase db) {
            // The create statement already declares distance_unit, and SQLite rejects ADD COLUMN
            // for an existing name. This therefore succeeds only on a user table that lacks the
            // column; otherwise execSQL throws.
            db.execSQL(DISTANCE_UNIT);

        }
    };


}
