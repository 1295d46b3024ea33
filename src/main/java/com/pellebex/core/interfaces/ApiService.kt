/*
 * Declares the driver app's HTTP endpoints as a Retrofit interface, so Retrofit builds the
 * implementation at runtime. Each method returns an unexecuted Call that the caller must execute
 * or enqueue, and the response is parsed into the named model. Most POST methods send a HashMap
 * that the configured converter turns into the request body. GET methods pass their values as
 * query parameters, and the three multipart methods upload files beside text fields wrapped as
 * RequestBody. Paths are relative, so they resolve against the base URL given to the Retrofit
 * instance.
 */
package com.pellebex.core.interfaces

import com.pellebex.core.models.BaseModel
import com.pellebex.core.models.response.CreateTrailerResponseModel
import com.pellebex.core.models.response.DVIRListResponseModel
import com.pellebex.core.models.response.DVIRLogPostResponseModel
import com.pellebex.core.models.response.DefectListResponseModel
import com.pellebex.core.models.response.GeotabLoginResponseModel
import com.pellebex.core.models.response.GetSettingInfoResponseModel
import com.pellebex.core.models.response.IdentityResponseModel
import com.pellebex.core.models.response.LogResponseModel
import com.pellebex.core.models.response.LoginResponseModel
import com.pellebex.core.models.response.MessageResponseModel
import com.pellebex.core.models.response.PasswordPolicyResponseModel
import com.pellebex.core.models.response.PostEventMediaResponseModel
import com.pellebex.core.models.response.PostEventResponseModel
import com.pellebex.core.models.response.PostTripStatusResponseModel
import com.pellebex.core.models.response.ProfileResponseModel
import com.pellebex.core.models.response.TrailerListResponseModel
import com.pellebex.core.models.response.VehicleDetailResponseModel
import com.pellebex.core.models.response.VehicleListResponseModel
import com.pellebex.core.models.response.ZoneProResponseModel
import com.pellebex.core.models.response.ZoneProSettingResponseModel

import java.util.HashMap

import okhttp3.MultipartBody
import okhttp3.RequestBody

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query
import retrofit2.http.QueryMap

interface ApiService {

    /**
     * The caller chooses the map's keys and values, so they must match what the server expects for
     * a driver login.
     */
    @POST("Users/Login/DriverLogin")
    fun login(@Body requestParamArr: HashMap<String, Any>): Call<LoginResponseModel>

    /**
     * A GET that assigns a vehicle, with the id sent as the VehicleId query parameter, e.g.
     * ?VehicleId=42.
     */
    @GET("MobileApps/DriverApp/AssignVehicle")
    fun confirmVehicle(@Query("VehicleId") vehicleId: Long): Call<BaseModel>

    /**
     * Same body style as login, but a different login endpoint and a different response model.
     */
    @POST("Users/Login/GeotabDriveUserLogin")
    fun geotabLogin(@Body requestParamArr: HashMap<String, Any>): Call<GeotabLoginResponseModel>

    /**
     * The session token goes in the URL as the sessionId query parameter, not in a header.
     */
    @GET("Users/login/Identity")
    fun getIdentity(@Query("sessionId") token: String): Call<IdentityResponseModel>

    /**
     * Both values go in the query string, and the Boolean is written as true or false.
     */
    @GET("Users/Login/Logout")
    fun logOutUser(@Query("sessionId") token: String, @Query("isDataSynced") isDataSynced: Boolean): Call<BaseModel>

    @GET("MobileApps/DriverApp/GetTrailers")
    fun getTrailerList(): Call<TrailerListResponseModel>

    /**
     * The trailer fields travel as a map body, and the response model carries the created trailer.
     */
    @POST("MobileApps/DriverApp/CreateTrailer")
    fun addTrailer(@Body requestParamArr: HashMap<String, Any>): Call<CreateTrailerResponseModel>


    //    Get Recent or all dvir log list
    @GET("MobileApps/DriverApp/GetRecentDvirLogs")
    fun getDvirLogList(): Call<DVIRListResponseModel>


    //    Get List of defects
    @GET("MobileApps/DriverApp/GetDefectList")
    fun getDefectList(): Call<DefectListResponseModel>

    //    Post DVIR log
    @POST("MobileApps/DriverApp/SaveDvirLog")
    fun postDVIRLog(@Body requestParamArr: Any): Call<DVIRLogPostResponseModel>


    //    Post message reply to the api
    @POST("MobileApps/DriverApp/ReplyMessage")
    fun replyMessage(@Body requestParamArr: HashMap<String, Any>): Call<BaseModel>

    //    Report bug to the api
    @POST("MobileApps/DriverApp/SaveReportedBug")
    fun reportBug(@Body requestParamArr: HashMap<String, Any>): Call<BaseModel>


    @Multipart
    @POST("MobileApps/DriverApp/SaveDeviceLog")
    fun uploadLogFile(
        @Part("DeviceKey") deviceKey: RequestBody,
        @Part("LogId") logId: RequestBody,
        @Part("IsLogDeleted") isLogDeleted: RequestBody,
        @Part multiCaptureData: MultipartBody.Part?
    ): Call<BaseModel>

    @GET("zq1ld")
    fun getLogList(): Call<LogResponseModel>

    /**
     * Takes no parameters, so the server must know the user from state the client attaches outside
     * this interface.
     */
    @GET("MobileApps/DriverApp/GetUserProfile")
    fun getProfile(): Call<ProfileResponseModel>

    @POST("MobileApps/DriverApp/ChangePassword")
    fun changePassword(@Body requestParamArr: HashMap<String, Any>): Call<BaseModel>

    @POST("Users/login/SendPasswordLink")
    fun forgotPassword(@Body requestParamArr: HashMap<String, Any>): Call<BaseModel>

    @POST("MobileApps/DriverApp/SaveFCMToken")
    fun updateFCMToken(@Body requestParamArr: HashMap<String, Any>): Call<BaseModel>

    @GET("MobileApps/DriverApp/GetPasswordPolicy")
    fun getPasswordPolicy(): Call<PasswordPolicyResponseModel>

    @GET("MobileApps/DriverApp/GetSettings")
    fun getSettingInfo(): Call<GetSettingInfoResponseModel>

    @GET("MobileApps/DriverApp/GetZoneProSetting")
    fun getZoneProSettings(): Call<ZoneProSettingResponseModel>

    @POST("MobileApps/DriverApp/SaveRideCamVehicleV2")
    fun associateZonePro(@Body requestParamArr: HashMap<String, Any>): Call<ZoneProResponseModel>


    /**
     * VehicleId and the image array are nullable, and Retrofit leaves out a null part. Each array
     * element is sent as its own part, so an empty array adds none.
     */
    @Multipart
    @POST("MobileApps/DriverApp/SaveDiagnostic")
    fun postDiagnosticFiles(
        @Part("TimeZone") timeZone: RequestBody,
        @Part("VehicleLocalTime") localToVehicleTime: RequestBody,
        @Part("StatusCodeId") statusCodeId: RequestBody,
        @Part("SerialNumber") serialNumber: RequestBody,
        @Part("VehicleId") vehicleId: RequestBody?,
        @Part diagnosticImages: Array<MultipartBody.Part>?
    ): Call<BaseModel>


    /**
     * Posts the trip status map and returns PostTripStatusResponseModel rather than the plain
     * BaseModel.
     */
    @POST("MobileApps/DriverApp/SaveVehicleDeviceTrip")
    fun postTripStatus(@Body requestParamArr: HashMap<String, Any>): Call<PostTripStatusResponseModel>


    /**
     * Sends a location update for a vehicle trip, with its fields supplied in the map body.
     */
    @POST("MobileApps/DriverApp/UpdateVehicleTripLocation")
    fun postVehicleLocation(@Body requestParamArr: HashMap<String, Any>): Call<BaseModel>


    //    Post event to the api
    @POST("MobileApps/DriverApp/SaveRideCamEvent")
    fun postEvent(@Body requestParamArr: HashMap<String, Any>): Call<PostEventResponseModel>

    /**
     * Same body and response type as postEvent, but a different endpoint.
     */
    @POST("MobileApps/DriverApp/SaveRideCamLogEvent")
    fun postLogEvent(@Body requestParamArr: HashMap<String, Any>): Call<PostEventResponseModel>

    //    Post event capture images to the api
    @Multipart
    @POST("MobileApps/DriverApp/SaveRideCamEventMedia")
    fun postEventMedia(@Part("eventId") eventId: RequestBody, @Part multiCaptureData: Array<MultipartBody.Part>): Call<PostEventMediaResponseModel>


    //    Get message list
    @GET("MobileApps/DriverApp/GetMessageList")
    fun getMessageList(@Query("VehicleId") vehicleId: Long): Call<MessageResponseModel>

    //    Get sent message list
    @GET("MobileApps/DriverApp/SentMessageList")
    fun getSentMessageList(@Query("VehicleId") vehicleId: Long): Call<MessageResponseModel>

    /**
     * A GET that changes the message's read state, with the message id sent as the Id query
     * parameter.
     */
    @GET("MobileApps/DriverApp/UpdateStatus")
    fun markMessageAsRead(@Query("Id") messageId: Long): Call<BaseModel>

    @GET("MobileApps/DriverApp/GetVehicles")
    fun getVehicleList(): Call<VehicleListResponseModel>

    /**
     * Each map entry becomes its own query parameter, using the value's toString, e.g. a Long 7
     * under VehicleId becomes VehicleId=7.
     */
    @GET("MobileApps/DriverApp/GetVehicleDetail")
    fun getVehicleDetail(@QueryMap requestParamArr: HashMap<String, Any>): Call<VehicleDetailResponseModel>

    /**
     * Its query map is expanded the same way as in getVehicleDetail, and it reuses the vehicle
     * list response model.
     */
    @GET("MobileApps/DriverApp/SearchNearestVehicle")
    fun getNearbyVehicleList(@QueryMap requestParamArr: HashMap<String, Any>) : Call<VehicleListResponseModel>

    @POST("MobileApps/DriverApp/ComposeMessage")
    fun sendMessage(@Body requestParamArr: HashMap<String, Any>): Call<BaseModel>

    /**
     * Posts the trailer and vehicle link as a map body, and its result is only a BaseModel.
     */
    @POST("MobileApps/DriverApp/AttachTrailerWithVehicle")
    fun updateTrailerList(@Body requestParamArr: HashMap<String, Any>): Call<BaseModel>

    /**
     * A GET with no parameters that records acceptance of the terms.
     */
    @GET("MobileApps/DriverApp/SaveZdDriveTermsAndConditionAcceptedStatus")
    fun saveTermsAndConditionAcceptedStatus(): Call<BaseModel>
}
