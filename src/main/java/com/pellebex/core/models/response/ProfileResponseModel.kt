package com.pellebex.core.models.response

import com.google.gson.annotations.SerializedName
import com.pellebex.core.models.BaseModel
import com.pellebex.core.models.ProfileModel

/*
    This class contains the ProfileResponseModel which is used to get profile data
 */

class ProfileResponseModel : BaseModel() {

    /**
     * Profile under "Data"; null when the response omits it.
     */
    @SerializedName("Data")
    var profileModel: ProfileModel? = null
}
