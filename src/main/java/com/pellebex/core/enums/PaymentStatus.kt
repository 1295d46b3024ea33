/*
 * There are two payment states, PAID with code 291 and UN_PAID with code 292, stored in status.
 */
package com.pellebex.core.enums

enum class PaymentStatus(val status: Int) {
    PAID(291),
    UN_PAID(292)
}
