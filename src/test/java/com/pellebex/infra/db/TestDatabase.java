package com.pellebex.infra.db;

import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Handler;

import com.pellebex.TestBackend;
import com.pellebex.app.ZDDriverApplication;
import com.pellebex.app.utils.ApplicationLifecycleHandler;
import com.pellebex.infra.alarms.ZDAlarmManager;
import com.pellebex.infra.services.EventCaptureService;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * Robolectric keeps the app's statics (SQLiteDataHelper's open database among them) and the work
 * an earlier test left running from one test to the next, while each test gets a new application
 * and new files. Call reset() in @Before to start as a fresh install in a new process, with this
 * test's own database.
 */
public final class TestDatabase {

    private TestDatabase() {
    }

    /**
     * Ends what earlier tests left (see freshProcess) and closes the database SQLiteDataHelper
     * holds, so its next getInstance opens this test's file.
     */
    public static void close() throws Exception {
        freshProcess();
        Field field = SQLiteDataHelper.class.getDeclaredField("sqlDb");
        field.setAccessible(true);
        SQLiteDatabase db = (SQLiteDatabase) field.get(null);
        if (db != null) {
            db.close();
        }
        field.set(null, null);
    }

    public static SQLiteDatabase reset() throws Exception {
        close();
        return SQLiteDataHelper.getInstance(RuntimeEnvironment.getApplication()).getDatabase();
    }

    /**
     * What a new process starts with: the AsyncTasks and HTTP calls of earlier tests have ended
     * and what they posted back is dropped unrun (it would run on this test's app and database),
     * and the app's process-wide statics have their start values.
     */
    private static void freshProcess() throws Exception {
        // AsyncTasks run one after another, so this one runs once the earlier ones have ended
        FutureTask<Void> last = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(last);
        last.get(10, TimeUnit.SECONDS);
        Field results = AsyncTask.class.getDeclaredField("sHandler");
        results.setAccessible(true);
        if (results.get(null) != null) ((Handler) results.get(null)).removeCallbacksAndMessages(null);
        TestBackend.dropEarlierAnswers();

        ZDDriverApplication.Companion app = ZDDriverApplication.Companion;
        app.setCurrentLocation(null);
        app.setTimezone(null);
        app.setCountryCode("");
        app.setViennaUnit((byte) 0);
        app.setSpeedUnit((short) 0);
        app.setBlipSpeed(0.0);
        app.setBlipDistance(0.0);
        app.setCriticalEvent(false);
        app.setEventSyncingInProgress(false);
        app.setEventMediaSyncingInProgress(false);
        app.setTripSyncingInProgress(false);
        app.setShowAutoStartPopup(false);
        ApplicationLifecycleHandler.currentActivity = null;
        EventCaptureService.isTTScurrentlyRunning = false;
        ZDAlarmManager.INSTANCE.removeConnectionTimeOutAlarm();
        ZDAlarmManager.INSTANCE.setAlarmManager(null);
        ZDAlarmManager.INSTANCE.setIdleEventPendingIntent(null);
        ZDAlarmManager.INSTANCE.setAutoEndTripPendingIntent(null);
    }
}
