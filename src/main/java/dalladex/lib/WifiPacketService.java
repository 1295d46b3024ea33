/*
 * Holds the camera connection settings as statics shared with RecorderService and the stream
 * extractor, and manages the service's lifecycle. start passes extras through startService, bind
 * and unbind keep at most one binding, and shutdown clears the flags and stops the running
 * instance if there is one. onCreate and onDestroy keep that instance reference current.
 */
package dalladex.lib;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

/**
 * The Wi-Fi packet service. Its binder is a WifiPacketServiceImpl; the statics hold the camera
 * connection that RecorderService sets up and the stream extractor reads.
 */
public final class WifiPacketService extends Service {
    static volatile boolean active = false;
    static volatile boolean stopped = true;
    static String ssid = null;
    static String password = null;
    static String lastSsid = null;
    static String cameraAddress = null;
    static int cameraPort = 5677;
    /**
     * The created instance, set in onCreate and cleared in onDestroy; null while no instance
     * exists.
     */
    private static WifiPacketService running = null;
    private static ServiceConnection connection = null;
    private final WifiPacketServiceImpl binder = new WifiPacketServiceImpl();

    static void start(Context context, int mode, int flags, Bundle extras) {
        Intent intent = new Intent(context, WifiPacketService.class);
        if (extras != null) {
            intent.putExtras(extras);
        }
        context.startService(intent);
    }

    static synchronized void bind(Context context) {
        // A non-null connection means a binding is already held, so repeated calls bind only once;
        // BIND_AUTO_CREATE creates the service if needed.
        if (connection == null) {
            connection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                }
            };
            context.bindService(new Intent(context, WifiPacketService.class), connection, Context.BIND_AUTO_CREATE);
        }
    }

    static synchronized void unbind(Context context) {
        if (connection != null) {
            ServiceConnection current = connection;
            // Cleared before unbinding, so a second unbind call does nothing.
            connection = null;
            context.unbindService(current);
        }
    }

    static void shutdown() {
        active = false;
        stopped = true;
        WifiPacketService service = running;
        if (service != null) {
            service.stopSelf();
        }
    }

    static void clearState() {
        ssid = null;
        password = null;
        lastSsid = null;
        cameraAddress = null;
        // Same default port as the field's initializer.
        cameraPort = 5677;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        running = null;
        super.onDestroy();
    }
}
