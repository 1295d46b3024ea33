/*
 * Throttled preview callback that feeds only the overlay: each kept NV21 frame is submitted to
 * frameSource with tag 2, and its buffer is returned to the camera within the same call.
 * Bucketing, the once-per-second refresh of time text and calibration, and the status timer work
 * as in FrameCallback, but frames are never parked in slotMap or offered to queues. inFlight rises
 * on each running frame and is released on every exit path of an NV21 frame, including the
 * NullPointerException handler.
 */
package dalladex.lib;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Build;
import android.os.SystemClock;
import android.util.SparseArray;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Unlike FrameCallback, no frame is rotated, copied for a waiting thread or reported to the
 * recorder here.
 */
final class FrameSink implements Camera.PreviewCallback {
    private static int processed = 0;
    private boolean paused = false;
    private boolean ready = true;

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

    boolean running = false;

    private SlotPool slotPool = null;

    private byte[] idBuffer = new byte[1];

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

    private boolean warmedUp = false;
    private long lastLogMs = -20000L;
    private long lastFrameMs = 0L;
    private final long logIntervalMs = 1000L;
    private long nowMs = 0L;
    private long lastNowMs = -20000L;
    private long bucket = 0L;
    private long lastBucket = -20000L;

    private String timeText = "";

    private int frameDivisor = 100;

    private int idleCount = 0;

    int fpsLimit = 15;

    private int lastCode = -1;

    private boolean statusSent = false;

    private long statusTimeMs = 0L;
    private final long statusPeriodMs = 300000L;

    FrameSink(int width, int height, RecorderService recorder,
              SparseArray<Slot> slotMap, AtomicInteger inFlight,
              AtomicInteger activeCount,
              FrameSource frameSource, int fpsLimit, int frameDivisor,
              SlotPool slotPool) {
        this.width = width;
        this.height = height;
        this.ready = false;
        this.slotMap = slotMap;
        this.inFlight = inFlight;
        this.recorder = recorder;
        this.activeCount = activeCount;
        this.frameSource = frameSource;
        this.fpsLimit = fpsLimit;
        this.lastCode = -1;
        this.frameDivisor = frameDivisor;
        // processed is static, so this reset clears the count for every instance.
        this.processed = 0;
        this.slotPool = slotPool;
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
        if (!model.startsWith(manufacturer)) {
            model = manufacturer + " " + model;
        }
        model.equalsIgnoreCase("LGE Nexus 5X");
        this.running = true;
    }

    @Override
    public final void onPreviewFrame(byte[] data, Camera camera)
    {
        // Records that inFlight was incremented, so the exception handler releases the count only
        // for frames that were counted.
        boolean counted = false;
        try
        {
            // Keeps the InterruptedException handler below legal for the compiler.
            if (false) {
                throw (InterruptedException) null;
            }
            if (running)
            {
                inFlight.incrementAndGet();
                counted = true;
                if (format == ImageFormat.NV21)
                {
                    nowMs = SystemClock.elapsedRealtime();
                    if (nowMs - lastNowMs < 0L) {
                        lastNowMs = nowMs;
                    }
                    // With divisor 100, frames at 1210 ms and 1280 ms share bucket 12, so the
                    // second goes straight back to the camera.
                    bucket = nowMs / frameDivisor;
                    if (bucket - lastBucket < 0L) {
                        lastBucket = bucket;
                    }
                    boolean skip = bucket - lastBucket < 1L;
                    if (skip)
                    {
                        if ((this.camera != null) && (data != null)) {
                            this.camera.addCallbackBuffer(data);
                        }
                        inFlight.decrementAndGet();
                        return;
                    }
                    lastNowMs = nowMs;
                    lastBucket = bucket;

                    if (RideMonitor.usSignPackage)
                    {
                    }
                    if (data != null && this.camera != null)
                    {
                        // Wraps to 0 after overflow, keeping frame indices non-negative.
                        frameIndex++;
                        if (frameIndex < 0) {
                            frameIndex = 0;
                        }
                        processed++;
                        lastFrameMs = nowMs;
                        long diff = lastFrameMs - lastLogMs;
                        if (diff < 0L) {
                            lastLogMs = lastFrameMs;
                        }
                        // Time text and calibration refresh only after more than 1000 ms; frames
                        // in between reuse the stored values.
                        if (diff > 1000L)
                        {
                            timeText = TimeFormatter.formatCurrentTime();
                            RecorderService.getCalibration(valuesA, valuesB, valuesC, valuesD, flags, valuesE, valuesF, valuesG, valuesH, valuesI);
                            lastLogMs = lastFrameMs;
                        }
                        if (!statusSent)
                        {
                            long statusDiff = lastFrameMs - statusTimeMs;
                            if (statusDiff > statusPeriodMs)
                            {
                                statusSent = true;
                                statusTimeMs = lastFrameMs;
                            }
                        }
                        // The overlay receives frames when either overlay flag is set, once per
                        // active sign package, tagged 2 to tell them apart from FrameCallback's
                        // tag 1.
                        if ((!RideMonitor.overlayEnabled) && (!RideMonitor.secondOverlayEnabled)) {
                        } else {
                            if (RideMonitor.visionIndiaSignPackage) {
                                frameSource.submit(data, frameIndex, timeText, valuesA[0], valuesB[0], valuesC[0], valuesD[0], flags[0], valuesE[0], valuesF[0], valuesG[0], lastFrameMs, format, null, 2);
                            }
                            if (RideMonitor.usSignPackage) {
                                frameSource.submit(data, frameIndex, timeText, valuesA[0], valuesB[0], valuesC[0], valuesD[0], flags[0], valuesE[0], valuesF[0], valuesG[0], lastFrameMs, format, null, 2);
                            }
                        }
                        // The same array passed to submit goes back to the camera here, so the
                        // camera may fill it again with a later frame.
                        this.camera.addCallbackBuffer(data);
                        inFlight.decrementAndGet();
                    }
                    else
                    {
                        // With no data or no camera there is no buffer to return, so only the
                        // count is released.
                        inFlight.decrementAndGet();
                    }
                }
            }
            else if (this.camera != null)
            {
                // While not running, buffers go back to the camera without touching inFlight.
                this.camera.addCallbackBuffer(data);
            }
        }
        catch (InterruptedException trap)
        {
            trap.printStackTrace();
        }
        catch (NullPointerException trap)
        {
            trap.printStackTrace();
            // For a counted NV21 frame the buffer goes back to the camera, if both exist, and the
            // count is released, so the frame does not stay counted after the exception.
            if (counted && format == ImageFormat.NV21)
            {
                if ((this.camera != null) && (data != null)) {
                    this.camera.addCallbackBuffer(data);
                }
                inFlight.decrementAndGet();
            }
        }
    }
}
