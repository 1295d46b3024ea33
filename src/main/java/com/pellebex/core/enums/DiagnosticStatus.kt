/*
 * Each diagnostic outcome carries a fixed Int status code from 373 to 377, independent of its
 * ordinal.
 */
package com.pellebex.core.enums

enum class DiagnosticStatus(val status: Int) {
    CAMERA_WORKING_ALRIGHT(373),
    AP_MODE_DOES_NOT_WORK(374),
    STA_MODE_DOES_NOT_WORK(375),
    STREAMING_DOES_NOT_WORK(376),
    NO_ZONEPRO_FOUND(377)
    ;
}
