/*
 * Common base for the API models, holding an error code and the server's message object. Its
 * accessors never return null and fall back to empty values when no message was parsed.
 */
package com.pellebex.core.models

import com.google.gson.annotations.SerializedName

import java.io.Serializable

open class BaseModel : Serializable {
    var errorCode: Int = 0
    @SerializedName("Message")
    var responseMessage: Message? = null

    /**
     * When no message was parsed, the getter returns a new empty Message. Writes to that object's
     * fields are lost unless it is assigned back through the setter.
     */
    var message: BaseModel.Message
        get() = responseMessage ?: Message()
        set(message) {
            this.responseMessage = message
        }

    inner class Message : Serializable {
        @SerializedName("Message")
        var responseMessageText: String? = null
        @SerializedName("MessageType")
        var messageType: Int? = null

        /**
         * Returns an empty string when the parsed text is null.
         */
        var messageText: String
            get() = responseMessageText ?: ""
            set(responseMessageText) {
                this.responseMessageText = responseMessageText
            }


    }
}
