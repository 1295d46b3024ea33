/*
 * Buffers an incoming H.264 byte stream in a 4,250,000-byte circular array and indexes it with a
 * 980-entry circular table of slots, one per packet, each holding the packet's start offset,
 * length, header byte, timestamp and a sensor snapshot. Bytes enter through addFromSocket, which
 * parses '#'-framed records (video payloads plus accelerometer samples fed to a MotionTracker), or
 * through addFromBuffer, which hunts for raw start codes via scanNalUnits. Both paths end in
 * recordPacket, which fills the slot at readPos and advances it, and waiting threads are woken on
 * lock. A consumer takes the slot at writePos through readFrame, so readPos runs ahead of
 * writePos, and hasSpace stops new bytes from overwriting the oldest unread packet. Incoming bytes
 * can also be copied to a size-limited file, which finishRecording closes, renames and registers.
 */
package dalladex.lib;

import android.os.RemoteException;
import android.os.SystemClock;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The fields data, slots, readPos, writePos, sequence, state, running, closed and lock are not
 * declared here and come from RingBuffer.
 */
final class H264RingBuffer extends RingBuffer implements wifiStreamCircBufferInterface {

    private final int threshold2 = 21250;

    /**
     * Slot indices of the last 40 key-frame packets, written by recordPacket at frameIndexHead,
     * which wraps at frameLimit so the oldest entry is overwritten.
     */
    private int[] frameIndexRing = null;

    private final byte frameLimit = 40;

    private AtomicInteger frameIndexHead = null;

    /**
     * Receives accelerometer samples parsed in addFromSocket; created only when capture is enabled
     * and the buffer is not live, so it may stay null.
     */
    MotionTracker motionTracker = null;

    /**
     * Latest accelerometer sample divided by its scale; prevAccel holds the sample before it and
     * smoothedAccel their average.
     */
    private float[] accel = new float[3];

    private float[] prevAccel = new float[3];

    private float[] smoothedAccel = new float[3];

    /**
     * Steps by two per sample while capture is enabled; its multiples of ten mark the samples that
     * skip smoothing.
     */
    private long sampleCount = 0;

    private String sessionTag;

    private final int maxRefs = 15;

    /**
     * Scratch for splitting one type-1 record into at most 15 NAL units; packetLengths holds each
     * unit's length at the same index.
     */
    private int[] startPositions = new int[15];

    private int[] packetLengths = new int[15];

    private long lastTimestamp;

    private int[] lastDistance = new int[1];

    /**
     * True until the first packet is recorded; while true, hasSpace accepts any packet that fits
     * in data.
     */
    boolean isEmpty = true;

    /**
     * Byte position in data where the next parse or scan resumes; writePos2 is where the next
     * incoming byte is stored.
     */
    private int readPos2 = 0;

    private int writePos2 = 0;

    private int keyFrameCount = 0;

    private long bytesReceived = 0L;

    private long startTimeMs = 0L;

    private boolean started = false;

    /**
     * Recorded frame packets (NAL type 1 or 5 with the top header bit clear) not yet taken by
     * readFrame.
     */
    private AtomicInteger pendingFrames = null;

    /**
     * Counts the same frame packets but never decreases; stored in each slot and used by
     * scanNalUnits to build timestamps.
     */
    private int frameCounter = 0;

    final Object lock2 = new Object();

    private boolean dropping = false;

    /**
     * Single-element output of hasSpace: 0 when nothing may be stored, otherwise how many bytes
     * fit before the oldest unread packet.
     */
    private int[] allowedLength = null;

    /**
     * Set when incoming bytes are dropped or the slot table wraps onto the consumer; readFrame
     * reports it through overflowOut.
     */
    boolean overflow = false;

    boolean active = false;

    boolean paused = false;

    boolean stopped = false;

    int sequenceNumber = -1;

    private RecorderService config = null;

    private final boolean debugMode = false;

    private File baseFile = null;

    private FileOutputStream baseStream = null;

    /**
     * Held softly so getInstance can hand out a buffer without keeping it alive.
     */
    static SoftReference<H264RingBuffer> cachedInstance;

    /**
     * Single-element holders that SpeedTracker.fillSnapshot fills on key frames; recordPacket
     * copies element 0 of several into every slot.
     */
    private float[] rollValues = null;

    private float[] pitchValues = null;

    private float[] yawValues = null;

    private float[] speedValues = null;

    private boolean[] flagValues = null;

    private float[] headingValues = null;

    private float[] altitudeValues = null;

    private float[] latitudeValues = null;

    private float[] longitudeValues = null;

    private float[] accuracyValues = null;

    VideoDecoderThread mediaInfo = null;

    /**
     * Timestamp of the last video record parsed by addFromSocket.
     */
    private long lastKeyTimestamp = -1L;

    /**
     * Timestamp of the last accelerometer record parsed by addFromSocket.
     */
    private long lastSampleTime = -1L;

    String label = "null";

    private long lastFrameTime = -1L;

    String ownerTag = "null";

    private boolean liveMode = false;

    Object listener = null;

    boolean recording = false;

    File pendingFile = null;

    private File finalFile = null;

    FileOutputStream fileStream = null;

    /**
     * Byte budget of one recording file (1 MiB); remainingBytes counts down from it in
     * writeToFile.
     */
    private final int maxFileSize = 1048576;

    long remainingBytes = maxFileSize;

    String finalFileName = "null";

    String streamTag = "null";

    /**
     * Path written while recording; finishRecording renames that file to finalFileName.
     */
    String pendingFileName = "null";

    private ADASParams adasParams = null;

    private int pendingCount = 0;

    /**
     * Allocates the byte ring and slot table, resets every position and counter, and keeps rs for
     * the motion tracker; hasListener decides whether incoming bytes are also written to a file
     * from the start.
     */
    H264RingBuffer(RecorderService rs, boolean hasListener, boolean live, ADASParams params) {
        this.isEmpty = true;
        this.started = false;
        this.recording = hasListener;
        this.remainingBytes = (long) maxFileSize;
        this.data = new byte[4250000];
        this.slots = LogRecord.createArray(980);
        if (this.frameIndexRing == null)
            this.frameIndexRing = new int[frameLimit];
        if (this.frameIndexHead == null)
            this.frameIndexHead = new AtomicInteger(0);
        this.adasParams = params;
        this.liveMode = live;
        if (RideMonitor.captureEnabled && !this.liveMode && this.motionTracker == null)
            this.motionTracker = new MotionTracker(0, 0, rs.context, adasParams);
        this.allowedLength = new int[1];
        this.readPos = new AtomicInteger(0);
        // Starts at -1 so the first recordPacket brings it to 0.
        this.sequence = new AtomicInteger(-1);
        this.writePos = new AtomicInteger(0);
        this.pendingFrames = new AtomicInteger(0);
        this.frameCounter = 0;
        this.readPos2 = 0;
        this.writePos2 = 0;
        this.running = false;
        this.bytesReceived = 0L;
        this.keyFrameCount = 0;
        this.state = 0;
        config = rs;
        // The cache is replaced only when empty or cleared, so the first live instance keeps it.
        if (H264RingBuffer.cachedInstance == null || H264RingBuffer.cachedInstance.get() == null) {
            H264RingBuffer.cachedInstance = new SoftReference<>(this);
        }
        if (this.rollValues == null)
            this.rollValues = new float[1];
        if (this.pitchValues == null)
            this.pitchValues = new float[1];
        if (this.yawValues == null)
            this.yawValues = new float[1];
        if (this.speedValues == null)
            this.speedValues = new float[1];
        if (this.flagValues == null)
            this.flagValues = new boolean[1];
        if (this.headingValues == null)
            this.headingValues = new float[1];
        if (this.altitudeValues == null)
            this.altitudeValues = new float[1];
        if (this.latitudeValues == null)
            this.latitudeValues = new float[1];
        if (this.longitudeValues == null)
            this.longitudeValues = new float[1];
        if (this.accuracyValues == null)
            this.accuracyValues = new float[1];
        return;
    }

    /**
     * Returns null when no instance was cached or the soft reference has been cleared.
     */
    static H264RingBuffer getInstance() {
        if (H264RingBuffer.cachedInstance != null) {
            return H264RingBuffer.cachedInstance.get();
        }
        return null;
    }

    /**
     * Little-endian 32-bit read; the upper bytes wrap to the array start, but pos itself must
     * already be below 4,250,000. Bytes 01 00 00 00 give 1.
     */
    private static int readInt(byte[] buf, int pos) {
        int b0 = (buf[(pos + 3) % 4250000] << 24) & 0xFF000000;
        int b1 = (buf[(pos + 2) % 4250000] << 16) & 0x00FF0000;
        int b2 = (buf[(pos + 1) % 4250000] << 8) & 0x0000FF00;
        int b3 = buf[pos] & 0x000000FF;
        return b0 | b1 | b2 | b3;
    }

    /**
     * Little-endian 16-bit read with the same wrap; bytes 10 FF give 0xFF10, the short -240.
     */
    private static short readShort(byte[] buf, int pos) {
        int b0 = (buf[(pos + 1) % 4250000] << 8) & 0x0000FF00;
        int b1 = buf[pos] & 0x000000FF;
        return (short) (b0 | b1);
    }

    /**
     * Fills the slot at readPos and advances it. offset is where the packet's start code begins
     * and skipBytes its length, so data[offset + skipBytes] is taken as the NAL header byte.
     * newFrame 0 means length is still unknown and is fixed once the following packet arrives.
     */
    private void recordPacket(int newFrame, int offset, int length, long timestamp, int skipBytes) {
        this.closed = true;
        int idx = this.readPos.get();
        int writeIdx = this.writePos.get();
        int prevIdx = (idx + 980 - 1) % 980;
        this.slots[idx].satelliteCount = offset;
        this.slots[idx].sampleCount = this.frameCounter;
        this.slots[idx].timeMillis = timestamp;
        this.slots[idx].accuracy = length;
        this.slots[idx].type = data[(offset + skipBytes) % 4250000];
        byte nalType = (byte) (this.slots[idx].type & 0x1f);
        // Shifting the signed byte right by seven gives 0 when its top bit is clear and -1 when
        // set, so the tests against 0 below check that bit.
        byte refIdc = (byte) (this.slots[idx].type >> 7);
        this.lastTimestamp = BitUtil.readTimestamp();
        float[] rollSnap;
        float[] pitchSnap;
        float[] yawSnap;
        float[] speedSnap;
        boolean[] flagSnap;
        float[] headingSnap;
        float[] altitudeSnap;
        float[] latitudeSnap;
        float[] longitudeSnap;
        float[] accuracySnap;
        // An IDR unit (type 5) with the top bit clear takes a fresh sensor snapshot and has its
        // slot noted in frameIndexRing, so key frames can be located later.
        if (nalType == 5 && refIdc == 0) {
            this.sessionTag = TimeFormatter.formatCurrentTime();
            rollSnap = this.rollValues;
            pitchSnap = this.pitchValues;
            yawSnap = this.yawValues;
            speedSnap = this.speedValues;
            flagSnap = this.flagValues;
            headingSnap = this.headingValues;
            altitudeSnap = this.altitudeValues;
            latitudeSnap = this.latitudeValues;
            longitudeSnap = this.longitudeValues;
            accuracySnap = this.accuracyValues;
            SpeedTracker st = SpeedTracker.getInstance();
            if (st != null) {
                st.fillSnapshot(rollSnap, pitchSnap, yawSnap, speedSnap, flagSnap, headingSnap, altitudeSnap, latitudeSnap, longitudeSnap, accuracySnap);
            }
            int frameIdx = this.frameIndexHead.get();
            this.frameIndexRing[frameIdx] = idx;
            this.frameIndexHead.set((frameIdx + 1) % frameLimit);
            this.keyFrameCount = this.keyFrameCount + 1;
        }
        // Only coded-slice units (types 1 and 5) count as frames; readFrame decrements
        // pendingFrames under the same test, which keeps the two balanced.
        if (nalType == 5 || nalType == 1) {
            if (refIdc == 0) {
                this.pendingFrames.incrementAndGet();
                this.frameCounter = this.frameCounter + 1;
            }
        }
        // Each slot takes element 0 of the first eight snapshot arrays, into the fields listed
        // here rather than by matching names; non-key packets therefore repeat the last key-frame
        // snapshot, or zeros before the first.
        this.slots[idx].systemTime = this.lastTimestamp;
        this.slots[idx].heading = this.rollValues[0];
        this.slots[idx].latitude = this.pitchValues[0];
        this.slots[idx].speed = this.yawValues[0];
        this.slots[idx].pitch = this.speedValues[0];
        this.slots[idx].flagged = this.flagValues[0];
        this.slots[idx].roll = this.headingValues[0];
        this.slots[idx].yaw = this.altitudeValues[0];
        this.slots[idx].altitude = this.latitudeValues[0];
        // Packets from scanNalUnits arrive with length -1, so the previous slot's length becomes
        // the ring distance to this start code: a previous start at 4,249,990 and this one at 10
        // give 20.
        if (newFrame == 0) {
            this.slots[prevIdx].accuracy = (offset + 4250000 - this.slots[prevIdx].satelliteCount) % 4250000;
        }
        int nextIdx = (idx + 1) % 980;
        // Reaching writeIdx means the table has wrapped onto the consumer; overflow is flagged,
        // but readPos still advances.
        if (nextIdx == writeIdx) {
            this.overflow = true;
        }
        this.readPos.set(nextIdx);
        this.sequence.incrementAndGet();
        this.isEmpty = false;
        // Once readPos is more than 126 slots past state, running is set; with state 0 that is the
        // 127th packet. If RideMonitor then has no alert, no event and a stopCount of 0, capture
        // mode 1 is chosen, and event -350 is sent when a callback exists.
        if (!this.running) {
            int lead = (nextIdx - this.state) % 4250000;
            if (lead > 126) {
                this.running = true;
                if (!RideMonitor.alertSent && !RideMonitor.eventActive && RideMonitor.stopCount == 0) {
                    RideMonitor.captureMode = 1;
                    if (DriverMonitor.eventCallback != null) {
                        DriverMonitor.notifyEventCallback(-350, 0, 0);
                        RideMonitor.eventActive = true;
                        RideMonitor.alertSent = true;
                    }
                }
            }
        }
        return;
    }

    /**
     * Finds start codes between readPos2 and three bytes before writePos2, stopping once ten or
     * fewer bytes remain, so the last 13 stored bytes wait for the next call. Each code becomes a
     * slot with length -1 and a timestamp of 100000 times frameCounter, e.g. 300000 after three
     * frames.
     */
    private void scanNalUnits() {
        int pos = this.readPos2;
        int scanEnd = (this.writePos2 + 4250000 - 3) % 4250000;
        while ((scanEnd + 4250000 - pos) % 4250000 > 10) {
            if (this.data[pos] == 0) {
                int word = BitUtil.readWord(this.data, pos);
                int skip;
                // A word of 1 counts as a four-byte code; otherwise the word shifted right by
                // eight bits is compared, and a match counts as a three-byte code.
                if (word != 1) {
                    word >>= 8;
                    skip = 3;
                } else {
                    skip = 4;
                }
                if (word == 1) {
                    recordPacket(0, pos, -1, (long) 100000 * this.frameCounter, skip);
                    synchronized (this.lock) {
                        this.lock.notifyAll();
                    }
                    // Steps past the whole start code so its own bytes are not matched again.
                    pos = (pos + skip) % 4250000;
                    continue;
                }
            }
            pos = (pos + 1) % 4250000;
        }
        this.readPos2 = pos;
        return;
    }

    /**
     * Blocks until at least two slots are unread; the newest stays back because on the
     * scanNalUnits path its length is -1 until the next start code. The count is re-checked under
     * lock before wait, so a notifyAll sent between checks is not missed. Returns -1 when enough
     * slots were already unread, 1 otherwise.
     */
    final int waitForData() throws InterruptedException {
        int avail = (this.readPos.get() - this.writePos.get() + 980) % 980;
        int result = -1;
        while (avail <= 1) {
            synchronized (this.lock) {
                avail = (this.readPos.get() - this.writePos.get() + 980) % 980;
                if (avail <= 1) {
                    this.lock.wait();
                }
                result = 1;
            }
        }
        return result;
    }

    /**
     * Reads up to length bytes from in into data at writePos2, then parses complete '#'-framed
     * records from readPos2. Returns 2 when nothing could be stored, else 1; when only part fits,
     * chunk is cut to allowedLength and the rest stays unread in the stream.
     */
    @Override
    public final int addFromSocket(InputStream in, int length) {
        if (!this.started) {
            this.started = true;
            this.startTimeMs = SystemClock.elapsedRealtime();
        }
        this.bytesReceived = this.bytesReceived + length;

        int chunk = Math.min(length, 4250000);
        if (!hasSpace(chunk, this.readPos.get(), this.writePos.get())) {
            // If recording, the refused chunk is still read and written to the file, so the file
            // keeps bytes the ring drops; otherwise the stream is left untouched.
            if (this.allowedLength[0] == 0) {
                this.overflow = true;
                if (this.recording) {
                    byte[] buf = null;
                    int consumed = 0;
                    try {
                        buf = new byte[chunk];
                        consumed = in.read(buf, 0, chunk);
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                    }
                    if (this.recording && consumed > 0) {
                        writeToFile(buf, 0, consumed);
                    }
                }
                return 2;
            }
            chunk = this.allowedLength[0];
        }
        int remaining = chunk;
        int consumed = chunk;
        readLoop:
        while (remaining > 0) {
            // A read ending exactly at the array end takes the wrap branch. in.read may return
            // fewer bytes than asked, so this repeats until remaining is 0 or the stream ends.
            if (this.writePos2 + remaining < 4250000) {
                int bytesRead = -1;
                try {
                    bytesRead = in.read(this.data, this.writePos2, remaining);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
                if (bytesRead < 0) {
                    break;
                }
                if (this.recording) {
                    writeToFile(this.data, this.writePos2, bytesRead);
                }
                this.writePos2 = this.writePos2 + bytesRead;
                remaining = remaining - bytesRead;
            } else {
                // Fills to the array end, looping on short reads, then reads the rest into the
                // start; writePos2 becomes the count read there. From 4,249,000 a 3,000-byte chunk
                // puts 1,000 bytes at the end and up to 2,000 at 0.
                int wrapSize = 4250000 - this.writePos2;
                int toRead = wrapSize;
                int offset = 0;
                int bytesRead2 = 0;
                try {
                    while (toRead > 0) {
                        int bytesRead = in.read(this.data, this.writePos2 + offset, toRead);
                        if (bytesRead < 0) {
                            break readLoop;
                        }
                        toRead = toRead - bytesRead;
                        remaining = remaining - bytesRead;
                        offset = offset + bytesRead;
                    }
                    bytesRead2 = in.read(this.data, 0, consumed - wrapSize);
                    if (bytesRead2 < 0) {
                        break readLoop;
                    }
                    remaining = remaining - bytesRead2;
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
                if (this.recording) {
                    writeToFile(this.data, this.writePos2, wrapSize);
                    writeToFile(this.data, 0, bytesRead2);
                }
                this.writePos2 = bytesRead2;
            }
        }

        // Records start with eight '#' bytes, then a 64-bit timestamp, a record type and a payload length.
        // "mark" is the position kept for the next call; "head" is the position being scanned.
        int mark = this.readPos2;
        // Bytes stored but not yet parsed; records are only parsed while more than 100 remain.
        int scanLen = (this.writePos2 - mark + 4250000) % 4250000;
        int head = mark;
        while (scanLen - 100 > 0) {
            // Header layout: timestamp at bytes 8-15, type at 16, length at 24 and payload from
            // 32; the words at 20 and 28 are skipped.
            if (this.data[head] == 35 && this.data[(head + 1) % 4250000] == 35 && this.data[(head + 2) % 4250000] == 35 && this.data[(head + 3) % 4250000] == 35 && this.data[(head + 4) % 4250000] == 35 && this.data[(head + 5) % 4250000] == 35 && this.data[(head + 6) % 4250000] == 35 && this.data[(head + 7) % 4250000] == 35) {
                int pos = (head + 8) % 4250000;
                scanLen = scanLen - 8;
                int b0 = readInt(this.data, pos);
                pos = (pos + 4) % 4250000;
                // The low word is masked to unsigned so its sign bit cannot spill into the high 32
                // bits.
                long timestamp = b0 & 0xffffffffL | (long) readInt(this.data, pos) << 32;
                pos = (pos + 4) % 4250000;
                scanLen = scanLen - 4 - 4;
                int recType = readInt(this.data, pos);
                // An out-of-range type means the marker was not a real header; scanning resyncs
                // 500 bytes further on.
                if (recType < 0 || recType > 10) {
                    head = (pos + 500) % 4250000;
                    continue;
                }
                pos = (pos + 4) % 4250000;
                scanLen -= 4;
                pos = (pos + 4) % 4250000;
                scanLen -= 4;
                int recLen = readInt(this.data, pos);
                if (recLen < 0 || recLen > 4250000) {
                    head = (pos + 500) % 4250000;
                    continue;
                }
                pos = (pos + 8) % 4250000;
                scanLen -= 8;
                if (recType == 5) {
                    int tag = readInt(this.data, pos);
                    pos = (pos + 4) % 4250000;
                    scanLen -= 4;
                    if (tag < 0 || tag > 10) {
                        head = (pos + 500) % 4250000;
                        continue;
                    }
                    int sub = readInt(this.data, pos);
                    pos = (pos + 4) % 4250000;
                    scanLen -= 4;
                    if (tag == 1) {
                        short subType = readShort(this.data, pos);
                        head = (pos + 2) % 4250000;
                        scanLen -= 2;
                        // Subtype 1 holds three shorts and a divisor: ax 981 with scale 100 gives
                        // 9.81.
                        if (subType == 1) {
                            this.lastSampleTime = timestamp;
                            short ax = readShort(this.data, head);
                            pos = (head + 2) % 4250000;
                            scanLen -= 2;
                            short ay = readShort(this.data, pos);
                            pos = (pos + 2) % 4250000;
                            short az = readShort(this.data, pos);
                            pos = (pos + 2) % 4250000;
                            short scale = readShort(this.data, pos);
                            pos = (pos + 2) % 4250000;
                            this.prevAccel[0] = this.accel[0];
                            this.prevAccel[1] = this.accel[1];
                            this.prevAccel[2] = this.accel[2];
                            this.accel[0] = ax / (float) scale;
                            this.accel[1] = ay / (float) scale;
                            this.accel[2] = az / (float) scale;
                            pos = ((pos + 4) % 4250000 + 4) % 4250000;
                            scanLen = scanLen - 2 - 2 - 2 - 4 - 4;
                            // With sampleCount stepping 0, 2, 4, and so on, every fifth sample
                            // lands on a multiple of ten; on the other four the average with the
                            // previous sample is passed before the raw one.
                            if (RideMonitor.captureEnabled) {
                                if (this.sampleCount % 10 != 0) {
                                    this.smoothedAccel[0] = (this.accel[0] + this.prevAccel[0]) / 2.0f;
                                    this.smoothedAccel[1] = (this.accel[1] + this.prevAccel[1]) / 2.0f;
                                    this.smoothedAccel[2] = (this.accel[2] + this.prevAccel[2]) / 2.0f;
                                    if (this.motionTracker != null) {
                                        this.motionTracker.processAccel(this.smoothedAccel, timestamp);
                                    }
                                }
                                if (this.motionTracker != null) {
                                    this.motionTracker.processAccel(this.accel, timestamp);
                                }
                                this.sampleCount = this.sampleCount + 2;
                            }
                            head = (pos + 2) % 4250000;
                            scanLen -= 2;
                        }
                        // Tag-1 records count as consumed, so the resume point moves past them.
                        mark = head;
                        continue;
                    }
                    // Other tags skip sub bytes; if that passes the stored data, mark stays on the
                    // record's marker and the loop ends, so the record is parsed again once more
                    // bytes arrive.
                    if (sub < 0 || sub > 4250000) {
                        head = (pos + 500) % 4250000;
                        continue;
                    }
                    int next = (pos + sub) % 4250000;
                    scanLen = scanLen - sub;
                    if (scanLen > 0) {
                        mark = next;
                        head = next;
                        continue;
                    }
                    mark = head;
                    head = next;
                    continue;
                }
                // The whole payload becomes one packet, and the byte four past its start is read
                // as the header. If the payload is not fully stored, the swap below puts mark back
                // on the marker and the record is retried.
                if (recType == 0) {
                    mark = (pos + recLen) % 4250000;
                    scanLen = scanLen - recLen;
                    if (scanLen > 0) {
                        recordPacket(1, pos, recLen, timestamp, 4);
                        synchronized (this.lock) {
                            this.lock.notifyAll();
                        }
                        this.lastKeyTimestamp = timestamp;
                        head = mark;
                        continue;
                    }
                } else if (recType == 1) {
                    mark = (pos + recLen) % 4250000;
                    scanLen = scanLen - recLen;
                    if (scanLen > 0) {
                        // Split the record into NAL units at their 00 00 00 01 start codes.
                        boolean abort = false;
                        int nalStart = pos;
                        // Stopping three bytes before the record end keeps the four-byte read
                        // inside the record.
                        int nalEnd = (mark - 3 + 4250000) % 4250000;
                        int unitCount = 0;
                        while (true) {
                            if (nalStart == nalEnd) {
                                if (unitCount > 0) {
                                    this.packetLengths[unitCount - 1] = recLen;
                                }
                                break;
                            }
                            if (this.data[nalStart] != 0) {
                                nalStart = nalStart + 1;
                                nalStart %= 4250000;
                                continue;
                            }
                            int next4 = (((this.data[nalStart] << 24) & 0xFF000000) | (((this.data[(nalStart + 1) % 4250000] << 16) & 0x00FF0000) | (((this.data[(nalStart + 2) % 4250000] << 8) & 0x0000FF00) | (this.data[(nalStart + 3) % 4250000] & 0x000000FF))));
                            if (next4 != 1) {
                                nalStart = nalStart + 1;
                                nalStart %= 4250000;
                                continue;
                            }
                            byte nalType = (byte) (this.data[(nalStart + 4) % 4250000] & 0x1F);
                            if (unitCount == 0) {
                                this.startPositions[unitCount] = nalStart;
                            } else {
                                this.startPositions[unitCount] = nalStart;
                                this.packetLengths[unitCount - 1] = (this.startPositions[unitCount] - this.startPositions[unitCount - 1] + 4250000) % 4250000;
                                recLen = recLen - this.packetLengths[unitCount - 1];
                            }
                            unitCount = unitCount + 1;
                            // An IDR unit ends the split and takes all remaining bytes: for a
                            // 1,000-byte payload with units at 0, 12 and 20, the last an IDR, the
                            // lengths are 12, 8 and 980. If no start code is found, no packet is
                            // recorded.
                            if (nalType != 5) {
                                // A fifteenth unit that is not an IDR fills both arrays; the
                                // record is abandoned and scanning resumes 500 bytes past its end.
                                if (unitCount >= 15) {
                                    abort = true;
                                    break;
                                }
                                nalStart = nalStart + 4;
                                nalStart %= 4250000;
                                continue;
                            } else {
                                this.packetLengths[unitCount - 1] = recLen;
                            }
                            break;
                        }
                        if (abort) {
                            head = (mark + 500) % 4250000;
                        } else {
                            // Every unit is recorded in order with the record's timestamp.
                            for (int i = 0; i < unitCount; i++) {
                                recordPacket(1, this.startPositions[i], this.packetLengths[i], timestamp, 4);
                            }
                            this.lastKeyTimestamp = timestamp;
                            synchronized (this.lock) {
                                this.lock.notifyAll();
                                head = mark;
                            }
                        }
                        continue;
                    }
                } else {
                    // Remaining types also become one packet, but waiting readers are not woken
                    // here.
                    mark = (pos + recLen) % 4250000;
                    scanLen = scanLen - recLen;
                    if (scanLen > 0) {
                        recordPacket(1, pos, recLen, timestamp, 4);
                        head = mark;
                        continue;
                    }
                }
            } else {
                // For a non-marker byte, the swap below advances head by one and leaves mark on
                // the byte just checked.
                mark = (head + 1) % 4250000;
                scanLen = scanLen - 1;
            }
            // After an incomplete record, the same swap returns mark to the record's marker while
            // scanLen is already non-positive, which ends the loop.
            int prev = head;
            head = mark;
            mark = prev;
        }
        // The next call resumes parsing at mark.
        this.readPos2 = mark;
        return 1;
    }

    /**
     * Does nothing unless a file is open. Otherwise it closes the stream, renames pendingFile to
     * finalFile and registers it under streamTag, then renames every file in storageDir whose name
     * starts with "diagnostic" and ends in ".h264a" to ".h264" and registers each.
     */
    final synchronized void finishRecording() throws IOException {
        if (this.fileStream != null) {
            this.fileStream.flush();
            this.fileStream.close();
            this.fileStream = null;
            if (this.pendingFile != null && this.pendingFile.exists()) {
                this.pendingFile.renameTo(this.finalFile);
                ClipRegistry reg = ClipRegistry.getInstance();
                if (reg != null) {
                    reg.register(this.streamTag, "diagnostic_raw", -1, -1, TimeFormatter.formatCurrentTime(), 0.0f, 0.0f, 0.0f);
                }
            }
            RideMonitor.resetRecordingFlags();
            this.pendingFile = null;
            this.finalFile = null;
            try {
                String dirPath = RideMonitor.storageDir + File.separator + ".";
                File dir = new File(dirPath);
                // When the directory cannot be listed, listFiles gives null and the resulting
                // exception is caught and printed below.
                File[] files = dir.listFiles();
                for (int i = 0; i < files.length; i++) {
                    if (files[i].isFile()) {
                        String name = files[i].getName();
                        if (name.endsWith(".h264a") & name.startsWith("diagnostic")) {
                            String newName = name.replace(".h264a", ".h264");
                            File target = new File(RideMonitor.storageDir + File.separator + newName);
                            files[i].renameTo(target);
                            ClipRegistry reg = ClipRegistry.getInstance();
                            if (reg != null) {
                                reg.register(newName, "diagnostic_raw", -1, -1, TimeFormatter.formatCurrentTime(), 0.0f, 0.0f, 0.0f);
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Clears recording first so writeToFile ignores further data; an IOException from closing is
     * printed, not thrown.
     */
    final void stopRecording() {
        this.recording = false;
        try {
            finishRecording();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }

    /**
     * Appends to pendingFile, opening it lazily on the first write; nothing is written while not
     * recording or once remainingBytes is not positive. The budget is subtracted first, so the
     * write that crosses zero is stored in full and then the file is closed and -6008 is sent.
     */
    private void writeToFile(byte[] buf, int offset, int length) {
        if (this.recording) {
            if (this.remainingBytes > 0) {
                if (this.fileStream == null) {
                    this.pendingFile = new File(this.pendingFileName);
                    this.finalFile = new File(this.finalFileName);
                    try {
                        this.fileStream = new FileOutputStream(this.pendingFile, true);
                    } catch (FileNotFoundException fnfe) {
                        fnfe.printStackTrace();
                    }
                }
                if (this.fileStream != null) {
                    try {
                        this.remainingBytes = this.remainingBytes - length;
                        this.fileStream.write(buf, offset, length);
                        if (this.remainingBytes < 0) {
                            finishRecording();
                            try {
                                WifiConnectionManager mgr = (WifiConnectionManager) this.listener;
                                if (mgr != null) {
                                    mgr.markDirty();
                                }
                            } catch (RemoteException re) {
                                re.printStackTrace();
                            }
                            if (DriverMonitor.eventCallback != null && this.config != null) {
                                RecorderService.getScale();
                                DriverMonitor.notifyEventCallback(-6008, 0, 0);
                            }
                        }
                        // Each write reports the remaining budget in KiB as event -6007: 1,048,576
                        // minus 4,096 leaves 1,044,480, sent as 1020.
                        if (DriverMonitor.eventCallback != null && this.config != null) {
                            RecorderService.getScale();
                            DriverMonitor.notifyEventCallback(-6007, (int) (this.remainingBytes / 1024), 0);
                        }
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Copies length bytes of src into the ring, then scans for start codes. Returns 2 when none
     * fit, though the bytes still go to the file while recording; when only part fits, only the
     * first allowedLength bytes are kept.
     */
    final int addFromBuffer(byte[] src, int length) {
        if (!this.started) {
            this.started = true;
            this.startTimeMs = SystemClock.elapsedRealtime();
        }
        this.bytesReceived = this.bytesReceived + length;
        if (!hasSpace(length, this.readPos.get(), this.writePos.get())) {
            if (this.allowedLength[0] == 0) {
                this.overflow = true;
                if (this.recording) {
                    writeToFile(src, 0, length);
                }
                return 2;
            }
            length = this.allowedLength[0];
        }
        // From writePos2 4,249,000 a 3,000-byte copy puts 1,000 bytes at the end and 2,000 at 0,
        // leaving writePos2 at 2,000.
        if (this.writePos2 + length < 4250000) {
            System.arraycopy(src, 0, this.data, this.writePos2, length);
            if (this.recording) {
                writeToFile(this.data, this.writePos2, length);
            }
            this.writePos2 = this.writePos2 + length;
        } else {
            int wrapSize = 4250000 - this.writePos2;
            System.arraycopy(src, 0, this.data, this.writePos2, wrapSize);
            System.arraycopy(src, wrapSize, this.data, 0, length - wrapSize);
            if (this.recording) {
                writeToFile(this.data, this.writePos2, wrapSize);
                writeToFile(this.data, 0, length - wrapSize);
            }
            this.writePos2 = length - wrapSize;
        }
        scanNalUnits();
        return 1;
    }

    /**
     * The slot at writeIdx is the oldest unread packet, and its start offset bounds the free
     * space. With that start at 1,000 and writePos2 at 4,249,000, 2,000 bytes are free, so a
     * 3,000-byte packet is cut to 2,000.
     */
    private boolean hasSpace(int pktSize, int readIdx, int writeIdx) {
        int dataSize = this.data.length;
        int slotCount = this.slots.length;
        // A packet larger than the whole array can never fit, so it fails with an exception
        // instead of a partial length.
        if (pktSize > dataSize) {
            throw new RuntimeException("Enormous packet: " + pktSize + " vs. buffer " + dataSize);
        }
        // Before the first packet there is no unread data to protect.
        if (this.isEmpty) {
            return true;
        }
        if (!RideMonitor.trafficAllSignEngine) {
            boolean signEngine = RideMonitor.trafficSignEngineEnabled;
        }
        // The table counts as full one slot early, since equal indices mean empty, so at most 979
        // slots are unread.
        if ((readIdx + 1) % slotCount == writeIdx) {
            this.allowedLength[0] = 0;
            return false;
        }
        int distance = (this.slots[writeIdx].satelliteCount + dataSize - this.writePos2) % dataSize;
        this.lastDistance[0] = distance;
        if (pktSize > distance) {
            this.allowedLength[0] = distance;
            return false;
        }
        return true;
    }

    /**
     * Waits like waitForData, then copies the oldest unread packet into output followed by a zero
     * byte and returns its fields through the one-element arrays. pendingOut and overflowOut are
     * taken before waiting. Returns null when output lacks room, but the slot is consumed anyway.
     */
    final ByteBuffer readFrame(ByteBuffer output, int[] sampleCounts, String[] timestamps, int[] sizeOut, boolean[] overflowOut, int[] pendingOut, int[] frameOut, float[] speedOut, byte[] typeOut) throws InterruptedException {
        int readIdx = this.readPos.get();
        int writeIdx = this.writePos.get();
        int avail = (readIdx - writeIdx + 980) % 980;
        pendingOut[0] = avail;
        overflowOut[0] = this.overflow;
        while (avail <= 1) {
            synchronized (this.lock) {
                readIdx = this.readPos.get();
                writeIdx = this.writePos.get();
                avail = (readIdx - writeIdx + 980) % 980;
                if (avail <= 1) {
                    this.lock.wait();
                }
            }
        }
        // recordPacket stored the start offset in satelliteCount and the length in accuracy.
        int dataIdx = this.slots[writeIdx].satelliteCount;
        int size = this.slots[writeIdx].accuracy;
        int endIdx = dataIdx + size;
        int result = -1;
        try {
            if (endIdx < 4250000) {
                output.put(this.data, dataIdx, size);
                output.put((byte) 0);
            } else {
                int wrapSize = 4250000 - dataIdx;
                output.put(this.data, dataIdx, wrapSize);
                output.put(this.data, 0, size - wrapSize);
                output.put((byte) 0);
            }
        } catch (BufferOverflowException boe) {
            boe.printStackTrace();
            result = 1;
        }
        byte type = this.slots[writeIdx].type;
        sampleCounts[0] = this.slots[writeIdx].sampleCount;
        byte headerByte = type;
        timestamps[0] = String.valueOf(this.slots[writeIdx].timeMillis);
        // The slot's speed field was filled from yawValues[0] by recordPacket.
        float headingValue = this.slots[writeIdx].speed;
        sizeOut[0] = size;
        speedOut[0] = headingValue;
        // Reports the count before this packet's decrement below.
        frameOut[0] = this.pendingFrames.get();
        byte nalType = (byte) (headerByte & 0x1f);
        byte refIdc = (byte) (headerByte >> 7);
        if (nalType == 5 || nalType == 1) {
            if (refIdc == 0) {
                this.pendingFrames.decrementAndGet();
            }
        }
        typeOut[0] = headerByte;
        // Advancing writePos frees the slot and, through hasSpace, its bytes.
        this.writePos.set((writeIdx + 1) % 980);
        this.isEmpty = false;
        if (result == 1) {
            return null;
        }
        return output;
    }
}
