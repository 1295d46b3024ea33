/*
 * Tests the sign-in form the launcher opens, covering a full sign-in, a refused empty password and
 * the forgotten-password link. A good sign-in must start vehicle selection. It must also leave
 * behind the session token, the user id, the credentials, the persisted-credentials flag and a
 * local user row. A missing field is caught on the device with a toast, with no dialog, no session
 * and no next screen. The forgot-password path sends a request keyed by the typed user name and
 * then shows a toast naming the address the link went to.
 */
package com.pellebex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;

import com.pellebex.R;
import com.pellebex.TestBackend;
import com.pellebex.TestSession;
import com.pellebex.infra.db.repositories.UserRepo;
import com.pellebex.infra.prefs.PrefsConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.backend.FleetBackend;

/** The start (J1): the launcher's sign-in form against the fleet backend stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ZDDriverApplication.class)
public class LoginActivityTest {

    private FleetBackend backend;

    @Before
    public void connect() throws Exception {
        backend = TestSession.connect();
    }

    @Test
    public void signInFromTheLauncherReachesVehicleSelection() throws Exception {
        // The package's launch intent must name LoginActivity, so the test starts from what the
        // launcher opens.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.pellebex");
        assertEquals(LoginActivity.class.getName(), launcher.getComponent().getClassName());
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, launcher).setup().get();
        // All sign-in controls are shown, while the timer layout stays hidden.
        for (int id : new int[]{R.id.email, R.id.password, R.id.remember_me, R.id.email_sign_in_button, R.id.forgotPassword})
            assertTrue(activity.findViewById(id).isShown());
        assertFalse(activity.findViewById(R.id.timer_layout).isShown());

        ((EditText) activity.findViewById(R.id.email)).setText("driver1");
        ((EditText) activity.findViewById(R.id.password)).setText("Driver@123");
        ((CheckBox) activity.findViewById(R.id.remember_me)).setChecked(true);
        activity.findViewById(R.id.email_sign_in_button).performClick();

        // A successful sign-in leads to vehicle selection, not straight to home.
        assertEquals(SelectVehicleActivity.class.getName(), TestSession.nextStarted(activity).getComponent().getClassName());
        PrefsConfig prefs = new PrefsConfig();
        // The stored token must be the one the backend created for this session.
        assertEquals(backend.records("Session").get(0).get("Token").getAsString(), prefs.getToken());
        assertEquals(7, prefs.getLongValue("UserId"));
        // With remember me checked, the password and user name are kept in preferences.
        assertEquals("Driver@123", prefs.getString("Password"));
        assertEquals("driver1", prefs.getString("Username"));
        assertTrue(prefs.getBooleanValue("LOGIN_CREDENTIALS_PERSISTED"));
        // The local user row is stored under the server's user id 7.
        assertEquals(7, new UserRepo(activity).getRecord(null, "id=?", new String[]{"7"}, null).getUserId());
    }

    @Test
    public void emptyPasswordIsRefusedWithoutARequest() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.email)).setText("driver1");
        activity.findViewById(R.id.email_sign_in_button).performClick();
        // Idle so the toast posted by the check is shown before it is read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(activity.getString(R.string.error_all_fields_required), ShadowToast.getTextOfLatestToast());
        // No dialog and no session show that the check ran before any request.
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(backend.records("Session").isEmpty());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void forgotPasswordSendsTheResetLink() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.email)).setText("driver1");
        activity.findViewById(R.id.forgotPassword).performClick();

        String sent = "A link to reset your password was sent to alex.morgan@fleet.example.";
        // The link is sent asynchronously, so the test waits until this toast appears.
        TestBackend.await(() -> sent.equals(ShadowToast.getTextOfLatestToast()));
        // The link request is recorded for user 7, found from the typed user name.
        assertEquals(7, backend.records("PasswordLink").get(0).get("UserId").getAsLong());
    }
}
