/*
 * Holds the password rules from a reply's "Data" object. The inner fields have no @SerializedName,
 * so their JSON keys follow the field names under Gson's naming policy.
 */
package com.pellebex.core.models.response

import com.google.gson.annotations.SerializedName
import com.pellebex.core.models.BaseModel

class PasswordPolicyResponseModel : BaseModel() {

    @SerializedName("Data")
    var passwordPolicy: PasswordPolicy? = null

    inner class PasswordPolicy {
        var passwordLength = 0
        var isRequireLowerCase = false
        var isRequireNumber = false
        var isRequireSymbol = false
        var isRequireUpperCase = false
    }
}
