package com.pellebex.core.models

import com.google.gson.annotations.SerializedName

/**
 * A defect of a defect type (parentId) with its sub-defects.
 */
class DefectModel(id: Long, name: String?, parentId: Long) : BaseModel() {
    @SerializedName("Id")
    var id: Long = id

    @SerializedName("Name")
    var name: String? = name

    @SerializedName("ParentId")
    var parentId: Long = parentId

    @SerializedName("SubDefects")
    var subDefectModels: ArrayList<SubDefectModel>? = null
}
