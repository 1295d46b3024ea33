package com.pellebex.core.models.response

import com.google.gson.annotations.SerializedName
import com.pellebex.core.models.BaseModel

/*
    This class contains the PostEventResponseModel which is used to get Post Event response
 */

class PostEventResponseModel : BaseModel() {

    inner class Data {
        /**
         * Reads "EventId" or "LogEventId"; if both appear, the later one in the JSON wins.
         */
        @SerializedName(value = "EventId", alternate = ["LogEventId"])
        var eventId: String? = null
    }

    @SerializedName("Data")
    var data: Data? = null
}
