/*
 * Notification kinds keyed by an Int status. The codes skip values and are out of declaration
 * order (RUN_DISMANTLE, 9, comes before TRIP_STATUS_UPDATE, 3), so lookups should use status, not
 * ordinal.
 */
package com.pellebex.core.enums

enum class NotificationTypes(val status: Int) {
    RUN_STATUS_UPDATE(1),
    RUN_CANCELLED(2),
    RUN_DISMANTLE(9),
    RUN_REASSIGN(10),
    TRIP_STATUS_UPDATE(3),
    TRIP_CANCELLED(4),
    DRIVER_NEXT_DAY_SCHEDULE_GENERATED(7),
    SHIFT_CHANGED(16),
    TRIP_INVOICE_PAYMENT(17);
}
