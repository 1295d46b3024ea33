/*
 * Gson fills each field from the JSON key named in its SerializedName annotation. A day nests its
 * duty statuses, and each status nests its comments.
 */
package com.pellebex.core.models

import com.google.gson.annotations.SerializedName

/**
 * One day of the hours-of-service log: the distance driven and each duty status of the day.
 */
class LogModel : BaseModel() {
    @SerializedName("Day")
    var day: String? = null

    @SerializedName("Distance")
    var distance: Double = 0.0

    @SerializedName("DutyStats")
    var dutyStats: ArrayList<DutyStats>? = null

    /**
     * Nested rather than inner, so Gson can create it without a LogModel instance.
     */
    class DutyStats {
        @SerializedName("Time")
        var time: String? = null

        /**
         * Stays 0 when the JSON has no State key.
         */
        @SerializedName("State")
        var state: Int = 0

        @SerializedName("TimeSpent")
        var timeSpent: String? = null

        @SerializedName("Location")
        var location: String? = null

        @SerializedName("Comments")
        var comments: ArrayList<Comments>? = null

        class Comments {
            @SerializedName("Text")
            var text: String? = null
        }
    }
}
