package dalladex.lib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

/**
 * The system's part for a DriverMonitor, which Robolectric doesn't play for bound services:
 * installed before the DriverMonitor is built, bind() creates the RideMonitorService from the
 * DriverMonitor's own start intent and hands its binder to the pending connection. Also points
 * the library's camera address setting at a camera stand-in, and plays statuses of the licensed
 * library.
 */
public final class RideMonitorHost {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceBinder binder = new ServiceBinder();
    private ServiceController<RideMonitorService> service;

    /** The binder the client gets: the one the service returned from onBind. */
    private final class ServiceBinder extends Binder {
        IBinder target;

        @Override
        public IInterface queryLocalInterface(String descriptor) {
            if (target == null) start();
            return target.queryLocalInterface(descriptor);
        }
    }

    public RideMonitorHost() throws Exception {
        LibraryState.reset();
        // As on a device, unbinding does not call the client's onServiceDisconnected
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RideMonitorService.class), binder);
    }

    /** The camera at 127.0.0.1:port instead of the addresses the code names. */
    public static void pointCameraAt(int port) {
        RecorderController.cameraAddress = "127.0.0.1";
        RecorderController.cameraPort = port;
    }

    /**
     * Creates the service from the latest start intent a DriverMonitor sent and binds it, unless
     * the connection already did when it was handed the binder.
     */
    public RideMonitorService bind() {
        if (binder.target == null) start();
        settle();
        return service.get();
    }

    private void start() {
        Intent intent = null;
        for (Intent started : shadowOf(app).getAllStartedServices()) {
            if (started.getComponent() != null && started.getComponent().getClassName().equals(RideMonitorService.class.getName())
                    && !started.getBooleanExtra("RideMonitorService.STOP", false)) {
                intent = started;
            }
        }
        if (service != null) service.destroy();
        service = Robolectric.buildService(RideMonitorService.class, intent);
        service.get().onCreate();
        binder.target = service.get().onBind(intent);
    }

    /**
     * A status of the licensed library (the recorder's begin trip, recording on, the camera
     * link's statuses), which the refused licence never lets run: dispatched to the client the
     * way DriverMonitor dispatches the library's statuses.
     */
    public static void play(int code, int value) {
        DriverMonitor.notifyEventCallback(code, value, 0);
        settle();
    }

    /** A diagnostic recording, filed as the licensed recorder's diagnostic stream files one. */
    public static void recordDiagnosticFile(Context context, String name) throws IOException {
        Files.write(new File(BitUtil.getStoragePath(context), name).toPath(), new byte[] {0, 0, 0, 1, 0x65});
        ClipRegistry.getInstance(context).register(name, "diagnostic_raw", -1, -1, TimeFormatter.formatCurrentTime(), 0f, 0f, 0f);
    }

    /** Runs the monitor's task thread and the main looper until both are idle. */
    public static void settle() {
        for (int i = 0; i < 3; i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper()) shadowOf(looper).idle();
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    public ServiceController<RideMonitorService> service() {
        return service;
    }

    public void release() throws Exception {
        DriverMonitor current = DriverMonitor.getCurrentInstance();
        if (current != null) current.destroyDriverMonitorInstance(app);
        if (service != null) service.destroy();
        RecorderController.cameraAddress = null;
        RecorderController.cameraPort = 5677;
        LibraryState.reset();
    }
}
