/*
 * Base for a fixed ring of LogRecord slots with atomic read and write positions; the arrays and
 * counters are supplied from outside this class. waitForSlot blocks until the read position is at
 * least three slots ahead of a target index, counted around the ring. wrapIndex and distance do
 * the modular arithmetic on slots.length.
 */
package dalladex.lib;

import android.os.SystemClock;

import java.util.concurrent.atomic.AtomicInteger;

abstract class RingBuffer
{
    byte[] data;
    LogRecord[] slots = null;
    AtomicInteger readPos = null;
    AtomicInteger writePos = null;
    AtomicInteger sequence;
    private int lastIndex = -1;
    private byte threshold = 20;
    private int maxBytes = 4250000;
    private int minCount = 10;
    private int timeoutMs = 980;

    final Object lock = new Object();
    boolean running = false;
    int state = 0;
    boolean closed = false;

    RingBuffer() {

    }

    /**
     * Returns the slot, or null on timeout or interrupt. readPos is re-read after every wake, and
     * each wait lasts only the time left. Example with 8 slots and index 5: readPos 6 gives
     * (6-5+8)%8 = 1, so the call waits; readPos 0 gives 3, so slot 5 is returned.
     */
    final LogRecord waitForSlot(int index, int timeout) {
        long deadline = (long) timeout + SystemClock.elapsedRealtime();
        // A negative index would give a negative remainder and an out-of-bounds slot access.
        int _index = index % this.slots.length;
        int readPosition;
        for (readPosition = this.readPos.get(); this.distance(_index, readPosition) < 3; readPosition = this.readPos.get()) {
            long remaining = deadline - SystemClock.elapsedRealtime();
            if (remaining <= 0L) break;
            synchronized (this.lock) {
                try {
                    this.lock.wait(remaining);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    // The catch clears the thread's interrupt flag, and null is returned as for a
                    // timeout.
                    return null;
                }
            }
        }
        return this.distance(_index, readPosition) < 3 ? null : this.slots[_index];
    }

    /**
     * Adding the length first maps -1 to length-1; this holds for indexes from -length upward.
     */
    final int wrapIndex(int index) {
        LogRecord[] slotsToUse = this.slots;
        return (index + slotsToUse.length) % slotsToUse.length;
    }

    /**
     * Returns how many steps position lies ahead of index around the ring, from 0 to length-1 for
     * in-range inputs.
     */
    private int distance(int index, int position) {
        LogRecord[] slotsToUse = this.slots;
        int difference = position - index;
        int shifted = difference + slotsToUse.length;
        return shifted % slotsToUse.length;
    }
}
