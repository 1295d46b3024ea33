/*
 * Run states use codes 131 to 135 and trip states use 161 to 166, so each group occupies its own
 * numeric band within one enum.
 */
package com.pellebex.core.enums

enum class RunTripStatus(val status: Int) {
    RUN_SCHEDULED(131),
    RUN_ONGOING(132),
    RUN_COMPLETED(133),
    RUN_CANCELLED(134),
    RUN_ABORTED(135),
    TRIP_SCHEDULED(161),
    TRIP_PICKUP_ARRIVED(162),
    TRIP_PATIENT_ON_BOARD(163),
    TRIP_DROP_OFF_ARRIVED(164),
    TRIP_PATIENT_OFF_BOARD(165),
    TRIP_CANCELLED(166),
}
