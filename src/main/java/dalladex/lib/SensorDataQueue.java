/*
 * A fixed-capacity FIFO ring of sensor samples. Each entry is a byte buffer plus index, tag, x, y,
 * z, gReading, satellite flag, latitude, longitude, bearing, timestamp and source byte, kept at
 * the same slot of parallel arrays. head is the next slot to write and count is the number of
 * entries, so the oldest lies at (head + capacity - count) % capacity. offer refuses when full,
 * while offerWithEviction overwrites the newest entry after passing its buffer to
 * RecorderService.onFrameConsumed. peekBlocking, tryTake and takeBlocking copy out the oldest
 * entry, and the blocking ones wait on lock for the offers' notifyAll. The static buildUri stands
 * apart from the queue.
 */
package dalladex.lib;

import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;

final class SensorDataQueue {
    /**
     * Returns an https URI for a fixed host on port 443. On API 19 and lower it first installs
     * TlsSocketFactory as the default socket factory for every later HttpsURLConnection in the
     * process; any failure there is printed and ignored.
     */
    static URI buildUri() throws URISyntaxException {
        String host = "account-id" + ".cloudant.example";
        if (Build.VERSION.SDK_INT <= 19) {
            try {
                HttpsURLConnection.setDefaultSSLSocketFactory(new TlsSocketFactory());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return new URI("https", (String) null + ":" + (String) null, host, 443, ("/" + (String) null), null, null);
    }

    /**
     * Allocates one parallel array per field, each capacity long; an entry is the set of values at
     * one index across all of them.
     */
    SensorDataQueue(int capacity) {
        if (capacity <= 0) throw new IllegalArgumentException("param incorrect");

        this.capacity = capacity;
        buffers = new byte[capacity][];
        frameIndexes = new int[capacity];
        tags = new String[capacity];
        x = new float[capacity];
        y = new float[capacity];
        z = new float[capacity];
        gReading = new float[capacity];
        satelliteInfo = new boolean[capacity];
        lat = new float[capacity];
        lon = new float[capacity];
        bearing = new float[capacity];
        timestamps = new long[capacity];
        dataSource = new byte[capacity];
        count = new AtomicInteger(0);
    }

    final int offerWithEviction(byte[] buf, int index, String sensorTag, float xRead, float yRead, float zRead, float gRead, boolean satelliteInfoBool, float latRead, float longRead, float bearingRead, long timestamp, RecorderService callback) {
        int ret = 1;

        synchronized (lock) {
            // When the queue is not full this is the same write as offer, done wholly under lock,
            // with the source byte fixed at 1.
            if (!count.compareAndSet(capacity, capacity)) {
                buffers[head] = buf;
                frameIndexes[head] = index;
                tags[head] = sensorTag;

                x[head] = xRead;
                y[head] = yRead;
                z[head] = zRead;
                gReading[head] = gRead;

                satelliteInfo[head] = satelliteInfoBool;

                lat[head] = latRead;
                lon[head] = longRead;
                bearing[head] = bearingRead;

                timestamps[head] = timestamp;
                dataSource[head] = 1;

                head = (head + 1) % capacity;
                count.incrementAndGet();
                lock.notifyAll();

                ret = 1;
            }
            else {
                // queue is full: hand the newest entry back and overwrite it
                int aboutToBeReplacedIndex = (head-1 + capacity) % capacity;
                // The callback runs with lock held, so readers stay blocked until it returns, and
                // it must be non-null once the queue is full. head and count are left as they are,
                // so older entries keep their places.
                callback.onFrameConsumed(buffers[aboutToBeReplacedIndex], 16, frameIndexes[aboutToBeReplacedIndex]);

                buffers[aboutToBeReplacedIndex] = buf;
                frameIndexes[aboutToBeReplacedIndex] = index;
                tags[aboutToBeReplacedIndex] = sensorTag;

                x[aboutToBeReplacedIndex] = xRead;
                y[aboutToBeReplacedIndex] = yRead;
                z[aboutToBeReplacedIndex] = zRead;
                gReading[aboutToBeReplacedIndex] = gRead;

                satelliteInfo[aboutToBeReplacedIndex] = satelliteInfoBool;

                lat[aboutToBeReplacedIndex] = latRead;
                lon[aboutToBeReplacedIndex] = longRead;
                bearing[aboutToBeReplacedIndex] = bearingRead;

                timestamps[aboutToBeReplacedIndex] = timestamp;
                dataSource[aboutToBeReplacedIndex] = 1;
            }
        }

        // Always 1: this method never refuses.
        return ret;
    }

    /**
     * Returns 2 without storing when full, else 1. The slot is written before head and count move
     * under lock, so a reader sees the entry only once it is complete.
     */
    final int offer(byte[] buf, int index, String sensorTag, float xRead, float yRead, float zRead, float gRead, boolean satelliteInfoBool, float latRead, float longRead, float bearingRead, long timestamp, byte dataSourceSrc) {
        int ret = 1;

        if (count.compareAndSet(capacity, capacity)) {
            return 2;
        }

        buffers[head] = buf;
        frameIndexes[head] = index;
        tags[head] = sensorTag;

        x[head] = xRead;
        y[head] = yRead;
        z[head] = zRead;
        gReading[head] = gRead;

        satelliteInfo[head] = satelliteInfoBool;

        lat[head] = latRead;
        lon[head] = longRead;
        bearing[head] = bearingRead;

        timestamps[head] = timestamp;
        dataSource[head] = dataSourceSrc;

        synchronized (lock) {
            head = (head + 1) % capacity;
            count.incrementAndGet();
            // Wakes threads waiting in peekBlocking and takeBlocking.
            lock.notifyAll();
        }

        return ret;
    }

    /**
     * Waits until an entry exists, then copies the oldest entry into element 0 of each array and
     * returns its buffer without removing it; every array needs at least one element.
     */
    final byte[]  peekBlocking(int[] frameIndexList, String[] tagList, float[] xList, float[] yList, float[] zList, float[] gList, boolean[] satelliteInfoList, float[] latList, float[] lonList, float[] bearingList, long[] timestampsList, byte[] dataSourceSrc) throws InterruptedException {
        synchronized (lock) {
            while (count.compareAndSet(0, 0)) {
                lock.wait();
            }
        }

        byte[] buf;
        synchronized (lock) {
            // Oldest slot: with capacity 4, head 1 and count 3, the entries sit in slots 2, 3 and
            // 0, and (1 + 4 - 3) % 4 = 2.
            int currentEnd = (head + (capacity - count.get())) % (capacity);

            frameIndexList[0] = frameIndexes[currentEnd];
            tagList[0] = tags[currentEnd];

            xList[0] = x[currentEnd];
            yList[0] = y[currentEnd];
            zList[0] = z[currentEnd];
            gList[0] = gReading[currentEnd];

            satelliteInfoList[0] = satelliteInfo[currentEnd];

            latList[0] = lat[currentEnd];
            lonList[0] = lon[currentEnd];
            bearingList[0] = bearing[currentEnd];

            timestampsList[0] = timestamps[currentEnd];
            dataSourceSrc[0] = dataSource[currentEnd];

            buf = buffers[currentEnd];
        }

        return buf;
    }

    /**
     * Same read as peekBlocking, but returns null at once when empty and removes the entry by
     * lowering count. head stays put, so the next-oldest entry becomes the read slot.
     */
    final byte[]  tryTake(int[] frameIndexList, String[] tagList, float[] xList, float[] yList, float[] zList, float[] gList, boolean[] satelliteInfoList, float[] latList, float[] lonList, float[] bearingList, long[] timestampsList, byte[] dataSourceSrc) {
        byte[] buf = null;

        if (count.get() == 0) {
            //  cannot get, don't block
            return null;
        }

        synchronized (lock) {
            int currentEnd = (head + (capacity - count.get())) % (capacity);

            frameIndexList[0] = frameIndexes[currentEnd];
            tagList[0] = tags[currentEnd];

            xList[0] = x[currentEnd];
            yList[0] = y[currentEnd];
            zList[0] = z[currentEnd];
            gList[0] = gReading[currentEnd];

            satelliteInfoList[0] = satelliteInfo[currentEnd];

            latList[0] = lat[currentEnd];
            lonList[0] = lon[currentEnd];
            bearingList[0] = bearing[currentEnd];

            timestampsList[0] = timestamps[currentEnd];
            dataSourceSrc[0] = dataSource[currentEnd];

            buf = buffers[currentEnd];
            // The slot keeps its values and buffer reference until a later offer overwrites it.
            count.decrementAndGet();
        }

        return buf;
    }

    /**
     * Blocking form of tryTake: waits on lock until an offer signals a new entry, then reads and
     * removes the oldest.
     */
    final byte[]  takeBlocking(int[] frameIndexList, String[] tagList, float[] xList, float[] yList, float[] zList, float[] gList, boolean[] satelliteInfoList, float[] latList, float[] lonList, float[] bearingList, long[] timestampsList, byte[] dataSourceSrc) throws InterruptedException {
        synchronized(lock) {
            while (count.compareAndSet(0, 0)) {
                lock.wait();
            }
        }

        byte[] buf;
        synchronized (lock) {
            int currentEnd = (head + (capacity - count.get())) % (capacity);

            frameIndexList[0] = frameIndexes[currentEnd];
            tagList[0] = tags[currentEnd];

            xList[0] = x[currentEnd];
            yList[0] = y[currentEnd];
            zList[0] = z[currentEnd];
            gList[0] = gReading[currentEnd];

            satelliteInfoList[0] = satelliteInfo[currentEnd];

            latList[0] = lat[currentEnd];
            lonList[0] = lon[currentEnd];
            bearingList[0] = bearing[currentEnd];

            timestampsList[0] = timestamps[currentEnd];
            dataSourceSrc[0] = dataSource[currentEnd];

            buf = buffers[currentEnd];
            count.decrementAndGet();
        }

        return buf;
    }

    /**
     * Both lock this, not lock, so they do not wait on queue operations; isFull re-enters through
     * getCount.
     */
    final synchronized int getCount() { return count.get();}

    final synchronized boolean isFull() {
        return getCount() == capacity;
    }

    private byte[][] buffers = null;
    private int[] frameIndexes = null;
    private final Object lock = new Object();

    private String[] tags = null;

    private float[] x = null;
    private float[] y = null;
    private float[] z = null;
    private float[] gReading = null;

    private boolean[] satelliteInfo = null;

    private float[] lat = null;
    private float[] lon = null;
    private float[] bearing = null;

    private long[] timestamps = null;
    private byte[] dataSource = null;

    /**
     * The next slot to write; it advances modulo capacity only in the two offer methods.
     */
    private int head = 0;
    private AtomicInteger count = null;
    private File dumpFile = null;
    private FileOutputStream dumpStream = null;

    private int capacity;
}
