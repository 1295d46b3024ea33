/*
 * Owns one CommonWifiConnectionModel wired to the client callback passed in, and forwards
 * connection notices to a callback object assigned from outside. Both notify methods do nothing
 * while that callback is null.
 */
package dalladex.lib;

import android.os.RemoteException;

final class WifiConnectionManager
{
    private final String modelKey = "wifiConnectionModel";
    private final boolean test = false;
    BuildFlags callback = null;
    private CommonWifiConnectionModel model = null;

    WifiConnectionManager(CallbackToClientImpl callbackToClientImpl) {
        // model is still null at this point, so the model is always created.
        if (this.model == null) {
            this.model = new CommonWifiConnectionModel();
            this.model.callbackToClient = callbackToClientImpl;
        }
    }

    protected final CommonWifiConnectionModel getCommonWifiConnectionModel() {
        return this.model;
    }

    final void notifyConnected() throws RemoteException {
        if (this.callback != null) {
            this.callback.onConnected();
        }
    }

    final void markDirty() throws RemoteException {
        if (this.callback != null) {
            // Only sets the flag on the callback; nothing is invoked.
            this.callback.dirty = true;
        }
    }
}
