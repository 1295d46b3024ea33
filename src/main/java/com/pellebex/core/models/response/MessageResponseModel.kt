package com.pellebex.core.models.response

import com.google.gson.annotations.SerializedName
import com.pellebex.core.models.BaseModel
import com.pellebex.core.models.MessageModel

/*
    This class contains the MessageResponseModel which is used to get message response
 */

class MessageResponseModel : BaseModel() {

    /**
     * Messages under "Data"; null rather than empty when the key is missing.
     */
    @SerializedName("Data")
    var messages: ArrayList<MessageModel>? = null
}
