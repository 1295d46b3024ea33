/*
 * Carries one trip sample as plain mutable properties: its position, motion, status, time-zone
 * details and a sync flag. Either start from the empty constructor, which leaves token empty, the
 * numbers at zero, the flags false and the other strings null, or fill every property at once
 * through the full constructor. None of the properties carries @SerializedName.
 */
package com.pellebex.core.models

class TripModel : BaseModel {
    var token: String = ""
    var tripId: Long = 0
    var vehicleDeviceId: Long = 0
    var userId: Long = 0
    var altitude: Double = 0.0
    var latitude: Double = 0.0
    var longitude: Double = 0.0
    var bearing: Double = 0.0
    var speed: Double = 0.0
    var distance: Double = 0.0
    var tripStatus: Int = 0
    var uuid: String? = null
    var tripStatusDateTime: String? = null
    var startDateTime: String? = null
    var endDateTime: String? = null
    var vehicleId: Long = 0
    var offset: Int = 0
    var speedUnit: Int = 0
    var timeZone: String? = null
    var countryCode: String? = null
    var localToVehicleTime: String? = null
    var isDayLightSaving: Boolean = false
    var isGeotabUser: Boolean = false
    var accuracy: Double = 0.0
    var zoneProSdkVer: String? = null
    var isSynced: Boolean = false

    constructor() : super()

    /**
     * Parameters are assigned by name, but their order differs from the declaration order above:
     * latitude and longitude come before altitude, and token follows vehicleId, so positional
     * callers must follow this list. uuid, tripStatusDateTime, startDateTime and timeZone are
     * non-null here even though the properties accept null.
     */
    constructor(
        tripId: Long,
        vehicleDeviceId: Long,
        userId: Long,
        latitude: Double,
        longitude: Double,
        altitude: Double,
        bearing: Double,
        speed: Double,
        distance: Double,
        tripStatus: Int,
        uuid: String,
        tripStatusDateTime: String,
        startDateTime: String,
        endDateTime: String?,
        vehicleId: Long,
        token: String,
        offset: Int,
        speedUnit: Int,
        timeZone: String,
        countryCode: String?,
        localToVehicleTime: String?,
        isDayLightSaving: Boolean,
        isGeotabUser: Boolean,
        accuracy: Double,
        zoneProSdkVer: String?,
        isSynced: Boolean
    ) {
        this.tripId = tripId
        this.vehicleDeviceId = vehicleDeviceId
        this.userId = userId
        this.altitude = altitude
        this.latitude = latitude
        this.longitude = longitude
        this.bearing = bearing
        this.speed = speed
        this.distance = distance
        this.tripStatus = tripStatus
        this.uuid = uuid
        this.tripStatusDateTime = tripStatusDateTime
        this.startDateTime = startDateTime
        this.endDateTime = endDateTime
        this.vehicleId = vehicleId
        this.token = token
        this.offset = offset
        this.speedUnit = speedUnit
        this.timeZone = timeZone
        this.countryCode = countryCode
        this.localToVehicleTime = localToVehicleTime
        this.isDayLightSaving = isDayLightSaving
        this.isGeotabUser = isGeotabUser
        this.accuracy = accuracy
        this.zoneProSdkVer = zoneProSdkVer
        this.isSynced = isSynced
    }
}
