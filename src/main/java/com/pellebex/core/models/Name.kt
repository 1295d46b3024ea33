/*
 * Holds a person's name as Gson reads it from the keys named below; each part stays null when its
 * key is missing.
 */
package com.pellebex.core.models

import com.google.gson.annotations.SerializedName

import java.io.Serializable

class Name : Serializable {
    @SerializedName("FirstName")
    var firstName: String? = null

    @SerializedName("MiddleName")
    var middleName: String? = null

    @SerializedName("LastName")
    var lastName: String? = null

    @SerializedName("FullName")
    var fullName: String? = null
}
