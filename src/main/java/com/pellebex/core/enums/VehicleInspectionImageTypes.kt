/*
 * Each entry is one inspection photo side and bundles a .jpeg file name, an Int code from 221 to
 * 226 and a display label in valName. Adding a side therefore needs all three values, and the code
 * must not clash with existing codes.
 */
package com.pellebex.core.enums

enum class VehicleInspectionImageTypes(
    val imageName: String, val imageCode: Int, val valName: String
) {

    FRONTAL(imageName = "frontal.jpeg", imageCode = 221, valName = "Frontal"),
    REAR(imageName = "rear.jpeg", imageCode = 222, valName = "Rear"),
    PASSENGER_SIDE(
        imageName = "passenger_side.jpeg", imageCode = 223, valName = "Passenger Side"
    ),
    DRIVER_SIDE(imageName = "driver_side.jpeg", imageCode = 224, valName = "Driver Side"),
    TOP(imageName = "top.jpeg", imageCode = 225, valName = "Top"),
    BOTTOM(imageName = "bottom.jpeg", imageCode = 226, valName = "Bottom")
}
