/*
 * Gson response wrapper that reads the JSON "Data" array into a nullable list of vehicle models on
 * top of BaseModel.
 */
package com.pellebex.core.models.response

import com.google.gson.annotations.SerializedName
import com.pellebex.core.models.BaseModel
import com.pellebex.core.models.VehicleModel

import java.util.ArrayList

class VehicleListResponseModel : BaseModel() {
    /**
     * The field stays null when the response has no "Data" key.
     */
    @SerializedName("Data")
    var vehicleModels: ArrayList<VehicleModel>?=null
}
