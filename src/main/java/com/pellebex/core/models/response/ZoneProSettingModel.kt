/*
 * Gson model for the settings payload, mapping three JSON keys onto nullable fields. Each field
 * stays null unless its key appears in the JSON.
 */
package com.pellebex.core.models.response

import com.google.gson.annotations.SerializedName
import com.pellebex.core.models.BaseModel

import java.util.ArrayList

class ZoneProSettingModel : BaseModel() {
    /**
     * Event configurations arrive as a list, while trip automation is a single object.
     */
    @SerializedName("EventConfiguration")
    var eventConfiguration:ArrayList<EventConfigurationModel>?= null
    @SerializedName("TripAutomation")
    var tripAutomation: TripAutomationModel?= null
    @SerializedName("DriverFeedback")
    var driverFeedbackModel: ArrayList<DriverFeedbackModel>?= null

}
