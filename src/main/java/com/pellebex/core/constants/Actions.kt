/*
 * String action identifiers. Every value except DATE_CHANGED is this object's fully qualified name
 * followed by the constant's own name. For example, MESSAGE_RECEIVED becomes the package path plus
 * ".Actions.MESSAGE_RECEIVED", which keeps these actions apart from platform actions and other
 * packages' actions.
 */
package com.pellebex.core.constants

object Actions {
    const val MESSAGE_RECEIVED = "com.pellebex.core.constants.Actions.MESSAGE_RECEIVED"
    const val LOCATION_CHANGED = "com.pellebex.core.constants.Actions.LOCATION_CHANGED"
    const val TRANSITION_RECOGNITION = "com.pellebex.core.constants.Actions.TRANSITION_RECOGNITION"
    /**
     * This value equals the platform's standard Intent.ACTION_DATE_CHANGED string, so a filter on
     * it matches the system broadcast rather than an app-defined action.
     */
    const val DATE_CHANGED = "android.intent.action.DATE_CHANGED"
    /**
     * STREAM_CONNECTION_TIMEOUT and CONNECTION_TIMEOUT are separate strings, so a receiver
     * registered for one never sees the other.
     */
    const val STREAM_CONNECTION_TIMEOUT = "com.pellebex.core.constants.Actions.STREAM_CONNECTION_TIMEOUT"
    const val DEVICE_LOG_GENERATION = "com.pellebex.core.constants.Actions.DEVICE_LOG_GENERATION"
    const val CONNECTION_TIMEOUT = "com.pellebex.core.constants.Actions.CONNECTION_TIMEOUT"
    const val ZONEPRO_CONNECTED = "com.pellebex.core.constants.Actions.ZONEPRO_CONNECTED"
    const val ZONEPRO_CONNECTING = "com.pellebex.core.constants.Actions.ZONEPRO_CONNECTING"
    const val NON_ASSOCIATED_ZONEPRO_CONNECTION = "com.pellebex.core.constants.Actions.NON_ASSOCIATED_ZONEPRO_CONNECTION"
    const val ZONE_PRO_SEARCH_TIMEOUT = "com.pellebex.core.constants.Actions.ZONE_PRO_SEARCH_TIMEOUT"
    const val ZONEPRO_IDLE_EVENT = "com.pellebex.core.constants.Actions.ZONEPRO_IDLE_EVENT"
    const val ZONEPRO_AUTO_TRIP_END = "com.pellebex.core.constants.Actions.ZONEPRO_AUTO_TRIP_END"
}
