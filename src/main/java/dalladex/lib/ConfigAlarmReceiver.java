/*
 * Runs ConfigFetchService on a repeating alarm: scheduleAlarm registers a daily wake-up alarm
 * whose broadcast comes back to this receiver, and onReceive launches the service each time it
 * fires.
 */
package dalladex.lib;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

class ConfigAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // start the config fetch service
        ConfigFetchService.launch(context);
    }

    static void scheduleAlarm(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent fire = new Intent(context, ConfigAlarmReceiver.class);
        // The same intent with request code 0 yields the same PendingIntent, so calling
        // scheduleAlarm again replaces the alarm instead of adding a second one.
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, fire, PendingIntent.FLAG_IMMUTABLE);
        if (am != null) {
            // inexact daily repeat, first fired 15 minutes after calling scheduleAlarm()
            am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + (AlarmManager.INTERVAL_FIFTEEN_MINUTES),
                    AlarmManager.INTERVAL_DAY, pi);
        }
    }
}
