/*
 * Drives GoogleLocationClientService with made-up location fixes during a trip and checks which
 * alarms it leaves scheduled with AlarmManager. The preferences set up a signed-in, associated and
 * monitoring state, along with the speed and time limits for ending a trip. A sticky battery
 * broadcast reports USB power before the service is created. The speed between two fixes follows
 * from their distance and time, and the test reads the scheduled alarms through Robolectric's
 * shadow by the action of each PendingIntent's intent.
 */
package com.pellebex.infra.alarms;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;

import com.pellebex.app.ZDDriverApplication;
import com.pellebex.core.constants.Actions;
import com.pellebex.infra.db.TestDatabase;
import com.pellebex.infra.prefs.PrefsConfig;
import com.pellebex.infra.services.GoogleLocationClientService;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class ZDAlarmManagerTest {

    /**
     * During a tracked trip the location service arms the idle and auto-end alarms on slow fixes
     * and cancels them once the vehicle moves again.
     */
    @Test
    public void slowFixesArmIdleAndAutoEndAlarmsAndMovingCancelsThem() throws Exception {
        TestDatabase.reset();
        ZDDriverApplication app = ZDDriverApplication.getAppContext();
        PrefsConfig prefs = new PrefsConfig();
        prefs.setToken("session");
        prefs.setLongValue("VehicleId", 42);
        prefs.setBooleanValue("ZoneProAssociated", true);
        prefs.setBooleanValue("isMonitoring", true);
        prefs.setFloatValue("TRIP_AUTOMATION_END_SPEED", 36000f); // 36000 * 5 / 18000 = 10 m/s
        prefs.setFloatValue("TRIP_AUTOMATION_END_TIME", 3f);
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
        battery.putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB);
        // A sticky broadcast is kept by the system and handed to later registrations for
        // ACTION_BATTERY_CHANGED, so the plugged state can still be read after the service starts.
        app.sendStickyBroadcast(battery);
        GoogleLocationClientService service = Robolectric.buildService(GoogleLocationClientService.class).create().get();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

        service.onLocationChanged(fix(0, 0));
        // 10 m in 10 s is 1 m/s, well under the 10 m/s end speed, so this counts as slow.
        service.onLocationChanged(fix(10_000, 10)); // 1 m/s
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(actions(alarms).contains(Actions.ZONEPRO_IDLE_EVENT));
        assertTrue(actions(alarms).contains(Actions.ZONEPRO_AUTO_TRIP_END));
        // The index from actions() matches getScheduledAlarms() because actions() walks that list
        // in order.
        ShadowAlarmManager.ScheduledAlarm autoEnd = alarms.getScheduledAlarms().get(actions(alarms).indexOf(Actions.ZONEPRO_AUTO_TRIP_END));
        // The trigger time is measured against elapsedRealtime, and the lower bound of 170 000 ms
        // leaves room for time spent inside the service.
        long delay = autoEnd.getTriggerAtMs() - SystemClock.elapsedRealtime();
        assertTrue(delay > 170_000 && delay <= 180_000);
        assertTrue(prefs.getBooleanValue("IS_IDLE_ALARM_SET"));
        assertTrue(prefs.getBooleanValue("IS_AUTO_TRIP_END_ALARM_SET"));

        // 300 m more in 10 s is 30 m/s, above the end speed, so both alarms and both flags are
        // expected to be cleared.
        service.onLocationChanged(fix(20_000, 310)); // 30 m/s
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(actions(alarms).contains(Actions.ZONEPRO_IDLE_EVENT));
        assertFalse(actions(alarms).contains(Actions.ZONEPRO_AUTO_TRIP_END));
        assertFalse(prefs.getBooleanValue("IS_IDLE_ALARM_SET"));
        assertFalse(prefs.getBooleanValue("IS_AUTO_TRIP_END_ALARM_SET"));
    }

    /** A fix metres north of the first one, at the given time. */
    private static Location fix(long atMillis, double metresNorth) {
        Location location = new Location("gps");
        // About 111 133 m per degree of latitude turns metres north into degrees.
        location.setLatitude(52.0 + metresNorth / 111_133.0);
        location.setLongitude(4.0);
        // A fixed base time means fixes differ only by atMillis, which sets the speeds.
        location.setTime(1_700_000_000_000L + atMillis);
        return location;
    }

    private static List<String> actions(ShadowAlarmManager alarms) {
        List<String> actions = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // getSavedIntent returns the intent stored in the alarm's PendingIntent, whose action
            // names the alarm.
            actions.add(shadowOf(alarm.operation).getSavedIntent().getAction());
        }
        return actions;
    }
}
