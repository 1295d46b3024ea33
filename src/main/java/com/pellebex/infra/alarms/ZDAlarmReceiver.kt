/*
 * Dispatches each alarm that ZDAlarmManager sets by its intent action. The connection timeout
 * restarts event capture with a retry flag, and the search timeout clears its pref. The idle alarm
 * stores an idling event and starts syncing, the auto-end alarm asks EventCaptureService to stop
 * monitoring, and the daily alarm writes a new log file. The connection, idle and auto-end
 * branches first check the isMonitoring pref, so an alarm firing after the trip has ended does
 * nothing.
 */
package com.pellebex.infra.alarms

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.pellebex.app.BaseActivityEvents
import com.pellebex.app.ZDDriverApplication
import com.pellebex.core.constants.Actions
import com.pellebex.core.enums.EventType
import com.pellebex.infra.db.repositories.ZoneProEventRepo
import com.pellebex.infra.prefs.PrefsConfig
import com.pellebex.infra.services.EventCaptureService

/**
 * Receives the alarms ZDAlarmManager sets.
 */
class ZDAlarmReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val prefs = PrefsConfig()
        val app = ZDDriverApplication.appContext
        when (intent.action) {
            Actions.CONNECTION_TIMEOUT -> {
                // TIMEOUT_CALL stays true when the last scan did not see the associated ZonePro.
                if (prefs.getBooleanValue("isMonitoring") && prefs.getBooleanValue("TIMEOUT_CALL")) {
                    val timeout = Intent(app, EventCaptureService::class.java)
                    timeout.putExtra("TIMEOUT_CALL", true)
                    app.startEventCaptureService(timeout)
                }
            }
            // Clearing the pref lets setZoneProSearchTimeOutAlarm arm a new search alarm, since it
            // returns early while the pref is true.
            Actions.ZONE_PRO_SEARCH_TIMEOUT -> prefs.remove("SEARCHING_FOR_ZONE_PRO_ALARM")
            Actions.ZONEPRO_IDLE_EVENT -> {
                if (prefs.getBooleanValue("isMonitoring")) {
                    try {
                        val event = BaseActivityEvents.insertEventIntoDB(EventType.IDLING, System.currentTimeMillis(), 0, 0, true)
                        ZoneProEventRepo(app).insert(event)
                        app.startEventSyncService()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
            Actions.ZONEPRO_AUTO_TRIP_END -> {
                if (prefs.getBooleanValue("isMonitoring") && prefs.getBooleanValue("AUTO_TRIP_END_ENABLED")) {
                    // Set before the stop intent is sent, so the flag is already stored when the
                    // service handles that intent.
                    prefs.setBooleanValue("STOP_TRIP_INITIATED", true)
                    val stop = Intent(app, EventCaptureService::class.java)
                    stop.putExtra("isMonitoring", false)
                    app.startEventCaptureService(stop)
                }
            }
            Actions.DEVICE_LOG_GENERATION -> app.generateLogFile()
        }
    }
}
