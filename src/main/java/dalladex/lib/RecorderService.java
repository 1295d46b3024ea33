/*
 * Runs one recording session for either the built-in camera or a Wi-Fi camera. The constructor
 * reads session settings from a Bundle and re-attaches the preview windows. It then builds frame
 * buffers, detection queues and worker threads in setupPipeline, starts the previews or the Wi-Fi
 * decoder, and hands the service binder to the workers through attachService. Camera frames wait
 * in pendingFrames until their consumers report through onFrameConsumed, and are then returned to
 * the camera or the Wi-Fi pool. saveEventVideo routes event clips to EventClipRecorder or, in
 * Wi-Fi mode, to VideoRecorder. shutdown undoes all of this in stages and clears the static
 * instance, so getInstance then returns null.
 */
package dalladex.lib;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.SparseArray;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Implements SurfaceHolder.Callback only so it can register itself on the rear preview holder. All
 * three callbacks are empty, so surface events never start or stop the camera from here; the
 * preview is started by posting to PreviewThread instead.
 */
final class RecorderService implements SurfaceHolder.Callback {
    /**
     * Static, so one partial wake lock is shared by all instances. It is acquired only in Wi-Fi
     * camera mode and only when not already held, and shutdown releases it and sets it to null.
     */
    private static PowerManager.WakeLock wakeLock;
    /**
     * Soft reference to the current instance. The constructor sets it only when it is null or
     * already cleared, so constructing a second object while the first is alive keeps pointing at
     * the first. shutdown sets it to null.
     */
    private static SoftReference<RecorderService> instanceRef;
    private SurfaceHolder previewHolder;
    private SurfaceHolder frontPreviewHolder;
    private int frameWidth = 1280;
    private int frameHeight = 720;
    private int fps = 10;
    /**
     * Replaced by the RecorderService.CAM_CONN_TO_VAL bundle value when that key is present, and
     * passed to WifiStreamExtractor as its timeout argument.
     */
    private int camConnTimeout = 300000;
    /**
     * Upper bound for futureDuration: a negative or larger requested value becomes 50. For
     * example, the bundle default of -1 gives 50.
     */
    private final int maxFutureDuration = 50;
    private byte camOrientation = -1;
    /**
     * One-element holder for the timestamp that the Wi-Fi event recorder writes back.
     * saveEventVideo overwrites it unless keepTimestamp is set. setupPipeline creates it only when
     * no external view is used, which is also the only case in which wifiEventRecorder exists.
     */
    long[] lastEventTimestamp = null;
    private ADASParams adasParams = null;
    H264RingBuffer wifiStreamHandler = null;
    private VideoRecorder wifiEventRecorder = null;
    VideoDecoderThread wifiDecoder = null;
    WifiStreamExtractor wifiExtractor = null;
    boolean previewStarted = false;
    boolean active = true;
    /**
     * Set by the Wi-Fi decoder once it has the service client and reads the stream.
     */
    volatile boolean mReadyFlag = false;
    float[] calibrationValues = null;
    float[] frontCalibrationValues = null;
    boolean calibrated = false;
    private wifiConnectionModeInfoDetails connectionDetails = null;
    private FrameBufferPool wifiBufferPool = null;
    /**
     * onFrameConsumed holds this lock while it reads and updates a frame's Slot. Two consumers
     * reporting at the same moment therefore cannot both see the final bit and return the same
     * buffer twice.
     */
    private final Object frameLock = new Object();
    private final Object frontFrameLock = new Object();
    /**
     * Holds the WifiConnectionManager created in setupPipeline. onServiceConnected replaces it
     * with the IWifiPacketService proxy, and onServiceDisconnected sets it to null. attachService
     * and notifyExtractor return at once while it is null.
     */
    private Object serviceBinder = null;
    private WiFiServiceConnection serviceConnection = null;
    private CallbackToClientImpl callbackStub = null;
    private byte state = -1;
    private boolean wifiViewPresent = false;
    private boolean viewfinderViewPresent = false;
    private boolean wifiCamDiagnostic = false;
    private DummySurfaceCallback dummySurfaceCallback = null;
    private String writeDir = null;
    private int cameraBufferCount = 1;
    private FrameSource previewRingBuffer = null;
    private FrameSource frontPreviewRingBuffer = null;
    private SlotPool holderPool = null;
    private SlotPool frontHolderPool = null;
    CameraContainer camera = null;
    /**
     * Maps a frame key to the Slot of a frame that consumers still use. Every removal must be
     * matched by a decrement of pendingFrameCount, as in onFrameConsumed and releasePendingFrames.
     */
    private SparseArray<Slot> pendingFrames = null;
    private AtomicInteger pendingFrameCount = null;
    private PreviewThread cameraThread = null;
    CameraContainer frontCamera = null;
    private SparseArray<Slot> frontPendingFrames = null;
    private AtomicInteger frontPendingFrameCount = null;
    private FrontCameraPreviewThread frontCameraThread = null;
    FrameCallback frameProcessor = null;
    private FrameSink frontFrameProcessor = null;
    private final int signQueueCapacity = 10;
    private SensorDataQueue signQueue = null;
    private volatile boolean signThreadRunning = false;
    private TrafficSignThread signThread = null;
    private final int laneQueueCapacity = 3;
    private SensorDataQueue laneQueue = null;
    private volatile boolean laneThreadRunning = false;
    private DetectionThread laneThread = null;
    private final int auxQueueCapacity = 3;
    private SensorDataQueue auxQueue = null;
    private volatile boolean auxThreadRunning = false;
    private TrafficLightDetector auxThread = null;
    private int bufferCount = 20;
    private int frontBufferCount = 1;
    private File dumpFile = null;
    private FileOutputStream dumpStream = null;
    private File frontDumpFile = null;
    private FileOutputStream frontDumpStream = null;
    private final int maxPendingFrames = 10;
    private int eventWidth = 640;
    private int eventHeight = 360;
    private byte videoQuality = 1;
    private int pastDuration = 9;
    private int futureDuration = 10;
    private int bufferSeconds = 9;
    /**
     * 9 * 10 + 5 = 95 frames per event ring buffer. It is computed once from the field default, so
     * changing bufferSeconds later does not resize it.
     */
    private int ringBufferFrames = bufferSeconds * 10 + 5;
    /**
     * Starts at 9 + 10 = 19 and is recomputed in the constructor once the bundle durations are
     * clamped.
     */
    private int totalDuration = pastDuration + futureDuration;
    private int bitrate = EncoderConfig.HIGH_BITRATE;
    private FrameSource eventBuffer = null;
    private volatile boolean encoderStarted = false;
    EventClipRecorder eventEncoder = null;
    private volatile boolean rearEncoding = false;
    private volatile boolean frontEncoding = false;
    private boolean lowResolution = false;
    /**
     * Starts true and is switched off in the constructor when the event width is 320. Only 640x360
     * clips therefore use the smaller 9/8-bytes-per-pixel frame size.
     */
    private boolean reducedBuffer = true;
    /**
     * 640 * 360 * 3 / 2 = 345600 bytes, one 4:2:0 frame at the default event size. The constructor
     * recomputes it.
     */
    private int eventFrameSize = eventWidth * eventHeight * 3 >> 1;
    byte activeCameraId = -1;
    private int frontEventWidth = 640;
    private int frontEventHeight = 360;
    private byte frontVideoQuality = 1;
    private int frontBitrate = EncoderConfig.HIGH_BITRATE;
    FrameSource frontEventBuffer = null;
    private boolean frontLowResolution = false;
    private boolean frontReducedBuffer = true;
    private int frontEventFrameSize = frontEventWidth * frontEventHeight * 3 >> 1;
    /**
     * The largest event width and height over the rear camera and, when enabled, the front camera.
     * setColorFormat uses them to size the shared colorConvertBuffer.
     */
    private int maxEventWidth = 640;
    private int maxEventHeight = 360;
    private byte[] spareBuffer = null;
    int colorFormat = -1;
    private byte[] colorConvertBuffer = null;
    YuvFrameConverter frameConverter = null;
    /**
     * Time between frames at the current fps: 1000 / 10 = 100. It is handed to the frame
     * processors.
     */
    private int frameIntervalMs = 100;
    /**
     * True when a Wi-Fi view or a viewfinder view was requested. When it is true, attachService
     * also calls notifyExtractor.
     */
    private boolean serviceRequired = false;
    /**
     * Counter shared by the frame processor, the Wi-Fi decoder and the detection threads.
     * setupPipeline creates it once, and shutdown drops it after all frames are returned.
     */
    private AtomicInteger processingCount = null;
    private AtomicInteger frontProcessingCount = null;
    Context context = null;
    private final int corePoolSize = 3;
    private final int maxPoolSize = 4;
    private int keepAliveSeconds = 10;
    private BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<>(4);
    private Executor executor = new ThreadPoolExecutor(corePoolSize, maxPoolSize, keepAliveSeconds,
            TimeUnit.SECONDS, workQueue);
    private int diagnosticAttempts = 0;
    private String sessionId;

    /**
     * Builds and starts a session in a fixed order: fix up the preview windows, read and clamp the
     * bundle settings, run setupPipeline, create event buffers and the encoder, start the previews
     * or the Wi-Fi decoder, then attach the binder. The bundle is read outside the try, so it must
     * not be null. An exception inside the startup stages is logged and reported to DriverMonitor
     * when a callback is set, and attachService still runs afterwards.
     */
    RecorderService(Context context, Bundle bundle, String sessionId) {
        this.context = context;
        this.sessionId = sessionId;
        String id = this.sessionId;
        // A null or empty session id is replaced by the current time in milliseconds as text, so
        // VideoRecorder receives a non-empty id.
        if (id == null || id.length() == 0) {
            this.sessionId = String.valueOf(System.currentTimeMillis());
        }
        // Built-in camera only: each calibration array holds ten floats and starts with -2 in its
        // first slot. The front array is created only when the front camera is enabled.
        if (!RecorderController.wifiCameraMode && calibrationValues == null) {
            calibrationValues = new float[10];
            calibrationValues[0] = -2.0F;
            if (RecorderController.frontCameraEnabled && frontCalibrationValues == null) {
                frontCalibrationValues = new float[10];
                frontCalibrationValues[0] = -2.0F;
            }
        }
        // Detach preview windows that are still attached from an earlier session
        if ((!RecorderController.wifiCameraMode && !RecorderController.hidePreview
                || RecorderController.wifiCameraMode && RecorderController.frontCameraEnabled
                && !RecorderController.hideFrontPreview)
                && RecorderController.windowManager != null && RecorderController.previewView != null
                && RecorderController.previewLayoutParams != null) {
            // If asking the view for its window token or parent throws, the view is treated as
            // attached so a removal is still tried. A failed removal is only logged.
            boolean attached;
            try {
                attached = RecorderController.previewView.getWindowToken() != null
                        || RecorderController.previewView.getParent() != null;
            } catch (Exception e) {
                e.printStackTrace();
                attached = true;
            }
            if (attached) {
                try {
                    RecorderController.windowManager.removeViewImmediate(RecorderController.previewView);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // The inner test repeats hidePreview, so this branch runs whenever the rear preview is not
        // hidden and all three front window objects exist. The front camera flags do not change
        // the outcome.
        if (!(RecorderController.hidePreview && (!RecorderController.frontCameraEnabled
                || RecorderController.hideFrontPreview || RecorderController.hidePreview))
                && RecorderController.frontWindowManager != null && RecorderController.frontPreviewView != null
                && RecorderController.frontLayoutParams != null) {
            boolean attached;
            try {
                attached = RecorderController.frontPreviewView.getWindowToken() != null
                        || RecorderController.frontPreviewView.getParent() != null;
            } catch (Exception e) {
                e.printStackTrace();
                attached = true;
            }
            if (attached) {
                try {
                    RecorderController.frontWindowManager.removeViewImmediate(RecorderController.frontPreviewView);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // The windows are added back only after the detach above, so a view left attached by an
        // earlier session is not added a second time. Breaking out of this labeled block, which
        // happens when the rear window objects are incomplete, also skips adding the front window.
        addViews: {
            if (!RecorderController.wifiCameraMode && !RecorderController.hidePreview
                    || RecorderController.wifiCameraMode && RecorderController.frontCameraEnabled
                    && !RecorderController.hideFrontPreview) {
                if (RecorderController.windowManager == null || RecorderController.previewView == null
                        || RecorderController.previewLayoutParams == null) {
                    break addViews;
                }
                try {
                    RecorderController.windowManager.addView(RecorderController.previewView,
                            RecorderController.previewLayoutParams);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (!(RecorderController.hidePreview && (!RecorderController.frontCameraEnabled
                    || RecorderController.hideFrontPreview || RecorderController.hidePreview))
                    && RecorderController.frontWindowManager != null && RecorderController.frontPreviewView != null
                    && RecorderController.frontLayoutParams != null) {
                try {
                    RecorderController.frontWindowManager.addView(RecorderController.frontPreviewView,
                            RecorderController.frontLayoutParams);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // The flags are reset before the bundle is read, so a missing key falls back to false
        // rather than to a value left on this object.
        serviceRequired = false;
        this.wifiViewPresent = false;
        this.viewfinderViewPresent = false;
        this.wifiCamDiagnostic = false;
        writeDir = bundle.getString("RecorderService.WRITEDIR");
        this.wifiViewPresent = bundle.getBoolean("RecorderService.WIFI_VIEW_PRESENT", false);
        this.viewfinderViewPresent = bundle.getBoolean("RecorderService.VIEWFINDER_VIEW_PRESENT", false);
        this.wifiCamDiagnostic = bundle.getBoolean("RecorderService.WIFI_CAM_DIAGNOSTIC", false);
        // Front quality defaults to the rear quality when its key is missing. Both duration keys
        // default to -1, which the clamps below turn into 9 and 50.
        byte quality = bundle.getByte("RecorderService.VIDEO_QUALITY", (byte) 1);
        byte frontQuality = bundle.getByte("RecorderService.FRONTCAM_VIDEO_QUALITY", quality);
        byte pastSeconds = bundle.getByte("RecorderService.VIDEO_PAST_DURATION", (byte) -1);
        byte futureSeconds = bundle.getByte("RecorderService.VIDEO_FUTURE_DURATION", (byte) -1);
        connectionDetails = (wifiConnectionModeInfoDetails) bundle.getParcelable(
                "RecorderService.CONNECTION_MODE_DETAILS");
        camOrientation = bundle.getByte("RecorderService.CAM_ORIENTATION_VAL", (byte) -1);
        this.camConnTimeout = bundle.getInt("RecorderService.CAM_CONN_TO_VAL", this.camConnTimeout);
        this.adasParams = (ADASParams) bundle.getParcelable("RecorderService.ADASPARAMS");
        this.videoQuality = quality;
        // Only 0 and 1 are valid, and anything else becomes 1. Quality 1 gives 640x360 at the high
        // bitrate; quality 0 gives 320x180 at the low bitrate with lowResolution set. The front
        // camera follows the same rule below.
        if (quality > 1 || quality < 0) {
            this.videoQuality = 1;
        }
        if (this.videoQuality == 1) {
            eventWidth = 640;
            eventHeight = 360;
            bitrate = EncoderConfig.HIGH_BITRATE;
            this.lowResolution = false;
        } else {
            eventWidth = 320;
            eventHeight = 180;
            bitrate = EncoderConfig.LOW_BITRATE;
            this.lowResolution = true;
        }
        this.frontVideoQuality = frontQuality;
        if (frontQuality > 1 || frontQuality < 0) {
            this.frontVideoQuality = 1;
        }
        if (this.frontVideoQuality == 1) {
            frontEventWidth = 640;
            frontEventHeight = 360;
            frontBitrate = EncoderConfig.HIGH_BITRATE;
            this.frontLowResolution = false;
        } else {
            frontEventWidth = 320;
            frontEventHeight = 180;
            frontBitrate = EncoderConfig.LOW_BITRATE;
            this.frontLowResolution = true;
        }
        // Example: rear quality 0 (320x180), front quality 1 (640x360) and the front camera
        // enabled give 640x360 here.
        maxEventWidth = eventWidth;
        maxEventHeight = eventHeight;
        if (RecorderController.frontCameraEnabled) {
            int width = frontEventWidth;
            if (width > maxEventWidth) {
                maxEventWidth = width;
            }
            int height = frontEventHeight;
            if (height > maxEventHeight) {
                maxEventHeight = height;
            }
        }
        RecorderController.getInstance();
        // The past duration is kept in 0..9 and otherwise set to 9; the future duration is clamped
        // to 0..50. With both keys absent this gives 9 + 50 = 59 for totalDuration, which is
        // passed to EventClipRecorder.
        if (pastSeconds >= 0 && pastSeconds <= 9) {
            pastDuration = pastSeconds;
        } else {
            pastDuration = 9;
        }
        if (futureSeconds < 0) {
            this.futureDuration = maxFutureDuration;
        } else if (futureSeconds > maxFutureDuration) {
            this.futureDuration = maxFutureDuration;
        } else {
            this.futureDuration = futureSeconds;
        }
        totalDuration = pastDuration + this.futureDuration;
        boolean wifiView = this.wifiViewPresent;
        boolean viewfinderView = this.viewfinderViewPresent;
        // initStatus steps up from -50 as each startup stage is passed and reaches 0 only when the
        // try block completes. After a failed start, the last value shows how far startup got.
        RecorderController.initStatus = -50;
        try {
            RecorderController.initStatus = -49;
            requestGc();
            serviceRequired = false;
            if (instanceRef == null || instanceRef.get() == null) {
                instanceRef = new SoftReference<>(this);
            }
            state = 1;
            // The wake lock is created through getInstance, so it uses the context of whichever
            // object the static reference holds. If creating or acquiring the lock throws,
            // wakeLock is left null.
            if (RecorderController.wifiCameraMode && (wakeLock == null || !wakeLock.isHeld())) {
                RecorderService recorder = getInstance();
                if (recorder != null) {
                    try {
                        if ((wakeLock = ((PowerManager) recorder.context.getSystemService(Context.POWER_SERVICE))
                                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "acme:RecorderService")) != null
                                && !wakeLock.isHeld()) {
                            wakeLock.acquire();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        wakeLock = null;
                    }
                }
            }
            if (RecorderController.lowFrameRate) {
                fps = 10;
            }
            if (RecorderController.lowPowerMode) {
                fps = 10;
            }
            // Both low-frame-rate and low-power modes force 10 fps, which gives 100 here. The fps
            // value is also handed to the processors, the camera threads and the decoder.
            frameIntervalMs = 1000 / fps;
            cameraBufferCount = 1;
            previewStarted = false;
            RecorderController.initStatus = -48;
            // Set before attachService runs at the end of the constructor, because attachService
            // reads it to decide whether to notify the extractor.
            serviceRequired = wifiView || viewfinderView;
            setupPipeline(wifiView, viewfinderView);
            // With an external view, no event buffers, encoder or front preview are set up and no
            // Wi-Fi event recorder is created. The rear PreviewThread or the Wi-Fi decoder still
            // start below.
            boolean externalView = hasExternalView(wifiView, viewfinderView);
            if (!externalView) {
                if (RecorderController.eventVideoEnabled) {
                    // A 320-wide clip keeps the full 3/2 frame size. For a reduced 640x360 frame
                    // the size is 640 * 360 * 9 / 8 = 259200 bytes instead of 345600.
                    if (eventWidth == 320) {
                        this.reducedBuffer = false;
                    }
                    if (frontEventWidth == 320) {
                        this.frontReducedBuffer = false;
                    }
                    if (this.eventBuffer == null) {
                        eventFrameSize = eventWidth * eventHeight * 3 >> 1;
                        if (this.reducedBuffer) {
                            eventFrameSize = eventWidth * eventHeight * 9 >> 3;
                        }
                        if (!RecorderController.wifiCameraMode) {
                            // The rear event buffer is only built for the built-in camera. In
                            // Wi-Fi mode the decoder is given a null eventBuffer and events go
                            // through VideoRecorder.
                            this.eventBuffer = new FrameSource(ringBufferFrames, eventFrameSize, this, 1);
                        }
                        if (!RecorderController.wifiCameraMode) {
                            // The rear processor writes into this ring buffer. frameProcessor is
                            // not null here because setupPipeline creates it in exactly this case:
                            // built-in camera without an external view.
                            frameProcessor.frameSource = this.eventBuffer;
                        }
                    }
                    if (RecorderController.frontCameraEnabled && this.frontEventBuffer == null) {
                        this.frontEventFrameSize = frontEventWidth * frontEventHeight * 3 >> 1;
                        if (this.frontReducedBuffer) {
                            this.frontEventFrameSize = frontEventWidth * frontEventHeight * 9 >> 3;
                        }
                        // The front buffer uses the same 95-frame depth and is built in both
                        // camera modes when the front camera is enabled. It is handed to the front
                        // FrameSink that setupPipeline created for that case.
                        this.frontEventBuffer = new FrameSource(ringBufferFrames, this.frontEventFrameSize, this, 2);
                        frontFrameProcessor.frameSource = this.frontEventBuffer;
                    }
                    // The converter receives colorConvertBuffer as it is now, which may still be
                    // null. setColorFormat later allocates the buffer and pushes it into
                    // converter.scratchBuffer.
                    if (!RecorderController.wifiCameraMode && frameConverter == null) {
                        frameConverter = new YuvFrameConverter(eventWidth, eventHeight, this.lowResolution,
                                this.reducedBuffer, this.frameWidth, this.frameHeight, this.colorConvertBuffer,
                                this.videoQuality, frontEventWidth, frontEventHeight, this.frontVideoQuality,
                                this.frontLowResolution, this.frontReducedBuffer);
                    }
                }
                // encoderStarted stops a second pass from creating another encoder thread. The
                // front buffer passed in is null when the front camera is off.
                if (!RecorderController.wifiCameraMode && RecorderController.eventVideoEnabled && !encoderStarted) {
                    encoderStarted = true;
                    eventEncoder = new EventClipRecorder(this.eventBuffer, eventWidth, eventHeight, bitrate,
                            totalDuration, this, this.reducedBuffer, pastDuration, this.frontEventBuffer,
                            frontEventWidth, frontEventHeight, frontBitrate, this.frontReducedBuffer);
                    eventEncoder.start();
                    eventEncoder.setName("eventVidEncThread");
                }
            }
            // The front camera lock is taken before the start task is posted. An interrupted
            // acquire is only logged, and the task is still posted. If the thread has no handler,
            // the lock is released at once so that later acquires do not block.
            if (RecorderController.frontCameraEnabled && !externalView && this.frontCameraThread != null) {
                FrontCameraPreviewThread thread = this.frontCameraThread;
                SurfaceHolder holder = frontPreviewHolder;
                if (thread.cameraLock != null) {
                    try {
                        thread.cameraLock.acquire();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                if (thread.handler != null) {
                    thread.handler.post(new FrontCameraPreviewThread.StartPreviewTask(thread, holder, this));
                } else if (thread.cameraLock != null) {
                    thread.cameraLock.release();
                }
            }
            // Built-in camera: the rear preview starts with the same lock-then-post pattern, using
            // the thread's semaphore. This runs even with an external view, because setupPipeline
            // creates cameraThread in that case too.
            if (!RecorderController.wifiCameraMode) {
                if (this.cameraThread != null) {
                    PreviewThread thread = this.cameraThread;
                    SurfaceHolder holder = this.previewHolder;
                    if (thread.semaphore != null) {
                        try {
                            thread.semaphore.acquire();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    if (thread.handler != null) {
                        thread.handler.post(new PreviewStarter(thread, holder, this));
                    } else if (thread.semaphore != null) {
                        thread.semaphore.release();
                    }
                }
            } else {
                // The stream handler is created once and shared by the event recorder, the
                // callback stub and the decoder. attachService later gives it the service binder
                // as its listener.
                if (this.wifiStreamHandler == null) {
                    this.wifiStreamHandler = new H264RingBuffer(this, this.wifiCamDiagnostic, externalView,
                            this.adasParams);
                }
                if (RecorderController.wifiCameraMode && RecorderController.eventVideoEnabled && !externalView
                        && wifiEventRecorder == null) {
                    wifiEventRecorder = new VideoRecorder(this.context, this.wifiStreamHandler, this.sessionId);
                }
                if (callbackStub != null) {
                    callbackStub.diagnostics = this.wifiStreamHandler;
                }
                // When a Wi-Fi view was requested, the decoder renders into it, or into the
                // diagnostic view in diagnostic mode. Otherwise it runs with noView set and a null
                // view. A priority of 10 equals Thread.MAX_PRIORITY.
                if (wifiDecoder == null) {
                    SurfaceView view;
                    boolean noView;
                    if (wifiView) {
                        view = this.wifiCamDiagnostic ? RecorderController.getWifiDiagnosticView()
                                : RecorderController.getWifiView();
                        noView = false;
                    } else {
                        view = null;
                        noView = true;
                    }
                    wifiDecoder = new VideoDecoderThread(this.wifiStreamHandler, noView, view, this.frameWidth,
                            this.frameHeight, this.signThread, this.laneThread, this.processingCount,
                            this.eventBuffer, fps, this.bufferCount, this.wifiBufferPool, this.pendingFrameCount,
                            this.pendingFrames, this, this.colorFormat, this.wifiCamDiagnostic, this.holderPool,
                            this.adasParams);
                    wifiDecoder.start();
                    wifiDecoder.setName("wifiStreamDecoderInstance");
                    wifiDecoder.setPriority(10);
                }
                // The decoder's algorithm switches copy whether setupPipeline started the lane and
                // sign threads. The sign switch is touched only when sign detection is enabled.
                if (!externalView && wifiDecoder != null) {
                    wifiDecoder.algEnabled_FCW = laneThreadRunning;
                    if (RecorderController.speedSignEnabled || RecorderController.allSignEnabled) {
                        wifiDecoder.algEnabled_SpeedBump = signThreadRunning;
                    }
                }
            }
            RecorderController.initStatus = -47;
            attachService();
            RecorderController.initStatus = -46;
            RecorderController.initStatus = 0;
        } catch (Exception e) {
            e.printStackTrace();
            // -86 is passed as the event code when startup throws. The rest of the try block is
            // skipped, so initStatus keeps the last stage that was reached.
            if (DriverMonitor.eventCallback != null) {
                UserConfig.getInstance();
                DriverMonitor.notifyEventCallback(-86, 0, 0);
            }
        }
        // Runs even when startup failed. While serviceBinder is null, both this call and the one
        // inside the try return at once.
        attachService();
    }

    /**
     * Asks the VM for a collection twice, each call in its own try. It is called at the start of a
     * session and at the end of shutdown.
     */
    private static void requestGc() {
        try {
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            Runtime.getRuntime().gc();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null before any instance has been stored, after shutdown has cleared the reference,
     * or once the soft reference has been cleared.
     */
    static RecorderService getInstance() {
        SoftReference<RecorderService> ref = RecorderService.instanceRef;
        if (ref != null) {
            return ref.get();
        }
        return null;
    }

    /**
     * Lets UserConfig fill the caller's array. Nothing happens when UserConfig.getInstance returns
     * null.
     */
    static void updateSensorFusion(float[] values) {
        UserConfig fusion = UserConfig.getInstance();
        if (fusion != null) {
            fusion.fillThresholds(values);
        }
    }

    /**
     * Returns 0 after a store, or the saved count when reading, with 0 when nothing was saved.
     * setupPipeline reads the count at each Wi-Fi start and passes it to WifiStreamExtractor.
     * commit writes synchronously, so a read right after a store sees the new value.
     */
    final int accessDiagnosticAttempts(int attempts, byte mode) {
        Context ctx = this.context;
        int stored = 0;
        SharedPreferences sharedPreferences = ctx.getSharedPreferences("diagnosticAttemptSP", 0);
        // mode 0 stores the attempt count, any other mode reads it back
        if (mode == 0) {
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt("numOfDiagAttempt", attempts);
                    editor.commit();
                }
            }
        } else if (sharedPreferences != null) {
            stored = sharedPreferences.getInt("numOfDiagAttempt", 0);
        }
        return stored;
    }

    /**
     * Sets cameraRestart on the connection manager's callback. If the binder is not a
     * WifiConnectionManager, the cast throws and the catch only logs it, so no flag is set.
     */
    final void notifyExtractor() {
        Object service = this.serviceBinder;
        if (service != null) {
            try {
                WifiConnectionManager client = (WifiConnectionManager) service;
                if (client != null && client.callback != null) {
                    client.callback.cameraRestart = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Presets status to -2 and valid to true, then lets SensorBuffer overwrite them and return its
     * own result. When there is no SensorBuffer instance, -1000 is returned and the presets stay
     * in place.
     */
    static int getGpsStatus(int[] status, boolean[] valid) {
        status[0] = -2;
        valid[0] = true;
        return SensorBuffer.getInstance() != null ? SensorBuffer.checkStatus(status, valid) : -1000;
    }

    /**
     * Fills the ten one-element arrays from SpeedTracker. Without a SpeedTracker instance the
     * arrays keep the values the caller gave them.
     */
    static void getCalibration(float[] pitch, float[] yaw, float[] roll, float[] height, boolean[] valid,
            float[] camX, float[] camY, float[] camZ, float[] focal, float[] scale) {
        SpeedTracker store = SpeedTracker.getInstance();
        if (store != null) {
            store.fillSnapshot(pitch, yaw, roll, height, valid, camX, camY, camZ, focal, scale);
        }
    }

    /**
     * Always returns 1.0. The UserConfig lookup result is not used.
     */
    static float getScale() {
        UserConfig.getInstance();
        return 1.0F;
    }

    /**
     * Fills the array from UserConfig when an instance exists, and always returns 1.
     */
    static int readScale(float[] values) {
        UserConfig estimator = UserConfig.getInstance();
        if (estimator != null) {
            estimator.fillThresholds(values);
        }
        return 1;
    }

    /**
     * Gathers calibration angles and camera offsets, then records a calibration clip whose name is
     * built from the first three ride-info entries: imei, driver id and trip id. Returns true only
     * when the recorder gives back something other than "null". With calibration video or event
     * video off, it returns false.
     */
    final boolean saveCalibrationVideo(String sourcePath) {
        float[] pitch = new float[1];
        float[] yaw = new float[1];
        float[] roll = new float[1];
        float[] camX = new float[1];
        float[] camY = new float[1];
        float[] camZ = new float[1];
        float[] focal = new float[1];
        float[] scale = new float[1];
        float[] height = new float[1];
        boolean[] valid = new boolean[1];
        getGpsStatus(new int[1], new boolean[1]);
        getCalibration(pitch, yaw, roll, height, valid, camX, camY, camZ, focal, scale);
        String result;
        if (RecorderController.calibrationVideoEnabled && RecorderController.eventVideoEnabled) {
            String[] rideInfo = new String[5];
            readRideInfo(rideInfo);
            // yaw, pitch and camX are passed as the three float values. keepTimestamp is true, so
            // lastEventTimestamp is left alone. Quality and bitrate of -1 let saveEventVideo take
            // them from adasParams.
            result = saveEventVideo(5, "eventVideoCalibration_" + rideInfo[0] + "_" + rideInfo[1] + "_"
                    + rideInfo[2] + "_", 0, false, sourcePath, "null", "Calibration", -1, 0, yaw[0], pitch[0],
                    camX[0], true, (byte) -1, -1);
        } else {
            result = "null";
        }
        return !result.equalsIgnoreCase("null");
    }

    /**
     * Stores the encoder color format and passes it on to the converter and the Wi-Fi frame pool.
     * The scratch buffer is allocated at most once, only for a format other than the two YUV420
     * layouts and only while a full-size buffer is in use. It is sized for the largest event
     * frame, for example 640 * 360 * 3 / 2 = 345600 bytes.
     */
    final void setColorFormat(int colorFormat) {
        this.colorFormat = colorFormat;
        int format = this.colorFormat;
        // 19 and 21 are the planar and semi-planar YUV420 encoder formats
        boolean yuv420 = format == 21 || format == 19;
        boolean frontFullBuffer = RecorderController.frontCameraEnabled && !frontReducedBuffer;
        if (colorConvertBuffer == null && !yuv420 && (!reducedBuffer || frontFullBuffer)) {
            colorConvertBuffer = new byte[maxEventWidth * maxEventHeight * 3 >> 1];
        }
        YuvFrameConverter converter = this.frameConverter;
        if (converter != null) {
            converter.qualityLevel = this.colorFormat;
            converter.scratchBuffer = colorConvertBuffer;
        }
        if (RecorderController.wifiCameraMode) {
            FrameBufferPool pool = this.wifiBufferPool;
            if (pool != null) {
                pool.colorFormat = this.colorFormat;
            }
        }
    }

    /**
     * Gives the current binder to the decoder, the stream handler and the callback stub, and does
     * nothing while serviceBinder is null. It is called at the end of the constructor and again
     * from onServiceConnected after the binder has been replaced by the service proxy.
     */
    final void attachService() {
        Object service = this.serviceBinder;
        if (service != null) {
            try {
                if (wifiDecoder != null) {
                    wifiDecoder.setCallbackTarget(service);
                }
                if (wifiStreamHandler != null) {
                    wifiStreamHandler.listener = this.serviceBinder;
                }
                if (callbackStub != null) {
                    callbackStub.clientCallback = this.serviceBinder;
                }
                if (serviceRequired) {
                    notifyExtractor();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * True for a viewfinder view, or when a Wi-Fi view was requested and the matching view
     * (diagnostic or normal) exists. A requested Wi-Fi view that is null counts as no external
     * view.
     */
    private boolean hasExternalView(boolean wifiView, boolean viewfinderView) {
        return (wifiView && (wifiCamDiagnostic ? RecorderController.getWifiDiagnosticView() != null
                : RecorderController.getWifiView() != null)) | viewfinderView;
    }

    /**
     * Creates everything the frame path needs before any frames are produced. In order: Wi-Fi
     * service objects and the extractor thread, preview holders, buffer counts and queues, frame
     * processors and camera threads, then the sign and lane detection threads. Each object is
     * created only while its field is null. Always returns 0.
     */
    private int setupPipeline(boolean wifiView, boolean viewfinderView) {
        if (RecorderController.wifiCameraMode) {
            if (callbackStub == null) {
                callbackStub = new CallbackToClientImpl(this.context, this, wifiCamDiagnostic);
            }
            // The static WifiPacketService fields receive the network name, password and camera
            // address before start and bind are called. Diagnostic mode swaps in the diagnostic
            // credentials.
            WifiPacketService.active = true;
            WifiPacketService.stopped = false;
            if (wifiCamDiagnostic) {
                WifiPacketService.ssid = RecorderController.diagnosticSsid;
                WifiPacketService.password = RecorderController.diagnosticPassword;
            } else {
                WifiPacketService.ssid = RecorderController.cameraSsid;
                WifiPacketService.password = RecorderController.cameraPassword;
            }
            WifiPacketService.lastSsid = WifiPacketService.ssid;
            WifiPacketService.cameraAddress = RecorderController.cameraAddress;
            WifiPacketService.cameraPort = RecorderController.cameraPort;
            if (this.serviceBinder == null) {
                this.serviceBinder = new WifiConnectionManager(callbackStub);
            }
            // Writes the system wifi_sleep_policy setting. Any exception from this write leaves
            // setupPipeline and is caught by the constructor, which skips the remaining startup
            // stages.
            Context ctx = this.context;
            if (Build.VERSION.SDK_INT >= 17) {
                Settings.System.putInt(ctx.getContentResolver(), "wifi_sleep_policy", 2);
                Settings.System.putInt(ctx.getContentResolver(), "wifi_sleep_policy", 2);
            } else {
                Settings.System.putInt(ctx.getContentResolver(), "wifi_sleep_policy", 2);
                Settings.System.putInt(ctx.getContentResolver(), "wifi_sleep_policy", 2);
            }
            WifiPacketService.start(this.context, -1, -1, null);
            WifiPacketService.bind(this.context);
            IBinder binder = callbackStub.asBinder();
            wifiConnectionModeInfoDetails details = this.connectionDetails;
            byte orientation = this.camOrientation;
            // The saved diagnostic attempt count, the timeout, the orientation and the connection
            // details go to the extractor. The extractor is started once and becomes the
            // connection manager's callback, which notifyExtractor and disconnectService later
            // reach.
            int attempts = accessDiagnosticAttempts(0, (byte) 1);
            int timeout = this.camConnTimeout;
            if (binder != null) {
                diagnosticAttempts = attempts;
                // The callback stub's binder is wrapped as an ICallbackToClient and set as the
                // callback of the shared connection model when one exists.
                ICallbackToClient client = ICallbackToClient.Stub.asInterface(binder);
                CommonWifiConnectionModel commonWifiConnectionModel =
                        ((WifiConnectionManager) this.serviceBinder).getCommonWifiConnectionModel();
                if (commonWifiConnectionModel != null) {
                    commonWifiConnectionModel.callback = client;
                }
                if (wifiExtractor == null) {
                    wifiExtractor = new WifiStreamExtractor(this.context, this.serviceBinder, details, orientation,
                            wifiCamDiagnostic, diagnosticAttempts, wifiView, timeout);
                    WifiConnectionManager serviceClient = (WifiConnectionManager) this.serviceBinder;
                    if (serviceClient != null) {
                        serviceClient.callback = wifiExtractor;
                    }
                    wifiExtractor.start();
                    wifiExtractor.setName("wifiStreamExtractorInstance");
                }
            }
            // The Wi-Fi stream is handled at 1280x720, which later sizes each wifiBufferPool frame
            // at 1280 * 720 * 3 / 2 = 1382400 bytes.
            this.frameWidth = 1280;
            this.frameHeight = 720;
        }
        boolean externalView = hasExternalView(wifiView, viewfinderView);
        // Built-in camera: the rear holder comes from the external preview view when one is used.
        // A missing view shows up as a NullPointerException, which is swallowed and leaves
        // previewHolder unset.
        if (!RecorderController.wifiCameraMode) {
            try {
                if (externalView) {
                    previewHolder = RecorderController.getExternalPreviewView().getHolder();
                    previewHolder.addCallback(this);
                } else {
                    previewHolder = RecorderController.previewView.getHolder();
                    previewHolder.addCallback(this);
                }
            } catch (NullPointerException e) {
                // no preview view is available
            }
        }
        // The front holder gets DummySurfaceCallback, whose methods are empty. The object is kept
        // so that shutdown can remove the same callback.
        if (RecorderController.frontCameraEnabled && !externalView) {
            try {
                if (dummySurfaceCallback == null) {
                    dummySurfaceCallback = new DummySurfaceCallback();
                }
                frontPreviewHolder = RecorderController.frontPreviewView.getHolder();
                frontPreviewHolder.addCallback(dummySurfaceCallback);
            } catch (NullPointerException e) {
                // no front preview view is available
            }
        }
        // Worked sizes: built-in camera 1 + 3 = 4 buffers, or 14 with sign detection; Wi-Fi 0 + 3
        // = 3, or 13. holderPool gets bufferCount + 4 slots cast to a byte, for example 18.
        if (!externalView) {
            bufferCount = cameraBufferCount;
            if (RecorderController.wifiCameraMode) {
                bufferCount = 0;
            }
            if (RecorderController.speedSignEnabled || RecorderController.allSignEnabled) {
                bufferCount += 10;
            }
            bufferCount += 3;
            if (bufferCount == 0) {
                bufferCount = 1;
            }
            // The counters and the pending-frame map are created once and shared with the
            // processors and the decoder. shutdown drops them only after draining.
            if (processingCount == null) {
                processingCount = new AtomicInteger(0);
                processingCount.set(0);
            }
            if (pendingFrameCount == null) {
                pendingFrameCount = new AtomicInteger(0);
                pendingFrameCount.set(0);
            }
            if (pendingFrames == null) {
                pendingFrames = new SparseArray<>();
            }
            if (holderPool == null) {
                holderPool = new SlotPool((byte) (bufferCount + 4));
            }
            if (lastEventTimestamp == null) {
                lastEventTimestamp = new long[1];
            }
            // The front camera gets its own counters, its own map and a fixed pool of 4 slots.
            if (RecorderController.frontCameraEnabled) {
                if (frontProcessingCount == null) {
                    frontProcessingCount = new AtomicInteger(0);
                    frontProcessingCount.set(0);
                }
                if (frontPendingFrameCount == null) {
                    frontPendingFrameCount = new AtomicInteger(0);
                    frontPendingFrameCount.set(0);
                }
                if (frontPendingFrames == null) {
                    frontPendingFrames = new SparseArray<>();
                }
                if (frontHolderPool == null) {
                    frontHolderPool = new SlotPool((byte) 4);
                }
            }
            // The sign queue exists only with sign detection on and holds up to 10 entries. Here
            // the lane queue is always created and holds up to 3.
            if (signQueue == null && (RecorderController.speedSignEnabled || RecorderController.allSignEnabled)) {
                signQueue = new SensorDataQueue(signQueueCapacity);
            }
            if (laneQueue == null) {
                laneQueue = new SensorDataQueue(laneQueueCapacity);
            }
        }
        if (!RecorderController.wifiCameraMode) {
            // frameProcessor exists only without an external view, so with an external view the
            // PreviewThread is built with a null processor.
            if (!externalView && frameProcessor == null) {
                frameProcessor = new FrameCallback(this.frameWidth, this.frameHeight, this, pendingFrames,
                        pendingFrameCount, signQueue, laneQueue, processingCount, eventBuffer, fps, frameIntervalMs,
                        holderPool, adasParams);
            }
            if (cameraThread == null) {
                cameraThread = new PreviewThread(this.frameWidth, this.frameHeight, this, frameProcessor, bufferCount,
                        fps, externalView);
            }
        } else if (!externalView && wifiBufferPool == null) {
            int width = this.frameWidth;
            int height = this.frameHeight;
            wifiBufferPool = new FrameBufferPool(bufferCount, width * height * 3 >> 1, width, height);
        }
        if (RecorderController.frontCameraEnabled && !externalView) {
            if (frontFrameProcessor == null) {
                frontFrameProcessor = new FrameSink(this.frameWidth, this.frameHeight, this,
                        frontPendingFrames, frontPendingFrameCount, frontProcessingCount, frontEventBuffer, fps,
                        frameIntervalMs, frontHolderPool);
            }
            if (frontCameraThread == null) {
                frontCameraThread = new FrontCameraPreviewThread(this.frameWidth, this.frameHeight, this,
                        frontFrameProcessor, frontBufferCount, fps, externalView);
            }
        }
        // Detection threads start only without an external view. Each running flag is set before
        // its thread starts and, for the built-in camera, copied into frameProcessor's
        // queueEnabled or sendFrames. laneThread receives signThread, which is null when sign
        // detection is off.
        if (!externalView) {
            if (!signThreadRunning && (RecorderController.speedSignEnabled || RecorderController.allSignEnabled)) {
                signThreadRunning = true;
                if (!RecorderController.wifiCameraMode) {
                    frameProcessor.queueEnabled = signThreadRunning;
                }
                signThread = new TrafficSignThread(this.frameWidth, this.frameHeight, signQueue, this,
                        processingCount, adasParams);
                signThread.start();
                signThread.setName("trafficAllSignProcessingThread");
            }
            if (!laneThreadRunning) {
                laneThreadRunning = true;
                if (!RecorderController.wifiCameraMode) {
                    frameProcessor.sendFrames = laneThreadRunning;
                }
                laneThread = new DetectionThread(this.frameWidth, this.frameHeight, laneQueue, this, processingCount,
                        signThread, adasParams);
                laneThread.start();
                laneThread.setName("trafficTgAndLaneProcessingThread");
            }
        }
        return 0;
    }

    /**
     * Posts a RefreshTask to the controller's handler. Nothing happens when there is no controller
     * or no handler.
     */
    static void postRefresh() {
        RecorderController controller = RecorderController.getInstance();
        if (controller != null && controller.handler != null) {
            controller.handler.post(new RecorderController.RefreshTask(controller));
        }
    }

    /**
     * Records an event clip and returns the recorder's result. It returns the string "null" when
     * event video is off or no recorder exists. A quality or bitrate of -1 is filled from
     * adasParams, where quality 1 selects the high bitrate. Only the Wi-Fi VideoRecorder path
     * receives quality and bitrate; the EventClipRecorder call does not take them.
     */
    final String saveEventVideo(int eventType, String namePrefix, int eventCode, boolean isFront, String sourcePath,
            String details, String label, int startOffset, int endOffset, float firstValue, float secondValue,
            float thirdValue, boolean keepTimestamp, byte quality, int eventBitrate) {
        long[] timestamp = new long[1];
        LicenseChecker.getInstance(context).isLicensed();
        String result = "null";
        if (!RecorderController.eventVideoEnabled) {
            return "null";
        }
        if (quality == -1) {
            ADASParams params = this.adasParams;
            if (params != null) {
                quality = params.videoQuality;
            }
        }
        if (eventBitrate == -1) {
            ADASParams params = this.adasParams;
            if (params != null) {
                eventBitrate = params.videoQuality == 1 ? EncoderConfig.HIGH_BITRATE : EncoderConfig.LOW_BITRATE;
            }
        }
        if (RecorderController.wifiCameraMode) {
            VideoRecorder recorder = this.wifiEventRecorder;
            if (recorder != null) {
                result = recorder.captureEvent(eventType, namePrefix, eventCode, isFront, sourcePath, details, label,
                        startOffset, endOffset, firstValue, secondValue, thirdValue, quality, eventBitrate, timestamp);
                // With keepTimestamp true, lastEventTimestamp keeps its earlier value;
                // saveCalibrationVideo uses this.
                if (!keepTimestamp) {
                    lastEventTimestamp[0] = timestamp[0];
                }
            }
        } else {
            EventClipRecorder encoder = EventClipRecorder.getInstance();
            if (encoder != null) {
                result = encoder.recordEvent(eventType, namePrefix, eventCode, isFront, sourcePath, details, label,
                        startOffset, endOffset, firstValue, secondValue, thirdValue);
            }
        }
        return result;
    }

    /**
     * Fills info in this order: imei, driver id, trip id, trip start time, trip date. info must
     * hold at least five entries. Missing keys give "0". When no preferences object is returned,
     * every entry is "temp".
     */
    final void readRideInfo(String[] info) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("sharedPrefRideInfo", 0);
        String imei = "temp";
        String driverId;
        String tripStartTime;
        String tripId;
        String tripDate;
        if (sharedPreferences != null) {
            driverId = sharedPreferences.getString("sharedPrefDriverID", "0");
            tripStartTime = sharedPreferences.getString("sharedPrefTripStartTime", "0");
            tripId = sharedPreferences.getString("sharedPrefTripID", "0");
            tripDate = sharedPreferences.getString("sharedPrefTripDate", "0");
            imei = sharedPreferences.getString("sharedPrefIMEI", "0");
        } else {
            driverId = "temp";
            tripStartTime = "temp";
            tripId = "temp";
            tripDate = "temp";
        }
        info[0] = imei;
        info[1] = driverId;
        info[2] = tripId;
        info[3] = tripStartTime;
        info[4] = tripDate;
    }

    /**
     * Sets the Wi-Fi decoder's frame format. The call is ignored for the built-in camera or before
     * the decoder exists.
     */
    final void setStreamMode(byte mode) {
        if (RecorderController.wifiCameraMode) {
            VideoDecoderThread decoder = this.wifiDecoder;
            if (decoder != null) {
                decoder.frameFormat = mode;
            }
        }
    }

    /**
     * Returns each pending frame buffer to its source without waiting for consumer bits: to the
     * camera when one exists, otherwise to the Wi-Fi pool. Walking from the last index down keeps
     * keyAt valid while entries are removed.
     */
    final void releasePendingFrames() {
        SparseArray<Slot> frames = this.pendingFrames;
        if (frames != null) {
            int size = frames.size();
            for (int index = size - 1; index >= 0; index--) {
                int key = this.pendingFrames.keyAt(index);
                if (camera != null) {
                    Slot holder = this.pendingFrames.get(key);
                    if (holder != null) {
                        camera.addCallbackBuffer(holder.data);
                    }
                } else if (RecorderController.wifiCameraMode) {
                    FrameBufferPool pool = this.wifiBufferPool;
                    if (pool != null) {
                        try {
                            pool.releaseFrame(key, false);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                this.pendingFrames.remove(key);
                pendingFrameCount.decrementAndGet();
            }
        }
    }

    /**
     * Each consumer ORs its own bit into the Slot's offset. Only when offset equals 31 does the
     * buffer go back to the camera or the Wi-Fi pool and the Slot go back to holderPool. Example:
     * with offset at 7, shutdown's queue drains add 8 and then 16, and the second call recycles
     * the frame. An unknown key or a null map does nothing.
     */
    final void onFrameConsumed(byte[] data, int consumerBit, int key) {
        synchronized (frameLock) {
            Slot holder = null;
            if (pendingFrames != null) {
                holder = pendingFrames.get(key);
            }
            if (holder != null) {
                holder.offset = consumerBit | holder.offset;
                // 31: every consumer is done with the frame
                if (holder.offset == 31) {
                    if (camera != null) {
                        camera.addCallbackBuffer(data);
                    } else if (RecorderController.wifiCameraMode && wifiBufferPool != null) {
                        try {
                            wifiBufferPool.releaseFrame(key, false);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    pendingFrames.remove(key);
                    pendingFrameCount.decrementAndGet();
                    if (holderPool != null) {
                        holderPool.release(holder);
                    }
                }
            }
        }
    }

    /**
     * Tears down in stages and records each one in shutdownStatus, from -50 up to 0. It first
     * signals the workers to stop, then clears algorithm switches and joins threads. Next it
     * closes the Wi-Fi stream and service and stops the preview threads. Finally it drains queues
     * and pending frames back to their sources, releases cameras and buffers, and releases the
     * wake lock. Each step has its own try, so one failure does not skip the rest.
     */
    final void shutdown() {
        RecorderController.shutdownStatus = -50;
        try {
            serviceRequired = false;
            wifiCamDiagnostic = false;
            RecorderController.shutdownStatus = -49;
            // Stop requests go to the recorder, decoder, extractor, buffers, encoder and camera
            // previews before any join, so these can wind down together.
            try {
                if (this.wifiEventRecorder != null) {
                    VideoRecorder recorder = this.wifiEventRecorder;
                    recorder.stopped = true;
                    if (recorder.generator != null && recorder.generator.thread != null) {
                        recorder.generator.thread.quit();
                        recorder.generator.thread.interrupt();
                    }
                    this.wifiEventRecorder = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            RecorderController.shutdownStatus = -48;
            try {
                if (this.wifiDecoder != null) {
                    this.wifiDecoder.requestStop();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            RecorderController.shutdownStatus = -47;
            try {
                if (wifiExtractor != null) {
                    wifiExtractor.notifyStop();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            RecorderController.shutdownStatus = -46;
            try {
                if (eventBuffer != null) {
                    eventBuffer.active = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            RecorderController.shutdownStatus = -45;
            try {
                if (eventEncoder != null) {
                    eventEncoder.requestStop();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            RecorderController.shutdownStatus = -44;
            try {
                // The previews stop early so the cameras stop delivering frames to processors that
                // are about to be disabled. The cameras themselves are released much later.
                if (camera != null) {
                    camera.stopPreview();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (frontEventBuffer != null) {
                    frontEventBuffer.active = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (frontCamera != null) {
                    frontCamera.stopPreview();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            RecorderController.shutdownStatus = -43;
            try {
                if (signThread != null) {
                    signThread.requestStop();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (laneThread != null) {
                    laneThread.cancel();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (this.frameProcessor != null) {
                    this.frameProcessor.running = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (frontFrameProcessor != null) {
                    frontFrameProcessor.running = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            RecorderController.shutdownStatus = -42;
            // Clearing a running flag also turns off the matching decoder or processor switch, so
            // no new frames are offered to the detection threads while they are joined.
            if (signThreadRunning) {
                try {
                    signThreadRunning = false;
                    if (RecorderController.wifiCameraMode) {
                        if (this.wifiDecoder != null) {
                            this.wifiDecoder.algEnabled_SpeedBump = signThreadRunning;
                        }
                    } else if (this.frameProcessor != null) {
                        this.frameProcessor.queueEnabled = signThreadRunning;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (laneThreadRunning) {
                try {
                    laneThreadRunning = false;
                    if (RecorderController.wifiCameraMode) {
                        if (this.wifiDecoder != null) {
                            this.wifiDecoder.algEnabled_FCW = laneThreadRunning;
                        }
                    } else if (this.frameProcessor != null) {
                        this.frameProcessor.sendFrames = laneThreadRunning;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            RecorderController.shutdownStatus = -41;
            // Each join loop retries stop, interrupt and a 50 ms join up to 200 times, so one
            // thread can hold shutdown for about 10 seconds of joining. The thread is released
            // even if it is still alive after that.
            if (signThread != null) {
                try {
                    int attempts = 0;
                    while (signThread.isAlive()) {
                        signThread.requestStop();
                        attempts++;
                        try {
                            signThread.interrupt();
                            signThread.join(50L);
                        } catch (InterruptedException ignored) {
                        }
                        if (attempts >= 200) {
                            break;
                        }
                    }
                    signThread.release();
                    signThread.onDestroy();
                    signThread = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (laneThread != null) {
                try {
                    int attempts = 0;
                    while (laneThread.isAlive()) {
                        laneThread.cancel();
                        attempts++;
                        try {
                            laneThread.interrupt();
                            laneThread.join(50L);
                        } catch (InterruptedException ignored) {
                        }
                        if (attempts >= 200) {
                            break;
                        }
                    }
                    laneThread.shutdown();
                    laneThread.onDestroy();
                    laneThread = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (encoderStarted) {
                encoderStarted = false;
            }
            RecorderController.shutdownStatus = -40;
            // The encoder gets the same bounded join and is released only afterwards, because it
            // reads from the event buffers that are released further down.
            if (eventEncoder != null) {
                try {
                    int attempts = 0;
                    while (eventEncoder.isAlive()) {
                        eventEncoder.requestStop();
                        attempts++;
                        try {
                            eventEncoder.interrupt();
                            eventEncoder.join(50L);
                        } catch (InterruptedException ignored) {
                        }
                        if (attempts >= 200) {
                            break;
                        }
                    }
                    eventEncoder.release();
                    eventEncoder = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            RecorderController.shutdownStatus = -39;
            RecorderController.shutdownStatus = -38;
            RecorderController.shutdownStatus = -37;
            // The decoder gets the same bounded join. All of its algorithm switches are cleared
            // before release.
            if (this.wifiDecoder != null) {
                try {
                    this.wifiDecoder.requestStop();
                    int attempts = 0;
                    while (this.wifiDecoder.isAlive()) {
                        this.wifiDecoder.requestStop();
                        attempts++;
                        try {
                            this.wifiDecoder.interrupt();
                            this.wifiDecoder.join(50L);
                        } catch (InterruptedException ignored) {
                        }
                        if (attempts >= 200) {
                            break;
                        }
                    }
                    VideoDecoderThread decoder = this.wifiDecoder;
                    decoder.algEnabled_TrustA = false;
                    decoder.algEnabled_TrustB = false;
                    decoder.algEnabled_SpeedBump = false;
                    decoder.algEnabled_LaneDeparture = false;
                    decoder.algEnabled_FCW = false;
                    decoder.release();
                    decoder.mResultPending = false;
                    this.wifiDecoder = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            RecorderController.shutdownStatus = -36;
            // Clears the static cached handler, and if a recording is open, finishes it, resets
            // the file names to "null", closes the file stream and resets remainingBytes. A later
            // session therefore does not inherit a half-open file.
            if (this.wifiStreamHandler != null) {
                try {
                    H264RingBuffer handler = this.wifiStreamHandler;
                    handler.mediaInfo = null;
                    H264RingBuffer.cachedInstance = null;
                    handler.stopped = true;
                    try {
                        if (handler.recording) {
                            try {
                                handler.finishRecording();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            handler.finalFileName = "null";
                            handler.pendingFileName = "null";
                            handler.streamTag = "null";
                            if (handler.fileStream != null) {
                                try {
                                    handler.fileStream.flush();
                                    handler.fileStream.close();
                                    handler.fileStream = null;
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            handler.recording = false;
                            handler.remainingBytes = 1048576L;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    this.wifiStreamHandler = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            RecorderController.shutdownStatus = -35;
            if (serviceBinder != null) {
                try {
                    ((WifiConnectionManager) serviceBinder).getCommonWifiConnectionModel();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            RecorderController.shutdownStatus = -34;
            try {
                if (callbackStub != null) {
                    callbackStub = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            RecorderController.shutdownStatus = -33;
            // The extractor gets the same bounded join, is then switched to mode 1 and released.
            // Any failure in this block is ignored without logging.
            try {
                if (wifiExtractor != null) {
                    wifiExtractor.notifyStop();
                    int attempts = 0;
                    while (wifiExtractor.isAlive()) {
                        wifiExtractor.notifyStop();
                        attempts++;
                        try {
                            wifiExtractor.interrupt();
                            wifiExtractor.join(50L);
                        } catch (InterruptedException ignored) {
                        }
                        if (attempts >= 200) {
                            break;
                        }
                    }
                    wifiExtractor.setMode(1);
                    wifiExtractor.release();
                    wifiExtractor = null;
                }
            } catch (Exception ignored) {
            }
            RecorderController.shutdownStatus = -32;
            wifiCamDiagnostic = false;
            wifiViewPresent = false;
            diagnosticAttempts = 0;
            // Wi-Fi service teardown: unbind, shut down and clear static state, each step
            // tolerating its own failure.
            try {
                WifiPacketService.unbind(context);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                WifiPacketService.shutdown();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                WifiPacketService.clearState();
            } catch (Exception e) {
                e.printStackTrace();
            }
            RecorderController.shutdownStatus = -31;
            // The rear preview stops with the lock-then-post pattern used at startup, posting
            // PreviewStopper. Without a handler, the semaphore is released at once.
            try {
                if (this.cameraThread != null) {
                    PreviewThread thread = this.cameraThread;
                    if (thread.semaphore != null) {
                        try {
                            thread.semaphore.acquire();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    if (thread.handler != null) {
                        thread.handler.post(new PreviewStopper(thread));
                    } else if (thread.semaphore != null) {
                        thread.semaphore.release();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Second phase: takes the semaphore again before detaching the callback, so this waits
            // for whatever holds it at that point. It then waits up to 500 ms for the thread,
            // clears the thread's queue and quits it. The finally gives the permit back even when
            // a step throws.
            if (this.cameraThread != null) {
                try {
                    PreviewThread thread = this.cameraThread;
                    if (thread.semaphore != null) {
                        try {
                            thread.semaphore.acquire();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    try {
                        if (thread.previewCallback != null) {
                            thread.previewCallback = null;
                        }
                        try {
                            thread.join(500L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        thread.handler.removeCallbacksAndMessages(null);
                        thread.quit();
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (thread.semaphore != null) {
                            thread.semaphore.release();
                        }
                    }
                    this.cameraThread = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // All processor switches are turned off before the reference is dropped, so a thread
            // that still holds the object sees it disabled.
            try {
                if (this.frameProcessor != null) {
                    FrameCallback processor = this.frameProcessor;
                    processor.backendActive = false;
                    processor.recordFrames = false;
                    processor.queueEnabled = false;
                    processor.saveEnabled = false;
                    processor.sendFrames = false;
                    processor.running = false;
                    this.frameProcessor = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            RecorderController.shutdownStatus = -30;
            try {
                // The front preview thread follows the same two-phase pattern, posting
                // ReleaseWakeLockTask first and then joining and quitting under cameraLock.
                if (this.frontCameraThread != null) {
                    FrontCameraPreviewThread thread = this.frontCameraThread;
                    if (thread.cameraLock != null) {
                        try {
                            thread.cameraLock.acquire();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    if (thread.handler != null) {
                        thread.handler.post(new FrontCameraPreviewThread.ReleaseWakeLockTask(thread));
                    } else if (thread.cameraLock != null) {
                        thread.cameraLock.release();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (this.frontCameraThread != null) {
                try {
                    FrontCameraPreviewThread thread = this.frontCameraThread;
                    if (thread.cameraLock != null) {
                        try {
                            thread.cameraLock.acquire();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    try {
                        if (thread.frameSink != null) {
                            thread.frameSink = null;
                        }
                        try {
                            thread.join(500L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        thread.handler.removeCallbacksAndMessages(null);
                        thread.quit();
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (thread.cameraLock != null) {
                            thread.cameraLock.release();
                        }
                    }
                    this.frontCameraThread = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            try {
                if (frontFrameProcessor != null) {
                    frontFrameProcessor.running = false;
                    frontFrameProcessor = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            RecorderController.shutdownStatus = -29;
            // Frames still queued for the sign and lane threads are taken out and reported as
            // consumed with bits 8 and 16, so their Slots can reach 31 and their buffers can be
            // recycled. The one-element arrays only receive tryTake's outputs.
            if (signQueue != null) {
                try {
                    while (signQueue.getCount() > 0) {
                        int[] keys = new int[1];
                        String[] labels = new String[1];
                        float[] values = new float[1];
                        float[] values1 = new float[1];
                        float[] values2 = new float[1];
                        float[] values3 = new float[1];
                        boolean[] flags = new boolean[1];
                        float[] values4 = new float[1];
                        float[] values5 = new float[1];
                        float[] values6 = new float[1];
                        long[] times = new long[1];
                        byte[] types = new byte[1];
                        byte[] frame = signQueue.tryTake(keys, labels, values, values1, values2, values3, flags,
                                values4, values5, values6, times, types);
                        if (frame != null) {
                            onFrameConsumed(frame, 8, keys[0]);
                        }
                    }
                    signQueue = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (this.laneQueue != null) {
                try {
                    while (this.laneQueue.getCount() > 0) {
                        int[] keys = new int[1];
                        String[] labels = new String[1];
                        float[] values = new float[1];
                        float[] values1 = new float[1];
                        float[] values2 = new float[1];
                        float[] values3 = new float[1];
                        boolean[] flags = new boolean[1];
                        float[] values4 = new float[1];
                        float[] values5 = new float[1];
                        float[] values6 = new float[1];
                        long[] times = new long[1];
                        byte[] types = new byte[1];
                        byte[] frame = this.laneQueue.tryTake(keys, labels, values, values1, values2, values3, flags,
                                values4, values5, values6, times, types);
                        if (frame != null) {
                            onFrameConsumed(frame, 16, keys[0]);
                        }
                    }
                    this.laneQueue = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            RecorderController.shutdownStatus = -28;
            // The remaining rear pending frames go back without waiting for consumer bits. A Wi-Fi
            // frame is released with the true flag, and only while the pool reports filled frames.
            // The counter is not decremented here because pendingFrameCount is dropped below.
            if (pendingFrames != null) {
                try {
                    int size = pendingFrames.size();
                    for (int index = size - 1; index >= 0; index--) {
                        int key = pendingFrames.keyAt(index);
                        Slot holder = pendingFrames.get(key);
                        if (holder != null) {
                            if (camera != null) {
                                try {
                                    camera.addCallbackBuffer(holder.data);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else if (RecorderController.wifiCameraMode && this.wifiBufferPool != null
                                    && this.wifiBufferPool.getFilledCount() > 0) {
                                try {
                                    this.wifiBufferPool.releaseFrame(key, true);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            try {
                                if (holderPool != null) {
                                    holderPool.release(holder);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        pendingFrames.remove(key);
                    }
                    pendingFrames = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Front pending frames are returned to the front camera, and their Slots go back to
            // frontHolderPool.
            if (frontPendingFrames != null) {
                try {
                    int size = frontPendingFrames.size();
                    for (int index = size - 1; index >= 0; index--) {
                        int key = frontPendingFrames.keyAt(index);
                        Slot holder = frontPendingFrames.get(key);
                        if (holder != null) {
                            if (frontCamera != null) {
                                try {
                                    frontCamera.addCallbackBuffer(holder.data);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            try {
                                if (frontHolderPool != null) {
                                    frontHolderPool.release(holder);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        frontPendingFrames.remove(key);
                    }
                    frontPendingFrames = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            RecorderController.shutdownStatus = -27;
            // Camera release order: clear the preview callback, stop the preview, remove this
            // object from the preview holder, then release the camera. Each step is tried on its
            // own.
            if (camera != null) {
                try {
                    camera.setPreviewCallbackWithBuffer(null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    camera.stopPreview();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    if (this.previewHolder != null) {
                        this.previewHolder.removeCallback(this);
                        this.previewHolder = null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    camera.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                camera = null;
            }
            RecorderController.shutdownStatus = -26;
            try {
                if (this.wifiBufferPool != null) {
                    FrameBufferPool pool = this.wifiBufferPool;
                    // Every buffer slot is set to -1 before the reference is dropped, so code that
                    // still holds the pool sees every slot free.
                    if (pool.frameStates != null) {
                        for (int index = 0; index < pool.capacity; index++) {
                            pool.frameStates[index] = -1;
                        }
                    }
                    this.wifiBufferPool = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The front camera follows the same order and also removes DummySurfaceCallback from
            // its holder.
            if (frontCamera != null) {
                try {
                    frontCamera.setPreviewCallbackWithBuffer(null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    frontCamera.stopPreview();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    if (frontPreviewHolder != null) {
                        if (dummySurfaceCallback != null) {
                            frontPreviewHolder.removeCallback(dummySurfaceCallback);
                            dummySurfaceCallback = null;
                        }
                        frontPreviewHolder = null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    frontCamera.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                frontCamera = null;
            }
            // The shared counters and the static instance are cleared only after every frame has
            // been returned, because onFrameConsumed, used by the queue drains above, decrements
            // pendingFrameCount.
            pendingFrameCount = null;
            frontPendingFrameCount = null;
            processingCount = null;
            instanceRef = null;
            RecorderController.shutdownStatus = -25;
            try {
                // The event buffers are released only after the encoder thread has been joined,
                // since the encoder was built to read from them.
                if (eventBuffer != null) {
                    eventBuffer.release();
                    eventBuffer = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            colorConvertBuffer = null;
            try {
                if (frontEventBuffer != null) {
                    frontEventBuffer.release();
                    frontEventBuffer = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            colorConvertBuffer = null;
            RecorderController.shutdownStatus = -24;
            try {
                if (frameConverter != null) {
                    frameConverter.converter = null;
                    frameConverter = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            previewRingBuffer = null;
            frontPreviewRingBuffer = null;
            try {
                // The Slot pools are cleared only after the pending Slots have been released back
                // into them above.
                if (holderPool != null) {
                    holderPool.clear();
                    holderPool = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (frontHolderPool != null) {
                    frontHolderPool.clear();
                    frontHolderPool = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            RecorderController.shutdownStatus = -23;
            RecorderController.shutdownStatus = -22;
            // The static wake lock is released if held and set to null, so the next Wi-Fi session
            // creates and acquires a new one.
            if (wakeLock != null) {
                try {
                    if (wakeLock.isHeld()) {
                        try {
                            wakeLock.release();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    wakeLock = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            RecorderController.shutdownStatus = 0;
            // A pending stop notification is delivered once, with code -351, and the flag is
            // cleared. This happens only after shutdownStatus has reached 0.
            if (RecorderController.notifyStopPending && DriverMonitor.eventCallback != null) {
                DriverMonitor.notifyEventCallback(-351, 0, 0);
                RecorderController.notifyStopPending = false;
            }
            requestGc();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only makes sure the controller singleton has been requested; the returned instance is not
     * kept.
     */
    static void ensureController() {
        RecorderController.getInstance();
    }

    /**
     * Tells the packet service that the user configuration has been fetched.
     */
    final void disconnectService() {
        // Does nothing unless serviceBinder is a WifiConnectionManager whose callback is set.
        if (serviceBinder instanceof WifiConnectionManager) {
            BuildFlags extractor = ((WifiConnectionManager) serviceBinder).callback;
            if (extractor != null) {
                extractor.markUserConfigDone();
            }
        }
    }

    @Override
    public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}

    @Override
    public final void surfaceCreated(SurfaceHolder holder) {}

    @Override
    public final void surfaceDestroyed(SurfaceHolder holder) {}

    /**
     * On connect, the binder becomes the IWifiPacketService proxy and is given to the decoder,
     * stream handler and stub. On disconnect, the service is stopped and the binder is set to
     * null, which makes attachService and notifyExtractor return without doing anything.
     */
    final class WiFiServiceConnection implements ServiceConnection {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            serviceBinder = IWifiPacketService.Stub.asInterface(binder);
            attachService();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            try {
                context.stopService(new Intent(context.getApplicationContext(), WifiPacketService.class));
            } catch (Exception e) {
                e.printStackTrace();
            }
            serviceBinder = null;
        }
    }

    /**
     * Empty callbacks registered on the front preview holder, so surface events there have no
     * effect. The object is kept in a field so that shutdown can remove the same instance.
     */
    final class DummySurfaceCallback implements SurfaceHolder.Callback {
        DummySurfaceCallback() {}

        @Override
        public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}

        @Override
        public final void surfaceCreated(SurfaceHolder holder) {}

        @Override
        public final void surfaceDestroyed(SurfaceHolder holder) {}
    }
}
