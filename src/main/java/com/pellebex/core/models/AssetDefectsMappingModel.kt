/*
 * Links a report id to a string of defect ids, and the id field stays 0 unless it is set after
 * construction.
 */
package com.pellebex.core.models

class AssetDefectsMappingModel : BaseModel {
    var id: Long = 0
    var reportId: Long = 0
    var defectsIds: String? = null

    constructor() {}
    constructor(reportId: Long, defectsIds: String) {
        this.reportId = reportId
        this.defectsIds = defectsIds
    }
}
