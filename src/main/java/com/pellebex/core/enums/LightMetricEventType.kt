/*
 * Maps event kinds to string labels in type. Lookups must compare type, not name, because the
 * labels differ from the names: FORWARD_COLLISION_WARNING carries "Tail-Gating-Detected" and
 * HIGH_G_FORCE carries "Anomaly".
 */
package com.pellebex.core.enums

enum class LightMetricEventType(val type: String) {
    TAIL_GAIT_WARNING("Tail-Gating-Voice-Notification"),
    LANE_DEPARTURE("Lane-Departure-Found"),
    STOP_SIGN("Traffic-STOP-Sign"),
    /**
     * SPEED_LIMIT_SIGN and SCHOOL_ZONE_SIGN share a label prefix and differ only by the trailing
     * _0 or _1.
     */
    SPEED_LIMIT_SIGN("Traffic-Speed-Sign_0"),
    SPEED_LIMIT_SIGN_VIOLATION("Traffic-Speed-Violated"),
    SCHOOL_ZONE_SIGN("Traffic-Speed-Sign_1"),
    STOP_SIGN_VIOLATION("Traffic-STOP-Sign-Violated"),
    LANE_DRIFT("Lane-Drift-Found"),
    FORWARD_COLLISION_WARNING("Tail-Gating-Detected"),
    HARSH_BREAKING("Harsh-Braking"),
    HARSH_CORNERING("Cornering"),
    HARSH_ACCELERATION("Harsh-Acceleration"),
    IDLING("Idling"),
    HIGH_G_FORCE("Anomaly"),
    FOLLOWING_DISTANCE_ACTIVATED("Tail-Gating-Calibration-Done")
}
