/*
 * Holds a user's profile, organization, role, locale and display settings as mutable properties,
 * mostly bound to PascalCase JSON keys through @SerializedName. The primary constructor seeds
 * every property except four: isGeotabUser and isZdDriveTermsAndConditionAccepted start false, and
 * name and vehicleModel start null, so those are filled only by deserialization or later
 * assignment. The firstName, middleName, lastName and fullName accessors read from the nested name
 * object but write to the flat fName, mName, lName and wName properties.
 */
package com.pellebex.core.models

import com.google.gson.annotations.SerializedName

import java.io.Serializable

class UserInfoModel(userId: Long, fName: String?, mName: String?, lName: String?, wName: String?, phoneNo: String?, emailId: String?, dateOfBirth: String?, dateFormat: String?, dateTimeFormat: String?, defaultPage: String?, defaultZoneDisplay: String?, group: String?, isTermsAndConditionAccepted: Boolean, isTourGuideRead: Boolean, isForceChangePassword: Boolean, languageShortName: String?, lastLoginAt: String?, logoId: Long, logoUrl: String?, organizationName: String?, organizationId: Long, organizationRoleUserId: Long, organizationType: Int, roleId: Int, roleAlias: String?, roleName: String?, systemRoleId: Int, timeFormat: String?, timeZone: String?, timeZoneId: String?, timeZoneOffset: Int, userAssignVehicleId: Long, distanceUnit: String?, serverVersion: String?, ssidFormat: String?) : BaseModel(), Serializable {
    @SerializedName("UserId")
    var userId: Long = userId
    var fName: String? = fName
    var mName: String? = mName
    var lName: String? = lName
    var wName: String? = wName
    var phoneNo: String? = phoneNo
    var emailId: String? = emailId
    var dateOfBirth: String? = dateOfBirth

    @SerializedName("DateFormat")
    var dateFormat: String? = dateFormat

    @SerializedName("DateTimeFormat")
    var dateTimeFormat: String? = dateTimeFormat

    @SerializedName("DefaultPage")
    var defaultPage: String? = defaultPage

    @SerializedName("DefaultZoneDisplay")
    var defaultZoneDisplay: String? = defaultZoneDisplay
    var group: String? = group

    @SerializedName("IsTermsAndConditionAccepted")
    var isTermsAndConditionAccepted: Boolean = isTermsAndConditionAccepted

    @SerializedName("IsTourGuideRead")
    var isTourGuideRead: Boolean = isTourGuideRead

    @SerializedName("IsForceChangePassword")
    var isForceChangePassword: Boolean = isForceChangePassword

    @SerializedName("LanguageShortName")
    var languageShortName: String? = languageShortName

    @SerializedName("LastLoginAt")
    var lastLoginAt: String? = lastLoginAt

    @SerializedName("LogoId")
    var logoId: Long = logoId

    @SerializedName("LogoUrl")
    var logoUrl: String? = logoUrl

    @SerializedName("OrganizationName")
    var organizationName: String? = organizationName

    @SerializedName("OrganizationId")
    var organizationId: Long = organizationId

    @SerializedName("OrganizationRoleUserId")
    var organizationRoleUserId: Long = organizationRoleUserId

    @SerializedName("OrganizationType")
    var organizationType: Int = organizationType

    @SerializedName("RoleId")
    var roleId: Int = roleId

    @SerializedName("RoleAlias")
    var roleAlias: String? = roleAlias

    @SerializedName("RoleName")
    var roleName: String? = roleName

    @SerializedName("SystemRoleId")
    var systemRoleId: Int = systemRoleId

    @SerializedName("TimeFormat")
    var timeFormat: String? = timeFormat
    var timeZone: String? = timeZone

    @SerializedName("TimeZoneId")
    var timeZoneId: String? = timeZoneId

    @SerializedName("TimeZoneOffset")
    var timeZoneOffset: Int = timeZoneOffset

    @SerializedName("UserAssignVehicleId")
    var userAssignVehicleId: Long = userAssignVehicleId

    @SerializedName("DistanceUnit")
    var distanceUnit: String? = distanceUnit

    @SerializedName("ServerVersion")
    var serverVersion: String? = serverVersion

    @SerializedName("SSIDFormat")
    var ssidFormat: String? = ssidFormat

    @SerializedName("IsGeotabUser")
    var isGeotabUser: Boolean = false

    @SerializedName("IsZdDriveTermsAndConditionAccepted")
    var isZdDriveTermsAndConditionAccepted: Boolean = false

    /**
     * The four accessors below read from this nested object, and while it is null they all return
     * an empty string.
     */
    @SerializedName("Name")
     var name: Name? = null

    /**
     * Filled from the VehicleData key; the constructor never sets it.
     */
    @SerializedName("VehicleData")
    var vehicleModel: VehicleModel? = null

    /**
     * This property has no backing field, so Gson neither reads nor writes it; for example,
     * assigning firstName = "X" sets fName, yet firstName still returns name?.firstName, or ""
     * when name is null.
     */
    var firstName: String
        get() = name?.firstName ?: ""
        set(firstName) {
            fName = firstName
        }


    var middleName: String
        get() = name?.middleName ?: ""
        set(middleName) {
            mName = middleName
        }


    var lastName: String
        get() = name?.lastName ?: ""
        set(lastName) {
            lName = lastName
        }


    /**
     * Same split as above: fullName comes from name, and assigning it updates only wName.
     */
    var fullName: String
        get() = name?.fullName ?: ""
        set(fullName) {
            wName = fullName
        }
}
