/*
 * Records one event during a trip: its type, measured and violation values, where and when it
 * happened, the owning user, vehicle, device and trip, plus time zone and sync data. The text
 * fields start as empty strings rather than null, so an object built with the empty constructor
 * reads "" for them, though any of them may later be set to null. The full constructor copies
 * every argument into the field of the same name. serverId is the only text argument that may be
 * null there.
 */
package com.pellebex.core.models

class ZoneProEventModel : BaseModel {
    var tripUuid: String? = ""
    var date: String? = ""
    var serverId: String? = ""
    var token: String? = ""
    var timeZone: String? = ""
    var countryCode: String? = ""
    var localToVehicleTime: String? = ""
    var zoneProSdkVer: String? = ""
    var eventId: Long = 0
    var vehicleId: Long = 0
    var userId: Long = 0
    var tripId: Long = 0
    var eventType: Int = 0
    var eventValue: Double = 0.toDouble()
    var eventViolationValue: Double = 0.toDouble()
    var timestamp: Long = 0
    var latitude: Double = 0.toDouble()
    var longitude: Double = 0.toDouble()
    var altitude: Double = 0.toDouble()
    var bearing: Double = 0.toDouble()
    var speed: Double = 0.toDouble()
    /**
     * This flag is kept apart from isMediaSynced, so an event can be marked synced while its media
     * is not, or the other way round.
     */
    var isSynced: Boolean = false
    var isMediaSynced: Boolean = false
    var vehicleDeviceId: Long = 0
    var isStartTrip: Boolean = false
    var offset: Int = 0
    var speedUnit: Int = 0
    var isDayLightSaving: Boolean = false
    var isGeotabUser: Boolean = false
    var isEvent: Boolean = false
    var accuracy: Double = 0.toDouble()


    constructor()

    /**
     * Both tripUuid and the numeric tripId are stored unchanged, and neither is checked against
     * the other.
     */
    constructor(eventId: Long, vehicleId: Long, userId: Long, tripId: Long, tripUuid: String, eventType: Int, eventValue: Double, eventViolationValue: Double, timestamp: Long, latitude: Double, longitude: Double, altitude: Double, bearing: Double, speed: Double, date: String, serverId: String?, isSynced: Boolean, isMediaSynced: Boolean, vehicleDeviceId: Long, isStartTrip: Boolean, token: String, offset: Int, speedUnit: Int, timeZone: String, countryCode: String, localToVehicleTime: String, isDayLightSaving: Boolean, isGeotabUser: Boolean, isEvent: Boolean, accuracy: Double, zoneProSdkVer: String) {
        this.eventId = eventId
        this.vehicleId = vehicleId
        this.userId = userId
        this.tripId = tripId
        this.tripUuid = tripUuid
        this.eventType = eventType
        this.eventValue = eventValue
        this.eventViolationValue = eventViolationValue
        this.timestamp = timestamp
        this.latitude = latitude
        this.longitude = longitude
        this.altitude = altitude
        this.bearing = bearing
        this.speed = speed
        this.date = date
        this.serverId = serverId
        this.isSynced = isSynced
        this.isMediaSynced = isMediaSynced
        this.vehicleDeviceId = vehicleDeviceId
        this.isStartTrip = isStartTrip
        this.token = token
        this.offset = offset
        this.speedUnit = speedUnit
        this.timeZone = timeZone
        this.countryCode = countryCode
        this.localToVehicleTime = localToVehicleTime
        this.isDayLightSaving = isDayLightSaving
        this.isGeotabUser = isGeotabUser
        this.isEvent = isEvent
        this.accuracy = accuracy
        this.zoneProSdkVer = zoneProSdkVer
    }

}
