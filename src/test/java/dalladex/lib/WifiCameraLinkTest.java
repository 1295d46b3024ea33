/*
 * Starts a RecorderService in Wi-Fi camera mode against a Dashcam listening on a local port. It
 * collects integer statuses and the serial number from -8002 answers. One test streams until the
 * ring buffer holds five packets, then shuts down and checks that the camera sees its stream
 * closed, with no connection-loss status. The other test points at a closed port with a 1.5 s
 * limit and expects -85. Teardown restores every static field that pointCameraAt and startRecorder
 * change, so the next test starts from defaults.
 */
package dalladex.lib;

import android.os.Bundle;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import stubs.dashcam.Dashcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The recorder's link to the Wi-Fi camera (the dashcam stand-in), as RideMonitor starts it for a
 * licensed ride: what the client hears of the connection.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiCameraLinkTest {
    private final List<Integer> events = new CopyOnWriteArrayList<>();
    private final List<String> serials = new CopyOnWriteArrayList<>();
    private Dashcam camera;
    private RecorderService recorder;

    @After
    public void tearDown() {
        if (recorder != null) {
            // Shuts down a recorder left running by a failing test. The streaming test sets
            // recorder to null after its own shutdown, so this does not run twice.
            recorder.shutdown();
        }
        DriverMonitor.eventCallback = null;
        DriverMonitor.stringEventCallback = null;
        RecorderController.wifiCameraMode = false;
        RecorderController.cameraAddress = null;
        // The same port value RideMonitorHost.release restores.
        RecorderController.cameraPort = 5677;
        if (camera != null) {
            camera.close();
        }
    }

    /**
     * Camera address, mode and callbacks are set before the constructor. No other call is made
     * before statuses arrive, so the constructor itself starts the link.
     */
    private RecorderService startRecorder(int port, int timeoutMs) {
        RideMonitorHost.pointCameraAt(port);
        RecorderController.wifiCameraMode = true;
        DriverMonitor.eventCallback = (code, value, extra) -> events.add(code);
        DriverMonitor.stringEventCallback = (code, value, strings) -> {
            // strings[0] of a -8002 answer is compared with the camera's serial number.
            if (code == -8002) {
                serials.add(strings[0]);
            }
        };
        Bundle bundle = new Bundle();
        bundle.putString("RecorderService.WRITEDIR", RuntimeEnvironment.getApplication().getFilesDir().getPath());
        // The unreachable-camera test passes 1500 here, which lets -85 arrive well within await's
        // 15 s.
        bundle.putInt("RecorderService.CAM_CONN_TO_VAL", timeoutMs);
        recorder = new RecorderService(RuntimeEnvironment.getApplication(), bundle, "trip-9");
        assertEquals(0, RecorderController.initStatus);
        return recorder;
    }

    /** Waits up to 15 s, the device's clock going on with the real one. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Each of the 300 steps moves the looper clock 50 ms and sleeps 50 ms, for about 15 s in
        // all. Delayed messages on the looper therefore fire in step with the recorder's real
        // threads.
        for (int wait = 0; wait < 300 && !condition.getAsBoolean(); wait++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        // Runs whatever was posted at the final clock time before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void recorderStreamsFromTheCameraAndShutsTheLinkDown() throws Exception {
        camera = new Dashcam(0);
        WifiStreamExtractor link = startRecorder(camera.port(), 10000).wifiExtractor;
        await(() -> recordedPackets() >= 5);
        assertTrue("camera link events: " + events, events.contains(-5000) && events.contains(-5001));
        assertEquals(Dashcam.SERIAL_NUMBER, serials.get(0));
        assertTrue("stream records reach the ring buffer", recordedPackets() >= 5);

        recorder.shutdown();
        recorder = null;
        assertEquals(0, RecorderController.shutdownStatus);
        // shutdown returns only after the link thread has stopped, so no wait is needed here.
        assertFalse(link.isAlive());
        // The camera notices the closed stream on its own thread, so this is polled instead of
        // checked at once.
        await(() -> camera.openStreams() == 0);
        assertEquals("the camera sees its stream closed", 0, camera.openStreams());
        assertFalse("no connection loss reported for a shutdown", events.contains(-179));
    }

    @Test
    public void unreachableCameraEndsTheConnectionAttemptsWithATimeout() throws Exception {
        camera = new Dashcam(0);
        int port = camera.port();
        camera.close();
        startRecorder(port, 1500);
        await(() -> events.contains(-85));
        // -5000 arrives first. It is never followed by -5001 when nothing listens on the port.
        assertEquals(-5000, (int) events.get(0));
        assertTrue("timeout reported: " + events, events.contains(-85));
        assertFalse(events.contains(-5001));
    }

    private static int recordedPackets() {
        H264RingBuffer stream = H264RingBuffer.getInstance();
        // A missing ring buffer counts as zero packets. Otherwise the count is sequence plus one,
        // so a sequence of 4 counts as 5.
        return stream != null ? stream.sequence.get() + 1 : 0;
    }
}
