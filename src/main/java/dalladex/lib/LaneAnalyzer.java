package dalladex.lib;

/**
 * Takes a decoded frame for lane and vehicle detection; the frame goes back to the
 * RecorderService with consumer bit 16.
 */
interface LaneAnalyzer {
    int processFrame(byte[] frame, int frameTime, String frameFile, float latitude, float longitude, float speed,
            float heading, boolean gpsFix, float accuracy, float bearing, float altitude, long timestamp);
}
