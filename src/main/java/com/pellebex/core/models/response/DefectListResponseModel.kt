/*
 * Gson target whose "Data" array of defect types fills defectTypeModels, which stays null if the
 * reply lacks it.
 */
package com.pellebex.core.models.response

import com.google.gson.annotations.SerializedName
import com.pellebex.core.models.BaseModel
import com.pellebex.core.models.DefectTypeModel

class DefectListResponseModel: BaseModel() {

    @SerializedName("Data")
    var defectTypeModels: ArrayList<DefectTypeModel>? = null
}
