package com.pellebex.core.models

import com.google.gson.annotations.SerializedName

/**
 * A sub-defect of a defect (parentId); the ones picked go with a DVIR report.
 */
class SubDefectModel(id: Long, name: String?, parentId: Long) : BaseModel() {
    @SerializedName("Id")
    var id: Long = id

    @SerializedName("Name")
    var name: String? = name

    @SerializedName("ParentId")
    var parentId: Long = parentId
}
