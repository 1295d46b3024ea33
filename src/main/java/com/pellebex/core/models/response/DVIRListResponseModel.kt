/*
 * Gson target for a list reply: the "Data" array becomes dvirReportModels, which stays null when
 * the key is absent.
 */
package com.pellebex.core.models.response

import com.google.gson.annotations.SerializedName
import com.pellebex.core.models.BaseModel
import com.pellebex.core.models.DVIRReportModel

class DVIRListResponseModel : BaseModel() {

    @SerializedName("Data")
    var dvirReportModels: ArrayList<DVIRReportModel>? = null

}
