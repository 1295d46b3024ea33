/*
 * Gson response wrapper that maps the single JSON "Data" object into a nullable zone pro model.
 */
package com.pellebex.core.models.response

import com.google.gson.annotations.SerializedName
import com.pellebex.core.models.BaseModel
import com.pellebex.core.models.ZoneProModel

class ZoneProResponseModel: BaseModel() {
    @SerializedName("Data")
    var zoneProModel: ZoneProModel? = null
}
