/*
 * Registers as a wakeful broadcast receiver, but onReceive takes no action on any broadcast.
 */
package dalladex.lib;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

final class WakeupReceiver extends WakefulBroadcastReceiver {
    private boolean enabled = false;

    @Override
    public final void onReceive(Context context, Intent intent) {
    }
}
