/*
 * Describes a device linked to a vehicle. Gson maps the id, name and vehicle ids to JSON keys,
 * while serialNumber and macAddress keep their field names as keys.
 */
package com.pellebex.core.models

import com.google.gson.annotations.SerializedName

class ZoneProModel : BaseModel {

    @SerializedName("DeviceId")
    var id: Long = 0

    /**
     * There is no default, so the only constructor must supply a non-null name.
     */
    @SerializedName("DeviceName")
    var name: String

    @SerializedName("VehicleId")
    var vehicleId: Long = 0

    @SerializedName("VehicleDeviceId")
    var vehicleDeviceId: Long = 0

    var serialNumber: String? = null

    var macAddress: String? = null

    constructor(id: Long, name: String, vehicleId: Long, vehicleDeviceId: Long, serialNumber: String?, macAddress: String?) {
        this.id = id
        this.name = name
        this.vehicleId = vehicleId
        this.vehicleDeviceId = vehicleDeviceId
        this.serialNumber = serialNumber
        this.macAddress = macAddress
    }
}
