package com.pellebex.core.models.response

import com.google.gson.annotations.SerializedName
import com.pellebex.core.models.BaseModel
import com.pellebex.core.models.TrailerModel

/*
    This class contains the CreateTrailerResponseModel which is used to get Trailer response
 */

class CreateTrailerResponseModel : BaseModel() {

    /**
     * Filled from the "Data" field; stays null when the response omits it.
     */
    @SerializedName("Data")
    var trailerModel: TrailerModel? = null

}
