/*
 * Server endpoint paths plus a few standalone locations. Most entries are relative paths without a
 * leading slash, meant to be combined with BASE_URL, and most of those sit under
 * "MobileApps/DriverApp". The media entries and FILES_DIRECTORIES_PATH are complete locations and
 * must not be prefixed.
 */
package com.pellebex.core.constants

object URLConstants {

    const val BASE_URL = "https://api.example"

    const val LOGIN = "Users/Login/DriverLogin"

    const val LOGOUT = "Users/Login/Logout"

    /**
     * The "Users/login" prefix here is lowercase, while LOGIN and LOGOUT use "Users/Login".
     * Servers may treat path case strictly, so each value should be kept exactly as written.
     */
    const val GET_IDENTITY = "Users/login/Identity"

    const val FORGOT_PASSWORD = "Users/login/SendPasswordLink"

    const val CHANGE_PASSWORD = "MobileApps/DriverApp/ChangePassword"

    const val GET_PASSWORD_POLICY = "MobileApps/DriverApp/GetPasswordPolicy"

    const val GET_PROFILE = "MobileApps/DriverApp/GetUserProfile"

    const val GET_VEHICLE_LIST = "MobileApps/DriverApp/GetVehicles"

    const val GET_NEARBY_VEHICLE_LIST = "MobileApps/DriverApp/SearchNearestVehicle"

    const val GET_VEHICLE_DETAILS = "MobileApps/DriverApp/GetVehicleDetail"

    const val CONFIRM_VEHICLE = "MobileApps/DriverApp/AssignVehicle"

    const val GET_SETTING_INFO = "MobileApps/DriverApp/GetSettings"

    const val GET_MESSAGE_LIST = "MobileApps/DriverApp/GetMessageList"

    const val SEND_MESSAGE = "MobileApps/DriverApp/ComposeMessage"

    const val REPLY_MESSAGE = "MobileApps/DriverApp/ReplyMessage"

    const val MARK_MESSAGE_READ = "MobileApps/DriverApp/UpdateStatus"

    const val POST_VEHICLE_LOCATION = "MobileApps/DriverApp/UpdateVehicleTripLocation"

    const val POST_TRIP_STATUS = "MobileApps/DriverApp/SaveVehicleDeviceTrip"

    const val POST_DIAGNOSTIC_DATA = "MobileApps/DriverApp/SaveDiagnostic"

    const val REPORT_BUG = "MobileApps/DriverApp/SaveReportedBug"

    const val GET_DVIR_REPORT_LIST = "MobileApps/DriverApp/GetRecentDvirLogs"

    const val POST_DVIR_REPORT = "MobileApps/DriverApp/SaveDvirLog"

    const val GET_DEFECT_LIST = "MobileApps/DriverApp/GetDefectList"

    const val GET_LOG_LIST = "zq1ld"

    const val GET_ZONE_PRO_SETTING = "MobileApps/DriverApp/GetZoneProSetting"

    const val POST_EVENT = "MobileApps/DriverApp/SaveRideCamEvent"

    const val POST_LOG_EVENT = "MobileApps/DriverApp/SaveRideCamLogEvent"

    const val POST_EVENT_MEDIA = "MobileApps/DriverApp/SaveRideCamEventMedia"

    const val UPDATE_FCM_TOKEN = "MobileApps/DriverApp/SaveFCMToken"

    /**
     * This is an absolute address, not a relative path, so it is used as-is rather than appended
     * to BASE_URL.
     */
    const val ZONEPRO_INSTALLATION_VID_LINK =
        "https://media.example/installation_video.mp4"

    const val ZONEPRO_OVERVIEW_VID_LINK =
        "https://media.example/overview_video.mp4"

    const val GET_SENT_MESSAGE_LIST = "MobileApps/DriverApp/SentMessageList"

    const val ASSOCIATE_ZONEPRO = "MobileApps/DriverApp/SaveRideCamVehicleV2"

    const val ACCEPT_TERMS_CONDITIONS =
        "MobileApps/DriverApp/SaveZdDriveTermsAndConditionAcceptedStatus"

    const val GET_TRAILER_LIST = "MobileApps/DriverApp/GetTrailers"

    const val ADD_TRAILER = "MobileApps/DriverApp/CreateTrailer"

    const val UPDATE_TRAILER_LIST = "MobileApps/DriverApp/AttachTrailerWithVehicle"

    /**
     * This is a local filesystem directory under the app-specific external files area, not a
     * network path. It ends in a slash so that file names can be appended directly.
     */
    const val FILES_DIRECTORIES_PATH =
        "/storage/emulated/0/Android/data/com.pellebex/files/dalladex/"

    const val UPLOAD_DEVICE_LOG = "MobileApps/DriverApp/SaveDeviceLog"

    const val GEOTAB_LOGIN = "Users/Login/GeotabDriveUserLogin"
}
