/*
 * Describes one stored media item: its type, capture time, position, bearing, file path and
 * description. It is tied to an event and a trip through eventId and tripId, the same ids that
 * ZoneProEventModel carries. The empty constructor leaves strings null and numbers zero, and the
 * full one copies each argument into its field.
 */
package com.pellebex.core.models

class ZoneProMediaModel : BaseModel {
    var mediaId: Long = 0
    var mediaType: Int = 0
    var timestamp: Long = 0
    var latitude: Double = 0.toDouble()
    var longitude: Double = 0.toDouble()
    var bearing: Double = 0.toDouble()
    var date: String? = null
    var description: String? = null
    var isMediaSynced: Boolean = false
    var mediaPath: String? = null
    var eventId: Long = 0
    var tripId: Long = 0


    constructor()

    constructor(mediaId: Long, mediaType: Int, timestamp: Long, latitude: Double, longitude: Double, bearing: Double, date: String, description: String, mediaPath: String, isMediaSynced: Boolean, eventId: Long, tripId: Long) {
        this.mediaId = mediaId
        this.mediaType = mediaType
        this.timestamp = timestamp
        this.latitude = latitude
        this.longitude = longitude
        this.bearing = bearing
        this.date = date
        this.description = description
        this.isMediaSynced = isMediaSynced
        this.mediaPath = mediaPath
        this.eventId = eventId
        this.tripId = tripId
    }
}
