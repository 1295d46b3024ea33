/*
 * Gson-mapped settings for starting and ending trips by speed, with an end duration and a popup
 * flag.
 */
package com.pellebex.core.models.response

import com.google.gson.annotations.SerializedName

/*
    This class contains the TripAutomationModel which is used to for Trip Automation
 */

class TripAutomationModel {

    @SerializedName("IsAutoStart")
    var isAutoStart = false

    @SerializedName("AutoStartSpeed")
    var autoStartSpeed = 0f

    @SerializedName("IsAutoEnd")
    var isAutoEnd = false

    @SerializedName("AutoEndSpeed")
    var autoEndSpeed = 0f

    @SerializedName("AutoEndTimeDuration")
    var autoEndTimeDuration = 0f

    @SerializedName("IsShowAssociationPopup")
    var isShowAssociationPopup = false

    /**
     * Gson builds this class through its no-arg constructor, so 334 stays whenever the reply omits
     * SpeedUnitIdValue.
     */
    @SerializedName("SpeedUnitIdValue")
    var speedUnitValue = 334
}
