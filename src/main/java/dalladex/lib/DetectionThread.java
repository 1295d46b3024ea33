/*
 * Runs lane and vehicle detection on camera frames as a worker thread fed by processFrame. While
 * running is set, processFrame queues each frame with its location and speed readings in
 * frameQueue; otherwise it returns the frame to the recorder at once. run waits briefly for an
 * accelerometer sample unless the vision model is in use, then runDetection creates the two native
 * detectors and loops over the queue. Each pass peeks the head frame, runs lane detection and
 * calibration above one speed and vehicle and tailgating checks above another, raises callbacks
 * and event images or videos, and only then takes the frame off the queue and hands it to
 * recorderService.onFrameConsumed. cancel interrupts the loop, while shutdown and drainAndRelease
 * clear running; drainAndRelease also hands back the queued frames and frees the native handles.
 */
package dalladex.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Process;
import android.os.SystemClock;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Worker thread that takes frames from frameQueue, runs native lane and vehicle detection on them,
 * raises events, and hands every frame it takes back to recorderService.onFrameConsumed, whether or
 * not it was processed.
 */
final class DetectionThread extends Thread implements LaneAnalyzer {
    private boolean initialized = false;
    private boolean stopped = true;
    /**
     * Set at the start of run and cleared by cancel, shutdown and drainAndRelease. It is volatile
     * because processFrame reads it on the caller's thread to decide whether to queue a frame or
     * hand it straight back, while runDetection's loop reads it on this thread.
     */
    private volatile boolean running = false;
    private int width = 1280;
    private int height = 720;
    private SensorDataQueue frameQueue = null;
    private RecorderService recorderService = null;
    private AtomicInteger frameCount = null;
    private CrashLogger crashLogger = null;
    /**
     * Counts frames that processFrame receives while detection is not running; it is reset only
     * when it passes 600, not when detection starts.
     */
    private int idleFrames = 0;
    private LaneListener laneListener = null;
    private SharedPreferences lanePrefs = null;
    private boolean active = true;
    private boolean destroyed = false;
    private ADASParams adasParams = null;
    /**
     * Passed to native vehicle detection on each call. runDetection sets slot 0 to 1 and slot 1 to
     * ten times the focal length, then applySpeedThreshold rescales slot 1 from the ADAS settings
     * and once more from sensor fusion.
     */
    private int[] vehicleThresholds = new int[2];
    /**
     * Written by setSensitivityLevel as 10, 20 or 30; runDetection starts it at 20.
     */
    private int[] sensitivity = new int[1];
    /**
     * Filled by FrameSource.loadCameraParams when the vision model is off: slot 0 becomes the
     * focal length and the threshold base, and slots 1 to 3 go to initializeForVehicleDetect, the
     * last two cast to int.
     */
    private float[] cameraParams = new float[4];
    private final float defaultFocalLength = 2.3F;

    private final float speedScale = 1.13F;

    private final float speedOffset = 1.17F;

    /**
     * Multiplies the vehicle threshold for sensitivity level 20, as level30Factor does for 30,
     * each rounded to nearest: a threshold of 23 becomes 22 at level 20 (23 × 0.9565 + 0.5 ≈ 22.5,
     * truncated) and 21 at level 30 (23 × 0.913 + 0.5 ≈ 21.5).
     */
    private final float level20Factor = 0.9565F;

    private final float level30Factor = 0.913F;

    /**
     * Only stores its arguments and opens the preferences; nothing native is created here and
     * running stays false, so frames passed to processFrame before run starts go straight back to
     * the recorder. recorderService must not be null, since its context is read here.
     */
    DetectionThread(int width, int height, SensorDataQueue frameQueue, RecorderService recorderService, AtomicInteger frameCount, LaneListener laneListener, ADASParams adasParams)
    {
        this.frameQueue = frameQueue;
        this.width = width;
        this.height = height;
        this.initialized = false;
        this.stopped = false;
        this.recorderService = recorderService;
        this.frameCount = frameCount;
        this.laneListener = laneListener;
        this.crashLogger = CrashLogger.getInstance();
        this.adasParams = adasParams;
        if (this.lanePrefs == null) {
            // This file holds the lane calibration that runDetection reads at start and rewrites
            // each time a calibration is accepted.
            this.lanePrefs = this.recorderService.context.getSharedPreferences("laneInfoPref", Context.MODE_PRIVATE);
        }
    }

    @Override
    public final void run()
    {
        // The default handler applies to every thread in the process that has no handler of its
        // own, not only to this one.
        Thread.setDefaultUncaughtExceptionHandler(this.crashLogger);
        // From here on processFrame queues frames instead of returning them, even during the
        // accelerometer wait below, so frames can pile up before runDetection starts consuming
        // them.
        this.running = true;
        if (RideMonitor.useVisionModel) {
            runDetection();
            return;
        }
        try
        {
            // wait up to about a second for the first accelerometer sample
            boolean ready = this.recorderService.calibrationValues[0] != -2.0F;
            // The check runs after each sleep, so the loop gives up after 11 sleeps, about 1.1 s.
            // Detection then starts even without a sample. A value of -2.0 in calibrationValues[0]
            // is treated as "no sample yet".
            int attempts = 0;
            while (!ready)
            {
                Thread.sleep(100L);
                ready = this.recorderService.calibrationValues[0] != -2.0F;
                if (++attempts > 10) {
                    break;
                }
            }
            // An interrupt during the wait ends run without starting detection, so the native
            // handles are never created; the frames queued during the wait are handed back.
            runDetection();
        }
        catch (InterruptedException e)
        {
            // The fresh arrays hold 0, so this call drains the queue and clears running but
            // destroys no detector.
            drainAndRelease(new long[1], new long[1]);
        }
    }

    /**
     * Interrupting wakes a blocked sleep, peekBlocking or takeBlocking, and runDetection answers
     * with drainAndRelease. Being synchronized, it cannot run in the middle of a processFrame
     * call, which uses the same lock.
     */
    final synchronized void cancel()
    {
        this.running = false;
        interrupt();
    }

    /**
     * Clears running without interrupting, so runDetection stops only after finishing its current
     * pass, and not while it is blocked in peekBlocking waiting for a frame. onDestroy has an
     * empty body.
     */
    final synchronized void shutdown()
    {
        this.running = false;
        onDestroy();
    }

    // hands the queued frames on to the recorder and frees the native detectors
    private void drainAndRelease(long[] vehicleHandle, long[] laneHandle)
    {
        // Clears running first so that processFrame queues nothing after the drain.
        shutdown();
        // takeBlocking fills these per-frame outputs; only frameTime is used, as the time passed
        // to onFrameConsumed.
        String[] frameFile = new String[1];
        float[] latitude = new float[1];
        float[] longitude = new float[1];
        float[] speed = new float[1];
        float[] heading = new float[1];
        boolean[] gpsFix = new boolean[1];
        float[] accuracy = new float[1];
        int[] frameTime = new int[1];
        float[] bearing = new float[1];
        float[] altitude = new float[1];
        long[] timestamp = new long[1];
        byte[] frameFlag = new byte[1];
        try
        {
            // An interrupted take is printed and the count is checked again, so the drain goes on
            // until getCount reports 0; any other exception ends the drain but not the release
            // below.
            while (this.frameQueue.getCount() > 0)
            {
                try
                {
                    byte[] frame = this.frameQueue.takeBlocking(frameTime, frameFile, latitude, longitude, speed, heading, gpsFix, accuracy, bearing, altitude, timestamp, frameFlag);
                    this.recorderService.onFrameConsumed(frame, 16, frameTime[0]);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // Each destroy swallows its native exception, so a failure freeing the lane detector still
        // lets the vehicle detector be freed.
        if (laneHandle[0] != 0L)
        {
            try
            {
                NativeLMLibFunc.destroyForlaneDetect(laneHandle);
            }
            catch (nativeException e)
            {
            }
        }
        if (vehicleHandle[0] != 0L) {
            try
            {
                NativeLMLibFunc.destroyForVehicleDetect(vehicleHandle);
            }
            catch (nativeException e)
            {
            }
        }
    }

    /**
     * Rescales vehicleThresholds[1] for a sensitivity level of 0 to 30 and a factor; levels
     * outside that range change nothing. With the vision model the value is rebuilt from the
     * factor alone, so a later call replaces an earlier one; without it the current value is
     * multiplied, so calls compound.
     */
    private void applySpeedThreshold(int level, float factor)
    {
        if ((level < 0) || (level > 30)) {
            return;
        }
        if (RideMonitor.useVisionModel)
        {
            // Example: factor 1.0 gives (1.13 + 1.17 + 0.05) × 10 ≈ 23.5, truncated to 23, which
            // then becomes 22 at level 20 or 21 at level 30.
            this.vehicleThresholds[1] = ((int) ((factor * 1.13F + 1.17F + 0.05F) * 10.0F));
            if (level == 20) {
                this.vehicleThresholds[1] = ((int) (this.vehicleThresholds[1] * this.level20Factor + 0.5F));
            } else if (level == 30) {
                this.vehicleThresholds[1] = ((int) (this.vehicleThresholds[1] * this.level30Factor + 0.5F));
            }
        }
        else if (!RideMonitor.useVisionModel)
        {
            // Example: a threshold of 23 at level 10 with factor 0.8 keeps 23 through the level
            // step and becomes (int)(18.4 + 0.5) = 18.
            if (level == 20) {
                this.vehicleThresholds[1] = ((int) (this.vehicleThresholds[1] * this.level20Factor + 0.5F));
            } else if (level == 30) {
                this.vehicleThresholds[1] = ((int) (this.vehicleThresholds[1] * this.level30Factor + 0.5F));
            }
            this.vehicleThresholds[1] = ((int) (this.vehicleThresholds[1] * factor + 0.5F));
        }
        RideMonitor.getInstance();
    }

    /**
     * Maps a level of 0 to 30 onto 10, 20 or 30: exactly 20 and 30 keep their value, and every
     * other level in range, 0 and 25 included, becomes 10. Out-of-range levels leave the value as
     * it was.
     */
    private void setSensitivityLevel(int level)
    {
        if ((level < 0) || (level > 30)) {
            return;
        }
        this.sensitivity[0] = 10;
        if (level == 20) {
            this.sensitivity[0] = 20;
        } else if (level == 30) {
            this.sensitivity[0] = 30;
        }
        RideMonitor.getInstance();
    }

    /**
     * All per-ride state lives in locals here, and both native handles are created and freed
     * within one call. Each loop pass peeks the head frame, processes it, and takes it off the
     * queue only at the end, so the queue still counts the frame while it is being processed.
     */
    private void runDetection()
    {
        int[] laneValues = new int[10];
        int[] defaultLaneValues = new int[10];
        int[] followDistance = new int[1];
        int[] vehicleInfo = new int[10];
        byte[] vehicleState = new byte[1];
        byte[] laneState = new byte[1];
        int[] vehicleBoxes = new int[40];
        int[] vehicleCount = new int[1];
        int[] laneParams = new int[20];
        int[] laneResults = new int[20];
        int[] frameTime = new int[1];
        String[] frameFile = new String[1];
        long[] laneHandle = new long[1];
        long[] vehicleHandle = new long[1];
        float[] latitude = new float[1];
        float[] longitude = new float[1];
        float[] speed = new float[1];
        float[] heading = new float[1];
        boolean[] gpsFix = new boolean[1];
        float[] accuracy = new float[1];
        float[] bearing = new float[1];
        float[] altitude = new float[1];
        long[] timestamp = new long[1];
        byte[] frameFlag = new byte[1];
        // Lane bottom row passed to overlays and vehicle detection. It starts 5 rows above the
        // bottom edge, for example 715 for a height of 720, and is replaced by any positive
        // laneParams[9] from lane detection.
        int laneBottom = this.height - 5;
        String[] rideInfo = new String[5];
        float[] awValues = new float[10];
        // Sensor-fusion settings are fetched at most once per run, and only when reporting is
        // enabled; see the check inside the loop.
        boolean syncPending = !RideMonitor.reportingDisabled;
        int[] vehicleStatus = new int[2];
        FrameEventRecorder eventRecorder;
        // Still images of calibrations and voice notifications are recorded only when video is
        // enabled at start; each use checks for null.
        if (RideMonitor.videoEnabled) {
            eventRecorder = new FrameEventRecorder(this.recorderService.context, this.width, this.height);
        } else {
            eventRecorder = null;
        }
        // Android thread priority -1 is one step more urgent than the default of 0.
        Process.setThreadPriority(-1);
        int laneInit = 0;
        try
        {
            // A native exception leaves laneInit at 0, so whether detection runs then rests on the
            // handle test below.
            laneInit = NativeLMLibFunc.initializeForlaneDetect(laneHandle, this.width, this.height, 10);
        }
        catch (nativeException e)
        {
        }
        int vehicleInit;
        // With the vision model this stays 2.3, giving a starting vehicle threshold of 23.
        float focalLength = 2.3F;
        try
        {
            int[] initOut = new int[1];
            if (RideMonitor.useVisionModel)
            {
                vehicleInit = NativeLMLibFunc.initializeForVehicleDetect(vehicleHandle, this.width, this.height, 2.3F, 2.2F, 1280, 720, 1, initOut);
            }
            else
            {
                int paramsStatus = FrameSource.loadCameraParams(this.cameraParams, this.recorderService);
                // Read before paramsStatus is checked, so the threshold below comes from
                // cameraParams[0] even when the fixed parameters are used for init.
                focalLength = this.cameraParams[0];
                if (paramsStatus == 0) {
                    vehicleInit = NativeLMLibFunc.initializeForVehicleDetect(vehicleHandle, this.width, this.height, focalLength, this.cameraParams[1], (int) this.cameraParams[2], (int) this.cameraParams[3], 1, initOut);
                } else {
                    // A non-zero status falls back to fixed parameters, with the final flag 0
                    // instead of 1.
                    vehicleInit = NativeLMLibFunc.initializeForVehicleDetect(vehicleHandle, this.width, this.height, 4.0F, 1.4F, 3200, 2400, 0, initOut);
                }
            }
        }
        catch (nativeException e)
        {
            vehicleInit = -1;
        }
        int handlesReleased;
        // Detection runs only if both handles were set and neither init returned -1. Otherwise the
        // queued frames are handed back and any handle made is freed here, the loop never starts,
        // and handlesReleased = 1 stops the exit path from calling drainAndRelease again.
        if ((laneHandle[0] != 0L) && (vehicleHandle[0] != 0L) && (laneInit != -1) && (vehicleInit != -1))
        {
            handlesReleased = 0;
        }
        else
        {
            drainAndRelease(vehicleHandle, laneHandle);
            handlesReleased = 1;
        }
        // Built-in lane calibration, also kept in defaultLaneValues as the fallback for each
        // preference key read below, so a missing key takes the built-in value while the others
        // take stored ones.
        laneValues[0] = 100;
        laneValues[1] = -28000;
        laneValues[2] = -100;
        laneValues[3] = 100000;
        defaultLaneValues[0] = laneValues[0];
        defaultLaneValues[1] = laneValues[1];
        defaultLaneValues[2] = laneValues[2];
        defaultLaneValues[3] = laneValues[3];
        if (this.lanePrefs.getBoolean("pref_storeLaneFlag", false))
        {
            laneValues[0] = this.lanePrefs.getInt("pref_lanVal0", defaultLaneValues[0]);
            laneValues[1] = this.lanePrefs.getInt("pref_lanVal1", defaultLaneValues[1]);
            laneValues[2] = this.lanePrefs.getInt("pref_lanVal2", defaultLaneValues[2]);
            laneValues[3] = this.lanePrefs.getInt("pref_lanVal3", defaultLaneValues[3]);
        }
        // Starts as true only with the vision model; when ADASParams are given, calibrationSkipped
        // decides instead. While false, the vehicle and tailgate checks wait for a lane
        // calibration from the native results.
        boolean calibrated = RideMonitor.useVisionModel;
        this.sensitivity[0] = 20;
        this.vehicleThresholds[0] = 1;
        // Example: the 2.3 vision focal length gives a base threshold of 23, which
        // applySpeedThreshold then rescales.
        this.vehicleThresholds[1] = ((int) (focalLength * 10.0F));

        boolean autoSensitivity;
        byte ldwVideoFlag;
        int ldwVideoParam;
        boolean ldwVideoDisabled;
        boolean ldwEnabled;
        byte driftVideoFlag;
        int driftVideoParam;
        boolean driftVideoDisabled;
        boolean driftEnabled;
        byte tailgateVideoFlag;
        int tailgateVideoParam;
        boolean tailgateVideoDisabled;
        boolean tailgateEnabled;
        if (this.adasParams != null)
        {
            autoSensitivity = this.adasParams.autoSensitivityEnabled;
            ldwVideoFlag = this.adasParams.ldwVideoFlag;
            ldwVideoParam = this.adasParams.ldwVideoParam;
            ldwVideoDisabled = this.adasParams.ldwVideoDisabled;
            ldwEnabled = this.adasParams.ldwEnabled;
            driftVideoFlag = this.adasParams.laneDriftVideoFlag;
            driftVideoParam = this.adasParams.laneDriftVideoParam;
            driftVideoDisabled = this.adasParams.laneDriftVideoDisabled;
            driftEnabled = this.adasParams.laneDriftEnabled;
            tailgateVideoFlag = this.adasParams.tailgateVideoFlag;
            tailgateVideoParam = this.adasParams.tailgateVideoParam;
            tailgateVideoDisabled = this.adasParams.tailgateVideoDisabled;
            tailgateEnabled = this.adasParams.tailgateEnabled;
            // ADAS levels are multiplied by 10, so 2 and 3 pick the 20 and 30 cases, 0 and 1 the
            // default case, and 4 or more yields 40 or more, which both setters ignore.
            int speedLevel = this.adasParams.tailgateSensitivityLevel * 10;
            float speedFactor = this.adasParams.tailgateSensitivity;
            new StringBuilder("TG Sensitivity : ").append(speedFactor).append(" : ").append(speedLevel);
            applySpeedThreshold(speedLevel, speedFactor);
            setSensitivityLevel(this.adasParams.sensitivityLevel * 10);
            if (this.adasParams.calibrationSkipped) {
                calibrated = true;
            } else {
                calibrated = false;
            }
        }
        else
        {
            // Without ADASParams every alert and its video are on, and each video flag and
            // parameter is -1; autoSensitivity is on, so sensor fusion later sets the thresholds.
            autoSensitivity = true;
            tailgateEnabled = true;
            tailgateVideoDisabled = false;
            ldwEnabled = true;
            driftEnabled = true;
            ldwVideoDisabled = false;
            driftVideoDisabled = false;
            driftVideoFlag = -1;
            driftVideoParam = -1;
            ldwVideoFlag = -1;
            ldwVideoParam = -1;
            tailgateVideoFlag = -1;
            tailgateVideoParam = -1;
            // The event videos below take their seconds before and after from the defaults.
            this.adasParams = new ADASParams();
        }
        int defaultCalibPending;
        int calibNotified;
        // When calibrated from the start, the stored lane values are announced once as the default
        // calibration, and the calibration-done callback -118 with argument 0 is suppressed.
        // Otherwise the default announcement never happens, and -118 fires on the first accepted
        // native calibration.
        if (calibrated) {
            defaultCalibPending = 1;
            calibNotified = 1;
        } else {
            defaultCalibPending = 0;
            calibNotified = 0;
        }
        frameTime[0] = 0;
        // Starting at -1 makes the first gap for lane and vehicle detection the first frame's
        // timestamp plus one; negative gaps from out-of-order timestamps are clamped to 0 below.
        long lastLaneTimestamp = -1L;
        String eventFile = "null";
        long lastVehicleTimestamp = -1L;
        byte[] frame = null;
        // Rate-limit times start at 0 on the elapsedRealtime clock, so the first event of each
        // kind is not held back once the device has been up longer than the limit.
        long lastDriftTime = 0L;
        long lastTailgateRemovedTime = 0L;
        long lastTailgateTime = 0L;
        long lastVoiceTime = 0L;
        long lastLdwTime = 0L;
        // Vehicle state reported by the previous pass's vehicle detection; a value of 1 changes
        // how frames are skipped and enables the tailgating checks.
        byte vehicleMode = 0;
        int firstProgress = 1;
        // Starting at -3000 lets the first calibration be accepted as soon as frameTime exceeds 0
        // (1 − (−3000) = 3001 > 3000); afterwards a new one needs frameTime to advance by more
        // than 3000.
        int lastCalibFrame = -3000;
        int closeFollowSeen = 0;
        int calibProgress = 0;
        while (this.running)
        {
            try
            {
                // Thread.interrupted also clears the flag. drainAndRelease clears running, so the
                // continue ends the loop, and handlesReleased keeps the exit path from releasing
                // again.
                if (Thread.interrupted())
                {
                    drainAndRelease(vehicleHandle, laneHandle);
                    vehicleMode = 0;
                    handlesReleased = 1;
                    continue;
                }
                // The peek leaves the frame queued and fills the per-frame arrays from it; the
                // frame is removed by the takeBlocking at the end of the pass.
                frame = this.frameQueue.peekBlocking(frameTime, frameFile, latitude, longitude, speed, heading, gpsFix, accuracy, bearing, altitude, timestamp, frameFlag);
                if (syncPending)
                {
                    // The fetch waits until frameTime exceeds 200. awValues slot 5 gives the
                    // threshold level, slot 7 its factor and slot 6 the sensitivity level. With
                    // autoSensitivity off, the flag stays set but the fetch never happens.
                    if ((frameTime[0] > 200) && (autoSensitivity) && (!RideMonitor.reportingDisabled))
                    {
                        RecorderService.updateSensorFusion(awValues);
                        applySpeedThreshold((int) awValues[5], awValues[7]);
                        RideMonitor.getInstance();
                        setSensitivityLevel((int) awValues[6]);
                        RideMonitor.getInstance();
                        syncPending = false;
                    }
                }
                // skip frames that piled up in the queue
                if (vehicleMode == 1) {
                    // With a vehicle in view, every queued frame but the newest is handed back
                    // unprocessed, and each re-peek refreshes frame and the per-frame arrays to
                    // the new head.
                    while (this.frameQueue.getCount() > 1)
                    {
                        byte[] skipped = this.frameQueue.takeBlocking(frameTime, frameFile, latitude, longitude, speed, heading, gpsFix, accuracy, bearing, altitude, timestamp, frameFlag);
                        this.recorderService.onFrameConsumed(skipped, 16, frameTime[0]);
                        frame = this.frameQueue.peekBlocking(frameTime, frameFile, latitude, longitude, speed, heading, gpsFix, accuracy, bearing, altitude, timestamp, frameFlag);
                    }
                }
                else
                {
                    // Otherwise frames are dropped only while the queue is full, one at a time
                    // until a slot is free.
                    while (this.frameQueue.isFull())
                    {
                        byte[] skipped = this.frameQueue.takeBlocking(frameTime, frameFile, latitude, longitude, speed, heading, gpsFix, accuracy, bearing, altitude, timestamp, frameFlag);
                        this.recorderService.onFrameConsumed(skipped, 16, frameTime[0]);
                        frame = this.frameQueue.peekBlocking(frameTime, frameFile, latitude, longitude, speed, heading, gpsFix, accuracy, bearing, altitude, timestamp, frameFlag);
                    }
                }

                float currentSpeed = speed[0];
                // Lane detection runs only above speed 14, a stricter cut than the 10 used for
                // vehicle detection.
                if ((laneHandle[0] != 0L) && (currentSpeed > 14.0F))
                {
                    // laneParams and laneResults are both written by the native call, so values
                    // from the last frame are cleared first.
                    for (int index = 0; index < 20; index++) {
                        laneParams[index] = 0;
                    }
                    for (int index = 0; index < 20; index++) {
                        laneResults[index] = 0;
                    }
                    long sinceLastLane = timestamp[0] - lastLaneTimestamp;
                    if (sinceLastLane < 0L) {
                        sinceLastLane = 0L;
                    }
                    // laneParams[0] = 1 marks a gap: a clamped negative gap, or more than 450
                    // since the last lane-processed frame, for example after the speed dropped
                    // below the cut and rose again.
                    if ((sinceLastLane <= 0L) || (sinceLastLane > 450L)) {
                        laneParams[0] = 1;
                    }
                    // After the call, laneParams[1] triggers the drift event, [8] the departure
                    // side, [9] the lane bottom and [10] calibration progress; laneResults[5..8]
                    // hold a new calibration when [5] is non-zero.
                    laneParams[1] = 20;
                    NativeLMLibFunc.processFrameForlaneDetect(laneHandle, frame, this.width, this.height, laneParams, laneResults, laneState);
                    RideMonitor.getInstance();
                    // report calibration progress until the lane model is calibrated
                    if ((calibProgress < 100) && (!calibrated))
                    {
                        // The first pass announces progress 0 once, and the flag is cleared even
                        // if no callback is set at that moment.
                        if (firstProgress != 0)
                        {
                            firstProgress = 0;
                            if ((DriverMonitor.eventCallback != null) && (this.recorderService != null))
                            {
                                RecorderService.getInstance();
                                DriverMonitor.notifyEventCallback(-122, 0, 0);
                            }
                        }
                        // The percent is laneParams[10] itself, for example 37 → 0.37 → 37. It is
                        // sent only when it rises, so repeats and drops are not reported, and
                        // reporting stops at 100 or on calibration.
                        double progress = laneParams[10] / 100.0F;
                        int percent = (int) (progress * 100.0);
                        if (percent - calibProgress > 0)
                        {
                            calibProgress = percent;
                            if ((DriverMonitor.eventCallback != null) && (this.recorderService != null))
                            {
                                RecorderService.getInstance();
                                DriverMonitor.notifyEventCallback(-122, percent, 0);
                            }
                        }
                    }
                    if (laneParams[9] > 0) {
                        laneBottom = laneParams[9];
                    }

                    // A non-zero laneResults[5] carries a new calibration. It is accepted at most
                    // once per 3000 of frameTime, replacing laneValues[0..3] and persisting them
                    // for the next run.
                    int sinceCalib = frameTime[0] - lastCalibFrame;
                    if ((laneResults[5] != 0) && (sinceCalib > 3000))
                    {
                        lastCalibFrame = frameTime[0];
                        laneValues[0] = laneResults[5];
                        laneValues[1] = laneResults[6];
                        laneValues[2] = laneResults[7];
                        laneValues[3] = laneResults[8];
                        if (this.lanePrefs != null)
                        {
                            SharedPreferences.Editor editor = this.lanePrefs.edit();
                            if (editor != null)
                            {
                                editor.putBoolean("pref_storeLaneFlag", true);
                                editor.putInt("pref_lanVal0", laneValues[0]);
                                editor.putInt("pref_lanVal1", laneValues[1]);
                                editor.putInt("pref_lanVal2", laneValues[2]);
                                editor.putInt("pref_lanVal3", laneValues[3]);
                                // commit writes synchronously on this thread.
                                editor.commit();
                            }
                        }
                        // From this pass on, vehicle detection and the tailgate checks may run.
                        calibrated = true;
                        if (this.laneListener != null) {
                            this.laneListener.onLaneInfo(laneValues);
                        }
                        String imageFile;
                        if ((RideMonitor.videoEnabled) && (eventRecorder != null))
                        {
                            // frame now refers to the array drawLaneOverlay returns, and that
                            // array is what vehicle detection and onFrameConsumed receive for this
                            // pass.
                            frame = FrameSource.drawLaneOverlay(frame, laneResults, this.width, this.height, laneBottom);
                            this.recorderService.readRideInfo(rideInfo);
                            String eventName = "eventTGCalib_" + rideInfo[0] + "_" + rideInfo[1] + "_" + rideInfo[2] + "_" + (int) currentSpeed + "_" + laneValues[0] + "_" + laneValues[1] + "_" + laneValues[2] + "_" + laneValues[3] + "_" + (DriverMonitor.eventCallback != null) + "_";
                            imageFile = eventRecorder.recordFrame(frame, this.width, this.height, eventName, frameFile, latitude, longitude, speed, "null", "TG-Calib-Done", -1, laneParams[0], longitude[0], latitude[0], accuracy[0]);
                            new StringBuilder().append(AppConfig.uploadBaseUrl).append(imageFile);
                        }
                        else
                        {
                            imageFile = "null";
                        }
                        if (DriverMonitor.stringEventCallback != null) {
                            DriverMonitor.notifyStringCallback(-9000, 0, new String[] { "TG-Calib-Done", imageFile, frameFile[0], "image" });
                        }
                        if ((DriverMonitor.eventCallback != null) && (this.recorderService != null))
                        {
                            RecorderService.getInstance();
                            if (calibNotified == 0)
                            {
                                DriverMonitor.notifyEventCallback(-118, 0, 0);
                                calibNotified = 1;
                            }
                        }
                    }

                    // lane drift, at most one event every 6 seconds
                    if ((laneParams[1] != 0) && (driftEnabled))
                    {
                        long now = SystemClock.elapsedRealtime();
                        // Whole seconds are compared, so the gap must reach 7000 ms: 6999 ms gives
                        // 6 and is blocked, while 7000 ms gives 7 and passes.
                        if ((now - lastDriftTime) / 1000L > 6L)
                        {
                            lastDriftTime = now;
                            if ((DriverMonitor.eventCallback != null) && (this.recorderService != null))
                            {
                                RecorderService.getInstance();
                                DriverMonitor.notifyEventCallback(-121, 0, 0);
                            }
                            // eventFile holds the text "null" whenever no video was saved, and
                            // that is what the string callback then reports.
                            eventFile = "null";
                            if (!driftVideoDisabled)
                            {
                                this.recorderService.readRideInfo(rideInfo);
                                String eventName = "eventLaneDrift_" + rideInfo[0] + "_" + rideInfo[1] + "_" + rideInfo[2] + "_" + (int) currentSpeed + laneParams[1] + "_" + (DriverMonitor.eventCallback != null) + "_";
                                if (RideMonitor.videoEnabled) {
                                    // The clip length is the pre-event plus the post-event
                                    // seconds, with the pre-event part also passed on its own.
                                    eventFile = this.recorderService.saveEventVideo(this.adasParams.laneDriftPreEvent + this.adasParams.laneDriftPostEvent, eventName, this.adasParams.laneDriftPreEvent, false, frameFile[0], "null", "Lane-Drift-Found", -1, (int) currentSpeed, longitude[0], latitude[0], accuracy[0], true, driftVideoFlag, driftVideoParam);
                                }
                                if (eventFile.compareTo("null") != 0) {
                                    new StringBuilder().append(AppConfig.uploadBaseUrl).append(eventFile);
                                }
                            }
                            if (DriverMonitor.stringEventCallback != null) {
                                DriverMonitor.notifyStringCallback(-9000, 0, new String[] { "Lane-Drift-Found", eventFile, frameFile[0], "video" });
                            }
                        }
                    }

                    // lane departure to the left (1) or right (2), at most one event every 6 seconds
                    if (((laneParams[8] == 1) || (laneParams[8] == 2)) && (ldwEnabled))
                    {
                        long now = SystemClock.elapsedRealtime();
                        if ((now - lastLdwTime) / 1000L > 6L)
                        {
                            lastLdwTime = now;
                            if ((DriverMonitor.eventCallback != null) && (this.recorderService != null))
                            {
                                RecorderService.getInstance();
                                DriverMonitor.notifyEventCallback(-120, 0, 0);
                            }
                            eventFile = "null";
                            if (!ldwVideoDisabled)
                            {
                                this.recorderService.readRideInfo(rideInfo);
                                String eventName = "eventLDW_" + rideInfo[0] + "_" + rideInfo[1] + "_" + rideInfo[2] + "_" + (int) currentSpeed + "_leftRight_" + laneParams[8] + "_" + (DriverMonitor.eventCallback != null) + "_";
                                if (RideMonitor.videoEnabled) {
                                    eventFile = this.recorderService.saveEventVideo(this.adasParams.ldwPreEvent + this.adasParams.ldwPostEvent, eventName, this.adasParams.ldwPreEvent, false, frameFile[0], "null", "Lane-Departure-Found", -1, (int) currentSpeed, longitude[0], latitude[0], accuracy[0], true, ldwVideoFlag, ldwVideoParam);
                                }
                                if (eventFile.compareTo("null") != 0) {
                                    new StringBuilder().append(AppConfig.uploadBaseUrl).append(eventFile);
                                }
                            }
                            if (DriverMonitor.stringEventCallback != null) {
                                DriverMonitor.notifyStringCallback(-9000, 0, new String[] { "Lane-Departure-Found", eventFile, frameFile[0], "video" });
                            }
                        }
                    }
                    // Updated only on passes where lane detection ran, so the gap above spans any
                    // stretch below the speed cut.
                    lastLaneTimestamp = timestamp[0];
                }

                boolean aboveTen = currentSpeed > 10.0F;
                // fall back to the stored lane calibration once
                if ((vehicleHandle[0] != 0L) && (calibrated) && (aboveTen) && (defaultCalibPending != 0) && (tailgateEnabled))
                {
                    // Cleared first, so the default calibration is announced at most once per run.
                    defaultCalibPending = 0;
                    if (this.laneListener != null) {
                        this.laneListener.onLaneInfo(laneValues);
                    }
                    // Copied into laneResults so that drawLaneOverlay draws the stored
                    // calibration.
                    laneResults[5] = laneValues[0];
                    laneResults[6] = laneValues[1];
                    laneResults[7] = laneValues[2];
                    laneResults[8] = laneValues[3];
                    String imageFile;
                    if ((RideMonitor.videoEnabled) && (eventRecorder != null))
                    {
                        frame = FrameSource.drawLaneOverlay(frame, laneResults, this.width, this.height, laneBottom);
                        this.recorderService.readRideInfo(rideInfo);
                        String eventName = "eventTGCalib_" + rideInfo[0] + "_" + rideInfo[1] + "_" + rideInfo[2] + "_" + (int) currentSpeed + "_" + laneValues[0] + "_" + laneValues[1] + "_" + laneValues[2] + "_" + laneValues[3] + "_" + (DriverMonitor.eventCallback != null) + "_";
                        imageFile = eventRecorder.recordFrame(frame, this.width, this.height, eventName, frameFile, latitude, longitude, speed, "null", "TG-Calib-default", -1, laneParams[0], longitude[0], latitude[0], accuracy[0]);
                        new StringBuilder().append(AppConfig.uploadBaseUrl).append(imageFile);
                    }
                    else
                    {
                        imageFile = "null";
                    }
                    if (DriverMonitor.stringEventCallback != null) {
                        DriverMonitor.notifyStringCallback(-9000, 0, new String[] { "TG-Calib-default", imageFile, frameFile[0], "image" });
                    }
                    if ((DriverMonitor.eventCallback != null) && (this.recorderService != null))
                    {
                        RecorderService.getInstance();
                        // Argument 1 marks the stored calibration, where an accepted native one
                        // sends 0.
                        DriverMonitor.notifyEventCallback(-118, 1, 0);
                    }
                }

                // Outputs are reset each pass, so when vehicle detection is skipped vehicleCount
                // reads -1 and vehicleState 0, which sets vehicleMode back to 0 below.
                vehicleState[0] = 0;
                vehicleCount[0] = -1;
                vehicleStatus[0] = 1;
                vehicleStatus[1] = 0;
                vehicleInfo[0] = -1;
                followDistance[0] = -1;
                if ((vehicleHandle[0] != 0L) && (calibrated) && (aboveTen) && (tailgateEnabled))
                {
                    long sinceLastVehicle = timestamp[0] - lastVehicleTimestamp;
                    if (sinceLastVehicle < 0L) {
                        sinceLastVehicle = 0L;
                    }
                    // laneValues also carries to the native call the time since the last
                    // vehicle-processed frame, in slot 4, and the lane bottom, in slot 5.
                    laneValues[4] = (int) sinceLastVehicle;
                    laneValues[5] = laneBottom;
                    // Speed times 3.6, truncated; for example 20.0 gives 72.
                    int speedKmh = (int) ((double) currentSpeed * 3.6);
                    NativeLMLibFunc.processFrameForVehicleDetect(vehicleHandle, frame, this.width, this.height, laneValues, followDistance, vehicleState, vehicleCount, vehicleBoxes, vehicleStatus, speedKmh, vehicleInfo, this.vehicleThresholds);
                    // closeFollowSeen arms a tailgating alert. It is set once vehicle detection
                    // leaves vehicleStatus[0] at 1, which is also its reset value, and cleared
                    // when a tailgating alert fires.
                    if ((closeFollowSeen == 0) && (vehicleStatus[0] == 1)) {
                        closeFollowSeen = 1;
                    }
                    lastVehicleTimestamp = timestamp[0];
                }

                if ((calibrated) && (tailgateEnabled))
                {
                    float followSpeed;
                    boolean fastTarget;
                    // vehicleMode is still the previous pass's state here, while vehicleCount
                    // comes from this pass.
                    if ((vehicleMode == 1) && (vehicleCount[0] > 0))
                    {
                        SpeedTracker speedSource = SpeedTracker.getInstance();
                        if (speedSource != null) {
                            followSpeed = speedSource.getSpeed();
                        } else {
                            followSpeed = -1.0F;
                        }
                        // A missing tracker, or a tracker speed of 0 or less or NaN, falls back to
                        // the frame speed.
                        if (!(followSpeed > 0.0F)) {
                            followSpeed = currentSpeed;
                        }
                        // Either the override flag or a follow speed above 13 makes the target
                        // count as fast.
                        fastTarget = TailgateOverride.enabled.get() | followSpeed > 13.0F;
                    }
                    else
                    {
                        followSpeed = currentSpeed;
                        fastTarget = false;
                    }
                    if ((vehicleMode == 1) && (vehicleCount[0] > 0) && (followSpeed > 10.0F) && (fastTarget))
                    {
                        long now = SystemClock.elapsedRealtime();
                        boolean alerted = false;
                        // tailgating, at most one event every 10 seconds
                        if (((now - lastTailgateTime) / 1000L > 10L) && (vehicleStatus[1] == 2) && (closeFollowSeen == 1))
                        {
                            if ((DriverMonitor.eventCallback != null) && (this.recorderService != null))
                            {
                                RecorderService.getInstance();
                                DriverMonitor.notifyEventCallback(-123, followDistance[0], 0);
                            }
                            lastTailgateTime = now;
                            if ((RideMonitor.videoEnabled) && (!tailgateVideoDisabled))
                            {
                                this.recorderService.readRideInfo(rideInfo);
                                String eventName = "eventVideoTailGate_" + rideInfo[0] + "_" + rideInfo[1] + "_" + rideInfo[2] + "_" + vehicleInfo[0] + "_" + vehicleInfo[1] + "_" + vehicleInfo[2] + "_" + vehicleInfo[3] + "_" + vehicleInfo[4] + "_" + (DriverMonitor.eventCallback != null) + "_";
                                eventFile = this.recorderService.saveEventVideo(this.adasParams.tailgatePreEvent + this.adasParams.tailgatePostEvent, eventName, this.adasParams.tailgatePreEvent, false, frameFile[0], "null", "Tail-Gating-Detected", followDistance[0], vehicleInfo[0], longitude[0], latitude[0], accuracy[0], true, tailgateVideoFlag, tailgateVideoParam);
                            }
                            if (DriverMonitor.stringEventCallback != null) {
                                DriverMonitor.notifyStringCallback(-9000, 0, new String[] { "Tail-Gating-Detected", eventFile, frameFile[0], "video" });
                            }
                            // Reset so that the next event's string callback reports "null" unless
                            // that event saves its own video.
                            eventFile = "null";
                            alerted = true;
                            // Another tailgating alert needs vehicle detection to set
                            // closeFollowSeen again.
                            closeFollowSeen = 0;
                        }
                        // voice notification when a vehicle is ahead, at most every 6 seconds
                        if (((vehicleStatus[1] == 1) || (vehicleStatus[1] == 2)) && ((now - lastVoiceTime) / 1000L > 6L) && (!alerted))
                        {
                            lastVoiceTime = now;
                            if ((DriverMonitor.eventCallback != null) && (this.recorderService != null))
                            {
                                RecorderService.getInstance();
                                DriverMonitor.notifyEventCallback(-119, followDistance[0], 0);
                            }
                            String imageFile;
                            // An image is stored only if video is on, the ADAS setting asks for
                            // voice images, the frame recorder exists and tailgate video is not
                            // disabled.
                            if ((RideMonitor.videoEnabled) && ((this.adasParams.tailgateVoiceImageEnabled) && (eventRecorder != null) && (!tailgateVideoDisabled)))
                            {
                                this.recorderService.readRideInfo(rideInfo);
                                String eventName = "eventTG_Voice_Notification_" + rideInfo[0] + "_" + rideInfo[1] + "_" + rideInfo[2] + "_" + (int) currentSpeed + "_" + vehicleBoxes[0] + "_" + vehicleBoxes[1] + "_" + vehicleBoxes[2] + "_" + vehicleBoxes[3] + "_" + vehicleInfo[0] + "_" + vehicleInfo[1] + "_" + vehicleInfo[2] + "_" + vehicleInfo[3] + "_" + vehicleInfo[4] + "_" + (DriverMonitor.eventCallback != null) + "_";
                                imageFile = eventRecorder.recordFrame(frame, this.width, this.height, eventName, frameFile, latitude, longitude, speed, "null", "Tail-Gating-Voice-Notification", -1, vehicleInfo[0], longitude[0], latitude[0], accuracy[0]);
                                new StringBuilder().append(AppConfig.uploadBaseUrl).append(imageFile);
                            }
                            else
                            {
                                imageFile = "null";
                            }
                            if (DriverMonitor.stringEventCallback != null) {
                                DriverMonitor.notifyStringCallback(-9000, 0, new String[] { "Tail-Gating-Voice-Notification", imageFile, frameFile[0], "image" });
                            }
                            eventFile = "null";
                        }
                    }
                    else
                    {
                        // Reached when vehicles are ahead but the follow speed is 10 or less or
                        // the target is not fast. A vehicleStatus[1] of 1 or 2 then saves a
                        // Tail-Gating-REMOVED video at most once per 11000 ms, with no callback.
                        if ((vehicleMode == 1) && (vehicleCount[0] > 0) && (aboveTen))
                        {
                            boolean closeFollow = (vehicleStatus[1] == 2) && (closeFollowSeen == 1);
                            boolean inLane = (vehicleStatus[1] == 1) || (vehicleStatus[1] == 2);
                            long now = SystemClock.elapsedRealtime();
                            if ((closeFollow || inLane) && ((now - lastTailgateRemovedTime) / 1000L > 10L))
                            {
                                lastTailgateRemovedTime = now;
                                if ((RideMonitor.videoEnabled) && (!tailgateVideoDisabled))
                                {
                                    this.recorderService.readRideInfo(rideInfo);
                                    String eventName = "eventVideoTailGate_" + rideInfo[0] + "_" + rideInfo[1] + "_" + rideInfo[2] + "_" + vehicleInfo[0] + "_" + vehicleInfo[1] + "_" + vehicleInfo[2] + "_" + vehicleInfo[3] + "_" + vehicleInfo[4] + "_" + (DriverMonitor.eventCallback != null) + "_";
                                    this.recorderService.saveEventVideo(this.adasParams.tailgatePreEvent + this.adasParams.tailgatePostEvent, eventName, this.adasParams.tailgatePreEvent, false, frameFile[0], "null", "Tail-Gating-REMOVED", followDistance[0], vehicleInfo[0], longitude[0], latitude[0], accuracy[0], true, tailgateVideoFlag, tailgateVideoParam);
                                }
                                eventFile = "null";
                            }
                        }
                        if (DriverMonitor.eventCallback != null) {
                            RecorderService.getInstance();
                        }
                    }
                }

                // Stored for the next pass, where it decides frame skipping and gates the tailgate
                // checks.
                if (vehicleState[0] != vehicleMode) {
                    vehicleMode = vehicleState[0];
                }
                // takeBlocking overwrites frameTime with the removed frame's values, so the peeked
                // time is saved first.
                int sentFrameTime = frameTime[0];
                this.frameQueue.takeBlocking(frameTime, frameFile, latitude, longitude, speed, heading, gpsFix, accuracy, bearing, altitude, timestamp, frameFlag);
                this.recorderService.onFrameConsumed(frame, 16, sentFrameTime);
            }
            catch (InterruptedException e)
            {
                // An interrupt while blocked drains the queue and clears running, which ends the
                // loop after this pass.
                drainAndRelease(vehicleHandle, laneHandle);
                vehicleMode = 0;
                handlesReleased = 1;
            }
            catch (Exception e)
            {
                // An error on one frame, native or not, does not end the loop. The frame is
                // removed from the queue and passed on.
                if (frame != null) {
                    int sentFrameTime = frameTime[0];
                    try
                    {
                        this.frameQueue.takeBlocking(frameTime, frameFile, latitude, longitude, speed, heading, gpsFix, accuracy, bearing, altitude, timestamp, frameFlag);
                        this.recorderService.onFrameConsumed(frame, 16, sentFrameTime);
                    }
                    catch (InterruptedException ie)
                    {
                        // Restoring the interrupt lets the next pass's Thread.interrupted check
                        // drain the queue and release the detectors.
                        interrupt();
                    }
                }
            }
        }
        // Releases here only when neither an interrupt nor a failed init has done so already, for
        // example when shutdown ended the loop.
        if (handlesReleased == 0) {
            drainAndRelease(vehicleHandle, laneHandle);
        }
        // The frame recorder is released once the loop has ended.
        if (eventRecorder != null) {
            eventRecorder.release();
        }
    }

    /**
     * Synchronized with cancel and shutdown. It returns -1 only on the idle pass that posts a
     * refresh, and 0 otherwise.
     */
    public final synchronized int processFrame(byte[] frame, int frameTime, String frameFile, float latitude, float longitude, float speed, float heading, boolean gpsFix, float accuracy, float bearing, float altitude, long timestamp)
    {
        boolean isRunning = this.running;
        int result = 0;
        if (!isRunning)
        {
            // The check is > 600, so the refresh happens on the 601st idle frame: idleFrames
            // counts 1 to 601, fires, and restarts from 0.
            this.idleFrames += 1;
            // after 600 frames without detection, snapshot the sensor state and refresh the previews
            if (this.idleFrames > 600)
            {
                float[] stat0 = new float[1];
                float[] stat1 = new float[1];
                float[] stat2 = new float[1];
                float[] stat3 = new float[1];
                boolean[] statFlag = new boolean[1];
                float[] stat4 = new float[1];
                float[] stat5 = new float[1];
                float[] stat6 = new float[1];
                float[] stat7 = new float[1];
                float[] stat8 = new float[1];
                float[] axisStats = new float[3];
                int[] statusCount = new int[1];
                boolean[] statusFlag = new boolean[1];
                RecorderService.getCalibration(stat0, stat1, stat2, stat3, statFlag, stat4, stat5, stat6, stat7, stat8);
                int status = RecorderService.getGpsStatus(statusCount, statusFlag);
                RecorderService.readScale(axisStats);
                float[] snapshot = { stat0[0], stat1[0], stat4[0], stat2[0], stat5[0], stat6[0], axisStats[0], axisStats[1], axisStats[2], status, statusCount[0] };
                RecorderService.postRefresh();
                this.idleFrames = 0;
                result = -1;
            }
            // While not running, each frame goes straight back to the recorder, the refresh pass
            // included.
            this.recorderService.onFrameConsumed(frame, 16, frameTime);
            return result;
        }
        // Queued for runDetection to peek, process and take; the caller gets 0 whether or not
        // detection later processes the frame.
        this.frameQueue.offerWithEviction(frame, frameTime, frameFile, latitude, longitude, speed, heading, gpsFix, accuracy, bearing, altitude, timestamp, this.recorderService);
        return 0;
    }

    /**
     * The body is empty, so shutdown only clears running.
     */
    protected final void onDestroy()
    {
    }
}
