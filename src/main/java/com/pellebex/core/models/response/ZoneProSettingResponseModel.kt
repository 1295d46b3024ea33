/*
 * Gson response wrapper that maps the JSON "Data" object into one nullable settings model.
 */
package com.pellebex.core.models.response

import com.google.gson.annotations.SerializedName
import com.pellebex.core.models.BaseModel

class ZoneProSettingResponseModel : BaseModel() {
    @SerializedName("Data")
    var zoneProSettingModels: ZoneProSettingModel? = null
}
