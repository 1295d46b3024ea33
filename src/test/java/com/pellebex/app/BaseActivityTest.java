/*
 * Tests the navigation drawer and the log out shared by screens built on BaseActivity. tap and
 * click drive the ExpandableListView by turning packed group or child positions into flat
 * positions, and they idle the main looper so posted handlers run. takeSnackbar finds the
 * disabled-while-tracking message by walking the content view tree and then removes it, so each
 * later check needs a new one. While monitoring, every drawer entry and log out must be blocked.
 * Otherwise entries open their screens, and log out clears the session, the token, the user id and
 * the user rows while keeping the remembered credentials for the next sign-in form.
 */
package com.pellebex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.pellebex.R;
import com.pellebex.TestSession;
import com.pellebex.infra.db.repositories.UserRepo;
import com.pellebex.infra.prefs.PrefsConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.backend.FleetBackend;

/** The drawer (J3) and log out (J4). */
@RunWith(RobolectricTestRunner.class)
@Config(application = ZDDriverApplication.class)
public class BaseActivityTest {

    /**
     * Group index of the drawer's Help entry, the only group whose children are tapped here.
     */
    private static final int HELP = 5;

    private FleetBackend backend;

    @Before
    public void connect() throws Exception {
        backend = TestSession.connect();
    }

    @Test
    public void eachEntryOpensItsScreen() {
        // From home, groups 2 to 4 open profile, upload status and settings; from profile, group 0
        // leads back home.
        assertEquals(ProfileActivity.class.getName(), tap(ZoneProActivity.class, 2, -1).getComponent().getClassName());
        assertEquals(UploadStatusActivity.class.getName(), tap(ZoneProActivity.class, 3, -1).getComponent().getClassName());
        assertEquals(SettingsActivity.class.getName(), tap(ZoneProActivity.class, 4, -1).getComponent().getClassName());
        assertEquals(ZoneProActivity.class.getName(), tap(ProfileActivity.class, 0, -1).getComponent().getClassName());
        // Help's first two children are told apart by the boolean extra each one puts on the
        // started intent.
        assertTrue(tap(ProfileActivity.class, HELP, 0).getBooleanExtra("isLiveViewToBeShow", false));
        assertTrue(tap(ProfileActivity.class, HELP, 1).getBooleanExtra("isDiagnosticToBeShow", false));
    }

    @Test
    public void whileMonitoringEveryEntryShowsTheSnackbar() {
        // Monitoring is set before the screen is built, so the drawer sees it from the start.
        new PrefsConfig().setBooleanValue("isMonitoring", true);
        ZoneProActivity home = Robolectric.buildActivity(ZoneProActivity.class).setup().get();
        ExpandableListView drawer = home.findViewById(R.id.drawer_menu_list);
        shadowOf(Looper.getMainLooper()).idle();
        // Every group is clicked without being expanded, Help included, and each click must show
        // the snackbar.
        for (int group = 0; group < drawer.getExpandableListAdapter().getGroupCount(); group++) {
            click(drawer, ExpandableListView.getPackedPositionForGroup(group));
            assertTrue(takeSnackbar(home));
        }
        // Help is then expanded so its first three children can be clicked as well.
        drawer.expandGroup(HELP);
        for (int child = 0; child < 3; child++) {
            click(drawer, ExpandableListView.getPackedPositionForChild(HELP, child));
            assertTrue(takeSnackbar(home));
        }
        // Log out is blocked too: no screen starts and home does not finish.
        home.findViewById(R.id.rl_menu_logout).performClick();
        assertTrue(takeSnackbar(home));
        assertNull(shadowOf(home).getNextStartedActivity());
        assertFalse(home.isFinishing());
    }

    /** driver1 signs in with remember me, then logs out from the drawer of the home screen. */
    @Test
    public void logOutEndsTheSessionAndKeepsTheRememberedCredentials() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.email)).setText("driver1");
        ((EditText) login.findViewById(R.id.password)).setText("Driver@123");
        // Ticking remember me is what keeps the username and password for the form shown after log
        // out.
        login.findViewById(R.id.remember_me).performClick();
        login.findViewById(R.id.email_sign_in_button).performClick();
        // Waits for the screen started after sign-in; by then the backend holds one session.
        TestSession.nextStarted(login);
        assertEquals(1, backend.records("Session").size());

        // Home is built directly, as the screen a signed-in driver reaches.
        ZoneProActivity home = Robolectric.buildActivity(ZoneProActivity.class).setup().get();
        home.findViewById(R.id.rl_menu_logout).performClick();
        Intent next = TestSession.nextStarted(home);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // Log out removes the session on the server as well as the local token, the user id and
        // the user rows.
        assertTrue(backend.records("Session").isEmpty());
        assertEquals("", new PrefsConfig().getToken());
        assertEquals(0, new PrefsConfig().getLongValue("UserId"));
        assertTrue(new UserRepo(home).getRecords(null, null, null, null).isEmpty());

        // A login screen built from log out's intent shows the remembered credentials but does not
        // sign in on its own.
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        assertEquals("driver1", ((EditText) again.findViewById(R.id.email)).getText().toString());
        assertEquals("Driver@123", ((EditText) again.findViewById(R.id.password)).getText().toString());
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    /** Opens screen, taps the drawer's group (child < 0) or the group's child; returns what it started. */
    private static Intent tap(Class<? extends BaseActivity> screen, int group, int child) {
        // Each call builds a fresh screen, so one tap never depends on another.
        BaseActivity activity = Robolectric.buildActivity(screen).setup().get();
        ExpandableListView drawer = activity.findViewById(R.id.drawer_menu_list);
        // Idling lets the drawer's adapter put its rows in place before the click.
        shadowOf(Looper.getMainLooper()).idle();
        if (child < 0) {
            click(drawer, ExpandableListView.getPackedPositionForGroup(group));
        } else {
            // A child has a flat list position only once its group is expanded.
            drawer.expandGroup(group);
            click(drawer, ExpandableListView.getPackedPositionForChild(group, child));
        }
        // Navigation must finish the current screen as well as start the next one.
        assertTrue(activity.isFinishing());
        return shadowOf(activity).getNextStartedActivity();
    }

    private static void click(ExpandableListView drawer, long packed) {
        // performItemClick takes a flat position, so the packed position is converted first; a new
        // empty View and id 0 are passed for the row.
        drawer.performItemClick(new View(drawer.getContext()), drawer.getFlatListPosition(packed), 0);
        // Idle so that handlers posted by the click run before the caller checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** True when the snackbar shows; it is then taken off the screen, so the next must be a new one. */
    private static boolean takeSnackbar(BaseActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        String text = activity.getString(R.string.menu_disabled_while_tracking_text);
        // The snackbar is searched for under the activity's content view.
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (shows(content.getChildAt(i), text)) {
                // Removing it means the next call succeeds only if a new snackbar was shown after
                // this one.
                content.removeViewAt(i);
                return true;
            }
        }
        return false;
    }

    /**
     * Depth-first search for a TextView whose text equals the message; contentEquals compares
     * against any CharSequence, including styled text.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return true;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
        return false;
    }
}
