/*
 * A user profile as Gson reads it from the keys named below, with the name nested as a Name
 * object.
 */
package com.pellebex.core.models

import com.google.gson.annotations.SerializedName

class ProfileModel : BaseModel() {
    @SerializedName("UserId")
    var userId: Long = 0

    @SerializedName("Name")
    var name: Name? = null

    @SerializedName("Email")
    var email: String? = null

    @SerializedName("Group")
    var group: String? = null

    @SerializedName("TimeZone")
    var timeZone: String? = null
}
