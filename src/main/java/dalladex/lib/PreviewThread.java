/*
 * Handler thread that owns the hardware camera and configures its preview. The constructor starts
 * the thread, builds a handler on its looper and a one-permit semaphore; PreviewStarter and
 * PreviewStopper share that semaphore and the wakeLock field. startPreview releases any camera
 * already open, opens the first back-facing one, records lens intrinsics into
 * metrics.calibrationValues, then chooses preview size, frame rate and focus, fills the callback
 * buffer queue and starts the preview. Outside passive mode it also wires the frame callback and
 * sets bits in RideMonitor.recordingState; any throwable ends in an event notification, camera
 * release and a false result.
 */
package dalladex.lib;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.PowerManager;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.Semaphore;

final class PreviewThread extends HandlerThread
{

    static
    {
        boolean debugFlag = RideMonitor.debugFlag;
    }

    /**
     * handler runs work on this thread's looper; semaphore has one permit, which the starter and
     * stopper runnables release when they finish.
     */
    Handler handler = null;
    Semaphore semaphore = null;
    CrashLogger uncaughtHandler = null;
    PowerManager.WakeLock wakeLock = null;

    /**
     * Set from the chosen parameters and, outside passive mode, copied to previewCallback.format.
     */
    private int previewFormat;
    private boolean paused = false;
    private boolean ready = true;
    /**
     * In passive mode the camera is opened and previewed, but no frame callback is attached and
     * recordingState and the frame callback's fields are left untouched.
     */
    private boolean passive = false;
    private int width = 1280;
    private int height = 720;
    /**
     * Upper bound on callback buffers; the constructor can lower it but never raise it.
     */
    private int bufferCount = 20;
    private int targetFps = 15;
    private int frameBufferSize = 0;
    private RecorderService metrics = null;
    FrameCallback previewCallback = null;
    private CameraContainer camera = null;
    private FrameSource listener = null;

    PreviewThread(int width, int height, RecorderService metrics, FrameCallback previewCallback, int bufferCount, int targetFps, boolean passive)
    {
        super("camPreviewCallBackFunc");

        // The thread is started before getLooper, which waits for the looper to exist; the handler
        // can't be built before this.
        this.start();
        if (this.handler == null)
        {
            this.handler = new Handler(this.getLooper());
        }
        if (this.semaphore == null)
        {
            this.semaphore = new Semaphore(1);
        }
        this.width = width;
        this.height = height;
        this.paused = false;
        this.ready = false;
        this.metrics = metrics;
        this.passive = passive;
        this.previewCallback = previewCallback;
        // Example: a bufferCount of 30 leaves 20, while 8 becomes 8.
        if (bufferCount < this.bufferCount)
        {
            this.bufferCount = bufferCount;
        }
        this.targetFps = targetFps;
        this.uncaughtHandler = CrashLogger.getInstance();
        // This replaces the default uncaught-exception handler for every thread in the process,
        // not just this one.
        Thread.setDefaultUncaughtExceptionHandler(this.uncaughtHandler);
    }

    final boolean startPreview(SurfaceHolder surfaceHolder)
    {
        try
        {
            float imageWidth;
            float imageHeight;

            // A second call tears down the previous camera first; each step has its own try so a
            // failed stopPreview still reaches release.
            if (this.camera != null)
            {
                try
                {
                    this.camera.setPreviewCallbackWithBuffer(null);
                } catch (Exception e)
                {
                    e.printStackTrace();
                }

                try
                {
                    this.camera.stopPreview();
                } catch (Exception e)
                {
                    e.printStackTrace();
                }

                try
                {
                    this.camera.release();
                } catch (Exception e)
                {
                    e.printStackTrace();
                }

                this.camera = null;
            }

            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            int defaultCameraId = -1;

            int numberOfCameras = Camera.getNumberOfCameras();

            // first back-facing camera, if any
            for (int cameraId = 0; cameraId < numberOfCameras; ++cameraId)
            {
                Camera.getCameraInfo(cameraId, cameraInfo);
                if (cameraInfo.facing == 0)
                {
                    defaultCameraId = cameraId;
                    break;
                }
            }

            // With no back-facing camera, id 0 is opened instead.
            if (defaultCameraId == -1)
            {
                this.camera = HardwareCameraContainer.open(0);
            } else
            {
                this.camera = HardwareCameraContainer.open(defaultCameraId);
            }

            // A null open sends event -500 and reports failure without touching the calibration
            // values.
            if (this.camera == null)
            {
                if (DriverMonitor.eventCallback != null && this.metrics != null)
                {
                    RecorderService.getScale();
                    DriverMonitor.notifyEventCallback(-500, 0, 0);
                }
                return false;
            } else if (!this.passive)
            {
                // Plain assignment clears any bits left from an earlier start; bits 2 and 4 are
                // OR-ed in later.
                RideMonitor.recordingState = 1;
            }

            this.camera.setPreviewDisplay(surfaceHolder);
            Camera.Parameters parameters = this.camera.getParameters();
            imageWidth = (float) this.width;
            imageHeight = (float) this.height;
            // slot 0 is the status of the camera intrinsics: -2 pending, -1 failed, 1 valid
            this.metrics.calibrationValues[0] = -2.0F;

            try
            {
                float focalLength = parameters.getFocalLength();
                float horizontalViewAngle = parameters.getHorizontalViewAngle();
                float verticalViewAngle = parameters.getVerticalViewAngle();
                float doubleFocalLength = 2.0F * focalLength;
                double horizontalAngle = (double) horizontalViewAngle;
                // Sensor size follows 2·f·tan(angle/2), with angle·3.142/360 being the half angle
                // in radians; for f = 4 and a 60° angle, tan(0.5237) ≈ 0.577, so the width ≈ 4.62
                // in the focal length's units.
                float sensorWidth = (float) Math.tan(horizontalAngle * 3.142D / 360.0D) * doubleFocalLength;
                double verticalAngle = (double) verticalViewAngle;
                float sensorHeight = (float) Math.tan(verticalAngle * 3.142D / 360.0D) * doubleFocalLength;
                // Image size starts at the configured width and height, is replaced by the current
                // picture size, then by any supported picture size with a larger area.
                if (parameters.getPictureSize() != null)
                {
                    imageWidth = (float) parameters.getPictureSize().width;
                    imageHeight = (float) parameters.getPictureSize().height;
                }

                int largestArea = (int) (imageWidth * imageHeight);
                List<Camera.Size> supportedPictureSizes;
                if ((supportedPictureSizes = parameters.getSupportedPictureSizes()) != null)
                {
                    for (int index = 0; index < supportedPictureSizes.size(); ++index)
                    {
                        Camera.Size pictureSize = supportedPictureSizes.get(index);
                        int candidate = pictureSize.width * pictureSize.height;
                        if (candidate > largestArea)
                        {
                            imageWidth = (float) supportedPictureSizes.get(index).width;
                            imageHeight = (float) supportedPictureSizes.get(index).height;
                            largestArea = candidate;
                        }
                    }
                }

                // Calibration is published only if every value is positive; otherwise slot 0
                // becomes -1 and slots 1 to 9 keep whatever they held.
                if (focalLength > 0.0F && horizontalViewAngle > 0.0F && verticalViewAngle > 0.0F && sensorWidth > 0.0F &&
                    sensorHeight > 0.0F && imageWidth > 0.0F && imageHeight > 0.0F)
                {
                    this.metrics.calibrationValues[1] = focalLength;
                    this.metrics.calibrationValues[2] = horizontalViewAngle;
                    this.metrics.calibrationValues[3] = verticalViewAngle;
                    this.metrics.calibrationValues[4] = sensorWidth;
                    this.metrics.calibrationValues[5] = sensorHeight;
                    this.metrics.calibrationValues[6] = imageWidth;
                    this.metrics.calibrationValues[7] = imageHeight;
                    // Slot 8 is sensor width per pixel times 1000, e.g. 4.62 / 4000 · 1000 ≈
                    // 1.155.
                    this.metrics.calibrationValues[8] = sensorWidth / imageWidth * 1000.0F;
                    this.metrics.calibrationValues[9] = 0.0F;
                    this.metrics.calibrationValues[0] = 1.0F;
                } else
                {
                    this.metrics.calibrationValues[0] = -1.0F;
                }
            } catch (Exception e)
            {
                e.printStackTrace();

                this.metrics.calibrationValues[0] = -1.0F;
            }

            // matchesTarget is true if the largest picture size equals the configured size, or if
            // the loop below finds an exact preview size.
            boolean matchesTarget = imageHeight == this.height && imageWidth == this.width;

            List<Camera.Size> supportedPreviewSizes = parameters.getSupportedPreviewSizes();
            int previewSizeIndex = -1;

            for (int index = 0; index < supportedPreviewSizes.size(); ++index)
            {
                Camera.Size candidateSize = supportedPreviewSizes.get(index);
                if (candidateSize.width == this.width && candidateSize.height == this.height)
                {
                    previewSizeIndex = index;
                    matchesTarget = true;
                    break;
                }
            }

            // Bit 2 of recordingState records that the configured size was matched.
            if (matchesTarget && !this.passive)
            {
                RideMonitor.recordingState |= 2;
            }

            // With no exact preview match, the preview keeps the camera's current preview size.
            if (previewSizeIndex != -1)
            {
                Camera.Size previewSize = supportedPreviewSizes.get(previewSizeIndex);
                imageWidth = previewSize.width;
                imageHeight = previewSize.height;
            } else
            {
                Camera.Size previewSize = parameters.getPreviewSize();
                imageWidth = previewSize.width;
                imageHeight = previewSize.height;
            }

            int previewWidth = (int) imageWidth;
            int previewHeight = (int) imageHeight;
            parameters.setPreviewSize(previewWidth, previewHeight);
            this.previewFormat = parameters.getPreviewFormat();
            if (!this.passive)
            {
                this.previewCallback.format = this.previewFormat;
            }

            // Android reports fps ranges scaled by 1000; a target of 15 becomes 15000 and is
            // supported by a range such as [7500, 30000].
            List<int[]> supportedFpsRanges = parameters.getSupportedPreviewFpsRange();
            boolean fpsSupported = false;
            boolean parametersApplied = false;
            int targetFpsScaled = this.targetFps * 1000;

            for (int index = 0; index < supportedFpsRanges.size(); ++index)
            {
                int[] range = supportedFpsRanges.get(index);
                if (targetFpsScaled >= range[0] && targetFpsScaled <= range[1])
                {
                    fpsSupported = true;
                    break;
                }
            }

            // An unsupported target falls back to 15 fps, and the frame callback's limit is
            // updated to match.
            if (!fpsSupported)
            {
                this.targetFps = 15;
                if (!this.passive)
                {
                    this.previewCallback.fpsLimit = this.targetFps;
                }
            }

            // setPreviewFrameRate is tried first; if setParameters rejects it, a fixed range of
            // target·1000 at both ends is tried on the same parameters.
            try
            {
                parameters.setPreviewFrameRate(this.targetFps);
                this.camera.setParameters(parameters);
                parametersApplied = true;
            } catch (Exception e)
            {
                e.printStackTrace();
            }

            if (!parametersApplied)
            {
                try
                {
                    parameters.setPreviewFpsRange(this.targetFps * 1000, this.targetFps * 1000);
                    this.camera.setParameters(parameters);
                    parametersApplied = true;
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

            // The IOException is caught by the outer handler below, which notifies, releases the
            // camera and returns false.
            if (!parametersApplied)
            {
                throw new IOException();
            } else
            {
                // Parameters are re-read so the focus step starts from what the camera accepted.
                Camera.Parameters focusParameters = this.camera.getParameters();

                List<String> supportedFocusModes;
                try
                {
                    supportedFocusModes = focusParameters.getSupportedFocusModes();
                    // Infinity focus is preferred over fixed; with neither, the focus mode is left
                    // as is and only stabilization is requested.
                    if (supportedFocusModes.contains("infinity"))
                    {
                        focusParameters.setFocusMode("infinity");
                        this.camera.setParameters(focusParameters);
                    } else if (supportedFocusModes.contains("fixed"))
                    {
                        focusParameters.setFocusMode("fixed");
                        this.camera.setParameters(focusParameters);
                    }

                    focusParameters.setVideoStabilization(true);
                    this.camera.setParameters(focusParameters);
                } catch (Exception e)
                {
                    // focus and stabilization are optional
                }

                // In passive mode no frame callback is attached, though buffers are still queued
                // below.
                if (!this.passive)
                {
                    this.camera.setPreviewCallbackWithBuffer(this.previewCallback);
                }

                // Each buffer is sized for NV21 at 12 bits per pixel: 1280 × 720 × 12 / 8 =
                // 1,382,400 bytes.
                this.frameBufferSize = previewWidth * previewHeight * ImageFormat.getBitsPerPixel(
                        ImageFormat.NV21) / 8;

                for (int index = 0; index < this.bufferCount; ++index)
                {
                    this.camera.addCallbackBuffer(new byte[this.frameBufferSize]);
                }

                // Unless handoff is disabled, metrics gets a reference to the open camera;
                // previewCallback gets one outside passive mode.
                if (!RideMonitor.cameraHandoffDisabled)
                {
                    this.metrics.camera = this.camera;
                }
                if (!this.passive)
                {
                    this.previewCallback.camera = this.camera;
                }

                // The preview starts only after the buffers and callback are in place, so the
                // first frames have buffers to fill.
                this.camera.startPreview();

                if (!this.passive && DriverMonitor.eventCallback != null && this.metrics != null)
                {
                    RecorderService.getScale();
                    DriverMonitor.notifyEventCallback(-178, 0, 0);
                }

                // Bit 4 marks a started preview; success returns true.
                if (!this.passive)
                {
                    RideMonitor.recordingState |= 4;
                }

                return true;
            }
        } catch (Throwable e)
        {
            // Any throwable, including the IOException above or an error from startPreview, lands
            // here; event -500 is sent if a callback is registered and metrics is set.
            if (DriverMonitor.eventCallback != null && this.metrics != null)
            {
                RecorderService.getScale();
                DriverMonitor.notifyEventCallback(-500, 0, 0);
            }

            e.getMessage();
            e.printStackTrace();
            // The camera is torn down step by step so one failed call doesn't keep the rest from
            // running, and the field is cleared so the next call opens a new one.
            if (this.camera != null)
            {
                try { this.camera.setPreviewCallbackWithBuffer(null); } catch (Exception ex) { ex.printStackTrace(); }
                try { this.camera.stopPreview(); } catch (Exception ex) { ex.printStackTrace(); }
                try { this.camera.release(); } catch (Exception ex) { ex.printStackTrace(); }
                this.camera = null;
            }

            return false;
        }
    }
  }
