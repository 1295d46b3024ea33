/*
 * Builds the ongoing notification for the library's foreground services, reading title, text and
 * icon from DriverMonitor's static fields on each call.
 */
package dalladex.lib;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

/**
 * The foreground notification of the library's services, shown with the icon, title and text the
 * client gave DriverMonitor.
 */
final class NotificationFactory
{
    private static final String CHANNEL_ID = "dalladex.lib.monitor";

    static Notification createNotification(Context context)
    {
        Notification.Builder builder;
        // From API 26 a notification needs a channel. It is created only when absent, at low
        // importance, and named with the title of that moment, so later titles do not rename it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null && manager.getNotificationChannel(CHANNEL_ID) == null) {
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, DriverMonitor.foregroundTitle,
                        NotificationManager.IMPORTANCE_LOW));
            }
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        // A positive DriverMonitor.cameraId is used as the small icon's resource id; zero or below
        // falls back to the platform camera icon.
        int icon = DriverMonitor.cameraId > 0 ? DriverMonitor.cameraId : android.R.drawable.ic_menu_camera;
        return builder.setSmallIcon(icon)
                .setContentTitle(DriverMonitor.foregroundTitle)
                .setContentText(DriverMonitor.foregroundText)
                .setOngoing(true)
                .build();
    }
}
