package com.pellebex.core.models.response

import com.google.gson.annotations.SerializedName
import java.io.Serializable

class EventConfigurationModel : Serializable {
    @SerializedName("FeatureType")
    var featureType: String? = null

    @SerializedName("Value")
    var value = 0.0

    @SerializedName("MediaType")
    var mediaType = 0

    /**
     * Null until a DriverFeedback entry for this feature type sets it; the readers test it for null
     * before using it as a flag.
     */
    var isDriverFeedbackActive: Boolean? = null

    @SerializedName("IsDriverNotification")
    var isDriverNotification = false

    @SerializedName("IsBeepBeforeTts")
    var isBeepBeforeTts: Boolean? = null

    @SerializedName("BeepCount")
    var beepCount = 0

    @SerializedName("ToastNotification")
    var toastNotification: String? = null

    @SerializedName("IsActive")
    var isActive = false

    @SerializedName("TextToSpeech")
    var textToSpeech: String? = null

    @SerializedName("TtsPriority")
    var ttsPriority = 0

    @SerializedName("MediaResolution")
    var mediaResolution = 0

    @SerializedName("GforceSpeed")
    var gforceSpeed = 0.0
}
