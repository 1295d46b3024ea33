/*
 * Drives the messaging screens under Robolectric against the test backend, after setup has signed
 * driver1 in and confirmed Truck 101. One test reads the inbox page of the ViewPager and opens the
 * compose screen from the toolbar. It checks that only a non-blank message reaches the server, and
 * that the message then shows on the sent page once the list screen resumes. The other test taps
 * the first inbox row and checks the server's read flag and the reply chosen on the detail screen.
 * The helpers list and message find a page's ListView and a server record by id.
 */
package com.pellebex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.google.gson.JsonObject;
import com.pellebex.R;
import com.pellebex.TestBackend;
import com.pellebex.TestSession;
import com.pellebex.app.fragments.MessageInboxFragment;
import com.pellebex.app.fragments.MessageSentFragment;
import com.pellebex.core.models.MessageModel;
import com.pellebex.infra.prefs.PrefsConfig;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Messages (J16) of driver1 on Truck 101: inbox, sent, compose, detail, reply and read mark. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ZDDriverApplication.class)
public class MessageActivityTest {

    /**
     * Built and set up before each test; the first test pauses it while the compose screen runs
     * and resumes it afterwards.
     */
    private ActivityController<MessageActivity> controller;

    @Before
    public void confirmTruck101() throws Exception {
        // The order matters: the session is connected, then the vehicle is confirmed, then
        // MessageActivity is built, so the screen starts with a confirmed vehicle.
        TestSession.connect();
        TestSession.confirmVehicle("driver1", "Driver@123", "Truck 101");
        controller = Robolectric.buildActivity(MessageActivity.class).setup();
    }

    @Test
    public void inboxFromTheServerAndComposedMessageInTheSentList() {
        ListView inbox = list(MessageInboxFragment.class);
        // The adapter stays null until the inbox has loaded, so the wait polls for it before any
        // row is counted.
        TestBackend.await(() -> inbox.getAdapter() != null);
        assertEquals(2, inbox.getAdapter().getCount());
        MessageModel first = (MessageModel) inbox.getAdapter().getItem(0);
        assertEquals("Can you take the extra load at dock 4?", first.getText());
        // Row 0 is message 301, which the second test shows is still unread at this point; an
        // unread message gets the bold text style.
        assertEquals(Typeface.BOLD, first.getTextStyle());

        // The sent tab: nothing sent yet.
        ((ViewPager) controller.get().findViewById(R.id.viewpager)).setCurrentItem(1);
        ListView sent = list(MessageSentFragment.class);
        TestBackend.await(() -> sent.getAdapter() != null);
        // With nothing sent, the list is hidden as INVISIBLE even though its adapter already
        // exists.
        assertEquals(View.INVISIBLE, sent.getVisibility());

        // Compose from the toolbar: an empty message is refused, a typed one is sent.
        shadowOf(controller.get()).clickMenuItem(R.id.add_driver);
        // The menu click only records the started intent, so the compose activity is built from
        // that intent by hand, and the list screen is paused as it would be when covered.
        Intent composeIntent = shadowOf(controller.get()).getNextStartedActivity();
        controller.pause();
        MessageComposeActivity compose = Robolectric.buildActivity(MessageComposeActivity.class, composeIntent).setup().get();
        EditText text = compose.findViewById(R.id.description);
        // Text that is only spaces counts as empty: the send is refused with the
        // error_empty_message toast and nothing reaches the server.
        text.setText("   ");
        compose.findViewById(R.id.send).performClick();
        assertEquals(compose.getString(R.string.error_empty_message), ShadowToast.getTextOfLatestToast());
        text.setText("Arrived at dock 4");
        compose.findViewById(R.id.send).performClick();
        TestBackend.await(compose::isFinishing);
        List<JsonObject> sentOnServer = TestBackend.server().records("Message").stream()
                .filter(m -> m.has("SentBy")).collect(Collectors.toList());
        assertEquals(1, sentOnServer.size());
        assertEquals("Arrived at dock 4", sentOnServer.get(0).get("Text").getAsString());
        assertEquals(101, sentOnServer.get(0).get("VehicleId").getAsLong());
        // An empty BugReport table shows that the send filed no error report with the server.
        assertTrue(TestBackend.server().records("BugReport").isEmpty());

        // Resuming the list screen makes the sent page load again; the list turns VISIBLE once it
        // holds the one new message.
        controller.resume();
        TestBackend.await(() -> sent.getAdapter().getCount() == 1);
        assertEquals(View.VISIBLE, sent.getVisibility());
    }

    @Test
    public void readMarkAndReplyWithAnOptionReachTheServer() {
        ListView inbox = list(MessageInboxFragment.class);
        TestBackend.await(() -> inbox.getAdapter() != null);
        // getView builds row 0 together with its click handling; clicking it marks only message
        // 301 read, while 302 stays unread.
        inbox.getAdapter().getView(0, null, inbox).performClick();
        TestBackend.await(() -> message(301).get("IsMessageRead").getAsBoolean());
        assertFalse(message(302).get("IsMessageRead").getAsBoolean());

        // The row click started MessageDetailActivity, which is built from that intent so the test
        // can answer the message.
        Intent detailIntent = shadowOf(controller.get()).getNextStartedActivity();
        MessageDetailActivity detail = Robolectric.buildActivity(MessageDetailActivity.class, detailIntent).setup().get();
        RadioGroup options = detail.findViewById(R.id.reply_options_list);
        assertEquals(2, options.getChildCount());
        RadioButton yes = (RadioButton) options.getChildAt(0);
        assertEquals("Yes", yes.getText().toString());
        // Choosing an option sends it as the reply and closes the detail screen; it also sets
        // REFRESH_INBOX_MESSAGE_LIST in the preferences.
        yes.performClick();
        TestBackend.await(detail::isFinishing);
        assertEquals("Yes", message(301).get("Reply").getAsString());
        assertTrue(new PrefsConfig().getBooleanValue("REFRESH_INBOX_MESSAGE_LIST"));
    }

    /**
     * Idles the main looper so the pager's fragments are attached, then returns the message_list
     * of the first fragment of the given class; fails the test if no such fragment is shown.
     */
    private ListView list(Class<? extends Fragment> page) {
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment fragment : controller.get().getSupportFragmentManager().getFragments())
            if (page.isInstance(fragment)) return fragment.getView().findViewById(R.id.message_list);
        throw new AssertionError(page.getSimpleName() + " not shown");
    }

    /**
     * Returns the server's Message record with the given Id; get() throws if no record matches.
     */
    private static JsonObject message(long id) {
        return TestBackend.server().records("Message").stream()
                .filter(m -> m.get("Id").getAsLong() == id).findFirst().get();
    }
}
