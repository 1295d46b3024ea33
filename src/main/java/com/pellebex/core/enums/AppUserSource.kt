/*
 * Each user source carries a fixed Int code in type, so reordering entries leaves the codes
 * unchanged.
 */
package com.pellebex.core.enums

enum class AppUserSource(val type: Int) {
    GEOTAB_DRIVE(332),
    ZD_DRIVE(333),
}
