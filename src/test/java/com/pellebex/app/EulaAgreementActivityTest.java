/*
 * Follows a deep-link sign-in through the terms screen, declining once and then accepting. The
 * link carries a user name in the zdDriverAppUserName query parameter and resolves to
 * LoginActivity, which signs that user in and starts EulaAgreementActivity. Declining must log out
 * both locally and on the server, and a plain launch afterwards must start nothing. The same link
 * is then followed again; accepting leads to the home screen and marks the terms accepted on the
 * user's record.
 */
package com.pellebex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.google.gson.JsonObject;
import com.pellebex.R;
import com.pellebex.TestSession;
import com.pellebex.infra.prefs.PrefsConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.backend.FleetBackend;

/** J2: a Geotab Drive deep link signs in a driver who accepts the terms, then reaches the home screen; declining signs out. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ZDDriverApplication.class)
public class EulaAgreementActivityTest {

    private FleetBackend backend;

    @Before
    public void connect() throws Exception {
        backend = TestSession.connect();
    }

    @Test
    public void geotabDeepLinkAndAcceptedTermsReachTheHomeScreen() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("pellebex://login?zdDriverAppUserName=geotab.driver@fleet.example"));
        // resolveActivity checks that the manifest routes this scheme and host to LoginActivity,
        // without starting anything.
        assertEquals(LoginActivity.class.getName(),
                RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0).activityInfo.name);
        // Built with the link, login moves straight on to the terms screen without the form being
        // filled.
        Intent eula = TestSession.nextStarted(Robolectric.buildActivity(LoginActivity.class, link).setup().get());
        assertEquals(EulaAgreementActivity.class.getName(), eula.getComponent().getClassName());

        // Declining ends the session, here and on the server; the launcher shows the sign-in form
        EulaAgreementActivity declined = Robolectric.buildActivity(EulaAgreementActivity.class, eula).setup().get();
        declined.findViewById(R.id.decline).performClick();
        assertEquals(LoginActivity.class.getName(), TestSession.nextStarted(declined).getComponent().getClassName());
        assertEquals(0, backend.records("Session").size());
        assertTrue(new PrefsConfig().getToken().isEmpty());
        // A fresh login screen without the link starts nothing, so no sign-in is left over.
        assertNull(shadowOf(Robolectric.buildActivity(LoginActivity.class).setup().get()).getNextStartedActivity());

        // The link is followed again because declining ended the earlier session.
        eula = TestSession.nextStarted(Robolectric.buildActivity(LoginActivity.class, link).setup().get());
        EulaAgreementActivity activity = Robolectric.buildActivity(EulaAgreementActivity.class, eula).setup().get();
        activity.findViewById(R.id.accept).performClick();
        assertEquals(ZoneProActivity.class.getName(), TestSession.nextStarted(activity).getComponent().getClassName());
        // Index 2 is the third User record, expected to be the linked user, and accepting sets its
        // terms flag.
        JsonObject user = backend.records("User").get(2);
        assertTrue(user.get("IsZdDriveTermsAndConditionAccepted").getAsBoolean());
        // User id 9 in preferences shows that the linked user is the one signed in.
        assertEquals(9, new PrefsConfig().getLongValue("UserId"));
    }
}
