/*
 * Holds shipper name, commodity and shipment documents as nullable strings, and the no-arg
 * constructor leaves all three null.
 */
package com.pellebex.core.models

class ShipmentModel : BaseModel {
    var shipperName: String? = null
    var commodity: String? = null
    var shipmentDocs: String? = null

    constructor()
    constructor(shipperName: String, commodity: String, shipmentDocs: String) {
        this.shipperName = shipperName
        this.commodity = commodity
        this.shipmentDocs = shipmentDocs
    }
}
