/*
 * Tracks speed, position and travelled distance during a ride and raises driver events through
 * DriverMonitor's callback. The latest fix sits in package-visible fields guarded by dataLock.
 * fillSnapshot copies them out and blanks anything older than 8 s, while a ten-entry speed and
 * time buffer feeds computeAcceleration. updateCalibration has to end calibration before
 * updateSpeedLimit can report overspeed, and both take limits from UserConfig thresholds via
 * forwardDriverState. One tracker is shared through a static SoftReference that the first
 * constructor sets and release clears.
 */
package dalladex.lib;

import android.content.Context;
import android.os.SystemClock;

import java.lang.ref.SoftReference;

final class SpeedTracker {
    private long startTime = -1000000000000L;
    private final int sampleCapacity = 10;
    /**
     * Paired with timeBuffer by index. -1 marks an empty entry, which computeAcceleration skips
     * because its speed is negative.
     */
    float[] speedBuffer = new float[this.sampleCapacity];
    long[] timeBuffer = new long[this.sampleCapacity];
    int bufferIndex = 0;
    boolean overspeedFlag = false;
    boolean stationaryFlag = false;
    boolean disabled = false;
    long lastFixTimestamp = -1;
    float latitude = 0.0f;
    float longitude = 0.0f;
    float speed = -10.0f;
    float bearing = -10.0f;
    float accuracy = -10.0f;
    float accelX = 0.0f;
    float accelY = 0.0f;
    boolean hasFix = false;
    final Object dataLock = new Object();
    private final int lowThreshold = 80;
    private final int highThreshold = 120;
    int defaultSpeedLimit = 120;
    int speedLimit = 120;
    boolean calibrating = true;
    long lastStatusTime = -1;
    long lastSensorTime = -1;
    private long lastSpeedTime = -1;
    private long lastWarnTime = -1;
    private byte warnCount = 0;
    private float prevLongitude = 0.0f;
    private float prevLatitude = 0.0f;
    private float lastDistance = 0.0f;
    private long lastDistanceTime = -1;
    float totalDistance = 0.0f;
    private boolean rideActive = false;
    private DriverEventListener listener = null;
    long lastAlertTime = -1;
    long lastCheckTime = -1;
    boolean active = false;
    private int[] statusHolder = new int[1];
    private float[] speedSamples = new float[20];
    private float[] timeSamples = new float[20];
    private float[] gpsSamples = new float[20];
    private int[] sampleTicks = new int[20];
    private int[] sampleIds = new int[20];
    float lastLatitude = -1.0f;
    float lastLongitude = -1.0f;
    float lastAltitude = -1.0f;
    long lastFixTime = 0;
    long lastGpsTime = 0;
    private final int minSpeed = 50;
    boolean initialized = false;
    boolean ready = false;
    final Object syncLock = new Object();
    float[] calibrationBuffer = new float[10];
    private byte status = -1;
    private Context appContext = null;
    float averageSpeed = 0.0f;
    float maxAccel = 0.0f;
    float minAccel = 0.0f;
    float peakX = 0.0f;
    float peakY = 0.0f;
    float peakZ = 0.0f;
    static SoftReference<SpeedTracker> instance = null;

    /**
     * Registers itself only when no reference is held, so the first tracker stays shared until
     * release clears the field.
     */
    SpeedTracker(Context appContext) {
        this.appContext = appContext;
        this.startTime = -1000000000000L;
        this.initialized = false;
        this.ready = false;
        this.prevLongitude = 0.0f;
        this.prevLatitude = 0.0f;
        this.lastDistance = 0.0f;
        this.lastDistanceTime = -1;
        this.totalDistance = 0.0f;
        this.overspeedFlag = false;
        this.stationaryFlag = false;
        this.latitude = 0.0f;
        this.longitude = 0.0f;
        this.speed = -10.0f;
        this.bearing = -10.0f;
        this.accuracy = -10.0f;
        this.accelX = 0.0f;
        this.accelY = 0.0f;
        this.hasFix = false;
        this.lastStatusTime = -1;
        this.lastSensorTime = -1;
        this.lastWarnTime = -1;
        this.warnCount = (byte) 0;
        reset();
        if (instance == null) {
            instance = new SoftReference<>(this);
        }
        this.status = (byte) 1;
    }

    static SpeedTracker getInstance() {
        if (instance != null) {
            return instance.get();
        }
        return null;
    }

    /**
     * Reports overspeed at most once per 120 s and only after calibration. Speed in m/s is rounded
     * to km/h, so 36 m/s gives 130. That value must exceed speedLimit by more than 2, so with a
     * limit of 120 the trigger is 123. The excess is divided by 1.61, so (130 - 120) / 1.61 is
     * sent as 6. lastSpeedTime moves on whenever the trigger is passed, even if nothing is sent.
     */
    final void updateSpeedLimit(float speedMs, long now) {
        long elapsedSec = (int) ((now - this.lastSpeedTime) / 1000);
        // A clock that went back restarts the wait from now rather than blocking until it catches
        // up.
        if (elapsedSec < 0) {
            this.lastSpeedTime = now;
            elapsedSec = 0;
        }
        if (elapsedSec <= 120 || this.calibrating) {
            return;
        }
        int speedLimitKmh = (int) (0.5f + (3.6f * speedMs));
        if (speedLimitKmh > this.speedLimit + 2) {
            int[] outId = new int[1];
            boolean[] outActive = new boolean[1];
            queryDataSource(outId, outActive);
            if (outActive[0]) {
                int speedLimitMph = (int) ((speedLimitKmh - this.speedLimit) / 1.61f);
                forwardDriverState(this.calibrationBuffer);
                // The scale factor is also 1.0 when no UserConfig exists, so events still go out
                // then.
                if (DriverMonitor.eventCallback != null && getScaleFactor() == 1.0f) {
                    DriverMonitor.notifyEventCallback(-12, (int) (this.speedLimit + 0.5f), speedLimitMph);
                }
            }
            this.lastSpeedTime = now;
        }
    }

    /**
     * Ends calibration once more than 20 s have passed since lastCheckTime. The new limit is
     * threshold slot 3 times 1.61, e.g. 75 gives 120. Without a user configuration the limit
     * stays as it is.
     */
    final void updateCalibration(long now) {
        // lastCheckTime starts at -1, so once the clock reads more than about 21 s the first call
        // ends calibration. After a backward clock jump the negative elapsedSec cannot exceed 20.
        if (this.calibrating) {
            int elapsedSec = (int) ((now - this.lastCheckTime) / 1000);
            if (elapsedSec < 0) {
                this.lastCheckTime = now;
            }
            if (elapsedSec > 20) {
                this.calibrating = false;
                this.speedLimit = this.defaultSpeedLimit;
                RideMonitor.getInstance();
                forwardDriverState(this.calibrationBuffer);
                if (UserConfig.getInstance() != null) {
                    this.speedLimit = (int) (this.calibrationBuffer[3] * 1.61d);
                }
            }
        }
    }

    /**
     * initialized is checked again inside syncLock so that a caller which waited on the lock skips
     * the work. The snapshot is discarded, and only the side effects of fillSnapshot remain, such
     * as cleared flags or a -14 warning.
     */
    final void initialize() {
        if (!this.initialized) {
            synchronized (this.syncLock) {
                if (!this.initialized) {
                    float[] latitudeOut = new float[1];
                    float[] longitudeOut = new float[1];
                    float[] speedOut = new float[1];
                    float[] accuracyOut = new float[1];
                    float[] accelXOut = new float[1];
                    float[] accelYOut = new float[1];
                    float[] firstSensorOut = new float[1];
                    float[] secondSensorOut = new float[1];
                    float[] bearingOut = new float[1];
                    boolean[] hasFixOut = new boolean[1];
                    queryDataSource(new int[1], new boolean[1]);
                    fillSnapshot(latitudeOut, longitudeOut, speedOut, bearingOut, hasFixOut, accuracyOut, accelXOut, accelYOut, firstSensorOut, secondSensorOut);
                    this.initialized = true;
                }
            }
        }
    }

    static void verifyDeviceConfig() {
        if (RideMonitor.swapChroma) {
            int previewIndex = RideMonitor.previewIndex;
        }
    }

    /**
     * Slot 4 of the UserConfig thresholds, or 1.0 without a config. Events are sent only when it
     * is exactly 1.0.
     */
    static float getScaleFactor() {
        UserConfig config = UserConfig.getInstance();
        return config != null ? config.thresholds[4] : 1.0f;
    }

    /**
     * Scales the longitude difference by the cosine of the mean latitude and combines it with the
     * latitude difference as a flat distance. Degrees are then turned into kilometres on a 6371 km
     * radius. Longitude comes before latitude in the arguments. Two points 0.01 degrees of
     * latitude apart give about 1.11 km.
     */
    private static float haversineDistance(float lon1, float lat1, float lon2, float lat2) {
        double dx = lon1 - lon2;
        double avgLat = (lat1 + lat2) / 2.0f;
        double cos = Math.cos(avgLat * 3.141592653589793d / 180.0d);
        double scaledDx = dx * cos;
        double dy = lat1 - lat2;
        return (float) (Math.sqrt(scaledDx * scaledDx + dy * dy) * 0.017453292519943295d * 6371.0d);
    }

    /**
     * Runs at most every 10 s and only with non-zero latitude and longitude, so 0 counts as no
     * fix. The first accepted call anchors the previous point at the current one and adds 0.
     */
    final void updateDistance(long now) {
        if (!this.disabled) {
            long elapsedSec = (now - this.lastDistanceTime) / 1000;
            boolean enoughTime = elapsedSec >= 10 && this.latitude != 0.0f && this.longitude != 0.0f;
            if (enoughTime) {
                if (this.lastDistanceTime == -1) {
                    this.lastDistanceTime = now;
                    this.prevLatitude = this.latitude;
                    this.prevLongitude = this.longitude;
                }
                // After 10 s a move under 560 m counts. A 700 m jump is dropped without moving the
                // anchor or lastDistanceTime, so the next check measures from the old point over a
                // longer time.
                float distKm = haversineDistance(this.longitude, this.latitude, this.prevLongitude, this.prevLatitude);
                // Ignore jumps faster than 56 m/s
                if (Math.round(1000.0f * distKm) < 56.0f * elapsedSec) {
                    this.totalDistance += distKm;
                    this.lastDistanceTime = now;
                    this.prevLatitude = this.latitude;
                    this.prevLongitude = this.longitude;
                    this.lastDistance = distKm;
                }
            }
        }
    }

    static int forwardDriverState(float[] f) {
        UserConfig config = UserConfig.getInstance();
        if (config != null) {
            config.fillThresholds(f);
        }
        return 1;
    }

    /**
     * Presets id -2 and active true for SensorBuffer.checkStatus to overwrite. Without a
     * SensorBuffer it returns -1000 with the presets kept, so callers still treat the source as
     * active.
     */
    static int queryDataSource(int[] outId, boolean[] outActive) {
        outId[0] = -2;
        outActive[0] = true;
        return SensorBuffer.getInstance() != null ? SensorBuffer.checkStatus(outId, outActive) : -1000;
    }

    /**
     * Copies the fix in one locked read so all values come from the same update. Staleness changes
     * only the copies and the two flags, never the stored fix that updateDistance uses.
     */
    final void fillSnapshot(float[] latitudeOut, float[] longitudeOut, float[] speedOut, float[] bearingOut, boolean[] hasFixOut, float[] accuracyOut, float[] accelXOut, float[] accelYOut, float[] firstSensorOut, float[] secondSensorOut) {
        long now = SystemClock.elapsedRealtime();
        long elapsedSec = (now - this.lastStatusTime) / 1000;
        long elapsedSensorSec = (now - this.lastSensorTime) / 1000;
        synchronized (this.dataLock) {
            latitudeOut[0] = this.latitude;
            longitudeOut[0] = this.longitude;
            speedOut[0] = this.speed;
            accuracyOut[0] = this.accuracy;
            accelXOut[0] = this.accelX;
            accelYOut[0] = this.accelY;
            hasFixOut[0] = this.hasFix;
            bearingOut[0] = this.bearing;
        }
        secondSensorOut[0] = 0.0f;
        firstSensorOut[0] = 0.0f;
        SensorBuffer buffer = SensorBuffer.getInstance();
        if (buffer != null) {
            buffer.getValues(firstSensorOut, secondSensorOut);
        }
        // lastStatusTime is -1 after construction or reset, so position reads as absent until it
        // is set: zero coordinates, accuracy -10 and no fix. Speed and bearing go stale by
        // lastSensorTime instead and are then marked -10.
        if (elapsedSec > 8) {
            latitudeOut[0] = 0.0f;
            longitudeOut[0] = 0.0f;
            accuracyOut[0] = -10.0f;
            accelXOut[0] = 0.0f;
            accelYOut[0] = 0.0f;
            hasFixOut[0] = false;
            this.stationaryFlag = false;
        }
        if (elapsedSensorSec > 8) {
            speedOut[0] = -10.0f;
            bearingOut[0] = -10.0f;
            this.overspeedFlag = false;
        }
        // After more than 600 s without sensor data, having had some before, a -14 warning goes
        // out. It is sent at most every 300 s and at most four times until reset clears warnCount.
        if (elapsedSensorSec > 600 && this.lastSensorTime > 0) {
            int[] outId = new int[1];
            boolean[] outActive = new boolean[1];
            queryDataSource(outId, outActive);
            if (outActive[0] && (now - this.lastWarnTime) / 1000 > 300 && this.warnCount < 4) {
                this.lastWarnTime = now;
                this.warnCount = (byte) (this.warnCount + 1);
                if (DriverMonitor.eventCallback != null && getScaleFactor() == 1.0f) {
                    DriverMonitor.notifyEventCallback(-14, 0, 0);
                }
            }
        }
    }

    /**
     * Clearing both timestamps makes fillSnapshot and getSpeed treat data as stale. Clearing
     * initialized lets initialize run again.
     */
    final void reset() {
        this.lastStatusTime = -1;
        this.lastSensorTime = -1;
        this.warnCount = (byte) 0;
        for (int i = 0; i < 10; i++) {
            this.speedBuffer[i] = -1.0f;
            this.timeBuffer[i] = -1;
        }
        this.initialized = false;
        this.ready = false;
    }

    /**
     * Returns -1 when sensor data is 10 s old or more, when the clock reads before lastSensorTime,
     * or when there is no fix.
     */
    final float getSpeed() {
        long elapsedSec = (SystemClock.elapsedRealtime() - this.lastSensorTime) / 1000;
        if (elapsedSec < 10 && elapsedSec >= 0) {
            synchronized (this.dataLock) {
                if (this.hasFix) {
                    return this.speed;
                }
                return -1.0f;
            }
        }
        return -1.0f;
    }

    /**
     * Considers samples no older than spanSec + 3 seconds and needs at least half that count,
     * rounded down, so spanSec 5 gives an 8 s window and 4 samples. Returns the max minus min
     * speed divided by the whole seconds between them. The signed max-minus-min time gap goes to
     * outSpanSec, so a positive gap means the maximum came later. Returns -1 when data is stale or
     * too sparse, the gap exceeds the window, or the maximum is not above threshold.
     */
    final float computeAcceleration(int spanSec, int[] outSpanSec, float threshold) {
        long now = SystemClock.elapsedRealtime();
        int windowSize = spanSec + 3;
        int minSamples = windowSize >> 1;
        int elapsedSec = (int) ((now - this.lastSensorTime) / 1000);
        if (elapsedSec >= 10 || elapsedSec < 0) {
            return -1.0f;
        }
        long maxTimeFound = -1;
        long minTimeFound = -1;
        byte extremaFound = 0;
        float maxSpeed = -10000.0f;
        float minSpeed = 10000.0f;
        int sampleCount = 0;
        for (int k = 0; k < 10; k++) {
            int ageSec = (int) ((now - this.timeBuffer[k]) / 1000);
            if (ageSec <= windowSize && this.speedBuffer[k] >= 0.0f) {
                sampleCount++;
                // Any counted sample sets both bits, since every valid speed passes the -10000 and
                // 10000 starting values. Ties keep the first index.
                if (this.speedBuffer[k] > maxSpeed) {
                    maxSpeed = this.speedBuffer[k];
                    maxTimeFound = this.timeBuffer[k];
                    extremaFound = (byte) (extremaFound | 1);
                }
                if (this.speedBuffer[k] < minSpeed) {
                    minSpeed = this.speedBuffer[k];
                    minTimeFound = this.timeBuffer[k];
                    extremaFound = (byte) (extremaFound | 2);
                }
            }
        }
        if (extremaFound != 3 || sampleCount < minSamples) {
            return -1.0f;
        }
        outSpanSec[0] = (int) ((maxTimeFound - minTimeFound) / 1000);
        int abs = Math.abs(outSpanSec[0]);
        if (abs <= windowSize && abs >= 0 && maxSpeed > threshold) {
            float diff = maxSpeed - minSpeed;
            // A zero gap or flat speed returns 0.1 instead of dividing. A max of 20 and a min of
            // 14 three seconds apart give 2.0.
            if (abs == 0 || diff == 0.0f) {
                return 0.1f;
            }
            return diff / abs;
        }
        return -1.0f;
    }

    /**
     * Clearing the shared reference makes getInstance return null and lets the next constructed
     * tracker register.
     */
    final void release() {
        reset();
        instance = null;
        this.active = false;
    }

    /**
     * Returns value when condition holds and value is non-negative, otherwise -1.
     */
    static float selectValue(boolean condition, float value, float fallback) {
        float result = -1.0f;
        if (condition && value >= 0.0f) {
            result = value;
        } else {
            int sign = fallback > 0.0f ? 1 : fallback == 0.0f ? 0 : -1;
        }
        return result;
    }
}
