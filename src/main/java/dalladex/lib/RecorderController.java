package dalladex.lib;

import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.WindowManager;

/**
 * Settings of the recording session that RecorderService reads. Whoever builds a RecorderService
 * sets them first (RideMonitor copies its preview windows here: its front* are the main camera's,
 * its rear* the second camera's). The Wi-Fi and viewfinder views come from DriverMonitor.
 */
final class RecorderController {
    private static RecorderController instance;

    static boolean wifiCameraMode = false;
    static boolean frontCameraEnabled = false;
    static boolean hidePreview = false;
    static boolean hideFrontPreview = false;
    static boolean eventVideoEnabled = true;
    static boolean calibrationVideoEnabled = false;
    static boolean speedSignEnabled = false;
    static boolean allSignEnabled = false;
    static boolean lowFrameRate = false;
    static boolean lowPowerMode = false;
    static boolean notifyStopPending = false;
    static String cameraSsid = null;
    static String cameraPassword = null;
    static String diagnosticSsid = null;
    static String diagnosticPassword = null;
    /**
     * The camera's address. Null keeps the address each caller names (192.168.49.202 for the
     * stream and keep-alive, 192.168.1.202 for the login); a run sets it with
     * -Ddalladex.camera.address, a test directly.
     */
    static String cameraAddress = System.getProperty("dalladex.camera.address");
    static int cameraPort = Integer.getInteger("dalladex.camera.port", 5677);
    static WindowManager windowManager = null;
    static SurfaceView previewView = null;
    static WindowManager.LayoutParams previewLayoutParams = null;
    static WindowManager frontWindowManager = null;
    static SurfaceView frontPreviewView = null;
    static WindowManager.LayoutParams frontLayoutParams = null;
    static int initStatus = 0;
    static int shutdownStatus = 0;

    final Handler handler = new Handler(Looper.getMainLooper());

    static synchronized RecorderController getInstance() {
        if (instance == null) {
            instance = new RecorderController();
        }
        return instance;
    }

    static String cameraHost(String named) {
        return cameraAddress != null ? cameraAddress : named;
    }

    static SurfaceView getWifiView() {
        return DriverMonitor.getCalibrationView();
    }

    static SurfaceView getWifiDiagnosticView() {
        return DriverMonitor.getDiagnosticView();
    }

    static SurfaceView getExternalPreviewView() {
        return DriverMonitor.getVideoCalibrationView();
    }

    /**
     * Lays the attached preview windows out again.
     */
    static final class RefreshTask implements Runnable {
        private final RecorderController controller;

        RefreshTask(RecorderController controller) {
            this.controller = controller;
        }

        @Override
        public void run() {
            try {
                if (windowManager != null && previewView != null && previewView.getParent() != null) {
                    windowManager.updateViewLayout(previewView, previewLayoutParams);
                }
                if (frontWindowManager != null && frontPreviewView != null && frontPreviewView.getParent() != null) {
                    frontWindowManager.updateViewLayout(frontPreviewView, frontLayoutParams);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
