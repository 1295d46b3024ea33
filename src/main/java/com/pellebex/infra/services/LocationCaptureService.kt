/*
 * Runs as an Android service that takes fused-location fixes, works out distance and speed between
 * each fix and the one before, and drives trip bookkeeping from the result. onCreate builds the
 * client, the request, the callback, a handler thread and a power receiver. On power-connect the
 * receiver starts continuous updates, and each fix then goes through onNewLocation to
 * getViennaConfiguration and setSpeed. setSpeed writes the shared ZDDriverApplication speed,
 * distance and location fields, stores track points and trip distance, and arms or cancels alarms
 * or launches login for auto start, based on PrefsConfig flags. Binding and unbinding switch
 * foreground mode, and onDestroy starts the service again while monitoring or trip automation is
 * on.
 */
package com.pellebex.infra.services

import android.app.ActivityManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.location.Location
import android.os.BatteryManager
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Looper
import android.util.Log
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.pellebex.R
import com.pellebex.app.BaseActivityEvents
import com.pellebex.app.ZDDriverApplication
import com.pellebex.app.utils.StringUtil
import com.pellebex.core.models.VehicleLocationModel
import com.pellebex.infra.alarms.ZDAlarmManager
import com.pellebex.infra.db.repositories.TripRepo
import com.pellebex.infra.db.repositories.VehicleLocationRepo
import com.pellebex.infra.prefs.PrefsConfig
import com.pellebex.infra.utils.Utils
import com.pellebex.infra.utils.ViennaConfiguration
import java.util.TimeZone

class LocationCaptureService : Service() {

    private val mBinder = LocalBinder()

    /**
     * Set by onConfigurationChanged and cleared on bind or rebind; while it is true, onUnbind does
     * not promote the service to foreground.
     */
    private var mChangingConfiguration: Boolean = false
    private var mNotificationManager: NotificationManager? = null
    /**
     * Makes EventCaptureService get CHANGE_VIENNA_CONFIG once per country; it is cleared when
     * monitoring is off or the reported country differs from the stored one.
     */
    private var isViennaConventionSet = false
    /**
     * Millisecond windows for isWithinTripAutomationTime; the larger one applies when the
     * WAS_KILLED pref is true.
     */
    private val FOREGROUND_AUTO_START_THRESHOLD = 31000
    private val BACKGROUND_AUTO_START_THRESHOLD = 601000
    /**
     * With 3, the first three qualifying fixes only raise the counter from 0 to 3, and the fourth
     * resets it and launches; with 2, the third fix launches.
     */
    private val FOREGROUND_AUTO_START_ITERATION = 3
    private val BACKGROUND_AUTO_START_ITERATION = 2

    private var mLocationRequest: LocationRequest? = null

    private var mFusedLocationClient: FusedLocationProviderClient? = null

    companion object {
        private val PACKAGE_NAME = "com.pellebex"

        private val TAG = LocationCaptureService::class.java.simpleName


        /**
         * The name of the channel for notifications.
         */
        private val CHANNEL_ID = "channel_01"

        internal val ACTION_BROADCAST = "$PACKAGE_NAME.broadcast"

        internal val EXTRA_LOCATION = "$PACKAGE_NAME.location"
        private val EXTRA_STARTED_FROM_NOTIFICATION = "$PACKAGE_NAME.started_from_notification"

        /**
         * The desired interval for location updates. Inexact. Updates may be more or less frequent.
         */
        private val UPDATE_INTERVAL_IN_MILLISECONDS: Long =  5000

        /**
         * The fastest rate for active location updates. Updates will never be more frequent
         * than this value.
         */
        private val FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = UPDATE_INTERVAL_IN_MILLISECONDS / 2

        /**
         * The identifier for the notification displayed for the foreground service.
         */
        private val NOTIFICATION_ID = 4444
    }

    /**
     * The callback and the request are built before the receiver is registered, because the
     * receiver's power-connect path passes both with !! to requestLocationUpdates.
     */
    override fun onCreate() {
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this)

        // Only the last location of each result batch is handled, and the !! means a null result
        // throws.
        mLocationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult?) {
                super.onLocationResult(locationResult)
                onNewLocation(locationResult!!.lastLocation)
            }
        }

        createLocationRequest()

        // requestLocationUpdates passes its caller's Looper.myLooper(), so location callbacks are
        // not delivered on this thread; the looper is quit in onDestroy.
        val handlerThread = HandlerThread(TAG)
        handlerThread.start()
        mServiceHandler = Handler(handlerThread.looper)
        mNotificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Notification channels exist only from API 26, so the channel is created only there.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            val name = getString(R.string.app_name)
            val mChannel = NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_DEFAULT)

            mNotificationManager!!.createNotificationChannel(mChannel)
        }

        plugInControlReceiver = PlugInControlReceiver()

        val powerFilter = IntentFilter()
        powerFilter.addAction(Intent.ACTION_POWER_CONNECTED)
        powerFilter.addAction(Intent.ACTION_POWER_DISCONNECTED)
        registerReceiver(plugInControlReceiver, powerFilter)

        Log.e("Power state in : ${object{}.javaClass.enclosingMethod?.name}", "" + isPowerConnected())

        // This only fetches the last known location into mLocation; continuous updates start only
        // from the power-connect broadcast.
        if (isPowerConnected()) getLocationUpdate()
    }

    private inner class PlugInControlReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // POWER_CONNECTED stored here is one of the auto-start conditions in setSpeed; on
            // disconnect, updates stop only when no trip is being monitored.
            if (intent.action != null && intent.action == Intent.ACTION_POWER_CONNECTED) {
                PrefsConfig().setBooleanValue("POWER_CONNECTED", true)
                requestLocationUpdates()
                getLocationUpdate()
            } else if (intent.action != null && intent.action == Intent.ACTION_POWER_DISCONNECTED) {
                if (!PrefsConfig().getBooleanValue("isMonitoring")) disconnectLocationClient()
                PrefsConfig().setBooleanValue("POWER_CONNECTED", false)
            }
        }
    }

    /**
     * START_NOT_STICKY means the system does not recreate the service after killing it, and the
     * restart in onDestroy runs only when onDestroy itself runs.
     */
    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        Log.e(TAG, "Service started")
        // Check if this is coming from a notification.
        val startedFromNotification = intent.getBooleanExtra(EXTRA_STARTED_FROM_NOTIFICATION, false)

        if (isPowerConnected()) getLocationUpdate()

        return Service.START_NOT_STICKY
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Marks the next unbind as coming from a configuration change, so the service stays in the
        // background.
        mChangingConfiguration = true
    }

    /**
     * A bound client brings the service out of foreground mode, and passing true removes its
     * notification.
     */
    override fun onBind(intent: Intent): IBinder {
        Log.e(TAG, "in onBind()")
        stopForeground(true)
        mChangingConfiguration = false
        return mBinder
    }

    override fun onRebind(intent: Intent) {
        Log.e(TAG, "in onRebind()")
        stopForeground(true)
        mChangingConfiguration = false
        super.onRebind(intent)
    }

    /**
     * When the last client leaves while updates are requested, the service goes foreground so
     * updates go on; returning true makes the next bind go through onRebind.
     */
    override fun onUnbind(intent: Intent): Boolean {
        Log.e(TAG, "Last client unbound from service")

        if (!mChangingConfiguration && Utils.requestingLocationUpdates(this)) {
            Log.e(TAG, "Starting foreground service")
            startForeground(NOTIFICATION_ID, BaseActivityEvents.runInForeground(this))
        }

        return true
    }

    /**
     * The handler is stopped, updates removed and the receiver unregistered before any restart, so
     * the new instance registers its own receiver and callback.
     */
    override fun onDestroy() {
        mServiceHandler!!.removeCallbacksAndMessages(null)
        mServiceHandler!!.looper.quit()
        disconnectLocationClient()
        unregisterReceiver(plugInControlReceiver)

        if (PrefsConfig().getBooleanValue("isMonitoring") || PrefsConfig().getBooleanValue("TRIP_AUTOMATION_ENABLED")) {
            startService(Intent(ZDDriverApplication.appContext, LocationCaptureService::class.java))
        }
    }

    /**
     * Used by the power-disconnect path and by onDestroy.
     */
    private fun disconnectLocationClient() {
        Log.e(TAG, "Location update removed")
        removeLocationUpdates()
    }

    /**
     * Lets clients in the same process reach this instance directly after binding.
     */
    inner class LocalBinder: Binder() {
        internal fun getService(): LocationCaptureService {
            return this@LocationCaptureService
        }
    }

    /**
     * Makes a request for location updates. If the location permission is missing, the
     * [SecurityException] is logged.
     */
    fun requestLocationUpdates() {
        Log.e(TAG, "Requesting location updates")
        // The requesting flag is set before the call and set back to false if permission is
        // missing.
        Utils.setRequestingLocationUpdates(this, true)
        // Starting the service here keeps it in the started state, so it outlives clients that
        // unbind.
        startService(Intent(applicationContext, LocationCaptureService::class.java))

        try {
            // From the power receiver this runs on the main thread, so fixes arrive on the main
            // looper.
            mFusedLocationClient!!.requestLocationUpdates(mLocationRequest, mLocationCallback!!,
                    Looper.myLooper())
        } catch (unlikely: SecurityException) {
            Utils.setRequestingLocationUpdates(this, false)
            Log.e(TAG, "Lost location permission. Could not request updates. $unlikely")
        }

    }

    /**
     * Removes location updates. If the location permission is missing, the
     * [SecurityException] is logged.
     */
    fun removeLocationUpdates() {
        // The flag is cleared only after removal succeeds; on SecurityException it stays true.
        Log.e(TAG, "Removing location updates")
        try {
            mFusedLocationClient!!.removeLocationUpdates(mLocationCallback!!)
            Utils.setRequestingLocationUpdates(this, false)
        } catch (unlikely: SecurityException) {
            Utils.setRequestingLocationUpdates(this, true)
            Log.e(TAG, "Lost location permission. Could not remove updates. $unlikely")
        }

    }

    /**
     * Swallows every exception from the lookup, including a null client.
     */
    private fun getLocationUpdate() {
        try {
            getLastLocation()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Gets the most recent location currently available, which may be null
     * in rare cases when a location is not available.
     */
    private fun getLastLocation() {
        // Asynchronous and only updates mLocation; it does not call onNewLocation, so no speed or
        // trip logic runs for this fix.
        try {
            mFusedLocationClient!!.lastLocation
                    .addOnCompleteListener { task ->
                        if (task.isSuccessful && task.result != null) {
                            mLocation = task.result
                        } else {
                            Log.w(TAG, "Failed to get location.")
                        }
                    }
        } catch (unlikely: SecurityException) {
            Log.e(TAG, "Lost location permission.$unlikely")
        }

    }

    private var mLocationCallback: LocationCallback? = null
    private var mServiceHandler: Handler? = null

    /**
     * The current location.
     */
    private var mLocation: Location? = null

    /**
     * setSpeed reads ZDDriverApplication.currentLocation as the previous fix, so it must run
     * before the assignment below. When there is no previous fix, setSpeed does nothing and that
     * assignment seeds the next comparison.
     */
    private fun onNewLocation(location: Location) {
        mLocation = location
        getViennaConfiguration(location)
        setSpeed(location)
        ZDDriverApplication.currentLocation = location
    }

    /**
     * Asks for a 5000 ms interval, at most one fix per 2500 ms, with high accuracy.
     */
    private fun createLocationRequest() {
        mLocationRequest = LocationRequest()
        mLocationRequest!!.interval = UPDATE_INTERVAL_IN_MILLISECONDS
        mLocationRequest!!.fastestInterval = FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS
        mLocationRequest!!.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
    }

    /**
     * Returns true only when a running-service entry with this class name is marked foreground.
     */
    fun serviceIsRunningInForeground(context: Context): Boolean {
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        for (service in manager.getRunningServices(Integer.MAX_VALUE)) {  //Loop through the running services
            if (javaClass.name == service.service.className) {
                if (service.foreground) {   //If the service is running as a foreground service, return true
                    return true
                }
            }
        }
        return false
    }

    /**
     * Runs only while monitoring. The async result list is read as timezone at index 0, country
     * code at 1, a Short at 2 and a Byte at 3.
     */
    private fun getViennaConfiguration(location: Location) {
        if (PrefsConfig().getBooleanValue("isMonitoring")) {
            ViennaConfiguration(ZDDriverApplication.appContext, location, object : ViennaConfiguration.GetViennaConfig {
                override fun viennaConfig(viennaConfig: List<Any>) {

                    if (viennaConfig.isNotEmpty()) {
                        // New Vienna Config for eg. timezone
                        val timezone = viennaConfig[0] as TimeZone
                        val countryCode = viennaConfig[1].toString()
                        val viennaUnit = viennaConfig[3] as Byte
                        val speedUnit = viennaConfig[2] as Short

                        Log.d("GPS timezone", timezone.toString())
                        Log.d("GPS countryCode", countryCode)
                        Log.d("GPS viennaUnit", viennaUnit.toString())
                        Log.d("GPS speedUnit", speedUnit.toString())

                        // Example: stored country A, then a result with B and the flag true: no
                        // intent is sent, and the check below clears the flag and stores B. The
                        // next result with B sends the intent and sets the flag again.
                        if (!isViennaConventionSet) {

                            // Set vienna convention again for a new trip
                            val eventsIntent = Intent(ZDDriverApplication.appContext, EventCaptureService::class.java)
                            eventsIntent.putExtra("CHANGE_VIENNA_CONFIG", true)
                            eventsIntent.putExtra("COUNTRY_CODE", countryCode)
                            ZDDriverApplication.appContext.startEventCaptureService(eventsIntent)

                            isViennaConventionSet = true
                        }

                        if (!ZDDriverApplication.countryCode!!.contentEquals(countryCode)) isViennaConventionSet = false

                        ZDDriverApplication.countryCode = countryCode
                        ZDDriverApplication.timezone = timezone
                        ZDDriverApplication.viennaUnit = viennaUnit
                        ZDDriverApplication.speedUnit = speedUnit

                    }
                }
            }).execute()
        } else {
            // Clearing it here makes the next monitoring session send the config again.
            isViennaConventionSet = false
        }
    }

    /**
     * Derives the speed from the distance to the previous fix and drives the idle,
     * auto trip end and auto trip start logic from it.
     */
    @Throws(Exception::class)
    private fun setSpeed(location: Location) {
        // Nothing happens for the first fix, and no speed is derived until a previous fix exists.
        if (ZDDriverApplication.currentLocation != null) {
            ZDDriverApplication.blipDistance = calculateDistance(ZDDriverApplication.currentLocation!!, location)
            // Speed is metres per second over the millisecond gap: 12 m over 2500 ms gives
            // 4.8 m/s. Two fixes with the same time give NaN or Infinity, which is set to 0 below.
            ZDDriverApplication.blipSpeed = (ZDDriverApplication.blipDistance / ((location!!.time - ZDDriverApplication.currentLocation!!.time).toDouble() / 1000))
            if (java.lang.Double.isNaN(ZDDriverApplication.blipSpeed) || java.lang.Double.isInfinite(ZDDriverApplication.blipSpeed)) {
                ZDDriverApplication.blipSpeed = 0.0
            }

            try {
                ZDDriverApplication.blipSpeed = java.lang.Double.parseDouble(ZDDriverApplication.blipSpeed.toString())
            } catch (e: Exception) {
                ZDDriverApplication.blipSpeed = 0.0
                e.printStackTrace()
            }

            Log.e("Vehicle Speed", "" + ZDDriverApplication.blipSpeed)

            // The new fix becomes the previous one here, before the reported-speed check below
            // reads it.
            ZDDriverApplication.currentLocation = location
            val token = PrefsConfig().getToken()

            // Insert to db if speed between 0 & 45
            if ((ZDDriverApplication.blipSpeed > 0 && ZDDriverApplication.blipSpeed < 45) && (PrefsConfig().getLongValue("VehicleDeviceTripId") > 0)) insertLocationIntoDB(location)

            // Check if any zone is associated to user or not
            if (token.isNotEmpty() && PrefsConfig().getLongValue("VehicleId") > 0 && PrefsConfig()
                            .getBooleanValue("ZoneProAssociated")) {
                if (PrefsConfig().getBooleanValue("isMonitoring")) {
                    // While monitoring, the fix's own reported speed replaces the derived one for
                    // the checks below, although the row stored above already holds the derived
                    // speed.
                    if (ZDDriverApplication.currentLocation!!.hasSpeed()) {
                        ZDDriverApplication.blipSpeed = ZDDriverApplication.currentLocation!!.speed.toDouble()
                    }
                    Log.e("Vehicle Speed For SDK", "" + ZDDriverApplication.blipSpeed)

                    Log.e("Power Connected", "" + PrefsConfig().getBooleanValue("POWER_CONNECTED"))
                    // IS_IDLE_ALARM_SET keeps later slow fixes from arming the alarm again; any
                    // pending idle alarm is cancelled before arming. A fix at or above the
                    // threshold cancels it and clears the flag.
                    if (ZDDriverApplication.blipSpeed < 2.41402 && !PrefsConfig().getBooleanValue("IS_IDLE_ALARM_SET") && PrefsConfig().getBooleanValue("TRIP_STARTED")) {
                        Log.e(TAG, "Alarm set for Idle event")
                        if (ZDAlarmManager.alarmManager != null && ZDAlarmManager.idleEventPendingIntent != null) ZDAlarmManager.alarmManager!!.cancel(ZDAlarmManager.idleEventPendingIntent)
                        ZDAlarmManager.setIdleEventAlarm(ZDDriverApplication.appContext)
                        PrefsConfig().setBooleanValue("IS_IDLE_ALARM_SET", true)
                    } else if (ZDDriverApplication.blipSpeed >= 2.41402 && ZDAlarmManager.alarmManager != null && ZDAlarmManager.idleEventPendingIntent != null) {
                        Log.e(TAG, "Alarm cancelled for Idle event")
                        ZDAlarmManager.alarmManager!!.cancel(ZDAlarmManager.idleEventPendingIntent)
                        PrefsConfig().setBooleanValue("IS_IDLE_ALARM_SET", false)
                    }

                    // Set AlarmManager For TripAuto End
                    if (ZDDriverApplication.blipSpeed < ((5 * PrefsConfig().getFloatValue("TRIP_AUTOMATION_END_SPEED").toDouble()) / 18000.0) && !PrefsConfig().getBooleanValue("STOP_TRIP_INITIATED") && !PrefsConfig().getBooleanValue("CONNECTION_INITIATED") && !PrefsConfig().getBooleanValue("IS_AUTO_TRIP_END_ALARM_SET") && PrefsConfig().getBooleanValue("TRIP_STARTED")) {
                        Log.e(TAG, "Alarm set for Auto end")
                        if (ZDAlarmManager.alarmManager != null && ZDAlarmManager.autoEndTripPendingIntent != null) ZDAlarmManager.alarmManager!!.cancel(ZDAlarmManager.autoEndTripPendingIntent)
                        ZDAlarmManager.setAutoEndTripAlarm(ZDDriverApplication.appContext)
                        PrefsConfig().setBooleanValue("IS_AUTO_TRIP_END_ALARM_SET", true)
                    } else if (ZDDriverApplication.blipSpeed >= ((5 * PrefsConfig().getFloatValue("TRIP_AUTOMATION_END_SPEED").toDouble()) / 18000.0) && ZDAlarmManager.alarmManager != null && ZDAlarmManager.autoEndTripPendingIntent != null) {
                        Log.e(TAG, "Alarm cancelled for Auto end")
                        ZDAlarmManager.alarmManager!!.cancel(ZDAlarmManager.autoEndTripPendingIntent)
                        PrefsConfig().setBooleanValue("IS_AUTO_TRIP_END_ALARM_SET", false)
                    }

                    // Fake speed for bench or local builds
                    if ("prod".contentEquals("bench") || "prod".contentEquals("local")) {
                        ZDDriverApplication.blipSpeed = 70.0
                    }
                } else if (PrefsConfig().getBooleanValue("TRIP_AUTOMATION_ENABLED")) {

                    // Set custom Speed For Trip Auto Start
                    if (ZDDriverApplication.blipSpeed > ((5 * PrefsConfig().getFloatValue("TRIP_AUTOMATION_START_SPEED").toDouble()) / 18000.0) && !PrefsConfig().getBooleanValue("isMonitoring") //(Trip not already started)
                            && !PrefsConfig().getBooleanValue("STOP_TRIP_INITIATED") //(Trip stop not initiated)
                            && !ZDDriverApplication.showAutoStartPopup //(User rejected auto start popup)
                            && !PrefsConfig().getBooleanValue("CONNECTION_INITIATED") //(Shutdown process is not initiated)
                            && PrefsConfig().getBooleanValue("POWER_CONNECTED")) { //(Power Connected)
                        // The window opens at the first qualifying fix; once it has run out, the
                        // counter is reset so the next qualifying fix starts over.
                        if (isWithinTripAutomationTime()) {
                            // The early return makes each counted fix skip the launch until the
                            // counter reaches the iteration limit.
                            if (PrefsConfig().getIntValue("TRIP_AUTOMATION_COUNTER") < getAutoStartIteration()) {
                                PrefsConfig().setIntValue("TRIP_AUTOMATION_COUNTER", PrefsConfig().getIntValue("TRIP_AUTOMATION_COUNTER") + 1)

                                return
                            } else if (PrefsConfig().getIntValue("TRIP_AUTOMATION_COUNTER") == getAutoStartIteration()) {
                                resetTripAutomationCounter()
                            }

                            // A new task flag is needed to start an activity from a service
                            // context; the extra marks the launch as automatic.
                            val intent = Intent(Intent.CATEGORY_LAUNCHER)
                            intent.setClassName(ZDDriverApplication.appContext.packageName, "com.pellebex.app.LoginActivity")
                            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                            intent.putExtra("TRIP_AUTOMATION_ENABLED", true)
                            startActivity(intent)
                        } else {
                            resetTripAutomationCounter()
                        }
                    } else {
                        resetTripAutomationCounter()
                    }
                }
            }
        }
    }

    /**
     * With no stored time, it stores now and returns true. Example: stored 10000, foreground
     * window 31000: now 40000 gives an elapsed 30000, so true; 41001 gives 31001, so false.
     */
    private fun isWithinTripAutomationTime(): Boolean {
        return if (PrefsConfig().getLongValue("TRIP_AUTOMATION_INSTANCE_TIME") <= 0) {
            val presentTime = System.currentTimeMillis()
            PrefsConfig().setLongValue("TRIP_AUTOMATION_INSTANCE_TIME", presentTime)
            true
        } else PrefsConfig().getLongValue("TRIP_AUTOMATION_INSTANCE_TIME") > 0 && (System.currentTimeMillis() - PrefsConfig().getLongValue("TRIP_AUTOMATION_INSTANCE_TIME")) < getAutoStartInterval()
    }

    private fun getAutoStartInterval(): Int {
        // WAS_KILLED picks the longer window and the smaller iteration count together.
        return if (PrefsConfig().getBooleanValue("WAS_KILLED")) BACKGROUND_AUTO_START_THRESHOLD
        else FOREGROUND_AUTO_START_THRESHOLD
    }

    private fun getAutoStartIteration(): Int {
        return if (PrefsConfig().getBooleanValue("WAS_KILLED")) BACKGROUND_AUTO_START_ITERATION
        else FOREGROUND_AUTO_START_ITERATION
    }

    /**
     * Clears both values, so the next qualifying fix opens a new window and counts from zero.
     */
    private fun resetTripAutomationCounter() {
        PrefsConfig().setIntValue("TRIP_AUTOMATION_COUNTER", 0)
        PrefsConfig().setLongValue("TRIP_AUTOMATION_INSTANCE_TIME", 0L)
    }

    @Throws(Exception::class)
    private fun insertLocationIntoDB(location: Location) {
        // A row is written only while monitoring, with a positive device id and a started trip.
        if (PrefsConfig().getBooleanValue("isMonitoring") && PrefsConfig().getLongValue("VehicleDeviceId") > 0 && PrefsConfig().getBooleanValue("TRIP_STARTED")) {

            val vehicleLocationRepo = VehicleLocationRepo(ZDDriverApplication.appContext)
            val vehicleLocationModel = VehicleLocationModel()
            val timestamp = System.currentTimeMillis()
            // The row id is the current wall-clock time in milliseconds, not the fix time.
            vehicleLocationModel.locationId = timestamp
            vehicleLocationModel.vehicleDeviceId = PrefsConfig().getLongValue("VehicleDeviceId")
            vehicleLocationModel.userId = PrefsConfig().getLongValue("UserId")
            vehicleLocationModel.tripId = PrefsConfig().getLongValue("VehicleDeviceTripId")
            vehicleLocationModel.latitude = location.latitude
            vehicleLocationModel.longitude = location.longitude
            vehicleLocationModel.altitude = location.altitude
            vehicleLocationModel.bearing = location.bearing.toDouble()
            vehicleLocationModel.accuracy = location.accuracy.toDouble()
            vehicleLocationModel.speed = ZDDriverApplication.blipSpeed
            vehicleLocationModel.distance = ZDDriverApplication.blipDistance
            vehicleLocationModel.date = StringUtil.getCurrentTimeInUTC()
            vehicleLocationModel.token = PrefsConfig().getToken()
            vehicleLocationModel.isGeotabUser = PrefsConfig().getBooleanValue("IS_GEOTAB_USER")

            if (ZDDriverApplication.countryCode != null) vehicleLocationModel.countryCode =
                    ZDDriverApplication.countryCode!!

            // When no config has set a timezone, the device default is stored in the shared field
            // and used from then on.
            if (ZDDriverApplication.timezone == null) ZDDriverApplication.timezone = TimeZone.getDefault()

            // rawOffset is in milliseconds: 19800000 becomes 330 minutes.
            vehicleLocationModel.offset = ZDDriverApplication.timezone!!.rawOffset / 60000
            vehicleLocationModel.timeZone = ZDDriverApplication.timezone!!.id
            // True when the zone has any daylight-saving amount, not only while it is in effect.
            vehicleLocationModel.isDayLightSaving = ZDDriverApplication.timezone!!.dstSavings != 0
            vehicleLocationModel.localToVehicleTime = StringUtil.getDate(timestamp)
            // A positive shared speedUnit selects 334, otherwise 335.
            vehicleLocationModel.speedUnit = if (ZDDriverApplication.speedUnit > 0) 334 else 335

            vehicleLocationRepo.insert(vehicleLocationModel)

            // Update trip table record row distance
            val tripModel = (TripRepo(ZDDriverApplication.appContext).getRecord(null, "trip_id=?", arrayOf(
                    PrefsConfig().getLongValue("VehicleDeviceTripId").toString()), null))

            // Adds this fix's distance to the running trip total; the trip row for
            // VehicleDeviceTripId must exist for the !! to pass.
            tripModel!!.distance = tripModel.distance + ZDDriverApplication.blipDistance
            TripRepo(ZDDriverApplication.appContext).update(tripModel, "trip_id=?", arrayOf(
                    PrefsConfig().getLongValue("VehicleDeviceTripId").toString()))
        }
    }

    /**
     * Haversine distance in metres. Example: 0.001 degree of latitude gives dLat about 1.745e-5
     * rad, c about 1.745e-5, and 6367.45 × 1.745e-5 × 1000 about 111.1 m.
     */
    private fun calculateDistance(source: Location, dest: Location): Double {

        val latSource = source.latitude
        val latDest = dest.latitude
        val lonSource = source.longitude
        val lonDest = dest.longitude

        val dLat = Math.toRadians(latDest - latSource)
        val dLon = Math.toRadians(lonDest - lonSource)

        val earthRadiusKM = 6367.45

        val a = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
                Math.cos(Math.toRadians(latSource)) * Math.cos(Math.toRadians(latDest)) *
                Math.sin(dLon / 2) * Math.sin(dLon / 2)

        val c = 2 * Math.asin(Math.sqrt(a))

        return earthRadiusKM * c * 1000  //Meter
    }

    private fun isPowerConnected(): Boolean {
        // Passing a null receiver returns the last sticky battery broadcast without registering
        // anything.
        val intent = registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        // A missing extra gives -1 and an unplugged device gives 0, and both count as not
        // connected.
        val plugged = intent!!.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1)
        return plugged == BatteryManager.BATTERY_PLUGGED_AC ||
                plugged == BatteryManager.BATTERY_PLUGGED_USB ||
                plugged == BatteryManager.BATTERY_PLUGGED_WIRELESS
    }

    /**
     * Set in onCreate and unregistered in onDestroy.
     */
    private var plugInControlReceiver: PlugInControlReceiver? = null
}
