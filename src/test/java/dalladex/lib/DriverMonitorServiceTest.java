/*
 * Drives a DriverMonitor bound to a RideMonitorService through RideMonitorHost. It records every
 * integer status the client receives, and every string answer with code -9000. Before each test,
 * setup binds, which already runs the refused licence check. It then clears the list of started
 * services, so later checks see only the intents sent afterwards. Teardown destroys the current
 * monitor and the service and resets the library's singletons. The tests cover the refusal
 * statuses, a clip request answered with no file, and stopping first the ride and then the
 * service.
 */
package dalladex.lib;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * DriverMonitor as EventCaptureService and the diagnostics screen use it, bound to a
 * RideMonitorService in the same process. The native licence check refuses, so the service runs
 * its refused path.
 */
@RunWith(RobolectricTestRunner.class)
public class DriverMonitorServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Callbacks may arrive on the monitor's task thread, so both lists are copy-on-write.
     */
    private final List<Integer> events = new CopyOnWriteArrayList<>();
    private final List<String[]> clips = new CopyOnWriteArrayList<>();
    private RideMonitorHost host;
    private ServiceController<RideMonitorService> service;
    private DriverMonitor monitor;

    private static DriverMonitor newMonitor(Context context) {
        return new DriverMonitor(context, "YOUR_DALLADEX_LICENSE_KEY", (byte) 7, 0, true,
                android.R.drawable.ic_menu_camera, "ZD Driver", "ZD Driver", (byte) 1);
    }

    @Before
    public void bind() throws Exception {
        host = new RideMonitorHost();
        monitor = newMonitor(app);
        monitor.setDataTransferMode((byte) 3);
        monitor.addCallBack((code, value, extra) -> events.add(code));
        // Only -9000 answers are kept. Each is compared in full in the clip test: clip name, a
        // file field, the formatted capture time and the media kind.
        monitor.addStrCallBack((code, value, strings) -> { if (code == -9000) clips.add(strings); });

        // The system creates the service and hands its binder to the pending connection
        host.bind();
        service = host.service();
        // Clears the start intent this monitor sent during binding. Without this,
        // getNextStartedService in the stop test would return that intent instead of the stop
        // intent.
        shadowOf(app).clearStartedServices();
    }

    @After
    public void tearDown() throws Exception {
        host.release();
    }

    @Test
    public void bindingRunsTheLicenceCheckAndTheClientHearsTheRefusal() {
        assertTrue(events.contains(-90));
        assertTrue(events.contains(-97));
        // No RideMonitor instance exists after the refusal, so no ride machinery is left running.
        assertEquals(null, RideMonitor.getInstance());
    }

    @Test
    public void requestedClipIsAnsweredWithoutAFileWhileTheLicenceIsRefused() {
        // startMonitoring still returns 0. The refusal arrives only after settle(), as a second
        // -97 added to the one from binding, which makes two.
        assertEquals(0, monitor.startMonitoring("42", "42_1000", null, (byte) 5));
        RideMonitorHost.settle();
        // The ride itself is refused as well
        assertEquals(2, events.stream().filter(code -> code == -97).count());

        long now = System.currentTimeMillis();
        // The name goes in as given and must come back unchanged as the first string of the
        // answer.
        String name = now + "_42_vid_1";
        assertEquals(0, monitor.captureEventVideo(now, name, 100, 5, 15));
        RideMonitorHost.settle();

        assertEquals(1, clips.size());
        // The same now is used for both the request and the expected TimeFormatter output, so the
        // times match exactly. A file field of "null" is what shows that no file was made.
        assertArrayEquals(new String[] { name, "null", TimeFormatter.formatTime(now), "video" }, clips.get(0));
    }

    @Test
    public void stopMonitoringEndsTheRideAndTheDiagnosticsMonitorStopsTheService() {
        monitor.startMonitoring("42", "42_1000", null, (byte) 5);
        monitor.stopMonitoring();
        RideMonitorHost.settle();
        // Once the ride has stopped, a clip request returns -5 instead of the 0 it returned during
        // the ride.
        assertEquals(-5, monitor.captureEventVideo(System.currentTimeMillis(), "clip", 100, 5, 15));

        // Opening the diagnostics screen builds a second monitor, which ends the first one
        newMonitor(app);
        Intent stop = shadowOf(app).getNextStartedService();
        assertTrue(stop.getBooleanExtra("RideMonitorService.STOP", false));
        // Robolectric records started intents but does not deliver them to a service, so the stop
        // intent is handed to the existing service by hand, with flags 0 and start id 2.
        service.withIntent(stop).startCommand(0, 2);
        RideMonitorHost.settle();
        // isStoppedBySelf is true only if the service called stopSelf while handling the stop
        // intent.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }
}
