package dalladex.lib;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Messenger;
import android.view.SurfaceView;
import android.view.WindowManager;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The service side of one monitoring session. RideMonitorService configures it when the client
 * binds; MonitorMessageHandler hands it the client's commands. A ride, a calibration view and a
 * diagnostic drive the dashcam through a RecorderService, and only a session whose licence check
 * passed (ready) may start one: otherwise the task reports -97, not initialized. Requested clips,
 * the event list and the diagnostic list are answered from what the library has recorded.
 * The static fields are shared with the recorder, detection, sensor and connection classes.
 */
final class RideMonitor
{
    // Dashcam network and sign packages
    static String wifiSsid = "null", wifiPassword = "null", dashcamConfig = "null";
    static byte dashcamConnectionType = 0;
    static boolean visionIndiaSignPackage = false, trafficSignEngineEnabled = false, usSignPackage = false, trafficAllSignEngine = false;
    static byte metricValue = 0, signType = 0;

    // Overlay previews and the client's viewfinder
    static SurfaceView frontPreview, rearPreview;
    static WindowManager.LayoutParams frontLayoutParams, rearLayoutParams;
    static WindowManager frontWindowManager, rearWindowManager;
    static boolean viewfinderActive = false;
    static SoftReference<SurfaceView> viewfinderSurface;

    // Storage and upload
    static String bucketName = "null", s3Bucket = "null";
    static String storageDir, storageDirBackup, writeDir;

    // Mode flags set from the sensor mode when the client binds (nightMode: the Wi-Fi dashcam)
    static boolean serviceBound, secondaryFlag, visionEnabled, sensorsEnabled, nightMode, detectionEnabled, wifiEnabled;
    static boolean calibrationEnabled = false, visionFlag = false, useVisionModel = false, videoEnabled = false,
            reportingDisabled = false, customInstall = false, debugFlag = false, initialized = false, swapChroma = false,
            waitForSamples = false, wifiDisabledDuringTrip = false, cameraHandoffDisabled = false;

    // Session state shared with the pipeline
    static int maxDuration = 120, alarmIntervalSeconds = 120, touchActive = 0, captureFlags = 0, recordingState = 0;
    static String vehicleClass = "car";
    static SoftReference<RideMonitor> selfRef;
    static boolean firmwareQueryRequested = false, firmwareVersionRequested = false;
    static boolean alertSent, autoRecord, cameraEnabled, captureEnabled, cloudUpload, connectedFlag, connectionLostFlag,
            connectionReported, disconnectingFlag, eventActive, eventFlag, eventSent, gpsOnly, motionActive, overlayEnabled,
            pendingStop, recordingEnabled, secondOverlayEnabled, showInfo, thresholdsFixed;
    static int camStatus = -1, captureMode = 0, eventMode = 0, gpsFixes = 0, previewIndex = 0, recordFlags = 0,
            retryCount = 0, statusFlag = 0, stopCount = 0;

    // Set by RideMonitorService
    byte sensorMode = 3;
    boolean recorderEnabled, uploadEnabled;
    int tripState = -1, initStage = 0;
    String authName = "null";
    boolean ready = false;
    String dbName = "null", credA, credB, credC, credG, credH, credI, loginName;
    SharedPreferences loginPrefs, rideInfoPrefs, lmPrefs, preferences;
    Context appContext;
    byte serverId = 1;
    String orgAccountCode = "null", driverName = "null", deviceId = "null", vehicleId = "null", writeDbName = "null";
    ClipRegistry uploader;
    NetworkGate permissionChecker;
    UserConfig tripSession;
    ADASParams adasParams;
    List<eventInfoList> eventList;
    Messenger serviceMessenger;

    // Set by MonitorMessageHandler
    int connectionTimeout = 5 * 60 * 1000, pastDurationInSecs = 0, cameraType = 0;
    String tripId = "null", driverObjectType = "null", driverInfoId = "null";
    byte cameraSpeed = 1, cameraResolution = -1, eventWindow = -1, eventAssertionMode = 1, cameraOrientation = -1;
    byte networkTypeTripDataFlag = 2, captureTypeTripDataFlag = 0;
    boolean frontCameraEnabled = false, lowEndDevice = false, dashcamConnected = false;
    wifiConnectionModeInfoDetails connectionModeDetails;
    HashMap driverInfo;
    Handler taskHandler;
    RecorderService recorderService;
    Context recorderContext;
    /**
     * The recorder's session: the trip document its recordings are filed under.
     */
    String recorderCallback;

    private boolean tripActive = false;
    private EventVideoGenerator videoGenerator;

    RideMonitor(Context context)
    {
        appContext = context.getApplicationContext();
        recorderContext = appContext;
        storageDir = storageDirBackup = writeDir = BitUtil.getStoragePath(appContext);
        preferences = lmPrefs = appContext.getSharedPreferences("LM_rememberInfo", Context.MODE_PRIVATE);
        rideInfoPrefs = appContext.getSharedPreferences("sharedPrefRideInfo", Context.MODE_PRIVATE);
        if (CrashLogger.instance == null) CrashLogger.instance = new CrashLogger(appContext);
        HandlerThread thread = new HandlerThread("RideMonitor");
        thread.start();
        taskHandler = new Handler(thread.getLooper());
    }

    /**
     * The session whose licence check passed; null before that and after release.
     */
    static RideMonitor getInstance()
    {
        return selfRef != null ? selfRef.get() : null;
    }

    static void setDashcamWifi(String ssid, String password, byte connectionType)
    {
        if (ssid == null || ssid.equals("") || ssid.equalsIgnoreCase("null")) return;
        wifiSsid = ssid;
        wifiPassword = password;
        dashcamConnectionType = connectionType;
    }

    static void setDashcamConfig(String config)
    {
        dashcamConfig = config;
    }

    static void setWifiCredentials(String ssid, String password)
    {
        if (ssid == null || ssid.equals("") || ssid.equalsIgnoreCase("null")) return;
        wifiSsid = ssid;
        wifiPassword = password;
    }

    /**
     * A fix from the client's own GPS, handed to LocationService like a fused one.
     */
    static void pushLocation(byte mode, double latitude, double longitude, double altitude, float speed, float bearing)
    {
        RideMonitor monitor = getInstance();
        if (monitor == null || !monitor.tripActive) return;
        gpsOnly = mode == 1;
        Location location = new Location("external");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAltitude(altitude);
        location.setSpeed(speed);
        location.setBearing(bearing);
        location.setTime(System.currentTimeMillis());
        Intent intent = new Intent(monitor.appContext, LocationService.class);
        intent.putExtra("LOCATION_EVENT", 3);
        intent.putExtra("LocationService.LOCATION", location);
        monitor.appContext.startService(intent);
    }

    /**
     * Lets the recorder's controller pick up a changed viewfinder or recording state.
     */
    static void signalRecorderState()
    {
        RecorderService.postRefresh();
    }

    /**
     * Ends the capture of the current event clip, so the next event starts a new one.
     */
    static void resetRecordingFlags()
    {
        captureMode = 0;
        recordFlags = 0;
        eventActive = false;
        alertSent = false;
    }

    final void selectS3Bucket()
    {
        s3Bucket = bucketName;
        AppConfig.uploadBaseUrl = "https://s3-eu-west-1.amazonaws.com/" + s3Bucket + "/";
    }

    /**
     * Runs after every bind. A licensed session keeps the device awake while it lasts.
     */
    final void startSession()
    {
        if (!ready) return;
        RideMonitorService.acquireWakeLock(appContext);
        initStage = 2;
        initialized = true;
    }

    /**
     * The service goes away: the recorder stops, and the trip stays stored in sharedPrefRideInfo
     * so the next session's recordings are filed under it.
     */
    final void resumeTrip()
    {
        releaseRecorder();
        rideInfoPrefs.edit().putBoolean("sharedPrefTripActive", tripActive).apply();
    }

    final void release()
    {
        closeRide();
        if (videoGenerator != null && videoGenerator.worker != null) videoGenerator.worker.interrupt();
        taskHandler.getLooper().quitSafely();
        if (tripSession != null) UserConfig.clearInstance();
        if (getInstance() == this) {
            selfRef = null;
            initialized = false;
        }
    }

    /**
     * The periodic alarm: the trip configuration is refreshed when it is due.
     */
    final void onTick()
    {
        if (ready && tripSession != null) tripSession.triggerUpdate(false);
    }

    final void setDriverInfo(String orgAccountCode, String driverName, String deviceId, String vehicleId, byte serverId)
    {
        if (orgAccountCode == null || driverName == null || deviceId == null || vehicleId == null) return;
        this.orgAccountCode = orgAccountCode;
        this.driverName = driverName;
        this.deviceId = deviceId;
        this.vehicleId = vehicleId;
        this.serverId = serverId;
        if (orgAccountCode.equals("null") || vehicleId.equals("null")) return;
        lmPrefs.edit().putString("pref_OrgAccountCode", orgAccountCode).putString("pref_driverName", driverName)
                .putString("pref_deviceId", deviceId).putString("pref_vehicleId", vehicleId)
                .putInt("pref_serverId", serverId).putBoolean("pref_fleetInfoPresentFlag", true).apply();
    }

    final void setAdasParams(ADASParams params)
    {
        if (params == null) return;
        adasParams = params;
        if (tripSession != null) tripSession.adasParams = params;
    }

    final void updateDriverInfo(String driverInfoId, HashMap driverInfo)
    {
        if (driverInfoId != null) this.driverInfoId = driverInfoId;
        this.driverInfo = driverInfo;
    }

    /**
     * The status reports follow the trip configuration's voice setting, like the client's.
     */
    final float getCallbackLevel()
    {
        return tripSession != null ? tripSession.thresholds[4] : 1.0f;
    }

    /**
     * Reports -97 (not initialized) when the licence check refused this session.
     */
    private boolean checkReady()
    {
        if (!ready && DriverMonitor.eventCallback != null && getCallbackLevel() == 1.0)
            DriverMonitor.notifyEventCallback(-97, 0, 0);
        return ready;
    }

    /**
     * Starts the dashcam's recorder: for the ride, or for a calibration view or a diagnostic.
     */
    private void startRecorder(boolean diagnostic, SurfaceView view)
    {
        releaseRecorder();
        RecorderController.wifiCameraMode = nightMode;
        RecorderController.eventVideoEnabled = recorderEnabled || nightMode;
        RecorderController.cameraSsid = wifiSsid;
        RecorderController.cameraPassword = wifiPassword;
        // The overlay previews made when the client bound
        RecorderController.previewView = frontPreview;
        RecorderController.previewLayoutParams = frontLayoutParams;
        RecorderController.windowManager = frontWindowManager;
        RecorderController.frontPreviewView = rearPreview;
        RecorderController.frontLayoutParams = rearLayoutParams;
        RecorderController.frontWindowManager = rearWindowManager;
        if (diagnostic) {
            RecorderController.diagnosticSsid = wifiSsid;
            RecorderController.diagnosticPassword = wifiPassword;
        }
        Bundle bundle = new Bundle();
        bundle.putString("RecorderService.WRITEDIR", writeDir);
        bundle.putBoolean("RecorderService.WIFI_VIEW_PRESENT", view != null);
        bundle.putBoolean("RecorderService.WIFI_CAM_DIAGNOSTIC", diagnostic);
        bundle.putBoolean("RecorderService.VIEWFINDER_VIEW_PRESENT", false);
        bundle.putInt("RecorderService.CAM_CONN_TO_VAL", connectionTimeout);
        bundle.putByte("RecorderService.CAM_ORIENTATION_VAL", cameraOrientation);
        bundle.putParcelable("RecorderService.CONNECTION_MODE_DETAILS", connectionModeDetails);
        bundle.putParcelable("RecorderService.ADASPARAMS", adasParams);
        if (adasParams != null) bundle.putByte("RecorderService.VIDEO_QUALITY", adasParams.videoQuality);
        recorderService = new RecorderService(recorderContext, bundle, recorderCallback);
        SdkGlobals.recorderActive = true;
        dashcamConnected = true;
    }

    final void releaseRecorder()
    {
        RecorderService recorder = recorderService;
        recorderService = null;
        if (recorder != null) {
            try {
                recorder.shutdown();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        SdkGlobals.recorderActive = false;
        dashcamConnected = false;
    }

    /**
     * The client stopped monitoring: the recorder and the location updates end.
     */
    final void closeRide()
    {
        releaseRecorder();
        if (tripActive) {
            tripActive = false;
            recordingEnabled = false;
            Intent intent = new Intent(appContext, LocationService.class);
            intent.putExtra("LOCATION_EVENT", 4);
            appContext.startService(intent);
        }
    }

    /**
     * The client stopped the diagnostic.
     */
    final void stopRide()
    {
        releaseRecorder();
    }

    final void scheduleRecorderStop()
    {
        taskHandler.post(new Runnable() {
            @Override
            public void run() {
                releaseRecorder();
            }
        });
    }

    /**
     * Tries the dashcam again after the given seconds while the ride goes on.
     */
    final void scheduleCamCheck(int seconds)
    {
        taskHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (tripActive && recorderService == null) startRecorder(false, null);
            }
        }, seconds * 1000L);
    }

    /**
     * Command 10: builds the videos of the recorded clips (-355 work, -356 none, -354 done).
     */
    final void sendCameraCommand(int command)
    {
        if (command != 10) return;
        if (videoGenerator == null || !videoGenerator.isRunning()) {
            videoGenerator = new EventVideoGenerator(appContext);
            videoGenerator.start();
        }
    }

    /**
     * Saves a clip of the recorder's stream; "null" when no recorder runs.
     */
    final String recordEvent(int duration, String namePrefix, int pastSeconds, String eventTime, String details,
            String label, int value, int direction, float latitude, float bearing, float verticalAccel, byte quality,
            int bitrate)
    {
        RecorderService recorder = recorderService;
        if (recorder == null) return "null";
        return recorder.saveEventVideo(duration, namePrefix, pastSeconds, false, eventTime, details, label, value,
                direction, latitude, bearing, verticalAccel, true, quality, bitrate);
    }

    /**
     * A clip the client asked for. The client gets -9000 with its event name, the clip's file
     * (under files/dalladex, "null" when none was recorded), the time and "video".
     */
    final void pushEvent(String eventType, int severity, int pastSeconds, int durationSeconds, String eventTime,
            byte resolution, byte quality)
    {
        String file = recordEvent(pastSeconds + durationSeconds, eventType + "_", pastSeconds, eventTime, "null",
                eventType, severity, -1, 0.0f, 0.0f, 0.0f, quality, -1);
        if (DriverMonitor.stringEventCallback != null)
            DriverMonitor.notifyStringCallback(-9000, 0, new String[] { eventType, file, eventTime, "video" });
    }

    /**
     * An image the client asked for: a clip without past seconds, reported as "image".
     */
    final void pushTripEvent(String eventType, int severity, String eventTime)
    {
        String file = recordEvent(0, eventType + "_", 0, eventTime, "null", eventType, severity, -1, 0.0f, 0.0f,
                0.0f, (byte) -1, -1);
        if (DriverMonitor.stringEventCallback != null)
            DriverMonitor.notifyStringCallback(-9000, 0, new String[] { eventType, file, eventTime, "image" });
    }

    final void onHarshBraking(int source, float accel, float peak, int direction, int value)
    {
        reportSensorEvent(-40, "Harsh-Braking", "eventVideoHarshBraking_", value, direction);
    }

    final void onHarshAcceleration(int source, float accel, float peak, int direction, int value)
    {
        reportSensorEvent(-43, "Harsh-Acceleration", "eventVideoHarshAcceleration_", value, direction);
    }

    private void reportSensorEvent(int code, String label, String prefix, int value, int direction)
    {
        if (DriverMonitor.eventCallback != null && getCallbackLevel() == 1.0)
            DriverMonitor.notifyEventCallback(code, 0, value);
        String time = TimeFormatter.formatCurrentTime();
        ADASParams p = adasParams != null ? adasParams : new ADASParams();
        String file = "null";
        if (cloudUpload && recordingEnabled)
            file = recordEvent(p.v1_noTurnCalib + p.v1_noTurnCount, prefix, p.v1_noTurnCalib, time, "null", label, value,
                    direction, 0.0f, 0.0f, 0.0f, p.v1_noTurnLat, p.v1_noTurnLon);
        if (DriverMonitor.stringEventCallback != null)
            DriverMonitor.notifyStringCallback(-9000, 0, new String[] { label, file, time, "video" });
    }

    /**
     * Answers the client's list request with -20000: mode 2 the event clips of a trip and driver,
     * mode 3 the diagnostic files.
     */
    final void requestEventInfo(String tripId, String driverId, int mode)
    {
        ClipRegistry registry = ClipRegistry.getInstance(appContext);
        ArrayList<eventInfoList> events;
        String[] info;
        if (mode == 3) {
            events = registry.queryEventInfo("evnt_type LIKE ?", new String[] { "diagnostic%" });
            info = new String[] { "diagnostic", String.valueOf(events.size()) };
        } else {
            events = registry.queryEventInfo("tid = ? AND did = ? AND evnt_type NOT LIKE ?",
                    new String[] { tripId, driverId, "diagnostic%" });
            info = new String[] { tripId, driverId, String.valueOf(events.size()) };
        }
        if (DriverMonitor.eventInfoCallback != null)
            DriverMonitor.notifyEventInfoCallback(-20000, info, events);
    }

    /**
     * The dashcam takes firmware commands once it has reported its firmware version.
     */
    final boolean supportsCommand(int command)
    {
        return dashcamConnected && appContext.getSharedPreferences("rideCamVersion", Context.MODE_PRIVATE)
                .getString("camFirmwareVersion", null) != null;
    }

    final void storeCamVersion(String version, String source, String serial, String model)
    {
        appContext.getSharedPreferences("rideCamVersion", Context.MODE_PRIVATE).edit()
                .putString("camFirmwareVersion", version).putString("camVersionSource", source).apply();
    }

    /**
     * Finds the network among the last Wi-Fi scan: its index, with its SSID in found[0], or -1.
     */
    final int lookupNetwork(String[] found, String ssid)
    {
        WifiManager wifi = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
        if (wifi == null || ssid == null) return -1;
        List<ScanResult> results = wifi.getScanResults();
        if (results == null) return -1;
        for (int i = 0; i < results.size(); i++) {
            String name = results.get(i).SSID;
            if (name != null && (name.equals(ssid) || name.equals("\"" + ssid + "\""))) {
                found[0] = name;
                return i;
            }
        }
        return -1;
    }

    /**
     * Starts a ride: its trip and driver are stored for the recordings, the location updates
     * start, and the dashcam's recorder starts.
     */
    static final class StartRideTask implements Runnable
    {
        private final RideMonitor owner;
        private final String driverInfoId, tripId;
        private final HashMap driverInfo;

        StartRideTask(RideMonitor owner, String driverInfoId, String tripId, HashMap driverInfo, byte monitorType)
        {
            this.owner = owner;
            this.driverInfoId = driverInfoId;
            this.tripId = tripId;
            this.driverInfo = driverInfo;
        }

        @Override
        public void run()
        {
            if (!owner.checkReady()) return;
            owner.updateDriverInfo(driverInfoId, driverInfo);
            owner.tripId = tripId;
            owner.recorderCallback = tripId;
            owner.rideInfoPrefs.edit().putString("sharedPrefDriverID", driverInfoId).putString("sharedPrefTripID", tripId)
                    .putString("sharedPrefTripStartTime", TimeFormatter.formatTimeOfDay())
                    .putString("sharedPrefTripDate", TimeFormatter.formatDate())
                    .putString("sharedPrefIMEI", owner.deviceId).putBoolean("sharedPrefTripActive", true).apply();
            if (owner.tripSession != null) {
                owner.tripSession.driverId = driverInfoId;
                owner.tripSession.triggerUpdate(true);
            }
            owner.tripActive = true;
            videoEnabled = recordingEnabled = owner.recorderEnabled || nightMode;
            cloudUpload = owner.uploadEnabled || nightMode;
            if (sensorsEnabled) {
                Intent intent = new Intent(owner.appContext, LocationService.class);
                intent.putExtra("LOCATION_EVENT", 2);
                owner.appContext.startService(intent);
            }
            owner.startRecorder(false, null);
        }
    }

    /**
     * Calibration start: the dashcam's picture goes to the client's view.
     */
    static final class ConnectCameraTask implements Runnable
    {
        private final RideMonitor owner;
        private final SurfaceView view;

        ConnectCameraTask(RideMonitor owner, SurfaceView view)
        {
            this.owner = owner;
            this.view = view;
        }

        @Override
        public void run()
        {
            if (owner.checkReady()) owner.startRecorder(false, view);
        }
    }

    /**
     * Calibration stop.
     */
    static final class ToggleCameraTask implements Runnable
    {
        private final RideMonitor owner;

        ToggleCameraTask(RideMonitor owner)
        {
            this.owner = owner;
        }

        @Override
        public void run()
        {
            owner.releaseRecorder();
        }
    }

    /**
     * Diagnostic start: the dashcam records its diagnostic files, shown in the client's view.
     */
    static final class PreviewCameraTask implements Runnable
    {
        private final RideMonitor owner;
        private final SurfaceView view;

        PreviewCameraTask(RideMonitor owner, SurfaceView view)
        {
            this.owner = owner;
            this.view = view;
        }

        @Override
        public void run()
        {
            if (owner.checkReady()) owner.startRecorder(true, view);
        }
    }

    /**
     * The client asks whether recorded clips wait for their video: -355 yes, -356 no.
     */
    static final class ShowAdvertisementTask implements Runnable
    {
        private final RideMonitor owner;

        ShowAdvertisementTask(RideMonitor owner)
        {
            this.owner = owner;
        }

        @Override
        public void run()
        {
            if (DriverMonitor.eventCallback != null)
                DriverMonitor.notifyEventCallback(EventVideoGenerator.hasPendingEvents(owner.appContext) ? -355 : -356, 0, 0);
        }
    }

    /**
     * Fetches the asset configuration of the fleet's vehicle.
     */
    static final class RideNoteTask implements Runnable
    {
        private final RideMonitor owner;

        RideNoteTask(RideMonitor owner, String driverId)
        {
            this.owner = owner;
        }

        @Override
        public void run()
        {
            if (owner.checkReady()) PrefStore.load(owner.appContext);
        }
    }
}
