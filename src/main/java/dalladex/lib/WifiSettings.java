package dalladex.lib;

/**
 * The state of WifiHelper's search for the camera network. The camera's own SSID and password are
 * RideMonitor.wifiSsid and RideMonitor.wifiPassword.
 */
final class WifiSettings
{
    /**
     * The camera network last joined (without quotes) and the last one seen in a scan.
     */
    static String savedSsid = "", lastSsid = "";
    /**
     * retryScan asks for one more scan; forceSsidChange lets WifiHelper switch to another camera.
     */
    static boolean retryScan = false, forceSsidChange = false;
    /**
     * 0 lets WifiHelper switch to any camera it finds, 2 only on flavor 0, 1 never.
     */
    static int securityMode = 1;
}
