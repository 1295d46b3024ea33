package dalladex.lib;

import android.content.Context;

import java.lang.ref.SoftReference;

/**
 * The vehicle's motion as the sensor thread and the recorder read it: speed, acceleration and
 * position come from the shared SpeedTracker that LocationService feeds; the camera's mounting
 * comes from the stream parameters the camera reports.
 */
final class MotionTracker
{
    /**
     * True while the vehicle stands (speed below 1 m/s, or no speed at all).
     */
    static volatile boolean stationaryFlag = true;
    private static volatile byte streamParam = -1;
    private static SoftReference<MotionTracker> instance;

    private final SpeedTracker tracker;

    MotionTracker(int width, int height, Context context, ADASParams adasParams)
    {
        SpeedTracker shared = SpeedTracker.getInstance();
        this.tracker = shared != null ? shared : new SpeedTracker(context.getApplicationContext());
        instance = new SoftReference<>(this);
    }

    static MotionTracker getInstance()
    {
        return instance != null ? instance.get() : null;
    }

    static void stop()
    {
        instance = null;
        stationaryFlag = true;
    }

    static float getScale()
    {
        return SpeedTracker.getScaleFactor();
    }

    static int queryMode(int[] mode, boolean[] active)
    {
        return SpeedTracker.queryDataSource(mode, active);
    }

    static float pickValue(boolean condition, float value, float fallback)
    {
        return SpeedTracker.selectValue(condition, value, fallback);
    }

    /**
     * Fills the default event thresholds from the trip configuration.
     */
    static void fillDefaults(float[] thresholds)
    {
        SpeedTracker.forwardDriverState(thresholds);
    }

    /**
     * The current speed in m/s, -1 without a recent fix.
     */
    static float currentSpeed()
    {
        SpeedTracker t = SpeedTracker.getInstance();
        float speed = t != null ? t.getSpeed() : -1.0f;
        stationaryFlag = speed < 1.0f;
        return speed;
    }

    /**
     * The speed change per second over the last five seconds; direction[0] is positive when the
     * vehicle sped up, negative when it slowed down. -1 without enough samples.
     */
    static float readSpeed(int[] direction)
    {
        SpeedTracker t = SpeedTracker.getInstance();
        return t != null ? t.computeAcceleration(5, direction, 0.0f) : -1.0f;
    }

    static void captureSnapshot(float[] latitude, float[] longitude, float[] speed, float[] bearing, boolean[] hasFix,
            float[] accuracy, float[] accelX, float[] accelY, float[] first, float[] second)
    {
        SpeedTracker t = SpeedTracker.getInstance();
        if (t != null) {
            t.fillSnapshot(latitude, longitude, speed, bearing, hasFix, accuracy, accelX, accelY, first, second);
        } else {
            hasFix[0] = false;
        }
    }

    /**
     * The camera's mounting, as its stream parameters report it.
     */
    static void applyStreamParam(byte param)
    {
        streamParam = param;
    }

    /**
     * An accelerometer sample of the camera (in g).
     */
    final void processAccel(float[] accel, long timestamp)
    {
        synchronized (tracker.dataLock) {
            tracker.accelX = accel[0];
            tracker.accelY = accel[1];
        }
    }

    final boolean matchesState(int mounting)
    {
        return streamParam == mounting;
    }

    /**
     * out[0] is 1 while the vehicle stands, out[1] 100 with a GPS fix and 0 without.
     */
    final void readSnapshot(float[] out)
    {
        currentSpeed();
        out[0] = stationaryFlag ? 1.0f : 0.0f;
        out[1] = tracker.hasFix ? 100.0f : 0.0f;
    }
}
