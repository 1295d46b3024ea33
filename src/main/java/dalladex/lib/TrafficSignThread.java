/*
 * Runs traffic-sign detection on its own thread between the frame producer and RecorderService.
 * processFrame queues frames, and run takes them one at a time, applies the newest lane values
 * posted by onLaneInfo, calls the native detector and returns each frame with consumer bit 8,
 * whether detection ran or not. requestStop ends the loop by interrupting the blocking take, after
 * which run drains the queue and frees the native handle through release.
 */
package dalladex.lib;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Worker thread that takes frames from frameQueue, runs the native full-sign detection on them
 * with the lane position DetectionThread reports, reports a newly seen speed-limit sign (-20 with
 * its value) and hands every frame back to the RecorderService with consumer bit 8.
 */
final class TrafficSignThread extends Thread implements FrontAnalyzer, LaneListener {
    private final int width;
    private final int height;
    private final SensorDataQueue frameQueue;
    private final RecorderService recorderService;
    /**
     * Native detector handle written by initializeForFullSignDetect; zero means there is none, and
     * every native call is skipped while it is zero.
     */
    private final long[] handle = new long[1];
    private volatile boolean running = false;
    /**
     * Latest lane values not yet handed to the detector; null once they have been consumed.
     */
    private volatile int[] laneInfo = null;

    TrafficSignThread(int width, int height, SensorDataQueue frameQueue, RecorderService recorderService,
            AtomicInteger frameCount, ADASParams adasParams) {
        this.width = width;
        this.height = height;
        this.frameQueue = frameQueue;
        this.recorderService = recorderService;
    }

    @Override
    public void run() {
        running = true;
        // Single-element arrays are output slots that takeBlocking fills for each frame; they are
        // allocated once and reused for every frame.
        int[] frameTime = new int[1];
        String[] frameFile = new String[1];
        float[] latitude = new float[1], longitude = new float[1], speed = new float[1], heading = new float[1];
        float[] accuracy = new float[1], bearing = new float[1], altitude = new float[1];
        boolean[] gpsFix = new boolean[1];
        long[] timestamp = new long[1];
        byte[] source = new byte[1];
        int[] laneStatus = new int[10], maxDistance = new int[1], left = new int[10], right = new int[10];
        int[] speedSign = new int[4], signX = new int[4], signY = new int[4], signWidth = new int[4];
        int[] breachTime = new int[1];
        int lastSpeedSign = 0;
        NativeLMLibFunc.initializeForFullSignDetect(handle, RecorderController.wifiCameraMode ? 1 : 0, width, height,
                new int[10]);
        while (running) {
            try {
                byte[] frame = frameQueue.takeBlocking(frameTime, frameFile, latitude, longitude, speed, heading, gpsFix,
                        accuracy, bearing, altitude, timestamp, source);
                int[] lane;
                synchronized (this) {
                    // Taken and cleared under the lock, so each lane update reaches the detector
                    // at most once, and one posted while a frame is processed waits for the next
                    // frame.
                    lane = laneInfo;
                    laneInfo = null;
                }
                if (lane != null && handle[0] != 0L) {
                    NativeLMLibFunc.setLaneInfoForFullSign(handle, lane);
                }
                if (handle[0] != 0L) {
                    // Cleared before each call so that only a value the detector writes for this
                    // frame counts as a sign.
                    speedSign[0] = 0;
                    NativeLMLibFunc.processFrameForFullSignDetect(handle, frame, width, height, laneStatus, maxDistance,
                            null, left, right, speedSign, signX, signY, signWidth, 0, breachTime);
                    // A sign is reported only when it differs from the last one reported: 50, 50,
                    // 80 gives events for 50 and 80. Frames without a sign do not reset
                    // lastSpeedSign, so 50, none, 50 reports once.
                    if (speedSign[0] > 0 && speedSign[0] != lastSpeedSign) {
                        lastSpeedSign = speedSign[0];
                        if (DriverMonitor.eventCallback != null) {
                            DriverMonitor.notifyEventCallback(-20, speedSign[0], 0);
                        }
                    }
                }
                recorderService.onFrameConsumed(frame, 8, frameTime[0]);
            } catch (InterruptedException e) {
                // requestStop's interrupt lands here and ends the loop.
                running = false;
            }
        }
        // Frames still queued at stop are returned to the recorder rather than dropped, and only
        // then is the native handle freed.
        while (frameQueue.getCount() > 0) {
            byte[] frame = frameQueue.tryTake(frameTime, frameFile, latitude, longitude, speed, heading, gpsFix,
                    accuracy, bearing, altitude, timestamp, source);
            if (frame != null) {
                recorderService.onFrameConsumed(frame, 8, frameTime[0]);
            }
        }
        release();
    }

    /**
     * Queues a decoded frame while the thread runs; otherwise, or when the queue is full, the
     * frame goes straight back.
     */
    @Override
    public int processFrame(byte[] frame, int frameTime, String frameFile, float latitude, float longitude,
            float speed, float heading, boolean gpsFix, float accuracy, float bearing, float altitude, long timestamp) {
        if (!running || frameQueue.offer(frame, frameTime, frameFile, latitude, longitude, speed, heading, gpsFix,
                accuracy, bearing, altitude, timestamp, (byte) 0) == 2) {
            recorderService.onFrameConsumed(frame, 8, frameTime);
        }
        return 0;
    }

    @Override
    public void onLaneInfo(int[] laneValues) {
        // Copied so the caller may reuse its array once this returns.
        int[] values = laneValues.clone();
        synchronized (this) {
            laneInfo = values;
        }
    }

    final void requestStop() {
        running = false;
        // running is checked only between frames, so without the interrupt a thread blocked in
        // takeBlocking would wait for another frame.
        interrupt();
    }

    /**
     * Being synchronized and zeroing the handle makes a second call do nothing.
     */
    final synchronized void release() {
        if (handle[0] != 0L) {
            NativeLMLibFunc.destroyForFullSignDetect(handle);
            handle[0] = 0L;
        }
    }

    /**
     * Nothing is left to free once release has run.
     */
    final void onDestroy() {
    }
}
