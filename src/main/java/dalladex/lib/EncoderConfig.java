package dalladex.lib;

/**
 * Bit rates of the event clips: HIGH for the 640x360 quality, LOW for 320x180.
 */
final class EncoderConfig {
    static final int HIGH_BITRATE = 1000000;
    static final int LOW_BITRATE = 250000;
}
