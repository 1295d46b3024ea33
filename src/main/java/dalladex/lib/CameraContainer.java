/*
 * Wraps the android.hardware.Camera operations behind an interface. FrameSource.loadCameraParams
 * reads the rear camera's picture size, focal length and view angle through getParameters.
 */
package dalladex.lib;

import android.hardware.Camera;
import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * The camera calls the preview threads and frame callbacks make.
 */
interface CameraContainer {
    void setPreviewDisplay(SurfaceHolder holder) throws IOException;

    Camera.Parameters getParameters();

    void setParameters(Camera.Parameters parameters);

    void setPreviewCallbackWithBuffer(Camera.PreviewCallback callback);

    void addCallbackBuffer(byte[] buffer);

    void startPreview();

    void stopPreview();

    void release();
}
