package dalladex.lib;

/**
 * Receives the lane values DetectionThread finds on each analysed frame.
 */
interface LaneListener {
    void onLaneInfo(int[] laneValues);
}
