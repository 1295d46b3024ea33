/*
 * Tracks whether the device is on the saved Wi-Fi network in a static state byte shared by every
 * instance: updateWifiState sets it to 7 on a match and 0 otherwise, and getStateCode turns it
 * into a small result code. Constructing an instance or calling resetState also returns it to 0.
 */
package dalladex.lib;

import android.content.Context;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

final class NetworkMonitor {
    private static byte state;
    private final String deviceId;
    private Context context;
    private final byte connectedCode;
    private final byte disconnectedCode;
    private final byte unknownCode;
    private BlockingQueue<Runnable> workQueue;
    private int coreThreads;
    private int maxThreads;
    private int keepAliveSeconds;
    private Executor executor;

    /**
     * Builds a pool of 3 core and 4 maximum threads with a 10 s keep-alive over a queue holding 4
     * tasks; once both are full, the pool's default policy rejects further submissions.
     */
    NetworkMonitor(Context context) {
        this.deviceId = "000000000000000";
        this.context = null;
        this.connectedCode = 7;
        this.disconnectedCode = -1;
        this.unknownCode = 1;
        this.coreThreads = 3;
        this.maxThreads = 4;
        this.keepAliveSeconds = 10;
        this.workQueue = new LinkedBlockingQueue<>(this.maxThreads);
        this.executor = new ThreadPoolExecutor(this.coreThreads, this.maxThreads, (long) this.keepAliveSeconds, TimeUnit.SECONDS, this.workQueue);
        this.context = context;
        state = 0;
    }

    static void resetState() {
        state = 0;
    }

    /**
     * Connected means the supplicant state maps to CONNECTED or OBTAINING_IPADDR, and the SSID
     * must equal WifiSettings.savedSsid either quoted, as WifiInfo usually reports it, or bare;
     * otherwise state stays 0.
     */
    final void updateWifiState() {
        state = 0;
        String currentSsid = null;
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService("wifi");
        if (wifiManager.isWifiEnabled()) {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo != null) {
                NetworkInfo.DetailedState ds = WifiInfo.getDetailedStateOf(wifiInfo.getSupplicantState());
                if (ds == NetworkInfo.DetailedState.CONNECTED || ds == NetworkInfo.DetailedState.OBTAINING_IPADDR) {
                    currentSsid = wifiInfo.getSSID();
                }
            }
        }
        if (currentSsid == null) {
            return;
        }
        String quotedSaved = String.format("\"%s\"", WifiSettings.savedSsid);
        boolean matches = false;
        if (currentSsid.equals(quotedSaved)) {
            matches = true;
        } else if (currentSsid.equals(WifiSettings.savedSsid)) {
            matches = true;
        }
        if (matches) {
            state = 7;
        }
    }

    /**
     * Maps 7 to 1, -1 to 2, any other positive value to 3, and 0 or other negatives to 4.
     */
    static int getStateCode() {
        int result;
        if (state == 7) {
            result = 1;
        } else if (state == -1) {
            result = 2;
        } else {
            result = 4;
            if (state > 0) {
                result = 3;
            }
        }
        return result;
    }
}
