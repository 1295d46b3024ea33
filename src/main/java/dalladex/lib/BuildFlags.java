package dalladex.lib;

import android.content.SharedPreferences;
import android.os.RemoteException;

/**
 * The thread that reads the Wi-Fi camera's stream, as the packet service, the connection manager
 * and the sensor thread drive it. The recorder's stream extractor is one.
 */
abstract class BuildFlags extends Thread
{
    /**
     * The build flavour; flavour 0 lets WifiHelper switch cameras in security mode 2.
     */
    static int flavor = 0;

    volatile boolean cameraToSta = false, cameraRestart = false, dirty = false, extractorConfPending = false;
    /**
     * Where the extractor keeps its settings (mirror mode, configuration flag).
     */
    SharedPreferences preferences;

    abstract void notifyStop();

    abstract void setMode(int mode);

    abstract void release();

    abstract void markUserConfigDone();

    abstract int getMirrorMode();

    /**
     * The decoder has its first frames.
     */
    abstract void onConnected() throws RemoteException;

    /**
     * Reports the connection mode and status ({mode, status}) to the camera side.
     */
    abstract void sendConnectionStatus(int[] modeAndStatus) throws RemoteException;
}
