/*
 * Describes a vehicle that Gson reads from or writes to JSON. Each field maps to a named key, and
 * several also accept an alternate key when parsing. It also carries a local selection flag and,
 * through Serializable, can be passed in Java serialization. The driver id falls back to the value
 * stored under "UserId" in PrefsConfig when code assigns zero or a negative id. The nullable
 * device id is exposed as a non-null vehicleDeviceId.
 */
package com.pellebex.core.models

import com.google.gson.annotations.SerializedName
import com.pellebex.infra.prefs.PrefsConfig
import java.io.Serializable

class VehicleModel : BaseModel, Serializable {

    @SerializedName(value = "Value", alternate = arrayOf("Id"))
    var id: Long = 0

    // Falls back to the stored user id when no valid id is given
    @SerializedName("DriverId")
    var userId: Long = 0
        set(value) {
            // Gson fills the backing field directly, so this fallback runs only when Kotlin code
            // assigns userId, as both constructor lines below do.
            field = if (value <= 0) PrefsConfig().getLongValue("UserId") else value
        }

    @SerializedName(value = "Text", alternate = arrayOf("Name"))
    var name: String? = null

    @SerializedName("Alias")
    var alias: String? = null

    var isSelected: Boolean = false

    @SerializedName("VinNumber")
    var vinNumber: String? = null

    @SerializedName("DriverName")
    var driverName: String? = null

    @SerializedName(value = "DeviceSerialNumber", alternate = arrayOf("SerialNumber"))
    var deviceSerialNumber: String? = null

    @SerializedName("VehicleDeviceId")
    var vDeviceId: Long? = null

    /**
     * This reads 0 when vDeviceId is null, for example when the JSON had no VehicleDeviceId key,
     * so callers never handle null here.
     */
    var vehicleDeviceId: Long
        get() = vDeviceId ?: 0
        set(vehicleDeviceId) {
            this.vDeviceId = vehicleDeviceId
        }

    @SerializedName("LicensePlate")
    var licensePlate: String? = null

    @SerializedName("SSIDFormat")
    var ssidFormat: String? = null

    @SerializedName("Trailers")
    var trailerModels: ArrayList<TrailerModel>? = null

    /**
     * Parsing accepts either NearestVehicleDistance or Distance, and the value stays null when
     * neither key is present.
     */
    @SerializedName(value = "NearestVehicleDistance", alternate = arrayOf("Distance"))
    var vehicleDistance: Long? = null


    constructor(id: Long, userId: Long, name: String?, alias: String?, isSelected: Boolean, vinNumber: String?, driverName: String?, deviceSerialNumber: String?, vDeviceId: Long?, licensePlate: String?, ssidFormat: String?) {
        this.id = id
        this.userId = userId
        this.name = name
        this.alias = alias
        this.isSelected = isSelected
        this.vinNumber = vinNumber
        this.driverName = driverName
        this.deviceSerialNumber = deviceSerialNumber
        this.vDeviceId = vDeviceId
        this.licensePlate = licensePlate
        this.ssidFormat = ssidFormat
        this.userId = if (userId <= 0) PrefsConfig().getLongValue("UserId") else userId
    }
}
