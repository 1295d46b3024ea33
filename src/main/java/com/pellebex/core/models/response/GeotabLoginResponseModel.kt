/*
 * Gson target for a login reply whose "Data" object carries a token, user and vehicle models, and
 * the ids and serial number of linked devices. Both classes implement Serializable. The inner
 * class keeps a reference to its outer instance, so Java serialization of it also writes the
 * enclosing model.
 */
package com.pellebex.core.models.response

import com.google.gson.annotations.SerializedName
import com.pellebex.core.models.BaseModel
import com.pellebex.core.models.UserInfoModel
import com.pellebex.core.models.VehicleModel
import java.io.Serializable

class GeotabLoginResponseModel : BaseModel(), Serializable {

    @SerializedName("Data")
    var geotabLoginResponse: GeotabLoginResponse? = null

    inner class GeotabLoginResponse : Serializable {

        @SerializedName("Token")
        var token: String? = null

        @SerializedName("UserData")
        var userData: UserInfoModel? = null

        @SerializedName("VehicleData")
        var vehicleData: VehicleModel? = null

        @SerializedName("VehicleId")
        var vehicleId:Long = 0

        @SerializedName("VehicleDeviceId")
        var vehicleDeviceId:Long = 0

        @SerializedName("ZoneProSerialNumber")
        var zoneProSerialNumber:String? = null

        @SerializedName("ZoneProDeviceId")
        var zoneProDeviceId:Long = 0

        @SerializedName("SSIDFormat")
        var ssidFormat:String? = null
    }
}
