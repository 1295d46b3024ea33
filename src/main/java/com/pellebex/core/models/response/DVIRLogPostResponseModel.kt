/*
 * Reads a DVIR log post reply, whose new id sits under Data.DvirLogId; data stays null if omitted.
 */
package com.pellebex.core.models.response

import com.google.gson.annotations.SerializedName
import com.pellebex.core.models.BaseModel

class DVIRLogPostResponseModel : BaseModel() {

    @SerializedName("Data")
    var data: Data? = null

    inner class Data {
        @SerializedName("DvirLogId")
        var dvirReportId: Long = 0
    }
}
