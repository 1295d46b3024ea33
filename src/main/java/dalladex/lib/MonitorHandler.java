/*
 * Handles two message codes for a DriverMonitor. Code 1 copies the bundle's RMOBJSTATUS flag into
 * monitor.outputEnabled, code 2 resets the static DriverMonitor scores to 5.0 and scoreLevel to 0,
 * and other codes go to Handler.
 */
package dalladex.lib;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

final class MonitorHandler extends Handler {
    DriverMonitor monitor = null;
    Context context = null;

    /**
     * Handler's no-argument constructor binds to the calling thread's Looper, so this must be
     * built on a thread that has one.
     */
    MonitorHandler(DriverMonitor m, Context ctx) {
        monitor = m;
        context = ctx;
    }

    @Override
    public final void handleMessage(Message msg) {

        switch (msg.what) {
            case 1:
                Bundle data = msg.getData();
                if (data != null) {
                    boolean status = data.getBoolean("RMOBJSTATUS");
                    if (monitor != null) {
                        monitor.outputEnabled = status;
                        // Event -97 is sent unless output is enabled and the monitor initialized;
                        // a missing key reads as false.
                        if (monitor.outputEnabled && monitor.initialized) {}
                        else DriverMonitor.notifyEventCallback(-97, 0, 0);
                    }
                }
                break;
            case 2:
                if (monitor != null) {
                    DriverMonitor.scoreFirst = DriverMonitor.scoreSecond = DriverMonitor.scoreThird = DriverMonitor.currentScore = DriverMonitor.scoreFifth = 5.0f;
                    monitor.scoreLevel = 0;
                }
                break;
            default:
                super.handleMessage(msg);
                break;
        }
    }
}
