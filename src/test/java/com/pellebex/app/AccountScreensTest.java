/*
 * Drives the account screens of a signed-in driver against the test backend and checks both what
 * the screens show and what the server recorded. Before each test, TestSession.connect resets the
 * database and the server, and signIn logs in as driver1, so every test starts from the same
 * server data. Responses arrive on OkHttp threads in real time, so the tests wait with
 * TestBackend.await, which idles the main looper until a condition holds. The helpers at the end
 * open Settings buttons, fill the password form and read the server's User record with UserId 7.
 */
package com.pellebex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.pellebex.R;
import com.pellebex.TestBackend;
import com.pellebex.TestSession;
import com.pellebex.core.interfaces.ResponseCallback;
import com.pellebex.core.models.BaseModel;
import com.pellebex.core.models.TripModel;
import com.pellebex.core.models.UserInfoModel;
import com.pellebex.core.models.VehicleLocationModel;
import com.pellebex.core.models.ZoneProEventModel;
import com.pellebex.core.models.ZoneProMediaModel;
import com.pellebex.infra.db.repositories.TripRepo;
import com.pellebex.infra.db.repositories.UserRepo;
import com.pellebex.infra.db.repositories.VehicleLocationRepo;
import com.pellebex.infra.db.repositories.ZoneProEventRepo;
import com.pellebex.infra.db.repositories.ZoneProMediaRepo;
import com.pellebex.infra.netio.DataRequest;
import com.pellebex.infra.prefs.PrefsConfig;
import com.pellebex.infra.services.EventCaptureService;
import com.pellebex.infra.services.EventMediaSyncService;
import com.pellebex.infra.services.EventSyncService;

import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Profile, settings, update check, change password, bug report and upload status (J10-J15) for driver1. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ZDDriverApplication.class)
public class AccountScreensTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void signIn() throws Exception {
        // Order matters: connect must reset the server and the database before signIn sends its
        // request. The intent that signIn returns is not used here.
        TestSession.connect();
        TestSession.signIn("driver1", "Driver@123");
    }

    @Test
    public void profileShowsTheServersUserAndOffersAddDriver() throws Exception {
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        // Waits until the latest dialog is no longer showing, which is taken here as the sign that
        // the profile's loading has ended.
        TestBackend.await(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Alex Morgan", text(profile, R.id.driver_name));
        assertEquals("alex.morgan@fleet.example", text(profile, R.id.email_id));
        assertEquals("Columbus Depot", text(profile, R.id.group_text));
        assertEquals("Eastern Standard Time", text(profile, R.id.timezone_text));
        // The profile answer is also kept locally: the user row with id 7 holds the same email and
        // group the screen shows.
        UserInfoModel user = new UserRepo(app).getRecord(null, "id=?", new String[]{"7"}, null);
        assertEquals("alex.morgan@fleet.example", user.getEmailId());
        assertEquals("Columbus Depot", user.getGroup());

        // Add driver from the toolbar.
        assertTrue(profile.menu.findItem(R.id.add_driver).isVisible());
        // clickMenuItem goes through the activity's menu handling; getNextStartedActivity then
        // pops the intent that handling started.
        shadowOf(profile).clickMenuItem(R.id.add_driver);
        Intent addDriver = shadowOf(profile).getNextStartedActivity();
        assertEquals(AddDriverActivity.class.getName(), addDriver.getComponent().getClassName());
        // This only checks that AddDriverActivity can be created and set up from that intent
        // without throwing.
        Robolectric.buildActivity(AddDriverActivity.class, addDriver).setup();
    }

    @Test
    public void changePasswordChecksThePolicyThenTheServer() {
        // The screen is opened from the intent that the Settings button started, so it receives
        // the same extras it would in the app.
        ChangePasswordActivity screen = open(ChangePasswordActivity.class, settingsClick(R.id.change_password));
        TestBackend.await(() -> !ShadowDialog.getLatestDialog().isShowing());

        // Breaks the policy (no symbol): refused on the screen, nothing sent.
        changePassword(screen, "Driver@123", "Driver1234");
        // The string resource is lowercased before the contains check, because the dialog embeds
        // it in lower case. The server's stored password still being Driver@123 shows no request
        // was sent.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .contains(app.getString(R.string.error_password_policy_5).toLowerCase()));
        assertEquals("Driver@123", user().get("Password").getAsString());

        // A good one is accepted.
        changePassword(screen, "Driver@123", "Fresh#2025");
        // isFinishing becomes true once the screen handles the server's success. After that, both
        // the server record and the saved pref must hold Fresh#2025.
        TestBackend.await(screen::isFinishing);
        assertEquals("Fresh#2025", user().get("Password").getAsString());
        assertEquals("Fresh#2025", new PrefsConfig().getString("Password"));

        // Changed meanwhile on another device: the server refuses the old password.
        HashMap<String, Object> params = new HashMap<>();
        // Sends the change directly through DataRequest with Fresh#2025 as the old password. The
        // server then holds Other#5678 while the app's pref still says Fresh#2025.
        params.put("UserId", 7L);
        params.put("OldPassword", "Fresh#2025");
        params.put("NewPassword", "Other#5678");
        params.put("ConfirmPassword", "Other#5678");
        // The callbacks are empty; the await below watches the server record instead of the
        // answer.
        new DataRequest<>(app, DataRequest.RequestType.CHANGE_PASSWORD, params, new ResponseCallback<BaseModel>() {
            public void onSuccess(BaseModel data) {
            }

            public void onFailure(String message, Boolean showToast) {
            }
        });
        TestBackend.await(() -> "Other#5678".equals(user().get("Password").getAsString()));
        ChangePasswordActivity again = open(ChangePasswordActivity.class, settingsClick(R.id.change_password));
        TestBackend.await(() -> !ShadowDialog.getLatestDialog().isShowing());
        // Fresh#2025 no longer matches on the server, so the server refuses and the screen shows
        // its message as a toast. The screen stays open and the pref is unchanged.
        changePassword(again, "Fresh#2025", "Newer#3036");
        TestBackend.await(() -> "The current password is incorrect.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(again.isFinishing());
        assertEquals("Fresh#2025", new PrefsConfig().getString("Password"));
    }

    @Test
    public void bugReportIsStoredByTheServer() {
        // Sending must store exactly one BugReport with the typed description and the app's
        // version.
        MessageComposeActivity compose = open(MessageComposeActivity.class, settingsClick(R.id.report_bug));
        ((EditText) compose.findViewById(R.id.description)).setText("Map freezes after a trip");
        compose.findViewById(R.id.send).performClick();
        TestBackend.await(compose::isFinishing);
        List<JsonObject> reports = TestBackend.server().records("BugReport");
        assertEquals(1, reports.size());
        assertEquals("Map freezes after a trip", reports.get(0).get("Description").getAsString());
        assertEquals("1.2.0", reports.get(0).get("AppVersion").getAsString());
        // No Message record may carry a SentBy field, so the report must not also be stored as a
        // sent message.
        assertTrue(TestBackend.server().records("Message").stream().noneMatch(m -> m.has("SentBy")));
    }

    @Test
    public void updateCheckWithTheSameAndANewerVersion() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        TestBackend.await(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Northwind Haulage", text(settings, R.id.company_text));

        // The server's ZDDriveAndroidVersion 29 is the installed version code.
        settings.findViewById(R.id.check_update).performClick();
        // No await is needed here: right after the click, the result dialog is already the latest
        // alert.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.no_update_text, app.getString(R.string.app_name)),
                shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Pressing the positive button on the no-update dialog must start no activity.
        assertNull(shadowOf(settings).getNextStartedActivity());

        // An older installed version: the update is offered and opens the store.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 28;
        settings.findViewById(R.id.check_update).performClick();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.app_update_available_text, app.getString(R.string.app_name)),
                shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button now opens an ACTION_VIEW intent at the store page for this package.
        Intent store = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.pellebex", store.getDataString());
    }

    @Test
    public void uploadStatusCountsThePendingRowsOfAFinishedTrip() throws Exception {
        // Builds trip 900 for user 7 with status 3, together with three events, three locations
        // and one media row, all tied to trip 900.
        TripModel trip = new TripModel();
        trip.setTripId(900);
        trip.setUserId(7);
        trip.setTripStatus(3);
        trip.setUuid("trip-900");
        trip.setTripStatusDateTime("2026-12-16T09:30:00");
        trip.setToken("token");
        trip.setTimeZone("UTC");
        trip.setStartDateTime("2026-12-16T08:00:00");
        trip.setEndDateTime("2026-12-16T09:30:00");
        new TripRepo(app).insert(trip);
        for (int i = 1; i <= 3; i++) {
            ZoneProEventModel event = new ZoneProEventModel();
            event.setEventId(i);
            event.setTripId(900);
            // Only event 3 is marked synced, so 2 of the 3 events stay pending.
            event.setSynced(i == 3);
            new ZoneProEventRepo(app).insert(event);
            VehicleLocationModel location = new VehicleLocationModel();
            location.setLocationId(i);
            location.setTripId(900);
            new VehicleLocationRepo(app).insert(location);
        }
        ZoneProMediaModel media = new ZoneProMediaModel();
        media.setMediaId(1);
        media.setTripId(900);
        new ZoneProMediaRepo(app).insert(media);
        while (shadowOf(app).getNextStartedService() != null) ;

        UploadStatusActivity screen = Robolectric.buildActivity(UploadStatusActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        LinearLayout list = screen.findViewById(R.id.data_list);
        // There is one row per trip. The 2 unsynced events, 1 media row and 3 location rows give
        // pending counts of 2, 1 and 3.
        assertEquals(1, list.getChildCount());
        View row = list.getChildAt(0);
        String pending = app.getString(R.string.status_pending_text);
        assertEquals(pending + " : 2", ((TextView) row.findViewById(R.id.event_upload_status)).getText().toString());
        assertEquals(pending + " : 1", ((TextView) row.findViewById(R.id.media_upload_status)).getText().toString());
        assertEquals(pending + " : 3", ((TextView) row.findViewById(R.id.location_upload_status)).getText().toString());
        // Opening the screen starts EventSyncService and then EventMediaSyncService, in that
        // order.
        assertEquals(EventSyncService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(EventMediaSyncService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // The initiate button must start EventCaptureService with MEDIA_PROCESS_INITIATION set to
        // true.
        screen.findViewById(R.id.initiate_media_process).performClick();
        Intent process = shadowOf(app).getNextStartedService();
        assertEquals(EventCaptureService.class.getName(), process.getComponent().getClassName());
        assertTrue(process.getBooleanExtra("MEDIA_PROCESS_INITIATION", false));
    }

    /** Opens Settings and taps the button; returns the intent it started. */
    private static Intent settingsClick(int button) {
        // Settings is built afresh for each call. The result is whatever intent the tapped button
        // started, or null if it started none.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(button).performClick();
        return shadowOf(settings).getNextStartedActivity();
    }

    private static <T extends Activity> T open(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /**
     * Confirm always gets the same value as the new password, so these tests never exercise a
     * mismatch between the two.
     */
    private static void changePassword(Activity screen, String current, String next) {
        ((EditText) screen.findViewById(R.id.current_password)).setText(current);
        ((EditText) screen.findViewById(R.id.new_password)).setText(next);
        ((EditText) screen.findViewById(R.id.confirm_password)).setText(next);
        screen.findViewById(R.id.done).performClick();
    }

    /**
     * Finds the server's User record with UserId 7; get() throws NoSuchElementException if no such
     * record exists.
     */
    private static JsonObject user() {
        return TestBackend.server().records("User").stream()
                .filter(u -> u.get("UserId").getAsLong() == 7).findFirst().get();
    }

    /**
     * The id must name a TextView in this activity; a missing view gives a NullPointerException.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
