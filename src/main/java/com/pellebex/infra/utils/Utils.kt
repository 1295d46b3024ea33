package com.pellebex.infra.utils

import android.content.Context
import android.location.Location
import android.preference.PreferenceManager

/**
 * Utility methods.
 */
object Utils {

    /**
     * The stored key spelling must stay as it is, or values saved under it are no longer found.
     */
    val KEY_REQUESTING_LOCATION_UPDATES = "requesting_locaction_updates"

    /**
     * Returns true if requesting location updates, otherwise returns false.
     *
     * @param context The [Context].
     */
    fun requestingLocationUpdates(context: Context): Boolean {
        // False when nothing has been stored yet.
        return PreferenceManager.getDefaultSharedPreferences(context)
            .getBoolean(KEY_REQUESTING_LOCATION_UPDATES, false)
    }

    /**
     * Stores the location updates state in SharedPreferences.
     * @param requestingLocationUpdates The location updates state.
     */
    fun setRequestingLocationUpdates(context: Context, requestingLocationUpdates: Boolean) {
        // apply() persists in the background, but reads through the same preferences see the new
        // value at once.
        PreferenceManager.getDefaultSharedPreferences(context)
            .edit()
            .putBoolean(KEY_REQUESTING_LOCATION_UPDATES, requestingLocationUpdates)
            .apply()
    }

    /**
     * Returns the `location` object as a human readable string.
     * @param location  The [Location].
     */
    fun getLocationText(location: Location?): String {
        // Null gives a fixed placeholder instead of throwing.
        return if (location == null)
            "Unknown location"
        else
            "(" + location.getLatitude() + ", " + location.getLongitude() + ")"
    }

}
