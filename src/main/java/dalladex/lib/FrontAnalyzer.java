package dalladex.lib;

/**
 * Takes a decoded frame for the forward (sign) analysis; the frame goes back to the
 * RecorderService with consumer bit 8.
 */
interface FrontAnalyzer {
    int processFrame(byte[] frame, int frameTime, String frameFile, float latitude, float longitude, float speed,
            float heading, boolean gpsFix, float accuracy, float bearing, float altitude, long timestamp);
}
