/*
 * Holds one vehicle with its trailers, driver name and driver id, where a non-positive driver id
 * is replaced by the UserId stored in PrefsConfig.
 */
package com.pellebex.core.models

import com.google.gson.annotations.SerializedName
import com.pellebex.infra.prefs.PrefsConfig

import java.util.ArrayList

class VehicleDetailModel(id: Long, userId: Long, name: String?, driverName: String?) :BaseModel() {
    @SerializedName("Trailers")
    var trailerModels: ArrayList<TrailerModel>? = null

    @SerializedName("Id")
    var id: Long = 0

    @SerializedName("Name")
    var name: String? = null

    @SerializedName("DriverName")
    var driverName: String? = null

    @SerializedName("DriverId")
    var userId: Long = 0
        set(userId) {
            // Gson assigns the backing field by reflection, so only constructor and direct
            // assignments pass through this check.
            if (userId <= 0){
                field = PrefsConfig().getLongValue("UserId")
            } else {
                field = userId
            }
        }

    init {
        this.id = id
        this.userId = userId
        this.name = name
        this.driverName = driverName
    }
}
