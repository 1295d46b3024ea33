/*
 * Opens the front-facing camera on its own handler thread, sets its preview size, frame rate,
 * focus mode and callback buffers, and starts the preview into a given surface. The constructor
 * starts the thread, then builds a Handler on its looper and a one-permit semaphore.
 * StartPreviewTask calls startPreview and, on success, takes a partial wake lock.
 * ReleaseWakeLockTask gives that lock up. Both tasks share the owner's wakeLock field, and each
 * returns a cameraLock permit in its finally block. startPreview reports its results through the
 * shared RecorderService session (calibration array, frontCamera, previewStarted and active flags)
 * and through the static RideMonitor.captureFlags.
 */
package dalladex.lib;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.PowerManager;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.Semaphore;

final class FrontCameraPreviewThread extends HandlerThread {

    private boolean running = false;
    private boolean paused = true;

    Handler handler = null;
    /**
     * Holds one permit. Each task returns a permit when it finishes, whether it succeeded or not.
     */
    Semaphore cameraLock = null;
    PowerManager.WakeLock wakeLock = null;

    private CameraContainer camera = null;
    private int previewWidth = 1280;
    private int previewHeight = 720;
    private RecorderService session = null;
    FrameSink frameSink = null;
    private int bufferSize = 0;
    private int previewFormat;
    /**
     * Set to imageCount in the constructor but never above 20; startPreview queues this many frame
     * buffers.
     */
    private int bufferCount;
    private int frameRate;
    private boolean readOnly = false;
    private FrameSource listener = null;

    CrashLogger crashHandler = null;

    static {
        boolean initialized = RideMonitor.initialized;
    }

    FrontCameraPreviewThread(int previewWidth, int previewHeight, RecorderService session, FrameSink sink, int imageCount, int frameRate, boolean readOnly) {
        super("frontCamPreviewCallBackFunc");
        {
            this.bufferCount = 20;
            this.frameRate = 15;

            // The thread must be started first, because getLooper() blocks until the looper is
            // ready and returns null for a thread that was never started.
            this.start();

            if(handler == null)
                this.handler = new Handler(this.getLooper());

            if(this.cameraLock == null)
                this.cameraLock = new Semaphore(1);

            this.previewWidth = previewWidth;
            this.previewHeight = previewHeight;
            this.running = false;
            this.paused = false;
            this.session = session;

            this.readOnly = readOnly;
            this.frameSink = sink;
            // Caps the buffer count at 20: imageCount 8 gives 8 buffers, imageCount 30 gives 20.
            if(imageCount < this.bufferCount)
                this.bufferCount = imageCount;

            this.frameRate = frameRate;

            crashHandler = CrashLogger.getInstance();
            // This handler is static and applies to every thread in the process, not only this
            // one.
            Thread.setDefaultUncaughtExceptionHandler(crashHandler);
        }
    }

    /**
     * Returns true only when a camera opened, was configured and began its preview. On every false
     * return the session's previewStarted and active flags are cleared.
     */
    final boolean startPreview(SurfaceHolder holder) {
        {
            try {
                Thread.sleep(100L);
                // Any earlier camera is detached, stopped and released before a new one is opened.
                // Each step has its own try, so one failure does not skip the rest.
                if(this.camera!=null){
                    try {
                        this.camera.setPreviewCallbackWithBuffer(null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        this.camera.stopPreview();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        this.camera.release();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    this.camera=null;
                }

                Camera.CameraInfo info = new Camera.CameraInfo();
                int numCameras = Camera.getNumberOfCameras();
                int camera_id = -1;
                // Takes the first camera that reports front facing. If there is none,
                // CAMERA_FACING_FRONT (value 1) is passed to open as a camera id.
                for(int cam = 0; cam < numCameras; ++cam) {
                    Camera.getCameraInfo(cam, info);
                    if(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                        camera_id = cam;
                        break;
                    }
                }
                if (camera_id == -1){
                    camera = HardwareCameraContainer.open(Camera.CameraInfo.CAMERA_FACING_FRONT);
                }
                else
                    camera = HardwareCameraContainer.open(camera_id);

                if(camera == null){
                    if(DriverMonitor.eventCallback != null && this.session != null){
                        RecorderService.getScale();
                        // Event code -500 means no camera could be opened.
                        DriverMonitor.notifyEventCallback(-500, 0, 0);
                    }
                    session.previewStarted = false;
                    session.active = false;
                    return false;
                }else if(!this.readOnly){
                    // Plain assignment clears any earlier bits. Bit 0x02 (exact preview size
                    // match) and bit 0x04 (preview started) are ORed in later.
                    RideMonitor.captureFlags = 1;
                }

                this.camera.setPreviewDisplay(holder);
                Camera.Parameters params = null;
                params = this.camera.getParameters();

                session.frontCalibrationValues[0] =  -2;    //-2: not read yet, 1: valid, -1: invalid

                //CAMERA CALIBRATION DATA:-
                try {
                    float focal_length = params.getFocalLength();

                    float fieldOfViewX = params.getHorizontalViewAngle();
                    float fieldOfViewY = params.getVerticalViewAngle();


                    // Pinhole model: sensor size = 2·f·tan(FOV/2), with degrees turned into
                    // half-angle radians by 3.142/360. For f = 4 and a 60° view, tan(0.5237) ≈
                    // 0.577, giving ≈ 4.62.
                    float sensorWidth = 2 * focal_length * (float) Math.tan(3.142 * fieldOfViewX / 360.0f);
                    float sensorHeight = 2 * focal_length * (float) Math.tan(3.142 * fieldOfViewY / 360.0f);

                    Camera.Size size = params.getPictureSize();
                    float picWidth = (float) size.width;
                    float picHeight = (float) size.height;


                    // All seven values must be positive for the array to be marked valid (1);
                    // otherwise index 0 becomes -1 and indexes 1 to 9 keep their old contents.
                    if ((focal_length > 0) && (fieldOfViewX > 0) && (fieldOfViewY > 0) && (sensorWidth > 0) && (sensorHeight > 0) && (picWidth > 0) && (picHeight > 0)) {
                        session.frontCalibrationValues[1] = focal_length;
                        session.frontCalibrationValues[2] = fieldOfViewX;
                        session.frontCalibrationValues[3] = fieldOfViewY;
                        session.frontCalibrationValues[4] = sensorWidth;
                        session.frontCalibrationValues[5] = sensorHeight;
                        session.frontCalibrationValues[6] = picWidth;
                        session.frontCalibrationValues[7] = picHeight;

                        // Sensor width per picture pixel, scaled by 1000: 4.62 / 4000 × 1000 ≈
                        // 1.155.
                        session.frontCalibrationValues[8] = (sensorWidth / picWidth) * 1000;
                        session.frontCalibrationValues[9] = 0;


                        session.frontCalibrationValues[0] = 1;  //everything is ok
                    } else {
                        session.frontCalibrationValues[0] = -1;     //an invalid parameter above

                    }
                } catch (Exception e) {
                    session.frontCalibrationValues[0] = -1;
                }

                // Only an exact width and height match counts; without one the camera's current
                // preview size is kept.
                List<Camera.Size> sizeList = params.getSupportedPreviewSizes();
                boolean supportedPreviewSize = false;
                int sizeIndex = -1;
                for(int i = 0; i < sizeList.size(); i++) {
                    Camera.Size s = sizeList.get(i);
                    if(s.width == this.previewWidth && s.height == this.previewHeight) {
                        supportedPreviewSize = true;
                        sizeIndex = i;
                        break;
                    }
                }

                if (supportedPreviewSize && !this.readOnly) {
                    RideMonitor.captureFlags |= 0x02;
                }

                // The chosen size also sets the callback buffer size below.
                Camera.Size size = sizeIndex != -1 ? sizeList.get(sizeIndex) : params.getPreviewSize();
                params.setPreviewSize(size.width, size.height);
                // The format is read back from the camera, not set, and is passed on to the sink.
                this.previewFormat = params.getPreviewFormat();
                if (!this.readOnly) {
                    this.frameSink.format = this.previewFormat;
                }

                List<int[]> fpsList = params.getSupportedPreviewFpsRange();
                // Supported ranges are in thousandths of a frame per second, so 30 becomes 30000
                // and fits a range of [15000, 30000]. If no range contains it, the rate falls back
                // to 15.
                int fps = this.frameRate * 1000;
                boolean validFrameRate = false;
                for (int i = 0; i < fpsList.size(); ++i) {
                    int[] fpsRange = (int[]) fpsList.get(i);
                    if (fps >= fpsRange[0] && fps <= fpsRange[1]) {
                        validFrameRate = true;
                        break;
                    }
                }
                if (!validFrameRate) {
                    this.frameRate = 15;
                    if (!this.readOnly) {
                        this.frameSink.fpsLimit = this.frameRate;
                    }
                }
                // First tries the single-value frame rate. If setParameters throws, retries with a
                // fixed range of [rate·1000, rate·1000]. If both fail, the IOException below lands
                // in the outer catch, which releases the camera and reports -501.
                boolean fpsSet = false;
                try {
                    params.setPreviewFrameRate(this.frameRate);
                    this.camera.setParameters(params);
                    fpsSet = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (!fpsSet) {
                    try {
                        params.setPreviewFpsRange(this.frameRate * 1000, this.frameRate * 1000);
                        this.camera.setParameters(params);
                        fpsSet = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (!fpsSet) {
                    // Camera is in a bad state or is not supported.
                    throw new IOException();
                }

                // Parameters are read again so the focus and stabilization change starts from the
                // settings the camera accepted. If that change fails, the preview still starts
                // without it.
                params = this.camera.getParameters();
                // set focus mode after setting frame rate and resolution.
                try {
                    params.setFocusMode(Camera.Parameters.FOCUS_MODE_INFINITY);
                    params.setVideoStabilization(true);
                    this.camera.setParameters(params);
                } catch (Exception e) {
                    // Nothing to do here. Just catch the exception to avoid a crash.
                }

                // In read-only mode no callback is installed, though buffers are still queued.
                if (!this.readOnly) {
                    this.camera.setPreviewCallbackWithBuffer(this.frameSink);
                }
                // Sized for NV21 at 12 bits per pixel: 1280·720·12/8 = 1,382,400 bytes.
                // Multiplying before dividing keeps the integer result exact.
                this.bufferSize = size.width * size.height * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8;
                for (int i = 0; i < this.bufferCount; ++i) {
                    byte[] cbBuffer = new byte[this.bufferSize];
                    this.camera.addCallbackBuffer(cbBuffer);
                }

                // Session and sink hold the same camera object as this thread.
                session.frontCamera = this.camera;
                if (!this.readOnly) {
                    this.frameSink.camera = this.camera;
                }
                this.camera.startPreview();

                if (!this.readOnly) {
                    if(DriverMonitor.eventCallback != null && this.session != null) {
                        RecorderService.getScale();
                    }
                }

                if (!this.readOnly) {
                    RideMonitor.captureFlags |= 0x04;
                }

                return true;
            }catch(Throwable ex) {
                if(DriverMonitor.eventCallback != null && this.session != null){
                    RecorderService.getScale();
                    DriverMonitor.notifyEventCallback(-501, 0, 0);
                }
                ex.getMessage();
                ex.printStackTrace();
                if(this.camera != null){
                    try { this.camera.setPreviewCallbackWithBuffer(null); } catch (Exception e) { e.printStackTrace(); }
                    try { this.camera.stopPreview(); } catch (Exception e) { e.printStackTrace(); }
                    try { this.camera.release(); } catch (Exception e) { e.printStackTrace(); }
                    this.camera = null;
                }
                session.previewStarted = false;
                session.active = false;
            }
        }
        return false;
    }

    /**
     * Runs startPreview. When it succeeds and no wake lock is already held, creates and acquires a
     * partial wake lock on the owner. The finally block returns the cameraLock permit in every
     * case.
     */
    static final class StartPreviewTask implements Runnable {

        private FrontCameraPreviewThread owner;
        private SurfaceHolder holder;
        private RecorderService session;

        StartPreviewTask(FrontCameraPreviewThread owner, SurfaceHolder holder, RecorderService session) {
            this.owner = owner;
            this.holder = holder;
            this.session = session;
        }

        public final void run() {
            try {
                if(this.owner.startPreview(this.holder)) {
                    PowerManager powerManager = null;
                    Context context = this.session.context;
                    boolean held = false;
                    // The condition reduces to: a wake lock exists and is held.
                    if(this.owner.wakeLock != null && (this.owner.wakeLock == null || this.owner.wakeLock.isHeld())) {
                        held = true;
                    }

                    if(!held) {
                        try {
                            Context appContext = context.getApplicationContext();
                            powerManager = (PowerManager)appContext.getSystemService(Context.POWER_SERVICE);
                            // A partial wake lock keeps the CPU running while the screen may turn
                            // off.
                            this.owner.wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "RecorderService");
                            if(this.owner.wakeLock != null && !this.owner.wakeLock.isHeld()) {
                                this.owner.wakeLock.acquire();
                            }

                            held = this.owner.wakeLock.isHeld();
                        } catch (Exception e) {
                            e.printStackTrace();
                            // A failed acquire leaves wakeLock null, so ReleaseWakeLockTask has
                            // nothing to release.
                            this.owner.wakeLock = null;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (this.owner.cameraLock != null) {
                    this.owner.cameraLock.release();
                }
            }

        }
    }

    /**
     * Releases the owner's wake lock if it is held, clears the field whenever it was set, and
     * returns a cameraLock permit in its finally block.
     */
    static final class ReleaseWakeLockTask implements Runnable {

        private FrontCameraPreviewThread owner;

        ReleaseWakeLockTask(FrontCameraPreviewThread owner) {
            this.owner = owner;
        }

        public final void run() {
            try {
                if(this.owner.wakeLock != null) {
                    if(this.owner.wakeLock.isHeld()) {
                        try {
                            this.owner.wakeLock.release();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // Cleared even when release threw, so StartPreviewTask creates a new lock next
                    // time.
                    this.owner.wakeLock = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (this.owner.cameraLock != null) {
                    this.owner.cameraLock.release();
                }
            }

        }
    }
}
