/*
 * Turns incoming push messages into local updates and a system notification. Each message's string
 * data map is rebuilt as JSON and read into a base model. Its type id picks a branch that parses
 * the nested data again into an event configuration, a list of driver feedback, a trip automation
 * setting, a chat message or a log pull request. The first two kinds read the same stored zone pro
 * configuration map, and the first also writes it. Each handled kind ends by calling
 * sendNotification, except a chat message that arrives while the messages screen is open;
 * onNewToken keeps the latest push token in preferences.
 */
package com.pellebex.infra.services

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.media.RingtoneManager
import android.os.Build
import android.support.v4.app.NotificationCompat
import android.support.v4.content.ContextCompat
import android.util.Log

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.pellebex.R
import com.pellebex.app.BaseActivityEvents
import com.pellebex.app.LoginActivity
import com.pellebex.app.MessageActivity
import com.pellebex.app.ZDDriverApplication
import com.pellebex.app.utils.ApplicationLifecycleHandler
import com.pellebex.app.utils.ZoneProConfiguration
import com.pellebex.core.models.MessageModel
import com.pellebex.core.models.PullLogModel
import com.pellebex.core.models.fcm.FCMBaseModel
import com.pellebex.core.models.response.DriverFeedbackModel
import com.pellebex.core.models.response.EventConfigurationModel
import com.pellebex.core.models.response.TripAutomationModel
import com.pellebex.infra.prefs.PrefsConfig

import java.io.IOException
import java.io.Serializable

import org.json.JSONObject

/**
 * Process incoming notifications from the server and preform the respective functions depending on the message type.
 */
class FCMService : FirebaseMessagingService()
{
    override fun onMessageReceived(remoteMessage: RemoteMessage)
    {
        super.onMessageReceived(remoteMessage)

        val gson: Gson = GsonBuilder().create()
        // Gson reads JSON text, so the string data map is first serialised into a JSON object
        // string.
        val jsonObject = JSONObject(remoteMessage.data.toMap()).toString()
        val baseModel = gson.fromJson(jsonObject, FCMBaseModel::class.java)
        // Type ids outside 1 to 5 match no branch, so nothing is stored and no notification is
        // shown.
        when(baseModel.messageTypeId) {
            1 -> {
                // The nested data is turned back into text and parsed again, because its target
                // type depends on the type id read just above.
                val config = gson.fromJson(baseModel.data.toString(), EventConfigurationModel::class.java)
                /** Updating existing zone pro event configuration to store local - On message received */
                val currentConfigList = PrefsConfig().getZoneProSetting("zoneProConfiguration")!!
                // Nothing stored yet reads as an empty map; a null featureType throws. A config
                // with the same featureType replaces the stored entry, so each feature type keeps
                // only its latest config.
                currentConfigList[config.featureType!!] = config
                PrefsConfig().setZoneProSetting("zoneProConfiguration", currentConfigList)

                sendNotification(remoteMessage)
            }

            2 -> {
                // The payload is a JSON array; it is read as an array and then copied into a
                // mutable ArrayList.
                val driverFeedbackModels = ArrayList(gson.fromJson(baseModel.data.toString(), Array<DriverFeedbackModel>::class.java).toMutableList())
                /** Collecting the stored zone pro event configurations to update them with the received feedback */
                val zoneProSetting = PrefsConfig().getZoneProSetting("zoneProConfiguration")
                // Without a stored map this list stays empty, and both calls below receive it
                // empty.
                val eventConfigList = ArrayList<EventConfigurationModel>(0)
                if (zoneProSetting != null) {
                    for (key in zoneProSetting.keys) {
                        eventConfigList.add(zoneProSetting[key]!!)
                    }
                }
                // The same list goes to both calls in this order, so any change
                // updateDriverFeedback makes to it is what updateEventConfig receives.
                ZoneProConfiguration.updateDriverFeedback(eventConfigList, driverFeedbackModels)
                ZoneProConfiguration.updateEventConfig(eventConfigList)
                sendNotification(remoteMessage)
            }

            3 -> {
                val config = gson.fromJson(baseModel.data.toString(), TripAutomationModel::class.java)
                /** Updating trip automation configuration - On message received */
                ZoneProConfiguration.updateTripAutomationConfig(config)
                sendNotification(remoteMessage)
            }

            4 -> {
                try {
                    val config = gson.fromJson(baseModel.data.toString(), MessageModel::class.java)

                    /** Sending message to update messages list */
                    config.messageIcon = R.drawable.message_unread_icon
                    // The icon and bold text style are set on the model before it is serialised
                    // into the broadcast, so receivers get them along with the message.
                    config.textStyle = Typeface.BOLD
                    // The broadcast is sent before the screen check below, so it goes out
                    // whichever screen is in front.
                    val broadcast = Intent("com.pellebex.core.constants.Actions.MESSAGE_RECEIVED")
                    broadcast.putExtra("MESSAGE", config as Serializable)
                    this.sendBroadcast(broadcast)

                    // When the messages screen is in front no notification is posted; any other
                    // screen, or no current activity at all, gets one.
                    if (ApplicationLifecycleHandler.currentActivity !is MessageActivity)
                        sendNotification(remoteMessage)
                }

                catch (exception: IOException)
                {
                    exception.printStackTrace()
                }
            }

            5 -> {
                val config = gson.fromJson(baseModel.data.toString(), PullLogModel::class.java)
                // The notification is posted before the upload starts, so it has already appeared
                // even if uploadLogFile throws.
                sendNotification(remoteMessage)
                BaseActivityEvents.uploadLogFile(config)
            }
        }
    }

    /**
     * Chooses the target screen from the raw MessageTypeId string in the data map, not from the
     * parsed model, and takes the title and text from the Title and Message keys of the same map;
     * a missing key gives a null title or text.
     */
    private fun sendNotification(remoteMessage: RemoteMessage)
    {
        try
        {
            // A new message (type 4) opens the messages screen; the other types open the app.
            val intent = Intent(applicationContext, if (remoteMessage.data["MessageTypeId"] == "4") MessageActivity::class.java else LoginActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            // Every call uses request code 0 and an intent with no extras, so a tap only opens the
            // chosen screen and carries no message data.
            val contentIntent = PendingIntent.getActivity(applicationContext, 0, intent, PendingIntent.FLAG_IMMUTABLE)
            val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // From Android 8.0 a notification needs a channel; creating one whose id already
            // exists does not make a duplicate, so repeating it on each message leaves one
            // channel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                val mChannel = NotificationChannel("zddriveandroid", ZDDriverApplication.appContext.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT)

                // Configure the notification channel.
                mChannel.description = ZDDriverApplication.appContext.getString(R.string.app_name)

                mChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                manager.createNotificationChannel(mChannel)
                // On these versions the channel's default importance, not setPriority or setSound,
                // decides how the notification alerts.
                val notification = NotificationCompat.Builder(applicationContext, "zddriveandroid")
                    .setContentTitle(remoteMessage.data["Title"])
                    .setContentText(remoteMessage.data["Message"])
                    .setSmallIcon(R.mipmap.app_notification)
                    .setColor(ContextCompat.getColor(this, R.color.notification_bg))
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setAutoCancel(true)
                    .setContentIntent(contentIntent)
                    .build()
                // The fixed id 40007 means each new notification replaces the previous one from
                // this service instead of adding another.
                manager.notify(40007, notification)
            }
            else
            {
                // Older versions have no channels, so the priority and sound set here decide how
                // it alerts.
                val notification = NotificationCompat.Builder(applicationContext, "zddriveandroid")
                    .setContentTitle(remoteMessage.data["Title"])
                    .setContentText(remoteMessage.data["Message"])
                    .setSmallIcon(R.mipmap.app_notification)
                    .setColor(ContextCompat.getColor(this, R.color.notification_bg))
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setAutoCancel(true)
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                    .setContentIntent(contentIntent)
                    .build()
                manager.notify(40007, notification)
            }
        }

        catch (exception: Exception)
        {
            // Any failure in building or posting is printed and swallowed, so the calling branch
            // still finishes its remaining steps, such as the log upload for type 5.
            exception.printStackTrace()
        }
    }

    /**
     * Called when the push token is issued or refreshed; the newest token overwrites the previous
     * ClientKey value.
     */
    override fun onNewToken(s: String)
    {
        super.onNewToken(s)
        Log.d("Firebase Token", s)
        val prefs = PrefsConfig()
        prefs.setString("ClientKey", s)
    }
}
