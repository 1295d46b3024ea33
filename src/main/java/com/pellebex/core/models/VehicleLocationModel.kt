/*
 * Holds one recorded vehicle position as mutable fields: coordinates, motion values, the owning
 * user, trip, vehicle and device ids, time and zone data, and a sync flag. It can be built empty,
 * which leaves zeros, false and null strings, or filled in one step by the long constructor, which
 * copies each argument into the field of the same name. The raw timeStamp field can only be
 * written from inside the class, so callers change it through the timestamp property, which reads
 * and writes the same stored value.
 */
package com.pellebex.core.models

class VehicleLocationModel : BaseModel {

    var locationId: Long = 0
    var userId: Long = 0
    var tripId: Long = 0
    var vehicleId: Long = 0
    var vehicleDeviceId: Long = 0
    var latitude: Double = 0.0
    var longitude: Double = 0.0
    var altitude: Double = 0.0
    var bearing: Double = 0.0
    var speed: Double = 0.0
    var distance: Double = 0.0
    var date: String? = null
    var isSynced: Boolean = false
    /**
     * The setter is private, so outside code sets this through timestamp below, and both names
     * always hold the same value.
     */
    var timeStamp: Long = 0
        private set
    var token: String? = null
    var offset: Int = 0
    var speedUnit: Int = 0
    var timeZone: String? = null
    var countryCode: String? = null
    var localToVehicleTime: String? = null
    var isDayLightSaving: Boolean = false
    var isGeotabUser: Boolean = false
    var accuracy: Double = 0.0


    constructor()

    /**
     * The string parameters are non-null, so objects built here start with real text for date,
     * token, time zone, country code and local time, unlike the empty constructor.
     */
    constructor(locationId: Long, userId: Long, tripId: Long, vehicleId: Long, vehicleDeviceId: Long, latitude: Double, longitude: Double, altitude: Double, bearing: Double, speed: Double, distance: Double, date: String, isSynced: Boolean, timeStamp: Long, token: String, offset: Int, speedUnit: Int, timeZone: String, countryCode: String, localToVehicleTime: String, isDayLightSaving: Boolean, isGeotabUser: Boolean, accuracy: Double) {
        this.vehicleId = vehicleId
        this.vehicleDeviceId = vehicleDeviceId
        this.userId = userId
        this.tripId = tripId
        this.altitude = altitude
        this.locationId = locationId
        this.isSynced = isSynced
        this.latitude = latitude
        this.longitude = longitude
        this.bearing = bearing
        this.speed = speed
        this.distance = distance
        this.date = date
        this.timeStamp = timeStamp
        this.token = token
        this.offset = offset
        this.speedUnit = speedUnit
        this.timeZone = timeZone
        this.countryCode = countryCode
        this.localToVehicleTime = localToVehicleTime
        this.isDayLightSaving = isDayLightSaving
        this.isGeotabUser = isGeotabUser
        this.accuracy = accuracy
    }

    /**
     * This is the only way for code outside the class to change the stored time.
     */
    var timestamp: Long
        get() = timeStamp
        set(timeStamp) {
            this.timeStamp = timeStamp
        }
}
