/*
 * recordEvent runs on the caller's thread and only queues a request: file name, start, end and
 * camera, with times in elapsedRealtime milliseconds. The recorder's own thread takes the requests
 * one at a time, in order. For each request it waits on the FrameSource's lock until the clip's
 * end has passed, then copies and encodes the frames. submit notifies that lock for each frame and
 * release notifies it once. The constructor publishes the static instance, release clears it, and
 * requestStop ends the loop.
 */
package dalladex.lib;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.SystemClock;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Encodes the event clips of the built-in cameras: for each recorded event it waits until the
 * event's future part has been captured, takes the frames around the event from the camera's
 * FrameSource and writes them as an H.264 MP4 named by recordEvent into the storage directory.
 */
final class EventClipRecorder extends Thread {
    /**
     * Set by each new recorder. release clears it only while it still points to that recorder, so
     * a newer recorder stays registered.
     */
    private static volatile EventClipRecorder instance = null;
    final FrameSource frameSource;
    /**
     * When the camera connection last succeeded (elapsedRealtime ms).
     */
    volatile long startTime = SystemClock.elapsedRealtime();
    private final FrameSource frontSource;
    private final RecorderService recorder;
    private final int width, height, bitrate, frontWidth, frontHeight, frontBitrate;
    private final boolean reduced, frontReduced;
    /**
     * Each entry is {file name, start ms, end ms, front flag}. Requests wait here while an earlier
     * clip is still waiting or encoding.
     */
    private final LinkedBlockingQueue<Object[]> events = new LinkedBlockingQueue<>();
    private volatile boolean stopRequested = false;

    EventClipRecorder(FrameSource eventBuffer, int width, int height, int bitrate, int totalDuration,
            RecorderService recorder, boolean reduced, int pastDuration, FrameSource frontEventBuffer, int frontWidth,
            int frontHeight, int frontBitrate, boolean frontReduced) {
        this.frameSource = eventBuffer;
        this.width = width;
        this.height = height;
        this.bitrate = bitrate;
        this.recorder = recorder;
        this.reduced = reduced;
        this.frontSource = frontEventBuffer;
        this.frontWidth = frontWidth;
        this.frontHeight = frontHeight;
        this.frontBitrate = frontBitrate;
        this.frontReduced = frontReduced;
        instance = this;
    }

    static EventClipRecorder getInstance() {
        return instance;
    }

    /**
     * Checks only the rear source, so recordEvent can still refuse a front request.
     */
    final boolean canRecord() {
        return !stopRequested && frameSource != null && frameSource.active;
    }

    /**
     * Queues a clip of duration seconds starting pastSpan seconds before now and returns its file
     * name (prefix + time + ".mp4"), or "null" when nothing can be recorded.
     */
    final String recordEvent(int duration, String prefix, int pastSpan, boolean front, String eventData,
            String extraIns, String eventType, int eventCode, int eventSubCode, float x, float y, float z) {
        FrameSource source = front ? frontSource : frameSource;
        if (stopRequested || source == null || !source.active) {
            return "null";
        }
        // The name is returned before anything is encoded. If no frame falls inside the window,
        // run writes no file under this name.
        String name = prefix + TimeFormatter.formatCurrentTime() + ".mp4";
        // Example: pastSpan 5 and duration 15 at elapsed time 100000 give start 95000 and end
        // 110000, so the clip holds 5 s before the event and 10 s after it.
        long start = SystemClock.elapsedRealtime() - pastSpan * 1000L;
        events.offer(new Object[] {name, start, start + duration * 1000L, front});
        return name;
    }

    @Override
    public void run() {
        // Announces the semi-planar format that encode also configures, before any clip is taken.
        recorder.setColorFormat(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        while (!stopRequested) {
            try {
                // Blocks until the next request arrives. The interrupt from requestStop throws
                // here or in the wait below, and that ends the loop.
                Object[] event = events.take();
                long end = (Long) event[2];
                boolean front = (Boolean) event[3];
                FrameSource source = front ? frontSource : frameSource;
                synchronized (source.lock) {
                    while (!stopRequested && source.active && SystemClock.elapsedRealtime() < end) {
                        // The condition is checked again after each notify from submit. The
                        // timeout is at least 1 ms because wait(0) has no time limit. A release
                        // ends the wait early, and copyFrames then finds no frames.
                        source.lock.wait(Math.max(1L, end - SystemClock.elapsedRealtime()));
                    }
                }
                List<byte[]> frames = new ArrayList<>();
                List<Long> times = new ArrayList<>();
                // The frames are copies, so encoding runs without holding the source's lock.
                if (source.copyFrames((Long) event[1], end, frames, times) > 0) {
                    encode(new File(RideMonitor.storageDir, (String) event[0]), frames, times,
                            front ? frontWidth : width, front ? frontHeight : height, front ? frontBitrate : bitrate,
                            front ? frontReduced : reduced);
                }
            } catch (InterruptedException e) {
                stopRequested = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private static void encode(File file, List<byte[]> frames, List<Long> times, int width, int height, int bitrate,
            boolean reduced) throws Exception {
        // Ten frames per second with a key frame every second. The clip's timing comes from the
        // presentation times set below.
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 10);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        MediaCodec codec = MediaCodec.createEncoderByType("video/avc");
        MediaMuxer muxer = null;
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int track = -1;
        int next = 0;
        boolean done = false;
        boolean started = false;
        try {
            muxer = new MediaMuxer(file.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
            started = true;
            while (!done) {
                // next runs from 0 to frames.size(). The extra step queues end-of-stream; after
                // that no input buffer is requested and only output is drained.
                int input = next <= frames.size() ? codec.dequeueInputBuffer(10000L) : -1;
                if (input >= 0) {
                    ByteBuffer buffer = codec.getInputBuffer(input);
                    buffer.clear();
                    if (next < frames.size()) {
                        byte[] frame = reduced ? expandChroma(frames.get(next), width, height) : frames.get(next);
                        buffer.put(frame, 0, Math.min(frame.length, buffer.remaining()));
                        // Capture times are in ms and presentation times in microseconds, both
                        // counted from the first frame: 95000 then 95100 give 0 and 100000.
                        long pts = (times.get(next) - times.get(0)) * 1000L;
                        codec.queueInputBuffer(input, 0, buffer.position(), pts, 0);
                    } else {
                        codec.queueInputBuffer(input, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    }
                    next++;
                }
                int output = codec.dequeueOutputBuffer(info, 10000L);
                if (output == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // The encoder reports its output format before its first encoded frame, and
                    // only then can the muxer get its track and start.
                    track = muxer.addTrack(codec.getOutputFormat());
                    muxer.start();
                } else if (output >= 0) {
                    // Codec-config buffers are skipped because the format passed to addTrack
                    // already carries them.
                    if (track >= 0 && info.size > 0 && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                        muxer.writeSampleData(track, codec.getOutputBuffer(output), info);
                    }
                    done = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                    codec.releaseOutputBuffer(output, false);
                }
            }
        } finally {
            // Stop only what started: stop on a codec or muxer that never started throws and would
            // hide the original exception.
            if (started) {
                codec.stop();
            }
            codec.release();
            if (track >= 0) {
                muxer.stop();
            }
            if (muxer != null) {
                muxer.release();
            }
        }
    }

    /**
     * The reduced layout keeps one chroma pair per 4x4 pixels; the encoder takes one per 2x2.
     */
    private static byte[] expandChroma(byte[] frame, int width, int height) {
        int lumaSize = width * height;
        // Full size: the luma plane plus one two-byte chroma pair for each 2x2 block of pixels.
        byte[] full = new byte[lumaSize * 3 / 2];
        System.arraycopy(frame, 0, full, 0, lumaSize);
        for (int row = 0; row < height / 2; row++) {
            for (int col = 0; col < width / 2; col++) {
                // Each reduced pair fills a 2x2 block of full pairs. Example: width 8, height 4,
                // luma 32; the full pair at row 1, column 3 sits at 46 and reads the reduced pair
                // at 34.
                int source = lumaSize + ((row / 2) * (width / 4) + col / 2) * 2;
                int target = lumaSize + (row * (width / 2) + col) * 2;
                full[target] = frame[source];
                full[target + 1] = frame[source + 1];
            }
        }
        return full;
    }

    final void requestStop() {
        // The flag is set before the interrupt, so the woken thread sees it and leaves its loop.
        stopRequested = true;
        interrupt();
    }

    final void release() {
        // Drops pending requests but leaves the thread running; requestStop ends the thread.
        events.clear();
        if (instance == this) {
            instance = null;
        }
    }
}
