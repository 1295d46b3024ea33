/*
 * Runs a worker thread that takes inertial samples from a SampleRingBuffer and passes each one to
 * a native analysis library, through a process handle that run opens and releaseSensor destroys.
 * When fewer than two samples are queued, it waits so that takes are at least 20 ms apart. For
 * each sample the native call sets flags for bump, braking, acceleration, cornering, idling and
 * anomaly. Most flags must pass rising-edge detection, warm-up and spacing counters, and speed and
 * mode checks before RideMonitor or DriverMonitor callbacks fire, and cloud event records are
 * built from trip data in shared preferences. About every ten seconds the loop also sends a motion
 * snapshot and any pending code to the native side, and runs a GPS-speed check for harsh
 * acceleration and braking. Other threads steer the loop through static state: the lock-guarded
 * pending values, the mount and reset atomics, and stillFlag.
 */
package dalladex.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/*
    SensorMonitorThread:
    This class captures the inertial data from the sensors and processes the data
    to detect various events like harsh braking, acceleration, cornering and anomalies,
    also calls the appropriate callbacks on detecting the event
 */
final class SensorMonitorThread extends Thread
{
    /*ring buffer holding the sensor samples*/
    private SampleRingBuffer sensorReader ;

    /*device orientation & speed stuff*/
    private MotionTracker motionTracker    ;

    /*number of samples between two vertical acceleration checks*/
    private final int ANALYSIS_LIMIT = 15000;

    /*ADAS Params Holds all the Thresholds used for event detection */
    private ADASParams params              ;

    private DeviceClient callback          ;

    /*context*/
    private Context context                ;

    /**
     * Installed by run as the default uncaught-exception handler for all threads, so any exception
     * other than InterruptedException that escapes the loop reaches it.
     */
    private CrashLogger crashHandler     = null ;

    /**
     * running is the loop switch; requestStop and resetState clear it. sensorReady becomes true
     * only when native initialization returns 0, and it gates both the loop and the native destroy
     * call in releaseSensor.
     */
    private boolean running = false, sensorReady = false, active = false;

    /**
     * Static, so it is shared by every instance. It guards currentMonitor and the three pending
     * values, which other threads write through markPending and setPending while the loop thread
     * reads and clears them.
     */
    private static final Object lock             = new Object()  ;
    /**
     * A pendingCode or pendingArg of -1, or a pendingFlag of false, means nothing is pending. The
     * periodic native send consumes the values and writes these sentinels back, so each value set
     * from outside is delivered at most once.
     */
    private static int pendingCode  = -1     ;
    private static int pendingArg   = -1     ;
    private static boolean pendingFlag  = false      ;

    /**
     * The first constructor creates this holder and later constructors reuse it. run writes this
     * run's mount type into it, and the loop compares it against 1. resetState on the newest
     * monitor sets it to null, after which the loop skips the mount check.
     */
    private static AtomicInteger mountState        = null ;
    /**
     * Set by requestReset from any thread and consumed by the loop, which resets the native
     * processor and clears the flag again; while it is null, requests are dropped.
     */
    private static AtomicBoolean resetRequested          = null;

    /*most recently constructed monitor, guarded by lock*/
    private static SensorMonitorThread currentMonitor    = null;

    /**
     * Updated after every native analysis call: true when the first status word returned is 0,
     * false otherwise. Because it is static and atomic, other threads can poll it without locking.
     */
    static AtomicBoolean stillFlag      = new AtomicBoolean(false);

    /**
     * Stores the buffer, tracker, context and parameter references, and records this object as the
     * newest monitor under the lock. It then resets the pending values and creates the static
     * mount and reset holders only if they are null. A second monitor therefore shares the
     * existing holders instead of replacing them. It must run before start, because run reads
     * every field set here.
     */
    SensorMonitorThread(   SampleRingBuffer         buffer  ,
                           MotionTracker            motion  ,
                           Context                  ctxt    ,
                           ADASParams adasPrms){
        /*get crash handler instance* */
        crashHandler = CrashLogger.getInstance();
        /*copy buffer reference to class member */
        sensorReader = buffer ;
        /*copy speed object reference to class member */
        motionTracker = motion ;
        /*copy adas object reference to class member */
        params = adasPrms ;
        // Registering under the lock lets resetState check, under the same lock, whether this
        // object is still the newest monitor before it clears shared state.
        synchronized (lock)
        {
            currentMonitor = this ;
        }
        /*set the pending value and code to invalid(-1) */
        pendingFlag = false;
        pendingCode = -1   ;
        pendingArg  = -1   ;
        /*copy the context */
        context = ctxt     ;

        if(null == mountState)
        {
            mountState = new AtomicInteger( 0 ) ;
            mountState.set(0) ;
        }

        if(null == resetRequested)
        {
            resetRequested = new AtomicBoolean( false ) ;
            resetRequested.set(false) ;
        }
    }

    /*run the thread*/
    public final void run()
    {
        /*register crash hndlr*/
        Thread.setDefaultUncaughtExceptionHandler(crashHandler);
        /*set the switch to true */
        running = true ;

        /*buffers to hold sensor data and results, allocated once to reduce gc*/
        float []   readInertial   = new float [9],
                readAngle1     = new float [3],
                readAngle2     = new float [3],
                readMagneto    = new float [3],
                propertyBundle = new float [40],
                stdDevBuffer   = new float [20],
                speedPropArray = new float [10] ;
        // One-element out parameter: take writes the counter of the sample it returns here, and
        // the loop forwards that value to the native analysis.
        long[] sampleIncr      = new long  [1];
        /*event flags returned by the native analysis*/
        boolean[] harshBumpFlag  = new boolean[1],
                brakingFlag    = new boolean[1],
                accelFlag      = new boolean[1],
                idlingFlag     = new boolean[1],
                corneringFlag  = new boolean[1],
                anomalyFlag    = new boolean[1];
        /*motion snapshot values*/
        float[] eventBearing   = new float[1],
                eventLat       = new float[1],
                eventLong      = new float[1],
                avgAltitude    = new float[1];
        // Out parameters filled by MotionTracker.captureSnapshot. They keep their last values
        // between snapshots, so event handlers read whatever the most recent capture stored.
        boolean[] eventFlag1   = new boolean[1];
        float[] verticalAccl   = new float[1],
                portectVolume  = new float[1],
                devPitchAngl   = new float[1],
                holdAwareness  = new float[1],
                momntProlong   = new float[1],
                outputBuffer   = new float[20];
        // currMode and dataShareevent are filled by each MotionTracker.queryMode call. The event
        // branches gate on dataShareevent[0], and the anomaly and periodic branches also read
        // currMode[0].
        int[] currMode         = new int[1];
        boolean[] dataShareevent = new boolean[1];
        // Filled by loadTripInfo in the order IMEI, driver ID, trip ID, trip start time, trip
        // date. Event names use only the first three slots.
        String[] SplitString   = new String[5];
        ADASParams param1      = null                                      ;


        /*copy the adas object to a local variable inorder to remove concurrency issue */
        param1 = params                          ;

        // These defaults apply when params is null: every detector is enabled, and the one-time
        // threshold refresh at sample 1000 is allowed.
        boolean thresholdRefresh = true,
                v1_noTurnflag    = true,
                v3_noTurnflag    = true,
                v2_noTurnflag    = true,
                suddenStopEnable = true;

        /*invoke the thresholds */
        byte v1_noTurnLat   = -1;
        // The Lat and Lon values for each detector are not used for any decision here. They are
        // passed as the last two arguments of recordEvent, and stay at -1 when params is null.
        int  v1_noTurnLon   = -1;
        // When a suppress flag is true, its detector still fires callbacks but skips the cloud
        // recordEvent call. The default false allows recording.
        boolean v1_noTurnSuppress = false,
                v2_noTurnSuppress = false;
        byte v2_noTurnLat   = -1;
        int  v2_noTurnLon   = -1;
        boolean v3_noTurnSuppress = false;
        byte v3_noTurnLat   = -1;
        int  v3_noTurnLon   = -1;
        boolean suddenStpSuppres   = false;
        byte suddenStopLat    = -1;
        int  suddenStopLon    = -1;


        /*if the params class is valid then get all the thresholds */
        if( null != param1 ) {
            // Copied once before the loop, so later changes to the params fields do not reach
            // these locals while the thread runs.
            thresholdRefresh = param1.thresholdRefresh;

            v1_noTurnflag    = param1.v1_noTurnflag   ;
            v1_noTurnLat     = param1.v1_noTurnLat   ;
            v1_noTurnLon     = param1.v1_noTurnLon   ;
            v1_noTurnSuppress= param1.v1_noTurnSuppress;

            v3_noTurnflag    = param1.v3_noTurnflag ;
            v3_noTurnLat     = param1.v3_noTurnLat;
            v3_noTurnLon     = param1.v3_noTurnLon;
            v3_noTurnSuppress= param1.v3_noTurnSuppress;

            v2_noTurnflag    = param1.v2_noTurnflag;
            v2_noTurnLat     = param1.v2_noTurnLat;
            v2_noTurnLon     = param1.v2_noTurnLon;
            v2_noTurnSuppress= param1.v2_noTurnSuppress;

            suddenStopEnable = param1.suddenStopEnable ;
            suddenStopLat    = param1.suddenStopLat    ;
            suddenStopLon    = param1.suddenStopLon    ;
            suddenStpSuppres = param1.suddenStpSuppres ;
        } /*param1 != null*/

        /*mount type is 1 when camera or wifi is enabled*/
        boolean ourAlgo = RideMonitor.cameraEnabled || RideMonitor.wifiEnabled;
        // 1 when camera or wifi is enabled, otherwise 0. It is passed to native initialization and
        // written into the shared mount holder.
        int     libMountType = ( true == ourAlgo )?1:0 ;
        /*set mounting algo to lib's mounting */
        if(null != mountState) {
            // Overwrites whatever an earlier run left in the shared holder. The loop's mount check
            // therefore fires on its first pass only when this run's type is 1, unless another
            // thread later stores 1.
            mountState.set(libMountType);
        }
        if(null != resetRequested) {
            // Drops any reset requested before the loop starts, so the native processor is not
            // reset right after being initialized.
            resetRequested.set(false    );
        }

        // Passed to native initialization. The loop also compares the shared mount value against
        // it to decide when to call setDeviceMount.
        final int PHONE_SCREEN_MOUNT_TYPE = 1 ;
        /*get device type Car == 1 else 0 */
        boolean isVehicleCar              = RideMonitor.vehicleClass.equalsIgnoreCase("car");
        // vehicleType is 1 only when RideMonitor.vehicleClass equals "car" ignoring case, and 0
        // for any other value. vehicleClass must be non-null here, or the equalsIgnoreCase call
        // throws.
        int vehicleType                   = (true == isVehicleCar)? 1 : 0 ;

        // -1 marks that no snapshot has been taken yet. The periodic block and every event branch
        // call captureSnapshot before reading these values.
        eventBearing[0] = -1.f;
        eventLat[0]     = -1.f;
        eventLong[0]    = -1.f;

        // fillDefaults fills the ten-slot default array. Slots 0 to 3 are copied in order, and
        // slot 4 reuses default slot 0, so the braking gate (slot 0) and the acceleration gate
        // (slot 4) start from the same default.
        MotionTracker.fillDefaults(defaultThresholds);
        thresholds[0] = defaultThresholds[0] ;
        thresholds[1] = defaultThresholds[1] ;
        thresholds[2] = defaultThresholds[2] ;
        thresholds[3] = defaultThresholds[3] ;
        thresholds[4] = defaultThresholds[0] ;

        // With params present, slot 0 takes thresholdA, slot 1 thresholdC, slot 2 thresholdE, slot
        // 3 thresholdD and slot 4 thresholdB. Slot 0 later scales the braking speed gate and slot
        // 4 scales the acceleration speed gate.
        if(null != params) {
            thresholds[0] = params.thresholdA;
            thresholds[1] = params.thresholdC;
            thresholds[2] = params.thresholdE;
            thresholds[3] = params.thresholdD;
            thresholds[4] = params.thresholdB;
        }

        // 1 for a standard install (customInstall false), 0 for a custom one.
        int install_type                  = ( !RideMonitor.customInstall )? 1 : 0 ;

        // Initializes the native processor and stores its handle in processHandle[0]. Everything
        // that follows, including applyThresholds and the loop, uses that handle.
        int initRet = NativeLMLibFunc.initializeProcessSensor(   processHandle  ,
                libMountType    ,/*device mount type*/
                PHONE_SCREEN_MOUNT_TYPE,
                vehicleType     ,
                thresholds      ,
                install_type    );

        // Only a return of 0 marks the sensor ready. Any other value skips the loop and the
        // release entirely, so run ends without taking samples.
        if( initRet == 0 )
        {
            sensorReady = true ;
        }

        // Runs after initialization so the handle is set. applyThresholds pushes nothing while
        // processHandle[0] is still 0.
        if( null != params )
        {
            /*Update the thresholds*/
            applyThresholds();
        }

        /*if the sensor is ready then start the loop*/
        if( true == sensorReady )
        {
            // gpsHoldCount and lastTimeGPSFnd start at -200000 ms, so the first difference from
            // elapsedRealtime already exceeds 10000. Both periodic blocks therefore run as soon as
            // switch1 passes their gates of 100 and 1000 samples. switch1 counts samples since the
            // loop began, and timDifrnce holds the time of the last take.
            long    gpsHoldCount      = -200000L,
                    lastTimeGPSFnd    = -200000L,
                    switch1           = 0 ,
                    timDifrnce        = 0 ;
            // callm counts samples toward the 15000-sample vertical check. callp, callq and the
            // v3, v2 and sudden counters space repeated events of one detector. quietSmpCount
            // counts samples since the last accepted braking, acceleration or cornering event.
            int libMountCount          = 0 ,
                    callm                  = 0 ,
                    callp                  = 0 ,
                    callq                  = 0 ,
                    quietSmpCount          = 0 ,
                    v3_noTurnSmpCount      = 0 ,
                    v2_noTurnSmpCount      = 0 ,
                    suddenSmpCount         = 0 ;

            /*set when the sensor was already released inside the loop*/
            boolean outerLoopState = false;

            // The previous sample's flag for each detector. A detector acts only on a rising edge,
            // when its flag is true now and was false on the sample before.
            boolean previousflagA  = false,
                    previousflagB  = false,
                    previousflagC  = false,
                    previousflagD  = false,
                    previousflagE  = false;


            // Clearing running ends the loop after the current pass. An interrupt instead ends it
            // through the catch below, which releases the sensor and clears running via
            // resetState.
            while (running)
            {
                // Only InterruptedException is caught here. Any other exception leaves run without
                // releaseSensor and goes to the crash handler installed at the start.
                try
                {
                    /*if the thread is interrupted*/
                    if (Thread.interrupted())
                        throw new InterruptedException();

                    // The holder is read into a local so that resetState setting the static to
                    // null between the check and its use cannot cause a null dereference inside
                    // the block.
                    if (mountState != null)
                    {
                        AtomicInteger quickReplica = mountState;
                        // compareAndSet with equal expected and new values returns true only when
                        // the current value is 1, and never changes it. Together with
                        // libMountCount, this makes setDeviceMount run at most once per run.
                        if((quickReplica.compareAndSet(PHONE_SCREEN_MOUNT_TYPE,PHONE_SCREEN_MOUNT_TYPE))
                                && (libMountCount == 0)) {
                            NativeLMLibFunc.setDeviceMount(processHandle,mountState.get());
                            libMountCount++;
                        }
                    }

                    // requestReset from another thread sets this flag. The native processor is
                    // reset before the flag is cleared, and callm restarts so the vertical check
                    // counts from the reset.
                    if ((null != resetRequested) &&
                            (resetRequested.get())) {
                        NativeLMLibFunc.resetLTProcessSensor(processHandle);
                        resetRequested.set(false);
                        /*reset inner loop continous counter */
                        callm = 0;
                    }

                    /*refresh the thresholds once after 1000 samples*/
                    if((switch1 == 1000)
                            && (true==thresholdRefresh))
                    {
                        // When thresholds are not fixed, the slots revert to MotionTracker
                        // defaults with the same mapping as at startup, which discards
                        // params-provided values. switch1 equals 1000 only once unless it wraps,
                        // so this happens at most once per run.
                        if (false == RideMonitor.thresholdsFixed)
                        {
                            MotionTracker.fillDefaults(defaultThresholds);
                            thresholds[0] = defaultThresholds[0] ;
                            thresholds[1] = defaultThresholds[1] ;
                            thresholds[2] = defaultThresholds[2] ;
                            thresholds[3] = defaultThresholds[3] ;
                            thresholds[4] = defaultThresholds[0] ;
                            applyThresholds();
                            RideMonitor.getInstance();
                        }
                    }

                    /*get the current time in milisecs*/
                    long currentSystemtime = SystemClock.elapsedRealtime();
                    /*calculate the sleep interval*/
                    long timDiff = (currentSystemtime - timDifrnce);

                    /*if its negative*/
                    if (timDiff < 0L)
                        timDiff = currentSystemtime;

                    /*get the sample buffer size*/
                    final int sampleBufferCount = sensorReader.size();

                    /*if consumption is less than sampling freq*/
                    if(( timDiff < 20L ) && (sampleBufferCount < 2))
                        /*sleep for the difftime*/
                        Thread.sleep( 20L - timDiff );

                    /*store the time in timeDifrnce*/
                    timDifrnce = SystemClock.elapsedRealtime();

                    /*finally take the sample*/
                    sensorReader.take( readInertial , sampleIncr);

                    /*copy the respective data into variables*/
                    readAngle1[0] = readInertial[0];
                    // The nine-float sample is split into three three-axis vectors: slots 0 to 2,
                    // slots 3 to 5, and slots 6 to 8 as the magnetometer. Before this, the loop
                    // has slept so takes are at least 20 ms apart when fewer than two samples are
                    // queued. For example, 8 ms after the last take with one queued sample, it
                    // sleeps 12 ms.
                    readAngle1[1] = readInertial[1];
                    readAngle1[2] = readInertial[2];
                    readAngle2[0] = readInertial[3];
                    readAngle2[1] = readInertial[4];
                    readAngle2[2] = readInertial[5];
                    readMagneto[0]= readInertial[6];
                    readMagneto[1]= readInertial[7];
                    readMagneto[2]= readInertial[8];

                    // The same sample counter is passed in all three counter positions of the
                    // native analysis call.
                    long samplecount   = sampleIncr[0]  ;

                    /*clear the event flags */
                    harshBumpFlag[0] = false;
                    // The flags are cleared before every call so the native side only has to set
                    // them. Without this, a flag set on an earlier sample would stay true and keep
                    // feeding the edge logic.
                    brakingFlag[0]   = false;
                    accelFlag[0]     = false;
                    idlingFlag[0]    = false;
                    corneringFlag[0] = false;
                    anomalyFlag[0]   = false;

                    /*pass the data to native and get the results*/
                    NativeLMLibFunc.analyzeProcessSensor(
                            readAngle1       ,
                            readAngle2       ,
                            readMagneto      ,
                            MotionTracker.stationaryFlag ,
                            RideMonitor.motionActive ,
                            3                ,
                            samplecount      ,
                            samplecount      ,
                            samplecount      ,
                            processHandle    ,
                            propertyBundle   ,
                            harshBumpFlag    ,
                            brakingFlag      ,
                            accelFlag        ,
                            corneringFlag    ,
                            idlingFlag       ,
                            anomalyFlag      ,
                            statusBuffer     ) ;
                    // Published after each sample: true when the native status word is 0, false
                    // otherwise.
                    stillFlag.set(statusBuffer[0] == 0);

                    // If the clock reads earlier than the stored mark, the mark is rebased to now
                    // and the elapsed time treated as 0. The ten-second block then waits a full
                    // interval instead of firing on a negative difference.
                    long timDiffRcnt = (currentSystemtime - gpsHoldCount);
                    if( timDiffRcnt < 0L )
                    {
                        gpsHoldCount = currentSystemtime;
                        timDiffRcnt  = 0 ;
                    }
                    /*every 10 sec send the motion data to native*/
                    if (  (this.sensorReady)   &&
                            (timDiffRcnt > 10000L) &&
                            (switch1 > 100))
                    {
                        // The arithmetic reads characters 0 to 1, 3 to 4, 6 to 7 and 9 to 11 as
                        // hours, minutes, seconds and milliseconds, giving milliseconds since
                        // midnight. For example, "13:45:07.250" becomes (13*3600 + 45*60 + 7) *
                        // 1000 + 250 = 49507250. A shorter string throws from substring, and that
                        // exception is not caught here.
                        String gpsHoldTime= TimeFormatter.formatTimeOfDay();
                        long currTimeInhrs = ((Integer.valueOf(gpsHoldTime.substring(0,2)) * 60 * 60) +
                                (Integer.valueOf(gpsHoldTime.substring(3, 5)) * 60 ) +
                                (Integer.valueOf(gpsHoldTime.substring(6, 8)) )) * 1000 +
                                (Integer.valueOf(gpsHoldTime.substring(9, 12)));

                        // Refreshes the bearing, position, vertical and pitch values that
                        // getStdDev sends below. Later event branches in the same pass reuse these
                        // values unless they capture again.
                        MotionTracker.captureSnapshot(eventBearing,
                                eventLat   ,
                                eventLong  ,
                                avgAltitude ,
                                eventFlag1  ,
                                verticalAccl  ,
                                portectVolume ,
                                devPitchAngl  ,
                                holdAwareness ,
                                momntProlong) ;

                        // Fills outputBuffer. Only slots 0 and 1 are read, by the camera-mode gate
                        // below and in the event branches.
                        motionTracker.readSnapshot(outputBuffer) ;

                        // With the camera enabled, this requires slot 1 above 80 and slot 0
                        // exactly 0. For example, 85 and 0 give true, while 85 and 1 give false.
                        // Without the camera, it is always true.
                        boolean profileWithAutomation =
                                ( RideMonitor.cameraEnabled ) ?
                                        ((outputBuffer[1] > 80.0F) && (outputBuffer[0] == 0.0F)) :
                                        ( true );

                        /*get te device mount type*/
                        int ret = MotionTracker.queryMode(currMode,dataShareevent);

                        // True only when the camera gate passes and queryMode reported
                        // dataShareevent as true.
                        boolean motionStatus = profileWithAutomation && dataShareevent[0];

                        int interruptCode, arg1;
                        boolean flag;

                        /*safely consume the flag*/
                        synchronized (lock) {
                            // The pending values are read and reset in one locked step, so a
                            // concurrent setPending or markPending is either delivered now or kept
                            // for the next send, never half-applied. Between sends, a later
                            // setPending overwrites an earlier one.
                            interruptCode  = pendingCode;
                            pendingCode    = -1  ;
                            arg1           = pendingArg;
                            pendingArg     = -1  ;
                            flag           = pendingFlag ;
                            pendingFlag    = false;
                        }

                        // 1 only when queryMode returned 5 and the current mode is 0 or 1;
                        // otherwise 0.
                        int mountStatus = ((currMode[0] == 0 || currMode[0] == 1) && ret == 5) ? 1 : 0;

                        /*send the event*/
                        NativeLMLibFunc.getStdDev(   processHandle  ,
                                interruptCode  ,
                                arg1           ,
                                flag           ,
                                currTimeInhrs  ,
                                eventLat[0]    ,
                                eventBearing[0],
                                eventLong[0]   ,
                                (int)verticalAccl[0]   ,
                                devPitchAngl[0],
                                (int)portectVolume[0]  ,
                                stdDevBuffer   ,
                                speedPropArray ,
                                motionStatus   ,
                                mountStatus    );

                        // Slots 0 to 3 and 9 of the native speed results are forwarded to
                        // setScores in the order 3, 1, 0, 2, 9. This happens only when slot 4 is
                        // above 29.
                        float normalOrient = speedPropArray[0] ;
                        float cardnlDirect = speedPropArray[1] ;
                        float prevavgSpeed = speedPropArray[2] ;
                        float trafficCondition= speedPropArray[3] ;

                        if(speedPropArray[4] > 29.0F)
                            DriverMonitor.setScores(trafficCondition,cardnlDirect,normalOrient,prevavgSpeed,speedPropArray[9]);

                        // The mark moves only when this block runs, so it runs at most once per
                        // ten-second interval and not at all until switch1 passes 100.
                        gpsHoldCount = currentSystemtime;
                    }

                    /*increment the inner loop keeper*/
                    switch1++;
                    // switch1 is a long. If it ever wraps negative it restarts at 0, which also
                    // reopens the 100, 500 and 1000-sample warm-up gates.
                    switch1 = ( switch1 < 0L )?0:switch1;

                    // callm reaches the limit once per 15000 samples, or 15000 samples after a
                    // requested native reset, because both paths set it back to 0.
                    callm++;
                    if (callm == ANALYSIS_LIMIT)
                    {
                        // The other two terms are multiplied by 0, so only bundle slot 34 counts.
                        // For example, 1.5 gives 14.7, which is below 20, so the -200 callback
                        // fires. A value of -2.5 gives -24.5, which is also below -20 and so also
                        // reaches the mirror and reset step.
                        float verticalAcc = (propertyBundle[34]*9.8f) + (propertyBundle[35]*0.f ) + (propertyBundle[36]*0.f);
                        if(verticalAcc < 20.f)
                        {
                            DriverMonitor.notifyEventCallback(-200, 0, 0);
                            if(verticalAcc < -20.f)
                            {
                                RecorderService recService = RecorderService.getInstance();
                                // The native reset happens whenever a RecorderService instance
                                // exists, even when it has no wifiExtractor; the preference write
                                // needs both.
                                if(recService != null)
                                {
                                    if(recService.wifiExtractor != null)
                                    {
                                        BuildFlags flags = recService.wifiExtractor;
                                        /*store the flipped mirror mode 0 or 2 */
                                        SharedPreferences.Editor editor = flags.preferences.edit();
                                        // Toggles the stored mirror value: if the current mirror
                                        // mode is 2 it stores 0, otherwise it stores 2. It also
                                        // raises a confirmation flag in the same apply call.
                                        editor.putInt("pref_storeWifiExtractMirrorVal",
                                                (flags.getMirrorMode() == 2) ? 0 : 2);
                                        editor.putBoolean("pref_storeWifiExtractorConfFlag", true);
                                        editor.apply();
                                        // Marked pending on the shared object after the
                                        // asynchronous preference apply has been queued.
                                        flags.extractorConfPending = true;
                                    }
                                    NativeLMLibFunc.resetLTProcessSensor(processHandle);
                                }/*recSvc != null*/
                            }/*verticalAcc < -20*/
                        }/*verticalAcc < 20*/
                        // Resets even when the vertical value was 20 or more, so the check repeats
                        // every 15000 samples.
                        callm = 0;
                    }/*callm == ANALYSIS_LIMIT*/

                    // Counts samples since the last bump rising edge that got past the gates
                    // below; a new bump needs more than 100.
                    callp++;

                    /*if any bump event detected */
                    if( harshBumpFlag[0] )
                    {
                        // A bump needs bundle slot 3 of at least 0.25 and more than 500 samples
                        // since the loop started; the rising edge and spacing are checked next.
                        if((propertyBundle[3] >= 0.25) &&
                                (switch1 > 500))
                        {
                            if( ( previousflagA != harshBumpFlag[0]) &&
                                    (callp > 100) )
                            {
                                // pickValue turns the snapshot flag, longitude and altitude slots
                                // into a speed. The bump is acted on only at or below 13.888889
                                // and when queryMode reports dataShareevent as true.
                                float currSpeed  = MotionTracker.pickValue(
                                        eventFlag1[0],
                                        eventLong[0],
                                        avgAltitude[0] )  ;

                                MotionTracker.queryMode(currMode,dataShareevent);
                                if( ( true == dataShareevent[0] ) &&
                                        (currSpeed <= 13.888889F) )
                                {

                                    MotionTracker.captureSnapshot(eventBearing,
                                            eventLat   ,
                                            eventLong  ,
                                            avgAltitude ,
                                            eventFlag1  ,
                                            verticalAccl  ,
                                            portectVolume ,
                                            devPitchAngl  ,
                                            holdAwareness ,
                                            momntProlong);

                                    // The -10 callback needs autoRecord off, a registered event
                                    // callback, a non-null tracker and a MotionTracker scale of
                                    // exactly 1.0.
                                    if(!RideMonitor.autoRecord &&
                                            (( DriverMonitor.eventCallback != null) && ( null != this.motionTracker ) &&
                                                    ( 1.0 == MotionTracker.getScale() ) )
                                            )
                                        DriverMonitor.notifyEventCallback(-10, 0, 0);

                                    TimeFormatter.formatCurrentTime();
                                    /*if the cloud upload is enabled*/
                                    if( (RideMonitor.cloudUpload ) &&
                                            (RideMonitor.recordingEnabled) )
                                    {
                                        loadTripInfo(SplitString);

                                        /*event name is built but not used*/
                                        new StringBuilder("eventVideoSpeedBump_")
                                                .append(SplitString[0]).append("_")
                                                .append(SplitString[1]).append("_")
                                                .append(SplitString[2]).append("_");

                                        RideMonitor.getInstance();
                                    }
                                }
                                // callp resets on every rising edge that passes the slot 3 and
                                // spacing checks, even when the speed or mode gate then rejected
                                // the bump.
                                callp = 0 ;
                            }
                        }
                    }
                    // Updated on every sample, including those the gates blocked, so a flag that
                    // stays true never counts as a new edge.
                    previousflagA = harshBumpFlag[0];

                    // A second, independent ten-second timer for the GPS acceleration check, with
                    // the same negative-difference rebasing as the first.
                    timDiffRcnt = currentSystemtime - lastTimeGPSFnd;
                    if( timDiffRcnt < 0L )
                    {
                        lastTimeGPSFnd = currentSystemtime;
                        timDiffRcnt = 0 ;
                    }

                    /*every 10 sec check the gps based acceleration*/
                    if(( timDiffRcnt > 10000L ) &&
                            (switch1 >  1000)  )
                    {
                        // The GPS check runs only after 1000 samples and when a SpeedTracker
                        // instance exists.
                        SpeedTracker tracker = SpeedTracker.getInstance();

                        if( tracker != null )
                        {
                            // True when the monitor is not GPS-only, or when it is GPS-only but
                            // has zero fixes.
                            boolean condChck = (!RideMonitor.gpsOnly) || (RideMonitor.gpsFixes == 0) ;

                            // Needs the overspeed flag and more than four whole seconds since the
                            // tracker's last fix stamp. Integer division truncates, so 4999 ms
                            // gives 4 and fails, while 5000 ms gives 5 and passes.
                            if( (tracker.overspeedFlag) &&
                                    (condChck) &&
                                    (((int)((currentSystemtime - tracker.lastFixTimestamp)/1000)) > 4))
                            {
                                // The stamp is written before computing, so the next check waits
                                // more than four seconds again whatever this one decides.
                                tracker.lastFixTimestamp = currentSystemtime;
                                int dir[] = new int[ 1] ;
                                // Returns the magnitude and writes its sign into dir[0]: positive
                                // reports acceleration, negative reports braking.
                                float accl = tracker.computeAcceleration(
                                        7   ,
                                        dir ,
                                        14.0f);

                                final float CMTHRESHOLD = 1.3f;
                                // Fills the tracker's calibration buffer. Slot 0 is the average
                                // reference and slot 8 the safe reference used below.
                                SpeedTracker.forwardDriverState(tracker.calibrationBuffer) ;

                                float avgSpeedSafe = tracker.calibrationBuffer[0] ;
                                float safeSpeed    = tracker.calibrationBuffer[8] ;

                                // The first gate uses the smaller reference times 0.447 times 1.3.
                                // With safe 20 and average 25 the gate is 20 * 0.5811 = 11.622, so
                                // an accl of 12 passes. The inner checks then use each reference
                                // on its own: braking needs accl above 25 * 0.5811 = 14.5275, so
                                // 12 with a negative direction reports nothing.
                                if( accl > ( ( (safeSpeed < avgSpeedSafe)? safeSpeed : avgSpeedSafe) *
                                        0.447f *
                                        CMTHRESHOLD ))
                                {
                                    if((dir[0] > 0 ) &&
                                            (accl >((safeSpeed) * 0.447f * CMTHRESHOLD)))
                                    {
                                        RideMonitor mntr = RideMonitor.getInstance();
                                        if(mntr != null)
                                        {
                                            // Mode argument 1 marks this GPS-derived event, while
                                            // the sensor branches pass 0. The value is |accl *
                                            // 1000| truncated, so 12.3456 becomes 12345.
                                            mntr.onHarshAcceleration( 1      ,
                                                    accl   ,
                                                    accl   ,
                                                    dir[0] ,
                                                    (int)(Math.abs(accl*1000.f)));
                                        }
                                    }
                                    else if( (dir[0] < 0 ) &&
                                            (accl > ((avgSpeedSafe) * 0.447f * CMTHRESHOLD)) )
                                    {
                                        RideMonitor mntr = RideMonitor.getInstance();
                                        if(mntr != null)
                                        {
                                            mntr.onHarshBraking( 1      ,
                                                    accl   ,
                                                    accl   ,
                                                    dir[0] ,
                                                    (int)(Math.abs(accl*1000.f)));
                                        }
                                    }
                                }
                            }
                        }

                        // The mark moves whenever this block runs, including when the tracker is
                        // null or a gate rejected the event, so the check repeats at most every
                        // ten seconds.
                        lastTimeGPSFnd = currentSystemtime;
                    }

                    // Counts samples since the last reported braking event; a new one needs more
                    // than 100.
                    callq++;

                    /*if any braking event detected */
                    if( brakingFlag[0] &&
                            (switch1 > 500)         &&
                            v1_noTurnflag            )
                    {
                        // Acts only on a braking rising edge at least 101 samples after the last
                        // reported braking. previousflagB is updated below on every sample.
                        if( (previousflagB != brakingFlag[0]) &&
                                (callq > 100) )
                        {
                            boolean isEnable, checkFlag;

                            /*push the profile to static object*/
                            motionTracker.readSnapshot(outputBuffer) ;

                            if(RideMonitor.cameraEnabled)
                            {
                                // With the camera enabled, the same slot 1 and slot 0 rule as the
                                // periodic block applies. When the current speed is in [0,
                                // 2.777778), motion state 9 must also match; any other speed,
                                // negative included, skips that check.
                                isEnable = (outputBuffer[1] > 80.0F) && (outputBuffer[0] == 0.0F);
                                float movingSpeed = MotionTracker.currentSpeed();
                                checkFlag = ( movingSpeed < 2.777778F ) && ( movingSpeed >= 0.0F ) ?
                                        checkMotion(9) : true;
                            }
                            else
                            {
                                isEnable  = true;
                                checkFlag = true;
                            }

                            MotionTracker.queryMode(currMode,dataShareevent);

                            int[] acceldirection = new int[1];
                            // Returns the speed and writes a direction into acceldirection[0],
                            // which is used in the event name and the RideMonitor call.
                            float accspeed = MotionTracker.readSpeed(acceldirection);

                            // With a positive speed, braking needs at least threshold slot 0 times
                            // 0.22361112; for a threshold of 20 that is 4.4722224. A speed of 0 or
                            // below falls back to DriverMonitor.vehicleMoving.
                            boolean speedc = (accspeed > 0.0F) ?
                                    (accspeed >= thresholds[0] * 0.22361112F) :
                                    DriverMonitor.vehicleMoving;

                            if ( dataShareevent[0] &&
                                    isEnable &&
                                    checkFlag &&
                                    speedc)
                            {
                                // When a RideMonitor exists the event is handed to it alone.
                                // Otherwise this thread captures a snapshot, fires callbacks and
                                // may record the event itself.
                                RideMonitor mntr = RideMonitor.getInstance();
                                if(mntr != null)
                                {
                                    mntr.onHarshBraking( 0              ,
                                            propertyBundle[5],
                                            propertyBundle[29],
                                            acceldirection[0],
                                            (int)(Math.abs(accspeed*1000.f)));
                                }
                                else /*mntr == null*/
                                {
                                    // The reported magnitude is |bundle slot 5 * 1000| truncated,
                                    // so 0.4567 becomes 456.
                                    int accelValue = (int)(Math.abs(propertyBundle[5]*1000.f));

                                    MotionTracker.captureSnapshot(eventBearing,
                                            eventLat   ,
                                            eventLong  ,
                                            avgAltitude ,
                                            eventFlag1  ,
                                            verticalAccl  ,
                                            portectVolume ,
                                            devPitchAngl  ,
                                            holdAwareness ,
                                            momntProlong);
                                    if(( DriverMonitor.eventCallback != null) && ( null != this.motionTracker ) &&
                                            ( 1.0 == MotionTracker.getScale() ))
                                        DriverMonitor.notifyEventCallback(-40, 0, accelValue);

                                    String currTimeBraking = TimeFormatter.formatCurrentTime();
                                    // Bundle slot 29 is negated and truncated toward zero, so 1.7
                                    // becomes -1 and -0.4 becomes 0.
                                    int direction  = (int)(propertyBundle[29]*-1.0F);
                                    // Stays the text "null" unless recordEvent runs, which needs
                                    // cloud upload, recording, no suppression, a RideMonitor from
                                    // a fresh getInstance call and non-null params.
                                    String evnt="null";

                                    /*if the cloud upload is enabled*/
                                    if((RideMonitor.cloudUpload) &&
                                            (RideMonitor.recordingEnabled) &&
                                            (true != v1_noTurnSuppress))
                                    {
                                        loadTripInfo(SplitString);

                                        // The name has the form prefix, IMEI, driver ID, trip ID,
                                        // |speed * 1000|, direction, each followed by an
                                        // underscore. A speed of 5.25 contributes 5250.
                                        String evntOld     =  "eventVideoHarshBraking_"            +
                                                SplitString[0] + "_"                            +
                                                SplitString[1] + "_"                            +
                                                SplitString[2] + "_"                            +
                                                ((int)(Math.abs(accspeed*1000.f))) + "_"        +
                                                acceldirection[0] + "_"                         ;

                                        RideMonitor mntrr = RideMonitor.getInstance();
                                        if((mntrr != null) && (null != params))
                                        {
                                            // The first argument is the sum of the braking calib
                                            // and count parameters, and the calib value is passed
                                            // again on its own. The returned name replaces "null"
                                            // in the string callback below.
                                            evnt = mntrr.recordEvent( params.v1_noTurnCalib + params.v1_noTurnCount,
                                                    evntOld        ,
                                                    params.v1_noTurnCalib ,
                                                    currTimeBraking,
                                                    "null",
                                                    "Harsh-Braking",
                                                    accelValue,
                                                    direction,
                                                    eventLat[0],
                                                    eventBearing[0],
                                                    verticalAccl[0],
                                                    v1_noTurnLat,
                                                    v1_noTurnLon);
                                        }
                                    }

                                    // Code -9000 carries four strings: the event label, the
                                    // recorded name or "null", the time, and "video".
                                    if( ( null != DriverMonitor.stringEventCallback ) )
                                    {
                                        String[] values = new String[4];
                                        values[0] = "Harsh-Braking";
                                        values[1] = evnt;
                                        values[2] = currTimeBraking;
                                        values[3] = "video";
                                        DriverMonitor.notifyStringCallback(-9000,0, values);
                                    }
                                }
                                // Both counters reset only when the event is reported.
                                // quietSmpCount also holds back anomaly reports for the next 700
                                // samples.
                                callq = 0 ;
                                quietSmpCount = 0 ;
                            }
                        }
                    }
                    previousflagB = brakingFlag[0];

                    // Counts samples since the last reported acceleration; a new one needs more
                    // than 100.
                    v3_noTurnSmpCount++;

                    /*if any accln event detected */
                    if( accelFlag[0] &&
                            (switch1 > 500)         &&
                            v3_noTurnflag  )
                    {
                        // Acts only on an acceleration rising edge with the spacing counter above
                        // 100.
                        if( (previousflagC != accelFlag[0]) &&
                                (v3_noTurnSmpCount > 100) )
                        {
                            boolean isAlgoEnabled, checkFlag;

                            /*push the profile to static object*/
                            motionTracker.readSnapshot(outputBuffer) ;

                            if(RideMonitor.cameraEnabled)
                            {
                                // Same camera and low-speed motion gate as braking, using motion
                                // state 9.
                                isAlgoEnabled = (outputBuffer[1] > 80.0F) && (outputBuffer[0] == 0.0F);
                                float movingSpeed = MotionTracker.currentSpeed();
                                checkFlag = ( movingSpeed < 2.777778F ) && ( movingSpeed >= 0.0F ) ?
                                        checkMotion(9) : true;
                            }
                            else
                            {
                                isAlgoEnabled = true;
                                checkFlag     = true;
                            }

                            MotionTracker.queryMode(currMode,dataShareevent);

                            int[] currentDirection = new int[1];
                            float accspeed = MotionTracker.readSpeed(currentDirection);

                            // Acceleration uses threshold slot 4, so with a value of 30 the speed
                            // must reach 6.7083336; a non-positive speed falls back to
                            // vehicleMoving.
                            boolean speedc = (accspeed > 0.0F) ?
                                    (accspeed >= thresholds[4] * 0.22361112F) :
                                    DriverMonitor.vehicleMoving;

                            if ( dataShareevent[0] &&
                                    isAlgoEnabled &&
                                    checkFlag &&
                                    speedc)
                            {
                                // As with braking, an existing RideMonitor takes the whole event,
                                // and the local capture, callback and record path runs only when
                                // it is absent.
                                RideMonitor mntr = RideMonitor.getInstance();
                                if(mntr != null)
                                {
                                    mntr.onHarshAcceleration( 0                         ,
                                            propertyBundle[5]  ,
                                            propertyBundle[29] ,
                                            currentDirection[0],
                                            (int)(Math.abs(accspeed*1000.f)));
                                }
                                else/*mntr == null*/
                                {
                                    int accelValue = (int)(Math.abs(propertyBundle[5]*1000.f));

                                    MotionTracker.captureSnapshot(eventBearing,
                                            eventLat   ,
                                            eventLong  ,
                                            avgAltitude ,
                                            eventFlag1  ,
                                            verticalAccl  ,
                                            portectVolume ,
                                            devPitchAngl  ,
                                            holdAwareness ,
                                            momntProlong);

                                    if(( DriverMonitor.eventCallback != null) && ( null != this.motionTracker ) &&
                                            ( 1.0 == MotionTracker.getScale() ))
                                        DriverMonitor.notifyEventCallback(-43, 0, accelValue);

                                    String currTimeAcc = TimeFormatter.formatCurrentTime();
                                    // Same negated and truncated slot 29 direction as braking.
                                    int direction      = (int)(propertyBundle[29]*-1.0F) ;
                                    String evnt="null";

                                    if((RideMonitor.cloudUpload) &&
                                            (RideMonitor.recordingEnabled) &&
                                            (true != v3_noTurnSuppress))
                                    {
                                        loadTripInfo(SplitString);

                                        // Same name layout as braking with the acceleration
                                        // prefix.
                                        String evntOld =    "eventVideoHarshAcceleration_"             +
                                                SplitString[0]            + "_"                              +
                                                SplitString[1]            + "_"                              +
                                                SplitString[2]            + "_"                              +
                                                ((int)(Math.abs(accspeed*1000.f))) + "_"                     +
                                                currentDirection[0]       + "_"                              ;

                                        RideMonitor mntrr = RideMonitor.getInstance();
                                        if((mntrr != null) && (null != params))
                                        {
                                            // Uses the acceleration calib and count parameters and
                                            // the acceleration Lat and Lon values.
                                            evnt = mntrr.recordEvent( params.v3_noTurnCalib + params.v3_noTurnCount,
                                                    evntOld        ,
                                                    params.v3_noTurnCalib ,
                                                    currTimeAcc    ,
                                                    "null",
                                                    "Harsh-Acceleration",
                                                    accelValue,
                                                    direction,
                                                    eventLat[0],
                                                    eventBearing[0],
                                                    verticalAccl[0],
                                                    v3_noTurnLat,
                                                    v3_noTurnLon);
                                        }
                                    }

                                    if( ( null != DriverMonitor.stringEventCallback ) )
                                    {
                                        String[] values = new String[4];
                                        values[0] = "Harsh-Acceleration";
                                        values[1] = evnt;
                                        values[2] = currTimeAcc;
                                        values[3] = "video";
                                        DriverMonitor.notifyStringCallback(-9000,0, values);
                                    }
                                }
                                // Both counters reset only when the acceleration is reported, not
                                // on rejected edges.
                                quietSmpCount = 0 ;
                                v3_noTurnSmpCount = 0 ;
                            }
                        }
                    }/*accelFlag*/
                    previousflagC = accelFlag[0];

                    // Counts samples since the last cornering rising edge that passed the spacing
                    // check.
                    v2_noTurnSmpCount++;

                    /*if any cornering event detected */
                    if(  corneringFlag[0] &&
                            (switch1 > 500)         &&
                            v2_noTurnflag )
                    {
                        // Acts only on a cornering rising edge with the spacing counter above 100.
                        if( (previousflagD != corneringFlag[0]) &&
                                (v2_noTurnSmpCount > 100) )
                        {
                            boolean isEnable, checkFlag;

                            /*push the profile to static object*/
                            motionTracker.readSnapshot(outputBuffer) ;

                            if(RideMonitor.cameraEnabled)
                            {
                                // Same camera and low-speed motion gate as braking, using motion
                                // state 9.
                                isEnable = (outputBuffer[1] > 80.0F) && (outputBuffer[0] == 0.0F);
                                float movingSpeed = MotionTracker.currentSpeed();
                                checkFlag = ( movingSpeed < 2.777778F ) && ( movingSpeed >= 0.0F ) ?
                                        checkMotion(9) : true;
                            }
                            else
                            {
                                isEnable  = true;
                                checkFlag = true;
                            }

                            MotionTracker.queryMode(currMode,dataShareevent);

                            int[] currentDirection = new int[1];
                            float speed  = MotionTracker.readSpeed(currentDirection) ;

                            // Cornering has no speed threshold: any positive speed passes, and
                            // otherwise vehicleMoving decides.
                            boolean speedc = (speed > 0.0F) ? true : DriverMonitor.vehicleMoving;

                            // Cornering has no RideMonitor hand-off, so this thread always
                            // captures the snapshot, fires the -41 callback and builds the record
                            // itself.
                            if( dataShareevent[0] && isEnable && checkFlag && speedc )
                            {
                                int accelValue = (int)(Math.abs(propertyBundle[5]*1000.f));

                                MotionTracker.captureSnapshot( eventBearing,
                                        eventLat   ,
                                        eventLong  ,
                                        avgAltitude ,
                                        eventFlag1  ,
                                        verticalAccl  ,
                                        portectVolume ,
                                        devPitchAngl  ,
                                        holdAwareness ,
                                        momntProlong);

                                if(( DriverMonitor.eventCallback != null) && ( null != this.motionTracker ) &&
                                        ( 1.0 == MotionTracker.getScale() ))
                                    DriverMonitor.notifyEventCallback(-41, 0, accelValue);

                                String currTimeCorner = TimeFormatter.formatCurrentTime();
                                int direction = (int)(propertyBundle[29]*-1.0F);
                                String evnt="null";

                                if((RideMonitor.cloudUpload       ) &&
                                        (RideMonitor.recordingEnabled     ) &&
                                        ( true           != v2_noTurnSuppress))
                                {
                                    loadTripInfo(SplitString);

                                    // Unlike the braking and acceleration names, this one also
                                    // embeds whether an event callback is registered, as true or
                                    // false.
                                    String evntOld =  "eventVideoCornering_"                     +
                                            SplitString[0] + "_"                                 +
                                            SplitString[1] + "_"                                 +
                                            SplitString[2] + "_"                                 +
                                            ((int)(Math.abs(speed*1000.f))) + "_"                +
                                            currentDirection[0] + "_"                            +
                                            (DriverMonitor.eventCallback != null) + "_"          ;

                                    RideMonitor mntrr = RideMonitor.getInstance();
                                    if((mntrr != null) && (null != params))
                                    {
                                        // Uses the cornering calib and count parameters and the
                                        // cornering Lat and Lon values.
                                        evnt = mntrr.recordEvent( params.v2_noTurnCalib + params.v2_noTurnCount,
                                                evntOld      ,
                                                params.v2_noTurnCalib,
                                                currTimeCorner,
                                                "null",
                                                "Cornering",
                                                accelValue,
                                                direction,
                                                eventLat[0],
                                                eventBearing[0],
                                                verticalAccl[0],
                                                v2_noTurnLat,
                                                v2_noTurnLon);
                                    }
                                }/*cloud upload*/

                                if( ( null != DriverMonitor.stringEventCallback ) )
                                {
                                    String[] values = new String[4];
                                    values[0] = "Cornering";
                                    values[1] = evnt;
                                    values[2] = currTimeCorner;
                                    values[3] = "video";
                                    DriverMonitor.notifyStringCallback(-9000,0, values);
                                }
                                // Reporting a cornering event also restarts the quiet count that
                                // anomaly detection checks.
                                quietSmpCount = 0 ;
                            }
                            // Cornering resets its spacing counter on every rising edge that
                            // passed the check above, even when a later gate rejected the event.
                            // Braking and acceleration reset theirs only on reports.
                            v2_noTurnSmpCount = 0 ;
                        }
                    } /*cornering event bundle on*/
                    previousflagD = corneringFlag[0];

                    // The anomaly spacing counter and the quiet counter advance once per sample;
                    // the branches above reset them.
                    suddenSmpCount++;
                    quietSmpCount++;

                    /*if any anomaly event detected */
                    if(  anomalyFlag[0] &&
                            (switch1 > 1000)        &&
                            suddenStopEnable )
                    {
                        // An anomaly needs a rising edge, more than 2500 samples since the last
                        // anomaly edge that passed this check, and more than 700 samples since the
                        // last braking, acceleration or cornering report.
                        if( (previousflagE != anomalyFlag[0]) &&
                                (suddenSmpCount > 2500) &&
                                (quietSmpCount > 700) )
                        {
                            motionTracker.readSnapshot(outputBuffer) ;

                            // With the camera enabled, motion state 3 must match; otherwise this
                            // check passes.
                            boolean checkFlag = RideMonitor.cameraEnabled ? checkMotion(3) : true;

                            int ret = MotionTracker.queryMode(currMode,dataShareevent);

                            // Rejects the anomaly when either the queryMode return value or the
                            // current mode is 2, 7 or 8.
                            boolean modeValid = (ret != 2 && ret != 7 && ret != 8) &&
                                    (currMode[0] != 2 && currMode[0] != 7 && currMode[0] != 8);

                            // Wifi being enabled counts as moving; otherwise the current speed
                            // must exceed 1.388889.
                            boolean isMoving = RideMonitor.wifiEnabled ||
                                    (MotionTracker.currentSpeed() > 1.388889F);

                            int[] currentDirection = new int[1];
                            float speed = MotionTracker.readSpeed(currentDirection);

                            // A positive speed must be at least 1.0; a speed of 0 or below falls
                            // back to vehicleMoving.
                            boolean speedc = (speed > 0.0F) ? (speed >= 1.0F) : DriverMonitor.vehicleMoving;

                            if( modeValid && isMoving && checkFlag && speedc )
                            {
                                // The anomaly magnitude is bundle slot 17 truncated, with no
                                // scaling by 1000.
                                int anomalyValue = (int)propertyBundle[17];

                                MotionTracker.captureSnapshot( eventBearing,
                                        eventLat   ,
                                        eventLong  ,
                                        avgAltitude ,
                                        eventFlag1  ,
                                        verticalAccl  ,
                                        portectVolume ,
                                        devPitchAngl  ,
                                        holdAwareness ,
                                        momntProlong);

                                if(( DriverMonitor.eventCallback != null) && ( null != this.motionTracker ) &&
                                        ( 1.0 == MotionTracker.getScale() ))
                                    DriverMonitor.notifyEventCallback(-42, 0, anomalyValue);

                                String currTimeAnomaly = TimeFormatter.formatCurrentTime();
                                int direction = (int)(propertyBundle[29]*-1.0F);
                                String evnt="null";

                                if((RideMonitor.cloudUpload) &&
                                        (RideMonitor.recordingEnabled) &&
                                        (true != suddenStpSuppres))
                                {
                                    loadTripInfo(SplitString);

                                    String evntOld = "eventVideoAnomaly_"                        +
                                            SplitString[0] + "_"                                 +
                                            SplitString[1] + "_"                                 +
                                            SplitString[2] + "_"                                 +
                                            ((int)(Math.abs(speed*1000.f))) + "_"                +
                                            currentDirection[0] + "_"                            +
                                            (DriverMonitor.eventCallback != null) + "_"          ;

                                    RideMonitor mntrr = RideMonitor.getInstance();
                                    if((mntrr != null) && (null != params))
                                    {
                                        // Uses the sudden-stop calib and count parameters and
                                        // their Lat and Lon values.
                                        evnt = mntrr.recordEvent( params.suddenStopCalib + params.suddenStopCount,
                                                evntOld       ,
                                                params.suddenStopCalib,
                                                currTimeAnomaly,
                                                "null",
                                                "Anomaly",
                                                anomalyValue,
                                                direction,
                                                eventLat[0],
                                                eventBearing[0],
                                                verticalAccl[0],
                                                suddenStopLat,
                                                suddenStopLon);
                                    }
                                }

                                if( ( null != DriverMonitor.stringEventCallback ) )
                                {
                                    String[] values = new String[4];
                                    values[0] = "Anomaly";
                                    values[1] = evnt;
                                    values[2] = currTimeAnomaly;
                                    values[3] = "video";
                                    DriverMonitor.notifyStringCallback(-9000, 0, values);
                                }
                            }
                            // Resets on every edge that passed the spacing checks, whether or not
                            // the gates above let the anomaly through.
                            suddenSmpCount = 0 ;
                        }
                    }
                    // Updated on every sample so a flag that stays true is not treated as a new
                    // edge.
                    previousflagE = anomalyFlag[0];

                    /*if idling detected */
                    if( idlingFlag[0] )
                    {
                        // Idling has no edge detection, warm-up or spacing counter. Each sample
                        // with the flag set repeats this block and fires the -60 callback whenever
                        // the callback conditions hold.
                        motionTracker.readSnapshot(outputBuffer) ;
                        MotionTracker.queryMode(currMode,dataShareevent);

                        if(( DriverMonitor.eventCallback != null) && ( null != this.motionTracker ) &&
                                ( 1.0 == MotionTracker.getScale() ))
                            DriverMonitor.notifyEventCallback(-60, 0, 0);

                        MotionTracker.captureSnapshot( eventBearing,
                                eventLat   ,
                                eventLong  ,
                                avgAltitude ,
                                eventFlag1  ,
                                verticalAccl  ,
                                portectVolume ,
                                devPitchAngl  ,
                                holdAwareness ,
                                momntProlong);

                        TimeFormatter.formatCurrentTime();

                        if( (RideMonitor.cloudUpload) &&
                                (RideMonitor.recordingEnabled) )
                        {
                            loadTripInfo(SplitString);

                            /*event name is built but not used*/
                            new StringBuilder("eventVideoIdling_")
                                    .append(SplitString[0]).append("_")
                                    .append(SplitString[1]).append("_")
                                    .append(SplitString[2]).append("_")
                                    .append(DriverMonitor.eventCallback != null)
                                    .append("_");
                        }
                    }
                } /*try block*/
                catch (InterruptedException inter)
                {
                    /*release the sensor lib bind*/
                    releaseSensor( processHandle );
                    // releaseSensor already destroyed the handle and, through resetState, cleared
                    // running. This flag stops the code after the loop from releasing a second
                    // time.
                    outerLoopState = true ;
                }
            }/*while running*/

            // Reached when running was cleared without an interrupt, for example by resetState, so
            // the release still happens exactly once.
            if( false == outerLoopState )
                releaseSensor( processHandle );
        }/*sensor ready*/
    }/*run*/

    /**
     * Clearing running ends the loop after the current pass. The interrupt wakes a blocked sleep
     * or take, so the thread does not wait for the next sample before releasing the sensor.
     */
    final void requestStop()
    {
        running = false ;
        interrupt();
    }

    /**
     * Only the most recently constructed monitor nulls the static mount and reset holders and
     * pending values, so a newer monitor's state is left alone. Once nulled, requestReset is a
     * no-op until a new instance is constructed, and the loop skips both checks.
     */
    final void resetState()
    {
        // Clears running for this instance even when it is no longer the newest monitor.
        running        = false ;
        synchronized (lock)
        {
            // The identity check under the lock keeps an older monitor that is shutting down from
            // wiping state a newer monitor has just set up.
            if (currentMonitor == this)
            {
                mountState     = null  ;
                resetRequested = null  ;
                pendingFlag    = false ;
                pendingCode    = -1    ;
                pendingArg     = -1    ;
            }
        }
    }

    protected final void onDestroy() {  }

    /**
     * Only sets the flag. It reaches the native side with the next periodic send and is then
     * cleared, so several calls between sends count as one.
     */
    static void markPending()
    {
        synchronized(lock)
        {
            pendingFlag    = true;
        }
    }

    /**
     * Overwrites both values. For example, setPending(3, 7) followed by setPending(4, 9) before
     * the next send delivers only 4 and 9.
     */
    static void setPending(int code   ,
                           int arg     )
    {
        synchronized(lock)
        {
            pendingCode    = code;
            pendingArg     = arg ;
        }
    }

    /**
     * Reads the static into a local so that resetState setting it to null between the check and
     * the set cannot cause a null dereference. After that null, requests do nothing.
     */
    static void requestReset()
    {
        AtomicBoolean reset = resetRequested;
        if(null != reset)
            reset.set(true);
    }

    /*empties the sample buffer and destroys the native
     *process handle*/
    private void releaseSensor( long[] sensorHndl )
    {
        /*sensor buffers*/
        float []readInertial   = new float [9];
        // Discards every queued sample so the buffer is empty when the handle is destroyed; the
        // copied values are ignored.
        long  []sampleIncr     = new long  [1];
        /*empty the sample buffer*/
        while( sensorReader.size() > 0 )
        {
            try
            {
                this.sensorReader.take(readInertial,sampleIncr);
            }
            catch(InterruptedException err)
            {
                // An interrupt while draining is printed and draining continues while the buffer
                // still reports samples.
                err.printStackTrace();
            }
        }//end

        /*if the sensor is ready */
        if( true == sensorReady)
        {
            /*destroy the consumer process so that no more events gen */
            NativeLMLibFunc.destroyProcessSensor( sensorHndl );
            /*sensor cannot be used now*/
            sensorReady = false;
        }
        // This also clears running and, if this is still the latest monitor, the static pending
        // values, so pending codes are dropped on release.
        resetState();
    }

    /**
     * Reads trip details from the private "sharedPrefRideInfo" preferences into the caller's
     * array. Slot order is IMEI, driver ID, trip ID, trip start time, trip date, and the array
     * must have at least five slots.
     */
    private void loadTripInfo( String[] SplitString )
    {
        // Requires a non-null context, which the constructor stores. Each event branch calls this
        // again, so every record reflects the preferences at that moment.
        SharedPreferences sharedPrefIMEI = context.getSharedPreferences("sharedPrefRideInfo", Context.MODE_PRIVATE) ;

        // "temp" is used only when no preferences object is returned. A missing key inside
        // existing preferences yields "0" instead.
        String driverID         = "temp",
                tripStartTime   = "temp",
                tripID          = "temp",
                tripDate        = "temp",
                IMEI            = "temp";

        if(sharedPrefIMEI != null)
        {
            driverID        = sharedPrefIMEI.getString("sharedPrefDriverID"     , "0");
            tripStartTime   = sharedPrefIMEI.getString("sharedPrefTripStartTime", "0");
            tripID          = sharedPrefIMEI.getString("sharedPrefTripID"       , "0");
            tripDate        = sharedPrefIMEI.getString("sharedPrefTripDate"     , "0");
            IMEI            = sharedPrefIMEI.getString("sharedPrefIMEI"         , "0");
        }

        SplitString [0] = IMEI          ;
        SplitString [1] = driverID      ;
        SplitString [2] = tripID        ;
        SplitString [3] = tripStartTime ;
        SplitString [4] = tripDate      ;
    }

    /**
     * Returns true only when a MotionTracker instance exists and reports a match for the given
     * state. With no instance the gate fails, so camera-mode events are rejected.
     */
    private static boolean checkMotion( int orientation )
    {
        MotionTracker mtrTrkr = null  ;
        boolean    ret        = false;
        /*get the motion tracker instance*/
        mtrTrkr               = MotionTracker.getInstance() ;
        /*check it*/
        ret                   = (mtrTrkr != null )?
                mtrTrkr.matchesState( orientation ):
                false;
        return ret;
    }


    /*applyThresholds:
    call native method for updating the thresholds*/
    private void applyThresholds()
    {
        // A handle of 0 means native initialization has not stored a handle yet, so nothing is
        // pushed until it has. The whole five-slot array is sent each time.
        if( processHandle[0] != 0 )
            /*native method call necessary for using updated thresholds*/
            NativeLMLibFunc.setInertialThresholds( processHandle, thresholds) ;
        RideMonitor.getInstance();
    }

    /*status returned by the native analysis*/
    private int    statusBuffer[] = new int[1] ;

    /*event thresholds passed to the native lib*/
    private float  thresholds[] = new float[ 5 ] ;

    /*default thresholds from the motion tracker*/
    private float  defaultThresholds[] = new float[ 10 ] ;

    /*native process handle*/
    private long   processHandle[] = new long[1] ;
}
