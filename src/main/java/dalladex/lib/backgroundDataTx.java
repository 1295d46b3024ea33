/*
 * Keeps a repeating background tick alive with one-shot alarms. Each broadcast this receiver gets
 * schedules the next alarm and then calls onTick on RideMonitor.
 */
package dalladex.lib;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.WakefulBroadcastReceiver;

public class backgroundDataTx extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
         // Rescheduling comes before onTick, so the next alarm is already set even if onTick
         // throws.
         try {
            scheduleAlarm(context.getApplicationContext());
            RideMonitor rideMonitor = RideMonitor.getInstance();
            if (rideMonitor != null) rideMonitor.onTick();
         } catch (Exception ex) {
            ex.printStackTrace();
         }
    }

   
    /**
     * Each call reuses request code 0 and the same action, so AlarmManager replaces the pending
     * alarm instead of adding another. Example: an interval of 120 seconds gives now plus 120000
     * ms.
     */
    static void     
        scheduleAlarm(Context context)
    {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // delivery alarm
        PendingIntent pendingIntentData =
                PendingIntent.getBroadcast(context, 0, new Intent("dalladex.call.backgroundDatatx"), PendingIntent.FLAG_IMMUTABLE);
        
        // Falls back to 2 minutes if the interval can't be read
        int intervalInSeconds = 120;
        try {
            intervalInSeconds = RideMonitor.alarmIntervalSeconds;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        
        long millis = System.currentTimeMillis() + (intervalInSeconds * 1000);
        
        // setExactAndAllowWhileIdle exists from API 23, setAlarmClock from API 21 and setExact
        // from API 19; older releases have only set.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
        {
            // Fires even while the device is idle
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, millis, pendingIntentData);
        }
        else if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP){
            alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(millis, pendingIntentData), pendingIntentData);
        }
        else if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, millis, pendingIntentData);
           
        }
        else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, millis, pendingIntentData);
        }
    }
}
