/*
 * Integer event codes. DEFAULT through TRIP_END use 0 to 3, and every other code is negative,
 * grouped in bands such as -20s for signs, -40s for driving behaviour and -300s for connection and
 * video.
 */
package com.pellebex.core.constants

object EventCallBack {
    const val DEFAULT = 0
    const val BOOKMARK = 1
    const val CAMERA_CALIBRATION = 2
    const val TRIP_END = 3

    const val SPEED_LIMIT_SIGN = -20
    const val SPEED_LIMIT_VIOLATION = -21
    const val STOP_SIGN = -22
    const val STOP_SIGN_VIOLATION = -23

    const val HARSH_BREAKING = -40
    const val HARSH_CORNERING = -41
    const val HARSH_ACCELERATION = -43
    /**
     * HIGH_G_FORCE is -42 and HARSH_ACCELERATION is -43, so declaration order does not follow
     * numeric order, and the codes are not contiguous.
     */
    const val HIGH_G_FORCE = -42
    const val IDLING = -60
    /**
     * This Int shares its name with string constants in Actions and EventConfigurationConstants,
     * so imports must be qualified to pick the right one.
     */
    const val CONNECTION_TIMEOUT = -85
    const val TAIL_GAIT_WARNING = -119
    const val LANE_DEPARTURE = -120
    const val LANE_DRIFT = -121
    const val FORWARD_COLLISION_WARNING = -123

    const val CAMERA_CALIBRATING = -122
    const val CAMERA_CALIBRATED = -118

    const val ATTEMPTING_TO_CONNECT_TO_CAMERA = -75

    const val VIDEO_ANALYSIS_STARTED = -78
    const val VIDEO_RECORDING_ENABLED = -350
    const val VIDEO_RECORDING_DISABLED = -351

    const val CONNECTION_INITIATED = -301

    const val UNSTABLE_CONNECTION_TO_CAMERA = -179

    const val SEEMS_NO_ZONEPRO_AVAILABLE = -1001
}
