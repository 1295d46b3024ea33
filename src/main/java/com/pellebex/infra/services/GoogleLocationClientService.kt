/*
 * Turns fused location fixes into shared driving state for the app. It requests high-accuracy
 * fixes every five seconds while the device is on external power, or keeps them running after
 * unplugging while monitoring. Each fix goes from locationCallback through onLocationChanged, into
 * a Bundle, to onReceiveResult. That method first updates the country and timezone data, then
 * derives speed and distance from the previous fix in ZDDriverApplication.currentLocation. From
 * these it stores trip points and arms or cancels idle, auto-end and auto-start actions. Counters,
 * flags and timestamps live in PrefsConfig, so they survive restarts; onDestroy starts a new
 * instance while monitoring or trip automation is on.
 */
package com.pellebex.infra.services

import android.Manifest
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.Location
import android.os.BatteryManager
import android.os.Binder
import android.os.Bundle
import android.os.IBinder
import android.os.Looper
import android.os.Parcelable
import android.support.v4.app.ActivityCompat
import android.util.Log

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.pellebex.app.BaseActivityEvents
import com.pellebex.app.ZDDriverApplication
import com.pellebex.app.utils.ApplicationLifecycleHandler
import com.pellebex.app.utils.StringUtil
import com.pellebex.core.models.VehicleLocationModel
import com.pellebex.infra.alarms.ZDAlarmManager
import com.pellebex.infra.db.repositories.TripRepo
import com.pellebex.infra.db.repositories.VehicleLocationRepo
import com.pellebex.infra.prefs.PrefsConfig
import com.pellebex.infra.utils.ImportViennaConfigData
import com.pellebex.infra.utils.ViennaConfiguration

import java.util.TimeZone

/**
 * A bound and started service that delivers location updates. It leaves the foreground while a
 * client is bound and promotes itself back to a foreground service when all clients unbind and
 * monitoring or trip automation is still enabled.
 */
class GoogleLocationClientService : Service() {

    private val TAG = GoogleLocationClientService::class.java.simpleName
    private val mBinder = LocalBinder()
    private var fusedLocationProviderClient: FusedLocationProviderClient? = null
    private var context: Context? = null

    private var mChangingConfiguration = false
    private lateinit var plugInControlReceiver: PlugInControlReceiver
    /**
     * These values are in milliseconds. isWithinTripAutomationTime compares them with the time
     * since the first qualifying fix, and getAutoStartInterval picks the background value when
     * WAS_KILLED is set. The iteration values below are the number of qualifying fixes counted
     * before a launch.
     */
    private val FOREGROUND_AUTO_START_THRESHOLD: Int = 31000
    private val BACKGROUND_AUTO_START_THRESHOLD: Int = 601000
    private val FOREGROUND_AUTO_START_ITERATION: Int = 3
    private val BACKGROUND_AUTO_START_ITERATION: Int  = 2

    /**
     * Makes the CHANGE_VIENNA_CONFIG intent go out once per country. It is cleared when the
     * reported country changes or monitoring is off.
     */
    private var isViennaConventionSet = false

    /**
     * The same callback instance is passed to both requestLocationUpdates and
     * removeLocationUpdates, so removal can find the registration. Only the newest fix of a
     * delivered batch is forwarded.
     */
    private val locationCallback = object : LocationCallback() {

        override fun onLocationResult(locationResult: LocationResult) {
            val lastLocation = locationResult.lastLocation
            onLocationChanged(lastLocation)
        }
    }

    /**
     * Needs either fine or coarse permission. It reads the Task without waiting, so it yields a
     * value only when the task has already completed successfully; a pending or failed task gives
     * null. It relies on getLocation having created the client.
     */
    val lastKnownLocation: Location?
        get() {
            if (ActivityCompat.checkSelfPermission(context!!, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(context!!, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
            ) {

                return null
            }
            val task = fusedLocationProviderClient!!.lastLocation
            val result = if (task.isSuccessful) task.result else null
            return result
        }

    /**
     * Every start command re-requests updates when on power; getLocation removes the previous
     * registration first, so callbacks do not stack. START_STICKY asks the system to recreate the
     * service while either flag is set; otherwise the service drops its notification and stops.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)

        context = this
        Log.e("Power state in : ${object {}.javaClass.enclosingMethod?.name}", "" + isPowerConnected())
        if(isPowerConnected()) {
            getLocationUpdate()
        }

        return if (!PrefsConfig().getBooleanValue("isMonitoring") && !PrefsConfig().getBooleanValue("TRIP_AUTOMATION_ENABLED")) {
            stopForeground(true)
            stopSelf()
            Service.START_NOT_STICKY
        }
        else {
            Service.START_STICKY
        }
    }

    /**
     * The service enters the foreground immediately with notification id 4444. onUnbind reuses the
     * same id, so the notification is replaced rather than duplicated.
     */
    override fun onCreate() {
        super.onCreate()

        context = this

        startForeground(4444, BaseActivityEvents.runInForeground(this))
        // The Vienna lookups of the fixes read vienna_config, which a logout empties.
        ImportViennaConfigData.importData(this)
        // The receiver is registered at runtime and unregistered in onDestroy, so power broadcasts
        // reach this instance only while it lives.
        plugInControlReceiver = PlugInControlReceiver()
        val intentFilter = IntentFilter()
        intentFilter.addAction(Intent.ACTION_POWER_CONNECTED)
        intentFilter.addAction(Intent.ACTION_POWER_DISCONNECTED)
        registerReceiver(plugInControlReceiver, intentFilter)

        Log.e("Power state in : ${object {}.javaClass.enclosingMethod?.name}", "" + isPowerConnected())
        if(isPowerConnected()) {
            getLocationUpdate()
        }
    }

    /**
     * Updates and the receiver are released before a fresh instance is started through the
     * application context. The restart happens only while monitoring or trip automation is
     * enabled, so onTaskRemoved's stopSelf leads back here and restarts in that case.
     */
    override fun onDestroy() {
        super.onDestroy()

        disconnectLocationClient()
        unregisterReceiver(plugInControlReceiver)

        if (PrefsConfig().getBooleanValue("isMonitoring") || PrefsConfig().getBooleanValue("TRIP_AUTOMATION_ENABLED")) {
            startService(Intent(ZDDriverApplication.appContext, GoogleLocationClientService::class.java))
        }
    }

    /**
     * A bound client keeps the service alive, so the foreground notification is dropped. Every
     * client receives the same binder.
     */
    override fun onBind(intent: Intent): IBinder? {
        stopForeground(true)
        mChangingConfiguration = false
        return this.mBinder
    }

    override fun onRebind(intent: Intent) {
        stopForeground(true)
        mChangingConfiguration = false
        super.onRebind(intent)
    }

    /**
     * Returning true makes the system call onRebind for later binds. That path leaves the
     * foreground again.
     */
    override fun onUnbind(intent: Intent): Boolean {
        if (!PrefsConfig().getBooleanValue("isMonitoring") && !PrefsConfig().getBooleanValue("TRIP_AUTOMATION_ENABLED")) {
            stopSelf()
        } else {
            startForeground(4444, BaseActivityEvents.runInForeground(this))
        }

        return true
    }

    /**
     * This runs from onCreate, onStartCommand and the power-connected broadcast. Removing the old
     * registration first keeps one active callback even though a new client object replaces the
     * field each time.
     */
    private fun getLocation() {

        disconnectLocationClient()
        Log.e("$TAG", "Location update initiated")

        fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this)
        val locationRequest = LocationRequest.create()
        locationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY

        // Request an update every five seconds
        locationRequest.interval = 5000
        // Setting interval, fastest interval and max wait all to 5000 ms means fixes arrive one by
        // one about every five seconds rather than in batches.
        locationRequest.fastestInterval = 5000
        locationRequest.maxWaitTime = 5000

        if (context == null)
            context = this

        // Either fine or coarse permission is enough. Without both, the service stops instead of
        // requesting updates.
        if (ActivityCompat.checkSelfPermission(context!!, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
            && ActivityCompat.checkSelfPermission(context!!, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
        ) {
            //If these permissions are not assigned already then the service will
            //be stopped.
            stopSelf()
            return
        }

        // Deliver location updates on the current thread's looper
        fusedLocationProviderClient!!.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper())
    }

    private fun disconnectLocationClient() {

        Log.e("$TAG", "Location update removed")

        // With no client yet, the safe call does nothing.
        fusedLocationProviderClient?.removeLocationUpdates(locationCallback)
    }

    /**
     * A null fix falls back to the cached location, which may itself be null. onReceiveResult then
     * drops it.
     */
    fun onLocationChanged(location: Location?) {

        var myLocation = location

        if (myLocation == null) {
            myLocation = lastKnownLocation
        }

        val b = Bundle()
        // onReceiveResult reads the fix back under this same key.
        b.putParcelable("LOCATION_CHANGED", myLocation)

        onReceiveResult(b)
    }

    /**
     * Clearing showAutoStartPopup lets the auto-start check in setSpeed fire again after the task
     * is swiped away.
     */
    override fun onTaskRemoved(rootIntent: Intent) {
        ZDDriverApplication.showAutoStartPopup = false

        //Disconnect from the LocationServices API of Google Play
        disconnectLocationClient()
        //Stop the service
        stopSelf()
        super.onTaskRemoved(rootIntent)
    }

    /**
     * An absent bundle or location ends here.
     */
    fun onReceiveResult(resultData: Bundle?) {

        if (resultData?.getParcelable<Parcelable>("LOCATION_CHANGED") == null) {
            return
        }

        // setSpeed must run before currentLocation is assigned, because it reads that field as the
        // previous fix. Any exception is caught and logged, so one bad fix does not stop later
        // updates.
        try {
            val mLastLocation = resultData.getParcelable<Location>("LOCATION_CHANGED")

            getViennaConfiguration(mLastLocation)
            setSpeed(mLastLocation) //Set the vehicle speed

            ZDDriverApplication.currentLocation = mLastLocation

        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * The callback's list holds the timezone at index 0, the country code at 1, the speed unit as
     * a Short at 2 and the unit as a Byte at 3. An empty list changes nothing.
     */
    private fun getViennaConfiguration(mLastLocation: Location?) {

        if (PrefsConfig().getBooleanValue("isMonitoring")) {
            ViennaConfiguration(
                ZDDriverApplication.appContext, mLastLocation!!, object : ViennaConfiguration.GetViennaConfig {
                    override fun viennaConfig(viennaConfig: List<Any>) {
                        if (viennaConfig.isNotEmpty()) {
                            val timezone = viennaConfig[0] as TimeZone
                            val countryCode = viennaConfig[1].toString()
                            val viennaUnit = viennaConfig[3] as Byte
                            val speedUnit = viennaConfig[2] as Short

                            Log.d("GPS timezone", timezone.toString())
                            Log.d("GPS countryCode", countryCode)
                            Log.d("GPS viennaUnit", viennaUnit.toString())
                            Log.d("GPS speedUnit", speedUnit.toString())

                            // Trace: the flag is set after sending for country A. A fix then
                            // reports B, so the flag stays true and no intent goes out, but it is
                            // cleared and B is stored. On the next B fix the flag is false, so the
                            // intent is sent with B.
                            if (!isViennaConventionSet) {
                                val intent = Intent(ZDDriverApplication.appContext, EventCaptureService::class.java)
                                intent.putExtra("CHANGE_VIENNA_CONFIG", true)
                                intent.putExtra("COUNTRY_CODE", countryCode)
                                ZDDriverApplication.appContext.startEventCaptureService(intent)
                                isViennaConventionSet = true
                            }

                            if (!ZDDriverApplication.countryCode!!.contentEquals(countryCode)) {

                                isViennaConventionSet = false
                            }

                            ZDDriverApplication.countryCode = countryCode
                            ZDDriverApplication.timezone = timezone
                            ZDDriverApplication.viennaUnit = viennaUnit
                            ZDDriverApplication.speedUnit = speedUnit
                        }
                    }
                }).execute()
        }
        else {
            isViennaConventionSet = false
        }
    }

    /**
     * Speed is the haversine distance in meters divided by the seconds between the two fix
     * timestamps. Example: 50 m between fixes 5000 ms apart gives 50 / 5.0 = 10.0. On the very
     * first fix currentLocation is null, so nothing is derived; onReceiveResult then stores that
     * fix.
     */
    private fun setSpeed(mLastLocation: Location?) {

            if (mLastLocation != null && ZDDriverApplication.currentLocation != null) {
                ZDDriverApplication.blipDistance = calculateDistance(
                    ZDDriverApplication.currentLocation!!, mLastLocation
                )
                ZDDriverApplication.blipSpeed =
                        ZDDriverApplication.blipDistance / ((mLastLocation.time - ZDDriverApplication.currentLocation!!.time).toDouble() / 1000)

                // Two fixes with the same timestamp divide by zero, giving Infinity, or NaN when
                // the distance is also zero. Both become 0.0.
                if (ZDDriverApplication.blipSpeed.isNaN() || ZDDriverApplication.blipSpeed.isInfinite()) {
                    ZDDriverApplication.blipSpeed = 0.0
                }

                try {
                    ZDDriverApplication.blipSpeed = java.lang.Double.parseDouble(ZDDriverApplication.blipSpeed.toString())
                } catch (e: Exception) {
                    ZDDriverApplication.blipSpeed = 0.0
                    e.printStackTrace()
                }

                Log.e("Vehicle Speed", "" + ZDDriverApplication.blipSpeed)


                // From here on, currentLocation holds this fix, so the next call measures from it.
                ZDDriverApplication.currentLocation = mLastLocation

                val token = PrefsConfig().getToken()

                /*The vehicle device trip location is captured only while the vehicle's speed is
                * between 0 and 45 and a vehicle_device_trip_id is available
                * */
                if (ZDDriverApplication.blipSpeed > 0  && ZDDriverApplication.blipSpeed < 45) {
                    // insertLocationIntoDB additionally needs monitoring and a VehicleDeviceId.
                    if (PrefsConfig().getLongValue("VehicleDeviceTripId") > 0) {
                        insertLocationIntoDB(mLastLocation)
                    }
                }

                // The alarm and auto-start logic needs a token, a VehicleId above zero and
                // ZoneProAssociated. The monitoring branch and the automation branch below exclude
                // each other.
                if (token.isNotEmpty()) {
                    if (PrefsConfig().getLongValue("VehicleId") > 0 && PrefsConfig().getBooleanValue("ZoneProAssociated")) {
                        if(PrefsConfig().getBooleanValue("isMonitoring")) {
                            // When the fix carries its own speed, that value replaces the computed
                            // one for the alarm decisions. The trip point inserted above already
                            // stored the computed speed.
                            if(ZDDriverApplication.currentLocation!!.hasSpeed()) {
                                ZDDriverApplication.blipSpeed = ZDDriverApplication.currentLocation!!.speed.toDouble()
                            }

                            Log.e("Vehicle Speed For SDK", "" + ZDDriverApplication.blipSpeed)
                            Log.e("Power Connected", "" + PrefsConfig().getBooleanValue("POWER_CONNECTED"))
                            // IS_IDLE_ALARM_SET keeps the idle alarm from being re-armed on every
                            // five-second fix. Any existing pending intent is cancelled first, so
                            // at most one stays pending. Reaching the threshold again cancels the
                            // alarm and clears the flag.
                            if (ZDDriverApplication.blipSpeed < 2.41402 && !PrefsConfig().getBooleanValue("IS_IDLE_ALARM_SET")) {
                                Log.e("$TAG", "Alarm set for Idle event")

                                if(ZDAlarmManager.alarmManager != null && ZDAlarmManager.idleEventPendingIntent != null) {
                                    ZDAlarmManager.alarmManager!!.cancel(ZDAlarmManager.idleEventPendingIntent!!)
                                }

                                ZDAlarmManager.setIdleEventAlarm(ZDDriverApplication.appContext)
                                PrefsConfig().setBooleanValue("IS_IDLE_ALARM_SET", true)
                            }
                            else if(ZDDriverApplication.blipSpeed >= 2.41402 && ZDAlarmManager.alarmManager != null && ZDAlarmManager.idleEventPendingIntent != null) {
                                Log.e("$TAG", "Alarm cancelled for Idle event")
                                ZDAlarmManager.alarmManager!!.cancel(ZDAlarmManager.idleEventPendingIntent!!)
                                PrefsConfig().setBooleanValue("IS_IDLE_ALARM_SET", false)
                            }

                            // The threshold is the stored end speed times 5 / 18000; for example,
                            // 20 gives 20 * 5 / 18000 ≈ 0.00556. The alarm is armed only when no
                            // stop or connection is in progress and none is already set. It is
                            // cancelled, with the flag cleared, once speed is back at or above
                            // that value.
                            if (ZDDriverApplication.blipSpeed < PrefsConfig().getFloatValue("TRIP_AUTOMATION_END_SPEED").toDouble() * 5 / 18000 && !PrefsConfig().getBooleanValue("STOP_TRIP_INITIATED") && !PrefsConfig().getBooleanValue("CONNECTION_INITIATED") && !PrefsConfig().getBooleanValue("IS_AUTO_TRIP_END_ALARM_SET")) {
                                Log.e("$TAG", "Alarm set for Auto end")
                                if(ZDAlarmManager.alarmManager != null && ZDAlarmManager.autoEndTripPendingIntent != null) {
                                    ZDAlarmManager.alarmManager!!.cancel(ZDAlarmManager.autoEndTripPendingIntent!!)
                                }

                                ZDAlarmManager.setAutoEndTripAlarm(ZDDriverApplication.appContext)
                                PrefsConfig().setBooleanValue("IS_AUTO_TRIP_END_ALARM_SET", true)
                            }
                            else if(ZDDriverApplication.blipSpeed >= PrefsConfig().getFloatValue("TRIP_AUTOMATION_END_SPEED").toDouble() * 5 / 18000 && ZDAlarmManager.alarmManager != null && ZDAlarmManager.autoEndTripPendingIntent != null) {
                                Log.e("$TAG", "Alarm cancelled for Auto end")
                                ZDAlarmManager.alarmManager!!.cancel(ZDAlarmManager.autoEndTripPendingIntent!!)
                                PrefsConfig().setBooleanValue("IS_AUTO_TRIP_END_ALARM_SET", false)
                            }

                            if("prod".contentEquals("bench") || "prod".contentEquals("local")) {
                                ZDDriverApplication.blipSpeed = 70.0
                            }
                        }
                        else if(PrefsConfig().getBooleanValue("TRIP_AUTOMATION_ENABLED")) {
                            // A fix qualifies only when speed exceeds the start threshold (stored
                            // value times 5 / 18000), power is connected, no popup is showing, and
                            // no stop or connection is in progress.
                            if (ZDDriverApplication.blipSpeed > PrefsConfig().getFloatValue("TRIP_AUTOMATION_START_SPEED").toDouble() * 5 / 18000 && !PrefsConfig().getBooleanValue("isMonitoring")
                                && !PrefsConfig().getBooleanValue("STOP_TRIP_INITIATED") && !ZDDriverApplication.showAutoStartPopup
                                && !PrefsConfig().getBooleanValue("CONNECTION_INITIATED") && PrefsConfig().getBooleanValue("POWER_CONNECTED")) {
                                // The first qualifying fix stamps the start time. Once the
                                // interval has elapsed, the count and stamp are cleared and the
                                // streak starts over.
                                if (!isWithinTripAutomationTime()) {
                                    resetTripAutomationCounter()
                                    return
                                }

                                // Trace with three foreground iterations and fixes at 0, 5, 10 and
                                // 15 s: the counter goes 0→1, 1→2 and 2→3, returning each time.
                                // The fourth fix finds 3, resets, and launches. With WAS_KILLED
                                // set, the launch comes on the third fix, within 601000 ms.
                                if (PrefsConfig().getIntValue("TRIP_AUTOMATION_COUNTER") < getAutoStartIteration()) {
                                    PrefsConfig().setIntValue("TRIP_AUTOMATION_COUNTER", (PrefsConfig().getIntValue("TRIP_AUTOMATION_COUNTER") + 1))
                                    return
                                }
                                else if(PrefsConfig().getIntValue("TRIP_AUTOMATION_COUNTER") == getAutoStartIteration()) {
                                    resetTripAutomationCounter()
                                }

                                // An activity started from a service context needs
                                // FLAG_ACTIVITY_NEW_TASK. The extra marks the launch as coming
                                // from trip automation.
                                val launch = Intent(Intent.CATEGORY_LAUNCHER)
                                launch.setClassName(ZDDriverApplication.appContext.packageName, "com.pellebex.app.LoginActivity")
                                launch.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                                launch.putExtra("TRIP_AUTOMATION_ENABLED", true)
                                startActivity(launch)
                            }
                            else {
                                // Any fix that does not qualify breaks the streak.
                                resetTripAutomationCounter()
                            }
                        }
                    }
                }
            }
    }

    /**
     * Returns true when no start time is stored, storing the current time, or while less than the
     * interval has elapsed. It returns false once the interval is reached.
     */
    private fun isWithinTripAutomationTime(): Boolean {
        var instanceTimePassFlag = true

        if (PrefsConfig().getLongValue("TRIP_AUTOMATION_INSTANCE_TIME") <= 0) {
            PrefsConfig().setLongValue("TRIP_AUTOMATION_INSTANCE_TIME", System.currentTimeMillis())
        }
        else {
            if (PrefsConfig().getLongValue("TRIP_AUTOMATION_INSTANCE_TIME") <= 0 || (System.currentTimeMillis() - PrefsConfig().getLongValue("TRIP_AUTOMATION_INSTANCE_TIME")) >= getAutoStartInterval()) {
                instanceTimePassFlag = false
            }
        }

        return instanceTimePassFlag
    }

    private fun getAutoStartInterval(): Int {
        return if(PrefsConfig().getBooleanValue("WAS_KILLED")) {
            BACKGROUND_AUTO_START_THRESHOLD
        } else {
            FOREGROUND_AUTO_START_THRESHOLD
        }
    }

    private fun getAutoStartIteration(): Int {
        return if(PrefsConfig().getBooleanValue("WAS_KILLED")) {
            BACKGROUND_AUTO_START_ITERATION
        } else {
            FOREGROUND_AUTO_START_ITERATION
        }
    }

    /**
     * Clearing both values together makes the next qualifying fix start a fresh window and count.
     */
    private fun resetTripAutomationCounter() {
        PrefsConfig().setIntValue("TRIP_AUTOMATION_COUNTER", 0)
        PrefsConfig().setLongValue("TRIP_AUTOMATION_INSTANCE_TIME", 0)
    }

    //Insert vehicletripdata into table
    private fun insertLocationIntoDB(mLastLocation: Location) {

        // The row id is the current time in milliseconds. Speed and distance are the values
        // setSpeed just derived, so the row describes the step from the previous fix to this one.
        if (PrefsConfig().getBooleanValue("isMonitoring")) {

            if (PrefsConfig().getLongValue("VehicleDeviceId") > 0) {
                //Insert location into db

                val vehicleLocationRepo = VehicleLocationRepo(ZDDriverApplication.appContext)

                val model = VehicleLocationModel()
                val currentTimeStamp = System.currentTimeMillis()
                model.locationId = currentTimeStamp
                model.vehicleDeviceId = PrefsConfig().getLongValue("VehicleDeviceId")
                model.userId = PrefsConfig().getLongValue("UserId")
                model.tripId = PrefsConfig().getLongValue("VehicleDeviceTripId")
                model.latitude = mLastLocation.latitude
                model.longitude = mLastLocation.longitude
                model.altitude = mLastLocation.altitude
                model.bearing = mLastLocation.bearing.toDouble()
                model.accuracy = mLastLocation.accuracy.toDouble()
                model.speed = ZDDriverApplication.blipSpeed
                model.distance = ZDDriverApplication.blipDistance
                model.date = StringUtil.getCurrentTimeInUTC()
                model.token = PrefsConfig().getToken()
                model.isGeotabUser = PrefsConfig().getBooleanValue("IS_GEOTAB_USER")

                if (ZDDriverApplication.countryCode != null)
                    model.countryCode = ZDDriverApplication.countryCode

                // Without a timezone from ViennaConfiguration, the device default is used and
                // stored for later calls.
                if (ZDDriverApplication.timezone == null)
                    ZDDriverApplication.timezone = TimeZone.getDefault()

                // rawOffset is in milliseconds, so UTC+5:30 gives 19800000 / 60000 = 330 minutes.
                // dstSavings is a property of the zone, so isDayLightSaving is true for any zone
                // that observes daylight saving, whether or not it is in effect now.
                model.offset = ZDDriverApplication.timezone!!.rawOffset / 60000
                model.timeZone = ZDDriverApplication.timezone!!.id
                model.isDayLightSaving = ZDDriverApplication.timezone!!.dstSavings != 0
                model.localToVehicleTime = StringUtil.getDate(currentTimeStamp)

                // A positive speedUnit from ViennaConfiguration selects 334; zero, the value
                // before any configuration arrives, selects 335.
                if (ZDDriverApplication.speedUnit > 0.toShort())
                    model.speedUnit = 334
                else
                    model.speedUnit = 335

                vehicleLocationRepo.insert(model)

                /*********    Update trip table with new distance ****************/

                val tripRepo = TripRepo(ZDDriverApplication.appContext)
                // Each inserted point adds its step distance to the stored trip row, so the trip
                // distance accumulates fix by fix.
                val tripModel = tripRepo.getRecord(null, "trip_id=?", arrayOf(PrefsConfig().getLongValue("VehicleDeviceTripId").toString()), null)!!

                tripModel.distance = tripModel.distance + ZDDriverApplication.blipDistance
                TripRepo(ZDDriverApplication.appContext).update(tripModel, "trip_id=?", arrayOf(PrefsConfig().getLongValue("VehicleDeviceTripId").toString()))

                // IsStartTrip is removed before the sync service starts, so the service is started
                // once per time the flag is set.
                if (PrefsConfig().getBooleanValue("IsStartTrip")) {
                    PrefsConfig().remove("IsStartTrip")
                    ZDDriverApplication.appContext.startService(Intent(ZDDriverApplication.appContext, VehicleLocationSyncService::class.java))
                }
            }
        }
    }

    // Haversine distance between two locations, in meters
    private fun calculateDistance(source: Location, dest: Location): Double {
        // Example: two points 0.001° of latitude apart on one meridian give latDistance ≈ 1.745e-5
        // rad. Then a ≈ 7.6e-11, sqrt(a) ≈ 8.73e-6, and 2 × 8.73e-6 × 6367.45 × 1000 ≈ 111.1 m.
        val latitude1 = source.latitude
        val latitude2 = dest.latitude
        val longitude1 = source.longitude
        val longitude2 = dest.longitude
        val R = 6367.45 // Radius of the earth in km
        val latDistance = Math.toRadians(latitude2 - latitude1)
        val lonDistance = Math.toRadians(longitude2 - longitude1)
        val a = Math.sin(latDistance / 2) * Math.sin(latDistance / 2) + (Math.cos(Math.toRadians(latitude1)) * Math.cos(
            Math.toRadians(latitude2)
        )
                * Math.sin(lonDistance / 2) * Math.sin(lonDistance / 2))
        return (2 * Math.asin(Math.sqrt(a)) * R * 1000) // convert the distance into meters
    }

    /**
     * Bound clients get the service instance directly from this binder, which works only inside
     * the same process.
     */
    inner class LocalBinder : Binder() {

        val service: GoogleLocationClientService
            get() = this@GoogleLocationClientService
    }

    private fun isPowerConnected() : Boolean {
        // Registering a null receiver for the sticky battery broadcast just returns its last
        // intent without subscribing. EXTRA_PLUGGED is 0 on battery and -1 when absent; both count
        // as not connected.
        val intent: Intent? = context!!.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        val plugged: Int = intent!!.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1)
        return plugged == BatteryManager.BATTERY_PLUGGED_AC || plugged == BatteryManager.BATTERY_PLUGGED_USB || plugged == BatteryManager.BATTERY_PLUGGED_WIRELESS
    }

    /**
     * Exceptions from getLocation, such as a SecurityException from requesting updates, are logged
     * instead of stopping the caller.
     */
    private fun getLocationUpdate() {
        try {
            getLocation()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Plugging in stores POWER_CONNECTED and (re)starts updates. Unplugging stops them only when
     * not monitoring, so monitored trips keep tracking on battery; the flag is set false either
     * way. The auto-start check reads this flag, not isPowerConnected.
     */
    private inner class PlugInControlReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            if(action == Intent.ACTION_POWER_CONNECTED) {
                PrefsConfig().setBooleanValue("POWER_CONNECTED", true)
                getLocationUpdate()
            }
            else if(action == Intent.ACTION_POWER_DISCONNECTED) {
                if(!PrefsConfig().getBooleanValue("isMonitoring")) {
                    disconnectLocationClient()
                }

                PrefsConfig().setBooleanValue("POWER_CONNECTED", false)

            }
        }
    }
}
