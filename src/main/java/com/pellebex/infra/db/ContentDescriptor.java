/*
 * Defines the content provider authority, its base content URI and a UriMatcher that turns each
 * table path under that authority into an integer code from 1 to 15.
 */
package com.pellebex.infra.db;

import android.content.UriMatcher;
import android.net.Uri;

public class ContentDescriptor {
    public static final String AUTHORITY = "com.pellebex.provider";
    public static final Uri BASE_URI = Uri.parse("content://" + AUTHORITY);
    public static final UriMatcher URI_MATCHER = buildUriMatcher();

    private static UriMatcher buildUriMatcher() {
        // Unregistered URIs match to NO_MATCH (-1). Each path below is an exact segment with no #
        // or * wildcard, so BASE_URI/user gives 1 but BASE_URI/user/5 gives -1.
        UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(AUTHORITY, "user", 1);
        uriMatcher.addURI(AUTHORITY, "vehicle", 2);
        uriMatcher.addURI(AUTHORITY, "trailer", 3);
        uriMatcher.addURI(AUTHORITY, "defects_types", 4);
        uriMatcher.addURI(AUTHORITY, "defects", 5);
        uriMatcher.addURI(AUTHORITY, "sub_defects", 6);
        uriMatcher.addURI(AUTHORITY, "dvir_reports", 7);
        uriMatcher.addURI(AUTHORITY, "asset_defects_mapping", 8);
        uriMatcher.addURI(AUTHORITY, "ride_cam", 9);
        uriMatcher.addURI(AUTHORITY, "ride_cam_events", 10);
        uriMatcher.addURI(AUTHORITY, "ride_cam_media", 11);
        uriMatcher.addURI(AUTHORITY, "vehicle_location", 12);
        uriMatcher.addURI(AUTHORITY, "trip_table", 13);
        uriMatcher.addURI(AUTHORITY, "vienna_config", 14);
        uriMatcher.addURI(AUTHORITY, "log_events", 15);
        return uriMatcher;
    }
}
