/*
 * String keys naming detected events, camera connection and diagnostic states, SDK errors and trip
 * boundaries. Most values are the constant's name written in PascalCase, but several differ from
 * their constant, so anything matching on these strings depends on the exact value text, not the
 * Kotlin name.
 */
package com.pellebex.core.constants

object EventConfigurationConstants {
    /**
     * The value is spelled "TailGate", while EventCallBack and LightMetricEventType spell the same
     * idea "TAIL_GAIT".
     */
    const val TailGateWarning = "TailGateWarning"
    const val HIGHGFORCE = "HighGForce"
    const val Bookmark = "Bookmark"

    const val HarshBraking = "HarshBraking"
    const val HarshCornering = "HarshCornering"
    const val HarshAcceleration = "HarshAcceleration"
    const val Idling = "Idling"
    const val Overspeed = "Overspeed"
    const val PoorOrNoGpsLatch = "PoorOrNoGpsLatch"
    const val LaneDrift = "LaneDrift"
    const val LaneDeparture = "LaneDeparture"
    const val ForwardCollisionWarning = "ForwardCollisionWarning"

    const val ConnectedCamera = "ConnectedCamera"
    const val AttemptingConnectCamera = "AttemptingConnectCamera"
    const val DiagnosticsInProgress = "DiagnosticsInProgress"
    const val DiagnosticsComplete = "DiagnosticsComplete"
    const val HandshakeSuccessful = "HandshakeSuccessful"
    const val SwitchingToStaMode = "SwitchingToStaMode"
    /**
     * This is a String, unlike the Int with the same name in EventCallBack, so the two cannot be
     * compared with each other.
     */
    const val CONNECTION_TIMEOUT = "ConnectionTimeout"
    const val WIFI_CAMERA_CONNECTION_ERROR = "WifiCameraConnectionError"
    const val SDK_DATABASE_CREATION_ERROR = "SdkDatabaseCreationError"
    const val DRIVER_MONITOR_INITIALIZATION_ERROR = "DriverMonitorInitializationError"
    /**
     * The value "ConnectedInApMode" does not follow the constant's name, so a search by name will
     * not find it.
     */
    const val CAMERA_IS_IN_AP_MODE = "ConnectedInApMode"
    const val CAMERA_IS_IN_WIFI_DIRECT_MODE = "CameraIsInWiFiDirectMode"
    const val CAMERA_MOUNTED_IN_INVERTED_ORIENTATION = "CameraMountedInInvertedOrientation"
    /**
     * The value carries an extra "NeedsToRestartTracking" suffix that is absent from the constant
     * name.
     */
    const val SDK_INTERNAL_ERROR = "SdkInternalErrorNeedsToRestartTracking"
    const val MEMORY_ALLOCATION_ERROR = "MemoryAllocationError"
    const val VIDEO_RECORDING_ENABLED = "VideoRecordingEnabled"
    const val VIDEO_RECORDING_DISABLED = "VideoRecordingDisabled"
    const val ON_DEMAND_MEDIA_PROCESS_INITIATED = "OnDemandMediaProcessInitiated"
    const val NO_RAW_FILE_TO_PROCESS_FOR_MEDIA_PROCESS_ENGINE = "NoRawFileToProcessForMediaProcessEngine"

    const val TripCompleted = "TripCompleted"
    const val BeginTrip = "BeginTrip"

    const val FollowingDistanceActivated = "FollowingDistanceActivated"

    const val UnexpectedConnectionLoss = "UnexpectedConnectionLoss"

    const val SpeedLimitSignRecognition = "SpeedLimitSignRecognition"
    const val SpeedLimitViolation = "SpeedLimitViolation"
    const val StopSignRecognition = "StopSignRecognition"
    const val StopSignViolation = "StopSignViolation"
}
