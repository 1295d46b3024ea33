/*
 * Trip lifecycle codes from 1 to 3 are stored in status. They happen to equal ordinal plus one,
 * but code should still read status.
 */
package com.pellebex.core.enums

enum class TripStatus(val status: Int) {
    START(1),
    RUNNING(2),
    STOP(3),
}
