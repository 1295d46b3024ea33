/*
 * Models an error reply whose nested Data.Message holds a type code and text. The non-null
 * accessors data, message and messageText fall back to an empty Data, an empty Message and "" when
 * the parsed value is null, so callers can chain them; for example, {"Data":null} gives
 * data.message.messageText == "".
 */
package com.pellebex.core.models.response

import com.google.gson.annotations.SerializedName
import com.pellebex.core.models.BaseModel

class ErrorResponseModel : BaseModel() {
    inner class Data {
        @SerializedName("Message")
        var responseMessage: Message? = null

        /**
         * The fallback Message is built anew on each read and never stored, so edits to it are
         * lost unless assigned back through this setter.
         */
        var message: Message
            get() = responseMessage ?: Message()
            set(responseMessage) {
                this.responseMessage = responseMessage
            }

        inner class Message {
            @SerializedName("MessageType")
            var messageType: Int? = null

            @SerializedName("Message")
            var responseMessageText: String? = null

            var messageText: String
                get() = responseMessageText ?: ""
                set(responseMessageText) {
                    this.responseMessageText = responseMessageText
                }
        }
    }

    @SerializedName("Data")
    var responseData: Data? = null

    var messageText: String? = null

    var data: Data
        get() = responseData ?: Data()
        set(data) {
            responseData = data
        }
}
