/*
 * Feeds FCMService push bundles the way Firebase would deliver them, then checks the effects on
 * stored settings, posted notifications, the message inbox and the backend's records. Each test
 * connects a session and creates a new service. push() builds a bundle with MessageTypeId, Data,
 * Title and Message, hands it to onMessageReceived, and drains the main looper so that posted work
 * has run before the assertions. Types 1 to 3 change stored settings, type 4 carries a driver
 * message and type 5 asks for the device log. The token test checks that onNewToken's value
 * reaches the user's record at sign-in.
 */
package com.pellebex.infra.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;
import com.pellebex.R;
import com.pellebex.TestBackend;
import com.pellebex.TestSession;
import com.pellebex.app.LoginActivity;
import com.pellebex.app.MessageActivity;
import com.pellebex.app.ZDDriverApplication;
import com.pellebex.app.fragments.MessageInboxFragment;
import com.pellebex.core.constants.AppConstants;
import com.pellebex.core.models.response.EventConfigurationModel;
import com.pellebex.infra.prefs.PrefsConfig;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Push messages (J25): the five types handed to FCMService as Firebase would, and the token. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ZDDriverApplication.class)
public class FCMServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private FCMService service;

    @Before
    public void connect() throws Exception {
        TestSession.connect();
        // Built through Robolectric so the service is attached to the application and its onCreate
        // has run before the first push.
        service = Robolectric.buildService(FCMService.class).create().get();
    }

    @Test
    public void newTokenIsSentToTheServerAtSignIn() {
        // The token arrives before sign-in; the test expects it to be kept and sent once the
        // driver signs in.
        service.onNewToken("fcm-token-7");
        TestSession.signIn("driver1", "Driver@123");
        // The upload finishes later than sign-in, so the test waits for the FCMToken field on the
        // record before it reads the field.
        TestBackend.await(() -> driver1().has("FCMToken"));
        assertEquals("fcm-token-7", driver1().get("FCMToken").getAsString());
    }

    @Test
    public void configurationPushesAreStored() throws Exception {
        // Type 1 carries one feature setting, stored under its FeatureType key in the
        // zoneProConfiguration map.
        push(1, "{\"FeatureType\":\"HarshBraking\",\"Value\":0.6,\"IsDriverNotification\":true,\"IsBeepBeforeTts\":false,\"IsActive\":true}");
        HashMap<String, EventConfigurationModel> configs = new PrefsConfig().getZoneProSetting("zoneProConfiguration");
        assertEquals(0.6, configs.get("HarshBraking").getValue(), 0.0);
        assertTrue(configs.get("HarshBraking").isDriverNotification());
        assertFalse(configs.get("HarshBraking").isBeepBeforeTts());
        // Index 0 is the notification from this first push; tapping it opens LoginActivity.
        Notification notification = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals(LoginActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        // Type 2 carries active flags keyed by EventType; only the flag changes, and the 0.6 value
        // from the first push stays.
        push(2, "[{\"EventType\":\"HarshBraking\",\"IsActive\":false}]");
        configs = new PrefsConfig().getZoneProSetting("zoneProConfiguration");
        assertFalse(configs.get("HarshBraking").isDriverFeedbackActive());
        assertEquals(0.6, configs.get("HarshBraking").getValue(), 0.0);

        // Type 3 fills the trip automation preferences: AutoStartSpeed 12 and AutoEndTimeDuration
        // 4 are read back as the floats 12 and 4.
        push(3, "{\"IsAutoStart\":true,\"AutoStartSpeed\":12,\"IsAutoEnd\":true,\"AutoEndSpeed\":3,\"AutoEndTimeDuration\":4}");
        PrefsConfig prefs = new PrefsConfig();
        assertTrue(prefs.getBooleanValue("TRIP_AUTOMATION_ENABLED"));
        assertEquals(12f, prefs.getFloatValue("TRIP_AUTOMATION_START_SPEED"), 0f);
        assertEquals(4f, prefs.getFloatValue("TRIP_AUTOMATION_END_TIME"), 0f);
    }

    @Test
    public void messagePushOpensTheMessagesOrRefreshesTheInbox() {
        TestSession.confirmVehicle("driver1", "Driver@123", "Truck 101");
        String message = "{\"Id\":304,\"Text\":\"Gate code is 4411\",\"DeliveredDate\":\"2026-12-16T16:00:00\",\"OptionValue\":\"OK\"}";
        // The push comes after sign-in and vehicle confirmation, and the notification it posts
        // opens MessageActivity.
        push(4, message);
        Notification notification = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals(MessageActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        // With the messages screen in front, the inbox is fetched again and nothing is posted.
        MessageActivity messages = Robolectric.buildActivity(MessageActivity.class,
                shadowOf(notification.contentIntent).getSavedIntent()).setup().get();
        // Clears the first push's notification so that the empty check at the end sees only what
        // the second push posted.
        notifications().cancelAll();
        ListView inbox = inbox(messages);
        TestBackend.await(() -> inbox.getAdapter() != null);
        // The inbox gets a new adapter object when it is refreshed, so an identity comparison
        // shows whether it was fetched again.
        ListAdapter before = inbox.getAdapter();
        push(4, message);
        TestBackend.await(() -> inbox.getAdapter() != before);
        assertNotSame(before, inbox.getAdapter());
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
    }

    @Test
    public void logPullUploadsTheDeviceLog() throws Exception {
        TestSession.signIn("driver1", "Driver@123");
        // The log file is named for today's date in yyyyMMdd form inside the .ZDDrive folder of
        // the app directory.
        File log = new File(AppConstants.APP_DIRECTORY + File.separator + ".ZDDrive",
                "log-zd-" + new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date()) + ".txt");
        // Makes the folder, since the sandbox's file system may not have it yet.
        log.getParentFile().mkdirs();
        Files.write(log.toPath(), "trip started\n".getBytes());

        // Type 5 asks for the log; LogId 55 comes back on the upload as the string "55".
        push(5, "{\"LogId\":55,\"LogDate\":\"2026-12-17\",\"DateDifference\":0}");
        TestBackend.await(() -> !TestBackend.server().records("DeviceLog").isEmpty());
        JsonObject upload = TestBackend.server().records("DeviceLog").get(0);
        assertEquals("55", upload.get("LogId").getAsString());
        assertEquals(log.getName(), upload.getAsJsonArray("Files").get(0).getAsJsonObject().get("FileName").getAsString());
        // 7 is the UserId of driver1, the same id that driver1() filters the backend's users on.
        assertEquals(7, upload.get("UserId").getAsLong());
        // The pending flag is still set while the upload runs, so the test also waits for it to
        // clear.
        TestBackend.await(() -> !new PrefsConfig().getBooleanValue("UPLOAD_DEVICE_LOG_PENDING"));
    }

    private void push(int type, String data) {
        Bundle bundle = new Bundle();
        bundle.putString("MessageTypeId", String.valueOf(type));
        bundle.putString("Data", data);
        bundle.putString("Title", "ZD Drive");
        bundle.putString("Message", "Update " + type);
        service.onMessageReceived(new RemoteMessage(bundle));
        // Runs what onMessageReceived posted to the main thread, so notifications and saved
        // settings exist once push returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static ListView inbox(MessageActivity activity) {
        // Idles first so that setup's fragment transactions have run and the inbox fragment is
        // attached before the search.
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments())
            if (fragment instanceof MessageInboxFragment) return fragment.getView().findViewById(R.id.message_list);
        throw new AssertionError("no inbox");
    }

    private static JsonObject driver1() {
        // findFirst().get() throws if no backend user has UserId 7.
        return TestBackend.server().records("User").stream()
                .filter(u -> u.get("UserId").getAsLong() == 7).findFirst().get();
    }
}
