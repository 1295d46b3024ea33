/*
 * Handles one named camera or Wi-Fi event on the main thread, choosing a branch by a
 * case-insensitive match on the event name and reading its string arguments. Most branches forward
 * a numeric code through DriverMonitor's callbacks. When the owner has a stream controller, they
 * also refresh the owner's sensor slots through RecorderService, build a status label and derive a
 * connection state. Other branches update RideMonitor flags, store the camera serial, rename
 * diagnostic recording files or settle the diagnostic retry counter. Some start background work: a
 * ConnectivityCheckTask thread, or a single process-wide socket probe thread guarded by the class
 * lock.
 */
package dalladex.lib;

import android.content.SharedPreferences;
import android.os.RemoteException;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Built by CallbackToClientImpl.notifyClient and run on the main looper. Each instance handles one
 * event and keeps its owner, so later events see the attempt counter, mounted serial and sensor
 * slots that earlier ones updated.
 */
final class ClientEventTask implements Runnable {
    private String eventName;
    /**
     * Raw event arguments, possibly null or shorter than a branch needs, so branches check the
     * length before indexing; ConnectivityCheckTask also reads the first entry as its mode.
     */
    final String[] args;
    final CallbackToClientImpl owner;
    /**
     * Probe thread shared by every instance; read and replaced only under the ClientEventTask
     * class lock, so at most one live probe runs per process.
     */
    private static Thread staCheckThread;

    ClientEventTask(CallbackToClientImpl owner, String eventName, String[] eventParam) {
        this.owner = owner;
        this.eventName = eventName;
        this.args = eventParam;
    }

    /**
     * Runs the shared preamble, then the first branch whose name matches; an unknown name does
     * nothing beyond the preamble. Only the final-connection-mode branch catches parse errors, so
     * in other branches a non-numeric argument throws NumberFormatException out of this method on
     * the main thread.
     */
    public final void run() {
        RideMonitor.getInstance();
        RideMonitor.getInstance();
        RideMonitor.getInstance();
        RideMonitor.getInstance();

        // Runs for every event, before the name is examined, whenever the owner holds a stream
        // controller.
        if(owner.streamController != null)
        {
            DriverMonitor.resetDiagnostic();
        }
        if(eventName.equalsIgnoreCase("number_of_attempts")) {
            if(DriverMonitor.eventCallback != null) {
                // Needs at least two arguments, both parsed as ints; with fewer, nothing is
                // parsed.
                if(args != null && args.length > 1) {
                    int numberOfAttempts = Integer.parseInt(args[0]);
                    int status = Integer.parseInt(args[1]);
                }
            }
        }
        else if(eventName.equalsIgnoreCase("unable_to_connect_to_wifi_in_ap"))
        {
            if(DriverMonitor.eventCallback != null) {
                // Code -75 goes out first. The shared attempt counter is then read and
                // post-incremented, so its current value becomes the first slot, and the second
                // slot is the fixed retry value "0".
                DriverMonitor.notifyEventCallback(-75, 0, 0);
                String[] happen_data_from_originator = {String.valueOf(owner.attemptCount++), "0"};

                if(owner.streamController != null)
                {
                    String last_event_string = "W_AP_C_A";
                    // getCalibration, getGpsStatus and readScale receive the owner's one-element
                    // arrays and its three-slot orientation array. The array built below reads
                    // these slots back, so these calls must come first.
                    RecorderService.getCalibration(owner.accelX, owner.accelY, owner.accelZ, owner.gyroX, owner.validFlags, owner.gyroY, owner.gyroZ, owner.tiltX, owner.tiltY, owner.tiltZ);
                    int sts = RecorderService.getGpsStatus(owner.frameCounts, owner.sensorFlags);
                    RecorderService.readScale(owner.orientation);
                    // Called for each snapshot, right after the sensor reads.
                    TimeFormatter.formatCurrentTime();
                    // Worked example: with the counter at 3 the first slot is "3", which gives -3
                    // here and -10003 after the offset below.
                    int connectionState = Integer.valueOf(happen_data_from_originator[0]) * -1;
                    connectionState -= 10000;
                    // The label is the fixed "W_AP_C_A" in this branch, so this progress-level
                    // chain is skipped and only the next check applies.
                    if(last_event_string.equalsIgnoreCase("W_C_In_P"))
                    {
                        if(connectionState == -10000)
                            last_event_string += "_CONNECTING";
                        else if(connectionState == (-10000 - 51))
                            last_event_string += "_CAM_IN_AP";
                        else if(connectionState == (-10000 - 52))
                            last_event_string += "_CAM_IN_WD";
                        else if(connectionState == (-10000 - 53))
                            last_event_string += "_CAM_IN_HS";
                        else if(connectionState == (-10000 - 101))
                            last_event_string += "_CAM_CMDS_AP";
                        else if(connectionState == (-10000 - 102))
                            last_event_string += "_CAM_CMDS_WD";
                        else if(connectionState == (-10000 - 103))
                            last_event_string += "_CAM_CMDS_HS";
                        else if(connectionState == (-10000 - 151))
                            last_event_string += "_CAM_CONN_IN_AP";
                        else if(connectionState == (-10000 - 152))
                            last_event_string += "_CAM_CONN_IN_WD";
                        else if(connectionState == (-10000 - 153))
                            last_event_string += "_CAM_CONN_IN_HS";
                        else if(connectionState == (-10000 - 201))
                            last_event_string += "_CAM_CONN_IN_AP_1";
                        else if(connectionState == (-10000 - 202))
                            last_event_string += "_CAM_CONN_IN_WD_1";
                        else if(connectionState == (-10000 - 203))
                            last_event_string += "_CAM_CONN_IN_HS_1";
                    }
                    else if(last_event_string.equalsIgnoreCase("W_AP_C_A"))
                    {
                        // Appends the counter value, e.g. "W_AP_C_A_3" when the shared counter
                        // stood at 3. The counter is shared with the other failure branches, so
                        // the suffix counts all of them.
                        last_event_string += "_" + happen_data_from_originator[0];
                    }

                    // Parses the fixed "0", so retry is 0 on this path.
                    int retry = Integer.valueOf(happen_data_from_originator[1]);

                    // Eleven slots (3 + 8), in this order: accelX, accelY, gyroY, accelZ, gyroZ,
                    // tiltX, the three orientation values, the getGpsStatus result and
                    // frameCounts[0].
                    float fltArray[] = new float[3 + 8];
                    fltArray[0] = owner.accelX[0];
                    fltArray[1] = owner.accelY[0];
                    fltArray[2] = owner.gyroY[0];
                    fltArray[3] = owner.accelZ[0];
                    fltArray[4] = owner.gyroZ[0];
                    fltArray[5] = owner.tiltX[0];
                    fltArray[6] = owner.orientation[0];
                    fltArray[7] = owner.orientation[1];
                    fltArray[8] = owner.orientation[2];
                    // The int status is widened to float, which is exact for magnitudes up to
                    // 2^24.
                    fltArray[9] = sts;
                    fltArray[10] = owner.frameCounts[0];
                    // Comes last in the block, after the sensor snapshot has been copied.
                    RecorderService.postRefresh();
                }
            }
        }
        else if(eventName.equalsIgnoreCase("forced_only_wd_attempting_again"))
        {
            if(DriverMonitor.eventCallback != null) {
                // Same flow as the AP failure branch, with code -65 and its own label. It also
                // advances the shared attempt counter.
                DriverMonitor.notifyEventCallback(-65, 0, 0);
                String[] happen_data_from_originator = {String.valueOf(owner.attemptCount++), "0"};

                if(owner.streamController != null)
                {
                    // This label matches neither "W_C_In_P" nor "W_AP_C_A", because
                    // equalsIgnoreCase compares whole strings, so both checks below leave it
                    // unchanged.
                    String last_event_string = "W_AP_C_A_ONLYWD";
                    // Same snapshot order as the other branches: the three RecorderService reads,
                    // then the time formatting.
                    RecorderService.getCalibration(owner.accelX, owner.accelY, owner.accelZ, owner.gyroX, owner.validFlags, owner.gyroY, owner.gyroZ, owner.tiltX, owner.tiltY, owner.tiltZ);
                    int sts = RecorderService.getGpsStatus(owner.frameCounts, owner.sensorFlags);
                    RecorderService.readScale(owner.orientation);
                    TimeFormatter.formatCurrentTime();
                    // Example: a counter value of 5 gives -5 - 10000 = -10005.
                    int connectionState = Integer.valueOf(happen_data_from_originator[0]) * -1;
                    connectionState -= 10000;
                    if(last_event_string.equalsIgnoreCase("W_C_In_P"))
                    {
                        if(connectionState == -10000)
                            last_event_string += "_CONNECTING";
                        else if(connectionState == (-10000 - 51))
                            last_event_string += "_CAM_IN_AP";
                        else if(connectionState == (-10000 - 52))
                            last_event_string += "_CAM_IN_WD";
                        else if(connectionState == (-10000 - 53))
                            last_event_string += "_CAM_IN_HS";
                        else if(connectionState == (-10000 - 101))
                            last_event_string += "_CAM_CMDS_AP";
                        else if(connectionState == (-10000 - 102))
                            last_event_string += "_CAM_CMDS_WD";
                        else if(connectionState == (-10000 - 103))
                            last_event_string += "_CAM_CMDS_HS";
                        else if(connectionState == (-10000 - 151))
                            last_event_string += "_CAM_CONN_IN_AP";
                        else if(connectionState == (-10000 - 152))
                            last_event_string += "_CAM_CONN_IN_WD";
                        else if(connectionState == (-10000 - 153))
                            last_event_string += "_CAM_CONN_IN_HS";
                        else if(connectionState == (-10000 - 201))
                            last_event_string += "_CAM_CONN_IN_AP_1";
                        else if(connectionState == (-10000 - 202))
                            last_event_string += "_CAM_CONN_IN_WD_1";
                        else if(connectionState == (-10000 - 203))
                            last_event_string += "_CAM_CONN_IN_HS_1";
                    }
                    else if(last_event_string.equalsIgnoreCase("W_AP_C_A"))
                    {
                        last_event_string += "_" + happen_data_from_originator[0];
                    }

                    // The fixed "0" again, so retry is 0.
                    int retry = Integer.valueOf(happen_data_from_originator[1]);

                    // Same eleven-slot layout as in the AP failure branch.
                    float fltArray[] = new float[3 + 8];
                    fltArray[0] = owner.accelX[0];
                    fltArray[1] = owner.accelY[0];
                    fltArray[2] = owner.gyroY[0];
                    fltArray[3] = owner.accelZ[0];
                    fltArray[4] = owner.gyroZ[0];
                    fltArray[5] = owner.tiltX[0];
                    fltArray[6] = owner.orientation[0];
                    fltArray[7] = owner.orientation[1];
                    fltArray[8] = owner.orientation[2];
                    fltArray[9] = sts;
                    fltArray[10] = owner.frameCounts[0];
                    RecorderService.postRefresh();
                }
            }
        }
        else if(eventName.equalsIgnoreCase("connection_progress_end"))
        {
            if(DriverMonitor.eventCallback != null) {
                // Code -85, then the shared counter is post-incremented as in the other failure
                // branches.
                DriverMonitor.notifyEventCallback(-85, 0, 0);
                String[] happen_data_from_originator = {String.valueOf(owner.attemptCount++), "0"};

                if(owner.streamController != null)
                {
                    // A fixed label that neither check below alters.
                    String last_event_string = "W_C_A_END";
                    RecorderService.getCalibration(owner.accelX, owner.accelY, owner.accelZ, owner.gyroX, owner.validFlags, owner.gyroY, owner.gyroZ, owner.tiltX, owner.tiltY, owner.tiltZ);
                    int sts = RecorderService.getGpsStatus(owner.frameCounts, owner.sensorFlags);
                    RecorderService.readScale(owner.orientation);
                    TimeFormatter.formatCurrentTime();
                    int connectionState = Integer.valueOf(happen_data_from_originator[0]) * -1;
                    // Offset is 100000 here, not 10000: a counter of 2 gives -100002, which is
                    // outside every value tested in the chain below.
                    connectionState -= 100000;
                    if(last_event_string.equalsIgnoreCase("W_C_In_P"))
                    {
                        if(connectionState == -10000)
                            last_event_string += "_CONNECTING";
                        else if(connectionState == (-10000 - 51))
                            last_event_string += "_CAM_IN_AP";
                        else if(connectionState == (-10000 - 52))
                            last_event_string += "_CAM_IN_WD";
                        else if(connectionState == (-10000 - 53))
                            last_event_string += "_CAM_IN_HS";
                        else if(connectionState == (-10000 - 101))
                            last_event_string += "_CAM_CMDS_AP";
                        else if(connectionState == (-10000 - 102))
                            last_event_string += "_CAM_CMDS_WD";
                        else if(connectionState == (-10000 - 103))
                            last_event_string += "_CAM_CMDS_HS";
                        else if(connectionState == (-10000 - 151))
                            last_event_string += "_CAM_CONN_IN_AP";
                        else if(connectionState == (-10000 - 152))
                            last_event_string += "_CAM_CONN_IN_WD";
                        else if(connectionState == (-10000 - 153))
                            last_event_string += "_CAM_CONN_IN_HS";
                        else if(connectionState == (-10000 - 201))
                            last_event_string += "_CAM_CONN_IN_AP_1";
                        else if(connectionState == (-10000 - 202))
                            last_event_string += "_CAM_CONN_IN_WD_1";
                        else if(connectionState == (-10000 - 203))
                            last_event_string += "_CAM_CONN_IN_HS_1";
                    }
                    else if(last_event_string.equalsIgnoreCase("W_AP_C_A"))
                    {
                        last_event_string += "_" + happen_data_from_originator[0];
                    }

                    // Retry parses the fixed "0".
                    int retry = Integer.valueOf(happen_data_from_originator[1]);

                    float fltArray[] = new float[3 + 8];
                    fltArray[0] = owner.accelX[0];
                    fltArray[1] = owner.accelY[0];
                    fltArray[2] = owner.gyroY[0];
                    fltArray[3] = owner.accelZ[0];
                    fltArray[4] = owner.gyroZ[0];
                    fltArray[5] = owner.tiltX[0];
                    fltArray[6] = owner.orientation[0];
                    fltArray[7] = owner.orientation[1];
                    fltArray[8] = owner.orientation[2];
                    fltArray[9] = sts;
                    fltArray[10] = owner.frameCounts[0];
                    // Runs after the snapshot array is filled, as in every snapshot block.
                    RecorderService.postRefresh();
                }
            }
        }
        else if(eventName.equalsIgnoreCase("disable_enable_wifi")) {
            // Sends no DriverMonitor code, unlike the neighbouring branches, but still advances
            // the shared counter.
            if(DriverMonitor.eventCallback != null) {
                String[] happen_data_from_originator = {String.valueOf(owner.attemptCount++), "0"};

                // Replaces the default retry "0" with the first argument when one is given, so the
                // retry value parsed below is the caller's. A non-numeric argument makes
                // Integer.valueOf throw.
                if(args != null && args.length > 0)
                    happen_data_from_originator[1] = args[0];

                if(owner.streamController != null)
                {
                    // A fixed label that neither check below alters.
                    String last_event_string = "W_Ena_Dis";
                    RecorderService.getCalibration(owner.accelX, owner.accelY, owner.accelZ, owner.gyroX, owner.validFlags, owner.gyroY, owner.gyroZ, owner.tiltX, owner.tiltY, owner.tiltZ);
                    int sts = RecorderService.getGpsStatus(owner.frameCounts, owner.sensorFlags);
                    RecorderService.readScale(owner.orientation);
                    TimeFormatter.formatCurrentTime();
                    int connectionState = Integer.valueOf(happen_data_from_originator[0]) * -1;
                    // Offset 100000 here too: a counter of 7 gives -100007.
                    connectionState -= 100000;
                    if(last_event_string.equalsIgnoreCase("W_C_In_P"))
                    {
                        if(connectionState == -10000)
                            last_event_string += "_CONNECTING";
                        else if(connectionState == (-10000 - 51))
                            last_event_string += "_CAM_IN_AP";
                        else if(connectionState == (-10000 - 52))
                            last_event_string += "_CAM_IN_WD";
                        else if(connectionState == (-10000 - 53))
                            last_event_string += "_CAM_IN_HS";
                        else if(connectionState == (-10000 - 101))
                            last_event_string += "_CAM_CMDS_AP";
                        else if(connectionState == (-10000 - 102))
                            last_event_string += "_CAM_CMDS_WD";
                        else if(connectionState == (-10000 - 103))
                            last_event_string += "_CAM_CMDS_HS";
                        else if(connectionState == (-10000 - 151))
                            last_event_string += "_CAM_CONN_IN_AP";
                        else if(connectionState == (-10000 - 152))
                            last_event_string += "_CAM_CONN_IN_WD";
                        else if(connectionState == (-10000 - 153))
                            last_event_string += "_CAM_CONN_IN_HS";
                        else if(connectionState == (-10000 - 201))
                            last_event_string += "_CAM_CONN_IN_AP_1";
                        else if(connectionState == (-10000 - 202))
                            last_event_string += "_CAM_CONN_IN_WD_1";
                        else if(connectionState == (-10000 - 203))
                            last_event_string += "_CAM_CONN_IN_HS_1";
                    }
                    else if(last_event_string.equalsIgnoreCase("W_AP_C_A"))
                    {
                        last_event_string += "_" + happen_data_from_originator[0];
                    }

                    // With an argument of "2", retry becomes 2; with no arguments it stays 0.
                    int retry = Integer.valueOf(happen_data_from_originator[1]);

                    float fltArray[] = new float[3 + 8];
                    fltArray[0] = owner.accelX[0];
                    fltArray[1] = owner.accelY[0];
                    fltArray[2] = owner.gyroY[0];
                    fltArray[3] = owner.accelZ[0];
                    fltArray[4] = owner.gyroZ[0];
                    fltArray[5] = owner.tiltX[0];
                    fltArray[6] = owner.orientation[0];
                    fltArray[7] = owner.orientation[1];
                    fltArray[8] = owner.orientation[2];
                    fltArray[9] = sts;
                    fltArray[10] = owner.frameCounts[0];
                    RecorderService.postRefresh();
                }
            }
        }
        else if(eventName.equalsIgnoreCase("disable_hotspot")) {
            if(DriverMonitor.eventCallback != null) {
                // Code -5007 with label "W_Disable_HS"; otherwise the same snapshot flow, using
                // the 100000 offset.
                DriverMonitor.notifyEventCallback(-5007, 0, 0);
                String[] happen_data_from_originator = {String.valueOf(owner.attemptCount++), "0"};

                if(owner.streamController != null)
                {
                    String last_event_string = "W_Disable_HS";
                    RecorderService.getCalibration(owner.accelX, owner.accelY, owner.accelZ, owner.gyroX, owner.validFlags, owner.gyroY, owner.gyroZ, owner.tiltX, owner.tiltY, owner.tiltZ);
                    int sts = RecorderService.getGpsStatus(owner.frameCounts, owner.sensorFlags);
                    RecorderService.readScale(owner.orientation);
                    TimeFormatter.formatCurrentTime();
                    int connectionState = Integer.valueOf(happen_data_from_originator[0]) * -1;
                    // Example: a counter of 4 gives -100004.
                    connectionState -= 100000;
                    if(last_event_string.equalsIgnoreCase("W_C_In_P"))
                    {
                        if(connectionState == -10000)
                            last_event_string += "_CONNECTING";
                        else if(connectionState == (-10000 - 51))
                            last_event_string += "_CAM_IN_AP";
                        else if(connectionState == (-10000 - 52))
                            last_event_string += "_CAM_IN_WD";
                        else if(connectionState == (-10000 - 53))
                            last_event_string += "_CAM_IN_HS";
                        else if(connectionState == (-10000 - 101))
                            last_event_string += "_CAM_CMDS_AP";
                        else if(connectionState == (-10000 - 102))
                            last_event_string += "_CAM_CMDS_WD";
                        else if(connectionState == (-10000 - 103))
                            last_event_string += "_CAM_CMDS_HS";
                        else if(connectionState == (-10000 - 151))
                            last_event_string += "_CAM_CONN_IN_AP";
                        else if(connectionState == (-10000 - 152))
                            last_event_string += "_CAM_CONN_IN_WD";
                        else if(connectionState == (-10000 - 153))
                            last_event_string += "_CAM_CONN_IN_HS";
                        else if(connectionState == (-10000 - 201))
                            last_event_string += "_CAM_CONN_IN_AP_1";
                        else if(connectionState == (-10000 - 202))
                            last_event_string += "_CAM_CONN_IN_WD_1";
                        else if(connectionState == (-10000 - 203))
                            last_event_string += "_CAM_CONN_IN_HS_1";
                    }
                    else if(last_event_string.equalsIgnoreCase("W_AP_C_A"))
                    {
                        last_event_string += "_" + happen_data_from_originator[0];
                    }

                    int retry = Integer.valueOf(happen_data_from_originator[1]);

                    float fltArray[] = new float[3 + 8];
                    fltArray[0] = owner.accelX[0];
                    fltArray[1] = owner.accelY[0];
                    fltArray[2] = owner.gyroY[0];
                    fltArray[3] = owner.accelZ[0];
                    fltArray[4] = owner.gyroZ[0];
                    fltArray[5] = owner.tiltX[0];
                    fltArray[6] = owner.orientation[0];
                    fltArray[7] = owner.orientation[1];
                    fltArray[8] = owner.orientation[2];
                    fltArray[9] = sts;
                    fltArray[10] = owner.frameCounts[0];
                    RecorderService.postRefresh();
                }
            }
        }
        else if(eventName.equalsIgnoreCase("cannot_enable_wifi")) {
            if(DriverMonitor.eventCallback != null) {
                // Code -5008 with label "CannotEnableWifi"; the same snapshot flow, using the
                // 100000 offset and advancing the shared counter.
                DriverMonitor.notifyEventCallback(-5008, 0, 0);
                String[] happen_data_from_originator = {String.valueOf(owner.attemptCount++), "0"};

                if(owner.streamController != null)
                {
                    String last_event_string = "CannotEnableWifi";
                    RecorderService.getCalibration(owner.accelX, owner.accelY, owner.accelZ, owner.gyroX, owner.validFlags, owner.gyroY, owner.gyroZ, owner.tiltX, owner.tiltY, owner.tiltZ);
                    int sts = RecorderService.getGpsStatus(owner.frameCounts, owner.sensorFlags);
                    RecorderService.readScale(owner.orientation);
                    TimeFormatter.formatCurrentTime();
                    int connectionState = Integer.valueOf(happen_data_from_originator[0]) * -1;
                    // Example: a counter of 0 gives -100000.
                    connectionState -= 100000;
                    if(last_event_string.equalsIgnoreCase("W_C_In_P"))
                    {
                        if(connectionState == -10000)
                            last_event_string += "_CONNECTING";
                        else if(connectionState == (-10000 - 51))
                            last_event_string += "_CAM_IN_AP";
                        else if(connectionState == (-10000 - 52))
                            last_event_string += "_CAM_IN_WD";
                        else if(connectionState == (-10000 - 53))
                            last_event_string += "_CAM_IN_HS";
                        else if(connectionState == (-10000 - 101))
                            last_event_string += "_CAM_CMDS_AP";
                        else if(connectionState == (-10000 - 102))
                            last_event_string += "_CAM_CMDS_WD";
                        else if(connectionState == (-10000 - 103))
                            last_event_string += "_CAM_CMDS_HS";
                        else if(connectionState == (-10000 - 151))
                            last_event_string += "_CAM_CONN_IN_AP";
                        else if(connectionState == (-10000 - 152))
                            last_event_string += "_CAM_CONN_IN_WD";
                        else if(connectionState == (-10000 - 153))
                            last_event_string += "_CAM_CONN_IN_HS";
                        else if(connectionState == (-10000 - 201))
                            last_event_string += "_CAM_CONN_IN_AP_1";
                        else if(connectionState == (-10000 - 202))
                            last_event_string += "_CAM_CONN_IN_WD_1";
                        else if(connectionState == (-10000 - 203))
                            last_event_string += "_CAM_CONN_IN_HS_1";
                    }
                    else if(last_event_string.equalsIgnoreCase("W_AP_C_A"))
                    {
                        last_event_string += "_" + happen_data_from_originator[0];
                    }

                    int retry = Integer.valueOf(happen_data_from_originator[1]);

                    float fltArray[] = new float[3 + 8];
                    fltArray[0] = owner.accelX[0];
                    fltArray[1] = owner.accelY[0];
                    fltArray[2] = owner.gyroY[0];
                    fltArray[3] = owner.accelZ[0];
                    fltArray[4] = owner.gyroZ[0];
                    fltArray[5] = owner.tiltX[0];
                    fltArray[6] = owner.orientation[0];
                    fltArray[7] = owner.orientation[1];
                    fltArray[8] = owner.orientation[2];
                    fltArray[9] = sts;
                    fltArray[10] = owner.frameCounts[0];
                    RecorderService.postRefresh();
                }
            }
        }
        else if(eventName.equalsIgnoreCase("connected_to_wifi")) {
            if(DriverMonitor.eventCallback != null) {
                // Only forwards code -76: no counter change and no sensor snapshot.
                DriverMonitor.notifyEventCallback(-76, 0, 0);
            }
        }
        else if(eventName.equalsIgnoreCase("wifi_connection_lost")) {
            // This branch writes camera status -2, and camera_connection_success writes 0.
            RideMonitor.camStatus = -2;

            if(DriverMonitor.eventCallback != null) {
                DriverMonitor.notifyEventCallback(-179, 0, 0);
            }

            // Clears the connected flag and sets the retry count to 0, so the next connection
            // cycle counts from zero.
            RideMonitor.connectedFlag = false;
            RideMonitor.retryCount = 0;

            // Sends -351 once per raised connectionLostFlag, because the flag is cleared right
            // after. With no callback registered the flag stays set, so a later loss can still
            // report it.
            if(RideMonitor.connectionLostFlag && DriverMonitor.eventCallback != null)
            {
                DriverMonitor.notifyEventCallback(-351, 0, 0);
                RideMonitor.connectionLostFlag = false;
            }

            // Takes a sensor snapshot with no label or derived state, using the same slot layout.
            if(owner.streamController != null)
            {
                RecorderService.getCalibration(owner.accelX, owner.accelY, owner.accelZ, owner.gyroX, owner.validFlags, owner.gyroY, owner.gyroZ, owner.tiltX, owner.tiltY, owner.tiltZ);
                int sts = RecorderService.getGpsStatus(owner.frameCounts, owner.sensorFlags);
                RecorderService.readScale(owner.orientation);
                TimeFormatter.formatCurrentTime();

                float fltArray[] = new float[3 + 8];
                fltArray[0] = owner.accelX[0];
                fltArray[1] = owner.accelY[0];
                fltArray[2] = owner.gyroY[0];
                fltArray[3] = owner.accelZ[0];
                fltArray[4] = owner.gyroZ[0];
                fltArray[5] = owner.tiltX[0];
                fltArray[6] = owner.orientation[0];
                fltArray[7] = owner.orientation[1];
                fltArray[8] = owner.orientation[2];
                fltArray[9] = sts;
                fltArray[10] = owner.frameCounts[0];
                RecorderService.postRefresh();
            }

            // Only while recording is enabled and no stop is pending.
            if(RideMonitor.recordingEnabled && RideMonitor.pendingStop == false) {
                EventClipRecorder recorder = EventClipRecorder.getInstance();
                if (recorder != null) {
                    // wake up whoever waits on the frame source
                    FrameSource frameSource = recorder.frameSource;
                    // notifyAll must run while holding the lock's monitor, or it throws
                    // IllegalMonitorStateException; this wakes every thread waiting on that lock.
                    synchronized (frameSource.lock) {
                        frameSource.lock.notifyAll();
                    }
                }
            }
            if(owner.streamController != null) {
                // Copies the current value of sequence into sequenceNumber and clears active and
                // paused, leaving the stream handler idle at the last sequence position.
                H264RingBuffer sharedBuffer = owner.streamController.wifiStreamHandler;
                sharedBuffer.sequenceNumber = sharedBuffer.sequence.get();
                sharedBuffer.active = false;
                sharedBuffer.paused = false;
            }
        }
        else if(eventName.equalsIgnoreCase("data_connection_off_callback"))
        {
            if(DriverMonitor.eventCallback != null) {
                // Forwards code -108 only.
                DriverMonitor.notifyEventCallback(-108, 0, 0);
            }
        }
        else if(eventName.equalsIgnoreCase("wifi_connect_to_hot_spot"))
        {
            if(DriverMonitor.eventCallback != null) {
                // Forwards code -110 only.
                DriverMonitor.notifyEventCallback(-110, 0, 0);
            }
        }
        else if(eventName.equalsIgnoreCase("check_internet_connection")) {
            // Runs the SSID and internet probe on a new thread because it does blocking network
            // I/O, which Android forbids on the main thread. The task reads this instance's args
            // for its mode.
            ConnectivityCheckTask internetCheckTask = new ConnectivityCheckTask(this);
            Thread t = new Thread(internetCheckTask);
            t.start();
        }
        else if(eventName.equalsIgnoreCase("write_wifi_internet_connection")) {
            if(owner.wifiMode) {
                if(args != null && args.length > 0)
                {
                }
            }
        }
        else if(eventName.equalsIgnoreCase("write_wifi_direct_connection")) {
            if(owner.wifiMode) {
                if(args != null && args.length > 0)
                {
                }
            }
        }
        else if(eventName.equalsIgnoreCase("write_hot_spot_connection")) {
            if(owner.wifiMode) {
                if(args != null && args.length > 0)
                {
                }
            }
        }
        else if(eventName.equalsIgnoreCase("write_final_connection_mode")) {
            // Starts at -10, so a missing argument never equals -1. A non-numeric argument is
            // swallowed by the empty catch below and leaves the value at -10.
            int status = -10;
            try {
                if (args != null && args.length > 0)
                    status = Integer.parseInt(args[0]);

                if(status == -1) {
                    if (DriverMonitor.eventCallback != null) {
                    }
                }
            } catch (Exception ex)
            {}
        }
        else if(eventName.equalsIgnoreCase("attempt_to_connect_camera")) {
            if(DriverMonitor.eventCallback != null) {
                // Forwards code -5000 only.
                DriverMonitor.notifyEventCallback(-5000, 0, 0);
            }
        }
        else if(eventName.equalsIgnoreCase("cannot_get_camera_netid")) {
            if(DriverMonitor.eventCallback != null) {
                // Forwards code -88 only.
                DriverMonitor.notifyEventCallback(-88, 0, 0);
            }
        }
        else if(eventName.equalsIgnoreCase("camera_connection_success")) {
            if(DriverMonitor.eventCallback != null) {
                // Sends -5001 with the first argument parsed as its second value; without
                // arguments nothing is sent.
                if(args != null && args.length > 0) {
                    DriverMonitor.notifyEventCallback(-5001, Integer.parseInt(args[0]), 0);
                }
            }

            RideMonitor.camStatus = 0;

            if(RideMonitor.recordingEnabled && RideMonitor.pendingStop == false) {
                EventClipRecorder recorder = EventClipRecorder.getInstance();
                if(recorder != null)
                {
                    // Restarts the recorder's clock from elapsedRealtime, a monotonic count since
                    // boot that wall-clock changes cannot move.
                    recorder.startTime = SystemClock.elapsedRealtime();
                }
            }

            // Needs four arguments. It is skipped once a connection has been reported, while
            // disconnecting, or without a stream controller.
            if(args != null && args.length > 3) {
                if (!RideMonitor.connectionReported && !RideMonitor.disconnectingFlag && owner.streamController != null) {
                    RideMonitor.getInstance();
                    // Records args[1] as the expected SSID; ConnectivityCheckTask.correctSsid
                    // later compares the phone's current SSID against it.
                    RideMonitor.wifiSsid = args[1];
                    RecorderService.getCalibration(owner.accelX, owner.accelY, owner.accelZ, owner.gyroX, owner.validFlags, owner.gyroY, owner.gyroZ, owner.tiltX, owner.tiltY, owner.tiltZ);
                    int sts = RecorderService.getGpsStatus(owner.frameCounts, owner.sensorFlags);
                    RecorderService.readScale(owner.orientation);
                    TimeFormatter.formatCurrentTime();
                    // The fourth argument is the retry value; a non-numeric value throws here,
                    // after the SSID has already been stored.
                    int retry = Integer.valueOf(args[3]);

                    float fltArray[] = new float[3 + 8];
                    fltArray[0] = owner.accelX[0];
                    fltArray[1] = owner.accelY[0];
                    fltArray[2] = owner.gyroY[0];
                    fltArray[3] = owner.accelZ[0];
                    fltArray[4] = owner.gyroZ[0];
                    fltArray[5] = owner.tiltX[0];
                    fltArray[6] = owner.orientation[0];
                    fltArray[7] = owner.orientation[1];
                    fltArray[8] = owner.orientation[2];
                    fltArray[9] = sts;
                    fltArray[10] = owner.frameCounts[0];
                    RecorderService.postRefresh();
                }
            }

            if(owner.context != null) {
                // Reads the serial last written by the camera_serial_number branch, defaulting to
                // "0".
                SharedPreferences cameraSerial = owner.context.getSharedPreferences("rideCamSerialNum", 0);
                if(cameraSerial != null) {
                    String new_serial = cameraSerial.getString("rideCamSerialNum", "0");
                    // Requests a reset only when the old and new serials are both known (non-empty
                    // and not "0") and differ ignoring case. For example, mounted "A1" then stored
                    // "B2" resets, while "a1" against "A1" does not.
                    if (owner.mountedSerial != null && owner.mountedSerial.length() > 0 &&
                            !new_serial.equalsIgnoreCase("0") && !owner.mountedSerial.equalsIgnoreCase("0") &&
                            !owner.mountedSerial.equalsIgnoreCase(new_serial)) {
                        SensorMonitorThread.requestReset();
                        StringBuilder sb = new StringBuilder("****************Mounting reset : ");
                        sb.append(owner.mountedSerial);
                        sb.append(" ");
                        sb.append(new_serial);
                    }
                    // Always adopts the stored value, so the first success after startup only
                    // records the serial and a later change triggers the reset.
                    owner.mountedSerial = new_serial;
                }
            }
        }
        else if(eventName.equalsIgnoreCase("switching_camera_to_sta")) {
            if(DriverMonitor.eventCallback != null) {
                // Code -5002 with fixed slots {"0","0"}, so the shared counter is untouched.
                DriverMonitor.notifyEventCallback(-5002, 0, 0);
                String[] happen_data_from_originator = {"0", "0"};

                if(owner.streamController != null)
                {
                    String last_event_string = "SWI_CAM_TO_STA";
                    RecorderService.getCalibration(owner.accelX, owner.accelY, owner.accelZ, owner.gyroX, owner.validFlags, owner.gyroY, owner.gyroZ, owner.tiltX, owner.tiltY, owner.tiltZ);
                    int sts = RecorderService.getGpsStatus(owner.frameCounts, owner.sensorFlags);
                    RecorderService.readScale(owner.orientation);
                    TimeFormatter.formatCurrentTime();
                    // Always 0 * -1 - 10000 = -10000 in this branch.
                    int connectionState = Integer.valueOf(happen_data_from_originator[0]) * -1;
                    connectionState -= 10000;
                    if(last_event_string.equalsIgnoreCase("W_C_In_P"))
                    {
                        if(connectionState == -10000)
                            last_event_string += "_CONNECTING";
                        else if(connectionState == (-10000 - 51))
                            last_event_string += "_CAM_IN_AP";
                        else if(connectionState == (-10000 - 52))
                            last_event_string += "_CAM_IN_WD";
                        else if(connectionState == (-10000 - 53))
                            last_event_string += "_CAM_IN_HS";
                        else if(connectionState == (-10000 - 101))
                            last_event_string += "_CAM_CMDS_AP";
                        else if(connectionState == (-10000 - 102))
                            last_event_string += "_CAM_CMDS_WD";
                        else if(connectionState == (-10000 - 103))
                            last_event_string += "_CAM_CMDS_HS";
                        else if(connectionState == (-10000 - 151))
                            last_event_string += "_CAM_CONN_IN_AP";
                        else if(connectionState == (-10000 - 152))
                            last_event_string += "_CAM_CONN_IN_WD";
                        else if(connectionState == (-10000 - 153))
                            last_event_string += "_CAM_CONN_IN_HS";
                        else if(connectionState == (-10000 - 201))
                            last_event_string += "_CAM_CONN_IN_AP_1";
                        else if(connectionState == (-10000 - 202))
                            last_event_string += "_CAM_CONN_IN_WD_1";
                        else if(connectionState == (-10000 - 203))
                            last_event_string += "_CAM_CONN_IN_HS_1";
                    }
                    else if(last_event_string.equalsIgnoreCase("W_AP_C_A"))
                    {
                        last_event_string += "_" + happen_data_from_originator[0];
                    }

                    // Retry is 0 from the fixed slot.
                    int retry = Integer.valueOf(happen_data_from_originator[1]);

                    float fltArray[] = new float[3 + 8];
                    fltArray[0] = owner.accelX[0];
                    fltArray[1] = owner.accelY[0];
                    fltArray[2] = owner.gyroY[0];
                    fltArray[3] = owner.accelZ[0];
                    fltArray[4] = owner.gyroZ[0];
                    fltArray[5] = owner.tiltX[0];
                    fltArray[6] = owner.orientation[0];
                    fltArray[7] = owner.orientation[1];
                    fltArray[8] = owner.orientation[2];
                    fltArray[9] = sts;
                    fltArray[10] = owner.frameCounts[0];
                    RecorderService.postRefresh();
                }
            }
        }
        else if(eventName.equalsIgnoreCase("current_camera_mode")) {
            if(DriverMonitor.eventCallback != null) {
                // Sends -5003 with the first argument as an int.
                if(args != null && args.length > 0)
                    DriverMonitor.notifyEventCallback(-5003, Integer.parseInt(args[0]), 0);
            }
        }
        else if(eventName.equalsIgnoreCase("camera_mac_address")) {
            if(owner.wifiMode) {
                if(args != null && args.length > 0)
                {
                }
            }
        }
        else if(eventName.equalsIgnoreCase("camera_stream_params")) {
            // Needs five arguments. args[4] must fit a signed byte, -128 to 127, or Byte.valueOf
            // throws NumberFormatException.
            if(args != null && args.length > 4)
            {
                MotionTracker.applyStreamParam(Byte.valueOf(args[4]).byteValue());
            }
        }
        else if(eventName.equalsIgnoreCase("camera_firmware_ver")) {
            if(args != null && args.length > 0) {
                // Stores the version with the fixed second value "2" and nulls for the last two.
                RideMonitor rMonitor = RideMonitor.getInstance();
                if(rMonitor != null)
                    rMonitor.storeCamVersion(args[0], "2", null, null);
            }

            // Forwards the whole argument array with string code -6006, separately from the
            // version store.
            if (args != null && args.length > 0 && DriverMonitor.stringEventCallback != null)
                DriverMonitor.notifyStringCallback(-6006, 0, args);
        }
        else if(eventName.equalsIgnoreCase("camera_serial_number")) {
            if(args != null && args.length > 0) {
                if (owner.context != null) {
                    // Stores the serial in a preferences file and key of the same name;
                    // camera_connection_success reads it back to detect a different camera.
                    SharedPreferences cameraSerial = owner.context.getSharedPreferences("rideCamSerialNum", 0);
                    if (cameraSerial != null) {
                        SharedPreferences.Editor editor = cameraSerial.edit();
                        if(editor != null)
                        {
                            editor.putString("rideCamSerialNum", args[0]);
                            // commit writes synchronously on the main thread, so the value is on
                            // disk before the -8002 notification.
                            editor.commit();
                        }
                    }
                }
                if(DriverMonitor.stringEventCallback != null)
                    DriverMonitor.notifyStringCallback(-8002, 0, args);
            }

            if (args != null && args.length > 0)
            {
                // Sets the label and, while recording, rebuilds all three file names. For example,
                // ownerTag "T" with label "S" gives pending "diagnostic_T_S.h264a" and final
                // "diagnostic_T_S.h264" under the storage directory.
                H264RingBuffer diagnostics = H264RingBuffer.getInstance();
                if(diagnostics != null)
                {
                    diagnostics.label = args[0];
                    if(diagnostics.recording) {
                        String newDiagFilePath = RideMonitor.storageDir + File.separator + "diagnostic_" + diagnostics.ownerTag + "_" + diagnostics.label + ".h264a";
                        diagnostics.pendingFileName = newDiagFilePath;
                        // The stream tag is the pending name without the trailing "a", and the
                        // final path joins it to the storage directory.
                        diagnostics.streamTag = "diagnostic_" + diagnostics.ownerTag + "_" + diagnostics.label + ".h264";
                        diagnostics.finalFileName = RideMonitor.storageDir + File.separator + diagnostics.streamTag;
                    }
                }
            }
        }
        else if(eventName.equalsIgnoreCase("diagnostic_file_date")) {
            if(args != null && args.length > 0)
            {
                H264RingBuffer diagnostics = H264RingBuffer.getInstance();
                if(diagnostics != null)
                {
                    // Sets the owner tag. Names are rebuilt only while recording and while
                    // pendingFile is null, so an existing pending file keeps its name. The
                    // serial-number branch, by contrast, rebuilds whenever recording.
                    diagnostics.ownerTag = args[0];
                    if(diagnostics.recording) {
                        if (diagnostics.pendingFile == null) {
                            String newDiagFilePath = RideMonitor.storageDir + File.separator + "diagnostic_" + diagnostics.ownerTag + "_" + diagnostics.label + ".h264a";
                            diagnostics.pendingFileName = newDiagFilePath;
                            diagnostics.streamTag = "diagnostic_" + diagnostics.ownerTag + "_" + diagnostics.label + ".h264";
                            diagnostics.finalFileName = RideMonitor.storageDir + File.separator + diagnostics.streamTag;
                        }
                    }
                }
            }
        }
        else if(eventName.equalsIgnoreCase("check_sta_in_main_process"))
        {
            // periodically probes the camera's socket; waits 2 s after a failure
            final Runnable connectionsChecker = new Runnable() {
                // The outer loop resumes probing after a failure; the inner loop repeats as long
                // as connects succeed.
                public final void run() {
                    while(true) {
                        try {
                            while(true) {
                                long sleepTime = 10000;
                                Thread.sleep(sleepTime);
                                // The target is the host that RecorderController.cameraHost
                                // returns for the fixed host string, and the controller's
                                // cameraPort.
                                InetSocketAddress sockadr = new InetSocketAddress(RecorderController.cameraHost("192.168.49.202"), RecorderController.cameraPort);
                                Socket sock = new Socket();
                                try {
                                    // 2 s connect timeout. A refused or timed-out connect throws
                                    // into the outer catch, and the socket is closed either way,
                                    // so no descriptor is kept.
                                    sock.connect(sockadr, 2000);
                                }
                                finally {
                                    try {
                                        sock.close();
                                    }
                                    catch(IOException closeEx) {
                                    }
                                }
                            }
                        }
                        catch(InterruptedException ie) {
                            // Interrupting the thread during either sleep is what ends it.
                            return;
                        }
                        catch(Exception ex) {

                            try {
                                // After this 2 s wait the outer loop re-enters the 10 s cycle, so
                                // 12 s pass between a failed probe and the next one.
                                Thread.sleep(2000);
                            }
                            catch(InterruptedException ex2) {
                                return;
                            }
                        }
                    }
                }
            };
            // The class lock makes check-and-start atomic across tasks. A finished thread is
            // replaced; if one is still alive, this event's runnable is dropped unstarted.
            synchronized (ClientEventTask.class) {
                if (staCheckThread == null || !staCheckThread.isAlive()) {
                    Thread ch_sta_connection = new Thread(connectionsChecker);
                    staCheckThread = ch_sta_connection;
                    ch_sta_connection.start();
                }
            }
        }
        else if(eventName.equalsIgnoreCase("camera_connection_progress_level")) {
            // Needs the level in args[0]. The label starts as "W_C_In_P", so the level chain below
            // applies here.
            if(args != null && args.length > 0) {
                if(owner.streamController != null)
                {
                    String last_event_string = "W_C_In_P";
                    RecorderService.getCalibration(owner.accelX, owner.accelY, owner.accelZ, owner.gyroX, owner.validFlags, owner.gyroY, owner.gyroZ, owner.tiltX, owner.tiltY, owner.tiltZ);
                    int sts = RecorderService.getGpsStatus(owner.frameCounts, owner.sensorFlags);
                    RecorderService.readScale(owner.orientation);
                    TimeFormatter.formatCurrentTime();
                    // Level 51 gives -51 - 10000 = -10051 and appends "_CAM_IN_AP"; level 0 gives
                    // -10000 and "_CONNECTING"; a level not listed leaves the label unchanged.
                    int connectionState = Integer.valueOf(args[0]) * -1;
                    connectionState -= 10000;
                    if(last_event_string.equalsIgnoreCase("W_C_In_P"))
                    {
                        if(connectionState == -10000)
                            last_event_string += "_CONNECTING";
                        else if(connectionState == (-10000 - 51))
                            last_event_string += "_CAM_IN_AP";
                        else if(connectionState == (-10000 - 52))
                            last_event_string += "_CAM_IN_WD";
                        else if(connectionState == (-10000 - 53))
                            last_event_string += "_CAM_IN_HS";
                        else if(connectionState == (-10000 - 101))
                            last_event_string += "_CAM_CMDS_AP";
                        else if(connectionState == (-10000 - 102))
                            last_event_string += "_CAM_CMDS_WD";
                        else if(connectionState == (-10000 - 103))
                            last_event_string += "_CAM_CMDS_HS";
                        else if(connectionState == (-10000 - 151))
                            last_event_string += "_CAM_CONN_IN_AP";
                        else if(connectionState == (-10000 - 152))
                            last_event_string += "_CAM_CONN_IN_WD";
                        else if(connectionState == (-10000 - 153))
                            last_event_string += "_CAM_CONN_IN_HS";
                        else if(connectionState == (-10000 - 201))
                            last_event_string += "_CAM_CONN_IN_AP_1";
                        else if(connectionState == (-10000 - 202))
                            last_event_string += "_CAM_CONN_IN_WD_1";
                        else if(connectionState == (-10000 - 203))
                            last_event_string += "_CAM_CONN_IN_HS_1";
                    }
                    else if(last_event_string.equalsIgnoreCase("W_AP_C_A"))
                    {
                        last_event_string += "_" + args[0];
                    }

                    // The second argument is optional and defaults to 0.
                    int retry = args.length > 1 ? Integer.valueOf(args[1]) : 0;

                    float fltArray[] = new float[3 + 8];
                    fltArray[0] = owner.accelX[0];
                    fltArray[1] = owner.accelY[0];
                    fltArray[2] = owner.gyroY[0];
                    fltArray[3] = owner.accelZ[0];
                    fltArray[4] = owner.gyroZ[0];
                    fltArray[5] = owner.tiltX[0];
                    fltArray[6] = owner.orientation[0];
                    fltArray[7] = owner.orientation[1];
                    fltArray[8] = owner.orientation[2];
                    fltArray[9] = sts;
                    fltArray[10] = owner.frameCounts[0];
                    RecorderService.postRefresh();
                }
            }
        }
        else if(eventName.equalsIgnoreCase("diagnostic_end")) {
            // -1 when there is no argument. Only positive codes take the first path, so 0 and
            // negative codes count as failures that may be retried.
            int errorCode = -1;
            if(args != null && args.length > 0)
                errorCode = Integer.valueOf(args[0]);

            boolean retryPending = false;
            if(errorCode > 0) {
                if(owner.streamController != null) {
                    // A positive code resets the attempt counter to 0 and reports -6004 with that
                    // code.
                    owner.streamController.accessDiagnosticAttempts(0, (byte)0);
                }
                if(DriverMonitor.eventCallback != null) {
                    DriverMonitor.notifyEventCallback(-6004, errorCode, 0);
                }
            }
            else {
                int counter = 0;
                if(owner.streamController != null) {
                    // With mode byte 1 the result is taken as the current retry counter; the
                    // mode-0 calls pass the value to store.
                    counter = owner.streamController.accessDiagnosticAttempts(0, (byte)1);
                }

                // Trace: counter 0 stores 1 and sends -6009; counter 1 stores 2 and sends -6009;
                // counter 2 resets to 0 and sends -6004. So at most two retries are signalled in a
                // row.
                if(counter < 2)
                {
                    if(owner.streamController != null) {
                        owner.streamController.accessDiagnosticAttempts(counter + 1, (byte)0);
                    }

                    if(DriverMonitor.eventCallback != null) {
                        DriverMonitor.notifyEventCallback(-6009, errorCode, 0);
                    }
                    retryPending = true;
                }
                else
                {
                    if(owner.streamController != null) {
                        owner.streamController.accessDiagnosticAttempts(0, (byte)0);
                    }

                    if(DriverMonitor.eventCallback != null) {
                        DriverMonitor.notifyEventCallback(-6004, errorCode, 0);
                    }
                }
            }

            H264RingBuffer sharedBuffer = H264RingBuffer.getInstance();
            if (sharedBuffer != null) {
                // Recording stops whatever the outcome.
                sharedBuffer.stopRecording();
            }
            RideMonitor rideMonitor = RideMonitor.getInstance();
            if (rideMonitor != null) {
                // The recorder stop is always scheduled; the camera check with 70 is scheduled
                // only when no retry is pending.
                rideMonitor.scheduleRecorderStop();
                if (!retryPending) {
                    rideMonitor.scheduleCamCheck(70);
                }
            }
            return;
        }
        else if(eventName.equalsIgnoreCase("diagnostic_stop_streaming")) {
            H264RingBuffer sharedBuffer = H264RingBuffer.getInstance();
            if(sharedBuffer != null)
            {
                // Stops recording without touching the counter or scheduling anything.
                sharedBuffer.stopRecording();
            }
            return;
        }
        else if(eventName.equalsIgnoreCase("camera_info")) {
            // camera_info is accepted and ignored.
            return;
        }
        else if(eventName.equalsIgnoreCase("diagnostic_file_name")) {
            if(owner.wifiMode) {
                if(args != null && args.length > 0)
                {
                }
            }
        }
        else if(eventName.equalsIgnoreCase("camera_mac_addr_cam")) {
            if(args != null && args.length > 0)
            {
                return;
            }
        }
        else if(eventName.equalsIgnoreCase("get_decoder_status")) {
            // Only when the stream controller reports ready. The owner's client callback is used
            // as a WifiConnectionManager and told it is connected; a RemoteException is printed
            // rather than passed on.
            if(owner.streamController != null && owner.streamController.mReadyFlag) {
                try {
                    WifiConnectionManager listener = (WifiConnectionManager) owner.clientCallback;
                    if(listener != null) {
                        listener.notifyConnected();
                    }
                } catch (RemoteException ex) {
                    ex.printStackTrace();
                }
            }
        }
        else if(eventName.equalsIgnoreCase("switch_screen_on")) {
            if(DriverMonitor.eventCallback != null) {
                // Code -8004 with fixed slots, as in the STA switch: label "SCREEN_ON", no counter
                // change.
                DriverMonitor.notifyEventCallback(-8004, 0, 0);
                String[] happen_data_from_originator = {"0", "0"};

                if(owner.streamController != null)
                {
                    String last_event_string = "SCREEN_ON";
                    RecorderService.getCalibration(owner.accelX, owner.accelY, owner.accelZ, owner.gyroX, owner.validFlags, owner.gyroY, owner.gyroZ, owner.tiltX, owner.tiltY, owner.tiltZ);
                    int sts = RecorderService.getGpsStatus(owner.frameCounts, owner.sensorFlags);
                    RecorderService.readScale(owner.orientation);
                    TimeFormatter.formatCurrentTime();
                    // Always -10000 in this branch.
                    int connectionState = Integer.valueOf(happen_data_from_originator[0]) * -1;
                    connectionState -= 10000;
                    if(last_event_string.equalsIgnoreCase("W_C_In_P"))
                    {
                        if(connectionState == -10000)
                            last_event_string += "_CONNECTING";
                        else if(connectionState == (-10000 - 51))
                            last_event_string += "_CAM_IN_AP";
                        else if(connectionState == (-10000 - 52))
                            last_event_string += "_CAM_IN_WD";
                        else if(connectionState == (-10000 - 53))
                            last_event_string += "_CAM_IN_HS";
                        else if(connectionState == (-10000 - 101))
                            last_event_string += "_CAM_CMDS_AP";
                        else if(connectionState == (-10000 - 102))
                            last_event_string += "_CAM_CMDS_WD";
                        else if(connectionState == (-10000 - 103))
                            last_event_string += "_CAM_CMDS_HS";
                        else if(connectionState == (-10000 - 151))
                            last_event_string += "_CAM_CONN_IN_AP";
                        else if(connectionState == (-10000 - 152))
                            last_event_string += "_CAM_CONN_IN_WD";
                        else if(connectionState == (-10000 - 153))
                            last_event_string += "_CAM_CONN_IN_HS";
                        else if(connectionState == (-10000 - 201))
                            last_event_string += "_CAM_CONN_IN_AP_1";
                        else if(connectionState == (-10000 - 202))
                            last_event_string += "_CAM_CONN_IN_WD_1";
                        else if(connectionState == (-10000 - 203))
                            last_event_string += "_CAM_CONN_IN_HS_1";
                    }
                    else if(last_event_string.equalsIgnoreCase("W_AP_C_A"))
                    {
                        last_event_string += "_" + happen_data_from_originator[0];
                    }

                    // Retry is 0 from the fixed slot.
                    int retry = Integer.valueOf(happen_data_from_originator[1]);

                    float fltArray[] = new float[3 + 8];
                    fltArray[0] = owner.accelX[0];
                    fltArray[1] = owner.accelY[0];
                    fltArray[2] = owner.gyroY[0];
                    fltArray[3] = owner.accelZ[0];
                    fltArray[4] = owner.gyroZ[0];
                    fltArray[5] = owner.tiltX[0];
                    fltArray[6] = owner.orientation[0];
                    fltArray[7] = owner.orientation[1];
                    fltArray[8] = owner.orientation[2];
                    fltArray[9] = sts;
                    fltArray[10] = owner.frameCounts[0];
                    RecorderService.postRefresh();
                }
            }
        }
    }
}
