package dalladex.lib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

/**
 * The Wi-Fi steps WifiHelper waits for. It sets a flag when it starts a step, and the system's
 * broadcast clears it: scan results clear scanDone, a disconnected network disconnectDone, a
 * connected one connectDone.
 */
final class ScanState extends BroadcastReceiver
{
    volatile boolean scanDone, disconnectDone, connectDone;

    /**
     * Clears every flag; pending[0] tells whether a step was still waiting.
     */
    final void resetFlags(boolean[] pending)
    {
        pending[0] = scanDone || disconnectDone || connectDone;
        scanDone = disconnectDone = connectDone = false;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)) {
            scanDone = false;
        } else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
            NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            if (info != null && info.isConnected()) {
                connectDone = false;
            } else {
                disconnectDone = false;
            }
        }
    }
}
