/*
 * Configuration option codes in type: two media types (304 and 305) and two resolutions (336 and
 * 337), all held in one enum.
 */
package com.pellebex.core.enums

enum class ZoneProConfigurationType(val type: Int) {
    MEDIA_TYPE_IMAGE(304),
    MEDIA_TYPE_VIDEO(305),
    RESOLUTION_320_180(336),
    RESOLUTION_640_360(337)
}
