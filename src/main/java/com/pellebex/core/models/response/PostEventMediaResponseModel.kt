package com.pellebex.core.models.response

import com.google.gson.annotations.SerializedName
import com.pellebex.core.models.BaseModel

/*
    This class contains the PostEventMediaResponseModel which is used to get Post Event Media response
 */

class PostEventMediaResponseModel : BaseModel() {

    /**
     * "Data" is an array here and is null if missing.
     */
    @SerializedName("Data")
    var postEventMediaResponse: ArrayList<PostEventMediaResponse>? = null

    inner class PostEventMediaResponse {
        @SerializedName("MediaId")
        var mediaId: Long = 0

        @SerializedName("FileName")
        var fileName: String? = null

        /**
         * EventId and MediaType arrive as strings, unlike the Long mediaId.
         */
        @SerializedName("EventId")
        var eventId: String? = null

        @SerializedName("MediaType")
        var mediaType: String? = null
    }
}
