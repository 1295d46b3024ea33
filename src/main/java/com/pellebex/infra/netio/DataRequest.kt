/*
 * Sends one REST call per instance and hands its result to a ResponseCallback. Construction does
 * all the work: the retrofit property is filled from a shared Retrofit, then init runs
 * executeRequest. That method picks an ApiService call by RequestType, wraps it in an APILoader,
 * registers this object as listener and forces the load. When the loader finishes, onLoadComplete
 * sends an ErrorResponseModel to onFailure with the best message it can find, and any other model
 * to onSuccess cast to T. The shared Retrofit is built lazily by InitRetrofit, and clearRetrofit
 * drops it so the next request rebuilds it from the current stored server URL.
 */
package com.pellebex.infra.netio

import android.content.Context
import android.content.Loader
import android.util.Log

import com.google.gson.GsonBuilder
import com.pellebex.BuildConfig
import com.pellebex.app.utils.NetAddressUtils
import com.pellebex.core.constants.AppConstants
import com.pellebex.core.interfaces.ApiService
import com.pellebex.core.interfaces.ResponseCallback
import com.pellebex.core.models.BaseModel
import com.pellebex.core.models.response.ErrorResponseModel
import com.pellebex.infra.prefs.PrefsConfig

import java.io.File
import java.lang.reflect.Type
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.HashMap
import java.util.Locale

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody

import retrofit2.Converter
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Request utility class
 * This will hold all the object request needed to invoke various type [RequestType]
 *
 * @param <T> it is base model that going to inherit
 */
class DataRequest<T : BaseModel>(
        private val context: Context,
        private val requestType: RequestType,
        private val requestParamArr: HashMap<String, Any>?,
        private val responseCallback: ResponseCallback<T>
) : Loader.OnLoadCompleteListener<BaseModel> {

    /**
     * Used only by the argument-key log line at the end of executeRequest.
     */
    private val TAG = javaClass.simpleName
    /**
     * Assigned inside the chosen branch of executeRequest just before initiateLoader reads it; in
     * the UPLOAD_DEVICE_LOG failure path it is never assigned, and nothing reads it afterwards.
     */
    private lateinit var apiLoader: APILoader<BaseModel>

    /**
     * Retrofit initialization
     */
    private val retrofit: Retrofit? = InitRetrofit.instance

    /**
     * Kotlin runs property initializers and init blocks in declaration order, so retrofit above is
     * already set when this runs; moving this block above that property would leave retrofit null
     * and make executeRequest throw. The request therefore starts inside the constructor, and a
     * caller never calls anything else to send it.
     */
    init {
        executeRequest()
    }

    /**
     * Shared across all DataRequest instances.
     */
    companion object {
        // clear retrofit instance
        fun clearRetrofit() {
            // Instances already built keep the Retrofit they read at construction; only the next
            // new DataRequest triggers a rebuild, reading SERVER_URL again at that point.
            InitRetrofit.retrofit = null
        }
    }

    /**
     * Builds the multipart part for the device log file of the day [logDay] days back,
     * or null when that log file does not exist
     */
    private fun logFile(logDay: Int): MultipartBody.Part? {
        // Locale.US keeps the digits ASCII on any device locale, so the name matches the log files
        // on disk.
        var fileFormatter = SimpleDateFormat("yyyyMMdd", Locale.US)
        var date = Date()
        // A logDay of zero or less means today; a logDay of 2 moves the calendar two days back,
        // and Calendar.add carries the change across month and year boundaries.
        if (logDay > 0) {
            val calendar = Calendar.getInstance()
            calendar.add(Calendar.DAY_OF_YEAR, -logDay)
            date = calendar.time
        }
        // The result is APP_DIRECTORY, the platform separator, then the fixed subfolder and a name
        // of the form log-zd-yyyyMMdd.txt.
        val logPath = "${AppConstants.APP_DIRECTORY}${File.separator}.ZDDrive/log-zd-${fileFormatter.format(date)}.txt"
        val logFile = File(logPath)
        if (logFile.exists()) {
            // The form field is always named file and carries the log file's own name; the body
            // streams from the file itself.
            return MultipartBody.Part.createFormData("file", logFile.name, RequestBody.create(MediaType.parse("multipart/form-data"), logFile))
        }
        // A null return makes the UPLOAD_DEVICE_LOG branch send the upload with no file part and
        // its empty flag set to true.
        return null
    }

    /**
     * onLoadComplete [Loader.OnLoadCompleteListener.onLoadComplete]  :
     * This method will return response for the previous called request
     *
     * @param [BaseModel] it will consist combined list of model objects which will unpack
     */

    override fun onLoadComplete(loader: Loader<BaseModel>, data: BaseModel) {
        // The message is chosen in a fixed order: responseMessage.messageText, then
        // responseData.message.messageText, then the model's own messageText. If responseMessage
        // exists but its text is null, the later sources are not tried and the callback gets an
        // empty string.
        if (data is ErrorResponseModel) {
            var message: String?
            if (data.responseMessage != null) {
                message = data.responseMessage?.messageText
            } else if ((data as ErrorResponseModel).responseData != null) {
                message = data.responseData?.message?.messageText
            } else {
                message = data.messageText
            }
            // The second argument is true on this path and also on the upload exception path in
            // executeRequest.
            responseCallback.onFailure(message ?: "", true)
        } else {
            // Every RequestType value is listed, so every non-error result reaches onSuccess. A
            // value added to the enum must be listed here too, or its successful result reaches no
            // callback. The cast to T is unchecked because of erasure, so a wrong model type fails
            // only where the callback uses it.
            when (requestType) {
                RequestType.LOGIN, RequestType.GEOTAB_LOGIN, RequestType.GET_IDENTITY, RequestType.GET_PASSWORD_POLICY, RequestType.GET_PROFILE,
                RequestType.GET_VEHICLE_LIST, RequestType.GET_DEFECT_LIST, RequestType.GET_VEHICLE_DETAILS,
                RequestType.GET_TRAILER_LIST, RequestType.ADD_TRAILER, RequestType.GET_DVIR_REPORT_LIST, RequestType.GET_LOG_LIST,
                RequestType.POST_DVIR_REPORT, RequestType.ASSOCIATE_ZONEPRO, RequestType.POST_EVENT, RequestType.POST_LOG_EVENT,
                RequestType.POST_TRIP_STATUS, RequestType.POST_EVENT_MEDIA, RequestType.GET_NEARBY_VEHICLE_LIST,
                RequestType.GET_MESSAGE_LIST, RequestType.GET_SENT_MESSAGE_LIST, RequestType.FORGOT_PASSWORD,
                RequestType.CHANGE_PASSWORD, RequestType.CONFIRM_VEHICLE, RequestType.UPDATE_TRAILER_LIST,
                RequestType.POST_VEHICLE_LOCATION, RequestType.LOGOUT, RequestType.UPLOAD_DEVICE_LOG,
                RequestType.SEND_MESSAGE, RequestType.REPORT_BUG, RequestType.REPLY_MESSAGE, RequestType.MARK_MESSAGE_READ,
                RequestType.ACCEPT_TERMS_CONDITIONS, RequestType.POST_DIAGNOSTIC_DATA, RequestType.GET_ZONE_PRO_SETTING,
                RequestType.GET_SETTING_INFO, RequestType.UPDATE_FCM_TOKEN ->
                    responseCallback.onSuccess(data as T)
            }
        }
    }

    /**
     * Execute the request for which type of request value [RequestType] is passed
     */
    private fun executeRequest() {
        // A fresh ApiService proxy is created for each request from the shared Retrofit.
        val apiService = retrofit!!.create(ApiService::class.java)
        // Every branch follows the same order: build the call, wrap it in an APILoader, register
        // this object with the same listener id, then force the load. Branches that use
        // requestParamArr!! need a non-null map, while the ones with no arguments accept null. A
        // wrong value type or a missing required key throws out of the constructor, and only the
        // UPLOAD_DEVICE_LOG branch catches it.
        when (requestType) {
            RequestType.LOGIN -> {
                val callRequest = apiService.login(requestParamArr!!)
                apiLoader = APILoader(context, callRequest)
                apiLoader.registerListener(1007, this)
                initiateLoader()
            }

            RequestType.GEOTAB_LOGIN -> {
                val callRequest = apiService.geotabLogin(requestParamArr!!)
                apiLoader = APILoader(context, callRequest)
                apiLoader.registerListener(1007, this)
                initiateLoader()
            }

            RequestType.GET_IDENTITY -> {
                // The token comes from PrefsConfig when the call is made, not from the argument
                // map.
                val callRequest = apiService.getIdentity(PrefsConfig().getToken())
                apiLoader = APILoader(context, callRequest)
                apiLoader.registerListener(1007, this)
                initiateLoader()
            }

            RequestType.FORGOT_PASSWORD -> {
                val callRequest = apiService.forgotPassword(requestParamArr!!)
                apiLoader = APILoader(context, callRequest)
                apiLoader.registerListener(1007, this)
                initiateLoader()
            }

            RequestType.CHANGE_PASSWORD -> {
                val callRequest = apiService.changePassword(requestParamArr!!)
                apiLoader = APILoader(context, callRequest)
                apiLoader.registerListener(1007, this)
                initiateLoader()
            }

            RequestType.GET_PASSWORD_POLICY -> {
                val callRequest = apiService.getPasswordPolicy()
                apiLoader = APILoader(context, callRequest)
                apiLoader.registerListener(1007, this)
                initiateLoader()
            }

            RequestType.GET_PROFILE -> {
                val callRequest = apiService.getProfile()
                apiLoader = APILoader(context, callRequest)
                apiLoader.registerListener(1007, this)
                initiateLoader()
            }

            RequestType.GET_VEHICLE_LIST -> {
                val callRequest = apiService.getVehicleList()
                apiLoader = APILoader(context, callRequest)
                apiLoader.registerListener(1007, this)
                initiateLoader()
            }

            RequestType.GET_VEHICLE_DETAILS -> {
                val callRequest = apiService.getVehicleDetail(requestParamArr!!)
                apiLoader = APILoader(context, callRequest)
                apiLoader.registerListener(1007, this)
                initiateLoader()
            }

            RequestType.GET_DEFECT_LIST -> {
                val callRequest = apiService.getDefectList()
                apiLoader = APILoader(context, callRequest)
                apiLoader.registerListener(1007, this)
                initiateLoader()
            }

            RequestType.CONFIRM_VEHICLE -> {
                // VehicleId must be a boxed Long; an Int such as 5 throws ClassCastException here.
                val callRequest = apiService.confirmVehicle(requestParamArr!!["VehicleId"] as Long)
                apiLoader = APILoader(context, callRequest)
                apiLoader.registerListener(1007, this)
                initiateLoader()
            }

            RequestType.GET_TRAILER_LIST -> {
                val callRequest = apiService.getTrailerList()
                apiLoader = APILoader(context, callRequest)
                apiLoader.registerListener(1007, this)
                initiateLoader()
            }

            RequestType.UPDATE_TRAILER_LIST -> {
                val callRequest = apiService.updateTrailerList(requestParamArr!!)
                apiLoader = APILoader(context, callRequest)
                apiLoader.registerListener(1007, this)
                initiateLoader()
            }

            RequestType.ADD_TRAILER -> {
                val callRequest = apiService.addTrailer(requestParamArr!!)
                apiLoader = APILoader(context, callRequest)
                apiLoader.registerListener(1007, this)
                initiateLoader()
            }

            RequestType.GET_DVIR_REPORT_LIST -> {
                val callRequest = apiService.getDvirLogList()
                apiLoader = APILoader(context, callRequest)
                apiLoader.registerListener(1007, this)
                initiateLoader()
            }

            RequestType.POST_DVIR_REPORT -> {
                // The value goes to the service untyped; a missing dvirReportId key throws
                // NullPointerException on the second !!.
                val callRequest = apiService.postDVIRLog(requestParamArr!!["dvirReportId"]!!)
                apiLoader = APILoader(context, callRequest)
                apiLoader.registerListener(1007, this)
                initiateLoader()
            }

            RequestType.ASSOCIATE_ZONEPRO -> {
                val callRequest = apiService.associateZonePro(requestParamArr!!)
                apiLoader = APILoader(context, callRequest)
                apiLoader.registerListener(1007, this)
                initiateLoader()
            }

            RequestType.POST_EVENT -> {
                val callRequest = apiService.postEvent(requestParamArr!!)
                apiLoader = APILoader(context, callRequest)
                apiLoader.registerListener(1007, this)
                initiateLoader()
            }

            RequestType.POST_LOG_EVENT -> {
                val callRequest = apiService.postLogEvent(requestParamArr!!)
                apiLoader = APILoader(context, callRequest)
                apiLoader.registerListener(1007, this)
                initiateLoader()
            }

            RequestType.POST_VEHICLE_LOCATION -> {
                val callRequest = apiService.postVehicleLocation(requestParamArr!!)
                apiLoader = APILoader(context, callRequest)
                apiLoader.registerListener(1007, this)
                initiateLoader()
            }

            RequestType.POST_TRIP_STATUS -> {
                val callRequest = apiService.postTripStatus(requestParamArr!!)
                apiLoader = APILoader(context, callRequest)
                apiLoader.registerListener(1007, this)
                initiateLoader()
            }

            RequestType.POST_EVENT_MEDIA -> {
                // The caller must already have built eventId as a RequestBody and eventMedia as an
                // Array of MultipartBody.Part; a List in that slot does not pass the cast.
                val callRequest = apiService.postEventMedia(requestParamArr!!["eventId"] as RequestBody, requestParamArr!!["eventMedia"] as Array<MultipartBody.Part>)
                apiLoader = APILoader(context, callRequest)
                apiLoader.registerListener(1007, this)
                initiateLoader()
            }

            RequestType.LOGOUT -> {
                // The stored token is sent with the isDataSynced flag, which must be a Boolean in
                // the map.
                val callRequest = apiService.logOutUser(PrefsConfig().getToken(), requestParamArr!!["isDataSynced"] as Boolean)
                apiLoader = APILoader(context, callRequest)
                apiLoader.registerListener(1007, this)
                initiateLoader()
            }

            RequestType.GET_NEARBY_VEHICLE_LIST -> {
                val callRequest = apiService.getNearbyVehicleList(requestParamArr!!)
                apiLoader = APILoader(context, callRequest)
                apiLoader.registerListener(1007, this)
                initiateLoader()
            }

            RequestType.GET_LOG_LIST -> {
                val callRequest = apiService.getLogList()
                apiLoader = APILoader(context, callRequest)
                apiLoader.registerListener(1007, this)
                initiateLoader()
            }

            RequestType.UPLOAD_DEVICE_LOG -> {
                try {
                    // LOG_DAY must be a boxed Int and LogId a boxed Long. A missing key or a wrong
                    // type is caught below, so apiLoader stays unset, no loader starts and
                    // the failure is reported through responseCallback.
                    val logFile = logFile(requestParamArr!!["LOG_DAY"] as Int)
                    // The wlan0 MAC address goes as a plain-text part along with the log id.
                    val requestBody = RequestBody.create(MediaType.parse("text/plain"), NetAddressUtils.getMACAddress("wlan0"))
                    val logId = RequestBody.create(MediaType.parse("text/plain"), (requestParamArr!!["LogId"] as Long).toString())

                    // The empty flag tells the server whether a file part follows: "false" with
                    // the part, "true" with null when no log exists for that day.
                    if (logFile != null) {
                        val isEmpty = RequestBody.create(MediaType.parse("text/plain"), false.toString())
                        val callRequest = apiService.uploadLogFile(requestBody, logId, isEmpty, logFile)
                        apiLoader = APILoader(context, callRequest)
                    } else {
                        val isEmpty = RequestBody.create(MediaType.parse("text/plain"), true.toString())
                        val callRequest = apiService.uploadLogFile(requestBody, logId, isEmpty, null)
                        apiLoader = APILoader(context, callRequest)
                    }
                    apiLoader.registerListener(1007, this)
                    initiateLoader()
                } catch (e: Exception) {
                    e.printStackTrace()
                    // Because this runs inside the constructor, the callback fires before the
                    // caller even gets the DataRequest back.
                    responseCallback.onFailure(e.message ?: e.toString(), true)
                }
            }

            RequestType.GET_MESSAGE_LIST -> {
                // VehicleId must be a boxed Long, as in CONFIRM_VEHICLE.
                val callRequest = apiService.getMessageList(requestParamArr!!["VehicleId"] as Long)
                apiLoader = APILoader(context, callRequest)
                apiLoader.registerListener(1007, this)
                initiateLoader()
            }

            RequestType.GET_SENT_MESSAGE_LIST -> {
                val callRequest = apiService.getSentMessageList(requestParamArr!!["VehicleId"] as Long)
                apiLoader = APILoader(context, callRequest)
                apiLoader.registerListener(1007, this)
                initiateLoader()
            }

            RequestType.SEND_MESSAGE -> {
                val callRequest = apiService.sendMessage(requestParamArr!!)
                apiLoader = APILoader(context, callRequest)
                apiLoader.registerListener(1007, this)
                initiateLoader()
            }

            RequestType.REPLY_MESSAGE -> {
                val callRequest = apiService.replyMessage(requestParamArr!!)
                apiLoader = APILoader(context, callRequest)
                apiLoader.registerListener(1007, this)
                initiateLoader()
            }

            RequestType.MARK_MESSAGE_READ -> {
                // The message Id must be a boxed Long.
                val callRequest = apiService.markMessageAsRead(requestParamArr!!["Id"] as Long)
                apiLoader = APILoader(context, callRequest)
                apiLoader.registerListener(1007, this)
                initiateLoader()
            }

            RequestType.GET_ZONE_PRO_SETTING -> {
                val callRequest = apiService.getZoneProSettings()
                apiLoader = APILoader(context, callRequest)
                apiLoader.registerListener(1007, this)
                initiateLoader()
            }

            RequestType.ACCEPT_TERMS_CONDITIONS -> {
                val callRequest = apiService.saveTermsAndConditionAcceptedStatus()
                apiLoader = APILoader(context, callRequest)
                apiLoader.registerListener(1007, this)
                initiateLoader()
            }

            RequestType.POST_DIAGNOSTIC_DATA -> {
                // VehicleId and eventMedia may be missing or null because of the nullable casts.
                // The other four keys must hold RequestBody values, and a missing one throws when
                // cast to the non-null type.
                val callRequest = apiService.postDiagnosticFiles(
                        requestParamArr!!["TimeZone"] as RequestBody,
                        requestParamArr!!["VehicleLocalTime"] as RequestBody,
                        requestParamArr!!["StatusCodeId"] as RequestBody,
                        requestParamArr!!["SerialNumber"] as RequestBody,
                        requestParamArr!!["VehicleId"] as RequestBody?,
                        (requestParamArr!!["eventMedia"] as Array<MultipartBody.Part>?))
                apiLoader = APILoader(context, callRequest)
                apiLoader.registerListener(1007, this)
                initiateLoader()
            }

            RequestType.REPORT_BUG -> {
                val callRequest = apiService.reportBug(requestParamArr!!)
                apiLoader = APILoader(context, callRequest)
                apiLoader.registerListener(1007, this)
                initiateLoader()
            }

            RequestType.GET_SETTING_INFO -> {
                val callRequest = apiService.getSettingInfo()
                apiLoader = APILoader(context, callRequest)
                apiLoader.registerListener(1007, this)
                initiateLoader()
            }

            RequestType.UPDATE_FCM_TOKEN -> {
                val callRequest = apiService.updateFCMToken(requestParamArr!!)
                apiLoader = APILoader(context, callRequest)
                apiLoader.registerListener(1007, this)
                initiateLoader()
            }
        }
        // This runs after the branch has already started the load, so it logs sent requests, and
        // does not for a null map.
        if (requestParamArr != null) {
            // Only the keys are logged; values may hold credentials
            Log.i(TAG, "Request args : " + requestParamArr.keys.toString())
        }
    }

    /**
     * forceLoad starts loading even though the loader was never started through a LoaderManager;
     * the result comes back through the listener registered just before.
     */
    private fun initiateLoader() {
        apiLoader.forceLoad()
    }

    /**
     * Request types
     * This enum will hold all the type of request needed in our app
     */
    enum class RequestType {
        /**
         * Each value has one branch in executeRequest and one entry in the onLoadComplete list; a
         * new value needs both.
         */
        LOGIN, GET_LOG_LIST, GET_IDENTITY, FORGOT_PASSWORD, GET_PASSWORD_POLICY, CHANGE_PASSWORD, GET_PROFILE, GET_VEHICLE_LIST, GET_VEHICLE_DETAILS,
        CONFIRM_VEHICLE, GET_TRAILER_LIST, UPDATE_TRAILER_LIST, ADD_TRAILER, GET_DVIR_REPORT_LIST, GET_DEFECT_LIST, UPLOAD_DEVICE_LOG,
        POST_DVIR_REPORT, ASSOCIATE_ZONEPRO, POST_EVENT, POST_EVENT_MEDIA, LOGOUT, GET_NEARBY_VEHICLE_LIST, GET_MESSAGE_LIST, POST_TRIP_STATUS,
        GEOTAB_LOGIN, SEND_MESSAGE, REPLY_MESSAGE, GET_SENT_MESSAGE_LIST, MARK_MESSAGE_READ, POST_VEHICLE_LOCATION, POST_LOG_EVENT,
        GET_ZONE_PRO_SETTING, REPORT_BUG, POST_DIAGNOSTIC_DATA, ACCEPT_TERMS_CONDITIONS, GET_SETTING_INFO, UPDATE_FCM_TOKEN
    }

    /**
     * Returns null for empty response bodies instead of handing them to the next converter
     */
    internal class NullOnEmptyConverterFactory : Converter.Factory() {

        /**
         * This factory is added before the Gson factory, so Retrofit asks it first;
         * nextResponseBodyConverter skips past this factory and returns the Gson converter to
         * delegate to.
         */
        override fun responseBodyConverter(type: Type, annotations: Array<Annotation>, retrofit: Retrofit): Converter<ResponseBody, *> {

            val delegate = retrofit.nextResponseBodyConverter<Any>(this, type, annotations)

            // Only a declared length of zero yields null; an unknown length, which OkHttp reports
            // as -1 for chunked bodies, still goes to the delegate.
            return Converter<ResponseBody, Any?> { body -> if (body.contentLength() == 0L) null else delegate!!.convert(body) }
        }
    }

    /**
     * Retrofit initialization
     * This private class will initialize the retrofit object if it is null
     */
    private class InitRetrofit private constructor() {
        companion object {

            internal var retrofit: Retrofit? = null

            /**
             * The getter creates an InitRetrofit only for its init block, which sets retrofit; the
             * second null check inside the lock stops two threads from both building it.
             */
            internal val instance: Retrofit?
                get() {
                    if (retrofit == null) synchronized(Retrofit::class.java) {
                        if (retrofit == null) {
                            // The object itself is discarded; only the assignment made in its init
                            // block matters.
                            InitRetrofit()
                        }
                    }
                    return retrofit
                }
        }
        init {
            // Dates are parsed and written with a numeric zone offset in the Z position, such as
            // +0000.
            val gson = GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").create()
            val serverUrl = PrefsConfig().getString(AppConstants.SERVER_URL)
            // A non-empty stored server URL takes precedence over BuildConfig.BASE_URL. Retrofit
            // rejects a base URL whose path does not end in a slash, so a bad stored value makes
            // this build throw. The empty-body factory must stay ahead of the Gson factory for its
            // null handling to apply.
            retrofit = Retrofit.Builder().baseUrl(if (serverUrl.isNullOrEmpty()) BuildConfig.BASE_URL else serverUrl)
                    .client(SelfSigningClientBuilder.createClient())
                    .addConverterFactory(NullOnEmptyConverterFactory())
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .build()
        }
    }
}
