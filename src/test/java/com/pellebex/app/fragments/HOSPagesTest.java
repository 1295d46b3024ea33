/*
 * Hosts HOSFragmentAdaptor in a ViewPager inside a bare FragmentActivity for a signed-in driver
 * and checks two of its pages. The log page at position 2 loads the driver's logs and loads them
 * again when the host comes back to the front. The report page at position 3 starts
 * EldReportActivity. The log page's add button starts AddLogsActivity, whose date spinner is then
 * checked. Pages are found by their android:switcher tag, so the pager needs an id and every page
 * must already be created.
 */
package com.pellebex.app.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.pellebex.R;
import com.pellebex.TestBackend;
import com.pellebex.TestSession;
import com.pellebex.app.AddLogsActivity;
import com.pellebex.app.EldReportActivity;
import com.pellebex.app.ZDDriverApplication;
import com.pellebex.core.adapter.viewpager.HOSFragmentAdaptor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * HOS pages (J24). The first commit names no host for HOSFragmentAdaptor, so the test hosts the
 * adaptor in a plain ViewPager, for a signed-in driver.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ZDDriverApplication.class)
public class HOSPagesTest {

    /**
     * Kept so the log test can take the host through pause, stop, restart, start and resume.
     */
    private ActivityController<FragmentActivity> controller;
    private FragmentActivity host;
    private ViewPager pager;

    @Before
    public void openPages() throws Exception {
        TestSession.connect();
        TestSession.signIn("driver1", "Driver@123");
        controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        host = controller.get();
        pager = new ViewPager(host);
        // The page tags include the pager's id, so the pager needs an id before the adapter is
        // set.
        pager.setId(View.generateViewId());
        // With the pager on page 0, a limit of 3 creates pages 0 to 3 at once, so page(2) and
        // page(3) exist without scrolling.
        pager.setOffscreenPageLimit(3);
        host.setContentView(pager);
        pager.setAdapter(new HOSFragmentAdaptor(host.getSupportFragmentManager(), host));
        // Idles so the adapter's fragment transactions commit before a test looks up any page.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void logPageLoadsTheDriversLogsWhenItComesUp() {
        ViewGroup days = page(2).getView().findViewById(R.id.log_item_container);
        // The day list fills only after the backend answers, so the test waits for its first
        // child.
        TestBackend.await(() -> days.getChildCount() > 0);

        assertEquals(1, days.getChildCount());
        // The first row view is kept to tell the reload apart: after coming back, the wait ends
        // when the list changes its count or holds a new row view.
        View first = days.getChildAt(0);
        // The driver leaves the pages (Add Log) and comes back: the page asks again.
        controller.pause().stop().restart().start().resume();
        TestBackend.await(() -> days.getChildCount() != 1 || days.getChildAt(0) != first);

        assertEquals(1, days.getChildCount());
        View day = days.getChildAt(0);
        // The reloaded list holds one day, and that row shows the date and the total distance in
        // miles.
        assertEquals("2026-12-16", text(day, R.id.log_date));
        assertEquals("182.4 Miles", text(day, R.id.distance));
        ViewGroup duties = day.findViewById(R.id.log_sub_item_container);
        assertEquals(3, duties.getChildCount());
        View onDuty = duties.getChildAt(0), second = duties.getChildAt(1);
        // The first duty's four fields, joined by spaces: start time, status, duration and place.
        assertEquals("06:00 ON 04:30 Columbus, OH", text(onDuty, R.id.time) + " " + text(onDuty, R.id.log_status)
                + " " + text(onDuty, R.id.duration) + " " + text(onDuty, R.id.address));
        assertEquals("Pre-trip inspection", text(onDuty, R.id.annotation_text1));
        // The second duty's status shows the d_text string, and its annotation container is empty.
        assertEquals(host.getString(R.string.d_text), text(second, R.id.log_status));
        assertEquals(0, ((ViewGroup) second.findViewById(R.id.annotation_container)).getChildCount());
    }

    @Test
    public void pagesOpenAddLogAndTheEldReport() {
        assertEquals(4, pager.getAdapter().getCount());
        page(3).getView().findViewById(R.id.generate_report_layout).performClick();
        // Only the started intent is checked here; the report activity is then built without that
        // intent, just to see that it sets up.
        assertEquals(EldReportActivity.class.getName(), nextStarted().getComponent().getClassName());
        Robolectric.buildActivity(EldReportActivity.class).setup();

        page(2).getView().findViewById(R.id.add_log).performClick();
        Intent addLog = nextStarted();
        assertEquals(AddLogsActivity.class.getName(), addLog.getComponent().getClassName());
        AddLogsActivity form = Robolectric.buildActivity(AddLogsActivity.class, addLog).setup().get();
        Spinner dates = form.findViewById(R.id.date_spinner);
        // The prompt, then today and the six days before, whatever order they are asked in.
        assertEquals(8, dates.getAdapter().getCount());
        assertEquals(form.getString(R.string.select_date), dates.getAdapter().getItem(0));
        assertEquals(day(-3), dates.getAdapter().getItem(4));
        assertEquals(day(0), dates.getAdapter().getItem(1));
        assertEquals(day(-6), dates.getAdapter().getItem(7));
        assertEquals(day(-1), dates.getAdapter().getItem(2));
    }

    private Fragment page(int position) {
        // The tag is android:switcher:, then the pager id, a colon and the page position.
        return host.getSupportFragmentManager().findFragmentByTag("android:switcher:" + pager.getId() + ":" + position);
    }

    private Intent nextStarted() {
        return shadowOf(host).getNextStartedActivity();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Formats today, shifted by offset days, as MMM dd, yyyy in the default locale, which is the
     * form the date spinner shows.
     */
    private static String day(int offset) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_YEAR, offset);
        return new SimpleDateFormat("MMM dd, yyyy", Locale.getDefault()).format(calendar.getTime());
    }
}
