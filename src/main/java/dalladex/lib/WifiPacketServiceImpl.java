/*
 * Serves the Wi-Fi packet AIDL interface by forwarding each control call to the current BuildFlags
 * extractor thread, if one is set, and by handing out the connection model built in the
 * constructor. Each setter copies extractor into a local once, so a concurrent stopStreamExtractor
 * nulling the field cannot turn its null check into a null dereference.
 */
package dalladex.lib;

import android.os.RemoteException;

final class WifiPacketServiceImpl extends IWifiPacketService.Stub {
    private final String tag = "wifiAIDLImpl";
    private final boolean debugFlag = false;
    /**
     * Package-visible; while null, every forwarding call below does nothing.
     */
    BuildFlags extractor = null;
    private CommonWifiConnectionModel connectionModel = null;

    WifiPacketServiceImpl() {
        if (connectionModel == null) {
            connectionModel = new CommonWifiConnectionModel();
        }
    }

    @Override
    public final void stopStreamExtractor() {
        try {
            if (extractor != null) {
                // Each round repeats the stop signal, interrupts the extractor and waits up to 100
                // ms. After 300 rounds, about 30 seconds of waiting at most, it gives up and
                // releases the extractor anyway.
                extractor.notifyStop();
                int count = 0;
                while (extractor.isAlive()) {
                    extractor.notifyStop();
                    count = count + 1;
                    try {
                        extractor.interrupt();
                        extractor.join(100);
                    } catch (InterruptedException e) {
                    }
                    if (count >= 300) {
                        break;
                    }
                }
                extractor.setMode(1);
                extractor.release();
                extractor = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void setDecoderStartFlag() throws RemoteException {
        BuildFlags current = extractor;
        if (current != null) {
            current.onConnected();
        }
    }

    @Override
    public final void setCameraToSTAFlag() {
        BuildFlags current = extractor;
        if (current != null) {
            current.cameraToSta = true;
        }
    }

    @Override
    public final void setInternetStatusValue(int[] value) throws RemoteException {
        BuildFlags current = extractor;
        if (current != null) {
            current.sendConnectionStatus(value);
        }
    }

    @Override
    public final void setUserConfigDoneFlag() {
        BuildFlags current = extractor;
        if (current != null) {
            current.markUserConfigDone();
        }
    }

    @Override
    public final void setCameraRestartFlag() {
        BuildFlags current = extractor;
        if (current != null) {
            current.cameraRestart = true;
        }
    }

    @Override
    public final CommonWifiConnectionModel getCommonWifiConnectionModel() {
        return connectionModel;
    }
}
