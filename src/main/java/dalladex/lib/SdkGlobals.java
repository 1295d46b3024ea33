package dalladex.lib;

/**
 * Library-wide switches and the address of the server the trip configuration is fetched from.
 */
final class SdkGlobals
{
    /**
     * True stops UserConfig from using or fetching a server configuration.
     */
    static volatile boolean userConfigDisabled = false;
    /**
     * Set whenever the trip thresholds change, so readers pick up the new values.
     */
    static volatile boolean configDirty = false;
    /**
     * True while a RecorderService runs.
     */
    static volatile boolean recorderActive = false;
    /**
     * Base URL of the configuration server, without a trailing slash. A run points it at the
     * server it uses.
     */
    static volatile String serverUrl = null;

    static String getServerUrl()
    {
        return serverUrl;
    }
}
