/*
 * Checks that a boot-completed broadcast, delivered through the manifest's receiver, leaves
 * exactly one alarm and opens ExitActivity. That alarm must repeat daily for the device log action
 * and fire at local midnight no more than a day ahead. Alarms are cancelled first, so the count
 * covers only what the receiver schedules.
 */
package com.pellebex.infra.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.pellebex.app.ExitActivity;
import com.pellebex.core.constants.Actions;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** Boot (J28): the manifest's receiver starts the day's log file and schedules the daily one again. */
@RunWith(RobolectricTestRunner.class)
public class BootBroadcastReceiverTest {

    @Test
    public void bootSchedulesTheDailyLogFileAgain() {
        Application app = RuntimeEnvironment.getApplication();
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager alarms = shadowOf(alarmManager);
        // A reboot leaves no alarm.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) alarmManager.cancel(alarm.operation);

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // In Robolectric, broadcasts are delivered on the main looper, so the receiver runs only
        // when the looper is idled here, before the assertions.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm log = alarms.getScheduledAlarms().get(0);
        assertEquals(Actions.DEVICE_LOG_GENERATION, shadowOf(log.operation).getSavedIntent().getAction());
        assertEquals(AlarmManager.INTERVAL_DAY, log.getIntervalMs());
        Calendar midnight = Calendar.getInstance();
        midnight.setTimeInMillis(log.getTriggerAtMs());
        // Hour plus minute is zero only when both are zero, so the trigger falls at 00:00 local
        // time.
        assertEquals(0, midnight.get(Calendar.HOUR_OF_DAY) + midnight.get(Calendar.MINUTE));
        // This bounds the trigger to at most one day after now. At 23:30, for example, the
        // midnight 30 minutes away passes, and the one after it fails.
        assertTrue(log.getTriggerAtMs() - System.currentTimeMillis() <= AlarmManager.INTERVAL_DAY);
        // getNextStartedActivity takes the first activity started since the test began. If none
        // was started it returns null, and the test fails on getComponent.
        assertEquals(ExitActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
