/*
 * Keeps a fixed 50-slot ring of nine-float samples with timestamps, and also starts a Wi-Fi login
 * to a camera. push copies a sample into the next write slot and wakes threads waiting on a shared
 * lock. take reads the oldest slot, either blocking or returning 2 when empty, depending on
 * RideMonitor.waitForSamples, and only then lowers the shared count. tryStartLogin checks that the
 * phone is on the expected Wi-Fi network and then runs LoginTask on a small thread pool. LoginTask
 * opens a socket to the camera, sends the XML login message built by sendLoginPacket, and repeats
 * until the parsed reply is 1.
 */
package dalladex.lib;

import android.content.Context;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.client.ClientProtocolException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

final class SampleRingBuffer {

    /**
     * Fixed slot count; push and take wrap both indices modulo this value, so it must not change
     * after construction.
     */
    private int capacity = 50;
    /**
     * One row of nine floats per slot; timestamps is a parallel array indexed the same way.
     */
    private float[][] samples = null;
    private long[] timestamps = null;
    /**
     * Number of filled slots, shared by writer and reader; it decides both full (equals capacity)
     * and empty (equals 0).
     */
    private AtomicInteger count = null;

    /**
     * Monitor used only for waking blocked readers; push notifies on it and awaitAndRead waits on
     * it.
     */
    private final Object lock = new Object();

    /**
     * Next slot push fills; only push advances it.
     */
    private int writeIndex = 0;
    /**
     * Next slot awaitAndRead reads; only the read path advances it.
     */
    private int readIndex = 0;

    SampleRingBuffer() {
        samples = new float[capacity][9];
        timestamps = new long[capacity];
        count = new AtomicInteger(0);
    }

    /**
     * Returns 2 without copying when all 50 slots are full, and returns 1 after storing the
     * sample. The caller's array must hold at least nine values.
     */
    final int push(final float[] sample, final long timestamp) {
        // compareAndSet with equal expected and new values only tests whether count equals
        // capacity; it never changes count.
        if (count.compareAndSet(capacity, capacity)) {
            return 2;
        }

        for (int i = 0; i < 9; i++) {
            samples[writeIndex][i] = sample[i];
        }
        timestamps[writeIndex] = timestamp;
        // Wraps to the start, e.g. writeIndex 49 becomes (49 + 1) % 50 = 0.
        writeIndex = (writeIndex + 1) % capacity;

        // The count goes up only after the slot is fully written, so a reader that sees the new
        // count finds complete data.
        count.incrementAndGet();

        // signal listeners
        synchronized (lock) {
            lock.notifyAll();
        }

        return 1;
    }

    // In blocking mode waits until a sample is available; otherwise returns 2 when empty.
    private int awaitAndRead(float[] samplesDest, long[] timestampsDest) throws InterruptedException {

        if (RideMonitor.waitForSamples) {
            synchronized (lock) {
                // The emptiness test is repeated after each wakeup because a notify does not
                // promise that a sample is still there, for example when another reader took it
                // first.
                while (count.compareAndSet(0, 0)) {
                    lock.wait();
                }
            }
        } else {
            if (count.compareAndSet(0, 0)) {
                return 2;
            }
        }

        // Copies the slot at readIndex into the caller's arrays: the timestamp goes to index 0 of
        // timestampsDest and the nine values go to samplesDest.
        int nextReadIndex = readIndex;
        timestampsDest[0] = timestamps[nextReadIndex];
        for (int i = 0; i < 9; i++) {
            samplesDest[i] = samples[nextReadIndex][i];
        }
        readIndex = (readIndex + 1) % capacity;
        return 1;
    }

    /**
     * Returns the status from awaitAndRead. The count is lowered only on 1, so an empty result in
     * non-blocking mode leaves the count as it was.
     */
    final int take(final float[] samplesDest, final long[] timestampsDest) throws InterruptedException {
        int status = awaitAndRead(samplesDest, timestampsDest);
        if (status == 1) {
            count.decrementAndGet();
        }
        return status;
    }

    final synchronized int size() {
        return count.get();
    }

    /**
     * Returns -1 when Wi-Fi is off, has no connection info, or is not connected or obtaining an
     * address. Returns -2 when the SSID differs from networkName or the pool rejects the task, and
     * 0 once LoginTask has been submitted.
     */
    static int tryStartLogin(Context context, String networkName, String cameraName, String password)
    {
        Exception log_e;
        String wifiName = null;
        WifiManager wifiManager = (WifiManager)context.getApplicationContext().getSystemService("wifi");
        NetworkInfo.DetailedState detailedState;
        if (wifiManager.isWifiEnabled())
        {
            WifiInfo wifi_info = wifiManager.getConnectionInfo();
            if (wifi_info != null)
            {
                detailedState = WifiInfo.getDetailedStateOf(wifi_info.getSupplicantState());
                if ((detailedState == NetworkInfo.DetailedState.CONNECTED) || (detailedState == NetworkInfo.DetailedState.OBTAINING_IPADDR))
                {
                    wifiName = wifi_info.getSSID();
                }
            }
        }

        if (wifiName == null) {
            return -1;
        }

        LinkedBlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<>(4);
        ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(3, 4, 10L, TimeUnit.SECONDS, workQueue);
        int result = -2;
        // Android reports a UTF-8 SSID wrapped in double quotes, so networkName is quoted before
        // comparing.
        if (wifiName.contentEquals(new String(String.format("\"%s\"", new Object[]{ networkName }))))
        {
            // Adds the prefix only when it is missing, e.g. "CAM1" becomes "RIDECAM_CAM1" while
            // "RIDECAM2" is kept as is.
            if (!cameraName.startsWith("RIDECAM")) {
                cameraName = "RIDECAM_".concat(String.valueOf(cameraName));
            }

            try {
                LoginTask jobZdlm = new LoginTask(context.getApplicationContext(), cameraName, password);
                jobZdlm.executeOnExecutor(threadPoolExecutor, new Void[0]);
                result = 0;
            } catch (RejectedExecutionException reule) {
                log_e = reule;
                log_e.printStackTrace();
            }
        }
        // shutdown stops new submissions but lets the already accepted LoginTask finish.
        threadPoolExecutor.shutdown();
        return result;
    }

    static final class LoginTask extends AsyncTask<Void, Void, Integer>
    {
        private String cameraName;
        private String password;
        private Context context;


        LoginTask(Context context,String cameraName,String password)
        {
            this.cameraName = cameraName;
            this.password = password;
            this.context = context;
        }

        // Builds three one-byte header fields followed by the name and password as zero-padded 64-byte hex fields.
        private static int sendLoginPacket(OutputStream outputStream, String cameraName, String password)
                throws InterruptedException
        {
            int result = 0;
            String hexdata = "";
            // The bytes are read as one unsigned number and written in hex, two digits per byte
            // from the first byte on. An empty string gives "0".
            String hexcameraname = new BigInteger(1, cameraName.trim().getBytes()).toString(16);
            int padcameraname = 128 - hexcameraname.length();
            if (padcameraname < 0) {
                result = -1;
            } else {
                if (padcameraname > 0) {
                    String templeadding = "%0" + padcameraname + "x";
                    // Zeros are added after the digits, so the field stays left-aligned at 128
                    // digits; e.g. a 9-byte name gives 18 digits plus 110 zeros.
                    hexcameraname = hexcameraname + String.format(templeadding, 0);
                }
                String hexpassword = new BigInteger(1, password.trim().getBytes()).toString(16);
                int padpassword = 128 - hexpassword.length();
                if (padpassword < 0) {
                    result = -1;
                } else {
                    if (padpassword > 0) {
                        String templeadding = "%0" + padpassword + "x";
                        hexpassword = hexpassword + String.format(templeadding, 0);
                    }
                    // Each of the three header fields is forced to two hex digits, giving "00",
                    // "00" and "01".
                    String hex0 = Integer.toString(0, 16);
                    int pad0 = 2 - hex0.length();
                    if (pad0 < 0) {
                        result = -1;
                    } else {
                        if (pad0 > 0) {
                            String templeadding = "%0" + pad0 + "x";
                            hex0 = String.format(templeadding, 0) + hex0;
                        }
                        String hex1 = Integer.toString(0, 16);;
                        int pad1 = 2 - hex1.length();
                        if (pad1 < 0) {
                            result = -1;
                        } else {
                            if (pad1 > 0) {
                                String templeadding = "%0" + pad1 + "x";
                                hex1 = String.format(templeadding, 0) + hex1;
                            }
                            String hex2 = Integer.toString(1, 16);;
                            int pad2 = 2 - hex2.length();
                            if (pad2 < 0) {
                                result = -1;
                            } else {
                                if (pad2 > 0) {
                                    String templeadding = "%0" + pad2 + "x";
                                    hex2 = String.format(templeadding, 0) + hex2;
                                }
                                // When reached, the result is always 2+2+2+128+128 = 262 hex
                                // digits.
                                hexdata = hex0 + hex1 + hex2 + hexcameraname + hexpassword;
                            }
                        }
                    }
                }

                if (result < 0) {
                    return result;
                } else {
                    try
                    {
                        XmlSerializer serializer = XmlPullParserFactory.newInstance().newSerializer();
                        // PrintWriter does not throw on write errors, so checkError after the
                        // flush is the only way a failed send is seen here.
                        PrintWriter log_i = new PrintWriter(outputStream);
                        serializer.setOutput(log_i);
                        serializer.startDocument("utf-8", Boolean.valueOf(false));
                        serializer.startTag(null, "message");
                        serializer.startTag(null, "head");
                        serializer.startTag(null, "version");
                        serializer.text("1.1.1.1");
                        serializer.endTag(null, "version");
                        serializer.startTag(null, "id");
                        serializer.text("1014");
                        serializer.endTag(null, "id");
                        serializer.endTag(null, "head");
                        serializer.startTag(null, "body");
                        serializer.startTag(null, "datalen");
                        serializer.text("262");
                        serializer.endTag(null, "datalen");
                        serializer.startTag(null, "hexdata");
                        serializer.text(hexdata);
                        serializer.endTag(null, "hexdata");
                        serializer.endTag(null, "body");
                        serializer.endTag(null, "message");
                        serializer.endDocument();
                        serializer.flush();
                        log_i.flush();
                        if (log_i.checkError()) {
                            return -1;
                        }
                    }
                    catch (Exception log_e) {
                        log_e.printStackTrace();
                        return -1;
                    }
                    Thread.sleep(1000L);
                    return 0;
                }
            }

            return result;
        }

        /**
         * Turns any exception from parseResponseCode into -1.
         */
        private static int readResultCode(InputStream inputStream)
        {
            int result = -1;
            try
            {
                result = parseResponseCode(inputStream);
            }
            catch (Exception log_e)
            {
                log_e.printStackTrace();
            }
            return result;
        }

        /**
         * Walks the whole reply until END_DOCUMENT (event 1). At each START_TAG (event 2) it
         * parses the known tags as integers. The returned value comes from the last hexdata
         * element, or stays -1 if there is none or parsing fails before it.
         */
        private static int parseResponseCode(InputStream inputStream)
        {
            int id = -1;
            int result = -1;
            int datalen = -1;
            int hexdata = -1;
            try
            {
                XmlPullParserFactory serializer = XmlPullParserFactory.newInstance();
                serializer.setNamespaceAware(true);
                XmlPullParser parser = serializer.newPullParser();
                parser.setInput(inputStream, "utf-8");
                for (int event = parser.getEventType(); ; event = parser.next()) {
                    if (event == 1) {
                        break;
                    }
                    if (event == 0) {
                        continue;
                    } else if (event == 2) {
                        String name = parser.getName();
                        if (name.equals("id")) {
                            // nextText moves the parser to the element's end tag, and a
                            // non-numeric body throws NumberFormatException, which the last catch
                            // handles.
                            id = Integer.parseInt(parser.nextText());
                        }
                        if (name.equals("result")) {
                            result = Integer.parseInt(parser.nextText());
                        }
                        if (name.equals("datalen")) {
                            datalen = Integer.parseInt(parser.nextText());
                        }
                        if (name.equals("hexdata")) {
                            hexdata = Integer.parseInt(parser.nextText());
                        }
                    } else if (event == 3) {
                        String name = parser.getName();
                    }
                }
                return hexdata;
            }
            catch (XmlPullParserException log_e)
            {
                log_e.printStackTrace();
            }
            catch (IOException log_e)
            {
                log_e.printStackTrace();
            }
            catch (Exception log_e)
            {
                log_e.printStackTrace();
            }
            return hexdata;
        }

        @Override
        protected final Integer doInBackground(Void[] params)
        {
            Thread.currentThread().setName("initiateZDLMWifiLoginChange");
            Socket socket = new Socket();
            try
            {
                Thread.sleep(2000);
                // The endpoint comes from RecorderController, with the given address passed to
                // cameraHost.
                InetSocketAddress zdlmipendpoint = new InetSocketAddress(RecorderController.cameraHost("192.168.1.202"), RecorderController.cameraPort);
                Thread.sleep(1000);
                socket.connect(zdlmipendpoint, 10000);

                for (;;) {
                    Thread.sleep(100L);
                    int code_de = 0;
                    int code_en = sendLoginPacket(socket.getOutputStream(), this.cameraName, this.password);
                    if (code_en >= 0) {
                        code_de = readResultCode(socket.getInputStream());
                        // Any reply other than 1, including the -1 for a parse failure, causes
                        // another send after a short pause; there is no retry limit.
                        if (code_de != 1)
                        {
                            Thread.sleep(100L);
                            continue;
                        }
                        break;
                    } else {
                        break;
                    }
                }
            } catch (ClientProtocolException log_e) {
                log_e.printStackTrace();
            } catch (IOException log_e) {
                log_e.printStackTrace();
            } catch (NullPointerException ne) {
                ne.printStackTrace();
            } catch (InterruptedException log_e) {
                log_e.printStackTrace();
            } finally {
                try {
                    socket.close();
                } catch (IOException log_e) {
                    log_e.printStackTrace();
                }
            }

            return Integer.valueOf(0);
        }

        @Override
        protected final void onPostExecute(Integer status)
        {
            super.onPostExecute(status);
            // Every status, including the 0 that doInBackground returns, leads to an immediate
            // return with no further action.
            switch (status)
            {
                default:
                    return;
                case 0:
                    return;
                case 1:
                    return;
                case 2:
                    return;
            }
        }
    }
}
