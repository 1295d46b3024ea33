/*
 * Gson target that maps the reply's "Data" object to userInfoModel, which is null when the key is
 * missing.
 */
package com.pellebex.core.models.response

import com.google.gson.annotations.SerializedName
import com.pellebex.core.models.BaseModel
import com.pellebex.core.models.UserInfoModel

class IdentityResponseModel : BaseModel() {

    @SerializedName("Data")
    var userInfoModel: UserInfoModel? = null
}
