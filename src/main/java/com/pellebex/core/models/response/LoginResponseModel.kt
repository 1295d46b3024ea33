/*
 * Reads a login reply for its token, which sits under Data.Token; data stays null if absent.
 */
package com.pellebex.core.models.response

import com.google.gson.annotations.SerializedName
import com.pellebex.core.models.BaseModel

class LoginResponseModel : BaseModel() {

    inner class Data {
        @SerializedName("Token")
        var token: String? = null
    }

    @SerializedName("Data")
    var data: Data? = null
}
