package com.pellebex.core.models.response

import com.google.gson.annotations.SerializedName
import com.pellebex.core.models.BaseModel
import com.pellebex.core.models.LogModel

/*
    This class contains the LogResponseModel which is used to get logs response
 */

class LogResponseModel : BaseModel() {

    /**
     * The logs under "Data"; null, not empty, when missing.
     */
    @SerializedName("Data")
    var logModels: ArrayList<LogModel>? = null
}
