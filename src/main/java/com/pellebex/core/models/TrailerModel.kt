/*
 * Holds one trailer parsed by Gson from TrailerName, TrailerId and Description, plus an isSelected
 * flag with no serialized name. The two-argument constructor leaves id at 0 and description null.
 */
package com.pellebex.core.models

import com.google.gson.annotations.SerializedName

import java.io.Serializable

class TrailerModel : BaseModel, Serializable {
    @SerializedName("TrailerName")
    var name: String? = null

    @SerializedName("TrailerId")
    var id: Long = 0

    @SerializedName("Description")
    var description: String? = null

    var isSelected: Boolean = false

    constructor(name: String, isSelected: Boolean) {
        this.name = name
        this.isSelected = isSelected
    }


    constructor(id: Long, name: String, description: String, isSelected: Boolean) {
        this.name = name
        this.description = description
        this.isSelected = isSelected
        this.id = id
    }
}
