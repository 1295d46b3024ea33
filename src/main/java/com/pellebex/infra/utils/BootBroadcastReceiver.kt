/*
 * When the boot-completed broadcast arrives, this writes a log file through the application
 * instance, sets the logger file alarm and then calls ExitActivity.exitApplication with the
 * receiving context.
 */
package com.pellebex.infra.utils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

import com.pellebex.app.ExitActivity
import com.pellebex.app.ZDDriverApplication
import com.pellebex.infra.alarms.ZDAlarmManager

class BootBroadcastReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        Log.e("boot ", "device rebooted")
        // Any other action only gets the log line above; none of the steps below run for it.
        if ("android.intent.action.BOOT_COMPLETED" == intent.action) {
            val appInstance = ZDDriverApplication.appContext
            appInstance.generateLogFile()
            ZDAlarmManager.setLoggerFileGenerationAlarm(appInstance)
            ExitActivity.exitApplication(context)
        }
    }
}
