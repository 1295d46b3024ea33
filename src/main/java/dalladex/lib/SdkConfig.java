package dalladex.lib;

/**
 * What the Wi-Fi stream decoder shares with the rest of the library: the detection modes, the
 * recorder's state and the last recording status.
 */
final class SdkConfig
{
    static volatile boolean bAdasMode = false, bAdasLiteMode = false;
    static volatile boolean bFrameReceived = false, bRecorderReady = false, bRecordingEnabled = true;
    /**
     * Set on devices whose decoder hands out frames in the recording format, so no separate
     * recording buffer is kept.
     */
    static volatile boolean isS720DEVICE = false;
    static volatile int recordStatus = 0;

    /**
     * The decoder's output format changed: the next frame starts a new recording buffer.
     */
    static void onFormatChanged()
    {
        bFrameReceived = false;
    }
}
