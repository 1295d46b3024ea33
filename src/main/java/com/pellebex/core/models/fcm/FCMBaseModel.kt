package com.pellebex.core.models.fcm

import com.google.gson.annotations.SerializedName

/**
 * A push message: its type (1 event configuration, 2 driver feedback, 3 trip automation,
 * 4 new message, 5 log pull) and its payload, a JSON text parsed per type.
 */
class FCMBaseModel {
    @SerializedName("MessageTypeId")
    var messageTypeId: Int = 0

    @SerializedName("Data")
    var data: String? = null
}
