package dalladex.lib;

import android.os.Bundle;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WifiCameraLinkTest {
    private final List<Integer> events = new CopyOnWriteArrayList<>();
    private final List<String> serials = new CopyOnWriteArrayList<>();
    private ServerSocket camera;

    @After
    public void tearDown() throws IOException {
        DriverMonitor.eventCallback = null;
        DriverMonitor.stringEventCallback = null;
        RecorderController.wifiCameraMode = false;
        RecorderController.cameraAddress = null;
        RecorderController.cameraPort = 5677;
        if (camera != null) {
            camera.close();
        }
    }

    @Test
    public void recorderStreamsFromTheCameraAndShutsTheLinkDown() throws Exception {
        camera = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
        CountDownLatch streamClosed = new CountDownLatch(1);
        Thread peer = new Thread(() -> serveCamera(streamClosed));
        peer.start();
        RecorderController.cameraAddress = "127.0.0.1";
        RecorderController.cameraPort = camera.getLocalPort();
        RecorderController.wifiCameraMode = true;
        DriverMonitor.eventCallback = (code, value, extra) -> events.add(code);
        DriverMonitor.stringEventCallback = (code, value, strings) -> {
            if (code == -8002) {
                serials.add(strings[0]);
            }
        };
        Bundle bundle = new Bundle();
        bundle.putString("RecorderService.WRITEDIR", RuntimeEnvironment.getApplication().getFilesDir().getPath());
        bundle.putInt("RecorderService.CAM_CONN_TO_VAL", 10000);

        RecorderService recorder = new RecorderService(RuntimeEnvironment.getApplication(), bundle, "trip-9");
        assertEquals(0, RecorderController.initStatus);
        WifiStreamExtractor link = recorder.wifiExtractor;
        for (int wait = 0; wait < 200 && recordedPackets() < 5; wait++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("camera link events: " + events, events.contains(-5000) && events.contains(-5001));
        assertEquals("ZP-0042", serials.get(0));
        assertTrue("stream records reach the ring buffer", recordedPackets() >= 5);

        recorder.shutdown();
        assertEquals(0, RecorderController.shutdownStatus);
        assertFalse(link.isAlive());
        assertTrue("the camera sees its stream closed", streamClosed.await(5, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse("no connection loss reported for a shutdown", events.contains(-179));
    }

    private static int recordedPackets() {
        H264RingBuffer stream = H264RingBuffer.getInstance();
        return stream != null ? stream.sequence.get() + 1 : 0;
    }

    /**
     * The camera: a connection that sends an XML message (here 1010) gets the XML answer; one that
     * stays silent gets the record stream.
     */
    private void serveCamera(CountDownLatch streamClosed) {
        while (!camera.isClosed()) {
            try (Socket client = camera.accept()) {
                client.setSoTimeout(500);
                InputStream in = client.getInputStream();
                OutputStream out = client.getOutputStream();
                ByteArrayOutputStream request = new ByteArrayOutputStream();
                try {
                    int b;
                    while (!request.toString("UTF-8").contains("</message>") && (b = in.read()) >= 0) {
                        request.write(b);
                    }
                } catch (SocketTimeoutException silent) {
                    streamFrames(client, out, streamClosed);
                    continue;
                }
                if (request.toString("UTF-8").contains("<id>1010</id>")) {
                    out.write(("<?xml version='1.0' encoding='utf-8' ?><message><head><version>1.1.1.1</version>"
                            + "<id>1010</id></head><body><sysinfo><sn>ZP-0042</sn><devtype>1</devtype>"
                            + "<hwversion>1.0</hwversion><swversion>2.1.7</swversion></sysinfo></body></message>")
                            .getBytes(StandardCharsets.UTF_8));
                }
            } catch (IOException e) {
                // the test closed the camera
            }
        }
    }

    /**
     * Records: 8 x '#', time (8 bytes), type (4), 4 spare, payload length (4), 4 spare, payload;
     * little endian. Type 0 carries one NAL unit with its start code.
     */
    private static void streamFrames(Socket client, OutputStream out, CountDownLatch streamClosed) {
        try {
            for (int frame = 0; ; frame++) {
                byte[] nal = new byte[200];
                nal[3] = 1;
                nal[4] = (byte) (frame % 10 == 0 ? 0x65 : 0x41);
                java.nio.ByteBuffer record = java.nio.ByteBuffer.allocate(32 + nal.length)
                        .order(java.nio.ByteOrder.LITTLE_ENDIAN);
                record.put("########".getBytes(StandardCharsets.US_ASCII)).putLong(frame * 100000L).putInt(0)
                        .putInt(0).putInt(nal.length).putInt(0).put(nal);
                out.write(record.array());
                out.flush();
                Thread.sleep(20);
            }
        } catch (IOException | InterruptedException closed) {
            streamClosed.countDown();
        }
    }
}
