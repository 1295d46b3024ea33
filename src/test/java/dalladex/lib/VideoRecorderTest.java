/*
 * Feeds hand-built H.264 frames into an H264RingBuffer and asks VideoRecorder for one-second event
 * clips. The first test checks the -352 and -353 statuses, the single Room row for the trip, the
 * raw .h264 file and its .ins sidecar. The second test checks that a writer left waiting for
 * frames releases itself once the looper's clock passes its one-second wait. Teardown clears the
 * static ring-buffer cache and the event callback, and library singletons are reset on both sides
 * of each test.
 */
package dalladex.lib;

import android.content.Context;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VideoRecorderTest {

    @Before
    public void freshLibrary() throws Exception {
        LibraryState.reset();
    }

    @After
    public void tearDown() throws Exception {
        // Static state would otherwise carry over into the next test.
        H264RingBuffer.cachedInstance = null;
        DriverMonitor.eventCallback = null;
        LibraryState.reset();
    }

    @Test
    public void eventClipIsCutFromTheStreamBufferAndRegistered() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        List<Integer> events = new CopyOnWriteArrayList<>();
        DriverMonitor.eventCallback = (code, value, extra) -> events.add(code);
        ClipRegistry.getInstance(context);
        H264RingBuffer stream = new H264RingBuffer(null, false, true, null);
        VideoRecorder recorder = new VideoRecorder(context, stream, "trip-7");
        // With an empty buffer, captureEvent returns the string "null" instead of a clip name.
        assertEquals("no frame yet, no clip", "null", captureOneSecond(recorder));

        // 30 frames of 100 bytes as the Wi-Fi stream hands them over: start code, NAL header, data
        for (int i = 0; i < 30; i++) {
            byte[] frame = new byte[100];
            frame[3] = 1;
            // Bytes 0 to 3 are the 0,0,0,1 start code. Byte 4 is the NAL header: 0x65 is an IDR
            // slice at i = 0, 10 and 20, and 0x41 a non-IDR slice otherwise. Byte 5 is the frame
            // index, so the first frame in the file can be identified.
            frame[4] = (byte) (i % 10 == 0 ? 0x65 : 0x41);
            frame[5] = (byte) i;
            stream.addFromBuffer(frame, frame.length);
        }
        String videoId = captureOneSecond(recorder);
        assertTrue(videoId, videoId.startsWith("eventVideoTest_") && videoId.endsWith(".mp4"));
        // -352 when the raw file is started, -353 once it is written and closed
        for (int wait = 0; wait < 100 && !events.contains(-353); wait++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("raw clip events: " + events, events.contains(-352) && events.contains(-353));
        assertFalse("the writer stops after the event's frames", recorder.generator.writing);

        RecordedFileInfo[][] found = new RecordedFileInfo[1][];
        // Room refuses main-thread queries, so a plain thread runs the query and is joined. The
        // one-slot array lets the lambda hand back its result.
        Thread query = new Thread(() -> found[0] = AppDatabase.getInstance(context).getDataAccessObject()
                .getAllFilesInfo("trip-7"));
        query.start();
        query.join();
        RecordedFileInfo[] rows = found[0];
        assertEquals(1, rows.length);
        // The raw file is named vid_<startTs>.h264 in the trip's output directory.
        File clip = new File(BitUtil.resolveOutputDir(context, "trip-7"), "vid_" + rows[0].startTs + ".h264");
        byte[] written = Files.readAllBytes(clip.toPath());
        // One second at 12 fps: 13 frames from the second one on (the first has no time yet).
        assertEquals(13 * 100, written.length);
        // The file opens with frame 1 (header 0x41, index 1), not frame 0, which matches the
        // 13-frame count above.
        assertArrayEquals(new byte[] {0, 0, 0, 1, 0x41, 1}, java.util.Arrays.copyOf(written, 6));
        // The .ins sidecar shares the start time in its name and must not be empty.
        assertTrue(new File(clip.getParent(), "ins_" + rows[0].startTs + ".ins").length() > 0);
    }

    /** An event whose frames never come frees the writer, so the next event gets its own video. */
    @Test
    public void eventWithoutItsFramesFreesTheWriter() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ClipRegistry.getInstance(context);
        H264RingBuffer stream = new H264RingBuffer(null, false, true, null);
        VideoRecorder recorder = new VideoRecorder(context, stream, "trip-8");
        byte[] frame = new byte[100];
        frame[3] = 1;
        frame[4] = 0x65;
        stream.addFromBuffer(frame, frame.length);
        captureOneSecond(recorder);
        // A single IDR frame is enough to start the writer, which then waits for the event's
        // frames.
        assertTrue(recorder.generator.writing);
        // The writer waits a second of the clock for the event's first frame
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        for (int wait = 0; wait < 40 && recorder.generator.writing; wait++) {
            Thread.sleep(50);
        }
        assertFalse(recorder.generator.writing);
    }

    private static String captureOneSecond(VideoRecorder recorder) {
        // Returns the clip's file name, or "null" when the buffer holds no frame.
        return recorder.captureEvent(1, "eventVideoTest_", 0, false, "frame", "null", "Harsh-Braking", -1, 0,
                0f, 0f, 0f, 1, EncoderConfig.HIGH_BITRATE, new long[1]);
    }
}
