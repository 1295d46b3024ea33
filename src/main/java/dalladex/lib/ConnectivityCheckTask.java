/*
 * Checks off the main thread whether Wi-Fi is joined to the camera SSID stored in RideMonitor and
 * whether HTTP requests get through, then sends a {mode, status} pair to the client callback. run
 * checks the SSID, probes one host, checks the SSID again, probes a second host, and takes the
 * mode from the event's first argument.
 */
package dalladex.lib;

import android.content.Context;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.RemoteException;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;

import javax.net.ssl.HttpsURLConnection;

final class ConnectivityCheckTask implements Runnable {
    private ClientEventTask owner = null;
    private SensorDataQueue connectionState = null;
    private WifiConnectionManager resultListener = null;

    ConnectivityCheckTask(ClientEventTask owner) {
        this.owner = owner;
        connectionState = null;
        resultListener = null;
    }

    /**
     * Returns 1 when the current SSID contains the expected name, bare or in the quoted form that
     * WifiInfo.getSSID uses. Returns -1 otherwise, including when Wi-Fi is off or neither
     * connected nor obtaining an address.
     */
    private int correctSsid() {
        String new_camera_ssid = "\"%s\"";
        Object args[] = {RideMonitor.wifiSsid};
        new_camera_ssid = String.format(new_camera_ssid, args);
        WifiManager wifiMgr = (WifiManager) owner.owner.context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        boolean isWifiEnabled = wifiMgr.isWifiEnabled();
        String currSSID = "";
        if(isWifiEnabled) {
            WifiInfo info = wifiMgr.getConnectionInfo();
            if (info != null) {
                NetworkInfo.DetailedState state = WifiInfo.getDetailedStateOf(info.getSupplicantState());
                if (state == NetworkInfo.DetailedState.CONNECTED || state == NetworkInfo.DetailedState.OBTAINING_IPADDR)
                {
                    currSSID = info.getSSID();
                }
            }
        }

        boolean ssidCorrect = false;
        if(currSSID.contains(new_camera_ssid) || currSSID.contains(RideMonitor.wifiSsid) == true)
            ssidCorrect = true;

        if(ssidCorrect == false)
            return -1;
        else
            return 1;
    }

    /**
     * Returns 1 for any HTTP response, even -1 from a non-HTTP reply, within 500 ms connect and
     * read timeouts, and -3 on any exception.
     */
    private static int hasInternetAccess(String url) {
        int sts = -3;
        HttpURLConnection urlc = null;
        try {
            URL obj = new URL(url);
            // On API 19 and below a TlsSocketFactory is installed as the process-wide default for
            // HTTPS connections.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                try {
                    HttpsURLConnection.setDefaultSSLSocketFactory(new TlsSocketFactory());
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            urlc = (HttpURLConnection) obj.openConnection();
            urlc.setRequestMethod("HEAD");
            urlc.setConnectTimeout(500);
            urlc.setReadTimeout(500);
            int responseCode = urlc.getResponseCode();
            if(responseCode == -1 || responseCode >= 0)
                sts = 1;
        } catch (UnknownHostException ex) {
        } catch (Exception ex) {
        } finally {
            if(urlc != null)
                urlc.disconnect();
        }
        return sts;
    }

    public final void run() {
        int mode = 0;
        // Trace: callback set, SSID right, first probe answers and SSID still right gives the
        // second probe's 1 or -3. If the SSID changes between probes, status stays -4. A failed
        // first probe gives -3, no callback with the right SSID gives -3, and a wrong SSID gives
        // -4.
        int status = -4;

        int ssidCheckStatus = correctSsid();
        Object clientCallback = owner.owner.clientCallback;
        if(clientCallback != null && ssidCheckStatus == 1)
        {
            int internetStatus = hasInternetAccess("http://google.com");
            if(internetStatus != -3)
            {
                ssidCheckStatus = correctSsid();
                if(ssidCheckStatus == 1)
                {
                    status = hasInternetAccess("http://www.amazon.com");
                }
            }
            else
            {
                status = internetStatus;
            }
        }
        else if(ssidCheckStatus != -1)
        {
            status = -3;
        }

        if(owner.args != null && owner.args.length > 0) {
            try {
                // Mode defaults to 0 when the argument is missing or non-numeric.
                mode = Integer.parseInt(owner.args[0]);
            } catch (Exception ex)
            {
                mode = 0;
            }
        }

        try {
            int wifi_mode_and_status[] = {mode, status};
            WifiConnectionManager listener = (WifiConnectionManager)owner.owner.clientCallback;
            if(listener != null && listener.callback != null) {
                listener.callback.sendConnectionStatus(wifi_mode_and_status);
            }
        } catch (RemoteException ex) {
            ex.printStackTrace();
        }
    }
}
