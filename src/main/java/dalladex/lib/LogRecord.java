/*
 * Mutable holder for one logged record, with plain package-private fields and no validation;
 * createArray fills every slot with a new record so callers never see null entries.
 */
package dalladex.lib;

final class LogRecord {
    boolean flagged;
    byte type;
    long timeMillis;
    long systemTime;
    int satelliteCount;
    int sampleCount;
    int accuracy;
    float roll;
    float pitch;
    float yaw;
    float latitude;
    float altitude;
    float speed;
    float heading;

    final long getTimeSeconds() {
        return this.timeMillis / 1000L;
    }

    static LogRecord[] createArray(int size) {
        LogRecord[] records = new LogRecord[size];
        int i = records.length;
        while (i > 0) {
            --i;
            records[i] = new LogRecord();
        }
        return records;
    }

    final boolean isEventType() {
        byte t = getType();
        return t == 1 || t == 5;
    }

    final boolean isTypeSeven() {
        return getType() == 7;
    }

    /**
     * Keeps the low five bits: a stored type of 37 gives 5, which isEventType accepts, while
     * toString prints the raw 37.
     */
    final byte getType() {
        return (byte) (this.type & 31);
    }

    @Override
    public final String toString() {
        return "time:" + getTimeSeconds() + " type:" + this.type + " systemTime:" + this.systemTime;
    }
}
