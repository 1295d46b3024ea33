/*
 * Holds one log entry with its id, its date string and an integer date difference, and the no-arg
 * constructor leaves the id and difference at 0.
 */
package com.pellebex.core.models

import com.google.gson.annotations.SerializedName

class PullLogModel : BaseModel {
    // LogId: log id, LogDate: log date, DateDifference: time difference
    @SerializedName("LogId")
    var logId: Long = 0
    @SerializedName("LogDate")
    var logDate: String? = null
    @SerializedName("DateDifference")
    var dateDifference: Int = 0

    constructor()
    constructor(logId: Long, logDate: String, dateDifference: Int) {
        this.logId = logId
        this.logDate = logDate
        this.dateDifference = dateDifference
    }
}
