package dalladex.lib;

import android.content.Context;

/**
 * The licence state of the running session: licensed only when the service's native licence
 * check accepted it (RideMonitor.ready).
 */
final class LicenseChecker {
    private static final LicenseChecker instance = new LicenseChecker();

    static LicenseChecker getInstance(Context context) {
        return instance;
    }

    boolean isLicensed() {
        RideMonitor monitor = RideMonitor.getInstance();
        return monitor != null && monitor.ready;
    }
}
