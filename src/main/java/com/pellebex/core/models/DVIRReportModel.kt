/*
 * Holds one DVIR report with the capitalized server keys mapped to properties, along with its
 * reported defects. It also derives one display status from the create, repair and certify stages.
 * reportStatus, statusRemark, statusDate and reportTitle have no @SerializedName, so Gson maps
 * them under their own field names. updateStatusValues fills the first three of them from the
 * stage fields, so it must run after the stage fields are set.
 */
package com.pellebex.core.models

import com.google.gson.annotations.SerializedName

import java.util.ArrayList

// General report data model.
class DVIRReportModel(
        @SerializedName("Id")
        var reportId: Long,
        @SerializedName("VehicleId")
        var vehicleId: Long,
        @SerializedName("TrailerId")
        var trailerId: Long,
        @SerializedName("DriverRemark")
        var driverRemark: String?,
        @SerializedName("CreatedById")
        var createdById: Long,
        @SerializedName("CreatedByName")
        var createdByName: String?,
        @SerializedName("CreatedRemark")
        var createdRemark: String?,
        @SerializedName("CreatedDate")
        var createdDate: String?,
        @SerializedName("RepairedById")
        var repairedById: Long,
        @SerializedName("RepairedByName")
        var repairedByName: String?,
        @SerializedName("RepairRemark")
        var repairRemark: String?,
        @SerializedName("RepairDate")
        var repairDate: String?,
        @SerializedName("CertifyById")
        var certifyById: Long,
        @SerializedName("CertifyByName")
        var certifyByName: String?,
        @SerializedName("CertifyRemark")
        var certifyRemark: String?,
        @SerializedName("CertifyDate")
        var certifyDate: String?,
        @SerializedName("IsSafeToOperate")
        var isSafeToOperate: Boolean,
        @SerializedName("LogTypeId")
        var logTypeId: Long,
        @SerializedName("LogType")
        var logType: String?,
        @SerializedName("DriverId")
        var userId: Long,
        var reportStatus: Int,
        var statusRemark: String?,
        var statusDate: String?,
        var reportTitle: String?,
        @SerializedName("DriverName")
        var driverName: String?,
        @SerializedName("Address")
        var address: String?,
        @SerializedName("OrganizationName")
        var organizationName: String?
) : BaseModel() {

    // list of defects those are reported for the particular report
    @SerializedName("Defects")
    var subDefectModels: ArrayList<SubDefectModel>? = null

    // Picks the furthest stage reached, checking certify before repair. A report with repairedById
    // 5 and certifyById 9 ends with status 3 and the certify remark and date.
    fun updateStatusValues() {
        // An id above zero marks the stage as done, so 0 or a negative id counts as not reached.
        if (this.certifyById > 0) {
            this.reportStatus = 3
            this.statusRemark = certifyRemark
            this.statusDate = certifyDate
        } else if (this.repairedById > 0) {
            this.reportStatus = 2
            this.statusRemark = repairRemark
            this.statusDate = repairDate
        } else {
            this.reportStatus = 1
            this.statusRemark = createdRemark
            this.statusDate = createdDate

        }
    }
}
