/*
 * Hands out a fixed number of reusable Slot objects, all created in the constructor. inUse marks
 * each index free (-1) or taken (1), and usedCount counts the taken ones. acquire and release
 * change both under lock and call notifyAll on it afterwards. Results are reported through
 * status[0]: 1 for success, 2 for a full pool.
 */
package dalladex.lib;

import java.util.concurrent.atomic.AtomicInteger;

final class SlotPool {
    private byte capacity = 0;
    private Slot[] slots = null;
    private byte[] inUse = null;
    private AtomicInteger usedCount = null;
    private final Object lock = new Object();

    /**
     * capacity is a byte, so the pool holds at most 127 slots; a negative value makes the array
     * allocation throw.
     */
    SlotPool(byte capacity) {
        this.capacity = capacity;
        this.usedCount = new AtomicInteger(0);
        this.slots = new Slot[this.capacity];
        this.inUse = new byte[this.capacity];
        for (int i = 0; i < this.capacity; i = (byte) (i + 1)) {
            this.inUse[i] = -1;
            this.slots[i] = new Slot();
        }
    }

    final Slot acquire(byte[] data, String name, int id, byte[] status) {
        Slot slot = null;
        status[0] = 0;
        // compareAndSet with the same expected and new value only tests whether the pool is full,
        // letting a full pool return status 2 without taking the lock.
        if (this.usedCount.compareAndSet(this.capacity, this.capacity)) {
            status[0] = 2;
            return null;
        }
        byte freeIndex = -1;
        synchronized (this.lock) {
            // The lowest free index wins. If another thread took the last slot after the quick
            // check, freeIndex stays -1 and status 2 is returned.
            for (byte index = 0; index < this.capacity; index = (byte) (index + 1)) {
                if (this.inUse[index] == -1) {
                    freeIndex = index;
                    break;
                }
            }
            if (freeIndex != -1) {
                slot = this.slots[freeIndex];
                slot.data = data;
                slot.name = name;
                slot.offset = 0;
                slot.id = id;
                this.inUse[freeIndex] = 1;
                this.usedCount.incrementAndGet();
                this.lock.notifyAll();
            }
        }
        if (slot != null) {
            status[0] = 1;
        } else {
            status[0] = 2;
        }
        return slot;
    }

    /**
     * Finds the slot by id, not by reference: the first index, free or taken, whose id equals
     * slot.id. An id with no match changes nothing.
     */
    final void release(Slot slot) {
        byte found = -1;
        for (byte index = 0; index < this.capacity; index = (byte) (index + 1)) {
            if (this.slots[index].id == slot.id) {
                found = index;
                break;
            }
        }
        if (found != -1) {
            synchronized (this.lock) {
                this.inUse[found] = -1;
                this.slots[found].id = -1;
                this.slots[found].data = null;
                this.slots[found].offset = 0;
                this.usedCount.decrementAndGet();
                this.lock.notifyAll();
            }
        }
    }

    /**
     * Marks entries free and resets usedCount; slot contents stay as they are.
     */
    final void clear() {
        if (this.inUse != null) {
            for (byte index = 0; index < this.capacity; index = (byte) (index + 1)) {
                this.inUse[index] = -1;
            }
        }
        this.usedCount.set(0);
    }
}
