/*
 * Runs as a worker thread that takes camera frames with their location data from a queue, runs
 * native traffic-light detection on selected frames, and hands every frame back to the reporter
 * once it is done with it. It tracks the detected light status from frame to frame. Certain status
 * changes start a violation check or a green-light event, and either may save an event video. A
 * change between no light and any light flips the shared state value between 0 and 2. The native
 * context is created at the start of run and freed, with any queued frames flushed, when the
 * thread is interrupted.
 */
package dalladex.lib;

import android.os.SystemClock;

import java.util.concurrent.atomic.AtomicInteger;

final class TrafficLightDetector extends Thread {
    /**
     * Loop flag for run; set on entry and cleared only by releaseResources, which ends the loop.
     */
    private boolean running;

    private SensorDataQueue frameDecoder;

    private RecorderService eventReporter;

    /**
     * Shared status value that this thread only moves between 0 and 2 with compare-and-set,
     * leaving any other value alone.
     */
    private AtomicInteger state;
    
    protected final void onDestroy() {
    }
    
    /**
     * Passes each remaining frame to the reporter, then frees the native context and drops every
     * reference. An interrupt during a take is printed and the drain retries.
     */
    private void releaseResources(long[] pContext) {
        String[] sourceId = new String[1];
        float[] sensorX = new float[1];
        float[] sensorY = new float[1];
        float[] lightX = new float[1];
        float[] sensorZ = new float[1];
        boolean[] hasLight = new boolean[1];
        float[] sensorScore = new float[1];
        int[] frameIdx = new int[1];
        float[] srcWidth = new float[1];
        float[] srcHeight = new float[1];
        long[] timestamp = new long[1];
        byte[] dataCode = new byte[1];
        // Hand all still queued frames on before shutting down
        while (frameDecoder.getCount() > 0) {
            try {
                byte[] imageData = frameDecoder.takeBlocking(frameIdx, sourceId, sensorX, sensorY, lightX, sensorZ, hasLight, sensorScore, srcWidth, srcHeight, timestamp, dataCode);
                eventReporter.onFrameConsumed(imageData, 2, frameIdx[0]);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Frees the handle that initializeForTrafficLightDetect stored in pContext[0].
        NativeLMLibFunc.destroyForTrafficLightDetect(pContext);
        // Clearing running makes the loop in run exit after its current pass.
        running = false;
        frameDecoder = null;
        eventReporter = null;
        state = null;
    }

    @Override
    public final void run() {
        // This clears only this thread's own handler, so it falls back to the process default.
        Thread.currentThread().setUncaughtExceptionHandler(null);
        running = true;
        int[] frameIdx = new int[1];
        String[] sourceId = new String[1];
        int[] detections = new int[6];
        int[] lightCount = new int[1];
        byte[] lightStatus = new byte[1];
        long[] ctx = new long[1];
        float[] latitude = new float[1];
        float[] longitude = new float[1];
        float[] speed = new float[1];
        float[] accuracy = new float[1];
        boolean[] locationValid = new boolean[1];
        float[] bearing = new float[1];
        float[] altitude = new float[1];
        float[] acceleration = new float[1];
        long[] timestamp = new long[1];
        byte[] frameFlags = new byte[1];
        String[] timeParts = new String[5];
        // Fills ctx[0] with the native detector handle; a zero handle makes the loop skip
        // detection.
        NativeLMLibFunc.initializeForTrafficLightDetect(ctx, 0, 0, 6);
        frameIdx[0] = 0;
        // lastFrame is the index of the last frame sent through detection, and the violation
        // fields track a pending violation check. lastConfirmFrame and lastGreenFrame enforce the
        // 60-frame gaps between repeated events.
        long violationTs = -1L;
        byte currentStatus = 0;
        boolean released = false;
        int lastFrame = 0;
        boolean violationPending = false;
        float violationBearing = -1.0F;
        int sampleCount = 0;
        int validSpeedCount = 0;
        int lastConfirmFrame = 0;
        int lastGreenFrame = 0;
        boolean greenEventActive = false;
        while (running) {
            try {
                // Thread.interrupted clears the flag, so this pass releases once and then falls
                // through to the reset at the end of the loop body.
                if (Thread.interrupted()) {
                    releaseResources(ctx);
                } else {
                    // Peek leaves the frame in the queue while it is examined; the take near the
                    // end of the pass removes it.
                    byte[] imgBuff = frameDecoder.peekBlocking(frameIdx, sourceId, latitude, longitude, speed, accuracy, locationValid, bearing, altitude, acceleration, timestamp, frameFlags);
                    int videoFrame = frameIdx[0];

                    // Example: lastFrame 10 and a new frame 13 give a gap of 3, so queued frames
                    // are only forwarded; frame 14 would be detected. lastFrame is not updated on
                    // this path, so the gap keeps growing until a frame is analysed.
                    if (currentStatus == 0 && videoFrame - lastFrame <= 3) {
                        // No light in view and a frame was checked recently: pass queued frames straight on
                        while (frameDecoder.getCount() > 0) {
                            byte[] queued = frameDecoder.takeBlocking(frameIdx, sourceId, latitude, longitude, speed, accuracy, locationValid, bearing, altitude, acceleration, timestamp, frameFlags);
                            eventReporter.onFrameConsumed(queued, 2, frameIdx[0]);
                        }
                        continue;
                    }

                    // Under status 1 no frame is skipped; otherwise the re-peek keeps imgBuff and
                    // the metadata arrays describing the frame now at the head.
                    if (currentStatus != 1) {
                        // Skip ahead to the newest queued frame
                        while (frameDecoder.getCount() > 1) {
                            byte[] skipped = frameDecoder.takeBlocking(frameIdx, sourceId, latitude, longitude, speed, accuracy, locationValid, bearing, altitude, acceleration, timestamp, frameFlags);
                            eventReporter.onFrameConsumed(skipped, 2, frameIdx[0]);
                            imgBuff = frameDecoder.peekBlocking(frameIdx, sourceId, latitude, longitude, speed, accuracy, locationValid, bearing, altitude, acceleration, timestamp, frameFlags);
                        }
                    }

                    // Without a native handle, lightStatus and lightCount keep their previous
                    // values, so the tracked status does not change.
                    if (ctx[0] != 0L) {
                        NativeLMLibFunc.processFrameForTrafficLightDetect(ctx, imgBuff, 0, 0, detections, lightCount, lightStatus);
                    }
                    float currentSpeed = speed[0];

                    // Confirm or drop a pending violation from the samples taken after it
                    if (violationPending) {
                        // validRatio stays 0 until more than ten samples exist, so a check with
                        // ten or fewer samples is dropped once the window ends. Example: 20
                        // samples with 12 known speeds gives 0.6, which confirms the violation.
                        long elapsedSec = (SystemClock.elapsedRealtime() - violationTs) / 1000L;
                        float bearingChange = Math.abs(violationBearing - bearing[0]);
                        float validRatio = sampleCount > 10 ? (float) validSpeedCount / sampleCount : 0.0F;
                        // For the first 10 seconds each pass adds a sample. A known speed below
                        // 0.8333334, or a known bearing more than 10 away from the recorded one,
                        // cancels the check.
                        if (elapsedSec < 10L) {
                            sampleCount++;
                            if (currentSpeed >= 0.0F) {
                                validSpeedCount++;
                            }
                            if (currentSpeed >= 0.0F && currentSpeed < 0.8333334F) {
                                violationPending = false;
                            }
                            if (bearing[0] >= 0.0F && bearingChange > 10.0F) {
                                violationPending = false;
                            }
                        } else if (validRatio > 0.5) {
                            RecorderService.getGpsStatus(new int[1], new boolean[1]);
                            lastConfirmFrame = frameIdx[0];
                            DriverMonitor.EventCallback callback = DriverMonitor.eventCallback;
                            RecorderService.ensureController();
                            violationPending = false;
                        } else {
                            violationPending = false;
                        }
                    }

                    // Traffic light violation event
                    if (currentStatus > 0 && lightStatus[0] == 3 && !violationPending && frameIdx[0] - lastConfirmFrame > 60) {
                        violationBearing = bearing[0];
                        violationTs = SystemClock.elapsedRealtime();
                        if (RecorderController.eventVideoEnabled) {
                            eventReporter.readRideInfo(timeParts);
                            // The video name is built from the first three entries that
                            // readRideInfo writes into timeParts.
                            eventReporter.saveEventVideo(30, "eventVideoTrafficLightViolation_" + timeParts[0] + "_" + timeParts[1] + "_" + timeParts[2] + "_", -1, false, sourceId[0], "null", "Traffic-Light-VIOLATED", -1, detections[0], longitude[0], latitude[0], bearing[0], true, (byte) -1, -1);
                        }
                        violationPending = true;
                        sampleCount = 0;
                        validSpeedCount = 0;
                    }

                    // A green event starts on a change from status 1 to 2 with at least one light
                    // counted, and it cancels any pending violation. It cannot restart until the
                    // event ends and 60 frames pass.
                    if (currentStatus == 1 && lightStatus[0] == 2 && lightCount[0] > 0 && !greenEventActive && frameIdx[0] - lastGreenFrame > 60) {
                        DriverMonitor.EventCallback callback = DriverMonitor.eventCallback;
                        violationPending = false;
                        greenEventActive = true;
                        if (RecorderController.eventVideoEnabled) {
                            eventReporter.readRideInfo(timeParts);
                            eventReporter.saveEventVideo(30, "eventVideoTrafficLight_" + timeParts[0] + "_" + timeParts[1] + "_" + timeParts[2] + "_", -1, false, sourceId[0], "null", "Traffic-Light-GREEN", -1, detections[0], longitude[0], latitude[0], bearing[0], true, (byte) -1, -1);
                        }
                    }

                    // The green event ends when status drops to 0 from 2 or higher; its frame
                    // starts the 60-frame gap.
                    if (currentStatus >= 2 && lightStatus[0] == 0 && greenEventActive) {
                        DriverMonitor.EventCallback callback = DriverMonitor.eventCallback;
                        RecorderService.getGpsStatus(new int[1], new boolean[1]);
                        lastGreenFrame = frameIdx[0];
                        greenEventActive = false;
                    }

                    // frameIdx still holds the peeked frame's index. The take below removes that
                    // head frame and overwrites the metadata arrays, so the index is saved first.
                    lastFrame = frameIdx[0];
                    frameDecoder.takeBlocking(frameIdx, sourceId, latitude, longitude, speed, accuracy, locationValid, bearing, altitude, acceleration, timestamp, frameFlags);
                    eventReporter.onFrameConsumed(imgBuff, 2, lastFrame);
                    // The status is updated only after the event checks, so those checks compare
                    // the old status with the new one.
                    if (lightStatus[0] != currentStatus) {
                        currentStatus = lightStatus[0];
                        if (currentStatus != 0) {
                            state.compareAndSet(0, 2);
                        } else {
                            state.compareAndSet(2, 0);
                        }
                    }
                    continue;
                }
            } catch (InterruptedException e) {
                releaseResources(ctx);
            }
            // Reached only after a release, since every normal pass ends in continue; released
            // keeps the final release below from running a second time.
            currentStatus = 0;
            released = true;
        }
        if (!released) {
            releaseResources(ctx);
        }
    }
}
