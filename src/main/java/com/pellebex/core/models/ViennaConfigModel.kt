/*
 * Holds a country code with its viennaUnit and speedUnit values under an id, all set by the only
 * constructor.
 */
package com.pellebex.core.models

class ViennaConfigModel : BaseModel {
    var id: Long = 0
    var countryCode: String? = null
    var viennaUnit: Int = 0
    var speedUnit: Int = 0

    constructor(id: Long, countryCode: String?, viennaUnit: Int, speedUnit: Int) {
        this.id = id
        this.countryCode = countryCode
        this.viennaUnit = viennaUnit
        this.speedUnit = speedUnit
    }
}
