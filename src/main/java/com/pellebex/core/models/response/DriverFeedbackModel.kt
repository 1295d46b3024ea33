/*
 * Gson-mapped record of one feedback entry; any field whose key is missing keeps its 0, false or
 * null default.
 */
package com.pellebex.core.models.response

import com.google.gson.annotations.SerializedName

class DriverFeedbackModel {
    @SerializedName("Id")
    var id = 0

    @SerializedName("EventTypeId")
    var eventTypeId = 0

    @SerializedName("EventType")
    var eventType: String? = null

    @SerializedName("IsActive")
    var isActive = false
}
