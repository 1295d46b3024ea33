/*
 * Opens LoginActivity with a view intent built from a deep link and checks where the app goes next
 * in three cases: the link's own user has a trip running, another user's trip is running, or the
 * link names no user. Each test writes its preferences through PrefsConfig before open() builds
 * the activity, so the activity reads them during setup. answer() clicks a button on the newest
 * alert dialog and then drains the main looper, so the click's follow-up work has run before the
 * assertions. The backend from TestSession.connect() keeps the requests it receives, and tests
 * count the "Session" ones.
 */
package com.pellebex.app.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.pellebex.R;
import com.pellebex.TestSession;
import com.pellebex.app.EulaAgreementActivity;
import com.pellebex.app.LoginActivity;
import com.pellebex.app.ZDDriverApplication;
import com.pellebex.app.ZoneProActivity;
import com.pellebex.infra.prefs.PrefsConfig;
import com.pellebex.infra.services.EventCaptureService;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.backend.FleetBackend;

/** The Geotab Drive deep link (J2) while a trip is still running. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ZDDriverApplication.class)
public class GeotabUserLoginTest {

    /**
     * The link already has a query part, so tests add further parameters with "&", as in
     * "&isGeotabBookmarkCall=true".
     */
    private static final String LINK = "pellebex://login?zdDriverAppUserName=geotab.driver@fleet.example";

    private FleetBackend backend;

    @Before
    public void connect() throws Exception {
        // Runs before each test, and the backend.records("Session") checks read this backend.
        backend = TestSession.connect();
    }

    /** During the user's own trip a link opens the trip screen without a login, with its bookmark flag. */
    @Test
    public void ownRunningTripOpensTheHomeScreenWithoutALogin() {
        // The stored user name equals the one in LINK, and with the trip flag set this is the
        // own-trip case.
        new PrefsConfig().setString("Username", "geotab.driver@fleet.example");
        new PrefsConfig().setBooleanValue("MONITORING_INITIATED", true);
        Intent home = shadowOf(open(LINK + "&isGeotabBookmarkCall=true")).getNextStartedActivity();
        assertEquals(ZoneProActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(home.getBooleanExtra("IS_GEOTAB_USER", false));
        assertTrue(new PrefsConfig().getBooleanValue("GEOTAB_USER_BOOKMARK_CALL"));
        // No "Session" request was recorded, which shows the screen opened without a sign-in call.
        assertEquals(0, backend.records("Session").size());
    }

    /** driver1's trip runs: No keeps it and opens the trip screen; Yes ends it, counts 60 s, then signs in. */
    @Test
    public void anotherUsersRunningTripIsPromptedAndEnded() {
        // A different stored user, so the link's user meets a trip that is not theirs and gets the
        // prompt.
        TestSession.signIn("driver1", "Driver@123");
        new PrefsConfig().setBooleanValue("MONITORING_INITIATED", true);
        new PrefsConfig().setBooleanValue("isMonitoring", true);

        LoginActivity kept = open(LINK);
        // BUTTON_NEGATIVE is the No answer, which keeps the running trip.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(ZoneProActivity.class.getName(), shadowOf(kept).getNextStartedActivity().getComponent().getClassName());
        assertTrue(new PrefsConfig().getBooleanValue("IS_GEOTAB_USER_MANUAL_LOGIN"));

        // A second activity on the same preferences; answer() acts on the newest dialog, which is
        // this activity's prompt.
        LoginActivity login = open(LINK);
        answer(DialogInterface.BUTTON_POSITIVE);
        // The sign-in button is disabled while the countdown runs.
        assertFalse(login.findViewById(R.id.email_sign_in_button).isEnabled());
        assertEquals(EventCaptureService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        // Idling the main looper moves the countdown's posted work 30 s forward, so the timer has
        // reached 29 and nothing has started yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals("29", ((TextView) login.findViewById(R.id.timer_time)).getText().toString());
        assertNull(shadowOf(login).getNextStartedActivity());
        // One "Session" request is recorded at this point in the countdown.
        assertEquals(1, backend.records("Session").size());

        // 30 s plus 31 s is 61 s, past the 60 s countdown, so it has finished and the sign-in has
        // gone ahead.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals(View.INVISIBLE, login.findViewById(R.id.timer_layout).getVisibility());
        assertFalse(new PrefsConfig().getBooleanValue("MONITORING_INITIATED"));
        assertEquals(EulaAgreementActivity.class.getName(), TestSession.nextStarted(login).getComponent().getClassName());
    }

    /** A link that names no user opens the sign-in form, as the launcher does. */
    @Test
    public void linkWithoutAUserNameShowsTheSignInForm() {
        // Without zdDriverAppUserName the link is handled like a normal launch and the form stays
        // usable.
        LoginActivity login = open("pellebex://login?isGeotabBookmarkCall=true");
        assertFalse(new PrefsConfig().getBooleanValue("IS_GEOTAB_USER"));
        assertTrue(login.findViewById(R.id.email_sign_in_button).isEnabled());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    private static LoginActivity open(String link) {
        // setup() takes the activity through create, start and resume, so its intent handling has
        // run before this returns.
        return Robolectric.buildActivity(LoginActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
    }

    private static void answer(int button) {
        // getLatestAlertDialog returns the most recently shown dialog, so this must run right
        // after the open() whose prompt is being answered.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // The click's handlers may post work, and idling runs it before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
