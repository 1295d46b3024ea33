/*
 * Throttles camera preview frames to at most one per time bucket, optionally rotates them by 180
 * degrees, and fans each kept frame out to the overlay source, a front-sign queue, a side-sign
 * queue and the recorder. onPreviewFrame runs on the camera callback thread, while awaitFrame runs
 * on a caller's thread and borrows the next NV21 frame through copyTarget and awaitingCopy, both
 * guarded by the instance lock. The time text and calibration values are refreshed at most once
 * per second and reused for every kept frame in between. slotMap, inFlight and activeCount are
 * supplied by the caller, so their state is visible outside this callback.
 */
package dalladex.lib;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Build;
import android.os.SystemClock;
import android.util.SparseArray;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Camera preview callback that keeps at most one NV21 frame per frameDivisor-millisecond bucket
 * and hands it to the overlay, the two sensor queues and the recorder. inFlight is incremented for
 * every frame that arrives while running. It is decremented here when the buffer goes straight
 * back to the camera or a kept frame has no data or camera. Otherwise the buffer stays parked in
 * slotMap.
 */
final class FrameCallback implements Camera.PreviewCallback {
    /**
     * Static, so the reset in the constructor clears it for every instance, not just the new one.
     */
    private static int frameCounter = 0;
    private boolean paused = false;
    private boolean checked = true;

    private int width = 1280;
    private int height = 720;
    private int frameIndex = 0;

    int format;

    private SparseArray<Slot> slotMap = null;
    private AtomicInteger inFlight = null;
    private AtomicInteger activeCount = null;

    private FrameSource secondSource = null;

    FrameSource frameSource = null;

    private RecorderService recorder = null;

    CameraContainer camera = null;

    private SensorDataQueue sensorQueue = null;
    private SensorDataQueue secondQueue = null;
    private SensorDataQueue thirdQueue = null;

    volatile boolean backendActive = false;

    volatile boolean saveEnabled = false;

    volatile boolean queueEnabled = false;

    volatile boolean sendFrames = false;

    volatile boolean recordFrames = false;

    boolean running = false;

    private SlotPool slotPool = null;

    private byte[] idBuffer = new byte[1];

    private boolean firstFrame = true;
    private volatile boolean awaitingCopy = false;

    private byte[] copyTarget = null;

    private int waitCount = 0;

    /**
     * One-element arrays used as out-parameters filled by RecorderService.getCalibration; element
     * 0 of each is passed to the overlay and both queues, and valuesC[0] is also read as the speed
     * for the side-queue test.
     */
    private float[] valuesA = null;
    private float[] valuesB = null;
    private float[] valuesC = null;
    private boolean[] flags = null;
    private float[] valuesD = null;
    private float[] valuesE = null;
    private float[] valuesF = null;
    private float[] valuesG = null;
    private float[] valuesH = null;
    private float[] valuesI = null;

    private final float speedHigh = 13.888889F;
    private final float speedMid = 5.555556F;
    private final float speedLow = 2.2222223F;
    private final float speedMin = 10.0F;

    private boolean warmedUp = false;
    /**
     * The -20000 starting values make the first frame's differences large: at nowMs 5000 the log
     * difference is 25000 and the bucket difference is 50 plus 20000, so the first frame is kept
     * and triggers a refresh.
     */
    private long lastLogMs = -20000L;
    private long lastFrameMs = 0L;
    private final long logIntervalMs = 1000L;
    private long nowMs = 0L;
    private long lastNowMs = -20000L;
    private long bucket = 0L;
    private long lastBucket = -20000L;

    private String timeText = "";

    /**
     * Bucket width in milliseconds: with 100, frames at 1210 ms and 1280 ms both fall in bucket
     * 12, so only the first is kept, giving at most 10 kept frames per second.
     */
    private int frameDivisor = 100;

    private int idleCount = 0;

    int fpsLimit = 15;

    private int lastCode = -1;

    private boolean needsFlip = false;

    private boolean statusSent = false;

    private long statusTimeMs = 0L;
    private final long statusPeriodMs = 300000L;

    private byte[][] ringBuffers = null;

    private int ringIndex = 0;

    private ADASParams adasParams = null;
    private boolean sideSignsEnabled = true;
    private boolean frontSignsEnabled = true;

    FrameCallback(int width, int height, RecorderService recorder,
                  SparseArray<Slot> slotMap, AtomicInteger inFlight,
                  SensorDataQueue sensorQueue, SensorDataQueue secondQueue,
                  AtomicInteger activeCount, FrameSource frameSource,
                  int fpsLimit, int frameDivisor, SlotPool slotPool,
                  ADASParams adasParams) {
        this.width = width;
        this.height = height;
        this.checked = false;
        this.slotMap = slotMap;
        this.inFlight = inFlight;
        this.recorder = recorder;
        this.sensorQueue = sensorQueue;
        this.thirdQueue = null;
        this.secondQueue = secondQueue;
        this.activeCount = activeCount;
        this.frameSource = frameSource;
        this.fpsLimit = fpsLimit;
        this.lastCode = -1;
        this.frameDivisor = frameDivisor;
        // Resets the shared static counter for all instances.
        this.frameCounter = 0;
        // Clearing both flags lets the first frame of this instance send the -350 notification
        // again.
        RideMonitor.eventSent = false;
        RideMonitor.eventFlag = false;
        this.slotPool = slotPool;
        this.adasParams = adasParams;
        if (this.adasParams != null) {
            // Front signs stay enabled if either forward option is on, side signs if any of the
            // three side options is on; without adasParams both remain true.
            this.frontSignsEnabled = this.adasParams.forwardWarningEnabled | this.adasParams.forwardAlertEnabled;
            this.sideSignsEnabled = this.adasParams.sideCheckEnabled | this.adasParams.sideAlertEnabled
                    | this.adasParams.sideWarningEnabled;
        }
        if (this.valuesA == null) this.valuesA = new float[1];
        if (this.valuesB == null) this.valuesB = new float[1];
        if (this.valuesC == null) this.valuesC = new float[1];
        if (this.valuesD == null) this.valuesD = new float[1];
        if (this.flags == null) this.flags = new boolean[1];
        if (this.valuesE == null) this.valuesE = new float[1];
        if (this.valuesF == null) this.valuesF = new float[1];
        if (this.valuesG == null) this.valuesG = new float[1];
        if (this.valuesH == null) this.valuesH = new float[1];
        if (this.valuesI == null) this.valuesI = new float[1];
        // Seeds the status timer, so statusSent flips only after more than 300000 ms of kept
        // frames.
        statusTimeMs = SystemClock.elapsedRealtime();
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Builds a "manufacturer model" label when the model lacks the manufacturer prefix; a
        // case-insensitive match with one device label enables the 180-degree rotation in
        // onPreviewFrame.
        if (!model.startsWith(manufacturer)) {
            model = manufacturer + " " + model;
        }
        if (model.equalsIgnoreCase("LGE Nexus 5X")) {
            this.needsFlip = true;
        }
        this.running = true;
    }

    /**
     * Blocks the calling thread until the callback copies the next running NV21 frame into buffer,
     * which must hold width*height*3/2 bytes (1382400 for 1280x720). The copy happens before
     * throttling, so a frame from a skipped bucket can serve it. The method polls every 20 ms and
     * gives up once waitCount reaches 21, about 420 ms, returning -1; it returns 0 after a
     * successful copy.
     */
    final int awaitFrame(byte[] buffer) {
        int result = 0;
        // Setting the target before the flag, under the same lock the callback takes, means the
        // callback never sees the flag without its target.
        synchronized (this) {
            this.copyTarget = buffer;
            this.awaitingCopy = true;
        }
        this.waitCount = 0;
        while (this.awaitingCopy) {
            try {
                Thread.sleep(20L);
            } catch (InterruptedException trap) {
                trap.printStackTrace();
            }
            this.waitCount++;
            if (this.waitCount > 20) {
                synchronized (this) {
                    // Rechecking under the lock keeps result at 0 if the callback finished the
                    // copy between the loop test and this timeout.
                    if (this.awaitingCopy) {
                        this.awaitingCopy = false;
                        result = -1;
                    }
                }
            }
        }
        synchronized (this) {
            // Clearing the target drops the callback's reference to the caller's buffer once the
            // wait is over.
            this.copyTarget = null;
        }
        this.waitCount = 0;
        return result;
    }

    @Override
    public final void onPreviewFrame(byte[] data, Camera camera) {
        try {
            // Keeps the InterruptedException handler below legal for the compiler.
            if (false) {
                throw (InterruptedException) null;
            }
            if (this.running) {
                // Counted for every frame while running; each path below either decrements it or
                // parks the buffer in slotMap.
                this.inFlight.incrementAndGet();
                if (this.format == ImageFormat.NV21) {
                    synchronized (this) {
                        if (this.awaitingCopy) {
                            if (this.copyTarget != null) {
                                // width*height*3>>1 is the full NV21 size, Y plane plus
                                // interleaved VU: 1280*720*3/2 = 1382400 bytes.
                                System.arraycopy(data, 0, this.copyTarget, 0, this.width * this.height * 3 >> 1);
                            }
                            this.awaitingCopy = false;
                        }
                    }
                    // One-time -350 notification once the event clip recorder can record; both
                    // flags are set only when a callback is registered, so without one the check
                    // repeats on every frame.
                    if (!RideMonitor.eventFlag && !RideMonitor.eventSent) {
                        EventClipRecorder recorder = EventClipRecorder.getInstance();
                        if (recorder != null && recorder.canRecord()) {
                            RideMonitor.eventMode = 1;
                            if (DriverMonitor.eventCallback != null) {
                                DriverMonitor.notifyEventCallback(-350, 0, 0);
                                RideMonitor.eventSent = true;
                                RideMonitor.eventFlag = true;
                            }
                        }
                    }
                    this.nowMs = SystemClock.elapsedRealtime();
                    // Pulls a stored time that is ahead of now back to now, so the difference used
                    // later is never negative.
                    if (this.nowMs - this.lastNowMs < 0L) {
                        this.lastNowMs = this.nowMs;
                    }
                    this.bucket = this.nowMs / this.frameDivisor;
                    if (this.bucket - this.lastBucket < 0L) {
                        this.lastBucket = this.bucket;
                    }
                    // A frame is skipped when it lands in the same bucket as the last kept frame:
                    // with divisor 100, a frame at 1250 ms after one kept at 1210 ms is skipped,
                    // and one at 1305 ms (bucket 13) is kept.
                    boolean skip = this.bucket - this.lastBucket < 1L;
                    if (skip) {
                        // The buffer goes straight back to the camera so capture keeps its supply
                        // of callback buffers, and the count taken above is released.
                        if (this.camera != null && data != null) {
                            this.camera.addCallbackBuffer(data);
                        }
                        this.inFlight.decrementAndGet();
                        return;
                    }
                    // Only kept frames move the reference time and bucket forward.
                    this.lastNowMs = this.nowMs;
                    this.lastBucket = this.bucket;
                    boolean usMode = RideMonitor.usSignPackage;
                    // Rotates the NV21 frame by 180 degrees: reverses the Y plane and the interleaved VU pairs.
                    if (this.needsFlip && data != null) {
                        int offset = this.width * this.height;
                        int half = offset >> 2;
                        // Reverses the Y plane by swapping byte i with byte offset-1-i over the
                        // first half.
                        for (int i = 0; i < offset >> 1; i++) {
                            byte tmp = data[offset - i - 1];
                            data[offset - i - 1] = data[i];
                            data[i] = tmp;
                        }
                        // half is the number of VU pairs (offset/4); pair i swaps with pair
                        // half-1-i while each pair keeps its V-then-U order. For 1280x720 that is
                        // 230400 pairs and 115200 swaps.
                        for (int i = 0; i < half >> 1; i++) {
                            int tailPos = offset + (half - i - 1 << 1);
                            int headPos = offset + (i << 1);
                            byte tmp = data[tailPos];
                            byte tmp2 = data[tailPos + 1];
                            data[tailPos] = data[headPos];
                            data[tailPos + 1] = data[headPos + 1];
                            data[headPos] = tmp;
                            data[headPos + 1] = tmp2;
                        }
                    }
                    if (data != null && this.camera != null) {
                        // The first kept frame with data clears firstFrame even when no
                        // notification is sent; the -78 notification and bit 8 of recordFlags
                        // happen at most once per instance.
                        if (this.firstFrame) {
                            this.firstFrame = false;
                            if (DriverMonitor.eventCallback != null && this.recorder != null) {
                                RecorderService.getScale();
                                DriverMonitor.notifyEventCallback(-78, 0, 0);
                                RideMonitor.recordFlags |= 8;
                            }
                        }
                        this.frameIndex++;
                        // After overflow past Integer.MAX_VALUE the index restarts at 0, keeping
                        // slotMap keys non-negative.
                        if (this.frameIndex < 0) {
                            this.frameIndex = 0;
                        }
                        frameCounter++;
                        this.lastFrameMs = this.nowMs;
                        long logDiff = this.lastFrameMs - this.lastLogMs;
                        // If the stored log time is ahead, it is pulled back; logDiff was already
                        // computed, so this frame does not refresh.
                        if (logDiff < 0L) {
                            this.lastLogMs = this.lastFrameMs;
                        }
                        // Time text and calibration are refreshed only when more than 1000 ms have
                        // passed since the last refresh.
                        if (logDiff > 1000L) {
                            this.timeText = TimeFormatter.formatCurrentTime();
                            RecorderService.getCalibration(this.valuesA, this.valuesB, this.valuesC, this.valuesD,
                                    this.flags, this.valuesE, this.valuesF, this.valuesG, this.valuesH, this.valuesI);
                            this.lastLogMs = this.lastFrameMs;
                        }
                        if (!this.statusSent) {
                            long statusDiff = this.lastFrameMs - this.statusTimeMs;
                            // Flips once, the first time more than 300000 ms separate a kept frame
                            // from construction.
                            if (statusDiff > this.statusPeriodMs) {
                                this.statusSent = true;
                                this.statusTimeMs = this.lastFrameMs;
                            }
                        }
                        // The overlay gets the frame once per active sign package, so with both
                        // packages on it is submitted twice; the final argument 1 tags this
                        // callback's submissions.
                        if (RideMonitor.overlayEnabled && this.frameSource != null) {
                            if (RideMonitor.visionIndiaSignPackage) {
                                this.frameSource.submit(data, this.frameIndex, this.timeText, this.valuesA[0],
                                        this.valuesB[0], this.valuesC[0], this.valuesD[0], this.flags[0],
                                        this.valuesE[0], this.valuesF[0], this.valuesG[0], this.lastFrameMs, this.format, null, 1);
                            }
                            if (RideMonitor.usSignPackage) {
                                this.frameSource.submit(data, this.frameIndex, this.timeText, this.valuesA[0],
                                        this.valuesB[0], this.valuesC[0], this.valuesD[0], this.flags[0],
                                        this.valuesE[0], this.valuesF[0], this.valuesG[0], this.lastFrameMs, this.format, null, 1);
                            }
                        }
                        if (!RideMonitor.showInfo) {
                            boolean trafficEngine = RideMonitor.trafficAllSignEngine;
                        }
                        boolean backendActive = this.backendActive;
                        boolean recordFrames = this.recordFrames;
                        boolean saveEnabled = this.saveEnabled;
                        // With neither queueing nor sending enabled, the buffer returns to the
                        // camera and the count drops now; otherwise it is parked in slotMap under
                        // frameIndex, in a pooled Slot or a new one when the pool returns null.
                        if (!this.queueEnabled && !this.sendFrames) {
                            this.camera.addCallbackBuffer(data);
                            this.inFlight.decrementAndGet();
                        } else {
                            Slot slot = this.slotPool.acquire(data, this.timeText, this.frameIndex, this.idBuffer);
                            if (slot != null) {
                                this.slotMap.put(this.frameIndex, slot);
                            } else {
                                this.slotMap.put(this.frameIndex, new Slot(data, this.timeText));
                            }
                        }
                        // Speed comes from the most recent calibration refresh, so it can be up to
                        // about a second old.
                        float speed = this.valuesC[0];
                        if (RideMonitor.usSignPackage || RideMonitor.visionIndiaSignPackage) {
                            // Code 7 is reported for every kept frame under a sign package, code
                            // 15 when neither package is active.
                            this.recorder.onFrameConsumed(data, 7, this.frameIndex);
                            boolean frontEnabled = this.frontSignsEnabled;
                            int activeVal = this.activeCount.get();
                            // The front queue is offered the frame only when queueing is on,
                            // activeCount is 0 or 8 and front signs are enabled; code 8 is
                            // reported when it is not offered or the offer returns 2. For example,
                            // activeCount 3 skips the offer and reports 8.
                            if (!this.queueEnabled || activeVal != 0 && activeVal != 8 || !frontEnabled
                                    || this.sensorQueue.offer(data, this.frameIndex, this.timeText,
                                    this.valuesA[0], this.valuesB[0], this.valuesC[0], this.valuesD[0],
                                    this.flags[0], this.valuesE[0], this.valuesF[0], this.valuesG[0],
                                    this.lastFrameMs, (byte) 0) == 2) {
                                this.recorder.onFrameConsumed(data, 8, this.frameIndex);
                            }
                        } else {
                            this.recorder.onFrameConsumed(data, 15, this.frameIndex);
                        }
                        // The side queue is offered the frame only when sending is on, speed
                        // exceeds 10.0 and side signs are enabled; code 16 is reported otherwise
                        // or when the offer returns 2, so a speed of 8.0 reports 16 without an
                        // offer.
                        boolean speedOk = speed > 10.0F && this.sideSignsEnabled;
                        if (!this.sendFrames || !speedOk || this.secondQueue.offer(data, this.frameIndex, this.timeText,
                                this.valuesA[0], this.valuesB[0], this.valuesC[0], this.valuesD[0],
                                this.flags[0], this.valuesE[0], this.valuesF[0], this.valuesG[0],
                                this.lastFrameMs, (byte) 0) == 2) {
                            this.recorder.onFrameConsumed(data, 16, this.frameIndex);
                        }
                    } else {
                        // With no data or no camera there is no buffer to return, so only the
                        // count is released.
                        this.inFlight.decrementAndGet();
                    }
                }
            } else if (this.camera != null) {
                // While not running, buffers go back to the camera without touching inFlight.
                this.camera.addCallbackBuffer(data);
            }
        } catch (InterruptedException trap) {
            trap.printStackTrace();
        } catch (NullPointerException trap) {
        }
    }
}
