/*
 * Holds one driver message, its reply and its read state, using the capitalized server keys. It
 * also has two int fields without annotations.
 */
package com.pellebex.core.models

import com.google.gson.annotations.SerializedName

class MessageModel : BaseModel {
    @SerializedName("Id")
    var id: Long = 0
    @SerializedName("DeliveredDate")
    var deliveredDate: String? = null
    @SerializedName("Text")
    var text: String? = null
    @SerializedName("Reply")
    var reply: String? = null
    @SerializedName("OptionValue")
    var optionValue: String? = null
    @SerializedName("IsMessageRead")
    var isMessageRead: Boolean = false
    @SerializedName("ReplyDate")
    var replyDate: String? = null
    var messageIcon: Int = 0
    var textStyle: Int = 0

    constructor()
    /**
     * Takes only non-null strings, although every string field can still be set to null later.
     */
    constructor(id: Long, deliveredDate: String, text: String, reply: String, optionValue: String, isMessageRead: Boolean, replyDate: String, messageIcon: Int, textStyle: Int) {
        this.id = id
        this.deliveredDate = deliveredDate
        this.text = text
        this.reply = reply
        this.optionValue = optionValue
        this.isMessageRead = isMessageRead
        this.replyDate = replyDate
        this.messageIcon = messageIcon
        this.textStyle = textStyle
    }
}
