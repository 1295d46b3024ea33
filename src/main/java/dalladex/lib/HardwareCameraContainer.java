/*
 * Wraps one android.hardware.Camera behind CameraContainer, each method passing straight to the
 * same call on that camera. Instances come only from open, so each container owns the camera it
 * opened until release.
 */
package dalladex.lib;

import android.hardware.Camera;
import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * A CameraContainer over android.hardware.Camera.
 */
final class HardwareCameraContainer implements CameraContainer {
    private final Camera camera;

    private HardwareCameraContainer(Camera camera) {
        this.camera = camera;
    }

    /**
     * Camera.open throws a RuntimeException when the id is invalid or the camera is in use, and
     * then no container is built.
     */
    static CameraContainer open(int cameraId) {
        return new HardwareCameraContainer(Camera.open(cameraId));
    }

    @Override
    public void setPreviewDisplay(SurfaceHolder holder) throws IOException {
        camera.setPreviewDisplay(holder);
    }

    @Override
    public Camera.Parameters getParameters() {
        return camera.getParameters();
    }

    @Override
    public void setParameters(Camera.Parameters parameters) {
        camera.setParameters(parameters);
    }

    @Override
    public void setPreviewCallbackWithBuffer(Camera.PreviewCallback callback) {
        // With a buffer callback, frames arrive only in buffers queued through addCallbackBuffer;
        // with none queued, preview frames are dropped.
        camera.setPreviewCallbackWithBuffer(callback);
    }

    @Override
    public void addCallbackBuffer(byte[] buffer) {
        camera.addCallbackBuffer(buffer);
    }

    @Override
    public void startPreview() {
        camera.startPreview();
    }

    @Override
    public void stopPreview() {
        camera.stopPreview();
    }

    @Override
    public void release() {
        camera.release();
    }
}
