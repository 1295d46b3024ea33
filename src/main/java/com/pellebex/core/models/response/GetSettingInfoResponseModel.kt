/*
 * Parses a settings reply: "Data" is an array of entries, each with its display text, a string
 * value and an alias.
 */
package com.pellebex.core.models.response

import com.google.gson.annotations.SerializedName
import com.pellebex.core.models.BaseModel

class GetSettingInfoResponseModel : BaseModel() {

    @SerializedName("Data")
    var settingInfos: ArrayList<SettingInfo>? = null

    inner class SettingInfo {
        @SerializedName("Text")
        var setting: String? = null

        @SerializedName("Value")
        var value: String? = null

        @SerializedName("Alias")
        var alias: String? = null
    }
}
