/*
 * Runs a long-lived service that watches for the date to change and reacts when the app's task is
 * swiped away. onCreate registers a receiver that asks the application for a new log file on each
 * date change, and onDestroy unregisters it and starts the service again. When the task is
 * removed, stored trip and connection flags are cleared and the app is marked as killed. A trip
 * still being monitored is recorded as ended, and background services are stopped.
 */
package com.pellebex.infra.services

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.IBinder
import android.util.Log

import com.pellebex.app.ZDDriverApplication
import com.pellebex.infra.prefs.PrefsConfig

/**
 * Generates a new log file when the date changes and clears the trip state when the app task is removed. */
class TripService:Service() {

    /**
     * Held so onDestroy can unregister the same receiver that onCreate registered.
     */
    private var dateChangeReceiver: BroadcastReceiver? = null

    override fun onCreate() {
        super.onCreate()

        dateChangeReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent?) {
                // The filter admits only ACTION_DATE_CHANGED, so this check mainly guards against
                // a null intent or action.
                if (intent != null && intent.action != null
                    && intent.action == Intent.ACTION_DATE_CHANGED
                ) {
                    ZDDriverApplication.appContext.generateLogFile()
                }
            }
        }

        val dateChangeFilter= IntentFilter()
        dateChangeFilter.addAction(Intent.ACTION_DATE_CHANGED)

        registerReceiver(dateChangeReceiver, dateChangeFilter)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int
    {
        super.onStartCommand(intent, flags, startId)
        // START_STICKY asks the system to recreate the service after killing it, passing a null
        // intent, which this method accepts.
        return START_STICKY
    }

    override fun onBind(intent: Intent): IBinder?
    {
        // Returning null means the service cannot be bound; it runs only when started.
        return null
    }

    override fun onDestroy()
    {
        super.onDestroy()

        unregisterReceiver(dateChangeReceiver)
        // Starting itself right after being destroyed brings up a new instance whose onCreate
        // registers a fresh receiver, so the date watch continues.
        startService(Intent(ZDDriverApplication.appContext,TripService::class.java))
    }

    override fun onTaskRemoved(rootIntent: Intent) {
        super.onTaskRemoved(rootIntent)
        ZDDriverApplication.showAutoStartPopup = false
        PrefsConfig().remove("IS_RESUME_TRIP")
        PrefsConfig().remove("MONITORING_INITIATED")
        PrefsConfig().setBooleanValue("IS_KILLED", true)
        PrefsConfig().setBooleanValue("WAS_KILLED", true)
        PrefsConfig().remove("IS_ENDING_TRIP")
        PrefsConfig().remove("GEOTAB_USER_BOOKMARK_CALL")
        PrefsConfig().remove("IS_GEOTAB_USER")
        PrefsConfig().remove("AUTOMATIC_MONITORING_INITIATED")
        PrefsConfig().remove("GEOTAB_USER_END_TRIP")
        PrefsConfig().remove("IS_GEOTAB_USER_MANUAL_LOGIN")
        PrefsConfig().remove("VIDEO_RECORDING_ENABLED")
        PrefsConfig().remove("CONNECTION_INITIATED")
        PrefsConfig().remove("STOP_TRIP_INITIATED")
        PrefsConfig().remove("IS_AUTO_TRIP_END_ALARM_SET")
        PrefsConfig().remove("BEGIN_TRIP_INITIATED")
        PrefsConfig().remove("TRIP_STARTED")
        // isMonitoring must be read here, before it is removed below; a monitored trip is saved as
        // ended with its trip guid and the current time.
        if(PrefsConfig().getBooleanValue("isMonitoring")) {
            PrefsConfig().setBooleanValue("IS_TRIP_END", true)
            // Concatenation makes the stored value a String, so a null guid would be saved as the
            // text null.
            PrefsConfig().setString("ENDED_TRIP_UUID", "" + PrefsConfig().getString("VehicleDeviceTripGuid"))
            PrefsConfig().setLongValue("ENDED_TRIP_TIME", System.currentTimeMillis())
            PrefsConfig().remove("isMonitoring")
            PrefsConfig().remove("VehicleDeviceTripId")
        }
        // Background services are stopped last, after every flag has been written.
        ZDDriverApplication.appContext.stopbackgroundServices()
        Log.e("onTaskRemoved","App Killed")
    }

}
