package com.pellebex.infra.alarms

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import com.pellebex.core.constants.Actions
import com.pellebex.core.constants.AppConstants
import com.pellebex.infra.prefs.PrefsConfig
import java.util.Calendar

/**
 * The trip's alarms. Each goes to ZDAlarmReceiver with one of the alarm actions of Actions.
 */
object ZDAlarmManager {

    var alarmManager: AlarmManager? = null
    var idleEventPendingIntent: PendingIntent? = null
    var autoEndTripPendingIntent: PendingIntent? = null
    private var connectionTimeOutPendingIntent: PendingIntent? = null

    /**
     * Minutes the vehicle may stand before an idle event, when the "Idling" setting gives none.
     */
    private const val DEFAULT_IDLE_MINUTES = 5

    /**
     * Camera connection attempt of a (re)started trip: when it runs out, the receiver retries
     * with the generic SSID if the scan did not see the associated ZonePro.
     */
    fun setConnectionTimeOutAlarm(context: Context) {
        removeConnectionTimeOutAlarm()
        connectionTimeOutPendingIntent = pendingIntent(context, Actions.CONNECTION_TIMEOUT)
        setAlarm(context, AppConstants.CONNECTION_TIMEOUT * 1000L, connectionTimeOutPendingIntent!!)
    }

    fun removeConnectionTimeOutAlarm() {
        if (alarmManager != null && connectionTimeOutPendingIntent != null) {
            alarmManager!!.cancel(connectionTimeOutPendingIntent!!)
        }
        connectionTimeOutPendingIntent = null
    }

    /**
     * While this alarm is pending, SEARCHING_FOR_ZONE_PRO_ALARM is set and the "no ZonePro"
     * message is shown without being spoken again.
     */
    fun setZoneProSearchTimeOutAlarm(context: Context) {
        if (PrefsConfig().getBooleanValue("SEARCHING_FOR_ZONE_PRO_ALARM")) return
        PrefsConfig().setBooleanValue("SEARCHING_FOR_ZONE_PRO_ALARM", true)
        setAlarm(context, AppConstants.ZONE_PRO_SEARCH_TIMEOUT * 1000L, pendingIntent(context, Actions.ZONE_PRO_SEARCH_TIMEOUT))
    }

    /**
     * Armed when the vehicle slows below the idling speed; the "Idling" setting's value is the
     * number of minutes.
     */
    fun setIdleEventAlarm(context: Context) {
        val idling = PrefsConfig().getZoneProSetting("zoneProConfiguration")?.get("Idling")
        val minutes = if (idling != null && idling.value > 0) idling.value else DEFAULT_IDLE_MINUTES.toDouble()
        idleEventPendingIntent = pendingIntent(context, Actions.ZONEPRO_IDLE_EVENT)
        setAlarm(context, (minutes * 60000).toLong(), idleEventPendingIntent!!)
    }

    /**
     * Armed when the vehicle slows below the auto-end speed; it fires after the trip automation's
     * end time in minutes.
     */
    fun setAutoEndTripAlarm(context: Context) {
        val minutes = PrefsConfig().getFloatValue("TRIP_AUTOMATION_END_TIME")
        autoEndTripPendingIntent = pendingIntent(context, Actions.ZONEPRO_AUTO_TRIP_END)
        setAlarm(context, (minutes * 60000).toLong(), autoEndTripPendingIntent!!)
    }

    /**
     * A new log file every day at midnight.
     */
    fun setLoggerFileGenerationAlarm(context: Context) {
        val midnight = Calendar.getInstance()
        midnight.add(Calendar.DAY_OF_YEAR, 1)
        midnight.set(Calendar.HOUR_OF_DAY, 0)
        midnight.set(Calendar.MINUTE, 0)
        midnight.set(Calendar.SECOND, 0)
        midnight.set(Calendar.MILLISECOND, 0)
        getAlarmManager(context).setRepeating(AlarmManager.RTC, midnight.timeInMillis, AlarmManager.INTERVAL_DAY,
                pendingIntent(context, Actions.DEVICE_LOG_GENERATION))
    }

    private fun pendingIntent(context: Context, action: String): PendingIntent {
        val intent = Intent(context, ZDAlarmReceiver::class.java)
        intent.action = action
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    private fun setAlarm(context: Context, delayMillis: Long, pendingIntent: PendingIntent) {
        getAlarmManager(context).set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delayMillis, pendingIntent)
    }

    private fun getAlarmManager(context: Context): AlarmManager {
        alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        return alarmManager!!
    }
}
