package com.pellebex.app

import android.app.Activity
import android.app.Application
import android.app.ProgressDialog
import android.content.Intent
import android.location.Location
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.support.v4.content.ContextCompat
import com.pellebex.R
import com.pellebex.app.utils.ApplicationLifecycleHandler
import com.pellebex.app.utils.ZDDriverLoggerFile
import com.pellebex.core.constants.AppConstants
import com.pellebex.infra.alarms.ZDAlarmManager
import com.pellebex.infra.db.SQLiteDataHelper
import com.pellebex.infra.prefs.PrefsConfig
import com.pellebex.infra.services.EventCaptureService
import com.pellebex.infra.services.EventMediaSyncService
import com.pellebex.infra.services.EventSyncService
import com.pellebex.infra.services.GoogleLocationClientService
import com.pellebex.infra.services.TripSyncService
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class ZDDriverApplication : Application() {

    private var textToSpeech: TextToSpeech? = null
    private var loggerFile: ZDDriverLoggerFile? = null

    override fun onCreate() {
        super.onCreate()
        appContext = this
        sqLiteDataHelperInstance = SQLiteDataHelper.getInstance(this)
        registerActivityLifecycleCallbacks(ApplicationLifecycleHandler())
        generateLogFile()
        ZDAlarmManager.setLoggerFileGenerationAlarm(this)
    }

    /**
     * The shared spinner of the screens: not cancelable, so it stays until a request callback
     * dismisses it.
     */
    fun createSpinner(activity: Activity): ProgressDialog {
        val progressDialog = ProgressDialog(activity)
        progressDialog.setMessage(getString(R.string.please_wait_text))
        progressDialog.setCancelable(false)
        return progressDialog
    }

    /**
     * One engine for the whole app. The end of an utterance spoken with the id "TOKEN" tells a
     * running trip's EventCaptureService to play the beeps that follow the speech.
     */
    fun getTextToSpeech(): TextToSpeech {
        if (textToSpeech == null) {
            textToSpeech = TextToSpeech(this, TextToSpeech.OnInitListener { status ->
                if (status == TextToSpeech.SUCCESS) textToSpeech?.language = Locale.getDefault()
            })
            textToSpeech!!.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                override fun onStart(utteranceId: String?) {}

                override fun onDone(utteranceId: String?) {
                    if ("TOKEN" == utteranceId && PrefsConfig().getBooleanValue("isMonitoring")) {
                        val intent = Intent(this@ZDDriverApplication, EventCaptureService::class.java)
                        intent.putExtra("TTS_COMPLETE", true)
                        startEventCaptureService(intent)
                    }
                }

                override fun onError(utteranceId: String?) {
                    onDone(utteranceId)
                }
            })
        }
        return textToSpeech!!
    }

    fun speakTTS(text: String?) {
        if (text.isNullOrEmpty()) return
        getTextToSpeech().speak(text, TextToSpeech.QUEUE_ADD, null)
    }

    /**
     * GoogleLocationClientService goes foreground in onCreate, requests continuous fixes and feeds
     * the trip's vehicle_location rows and their sync; LocationCaptureService does neither.
     */
    fun startLocationService() {
        ContextCompat.startForegroundService(this, Intent(this, GoogleLocationClientService::class.java))
    }

    fun stopLocationService() {
        stopService(Intent(this, GoogleLocationClientService::class.java))
    }

    fun startEventCaptureService(intent: Intent) {
        intent.setClass(this, EventCaptureService::class.java)
        ContextCompat.startForegroundService(this, intent)
    }

    fun startEventSyncService() {
        ContextCompat.startForegroundService(this, Intent(this, EventSyncService::class.java))
    }

    fun startEventMediaSyncService() {
        ContextCompat.startForegroundService(this, Intent(this, EventMediaSyncService::class.java))
    }

    fun startTripSyncService() {
        ContextCompat.startForegroundService(this, Intent(this, TripSyncService::class.java))
    }

    /**
     * Stops the trip's capture and location services; the sync services end by themselves.
     */
    fun stopbackgroundServices() {
        stopService(Intent(this, EventCaptureService::class.java))
        stopLocationService()
    }

    /**
     * Sends the app to the background, leaving the trip running.
     */
    fun minimizeApp(activity: Activity) {
        activity.moveTaskToBack(true)
    }

    /**
     * Starts the day's logcat capture into APP_DIRECTORY/.ZDDrive/log-zd-yyyyMMdd.txt, the file
     * that UPLOAD_DEVICE_LOG sends.
     */
    fun generateLogFile() {
        val logDirectory = File(AppConstants.APP_DIRECTORY, AppConstants.PELLEBEX_LOG_DIRECTORY)
        logDirectory.mkdirs()
        val logFile = File(logDirectory, "log-zd-" + SimpleDateFormat("yyyyMMdd", Locale.US).format(Date()) + ".txt")
        loggerFile?.closeLogging()
        loggerFile = ZDDriverLoggerFile.getLoggerFileInstance(this, logFile.absolutePath)
        loggerFile!!.startProcess(this)
    }

    companion object {
        @JvmStatic
        lateinit var appContext: ZDDriverApplication

        var sqLiteDataHelperInstance: SQLiteDataHelper? = null

        var currentLocation: Location? = null
        var timezone: TimeZone? = null
        /**
         * Compared with each Vienna configuration's country, so it starts empty rather than null.
         */
        var countryCode: String? = ""
        var viennaUnit: Byte = 0
        var speedUnit: Short = 0
        /**
         * Metres per second and metres between the last two fixes.
         */
        var blipSpeed: Double = 0.0
        var blipDistance: Double = 0.0
        var isCriticalEvent: Boolean = false
        var eventSyncingInProgress: Boolean = false
        var eventMediaSyncingInProgress: Boolean = false
        var tripSyncingInProgress: Boolean = false
        var showAutoStartPopup: Boolean = false

        /**
         * The vehicle stays as it is while a trip is tracked or being set up.
         */
        fun shouldBlockVehicleSelection(): Boolean {
            return PrefsConfig().getBooleanValue("isMonitoring") || PrefsConfig().getBooleanValue("MONITORING_INITIATED")
        }

        /**
         * Asks the camera to process and hand over the media it still holds.
         */
        fun initiateMediaProcess() {
            val intent = Intent(appContext, EventCaptureService::class.java)
            intent.putExtra("MEDIA_PROCESS_INITIATION", true)
            appContext.startEventCaptureService(intent)
        }
    }
}
