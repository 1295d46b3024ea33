package dalladex.lib;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * While set, DetectionThread treats every followed vehicle as fast enough for a tailgating event.
 */
final class TailgateOverride {
    static final AtomicBoolean enabled = new AtomicBoolean(false);
}
