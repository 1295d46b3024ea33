package stubs.dashcam;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the ZonePro Wi-Fi dashcam, which the library reaches at 192.168.49.202:5677 (system
 * info, video stream, keep-alive probe) and 192.168.1.202:5677 (login). It listens on 127.0.0.1;
 * the library's camera address setting (RecorderController.cameraAddress and cameraPort, set by
 * -Ddalladex.camera.address / -Ddalladex.camera.port or by a test) points there. It plays the
 * camera's side of the library's link, one thread a connection:
 * - a connection that starts with '<' carries one XML message (no length prefix); the camera
 *   answers one message and closes: 1010 system info (serial number, type, hardware and software
 *   version, release date), 1014 login (hexdata "000001" + name + password, each hex, padded with
 *   '0' to 128 digits): the camera takes the name and password and answers 1, accepted;
 * - a connection the phone closes at once is its keep-alive probe;
 * - a connection that stays silent for 500 ms gets the video: records back to back, each 8 x '#',
 *   time in microseconds (int64), type (int32), 4 spare bytes, payload length (int32), 4 spare,
 *   the payload (little endian). A keyframe (every 25th) is type 1 (SPS, PPS and IDR NAL units),
 *   the others type 0 (one NAL unit), 25 a second, until the phone closes the connection or
 *   dropStreams()/close() ends it (the phone then reports the connection lost).
 * Run by hand: java -cp <test classes> stubs.dashcam.Dashcam [port]
 */
public final class Dashcam implements Closeable {

    public static final String SERIAL_NUMBER = "ZP10001";
    public static final String FIRMWARE_VERSION = "2.1.7";

    private static final Pattern ID = Pattern.compile("<id>(\\d+)</id>");
    private static final Pattern HEXDATA = Pattern.compile("<hexdata>([0-9a-fA-F]*)</hexdata>");

    private final ServerSocket server;
    private final List<Socket> streams = new CopyOnWriteArrayList<>();
    /** Ids of the messages received, in order. */
    public final List<String> messages = new CopyOnWriteArrayList<>();
    public final AtomicInteger probes = new AtomicInteger();
    public final AtomicInteger streamsServed = new AtomicInteger();
    /** Set by a 1014 login. */
    public volatile String cameraName, password;

    /** Binds 127.0.0.1:port (0 = an ephemeral port) and serves. */
    public Dashcam(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        daemon(this::accept, "dashcam").start();
    }

    public int port() {
        return server.getLocalPort();
    }

    /** Connections of any kind seen so far. */
    public int connections() {
        return messages.size() + probes.get() + streamsServed.get();
    }

    public int openStreams() {
        return streams.size();
    }

    /** Ends the running video streams, as a camera that restarts or loses power. */
    public void dropStreams() {
        for (Socket stream : streams) {
            closeQuietly(stream);
        }
    }

    @Override
    public void close() {
        closeQuietly(server);
        dropStreams();
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket client = server.accept();
                daemon(() -> serve(client), "dashcam-connection").start();
            } catch (IOException closed) {
                return;
            }
        }
    }

    private void serve(Socket client) {
        try {
            client.setSoTimeout(500);
            InputStream in = client.getInputStream();
            int first;
            try {
                first = in.read();
            } catch (SocketTimeoutException silent) {
                streamsServed.incrementAndGet();
                streams.add(client);
                stream(client.getOutputStream());
                return;
            }
            if (first < 0) {
                probes.incrementAndGet();
                return;
            }
            client.setSoTimeout(5000);
            ByteArrayOutputStream request = new ByteArrayOutputStream();
            request.write(first);
            int b;
            while (!request.toString("UTF-8").endsWith("</message>") && (b = in.read()) >= 0) {
                request.write(b);
            }
            answer(request.toString("UTF-8"), client.getOutputStream());
        } catch (IOException e) {
            // the phone went away
        } finally {
            streams.remove(client);
            closeQuietly(client);
        }
    }

    private void answer(String request, OutputStream out) throws IOException {
        Matcher id = ID.matcher(request);
        if (!id.find()) {
            return;
        }
        messages.add(id.group(1));
        String body;
        if (id.group(1).equals("1010")) {
            body = "<sysinfo><sn>" + SERIAL_NUMBER + "</sn><devtype>1</devtype><hwversion>1.0</hwversion><swversion>"
                    + FIRMWARE_VERSION + "</swversion><releasedate>2026-01-15</releasedate></sysinfo>";
        } else if (id.group(1).equals("1014")) {
            Matcher hex = HEXDATA.matcher(request);
            if (!hex.find() || hex.group(1).length() < 6 + 256) {
                body = "<hexdata>0</hexdata>";
            } else {
                cameraName = unhex(hex.group(1).substring(6, 6 + 128));
                password = unhex(hex.group(1).substring(6 + 128, 6 + 256));
                body = "<hexdata>1</hexdata>";
            }
        } else {
            return;
        }
        out.write(("<?xml version='1.0' encoding='utf-8' ?><message><head><version>1.1.1.1</version><id>" + id.group(1)
                + "</id></head><body>" + body + "</body></message>").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    /** Text hex-encoded and right-padded with '0': the pairs up to the first "00". */
    private static String unhex(String hex) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int i = 0; i + 1 < hex.length(); i += 2) {
            int b = Integer.parseInt(hex.substring(i, i + 2), 16);
            if (b == 0) {
                break;
            }
            bytes.write(b);
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void stream(OutputStream out) throws IOException {
        byte[] sps = {0, 0, 0, 1, 0x67, 0x42, 0, 0x1f};
        byte[] pps = {0, 0, 0, 1, 0x68, (byte) 0xce, 0x3c, (byte) 0x80};
        for (long frame = 0; ; frame++) {
            byte[] slice = new byte[400];
            slice[3] = 1;
            boolean key = frame % 25 == 0;
            slice[4] = (byte) (key ? 0x65 : 0x41);
            ByteArrayOutputStream payload = new ByteArrayOutputStream();
            if (key) {
                payload.write(sps);
                payload.write(pps);
            }
            payload.write(slice);
            ByteBuffer record = ByteBuffer.allocate(32 + payload.size()).order(ByteOrder.LITTLE_ENDIAN);
            record.put("########".getBytes(StandardCharsets.US_ASCII)).putLong(frame * 40000L).putInt(key ? 1 : 0)
                    .putInt(0).putInt(payload.size()).putInt(0).put(payload.toByteArray());
            out.write(record.array());
            out.flush();
            try {
                Thread.sleep(40);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private static Thread daemon(Runnable task, String name) {
        Thread thread = new Thread(task, name);
        thread.setDaemon(true);
        return thread;
    }

    private static void closeQuietly(Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException e) {
            // already closed
        }
    }

    public static void main(String[] args) throws Exception {
        Dashcam camera = new Dashcam(args.length > 0 ? Integer.parseInt(args[0]) : 5677);
        System.out.println("dashcam stand-in on 127.0.0.1:" + camera.port());
        Thread.currentThread().join();
    }
}
