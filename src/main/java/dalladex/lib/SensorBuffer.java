/*
 * Holds sample history arrays and the latest value and rate for a sensor stream. It is registered
 * as a process-wide instance through a SoftReference, so getInstance returns null once it is
 * released or collected. The constructor sizes the arrays (10 history, 200 raw and 60 slow
 * entries), fills them with -1 through reset, and registers itself. release clears the arrays and
 * the static reference.
 */
package dalladex.lib;

import java.lang.ref.SoftReference;
import java.util.concurrent.atomic.AtomicBoolean;

final class SensorBuffer {
    static SoftReference<SensorBuffer> instance = null;
    boolean ready = false;
    int historySize = 10;
    int[] timeHistory;
    int[] valueHistory;
    int head;
    int sampleCount;
    int cursor;
    int[] rawTimes;
    int[] rawValues;
    int rawCount;
    int[] slowTimes;
    int[] slowValues;
    int slowCount;
    float value;
    float rate;
    float altValue;
    float altRate;
    AtomicBoolean updating;
    private byte state = -1;
    private DriverEventListener eventListener = null;

    static SensorBuffer getInstance() {
        if (SensorBuffer.instance != null) {
            return SensorBuffer.instance.get();
        }
        return null;
    }

    /**
     * Writes one value and one rate into index 0 of the given arrays. It uses the alt pair while
     * updating is set, otherwise the main pair, and zeros when updating is null.
     */
    final void getValues(float[] rates, float[] values) {
        if (this.updating != null) {
            if (this.updating.get()) {
                values[0] = this.altValue;
                rates[0] = this.altRate;
                return;
            }
            values[0] = this.value;
            rates[0] = this.rate;
            return;
        }
        values[0] = 0.0f;
        rates[0] = 0.0f;
    }

    /**
     * Returns -10 without touching the arrays when RideMonitor.statusFlag is 1. Otherwise it sets
     * codes[0] to -2 and flags[0] to true, and returns -2.
     */
    static int checkStatus(int[] codes, boolean[] flags) {
        if (RideMonitor.statusFlag == 1) {
            return -10;
        }
        codes[0] = -2;
        flags[0] = true;
        return -2;
    }

    SensorBuffer() {
        this.timeHistory = new int[this.historySize];
        this.valueHistory = new int[this.historySize];
        this.head = 0;
        this.sampleCount = 0;
        this.cursor = 0;
        this.rawTimes = new int[200];
        this.rawValues = new int[200];
        this.rawCount = 0;
        this.slowTimes = new int[60];
        this.slowValues = new int[60];
        this.slowCount = 0;
        this.value = 0.0f;
        this.rate = 0.0f;
        this.altValue = 0.0f;
        this.altRate = 0.0f;
        this.updating = new AtomicBoolean(false);
        if (this.updating != null) {
            this.updating.set(false);
        }
        reset();
        // Registers only when no live instance exists, so a second buffer does not replace one
        // that is still referenced.
        if (instance == null || instance.get() == null) {
            instance = new SoftReference<>(this);
        }
        this.state = (byte) 1;
    }

    final void reset() {
        // -1 marks an empty entry in every history array.
        for (int i = 0; i < this.historySize; i++) {
            this.timeHistory[i] = -1;
            this.valueHistory[i] = -1;
        }
        for (int i = 0; i < 200; i++) {
            this.rawTimes[i] = -1;
            this.rawValues[i] = -1;
        }
        for (int i = 0; i < 60; i++) {
            this.slowTimes[i] = -1;
            this.slowValues[i] = -1;
        }
    }

    final void release() {
        reset();
        instance = null;
        this.ready = false;
    }
}
