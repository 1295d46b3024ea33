package com.pellebex.core.models

import com.google.gson.annotations.SerializedName

/**
 * A defect type (vehicle or trailer defects, told apart by alias) with the defects under it.
 */
class DefectTypeModel(id: Long, name: String?, alias: String?) : BaseModel() {
    @SerializedName("Id")
    var id: Long = id

    @SerializedName("Name")
    var name: String? = name

    @SerializedName("Alias")
    var alias: String? = alias

    @SerializedName("Defects")
    var defectModels: ArrayList<DefectModel>? = null
}
