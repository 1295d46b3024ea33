/*
 * Reads a trip status post reply, exposing Data.VehicleDeviceTripId as tripId; data stays null if
 * omitted.
 */
package com.pellebex.core.models.response

import com.google.gson.annotations.SerializedName
import com.pellebex.core.models.BaseModel

class PostTripStatusResponseModel : BaseModel() {

    @SerializedName("Data")
    var data: Data? = null

    inner class Data {
        @SerializedName("VehicleDeviceTripId")
        var tripId: Long = 0
    }
}
