/*
 * Decides whether trip data may be sent over the current network connection. isTripDataAllowed
 * reads a flag from the shared preferences file LM_rememberInfo. Depending on that flag, it asks
 * preferWifiNetwork, isNetworkTypeAllowed or both whether the active network type qualifies. A
 * qualifying network must also be available and connected. When RideMonitor.swapChroma is set,
 * preferWifiNetwork reads the Wi-Fi SSID through getWifiSsid and, as a side effect, sets the
 * ConnectivityManager's network preference.
 */
package dalladex.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

final class NetworkGate {
    private int lastState = 0;
    private SharedPreferences.Editor prefsEditor = null;
    private SharedPreferences prefs = null;
    private Context context;

    NetworkGate(Context context) {
        this.context = context;
        this.lastState = 0;
    }

    /**
     * Returns false when there is no active network or background data is off. The flag defaults
     * to 2 when absent. Flag 0 accepts only preferWifiNetwork and flag 1 only
     * isNetworkTypeAllowed. Flags 2 and 4 try preferWifiNetwork first and fall back to
     * isNetworkTypeAllowed. Flag 3 or any other value rejects. A qualifying type still yields
     * false unless the network is both available and connected.
     */
    final boolean isTripDataAllowed() {
        ConnectivityManager cm = (ConnectivityManager) this.context.getApplicationContext().getSystemService("connectivity");
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        this.context.getApplicationContext().getSystemService("phone");
        boolean connected = false;
        if (activeNetwork != null && cm.getBackgroundDataSetting()) {
            int networkType = activeNetwork.getType();
            int subType = activeNetwork.getSubtype();
            boolean isAvailable = activeNetwork.isAvailable() && activeNetwork.isConnected();
            SharedPreferences prefs = this.context.getApplicationContext().getSharedPreferences("LM_rememberInfo", 0);
            int flagVal = 2;
            if (prefs != null) {
                flagVal = prefs.getInt("pref_networkTypeTripDataFlag", 2);
            }
            boolean allowed;
            if (flagVal == 0) {
                allowed = preferWifiNetwork(networkType, cm);
                if (allowed) {
                    connected = isAvailable;
                }
                return connected;
            }
            if (flagVal != 1) {
                if (flagVal != 2) {
                    if (flagVal != 3) {
                        if (flagVal != 4) {
                            allowed = false;
                        } else {
                            allowed = preferWifiNetwork(networkType, cm);
                            if (!allowed) {
                                allowed = isNetworkTypeAllowed(networkType, subType, flagVal);
                            }
                        }
                    } else {
                        allowed = false;
                    }
                } else {
                    allowed = preferWifiNetwork(networkType, cm);
                    if (!allowed) {
                        allowed = isNetworkTypeAllowed(networkType, subType, flagVal);
                    }
                }
            } else {
                allowed = isNetworkTypeAllowed(networkType, subType, flagVal);
            }
            if (allowed) {
                connected = isAvailable;
            }
            return connected;
        }
        return false;
    }

    /**
     * Only network type 0 can pass. A nonzero subtype passes only when it lies in 1 to 15, so 16
     * or a negative value fails. Subtype 0 passes, except that with flag 4
     * DriverMonitor.externalNetworkConnected decides.
     */
    private static boolean isNetworkTypeAllowed(int networkType, int subType, int flag) {
        if (networkType != 0) {
            return false;
        }
        if (subType != 0) {
            return subType == 1 || subType == 2 || subType == 3 || subType == 4 || subType == 5 || subType == 6 || subType == 7 || subType == 8 || subType == 9 || subType == 10 || subType == 11 || subType == 12 || subType == 13 || subType == 14 || subType == 15;
        }
        if (flag == 4) {
            return DriverMonitor.externalNetworkConnected;
        }
        return true;
    }

    /**
     * Returns the SSID only while Wi-Fi is enabled and the supplicant state maps to CONNECTED or
     * OBTAINING_IPADDR, otherwise null.
     */
    private static String getWifiSsid(Context cxt) {
        WifiInfo wifiInfo;
        WifiManager wifiM = (WifiManager) cxt.getApplicationContext().getSystemService("wifi");
        if (!wifiM.isWifiEnabled() || (wifiInfo = wifiM.getConnectionInfo()) == null) {
            return null;
        }
        NetworkInfo.DetailedState state = WifiInfo.getDetailedStateOf(wifiInfo.getSupplicantState());
        if (state == NetworkInfo.DetailedState.CONNECTED || state == NetworkInfo.DetailedState.OBTAINING_IPADDR) {
            return wifiInfo.getSSID();
        }
        return null;
    }

    /**
     * Accepts only network type 1. Without RideMonitor.swapChroma every such network is accepted.
     * With it, a missing SSID rejects and an SSID containing RIDECAM rejects. Once an SSID is
     * known, network preference 1 is set on either outcome.
     */
    private boolean preferWifiNetwork(int networkType, ConnectivityManager cxt) {
        if (networkType != 1) {
            return false;
        }
        if (RideMonitor.swapChroma) {
            String ssid = getWifiSsid(this.context.getApplicationContext());
            if (ssid == null) {
                return false;
            }
            // The camera's own hotspot does not count as a usable Wi-Fi network
            if (!ssid.contains(String.format("\"%s\"", "RIDECAM")) && !ssid.contains("RIDECAM")) {
                cxt.setNetworkPreference(1);
                return true;
            }
            cxt.setNetworkPreference(1);
            return false;
        }
        return true;
    }
}
