/*
 * Checks the quick-start video flow: choosing a video from the home screen's drawer starts
 * QuickStartVideoActivity with the video's URL in VIDEO_URL. Choosing again on the video screen
 * changes the video view's path in place. chooseVideo opens the drawer's last group, clicks its
 * third child (id 8) and then picks an item in the alert dialog that opens.
 */
package com.pellebex.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;

import com.pellebex.R;
import com.pellebex.TestSession;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** Quick-start videos (J23): the drawer's help item 8, ItemDialog's two choices, VideoViewCustom. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ZDDriverApplication.class)
public class QuickStartVideoActivityTest {

    /**
     * In the chooser dialog, item 0 leads to this URL and item 1 leads to OVERVIEW, as the test's
     * two choices show.
     */
    private static final String INSTALLATION = "https://media.example/videos/ZonePro_Installation_960x540.mp4";
    private static final String OVERVIEW = "https://media.example/videos/ZonePro_Overview__Video_1280x720.mp4";

    @Before
    public void connect() throws Exception {
        TestSession.connect();
    }

    @Test
    public void chooserOpensTheChosenVideoAndSwitchesItInPlace() {
        ZoneProActivity home = Robolectric.buildActivity(ZoneProActivity.class).setup().get();
        chooseVideo(home, 1);
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(QuickStartVideoActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(OVERVIEW, next.getStringExtra("VIDEO_URL"));

        ActivityController<QuickStartVideoActivity> controller =
                Robolectric.buildActivity(QuickStartVideoActivity.class, next).setup();
        QuickStartVideoActivity video = controller.get();
        // The activity gives the VIDEO_URL extra to its video view as the path.
        assertEquals(OVERVIEW, shadowOf(video.videoView).getVideoPath());

        // Chosen again on the video screen: the source changes there, and stays after a pause.
        chooseVideo(video, 0);
        // Pausing and resuming after the second choice checks that the new path is not reset to
        // the URL in the launching intent.
        controller.pause().resume();
        assertEquals(INSTALLATION, shadowOf(video.videoView).getVideoPath());
    }

    /** Drawer: the help group's third child (id 8), then the dialog's item at position. */
    private static void chooseVideo(Activity activity, int position) {
        shadowOf(Looper.getMainLooper()).idle();
        ExpandableListView drawer = activity.findViewById(R.id.drawer_menu_list);
        // The help group is taken to be the last group of the drawer's adapter.
        int help = drawer.getExpandableListAdapter().getGroupCount() - 1;
        drawer.expandGroup(help);
        // A child's flat position counts the group rows and expanded children above it, so it is
        // computed from the packed position rather than fixed.
        int flat = drawer.getFlatListPosition(ExpandableListView.getPackedPositionForChild(help, 2));
        drawer.performItemClick(new View(activity), flat, 8);
        // Clicks the given item on the newest alert dialog, then idles so the chosen video is
        // started or applied.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(position);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
