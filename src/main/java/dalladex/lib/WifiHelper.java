/*
 * Steers the device's Wi-Fi toward one target network and away from it again. scanAndConnect is
 * the main path: it checks the current connection, scans, reports matching networks through
 * DriverMonitor callbacks, may replace WifiSettings.savedSsid, rewrites its saved configuration
 * with addNetwork, and connects through reconnectToNetwork and waitForConnection. Those waits set
 * ScanState flags and stop early only once the flags are cleared outside these loops; otherwise
 * they run to their timeouts. bindToWifi and unbindFromWifi route process traffic over Wi-Fi, and
 * the remaining methods remove or disable saved entries matching RideMonitor.wifiSsid or the fixed
 * SSID literals.
 */
package dalladex.lib;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

final class WifiHelper {
    private final boolean bound = false;
    /**
     * Holds the one outstanding request: a new bindToWifi call unregisters the previous one first,
     * and onAvailable clears the field only while it still points at itself, so a newer request is
     * never lost. Volatile because the callback may run on another thread.
     */
    private static volatile ConnectivityManager.NetworkCallback pendingCallback;

    /**
     * Requests a Wi-Fi network and binds the whole process to it once one is offered, so sockets
     * opened afterwards use Wi-Fi. Does nothing below API 21; on API 23 and later it also returns
     * early when the process is already bound to a network with Wi-Fi transport. Failures are only
     * printed.
     */
    final void bindToWifi(Context context) {
        if (Build.VERSION.SDK_INT < 21) {
            return;
        }

        final ConnectivityManager connectivityManager = (ConnectivityManager) context.getApplicationContext().getSystemService("connectivity");
        boolean needBinding = true;

        if (Build.VERSION.SDK_INT >= 23 && connectivityManager != null) {
            Network currentNetwork = connectivityManager.getBoundNetworkForProcess();
            if (currentNetwork != null) {
                NetworkCapabilities caps = connectivityManager.getNetworkCapabilities(currentNetwork);
                needBinding = caps == null || !caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
            }
        }

        if (!needBinding) {
            return;
        }

        NetworkRequest.Builder builder = new NetworkRequest.Builder();
        builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);

        try {
            if (pendingCallback != null && connectivityManager != null) {
                try {
                    connectivityManager.unregisterNetworkCallback(pendingCallback);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                pendingCallback = null;
            }
            ConnectivityManager.NetworkCallback callback = new ConnectivityManager.NetworkCallback() {
                // One-shot handler: binds the process to the first Wi-Fi network offered, with
                // bindProcessToNetwork on API 23 and later or setProcessDefaultNetwork on API 21
                // and 22, then unregisters itself so later changes are ignored.
                @Override
                public final void onAvailable(Network network) {
                    try {
                        if (Build.VERSION.SDK_INT >= 23) {
                            connectivityManager.bindProcessToNetwork(network);
                        } else if (Build.VERSION.SDK_INT >= 21) {
                            ConnectivityManager.setProcessDefaultNetwork(network);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        if (Build.VERSION.SDK_INT >= 21) {
                            if (pendingCallback == this) {
                                pendingCallback = null;
                            }
                            connectivityManager.unregisterNetworkCallback(this);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public final void onLosing(Network network, int i) {
                }

                @Override
                public final void onLost(Network network) {
                }

                @Override
                public final void onUnavailable() {
                }

                @Override
                public final void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
                }

                @Override
                public final void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
                }
            };
            pendingCallback = callback;
            connectivityManager.requestNetwork(builder.build(), callback);
            // Binding waits for onAvailable, so the process may not be bound yet when this 100 ms
            // pause ends.
            Thread.sleep(100);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Binding to null restores default routing; below API 21 it only sleeps, and any exception,
     * including a missing ConnectivityManager, is printed and swallowed.
     */
    static void unbindFromWifi(Context context) {
        try {
            if (Build.VERSION.SDK_INT >= 23) {
                ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext().getSystemService("connectivity");
                cm.bindProcessToNetwork(null);
            } else if (Build.VERSION.SDK_INT >= 21) {
                ConnectivityManager.setProcessDefaultNetwork(null);
            }
            Thread.sleep(100);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The connected SSID stays empty unless the supplicant state maps to CONNECTED or
     * OBTAINING_IPADDR, so a network still associating does not trigger forgetCameraNetworks.
     */
    static void removeIfConnectedToCamera(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null || !wifiManager.isWifiEnabled()) {
            return;
        }

        String connectedSsid = "";
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (wifiInfo != null) {
            NetworkInfo.DetailedState state = WifiInfo.getDetailedStateOf(wifiInfo.getSupplicantState());
            if (state == NetworkInfo.DetailedState.CONNECTED || state == NetworkInfo.DetailedState.OBTAINING_IPADDR) {
                connectedSsid = wifiInfo.getSSID();
            }
        }

        String quotedCam = String.format("\"%s\"", RideMonitor.wifiSsid);
        String quotedRideCam = String.format("\"%s\"", "RIDECAM");
        // The same test is repeated in forgetCameraNetworks and disableCameraNetworks: substrings
        // of the quoted or bare RideMonitor.wifiSsid and RIDECAM, plus one fixed name compared
        // case-insensitively. Keep the three copies in step.
        boolean isCamera = connectedSsid.contains(quotedCam)
                || connectedSsid.equalsIgnoreCase("RT2860AP")
                || connectedSsid.contains(RideMonitor.wifiSsid)
                || connectedSsid.contains(quotedRideCam)
                || connectedSsid.contains("RIDECAM");

        if (isCamera) {
            forgetCameraNetworks(context);
        }
    }

    /**
     * Writes the connected SSID, or an empty string when not connected, into currentSsid[0] and
     * returns whether it equals expectedSsid, the quoted form, or the bare WifiSettings.savedSsid.
     * If Wi-Fi is off it is switched on and this call reports not connected.
     */
    private static boolean checkCurrentSsid(String[] currentSsid, String expectedSsid, ScanState state, Context context) throws InterruptedException {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        boolean connected = false;
        state.resetFlags(new boolean[1]);
        currentSsid[0] = "";

        if (wifiManager.isWifiEnabled()) {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo != null) {
                NetworkInfo.DetailedState ds = WifiInfo.getDetailedStateOf(wifiInfo.getSupplicantState());
                if (ds == NetworkInfo.DetailedState.CONNECTED || ds == NetworkInfo.DetailedState.OBTAINING_IPADDR) {
                    currentSsid[0] = wifiInfo.getSSID();
                }
            }
        } else {
            wifiManager.setWifiEnabled(true);
        }

        connected = currentSsid[0].equals(expectedSsid) || currentSsid[0].equals(WifiSettings.savedSsid);
        return connected;
    }

    /**
     * Returns the id of a saved entry matching ssid or the bare saved SSID; with no break, the
     * last match wins, and -1 comes back when none matches or the lookup throws.
     */
    private static int findNetworkId(String ssid, Context context) {
        int networkId = -1;
        try {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
            if (configuredNetworks != null) {
                for (WifiConfiguration config : configuredNetworks) {
                    if (config.SSID.equals(ssid) || config.SSID.equals(WifiSettings.savedSsid)) {
                        networkId = config.networkId;
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return networkId;
    }

    /**
     * Runs one scan-and-connect pass. attemptCount and connecting are one-element out-parameters:
     * attemptCount[0] grows by one per call, and connecting[0] ends true when this pass chose a
     * network. With forceConnect false and WifiSettings.retryScan set, the pass continues even
     * when already connected so another match can be picked. It can block for over 40 s, so it
     * must not run on the main thread.
     */
    static void scanAndConnect(Context context, int[] attemptCount, boolean[] connecting, ScanState state, boolean forceConnect) throws InterruptedException {
        attemptCount[0]++;

        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) {
            return;
        }

        String savedQuoted = String.format("\"%s\"", WifiSettings.savedSsid);
        String[] currentSsid = new String[1];
        // When already connected and no retry is pending, the method returns after reporting the
        // first scan.
        boolean shouldForceScan = !checkCurrentSsid(currentSsid, savedQuoted, state, context);
        if (!forceConnect && WifiSettings.retryScan && !shouldForceScan) {
            shouldForceScan = true;
        }

        boolean scanResult = wifiManager.startScan();

        // Each scan wait polls at most seven times, 300 ms apart (timeout 0 to 6), about 2.1 s,
        // before reading whatever results exist.
        int timeout = 0;
        if (scanResult) {
            state.scanDone = true;
            // wait until the scan-finished notification clears the flag
            while (state.scanDone && timeout++ <= 6) {
                Thread.sleep(300);
            }
        }

        List<ScanResult> scanResults = wifiManager.getScanResults();
        // Reports group networks by the part of RideMonitor.wifiSsid before the first underscore:
        // for CAM_12 the prefix is CAM, so CAM_34 also counts. Without an underscore the whole
        // name is used.
        int underscoreIdx = RideMonitor.wifiSsid.indexOf("_");
        String camPrefix = RideMonitor.wifiSsid;
        if (underscoreIdx >= 0) {
            camPrefix = RideMonitor.wifiSsid.substring(0, underscoreIdx);
        }

        if (scanResults != null) {
            int camCount = 0;
            ArrayList<String> camNetworks = new ArrayList<>();
            for (int i = 0; i < scanResults.size(); i++) {
                String scannedSsid = scanResults.get(i).SSID;
                if (scannedSsid.contains(String.format("\"%s\"", camPrefix)) || scannedSsid.contains(camPrefix)) {
                    camCount++;
                    camNetworks.add(scannedSsid);
                }
            }
            // -1001 signals that no matching network was seen and -1002 carries the matching
            // SSIDs; neither is sent when getScanResults returns null.
            if (camCount == 0) {
                if (DriverMonitor.eventCallback != null) {
                    DriverMonitor.notifyEventCallback(-1001, 0, 0);
                }
            } else if (DriverMonitor.stringEventCallback != null) {
                DriverMonitor.notifyStringCallback(-1002, 0, camNetworks.toArray(new String[camNetworks.size()]));
            }
        }

        if (!shouldForceScan) {
            return;
        }

        if (!scanResult) {
            scanResult = wifiManager.startScan();
        }
        if (scanResult) {
            state.scanDone = true;
            timeout = 0;
            while (state.scanDone && timeout++ <= 6) {
                Thread.sleep(300);
            }
        }

        scanResults = wifiManager.getScanResults();
        // The connection step considers only SSIDs containing the full RideMonitor.wifiSsid,
        // counting them and noting whether the saved network is among them.
        connecting[0] = false;
        boolean connected = false;
        boolean networkAdded = false;
        int networkId = 0;

        if (scanResults != null) {
            String lastFoundSsid = null;
            int count = 0;
            for (int i = 0; i < scanResults.size(); i++) {
                String s = scanResults.get(i).SSID;
                if (!s.contains(String.format("\"%s\"", RideMonitor.wifiSsid))
                        && !s.contains(RideMonitor.wifiSsid)) {
                    continue;
                }
                count++;
                // Scan results usually carry bare SSIDs, so both forms are compared. A saved match
                // sets connecting and, unless forceConnect stops the loop, records the bare name
                // in WifiSettings.lastSsid; any other match becomes lastFoundSsid, so the last one
                // in list order is kept.
                if (s.equals(savedQuoted) || s.equals(WifiSettings.savedSsid)) {
                    connecting[0] = true;
                    if (forceConnect) {
                        break;
                    }
                    WifiSettings.lastSsid = s.replace("\"", "");
                } else {
                    lastFoundSsid = s;
                }
            }

            // During a retry with more than one match the saved network is dropped so the switch
            // below can pick another; retryScan is then cleared, so a retry covers one pass.
            if (!forceConnect && connecting[0] && WifiSettings.retryScan && count > 1) {
                connecting[0] = false;
                WifiSettings.retryScan = false;
            }
            if (WifiSettings.retryScan) {
                WifiSettings.retryScan = false;
            }

            // If lastFoundSsid is null, for example when every match was the saved SSID, the old
            // saved SSID is kept and connecting is still set.
            if (!connecting[0] && count > 0) {
                if (WifiSettings.forceSsidChange || WifiSettings.securityMode == 0
                        || BuildFlags.flavor == 0 && WifiSettings.securityMode == 2) {
                    if (lastFoundSsid != null) {
                        WifiSettings.savedSsid = lastFoundSsid.replace("\"", "");
                        savedQuoted = String.format("\"%s\"", WifiSettings.savedSsid);
                    }
                    connecting[0] = true;
                }
            }

            if (connecting[0]) {
                List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
                if (configs == null) {
                    configs = new ArrayList<>();
                }

                // disable all networks that don't match saved SSID
                for (WifiConfiguration config : configs) {
                    String ssid = config.SSID;
                    if (ssid != null && !ssid.equals(savedQuoted) && !ssid.equals(WifiSettings.savedSsid)) {
                        wifiManager.disableNetwork(config.networkId);
                    }
                }

                // try to remove existing configuration for saved SSID
                int maxPriority = -1;
                boolean removeFailed = false;
                // maxPriority covers only entries up to the first saved match, since the loop
                // stops there. The old entry is removed so it can be re-added with the current
                // password; if removal is refused, it is kept and its id reused.
                for (WifiConfiguration config : configs) {
                    if (config.priority > maxPriority) {
                        maxPriority = config.priority;
                    }
                    String ssid = config.SSID;
                    if (ssid != null && (ssid.equals(savedQuoted) || ssid.equals(WifiSettings.savedSsid))) {
                        int nid = config.networkId;
                        removeFailed = !wifiManager.removeNetwork(nid);
                        networkId = nid;
                        break;
                    }
                }

                if (!removeFailed) {
                    boolean[] added = new boolean[1];
                    networkId = addNetwork(savedQuoted, wifiManager, maxPriority, context, added);
                    networkAdded = added[0];
                } else {
                    networkAdded = false;
                }
            }
        }

        if (connecting[0]) {
            boolean found = false;
            List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
            if (configs == null) {
                configs = new ArrayList<>();
            }
            for (WifiConfiguration config : configs) {
                String ssid = config.SSID;
                if (ssid != null && (ssid.equals(savedQuoted) || ssid.equals(WifiSettings.savedSsid))) {
                    found = true;
                    break;
                }
            }

            if (found) {
                reconnectToNetwork(wifiManager, state, networkId);
                connected = waitForConnection(currentSsid, savedQuoted, state, context);

                // networkAdded is false only when the old entry could not be removed; then a fresh
                // entry at priority 99999 is added and the connection tried once more.
                if (!connected && !networkAdded) {
                    boolean[] adding = new boolean[1];
                    networkId = addNetwork(savedQuoted, wifiManager, -1, context, adding);
                    reconnectToNetwork(wifiManager, state, networkId);
                    connected = waitForConnection(currentSsid, savedQuoted, state, context);
                }
            }

            // After a failed attempt it waits 4 s and checks again; if still not connected after
            // an accepted scan on API 28 or later, it blocks another 25 s.
            if (found && !connected) {
                Thread.sleep(4000);
                if (!checkCurrentSsid(currentSsid, savedQuoted, state, context)
                        && scanResult && Build.VERSION.SDK_INT >= 28) {
                    Thread.sleep(25000);
                }
            }
            return;
        }

        // No target: waits 1 s, plus 25 s on API 28 or later after an accepted scan, which spaces
        // out repeated calls.
        Thread.sleep(1000);
        if (scanResult && Build.VERSION.SDK_INT >= 28) {
            Thread.sleep(25000);
        }
    }

    /**
     * Checks at once, then up to ten more times one second apart, so it gives up after about 10 s.
     */
    private static boolean waitForConnection(String[] currentSsid, String expectedSsid, ScanState state, Context context) throws InterruptedException {
        boolean connected = checkCurrentSsid(currentSsid, expectedSsid, state, context);
        int attempts = 0;
        while (!connected && ++attempts <= 10) {
            Thread.sleep(1000);
            connected = checkCurrentSsid(currentSsid, expectedSsid, state, context);
        }
        return connected;
    }

    /**
     * Adds an entry with RideMonitor.wifiPassword as pre-shared key, retrying while the platform
     * returns -1. Retries mutate the same config, so the third attempt also carries the hidden and
     * key-management settings of the second. If all fail, an existing entry's id is looked up,
     * which may still be -1; success is set either way.
     */
    private static int addNetwork(String ssid, WifiManager wifiManager, int priority, Context context, boolean[] success) {
        int networkId = -1;
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = ssid;
        config.preSharedKey = String.format("\"%s\"", RideMonitor.wifiPassword);
        // One above the highest priority seen, capped: 5 gives 6, 99998 gives 99999, and -1 or
        // anything from 99999 up gives 99999.
        config.priority = (priority != -1 && priority < 99999) ? priority + 1 : 99999;

        networkId = wifiManager.addNetwork(config);
        if (networkId == -1) {
            config.status = WifiConfiguration.Status.ENABLED;
            config.hiddenSSID = true;
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            networkId = wifiManager.addNetwork(config);

            if (networkId == -1) {
                config.allowedGroupCiphers.set(2);
                config.allowedGroupCiphers.set(3);
                config.allowedPairwiseCiphers.set(1);
                config.allowedPairwiseCiphers.set(2);
                config.allowedProtocols.set(1);
                config.allowedProtocols.set(0);
                config.allowedGroupCiphers.set(0);
                config.allowedGroupCiphers.set(1);
                networkId = wifiManager.addNetwork(config);
            }
        }

        if (networkId == -1) {
            networkId = findNetworkId(ssid, context);
        }
        success[0] = true;
        return networkId;
    }

    /**
     * Disconnect, enableNetwork with disableOthers true, then reconnect. Each step the platform
     * accepts sets a ScanState flag and waits up to five 300 ms polls, about 1.5 s, for it to
     * clear; a refused step is not waited on.
     */
    private static void reconnectToNetwork(WifiManager wifiManager, ScanState state, int networkId) throws InterruptedException {
        int timeout = 0;
        if (wifiManager.disconnect()) {
            state.disconnectDone = true;
            timeout = 0;
            while (state.disconnectDone && timeout++ <= 4) {
                Thread.sleep(300);
            }
        }

        if (wifiManager.enableNetwork(networkId, true)) {
            state.connectDone = true;
            timeout = 0;
            while (state.connectDone && timeout++ <= 4) {
                Thread.sleep(300);
            }
        }

        if (wifiManager.reconnect()) {
            state.connectDone = true;
            timeout = 0;
            while (state.connectDone && timeout++ <= 4) {
                Thread.sleep(300);
            }
        }
    }

    /**
     * Removes every saved entry matching the camera test, re-enables the rest without disabling
     * others, then reconnects. Does nothing when Wi-Fi is off or WifiManager is unavailable.
     */
    static void forgetCameraNetworks(Context context) {
        String camQuoted = String.format("\"%s\"", RideMonitor.wifiSsid);
        String ridecamQuoted = String.format("\"%s\"", "RIDECAM");

        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null || !wifiManager.isWifiEnabled()) {
            return;
        }

        wifiManager.setWifiEnabled(true);
        List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
        if (configs != null) {
            for (WifiConfiguration config : configs) {
                String ssid = config.SSID;
                boolean isCam = ssid != null && (ssid.contains(camQuoted)
                        || ssid.equalsIgnoreCase("RT2860AP")
                        || ssid.contains(RideMonitor.wifiSsid)
                        || ssid.contains(ridecamQuoted)
                        || ssid.contains("RIDECAM"));

                if (isCam) {
                    int nid = config.networkId;
                    wifiManager.disableNetwork(nid);
                    wifiManager.removeNetwork(nid);
                } else if (config.SSID != null) {
                    int nid = config.networkId;
                    wifiManager.enableNetwork(nid, false);
                }
            }
        }
        wifiManager.reconnect();
    }

    /**
     * Same match as forgetCameraNetworks, but matching entries are only disabled and stay saved;
     * works with Wi-Fi off and does not reconnect.
     */
    static void disableCameraNetworks(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) {
            return;
        }

        List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
        String cam1 = String.format("\"%s\"", RideMonitor.wifiSsid);
        String cam2 = String.format("\"%s\"", "RIDECAM");

        if (configs != null) {
            for (WifiConfiguration config : configs) {
                String ssid = config.SSID;
                boolean isCam = ssid != null && (ssid.contains(cam1)
                        || ssid.equalsIgnoreCase("RT2860AP")
                        || ssid.contains(RideMonitor.wifiSsid)
                        || ssid.contains(cam2)
                        || ssid.contains("RIDECAM"));

                if (isCam) {
                    wifiManager.disableNetwork(config.networkId);
                } else if (config.SSID != null) {
                    wifiManager.enableNetwork(config.networkId, false);
                }
            }
        }
    }

    /**
     * Disables every saved entry, camera or not, without removing any or reconnecting.
     */
    static void disableAllNetworks(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) {
            return;
        }

        List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
        if (configs != null) {
            for (WifiConfiguration config : configs) {
                wifiManager.disableNetwork(config.networkId);
            }
        }
    }
}
