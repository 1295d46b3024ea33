/*
 * Gson target for a trailer list reply; the "Data" array fills trailerModels, or stays null when
 * absent.
 */
package com.pellebex.core.models.response

import com.google.gson.annotations.SerializedName
import com.pellebex.core.models.BaseModel
import com.pellebex.core.models.TrailerModel

class TrailerListResponseModel : BaseModel() {

    @SerializedName("Data")
    var trailerModels: ArrayList<TrailerModel>? = null


}
