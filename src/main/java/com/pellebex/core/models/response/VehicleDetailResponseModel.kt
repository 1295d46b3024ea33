/*
 * Gson target that maps the reply's "Data" object to vehicleModel, which is null when the key is
 * missing.
 */
package com.pellebex.core.models.response

import com.google.gson.annotations.SerializedName
import com.pellebex.core.models.BaseModel
import com.pellebex.core.models.VehicleModel

class VehicleDetailResponseModel : BaseModel() {

    @SerializedName("Data")
    var vehicleModel: VehicleModel? = null
}
