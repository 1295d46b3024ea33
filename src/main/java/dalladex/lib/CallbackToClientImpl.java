/*
 * Receives camera callbacks through a binder stub: frame payloads go straight into the shared H264
 * ring buffer on the calling thread, while named events become ClientEventTask runs posted to the
 * main looper. Those tasks read and update this object's fields, and use the one-element arrays as
 * output slots for RecorderService.
 */
package dalladex.lib;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

final class CallbackToClientImpl extends ICallbackToClient.Stub {
    private final boolean debugMode = false;
    private final String TAG = "callbackToClientImpl";
    H264RingBuffer diagnostics = null;
    Object clientCallback = null;

    Context context = null;
    private Handler mainHandler = null;
    int attemptCount = 0;
    String mountedSerial;
    RecorderService streamController = null;
    boolean wifiMode = false;

    float accelX[] = new float[1];
    float accelY[] = new float[1];
    float accelZ[] = new float[1];
    float gyroX[] = new float[1];
    boolean validFlags[] = new boolean[1];
    float gyroY[] = new float[1];
    float gyroZ[] = new float[1];
    float tiltX[] = new float[1];
    float tiltY[] = new float[1];
    float tiltZ[] = new float[1];
    float orientation[] = new float[3];
    int frameCounts[] = new int[1];
    boolean sensorFlags[] = new boolean[1];

    CallbackToClientImpl(Context context, RecorderService streamController, boolean wifiMode) {
        this.context = context;
        // Handler on the main looper, so posted event tasks run one at a time on the UI thread, in
        // posting order.
        mainHandler = new Handler(Looper.getMainLooper());
        attemptCount = 0;
        this.streamController = streamController;
        this.wifiMode = wifiMode;
    }

    @Override
    public final void sendWifiFrameData(wifiFrameData data) {
        // Only frame type 0 is buffered; any other type, or no ring buffer instance, drops the
        // payload.
        if(data.frameType == 0) {
            H264RingBuffer sharedBuffer = H264RingBuffer.getInstance();
            if(sharedBuffer != null) {
                sharedBuffer.addFromBuffer(data.payload, data.payload.length);
            }
        }
    }

    @Override
    public final void notifyClient(String eventName, String[] eventParam) {
        mainHandler.post(new ClientEventTask(this, eventName, eventParam));
    }
}
