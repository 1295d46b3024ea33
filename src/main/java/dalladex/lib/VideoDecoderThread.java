/*
 * Runs a thread that reads H.264 NAL units from an H264RingBuffer and feeds them to an Android
 * MediaCodec AVC decoder. Without recording, output is rendered to the SurfaceView's surface. In
 * recording mode, decoded frames go to a frame pool, a recorder, a slot cache and two analyzers.
 * The constructor sets up buffers and shared SdkConfig flags. run() then builds the codec, waits
 * until setCallbackTarget supplies a listener, and loops until requestStop or an interrupt sets
 * mStopFlag, ending with release(). requestFrameCopy lets another thread take a copy of the next
 * decoded frame through a handshake on mLock, and the static packet counters are shared by every
 * instance.
 */
package dalladex.lib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.SparseArray;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Implements SurfaceHolder.Callback only so it can register with the holder; the three callbacks
 * below are empty, so surface events never touch the codec.
 */
final class VideoDecoderThread extends Thread implements SurfaceHolder.Callback {
    static Context context;
    /**
     * Counts status-2 results from fillFrame since the last usable frame; static, so it is shared
     * by all instances and reset by each constructor.
     */
    private static int skipCounter;
    private static int decodeCount;
    /**
     * Indexed by the recordStats category: 0 queue-overflow skips, 1 key-frame waits, 2 config
     * waits, 3 late-frame streaks; both arrays are reset in the constructor and again at the start
     * of run.
     */
    private static int[] packetCounts = new int[4];
    private static int[] packetBytes = new int[4];
    private long mLastOutputTime;
    private boolean started = false;
    private boolean mPaused = false;
    private int mWidth = 864;
    private int mHeight = 480;
    private int mFrameWidth;
    /**
     * The chained assignment starts both fields at the default width of 864. mStrideHeight later
     * holds the row stride from the output format and is passed to fillFrame.
     */
    private int mStrideHeight = mFrameWidth = this.mWidth;
    private int mFrameHeight = this.mHeight;
    /**
     * Holds the color format read from the codec's output format; stays -1 until the first
     * format-change event.
     */
    private int mSurfaceCount = -1;
    /**
     * Starts far in the past so that the first recordStats call sees more than 120 seconds elapsed
     * and reports at once, for example now = 5000 ms gives (5000 + 10000000000) / 1000, far above
     * 120.
     */
    private long sLastStatsTime = -10000000000L;
    private SlotPool mScaledFrameBuffer = null;
    /**
     * Out-parameter passed to SlotPool.acquire for each cached frame.
     */
    private byte[] mSlotStatus = new byte[1];
    private final boolean mUseBitmap = false;
    private Bitmap mDetectionBitmap = null;
    private Canvas mDetectionCanvas = null;
    private byte[] mDetectionResult = null;
    private ByteBuffer directBuffer = null;
    private int sFrameCount = 0;
    private boolean mStopFlag = false;
    private boolean mRecordingMode = false;
    private H264RingBuffer mSource = null;
    /**
     * One-element arrays filled by readFrame as out-parameters: mBufSize, the timestamp string in
     * sFrameBuffer[0], the unit size in mFrameType[0] and the NAL header byte in mAlgType[0].
     */
    private int[] mBufSize = null;
    private float[] mStartTime = null;
    private int mPendingFrameCount = 0;
    private int[] mFrameType = null;
    private byte[] mAlgType = null;
    private String[] sFrameBuffer = null;
    private byte[] mNaluData = null;
    private byte mNalHeader = 0;
    private int mFrameIndex = 0;
    private final boolean mNotifyListener = true;
    private Object mListener = null;
    private FrameBufferPool mFrameBuffer = null;
    private boolean mCopyRequest = false;
    private byte[] mFrameSwapSource = null;
    private int mCopyLoopCount = 0;
    /**
     * Guards the mCopyRequest / mFrameSwapSource handshake and is also the monitor on which run
     * waits for a listener and setCallbackTarget notifies.
     */
    private final Object mLock = new Object();
    /**
     * Decoded frames cached here are keyed by frame number and are not handed back to the frame
     * pool by this thread.
     */
    private SparseArray<Slot> mCacheFrameBuffer = null;
    /**
     * Incremented while a decoded frame is being handled and decremented once it is cached or
     * released, so other threads can see frames in flight.
     */
    private AtomicInteger mPendingFrames = null;
    private AtomicInteger mCacheNumSlots = null;
    private FrameSource mSourceBuffer = null;
    private FrameSource mRecorder = null;
    private RecorderService mFrameWait = null;
    /**
     * Set from other threads and read once per frame; the SpeedBump and FCW flags decide whether a
     * frame is cached and which analyzer receives it.
     */
    volatile boolean algEnabled_TrustA = false;
    volatile boolean algEnabled_TrustB = false;
    volatile boolean algEnabled_SpeedBump = false;
    volatile boolean algEnabled_FCW = false;
    volatile boolean algEnabled_LaneDeparture = false;
    boolean mResultPending = false;
    private int mFrameSkip = 15;
    byte frameFormat = 0;
    private float[] resDist = null;
    private float[] resHeadway = null;
    private float[] resTTC = null;
    private boolean[] resAlert = null;
    private float[] resConf = null;
    private float[] resYaw = null;
    private float[] resPitch = null;
    private float[] resRoll = null;
    private float[] resVel = null;
    private float[] resRate = null;
    private final float ALG_MIN_SPEED = 10.0f;
    private final byte HIGH_ACCURACY_SKIP_INTERVAL = 15;
    private final byte BASIC_SKIP_INTERVAL = 15;
    private final byte DEFAULT_SKIP_INTERVAL = 10;
    private final boolean bDebugLogging = false;
    private final byte MAX_SKIP_INTERVAL = 30;
    /**
     * Starts at -20000 so the first frame refreshes the calibration values: a presentation time of
     * 0 gives 0 - (-20000) = 20000, above the 1000 threshold.
     */
    private long algLastRunTime = -20000L;
    private long algCurrentTime = 0L;
    private final long ALG_COOLDOWN_US = 1000L;
    private String algResultMsg = "";
    private long algLastSendTime = 0L;
    private long algLastLogTime = -20000L;
    private long algLastWarnTime = 0L;
    private long algTimeStep = -20000L;
    /**
     * Recomputed in the constructor as 1000 / target_frame_interval, 100 for the default interval
     * of 10.
     */
    private int frameCounter = 100;
    private boolean mRunning = false;
    private int mTargetFps = 10;
    /**
     * One-shot flag so the -78 first-frame event is sent once per instance.
     */
    private boolean first_frame_map = true;
    /**
     * Length of the current streak of frames seen while more than 15 packets were queued.
     */
    private int mLateFrameCount = 0;
    private int skipThreshold = 3;
    private int target_frame_interval = 10;
    private boolean mPeriodicCheckDone = false;
    /**
     * Holds a time, not a count: elapsedRealtime at loop start, then the presentation time of
     * frame 1, and it is the baseline for the 600000 check before a calibration video is saved.
     */
    private long lastOutputFrameNumber = 0L;
    private final long mMaxDelayTimeout = 600000L;
    /**
     * Color format id compared with the output format's "color-format"; any value other than 21
     * needs the extra mRecordSourceBuffer.
     */
    private int mMediaFormat = -1;
    private byte[] mRecordSourceBuffer = null;
    private final String mImageFormat = "video/avc";
    private final boolean mHardwareMode = false;
    private MediaCodec mMediaCodec = null;
    private boolean sIsSurface2 = false;
    private boolean sIsShowResults = false;
    private ADASParams mADASParams = null;
    private boolean mLaneAlgNeeded = true;
    private boolean mManualAlgNeeded = true;
    private SurfaceHolder sHolder;
    private FrontAnalyzer mTrackerA;
    private LaneAnalyzer mTrackerB;

    /**
     * Only stores configuration and resets shared state; no codec exists until run calls
     * restartCodec, so the thread must be started before anything is decoded.
     */
    VideoDecoderThread(H264RingBuffer source, boolean isRecording, SurfaceView surfaceView, int width, int height, FrontAnalyzer trackerA, LaneAnalyzer trackerB, AtomicInteger cacheNumSlots, FrameSource recorder, int skipInterval, int skipFrames, FrameBufferPool bufferPool, AtomicInteger pendingFrames, SparseArray<Slot> frameCache, RecorderService frameWait, int format, boolean isSurface2, SlotPool scaledBuffer, ADASParams adasParams) {
        this.sIsSurface2 = false;
        this.sIsSurface2 = isSurface2;
        // Only a non-recording instance with a view registers as the holder's callback, and only
        // then does restartCodec configure the decoder onto its surface.
        if (!isRecording && surfaceView != null) {
            this.sHolder = surfaceView.getHolder();
            this.sHolder.addCallback(this);
        }
        this.mADASParams = adasParams;
        if (this.mADASParams != null) {
            // Front analysis is wanted if front or headway alerts are on, and lane analysis if any
            // lane option is on; without params both stay true.
            this.mManualAlgNeeded = this.mADASParams.enableFrontAlerts | this.mADASParams.enableHeadwayAlerts;
            this.mLaneAlgNeeded = this.mADASParams.enableLaneDeparture | this.mADASParams.enableLaneKeeping | this.mADASParams.enableLaneChange;
        }
        // Global flags: a new decoder marks that no frame has arrived yet, and a recording
        // instance clears bRecorderReady.
        SdkConfig.bFrameReceived = false;
        SdkConfig.bRecorderReady = true;
        if (isRecording) {
            SdkConfig.bRecorderReady = false;
        }
        // Resetting the static counters here also restarts statistics for any other instance still
        // running.
        skipCounter = 0;
        if (packetCounts != null) {
            for (int i3 = 0; i3 < packetCounts.length; i3++) {
                packetCounts[i3] = 0;
            }
        }
        if (packetBytes != null) {
            for (int i4 = 0; i4 < packetBytes.length; i4++) {
                packetBytes[i4] = 0;
            }
        }
        this.sIsShowResults = false;
        // Results are shown only for the second surface and only when a view was supplied.
        if (this.sIsSurface2 && surfaceView != null) {
            this.sIsShowResults = true;
        }
        this.mScaledFrameBuffer = scaledBuffer;
        this.mTargetFps = skipFrames;
        this.mSource = source;
        // The out-arrays must exist before run starts, since every readFrame call writes into
        // them.
        this.mBufSize = new int[1];
        this.mFrameType = new int[1];
        this.mAlgType = new byte[1];
        this.sFrameBuffer = new String[1];
        this.mStartTime = new float[1];
        this.mRecordingMode = isRecording;
        decodeCount = 0;
        this.started = false;
        this.mWidth = width;
        this.mHeight = height;
        this.mPaused = false;
        this.first_frame_map = true;
        this.mMediaFormat = format;
        // The extra buffer holds one frame at one and a half bytes per pixel; 864x480 gives 864 *
        // 480 * 3 >> 1 = 622080 bytes.
        if (this.mMediaFormat != 21 && !SdkConfig.isS720DEVICE) {
            this.mRecordSourceBuffer = new byte[(this.mWidth * this.mHeight * 3) >> 1];
        }
        this.mFrameIndex = 0;
        this.mFrameWait = frameWait;
        // frameWait must not be null, because it is dereferenced here and throughout run.
        this.mFrameWait.mReadyFlag = false;
        this.mPendingFrames = pendingFrames;
        this.mCacheFrameBuffer = frameCache;
        this.mTrackerA = trackerA;
        this.mTrackerB = trackerB;
        this.mCacheNumSlots = cacheNumSlots;
        this.mRecorder = recorder;
        this.mFrameSkip = skipInterval;
        this.mFrameBuffer = bufferPool;
        // Each result array has one element and receives a value written by
        // RecorderService.getCalibration on the frame path.
        if (this.resDist == null) {
            this.resDist = new float[1];
        }
        if (this.resHeadway == null) {
            this.resHeadway = new float[1];
        }
        if (this.resTTC == null) {
            this.resTTC = new float[1];
        }
        if (this.resConf == null) {
            this.resConf = new float[1];
        }
        if (this.resAlert == null) {
            this.resAlert = new boolean[1];
        }
        if (this.resYaw == null) {
            this.resYaw = new float[1];
        }
        if (this.resPitch == null) {
            this.resPitch = new float[1];
        }
        if (this.resRoll == null) {
            this.resRoll = new float[1];
        }
        if (this.resVel == null) {
            this.resVel = new float[1];
        }
        if (this.resRate == null) {
            this.resRate = new float[1];
        }
        // Both ADAS modes set the same values as the field defaults, so frameCounter is 1000 / 10
        // = 100 in every case.
        if (SdkConfig.bAdasMode) {
            this.skipThreshold = 3;
            this.target_frame_interval = 10;
        } else if (SdkConfig.bAdasLiteMode) {
            this.skipThreshold = 3;
            this.target_frame_interval = 10;
        }
        this.frameCounter = 1000 / this.target_frame_interval;
    }

    /**
     * Stores the listener, then notifies mLock so that run, which waits in 2-second slices, wakes
     * at once. run casts the target to WifiConnectionManager, so it must be of that type.
     */
    final void setCallbackTarget(Object target) {
        this.mListener = target;
        synchronized (this.mLock) {
            this.mLock.notify();
        }
    }

    // Asks the decoder thread to copy the next frame into buffer; returns -1 if that did not happen within 20 polls of 20 ms.
    final int requestFrameCopy(byte[] buffer) {
        // Both fields are set under the lock so the decoder thread, which checks them under the
        // same lock, never sees the request without its buffer.
        synchronized (this.mLock) {
            this.mFrameSwapSource = buffer;
            this.mCopyRequest = true;
        }
        // Polls the flag without the lock; the decoder thread clears it after copying width *
        // height * 3 >> 1 bytes into the buffer.
        this.mCopyLoopCount = 0;
        int result = 0;
        while (this.mCopyRequest) {
            try {
                Thread.sleep(20L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            this.mCopyLoopCount++;
            // The give-up check first passes after the 21st sleep, so the caller waits roughly 21
            // * 20 = 420 ms.
            if (this.mCopyLoopCount > 20) {
                synchronized (this.mLock) {
                    // Checked again under the lock because the decoder may have finished the copy
                    // since the unlocked check; in that case result stays 0.
                    if (this.mCopyRequest) {
                        this.mCopyRequest = false;
                        result = -1;
                    }
                }
            }
        }
        // The buffer must hold at least one frame, 622080 bytes for 864x480; the reference is
        // dropped so no later frame is copied into it.
        this.mFrameSwapSource = null;
        this.mCopyLoopCount = 0;
        return result;
    }

    /**
     * Tears down any current codec, then builds, configures and starts a new AVC decoder. flush,
     * stop and release each get their own try, so a failure in one still lets the next run. On any
     * failure mMediaCodec ends up null, which run treats as fatal and reports as -87. The argument
     * is a pause in milliseconds: -1 at startup means no pause, and 1000 is used after decode
     * errors.
     */
    private void restartCodec(int exceptionResetThreshold) {
        // Input already queued is discarded by the flush, so the pending count starts again at
        // zero.
        this.mPendingFrameCount = 0;
        if (this.mMediaCodec != null) {
            try {
                this.mMediaCodec.flush();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                this.mMediaCodec.stop();
            } catch (Exception e2) {
                e2.printStackTrace();
            }
            try {
                this.mMediaCodec.release();
            } catch (Exception e3) {
                e3.printStackTrace();
            }
        }
        this.mMediaCodec = null;
        if (exceptionResetThreshold > 0) {
            try {
                Thread.sleep(exceptionResetThreshold);
            } catch (InterruptedException e4) {
            }
        }
        try {
            this.mMediaCodec = MediaCodec.createDecoderByType("video/avc");
            // The new decoder always gets a fixed one-second pause before it is configured.
            Thread.sleep(1000L);
        } catch (Exception e5) {
            // If creation failed, configure below throws on the null codec and that catch also
            // leaves mMediaCodec null.
            if (this.mMediaCodec != null) {
                this.mMediaCodec.release();
            }
            this.mMediaCodec = null;
        }
        try {
            MediaFormat format = MediaFormat.createVideoFormat("video/avc", this.mWidth, this.mHeight);
            // Surface output is used only outside recording mode; in recording mode, output lands
            // in ByteBuffers that run reads back.
            if (!this.mRecordingMode && this.sHolder != null) {
                this.mMediaCodec.configure(format, this.sHolder.getSurface(), null, 0);
            } else {
                this.mMediaCodec.configure(format, null, null, 0);
            }
            this.mMediaCodec.start();
        } catch (Exception e6) {
            if (this.mMediaCodec != null) {
                this.mMediaCodec.release();
            }
            this.mMediaCodec = null;
        }
    }

    /**
     * Detaches from the surface holder and shuts the codec down in the same order as restartCodec;
     * it does not stop the thread, so run calls it on every exit path.
     */
    final void release() {
        try {
            if (this.sHolder != null) {
                this.sHolder.removeCallback(this);
                this.sHolder = null;
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (Throwable e2) {
            e2.printStackTrace();
        }
        if (this.mMediaCodec != null) {
            try {
                this.mMediaCodec.flush();
            } catch (Exception e3) {
                e3.printStackTrace();
            }
            try {
                this.mMediaCodec.stop();
            } catch (Exception e4) {
                e4.printStackTrace();
            }
            try {
                this.mMediaCodec.release();
            } catch (Exception e5) {
                e5.printStackTrace();
            }
        }
        this.mMediaCodec = null;
    }

    /**
     * packetTypeIdx must be 0 to 3. It adds one event and its size to the counters, and at most
     * once per 120 seconds it gathers calibration, GPS and scale values and posts a refresh. For
     * example, a baseline of 5000 ms and now = 130000 ms gives 125 s, so it reports and moves the
     * baseline.
     */
    private void recordStats(int packetTypeIdx, int packetSize) {
        packetCounts[packetTypeIdx] = packetCounts[packetTypeIdx] + 1;
        packetBytes[packetTypeIdx] = packetBytes[packetTypeIdx] + packetSize;
        long now = SystemClock.elapsedRealtime();
        int elapsedSec = (int) ((now - this.sLastStatsTime) / 1000L);
        // A clock reading behind the baseline moves the baseline forward instead of reporting.
        if (elapsedSec < 0) {
            this.sLastStatsTime = now;
        }
        if (elapsedSec > 120) {
            float[] f1 = new float[1];
            float[] f2 = new float[1];
            float[] f3 = new float[1];
            float[] f4 = new float[1];
            boolean[] b1 = new boolean[1];
            float[] f5 = new float[1];
            float[] f6 = new float[1];
            float[] f7 = new float[1];
            float[] f8 = new float[1];
            float[] f9 = new float[1];
            float[] f10 = new float[3];
            int[] i1 = new int[1];
            boolean[] b2 = new boolean[1];
            RecorderService.getCalibration(f1, f2, f3, f4, b1, f5, f6, f7, f8, f9);
            int tlAlert = RecorderService.getGpsStatus(i1, b2);
            RecorderService.readScale(f10);
            TimeFormatter.formatCurrentTime();
            "SKIP_PKTS_IN_WIFI_DEC_".concat(String.valueOf(packetTypeIdx));
            float[] proxy = {f1[0], f2[0], f5[0], f3[0], f6[0], f7[0], f10[0], f10[1], f10[2], tlAlert, i1[0]};
            RecorderService.postRefresh();
            this.sLastStatsTime = now;
        }
    }

    /**
     * Gathers the same calibration, GPS and scale values as recordStats and posts a refresh, but
     * without counters or the 120-second throttle; called on codec failures.
     */
    private static void reportStats() {
        float[] f1 = new float[1];
        float[] f2 = new float[1];
        float[] f3 = new float[1];
        float[] f4 = new float[1];
        boolean[] b1 = new boolean[1];
        float[] f5 = new float[1];
        float[] f6 = new float[1];
        float[] f7 = new float[1];
        float[] f8 = new float[1];
        float[] f9 = new float[1];
        float[] f10 = new float[3];
        int[] i1 = new int[1];
        boolean[] b2 = new boolean[1];
        RecorderService.getCalibration(f1, f2, f3, f4, b1, f5, f6, f7, f8, f9);
        int tlAlert = RecorderService.getGpsStatus(i1, b2);
        RecorderService.readScale(f10);
        TimeFormatter.formatCurrentTime();
        float[] proxy = {f1[0], f2[0], f5[0], f3[0], f6[0], f7[0], f10[0], f10[1], f10[2], tlAlert, i1[0]};
        RecorderService.postRefresh();
    }

    @Override
    public final void run() {
        // Out-arrays for this loop: frameStatus is set by fillFrame, needKeyFrame and the
        // packet-queue depth in outWifiPkts are set by readFrame.
        int[] frameStatus = new int[1];
        boolean[] needKeyFrame = new boolean[1];
        boolean[] needConfig = new boolean[1];
        int[] outWifiBytes = new int[1];
        int[] outWifiPkts = new int[1];
        // Recording without any analysis: nothing is decoded, only the listener gets connected
        if (this.mRecordingMode && SdkConfig.isS720DEVICE && !((RideMonitor.visionIndiaSignPackage && this.mManualAlgNeeded) || (RideMonitor.usSignPackage && this.mManualAlgNeeded) || this.mLaneAlgNeeded)) {
            // Waits in 2-second slices until setCallbackTarget supplies a listener, releasing
            // pending frames on each pass; an interrupt ends the wait and sets the stop flag.
            while (this.mListener == null) {
                synchronized (this.mLock) {
                    try {
                        if (this.mFrameWait != null) {
                            this.mFrameWait.releasePendingFrames();
                        }
                        this.mLock.wait(2000L);
                    } catch (InterruptedException e) {
                        this.mStopFlag = true;
                        e.printStackTrace();
                        break;
                    }
                }
            }
            this.mFrameWait.mReadyFlag = true;
            try {
                WifiConnectionManager listener = (WifiConnectionManager) this.mListener;
                if (listener != null) {
                    listener.notifyConnected();
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            // Blocks until the source has data, then sends the first-frame event with argument 1
            // and returns, so this branch never creates a codec.
            try {
                if (this.mSource != null) {
                    this.mSource.waitForData();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (this.first_frame_map) {
                this.first_frame_map = false;
                if (DriverMonitor.eventCallback != null && this.mFrameWait != null) {
                    RecorderService.ensureController();
                    DriverMonitor.notifyEventCallback(-78, 1, 0);
                    SdkConfig.recordStatus = 7;
                }
            }
            return;
        }
        // Android priorities run lower-is-higher, so -1 is slightly above the default of 0 for
        // this decoding thread.
        android.os.Process.setThreadPriority(-1);
        int sdkVersion = Build.VERSION.SDK_INT;
        for (int i = 0; i < packetCounts.length; i++) {
            packetCounts[i] = 0;
        }
        for (int i2 = 0; i2 < packetBytes.length; i2++) {
            packetBytes[i2] = 0;
        }
        // No pause before the first codec is created.
        restartCodec(-1);
        // Without an event callback or mFrameWait the thread does not return here; getInputBuffers
        // below throws on the null codec, and the loop's null-codec check stops it later.
        if (this.mMediaCodec == null) {
            reportStats();
            if (DriverMonitor.eventCallback != null && this.mFrameWait != null) {
                RecorderService.ensureController();
                DriverMonitor.notifyEventCallback(-87, 0, 0);
                SdkConfig.recordStatus = -87;
                release();
                return;
            }
        }
        this.mRunning = true;
        // The cached buffer arrays are used only below API 21, where buffers are looked up by
        // index.
        ByteBuffer[] inputBuffers = null;
        ByteBuffer[] outputBuffers = null;
        MediaCodec.BufferInfo bufferInfo;
        try {
            inputBuffers = this.mMediaCodec.getInputBuffers();
            outputBuffers = this.mMediaCodec.getOutputBuffers();
            bufferInfo = new MediaCodec.BufferInfo();
        } catch (Exception e) {
            reportStats();
            if (DriverMonitor.eventCallback != null && this.mFrameWait != null) {
                RecorderService.ensureController();
                DriverMonitor.notifyEventCallback(-87, 0, 0);
                SdkConfig.recordStatus = -87;
                release();
                return;
            }
            bufferInfo = null;
        }
        // Ends as 0 when a listener arrived and 1 when the wait was interrupted.
        int playerStatus;
        while (true) {
            if (this.mListener != null) {
                playerStatus = 0;
                break;
            }
            synchronized (this.mLock) {
                try {
                    if (this.mFrameWait != null) {
                        this.mFrameWait.releasePendingFrames();
                    }
                    this.mLock.wait(2000L);
                } catch (InterruptedException e2) {
                    this.mStopFlag = true;
                    e2.printStackTrace();
                    playerStatus = 1;
                    break;
                }
            }
        }
        // Same listener handshake as the recording-only branch: mark ready, then tell the listener
        // it is connected.
        this.mFrameWait.mReadyFlag = true;
        try {
            WifiConnectionManager listener = (WifiConnectionManager) this.mListener;
            if (listener != null) {
                listener.notifyConnected();
            }
        } catch (RemoteException e3) {
            e3.printStackTrace();
        }
        needKeyFrame[0] = false;
        needConfig[0] = false;
        // Starting baseline for the calibration-video timer; frame 1 later replaces it with its
        // presentation time.
        this.lastOutputFrameNumber = SystemClock.elapsedRealtime();
        if (this.mSource != null) {
            // Lets the source reach this decoder through its mediaInfo field.
            this.mSource.mediaInfo = this;
        }
        // presentationTimeUs becomes the first unit's timestamp, and later timestamps are queued
        // relative to it. noFrameDecoded stays true until an output is handled, and only then do
        // IllegalStateExceptions stop counting toward errorCount.
        long presentationTimeUs = 0L;
        boolean firstTimestampCheck = true;
        boolean bPresentationTime = true;
        boolean noFrameDecoded = true;
        int errorCount = 0;
        // Each pass queues at most one input unit, then drains every output buffer that is ready.
        while (!this.mStopFlag) {
            try {
                // Thread.interrupted clears the interrupt flag, so the interrupt sent by
                // requestStop is acted on once here.
                if (Thread.interrupted()) {
                    this.mStopFlag = true;
                    playerStatus = 1;
                    continue;
                }
                if (this.mMediaCodec == null) {
                    reportStats();
                    if (DriverMonitor.eventCallback != null && this.mFrameWait != null) {
                        RecorderService.ensureController();
                        DriverMonitor.notifyEventCallback(-87, 0, 0);
                        SdkConfig.recordStatus = -87;
                        this.mStopFlag = true;
                    } else {
                        this.mStopFlag = true;
                    }
                    playerStatus = 1;
                    continue;
                }
                // Waits up to 20 ms (20000 microseconds) for a free input buffer; if none is free,
                // the pass goes straight to output.
                int inputIndex = this.mMediaCodec.dequeueInputBuffer(20000L);
                if (inputIndex >= 0) {
                    ByteBuffer inputBuffer;
                    if (sdkVersion >= 21) {
                        inputBuffer = this.mMediaCodec.getInputBuffer(inputIndex);
                    } else {
                        if (inputBuffers == null) {
                            inputBuffers = this.mMediaCodec.getInputBuffers();
                        }
                        inputBuffer = inputBuffers[inputIndex];
                    }
                    inputBuffer.clear();
                    // With no source left, the loop ends and release follows.
                    if (this.mSource == null) {
                        break;
                    }
                    ByteBuffer buffer;
                    // readFrame blocks until a unit is available; it returns null when the unit did
                    // not fit the buffer (the unit is dropped), so the buffer is cleared and the
                    // next one read. Its out-arrays receive the size, timestamp string, NAL header,
                    // queue depth and key-frame request.
                    for (buffer = this.mSource.readFrame(inputBuffer, this.mBufSize, this.sFrameBuffer, this.mFrameType, needKeyFrame, outWifiBytes, outWifiPkts, this.mStartTime, this.mAlgType); buffer == null; buffer = this.mSource.readFrame(inputBuffer, this.mBufSize, this.sFrameBuffer, this.mFrameType, needKeyFrame, outWifiBytes, outWifiPkts, this.mStartTime, this.mAlgType)) {
                        if (this.mSource == null) {
                            break;
                        }
                        inputBuffer.clear();
                    }
                    // The first timestamp read becomes the base for all later presentation times.
                    if (bPresentationTime) {
                        bPresentationTime = false;
                        presentationTimeUs = Long.valueOf(this.sFrameBuffer[0]);
                    }
                    if (firstTimestampCheck) {
                        firstTimestampCheck = false;
                        Long.valueOf(this.sFrameBuffer[0]).longValue();
                    }
                    // A negative size marks end of stream and is queued as an empty end-of-stream
                    // buffer below.
                    int frameSize = this.mFrameType[0];
                    this.mNalHeader = this.mAlgType[0];
                    // The H.264 header byte carries the forbidden bit in bit 7 and the unit type
                    // in the low five bits, for example 0x65 gives type 5 (IDR), 0x67 type 7 (SPS)
                    // and 0x68 type 8 (PPS). The sign-extending shift makes any byte of 0x80 or
                    // above give -1, which counts as non-zero.
                    byte forbiddenBit = (byte) (this.mNalHeader >> 7);
                    byte nalType = (byte) (this.mNalHeader & 0x1f);
                    // Skip NAL units with the forbidden bit set or an unspecified/reserved type
                    for (; forbiddenBit != 0 || nalType == 0 || nalType == 17 || nalType == 18 || nalType >= 22 && nalType <= 31; forbiddenBit = (byte) (this.mNalHeader >> 7), nalType = (byte) (this.mNalHeader & 0x1f)) {
                        inputBuffer.clear();
                        if (this.mSource == null) {
                            break;
                        }
                        for (buffer = this.mSource.readFrame(inputBuffer, this.mBufSize, this.sFrameBuffer, this.mFrameType, needKeyFrame, outWifiBytes, outWifiPkts, this.mStartTime, this.mAlgType); buffer == null && this.mSource != null; buffer = this.mSource.readFrame(inputBuffer, this.mBufSize, this.sFrameBuffer, this.mFrameType, needKeyFrame, outWifiBytes, outWifiPkts, this.mStartTime, this.mAlgType)) {
                            inputBuffer.clear();
                        }
                        frameSize = this.mFrameType[0];
                        this.mNalHeader = this.mAlgType[0];
                    }
                    // Too many packets queued: drop them down to the next IDR frame
                    if (outWifiPkts[0] > 15) {
                        int skipped = 0;
                        while (outWifiPkts[0] > 10) {
                            inputBuffer.clear();
                            if (this.mSource == null) {
                                break;
                            }
                            for (buffer = this.mSource.readFrame(inputBuffer, this.mBufSize, this.sFrameBuffer, this.mFrameType, needKeyFrame, outWifiBytes, outWifiPkts, this.mStartTime, this.mAlgType); buffer == null && this.mSource != null; buffer = this.mSource.readFrame(inputBuffer, this.mBufSize, this.sFrameBuffer, this.mFrameType, needKeyFrame, outWifiBytes, outWifiPkts, this.mStartTime, this.mAlgType)) {
                                inputBuffer.clear();
                            }
                            skipped++;
                            frameSize = this.mFrameType[0];
                            this.mNalHeader = this.mAlgType[0];
                            nalType = (byte) (this.mNalHeader & 0x1f);
                        }
                        for (; nalType != 5; nalType = (byte) (this.mNalHeader & 0x1f)) {
                            inputBuffer.clear();
                            if (this.mSource == null) {
                                break;
                            }
                            for (buffer = this.mSource.readFrame(inputBuffer, this.mBufSize, this.sFrameBuffer, this.mFrameType, needKeyFrame, outWifiBytes, outWifiPkts, this.mStartTime, this.mAlgType); buffer == null && this.mSource != null; buffer = this.mSource.readFrame(inputBuffer, this.mBufSize, this.sFrameBuffer, this.mFrameType, needKeyFrame, outWifiBytes, outWifiPkts, this.mStartTime, this.mAlgType)) {
                                inputBuffer.clear();
                            }
                            skipped++;
                            frameSize = this.mFrameType[0];
                            this.mNalHeader = this.mAlgType[0];
                        }
                        if (this.mSource == null) {
                            break;
                        }
                        this.mSource.overflow = false;
                        needConfig[0] = false;
                        recordStats(0, skipped);
                    }
                    // Wait for an IDR frame or parameter sets
                    if (needKeyFrame[0]) {
                        int skipped = 0;
                        for (; nalType != 5 && nalType != 7 && nalType != 8; nalType = (byte) (this.mNalHeader & 0x1f)) {
                            inputBuffer.clear();
                            if (this.mSource == null) {
                                break;
                            }
                            for (buffer = this.mSource.readFrame(inputBuffer, this.mBufSize, this.sFrameBuffer, this.mFrameType, needKeyFrame, outWifiBytes, outWifiPkts, this.mStartTime, this.mAlgType); buffer == null && this.mSource != null; buffer = this.mSource.readFrame(inputBuffer, this.mBufSize, this.sFrameBuffer, this.mFrameType, needKeyFrame, outWifiBytes, outWifiPkts, this.mStartTime, this.mAlgType)) {
                                inputBuffer.clear();
                            }
                            skipped++;
                            frameSize = this.mFrameType[0];
                            this.mNalHeader = this.mAlgType[0];
                        }
                        if (this.mSource == null) {
                            break;
                        }
                        this.mSource.overflow = false;
                        recordStats(1, skipped);
                    }
                    // After a codec restart wait for SPS or PPS
                    if (needConfig[0]) {
                        int skipped = 0;
                        for (; nalType != 7 && nalType != 8; nalType = (byte) (this.mNalHeader & 0x1f)) {
                            inputBuffer.clear();
                            if (this.mSource == null) {
                                break;
                            }
                            for (buffer = this.mSource.readFrame(inputBuffer, this.mBufSize, this.sFrameBuffer, this.mFrameType, needKeyFrame, outWifiBytes, outWifiPkts, this.mStartTime, this.mAlgType); buffer == null && this.mSource != null; buffer = this.mSource.readFrame(inputBuffer, this.mBufSize, this.sFrameBuffer, this.mFrameType, needKeyFrame, outWifiBytes, outWifiPkts, this.mStartTime, this.mAlgType)) {
                                inputBuffer.clear();
                            }
                            skipped++;
                            frameSize = this.mFrameType[0];
                            this.mNalHeader = this.mAlgType[0];
                        }
                        needConfig[0] = false;
                        recordStats(2, skipped);
                    }
                    if (frameSize < 0) {
                        // end of stream
                        this.mMediaCodec.queueInputBuffer(inputIndex, 0, 0, 0L, 4);
                    } else {
                        // IDR units use MediaCodec flag 1 (key frame) on API 21+ and no flag below
                        // it. The time is (timestamp - base) / 1000: base 5000000 and timestamp
                        // 5100000 give 100. A timestamp below the base moves the base to it and
                        // queues time 0.
                        if (nalType == 5) {
                            this.mPendingFrameCount++;
                            if (this.mPendingFrameCount < 0) {
                                this.mPendingFrameCount = 0;
                            }
                            long endTime = (Long.valueOf(this.sFrameBuffer[0]) - presentationTimeUs) / 1000L;
                            if (endTime < 0L) {
                                presentationTimeUs = Long.valueOf(this.sFrameBuffer[0]);
                                endTime = 0L;
                            }
                            if (Build.VERSION.SDK_INT >= 21) {
                                this.mMediaCodec.queueInputBuffer(inputIndex, 0, frameSize, endTime, 1);
                            } else {
                                this.mMediaCodec.queueInputBuffer(inputIndex, 0, frameSize, endTime, 0);
                            }
                        } else if (nalType == 7) {
                            this.mMediaCodec.queueInputBuffer(inputIndex, 0, frameSize, 0L, 2);
                        } else if (nalType == 8) {
                            this.mMediaCodec.queueInputBuffer(inputIndex, 0, frameSize, 0L, 2);
                        } else if (nalType == 6) {
                            this.mMediaCodec.queueInputBuffer(inputIndex, 0, frameSize, 0L, 2);
                        } else {
                            this.mPendingFrameCount++;
                            if (this.mPendingFrameCount < 0) {
                                this.mPendingFrameCount = 0;
                            }
                            long endTime = (Long.valueOf(this.sFrameBuffer[0]) - presentationTimeUs) / 1000L;
                            if (endTime < 0L) {
                                presentationTimeUs = Long.valueOf(this.sFrameBuffer[0]);
                                endTime = 0L;
                            }
                            this.mMediaCodec.queueInputBuffer(inputIndex, 0, frameSize, endTime, 0);
                        }
                        // Resets the header byte so the next pass reads a fresh one.
                        this.mNalHeader = 0;
                    }
                }
                // Waits at most 1 ms for output. The 20 ms sleep happens only when 5 or fewer
                // packets are queued, so a backlog is worked off without pausing.
                int outputIndex = this.mMediaCodec.dequeueOutputBuffer(bufferInfo, 1000L);
                if (outputIndex < 0) {
                    if (outWifiPkts[0] <= 5) {
                        Thread.sleep(20L);
                    }
                }
                // The cached array is only used below API 21 and must be fetched again.
                if (outputIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    outputBuffers = this.mMediaCodec.getOutputBuffers();
                }
                // The "stride" key is only read from API 23, and a missing or non-positive value
                // falls back to the width.
                if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // The output format gives the real width, height and color format. When
                    // recording, a changed color format is passed to mFrameWait and becomes
                    // mMediaFormat, and the extra buffer is allocated if the new format needs it.
                    MediaFormat outputFormat = this.mMediaCodec.getOutputFormat();
                    this.mFrameWidth = outputFormat.getInteger("width");
                    this.mStrideHeight = this.mFrameWidth;
                    if (Build.VERSION.SDK_INT >= 23 && outputFormat.containsKey("stride")) {
                        this.mStrideHeight = outputFormat.getInteger("stride");
                    }
                    this.mFrameHeight = outputFormat.getInteger("height");
                    this.mSurfaceCount = outputFormat.containsKey("color-format") ? outputFormat.getInteger("color-format") : this.mMediaFormat;
                    if (this.mStrideHeight <= 0) {
                        this.mStrideHeight = this.mFrameWidth;
                    }
                    if (this.mSurfaceCount != this.mMediaFormat && this.mRecordingMode) {
                        this.mFrameWait.setColorFormat(this.mSurfaceCount);
                        this.mMediaFormat = this.mSurfaceCount;
                        if (this.mMediaFormat != 21 && this.mRecordSourceBuffer == null && !SdkConfig.isS720DEVICE) {
                            this.mRecordSourceBuffer = new byte[(this.mWidth * this.mHeight * 3) >> 1];
                        }
                    }
                    SdkConfig.onFormatChanged();
                }
                // Drains every ready output; each index is released exactly once, without
                // rendering in recording mode and rendered to the surface otherwise.
                while (outputIndex >= 0) {
                    if (this.mRecordingMode) {
                        ByteBuffer decodedFrame;
                        if (sdkVersion >= 21) {
                            decodedFrame = this.mMediaCodec.getOutputBuffer(outputIndex);
                        } else {
                            if (outputBuffers == null) {
                                outputBuffers = this.mMediaCodec.getOutputBuffers();
                            }
                            decodedFrame = outputBuffers[outputIndex];
                        }
                        // Limits the buffer view to the valid bytes reported in bufferInfo.
                        decodedFrame.position(bufferInfo.offset);
                        decodedFrame.limit(bufferInfo.offset + bufferInfo.size);
                        // Empty outputs, such as the end-of-stream buffer, are released without
                        // processing.
                        if (bufferInfo.size != 0) {
                            this.sFrameCount++;
                            if (this.sFrameCount < 0) {
                                this.sFrameCount = 0;
                            }
                            // Time in tenths of a millisecond: 1234567 us gives 12345. A frame is
                            // processed only if it is at least one unit newer than the last. With
                            // a last value of 12345, a new 12345 is dropped and 12346 is handled,
                            // while a backward jump resets the baseline but still drops that
                            // frame.
                            long timeTenthMs = bufferInfo.presentationTimeUs / 100L;
                            long delta = timeTenthMs - this.mLastOutputTime;
                            if (delta < 0L) {
                                this.mLastOutputTime = timeTenthMs;
                            }
                            if (delta >= 1L) {
                                this.mLastOutputTime = timeTenthMs;
                                // Frame numbers start at 1 for the first handled frame and wrap
                                // back to 0 on overflow.
                                this.mFrameIndex++;
                                if (this.mFrameIndex < 0) {
                                    this.mFrameIndex = 0;
                                }
                                byte format = this.frameFormat;
                                frameStatus[0] = 0;
                                byte[] frame;
                                if (this.mFrameBuffer != null) {
                                    // fillFrame writes the decoded data using the stride and
                                    // height from the output format. frameStatus[0] then selects
                                    // the path: 1 leads to full processing, and 2 counts toward
                                    // skipCounter.
                                    frame = this.mFrameBuffer.fillFrame(decodedFrame, this.mFrameIndex, String.valueOf(bufferInfo.presentationTimeUs), frameStatus, bufferInfo.size, this.mRecordSourceBuffer, this.mStrideHeight, this.mFrameHeight, format);
                                } else {
                                    frame = null;
                                }
                                if (frameStatus[0] == 1) {
                                    noFrameDecoded = false;
                                    skipCounter = 0;
                                    long framePts = bufferInfo.presentationTimeUs;
                                    int frameNo = this.mFrameIndex;
                                    int queueDepth = outWifiPkts[0];
                                    decodeCount = decodeCount + 1;
                                    // The first usable frame sends the -78 event with argument 0
                                    // and sets recordStatus to 7.
                                    if (this.first_frame_map) {
                                        this.first_frame_map = false;
                                        if (DriverMonitor.eventCallback != null && this.mFrameWait != null) {
                                            RecorderService.ensureController();
                                            DriverMonitor.notifyEventCallback(-78, 0, 0);
                                            SdkConfig.recordStatus = 7;
                                        }
                                    }
                                    // Completes the requestFrameCopy handshake by copying one
                                    // frame and clearing the flag under the lock the requester
                                    // re-checks.
                                    synchronized (this.mLock) {
                                        if (this.mCopyRequest) {
                                            if (this.mFrameSwapSource != null) {
                                                System.arraycopy(frame, 0, this.mFrameSwapSource, 0, (this.mWidth * this.mHeight * 3) >> 1);
                                            }
                                            this.mCopyRequest = false;
                                        }
                                    }
                                    this.mPendingFrames.incrementAndGet();
                                    if (SdkConfig.isS720DEVICE) {
                                        this.algCurrentTime = framePts;
                                        if (frameNo == 1) {
                                            this.lastOutputFrameNumber = framePts;
                                        }
                                    } else {
                                        this.algCurrentTime = SystemClock.elapsedRealtime();
                                    }
                                    // algCurrentTime ends up as the frame's presentation time on
                                    // every path, so the timers below count in presentation-time
                                    // units.
                                    this.algCurrentTime = framePts;
                                    if (frameNo == 1) {
                                        this.lastOutputFrameNumber = framePts;
                                    }
                                    // The calibration values and timestamp string are refreshed
                                    // when more than 1000 units have passed since the last
                                    // refresh. A backward step resets the baseline without
                                    // refreshing.
                                    long sinceLastRun = this.algCurrentTime - this.algLastRunTime;
                                    if (sinceLastRun < 0L) {
                                        this.algLastRunTime = this.algCurrentTime;
                                    }
                                    if (sinceLastRun > 1000L) {
                                        this.algResultMsg = TimeFormatter.formatCurrentTime();
                                        RecorderService.getCalibration(this.resDist, this.resHeadway, this.resTTC, this.resConf, this.resAlert, this.resYaw, this.resPitch, this.resRoll, this.resVel, this.resRate);
                                        this.algLastRunTime = this.algCurrentTime;
                                    }
                                    // Tried once per instance: after 600000 units since the
                                    // baseline, or when the third calibration value exceeds 9, a
                                    // calibration video is requested. Only a true return marks it
                                    // done, so a refused save is retried on the next frame.
                                    if (!this.mPeriodicCheckDone && this.mRecordingMode) {
                                        long sinceCheck = this.algCurrentTime - this.lastOutputFrameNumber;
                                        boolean overLimit = this.resTTC[0] > 9.0F;
                                        if ((sinceCheck > 600000L || overLimit) && this.mFrameWait.saveCalibrationVideo(this.algResultMsg)) {
                                            this.mPeriodicCheckDone = true;
                                            this.lastOutputFrameNumber = this.algCurrentTime;
                                        }
                                    }
                                    // Submission pattern: interval 30 sends frames 3, 6, 9 (one in
                                    // three), interval 15 sends frames 1, 2, 4, 5 (two in three),
                                    // and any other interval, 10 by default, sends every frame.
                                    // Formats other than 21 submit the extra buffer instead of the
                                    // frame.
                                    if (!SdkConfig.isS720DEVICE && SdkConfig.bRecordingEnabled) {
                                        boolean submit;
                                        if (this.target_frame_interval == 30) {
                                            submit = frameNo % 3 == 0;
                                        } else if (this.target_frame_interval != 15) {
                                            submit = true;
                                        } else {
                                            submit = frameNo % 3 != 0;
                                        }
                                        byte[] recordFrame = this.mMediaFormat != 21 ? this.mRecordSourceBuffer : frame;
                                        if (submit && this.mRecorder != null) {
                                            this.mRecorder.submit(recordFrame, frameNo, this.algResultMsg, this.resDist[0], this.resHeadway[0], this.resTTC[0], this.resConf[0], this.resAlert[0], this.resYaw[0], this.resPitch[0], this.resRoll[0], this.algCurrentTime, this.mMediaFormat, frame, 3);
                                        }
                                    }
                                    if (!RideMonitor.visionIndiaSignPackage) {
                                        boolean usRoadSign = RideMonitor.usSignPackage;
                                    }
                                    // Up to 15 queued packets counts as in time. A late streak
                                    // longer than one frame is recorded as category 3 when it
                                    // ends, so 4 late frames followed by an in-time one give
                                    // recordStats(3, 4).
                                    boolean inTime = 15 >= queueDepth;
                                    if (!inTime) {
                                        this.mLateFrameCount++;
                                    } else {
                                        if (this.mLateFrameCount > 1) {
                                            recordStats(3, this.mLateFrameCount);
                                        }
                                        this.mLateFrameCount = 0;
                                    }
                                    // With SpeedBump or FCW on, an in-time frame is cached under
                                    // its number, in a pooled slot or a new Slot when the pool
                                    // returns null. Any other frame is handed back to the pool at
                                    // once.
                                    boolean slotStored = false;
                                    if (inTime) {
                                        boolean trustA = this.algEnabled_TrustA;
                                        boolean laneDeparture = this.algEnabled_LaneDeparture;
                                        boolean trustB = this.algEnabled_TrustB;
                                        if (this.algEnabled_SpeedBump || this.algEnabled_FCW) {
                                            Slot slot = this.mScaledFrameBuffer.acquire(frame, this.algResultMsg, frameNo, this.mSlotStatus);
                                            if (slot != null) {
                                                this.mCacheFrameBuffer.put(frameNo, slot);
                                            } else {
                                                this.mCacheFrameBuffer.put(frameNo, new Slot(frame, this.algResultMsg));
                                            }
                                            slotStored = true;
                                        }
                                    }
                                    if (!slotStored && this.mFrameBuffer != null) {
                                        try {
                                            this.mFrameBuffer.releaseFrame(frameNo, false);
                                        } catch (InterruptedException e4) {
                                            e4.printStackTrace();
                                        }
                                    }
                                    this.mPendingFrames.decrementAndGet();
                                    // Only in-time frames are analysed. The front analyzer runs in
                                    // an ADAS mode with SpeedBump on, a slot count of 0 or 8 and
                                    // front analysis wanted. The lane analyzer runs with FCW on,
                                    // the third calibration value above 10 and lane analysis
                                    // wanted. Each skipped analyzer is reported to mFrameWait
                                    // instead.
                                    if (inTime) {
                                        float ttc = this.resTTC[0];
                                        int frontResult;
                                        if (!SdkConfig.bAdasLiteMode && !SdkConfig.bAdasMode) {
                                            this.mFrameWait.onFrameConsumed(frame, 15, frameNo);
                                            frontResult = 0;
                                        } else {
                                            this.mFrameWait.onFrameConsumed(frame, 7, frameNo);
                                            boolean manualAlgNeeded = this.mManualAlgNeeded;
                                            int slots = this.mCacheNumSlots.get();
                                            if (this.algEnabled_SpeedBump && (slots == 0 || slots == 8) && manualAlgNeeded) {
                                                frontResult = this.mTrackerA.processFrame(frame, frameNo, this.algResultMsg, this.resDist[0], this.resHeadway[0], this.resTTC[0], this.resConf[0], this.resAlert[0], this.resYaw[0], this.resPitch[0], this.resRoll[0], this.algCurrentTime);
                                            } else {
                                                this.mFrameWait.onFrameConsumed(frame, 8, frameNo);
                                                frontResult = 0;
                                            }
                                        }
                                        boolean aboveMinimum = ttc > 10.0F & this.mLaneAlgNeeded;
                                        int laneResult;
                                        if (this.algEnabled_FCW && aboveMinimum) {
                                            laneResult = this.mTrackerB.processFrame(frame, frameNo, this.algResultMsg, this.resDist[0], this.resHeadway[0], this.resTTC[0], this.resConf[0], this.resAlert[0], this.resYaw[0], this.resPitch[0], this.resRoll[0], this.algCurrentTime);
                                        } else {
                                            this.mFrameWait.onFrameConsumed(frame, 16, frameNo);
                                            laneResult = 0;
                                        }
                                        // A negative result from either analyzer posts a refresh
                                        // when an event callback is set.
                                        if (laneResult < 0 || frontResult < 0) {
                                            if (DriverMonitor.eventCallback != null && this.mFrameWait != null) {
                                                RecorderService.ensureController();
                                                RecorderService.postRefresh();
                                            }
                                        }
                                    }
                                } else {
                                    // Status 1 resets the counter, so 601 status-2 results since
                                    // the last usable frame trigger a status report, a refresh and
                                    // an extractor notification, then the count starts over.
                                    if (frameStatus[0] == 2 && ++skipCounter > 600) {
                                        float[] f1 = new float[1];
                                        float[] f2 = new float[1];
                                        float[] f3 = new float[1];
                                        float[] f4 = new float[1];
                                        boolean[] b1 = new boolean[1];
                                        float[] f5 = new float[1];
                                        float[] f6 = new float[1];
                                        float[] f7 = new float[1];
                                        float[] f8 = new float[1];
                                        float[] f9 = new float[1];
                                        float[] f10 = new float[3];
                                        int[] i1 = new int[1];
                                        boolean[] b2 = new boolean[1];
                                        RecorderService.getCalibration(f1, f2, f3, f4, b1, f5, f6, f7, f8, f9);
                                        int tlAlert = RecorderService.getGpsStatus(i1, b2);
                                        RecorderService.readScale(f10);
                                        TimeFormatter.formatCurrentTime();
                                        float[] proxy = {f1[0], f2[0], f5[0], f3[0], f6[0], f7[0], f10[0], f10[1], f10[2], tlAlert, i1[0]};
                                        RecorderService.postRefresh();
                                        this.mFrameWait.notifyExtractor();
                                        skipCounter = 0;
                                    }
                                    noFrameDecoded = false;
                                }
                            }
                        }
                        // Recording output is never rendered; the buffer is cleared and handed
                        // back to the codec.
                        decodedFrame.clear();
                        this.mMediaCodec.releaseOutputBuffer(outputIndex, false);
                    } else {
                        noFrameDecoded = false;
                        this.mMediaCodec.releaseOutputBuffer(outputIndex, true);
                    }
                    // Fetches the next ready output with the same 1 ms wait and backlog-dependent
                    // sleep as above.
                    outputIndex = this.mMediaCodec.dequeueOutputBuffer(bufferInfo, 1000L);
                    if (outputIndex < 0 && outWifiPkts[0] <= 5) {
                        Thread.sleep(20L);
                    }
                }
                // end of stream reached
                if ((bufferInfo.flags & 4) != 0) {
                    break;
                }
            } catch (NullPointerException | ArrayIndexOutOfBoundsException e7) {
                if (!this.mStopFlag) {
                    needConfig[0] = true;
                    restartCodec(1000);
                    inputBuffers = null;
                    outputBuffers = null;
                }
                e7.printStackTrace();
                continue;
            } catch (IllegalStateException e9) {
                if (!this.mStopFlag) {
                    if (noFrameDecoded) {
                        errorCount++;
                        if (errorCount % 10 == 0) {
                            reportStats();
                            if (DriverMonitor.eventCallback != null && this.mFrameWait != null) {
                                RecorderService.ensureController();
                                DriverMonitor.notifyEventCallback(-87, 0, 0);
                                SdkConfig.recordStatus = -87;
                            }
                        }
                    }
                    if (!this.mStopFlag) {
                        needConfig[0] = true;
                        restartCodec(1000);
                        inputBuffers = null;
                        outputBuffers = null;
                    }
                }
                e9.printStackTrace();
                continue;
            } catch (InterruptedException e10) {
                this.mStopFlag = true;
                e10.printStackTrace();
                playerStatus = 1;
            }
        }
        // The codec is released on every way out of the loop, and mRunning is cleared last to mark
        // the thread finished.
        release();
        if (playerStatus == 0) {
            this.mStopFlag = true;
        }
        this.mRunning = false;
    }

    /**
     * The interrupt wakes the thread from wait or sleep, and the flag ends the loop even if the
     * interrupt was consumed earlier.
     */
    final void requestStop() {
        this.mStopFlag = true;
        interrupt();
    }

    @Override
    public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public final void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public final void surfaceDestroyed(SurfaceHolder holder) {
    }
}
