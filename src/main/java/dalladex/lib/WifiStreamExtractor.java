package dalladex.lib;

import android.content.Context;
import android.os.RemoteException;
import android.os.SystemClock;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * The link to the Wi-Fi camera at WifiPacketService.cameraAddress:cameraPort. Each round asks the
 * camera for its system info (message 1010, DeviceClient), waits until the decoder is ready, then
 * opens a second connection, sends nothing on it and hands what the camera streams (records
 * framed by H264RingBuffer.addFromSocket) to the H264RingBuffer until the camera closes it. The
 * connection events go to the client callback under the names ClientEventTask handles. Giving up
 * after the connection timeout reports connection_progress_end. A full diagnostic file (dirty)
 * ends a diagnostic stream; cameraRestart drops the connection for a new round.
 */
final class WifiStreamExtractor extends BuildFlags {
    private final Context context;
    private final Object service;
    private final wifiConnectionModeInfoDetails details;
    private final byte orientation;
    private final boolean diagnostic;
    private final int timeout;
    private int attempts;
    private volatile boolean stopRequested = false;
    private volatile boolean decoderReady = false;
    private volatile boolean userConfigDone = false;
    private volatile int[] connectionStatus = null;
    private volatile Socket socket = null;

    WifiStreamExtractor(Context context, Object service, wifiConnectionModeInfoDetails details, byte orientation,
            boolean diagnostic, int attempts, boolean wifiView, int timeout) {
        this.context = context;
        this.service = service;
        this.details = details;
        this.orientation = orientation;
        this.diagnostic = diagnostic;
        this.attempts = attempts;
        this.timeout = timeout;
        this.preferences = context.getSharedPreferences("LM_rememberInfo", 0);
        this.extractorConfPending = preferences.getBoolean("pref_storeWifiExtractorConfFlag", false);
    }

    @Override
    public void run() {
        long start = SystemClock.elapsedRealtime();
        while (!stopRequested) {
            String host = WifiPacketService.cameraAddress != null ? WifiPacketService.cameraAddress : "192.168.49.202";
            notifyClient("attempt_to_connect_camera");
            DeviceSettings info = new DeviceClient(host).querySysInfo(new DeviceSettings());
            if (info == null) {
                attempts++;
                if (SystemClock.elapsedRealtime() - start > timeout) {
                    notifyClient("connection_progress_end", String.valueOf(attempts));
                    return;
                }
                pause(1000);
                continue;
            }
            if (diagnostic) {
                notifyClient("diagnostic_file_date", TimeFormatter.formatCurrentTime());
            }
            if (info.deviceInfo.sn != null) {
                notifyClient("camera_serial_number", info.deviceInfo.sn);
            }
            if (info.deviceInfo.swVersion != null) {
                notifyClient("camera_firmware_ver", info.deviceInfo.swVersion);
            }
            // Asked through the client's queue, so the events above are handled first.
            decoderReady = false;
            while (!stopRequested && !decoderReady) {
                notifyClient("get_decoder_status");
                pause(1000);
            }
            if (stopRequested) {
                return;
            }
            Socket connection = new Socket();
            socket = connection;
            try {
                connection.connect(new InetSocketAddress(host, WifiPacketService.cameraPort), 10000);
            } catch (IOException e) {
                closeSocket();
                attempts++;
                if (SystemClock.elapsedRealtime() - start > timeout) {
                    notifyClient("connection_progress_end", String.valueOf(attempts));
                    return;
                }
                pause(1000);
                continue;
            }
            cameraRestart = false;
            extractorConfPending = false;
            preferences.edit().putBoolean("pref_storeWifiExtractorConfFlag", false).apply();
            int mode = details != null && details.apEnabled != null && details.apEnabled[0] ? 1 : 2;
            notifyClient("camera_connection_success", String.valueOf(mode), WifiPacketService.ssid, host,
                    String.valueOf(attempts));
            pump(connection);
            closeSocket();
            if (dirty) {
                notifyClient("diagnostic_end", "1");
                return;
            }
            if (!stopRequested && !cameraRestart && !cameraToSta) {
                notifyClient("wifi_connection_lost");
            }
            if (cameraToSta) {
                notifyClient("switching_camera_to_sta");
            }
            cameraRestart = false;
            cameraToSta = false;
            start = SystemClock.elapsedRealtime();
        }
    }

    private void pump(Socket connection) {
        try {
            InputStream in = new BufferedInputStream(connection.getInputStream(), 65536);
            while (!stopRequested && !dirty && !cameraRestart && !cameraToSta) {
                in.mark(1);
                if (in.read() < 0) {
                    return;
                }
                in.reset();
                int length = in.available();
                H264RingBuffer ringBuffer = H264RingBuffer.getInstance();
                if (ringBuffer == null) {
                    in.skip(length);
                } else if (ringBuffer.addFromSocket(in, length) == 2) {
                    // The ring is full until the decoder reads on; the camera waits meanwhile.
                    pause(20);
                }
            }
        } catch (IOException e) {
            // the camera closed the connection or restart/stop closed the socket
        }
    }

    private void notifyClient(String eventName, String... args) {
        try {
            CommonWifiConnectionModel model = ((WifiConnectionManager) service).getCommonWifiConnectionModel();
            if (model != null && model.callback != null) {
                model.callback.notifyClient(eventName, args);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            stopRequested = true;
        }
    }

    private void closeSocket() {
        Socket current = socket;
        socket = null;
        if (current != null) {
            try {
                current.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The decoder is ready for the stream.
     */
    @Override
    void onConnected() throws RemoteException {
        decoderReady = true;
    }

    /**
     * Connection mode and internet status from ConnectivityCheckTask.
     */
    @Override
    void sendConnectionStatus(int[] modeAndStatus) throws RemoteException {
        connectionStatus = modeAndStatus;
    }

    @Override
    void markUserConfigDone() {
        userConfigDone = true;
    }

    /**
     * The stored mirror mode, 0 or 2; SensorMonitorThread flips it when the mount turns over.
     */
    @Override
    int getMirrorMode() {
        return preferences.getInt("pref_storeWifiExtractMirrorVal", orientation == 2 ? 2 : 0);
    }

    @Override
    void notifyStop() {
        stopRequested = true;
        closeSocket();
        interrupt();
    }

    /**
     * Drops the camera connection; mode 1 also releases the process's binding to the camera's
     * Wi-Fi network.
     */
    @Override
    void setMode(int mode) {
        closeSocket();
        if (mode == 1) {
            WifiHelper.unbindFromWifi(context);
        }
    }

    @Override
    void release() {
        closeSocket();
        connectionStatus = null;
    }
}
