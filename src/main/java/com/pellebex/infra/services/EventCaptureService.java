/*
 * Runs as a foreground service that drives one DriverMonitor camera session from connection
 * through trip end. onStartCommand reads intent extras and either starts or resumes a connection,
 * ends the trip, captures a bookmark, finishes a speech cycle, changes sign units or starts a
 * media transfer. Three inner callback classes receive numeric event codes from the monitor. They
 * store events through captureMedia and insertEventIntoDB, then announce them through updateUI or
 * updateUIwithZoneProSetting, using either built-in strings or per-event settings read from prefs
 * under "zoneProConfiguration". The last stored event, the scanned SSID list and the speech
 * priority fields are shared between callbacks, and insertMediaInfo relies on the last stored
 * event when media details arrive later.
 */
package com.pellebex.infra.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import com.pellebex.R;
import com.pellebex.app.BaseActivityEvents;
import com.pellebex.app.ZDDriverApplication;
import com.pellebex.app.ZoneProActivity;
import com.pellebex.app.utils.ApplicationLifecycleHandler;
import com.pellebex.app.utils.StringUtil;
import com.pellebex.app.utils.ZoneProConfiguration;
import com.pellebex.core.enums.EventType;
import com.pellebex.core.enums.LightMetricEventType;
import com.pellebex.core.enums.TripStatus;
import com.pellebex.core.models.ZoneProEventModel;
import com.pellebex.core.models.ZoneProMediaModel;
import com.pellebex.core.models.ZoneProModel;
import com.pellebex.core.models.response.EventConfigurationModel;
import com.pellebex.infra.alarms.ZDAlarmManager;
import com.pellebex.infra.db.repositories.ZoneProEventRepo;
import com.pellebex.infra.db.repositories.ZoneProLogRepo;
import com.pellebex.infra.db.repositories.ZoneProMediaRepo;
import com.pellebex.infra.db.repositories.ZoneProRepo;
import com.pellebex.infra.prefs.PrefsConfig;
import com.pellebex.infra.utils.LMDataInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import dalladex.lib.ADASParams;
import dalladex.lib.DriverMonitor;
import dalladex.lib.eventInfoList;

public class EventCaptureService extends Service {
    /**
     * Set to the service itself in onCreate; used for string resources and repository construction
     * throughout.
     */
    private Context context;
    /**
     * Package-private so ExternalGpsTask can push GPS fixes into it. Stays null until
     * initializeDriverMonitor or initiateMediaProcessRequest builds it, and every later call path
     * assumes one of those has run.
     */
    DriverMonitor driverMonitor;
    /**
     * Allows exactly one fallback in the -85 timeout handler from the stored camera SSID to the
     * generic one. It is set on a plain start intent and cleared on begin trip (-78) or after that
     * single fallback.
     */
    private boolean firstAttempt = false;
    /**
     * Read once in onCreate from the UserId pref and used in trip ids ("<driverID>_<millis>") and
     * video names.
     */
    private String driverID = "";
    /**
     * Rebuilt at the start of each event callback as "<millis>_<driverID>_vid_", then extended by
     * captureMedia with the event type. For example, "1000_42_vid_" becomes "1000_42_vid_" plus
     * the type value.
     */
    private String videoName = "event_external_";
    /**
     * Passed as the time zone argument to both DriverMonitor constructors.
     */
    private static final int timeZoneVal = 0;
    public static final int CONNECTING = 6;
    public static final int SENDING = 5;
    public static final int ERROR = 4;
    public static final int SENT = 7;
    /**
     * The last event row that was inserted successfully, or null when the last insert returned an
     * id of 0 or below. insertMediaInfo attaches incoming media to this model, so media always
     * links to the most recent stored event.
     */
    private ZoneProEventModel zoneProEventModel;
    /**
     * Hands the phone's fixes to the camera from the trip's begin to its end.
     */
    private ExternalGpsTask externalGpsTask;
    /**
     * Collects every distinct SSID reported by -1002 scan callbacks for the life of the service;
     * nothing in this class removes entries. The -85 fallback and the -1002 handler check it for
     * the associated camera SSID.
     */
    public ArrayList<String> availableZoneProList = new ArrayList<>(0);
    /**
     * Row id returned by the last event or log insert. It is 0 before any insert, and
     * insertMediaInfo does nothing until it is above zero.
     */
    private long lastEventId = 0;
    private ZoneProEventRepo zoneProEventRepo;
    /**
     * Configuration of the message handed to playTTS most recently. playBeepAfterTTSComplete reads
     * its beep count and then moves it to previousConfigModel.
     */
    private EventConfigurationModel currentConfigModel;
    /**
     * Configuration of the last message whose speech cycle finished. While speech is running, its
     * ttsPriority is what a new message must beat.
     */
    private EventConfigurationModel previousConfigModel;
    /**
     * Set by playTTS on the beep or direct-speech paths and cleared only by the TTS_COMPLETE
     * intent. Being static, its value is shared by every instance of the class.
     */
    public static boolean isTTScurrentlyRunning = false;

    /**
     * Binding is not supported: the service is driven only through start intents.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // A media-transfer request handles only the transfer and skips all trip and connection
        // handling below. The final isMonitoring check still decides whether the service stays
        // alive.
        if (intent != null && intent.getBooleanExtra("MEDIA_PROCESS_INITIATION", false)) {
            initiateMediaProcessRequest();
        } else {
            // The first non-media start builds the monitor once. MONITORING_INITIATED is cleared
            // again when the begin trip event (-78) arrives.
            if (driverMonitor == null) {
                new PrefsConfig().setBooleanValue("MONITORING_INITIATED", true);
                initializeDriverMonitor();
            }
            // Connection timeout re-entry. The stored camera SSID is dropped and the generic SSID
            // from SSID_FORMAT is used with underscores removed (for example, "AB_CD" becomes
            // "ABCD"). Monitoring is forced on, the flag is cleared and the connection restarts.
            // driverMonitor is non-null here because of the block above.
            if (intent != null && intent.getBooleanExtra("TIMEOUT_CALL", false)) {
                new PrefsConfig().remove("ASSOCIATED_ZONEPRO");
                driverMonitor.setWifiCameraCredentials(new PrefsConfig().getString("SSID_FORMAT").replace("_", ""), (byte) 2);
                new PrefsConfig().setBooleanValue("isMonitoring", true);
                new PrefsConfig().setBooleanValue("TIMEOUT_CALL",false);
                resetConnection();
            } else {
                // The extra defaults to true, so only an intent that explicitly carries
                // isMonitoring=false ends the trip. An intent without the extra falls through to
                // the other actions.
                if (intent != null && !intent.getBooleanExtra("isMonitoring", true)) {
                    tripEnd();
                } else {
                    if (intent != null && intent.getBooleanExtra("BOOKMARK_EVENT", false)) {
                        captureBookMarkVideo();
                    } else if (intent != null && intent.getBooleanExtra("TTS_COMPLETE", false)) {
                        playBeepAfterTTSComplete();
                    } else if (intent != null && intent.getBooleanExtra("CHANGE_VIENNA_CONFIG", false)) {
                        setupViennaConvention();
                    } else if (intent != null && intent.getBooleanExtra("RESUME_TRIP", false)) {
                        resetConnection();
                    } else {
                        firstAttempt = true;
                        resetConnection();
                        // The trip's fixes (trip row, events, vehicle_location rows), and TripService,
                        // which clears the trip state when the task is removed.
                        ZDDriverApplication.Companion.getAppContext().startLocationService();
                        startService(new Intent(context, TripService.class));
                    }
                }
            }
        }

        // Keeps the service sticky while the isMonitoring pref is true. After tripEnd clears it,
        // this path removes the notification and stops the service.
        if (new PrefsConfig().getBooleanValue("isMonitoring")) {
            return START_STICKY;
        }
        stopForeground(true);
        stopSelf();
        return START_NOT_STICKY;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before anything else, because driverID lookup and repository construction
        // use it.
        context = this;
        driverID = String.valueOf(new PrefsConfig().getLongValue("UserId"));
        zoneProEventRepo = new ZoneProEventRepo(context);
        // Runs as a foreground service under notification id 4444. stopForeground in
        // onStartCommand removes that notification when monitoring ends.
        startForeground(4444, BaseActivityEvents.runInForeground(this));
    }

    /**
     * Construction must come first, because configureStartUpCredentials and the mode and callback
     * calls need the instance. All three callbacks are registered here, before resetConnection
     * calls startMonitoring.
     */
    public void initializeDriverMonitor() {
        driverMonitor = new DriverMonitor(context.getApplicationContext(),
                "YOUR_DALLADEX_LICENSE_KEY",
                (byte) 7,
                timeZoneVal,
                true,
                R.drawable.zd_logo, context.getString(R.string.app_name), context.getString(R.string.app_name),
                (byte) 1);
        // Stores the library's SDK version string in prefs under ZoneProSdkVersion.
        new PrefsConfig().setString("ZoneProSdkVersion", DriverMonitor.currentSDKVersion());
        Log.e("SDK Version", DriverMonitor.currentSDKVersion());
        configureStartUpCredentials();
        driverMonitor.setDataTransferMode((byte) 3);
        DeviceMonitorCallBack evnCallback = new DeviceMonitorCallBack();
        driverMonitor.addCallBack(evnCallback);
        DriverMonitorStringCallBack evnStrCallback = new DriverMonitorStringCallBack();
        driverMonitor.addStrCallBack(evnStrCallback);
        DriverMonitorEventCallInfo evnInfo = new DriverMonitorEventCallInfo();
        driverMonitor.addEventInfoCallBack(evnInfo);
    }

    /**
     * Used for the media-transfer intent only. If no monitor exists yet, it is built without Wi-Fi
     * credentials or the string and event-info callbacks. Only the numeric event callback is
     * attached, so the -35x media codes reach DeviceMonitorCallBack.
     */
    private void initiateMediaProcessRequest() {
        if (driverMonitor == null) {
            driverMonitor = new DriverMonitor(context.getApplicationContext(),
                    "YOUR_DALLADEX_LICENSE_KEY",
                    (byte) 7,
                    timeZoneVal,
                    true,
                    R.drawable.zd_logo, context.getString(R.string.app_name), context.getString(R.string.app_name),
                    (byte) 1);
            driverMonitor.setDataTransferMode((byte) 3);
        }
        DeviceMonitorCallBack evnCallback = new DeviceMonitorCallBack();
        driverMonitor.addCallBack(evnCallback);

        // Handler() binds to the calling thread's looper, which is the main thread for
        // onStartCommand. The transfer starts about two seconds after the callback is registered.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                driverMonitor.initiateDataTransfer();
            }
        }, 2007);
    }

    /**
     * Chooses the camera credentials before the first connection. A stored associated SSID is used
     * with mode byte 1 and TIMEOUT_CALL is set to true. Otherwise the generic SSID from
     * SSID_FORMAT, with underscores removed, is used with mode byte 2 and TIMEOUT_CALL is set to
     * false. The -1002 scan handler later rewrites TIMEOUT_CALL depending on whether the
     * associated SSID was actually seen.
     */
    private void configureStartUpCredentials() {
        Log.e("INITIAL ZONEPRO_SSID", new PrefsConfig().getString("ASSOCIATED_ZONEPRO"));
        if (new PrefsConfig().getString("ASSOCIATED_ZONEPRO").length() > 0) {
            driverMonitor.setWifiCameraCredentials(new PrefsConfig().getString("ASSOCIATED_ZONEPRO"), (byte) 1);
            new PrefsConfig().setBooleanValue("TIMEOUT_CALL", true);
        } else {
            driverMonitor.setWifiCameraCredentials(new PrefsConfig().getString("SSID_FORMAT").replace("_", ""), (byte) 2);
            new PrefsConfig().setBooleanValue("TIMEOUT_CALL", false);
        }
        // Of the four transport setters, only the two Wi-Fi Direct ones are enabled; access point
        // and hotspot are disabled.
        driverMonitor.setAPDetails(false, null);
        driverMonitor.setWifiDirectDetails(true, null);
        driverMonitor.setHotSpotDetails(false, null);
        driverMonitor.setOnlyWifiDirectDetails(true, null);
        driverMonitor.setWifiCameraConnectionTimeOut(91);
    }

    /**
     * Applies the app's current sign convention and speed unit to the monitor's sign module. It
     * does nothing if the monitor does not exist yet.
     */
    private void setupViennaConvention() {
        if (driverMonitor != null) {
            driverMonitor.setSignModule(context,
                    ZDDriverApplication.Companion.getViennaUnit(),
                    ZDDriverApplication.Companion.getSpeedUnit());
            Log.d("#################", "Vienna Convention Changed");
        }
    }

    /**
     * Restarts monitoring from scratch. It has no effect until a monitor exists.
     */
    private void resetConnection() {
        if (driverMonitor != null) {
            String tripId;
            // Clearing IS_RESUME_TRIP re-enables spoken messages in updateUI, which the -85
            // handler mutes after a failed connection.
            new PrefsConfig().remove("IS_RESUME_TRIP");
            driverMonitor.stopMonitoring();
            // Arms the connection timeout alarm. The -5001, -5002 and -5003 connection callbacks
            // remove it, and so does a -1002 scan that contains the associated SSID.
            ZDAlarmManager.INSTANCE.setConnectionTimeOutAlarm(ZDDriverApplication.Companion.getAppContext());
            // Reuses a stored trip id so a reconnect continues the same SDK trip and asks for that
            // trip's event list. Otherwise a new id "<driverID>_<millis>" is built, for example
            // "42_1000", and stored for later reconnects.
            if (new PrefsConfig().getString("SDK_TRIP_ID").length() > 0) {
                driverMonitor.getEventList(new PrefsConfig().getString("SDK_TRIP_ID"), driverID);
                tripId = new PrefsConfig().getString("SDK_TRIP_ID");
            } else {
                tripId = driverID + "_" + System.currentTimeMillis();
                new PrefsConfig().setString("SDK_TRIP_ID", tripId);
            }
            // ADAS parameters are pushed before startMonitoring so that the new session starts
            // with the current settings.
            setZoneProConfiguration();
            Log.e("DeviceEvent", "ZonePro monitoring started : " + driverMonitor.startMonitoring(driverID, tripId, null, (byte) 5));
            // Shows the connecting status without speaking it.
            updateUI(context.getString(R.string.zonepro_event_connecting), false, 0, false);
        }
    }

    /**
     * Handles every numeric event from the monitor. Most cases store the event through
     * captureMedia and then look up their settings entry by key. If the entry has speech text, it
     * goes to updateUIwithZoneProSetting; otherwise a built-in string goes to updateUI. Alert
     * events pass isEvent and isPostOnThread as true and are stored in the event repository.
     * Status events pass false and are stored in the log repository.
     */
    class DeviceMonitorCallBack implements DriverMonitor.EventCallback {
        private DeviceMonitorCallBack() {
        }

        @Override
        public void evntCallBackFunc(int eventCode, int detectedVal, int severity) {
            // The whole dispatch is wrapped so that any exception, including one from reading the
            // stored settings, is only printed and the callback returns normally.
            try {
                Log.e("event callback", driverMonitor.toString() + "; Callback :  " + eventCode + "; Callback Value : " + detectedVal);
                long currentTime = System.currentTimeMillis();
                videoName = currentTime + "_" + driverID + "_vid_";
                // Settings are read from prefs on every callback, so changes saved elsewhere apply
                // to the next event without restarting the service.
                HashMap<String, EventConfigurationModel> zoneProConfiguration = new PrefsConfig().getZoneProSetting("zoneProConfiguration");
                EventConfigurationModel activeConfig;
                switch (eventCode) {
                    case -1001:
                        // Arms the camera search timeout alarm. The "no camera" text is spoken
                        // only when SEARCHING_FOR_ZONE_PRO_ALARM is not already set, so repeated
                        // searches show it silently.
                        ZDAlarmManager.INSTANCE.setZoneProSearchTimeOutAlarm(ZDDriverApplication.Companion.getAppContext());
                        if (new PrefsConfig().getBooleanValue("SEARCHING_FOR_ZONE_PRO_ALARM")) {
                                updateUI(context.getString(R.string.zonepro_event_error_no_zonepro), false, eventCode, false);
                        } else {
                            updateUI(context.getString(R.string.zonepro_event_error_no_zonepro), true, eventCode, false);
                        }
                        break;
                    // These three codes share one stored event type and one settings key, and all
                    // of them report -98 to the UI whichever code arrived.
                    case -98:
                    case -96:
                    case -87:
                        captureMedia(EventType.SDK_INTERNAL_ERROR, currentTime, detectedVal, severity, false);
                        activeConfig = zoneProConfiguration.get("SdkInternalErrorNeedsToRestartTracking");
                        if (activeConfig != null && activeConfig.getTextToSpeech() != null) {
                            updateUIwithZoneProSetting(activeConfig, -98, false);
                        }
                        break;
                    case -97:
                        captureMedia(EventType.DRIVER_MONITOR_INITIALIZATION_ERROR, currentTime, detectedVal, severity, false);
                        activeConfig = zoneProConfiguration.get("DriverMonitorInitializationError");
                        if (activeConfig != null && activeConfig.getTextToSpeech() != null) {
                            updateUIwithZoneProSetting(activeConfig, eventCode, false);
                        }
                        Log.d("DeviceEvent", "Constructor creation failed. \nPlease re-start monitoring process again.");
                        break;
                    case -86:
                        captureMedia(EventType.MEMORY_ALLOCATION_ERROR, currentTime, detectedVal, severity, false);
                        activeConfig = zoneProConfiguration.get("MemoryAllocationError");
                        if (activeConfig != null && activeConfig.getTextToSpeech() != null) {
                            updateUIwithZoneProSetting(activeConfig, eventCode, false);
                        }
                        break;
                    case -89:
                        captureMedia(EventType.SDK_DATABASE_CREATION_ERROR, currentTime, detectedVal, severity, false);
                        activeConfig = zoneProConfiguration.get("SdkDatabaseCreationError");
                        if (activeConfig != null && activeConfig.getTextToSpeech() != null) {
                            updateUIwithZoneProSetting(activeConfig, eventCode, false);
                        }
                        Log.d("DeviceEvent", "ZonePro DB opening error. \nPlease re-start monitoring process again.");
                        break;
                    case -88:
                        captureMedia(EventType.WIFI_CAMERA_CONNECTION_ERROR, currentTime, detectedVal, severity, false);
                        activeConfig = zoneProConfiguration.get("WifiCameraConnectionError");
                        if (activeConfig != null && activeConfig.getTextToSpeech() != null) {
                            updateUIwithZoneProSetting(activeConfig, eventCode, false);
                        } else {
                            updateUI(context.getString(R.string.zonepro_event_error_starting_camera), false, eventCode, false);
                        }
                        break;
                    case -85:
                        captureMedia(EventType.CONNECTION_TIMEOUT, currentTime, detectedVal, severity, false);
                        // On the first attempt, fall back to the generic SSID if the associated ZonePro was not seen
                        if (new PrefsConfig().getString("ASSOCIATED_ZONEPRO").length() > 0 && firstAttempt && !availableZoneProList.contains(new PrefsConfig().getString("ASSOCIATED_ZONEPRO"))) {
                            Log.e("DeviceEvent", "Associated ZonePro Not Found");
                            new PrefsConfig().remove("ASSOCIATED_ZONEPRO");
                            driverMonitor.setWifiCameraCredentials(new PrefsConfig().getString("SSID_FORMAT").replace("_", ""), (byte) 2);
                            new PrefsConfig().setBooleanValue("isMonitoring", true);
                            // The generic credentials are set before the reconnect so the restart
                            // uses them. Clearing firstAttempt afterwards sends the next timeout
                            // to the else branch.
                            resetConnection();
                            firstAttempt = false;
                        } else {
                            activeConfig = zoneProConfiguration.get("UnexpectedConnectionLoss");
                            if (activeConfig != null && activeConfig.getTextToSpeech() != null) {
                                updateUIwithZoneProSetting(activeConfig, eventCode, false);
                            } else {
                                updateUI(context.getString(R.string.zonepro_event_connection_attempt_end), true, eventCode, false);
                            }
                            // Second or later timeout: monitoring stops and IS_RESUME_TRIP is set.
                            // While that flag is set, updateUI speaks nothing until
                            // resetConnection clears it on the next RESUME_TRIP or start intent.
                            driverMonitor.stopMonitoring();
                            new PrefsConfig().remove("CONNECTION_INITIATED");
                            new PrefsConfig().setBooleanValue("IS_RESUME_TRIP", true);
                        }
                        break;
                    // Connection and disconnection progress are shown in the UI only; they are
                    // neither spoken nor stored.
                    case -301:
                        updateUI(context.getString(R.string.connection_initiated_text), false, eventCode, false);
                        break;
                    case -300:
                        updateUI(getString(R.string.disconnection_initiated_text), false, eventCode, false);
                        break;
                    case -75:
                        captureMedia(EventType.ATTEMPTING_TO_CONNECT_TO_CAMERA, currentTime, detectedVal, severity, false);
                        activeConfig = zoneProConfiguration.get("AttemptingConnectCamera");
                        if (activeConfig != null && activeConfig.getTextToSpeech() != null) {
                            updateUIwithZoneProSetting(activeConfig, eventCode, false);
                        } else {
                            updateUI(context.getString(R.string.zonepro_event_trying_connection), false, eventCode, false);
                        }
                        break;
                    // The handshake is announced but not stored here; -5003 stores
                    // HANDSHAKE_SUCCESSFUL instead.
                    case -76:
                        activeConfig = zoneProConfiguration.get("HandshakeSuccessful");
                        if (activeConfig != null && activeConfig.getTextToSpeech() != null) {
                            updateUIwithZoneProSetting(activeConfig, eventCode, false);
                        } else {
                            updateUI(context.getString(R.string.zonepro_event_wifi_camera), false, eventCode, false);
                        }
                        break;
                    case -78:
                        // Begin trip. Clearing firstAttempt means a later -85 timeout never falls
                        // back to the generic SSID during this trip. BEGIN_TRIP_INITIATED also
                        // feeds isOrphan, which mutes speech until a vehicle device trip id
                        // exists.
                        firstAttempt = false;
                        new PrefsConfig().setBooleanValue("TRIP_STARTED", true);
                        new PrefsConfig().remove("CONNECTION_INITIATED");
                        new PrefsConfig().remove("STOP_TRIP_INITIATED");
                        new PrefsConfig().remove("MONITORING_INITIATED");
                        new PrefsConfig().setBooleanValue("BEGIN_TRIP_INITIATED", true);
                        // A new trip, unless this is a reconnect during the running one.
                        if (new PrefsConfig().getLongValue("VehicleDeviceTripId") <= 0) {
                            BaseActivityEvents.saveTripStatus(TripStatus.START);
                        }
                        // The GPS feed is created once and runs on the main looper. A repeated -78
                        // during the same trip keeps the existing task, and tripEnd removes it and
                        // sets the field back to null.
                        if (externalGpsTask == null) {
                            externalGpsTask = new ExternalGpsTask(EventCaptureService.this, new Handler(Looper.getMainLooper()));
                            externalGpsTask.handler.post(externalGpsTask);
                        }
                        captureMedia(EventType.BEGIN_TRIP, currentTime, detectedVal, severity, false);
                        activeConfig = zoneProConfiguration.get("BeginTrip");
                        if (activeConfig != null && activeConfig.getTextToSpeech() != null) {
                            updateUIwithZoneProSetting(activeConfig, eventCode, false);
                        } else {
                            updateUI(context.getString(R.string.zonepro_event_begin_trip), true, eventCode, false);
                        }
                        break;
                    // Network loss is spoken and shown but not stored.
                    case -81:
                        updateUI(context.getString(R.string.zonepro_event_network_not_connected), true, eventCode, false);
                        break;
                    case -179:
                        captureMedia(EventType.UNEXPECTED_CONNECTION_LOSS, currentTime, detectedVal, severity, false);
                        activeConfig = zoneProConfiguration.get("UnexpectedConnectionLoss");
                        if (activeConfig != null && activeConfig.getTextToSpeech() != null) {
                            updateUIwithZoneProSetting(activeConfig, eventCode, false);
                        } else {
                            updateUI(context.getString(R.string.zonepro_event_unexpected_connection_loss), true, eventCode, false);
                        }
                        break;
                    // Spoken only if a settings entry with text exists; there is no built-in
                    // fallback message.
                    case -200:
                        captureMedia(EventType.CAMERA_MOUNTED_IN_INVERTED_ORIENTATION, currentTime, detectedVal, severity, false);
                        activeConfig = zoneProConfiguration.get("CameraMountedInInvertedOrientation");
                        if (activeConfig != null && activeConfig.getTextToSpeech() != null) {
                            updateUIwithZoneProSetting(activeConfig, eventCode, false);
                        }
                        break;
                    // For this and the other alert cases that check isActive, a settings entry
                    // that has text but is inactive silences the alert entirely. Without an entry,
                    // this case shows its built-in text unspoken and plays three beeps.
                    case -123:
                        captureMedia(EventType.FORWARD_COLLISION_WARNING, currentTime, detectedVal, severity, true);
                        activeConfig = zoneProConfiguration.get("ForwardCollisionWarning");
                        if (activeConfig != null && activeConfig.getTextToSpeech() != null) {
                            if (activeConfig.isActive()) {
                                updateUIwithZoneProSetting(activeConfig, eventCode, true);
                            }
                        } else {
                            updateUI(context.getString(R.string.zonepro_event_tts_forward_collision), false, eventCode, true);
                            BaseActivityEvents.playBeepSound(3, "");
                        }
                        break;
                    // Without a settings entry, lane drift is spoken and followed by one beep.
                    case -121:
                        captureMedia(EventType.LANE_DRIFT, currentTime, detectedVal, severity, true);
                        activeConfig = zoneProConfiguration.get("LaneDrift");
                        if (activeConfig != null && activeConfig.getTextToSpeech() != null) {
                            if (activeConfig.isActive()) {
                                updateUIwithZoneProSetting(activeConfig, eventCode, true);
                            }
                        } else {
                            updateUI(context.getString(R.string.zonepro_event_tts_lane_drift), true, eventCode, true);
                            BaseActivityEvents.playBeepSound(1, "");
                        }
                        break;
                    case -120:
                        captureMedia(EventType.LANE_DEPARTURE, currentTime, detectedVal, severity, true);
                        activeConfig = zoneProConfiguration.get("LaneDeparture");
                        if (activeConfig != null && activeConfig.getTextToSpeech() != null) {
                            if (activeConfig.isActive()) {
                                updateUIwithZoneProSetting(activeConfig, eventCode, true);
                            }
                        } else {
                            updateUI(context.getString(R.string.zonepro_event_tts_lane_departure), true, eventCode, true);
                        }
                        break;
                    case -119:
                        captureMedia(EventType.TAIL_GAIT_WARNING, currentTime, detectedVal, severity, true);
                        activeConfig = zoneProConfiguration.get("TailGateWarning");
                        if (activeConfig != null && activeConfig.getTextToSpeech() != null) {
                            if (activeConfig.isActive()) {
                                updateUIwithZoneProSetting(activeConfig, eventCode, true);
                            }
                        } else {
                            updateUI(context.getString(R.string.zonepro_event_tts_following_too_close), true, eventCode, true);
                        }
                        break;
                    // Unlike the other alerts, this case skips the isActive check before calling
                    // updateUIwithZoneProSetting. disableConnectionTTS also mutes -118
                    // specifically when trip automation is on.
                    case -118:
                        captureMedia(EventType.FOLLOWING_DISTANCE_ACTIVATED, currentTime, detectedVal, severity, true);
                        activeConfig = zoneProConfiguration.get("FollowingDistanceActivated");
                        if (activeConfig != null && activeConfig.getTextToSpeech() != null) {
                            updateUIwithZoneProSetting(activeConfig, eventCode, true);
                        } else {
                            updateUI(context.getString(R.string.zonepro_event_following_distance_activated), true, eventCode, true);
                        }
                        break;
                    // Any -5001 cancels the connection timeout. detectedVal 1 or -1 stores
                    // CONNECTED_IN_AP_MODE, 2 stores CONNECTED_TO_CAMERA, and 3 only announces
                    // using the ConnectedCamera key. Any other value cancels the alarm and nothing
                    // more.
                    case -5001:
                        ZDAlarmManager.INSTANCE.removeConnectionTimeOutAlarm();
                        if (detectedVal == 1 || detectedVal == -1) {
                            captureMedia(EventType.CONNECTED_IN_AP_MODE, currentTime, detectedVal, severity, false);
                            activeConfig = zoneProConfiguration.get("ConnectedInApMode");
                            if (activeConfig != null && activeConfig.getTextToSpeech() != null) {
                                updateUIwithZoneProSetting(activeConfig, eventCode, false);
                            } else {
                                updateUI(context.getString(R.string.zonepro_event_connected_to_camera), true, eventCode, false);
                            }
                        } else if (detectedVal == 2) {
                            captureMedia(EventType.CONNECTED_TO_CAMERA, currentTime, detectedVal, severity, false);
                            activeConfig = zoneProConfiguration.get("ConnectedCamera");
                            if (activeConfig != null && activeConfig.getTextToSpeech() != null) {
                                updateUIwithZoneProSetting(activeConfig, eventCode, false);
                            } else {
                                updateUI(context.getString(R.string.zonepro_event_connected_to_camera), true, eventCode, false);
                            }
                        } else if (detectedVal == 3) {
                            activeConfig = zoneProConfiguration.get("ConnectedCamera");
                            if (activeConfig != null && activeConfig.getTextToSpeech() != null) {
                                updateUIwithZoneProSetting(activeConfig, eventCode, false);
                            } else {
                                updateUI(context.getString(R.string.zonepro_event_camera_connected_hot_spot), true, eventCode, false);
                            }
                        }
                        break;
                    // Both of these cancel the connection timeout and store a log entry without
                    // any announcement.
                    case -5002:
                        ZDAlarmManager.INSTANCE.removeConnectionTimeOutAlarm();
                        captureMedia(EventType.SWITCHING_TO_STA_MODE, currentTime, detectedVal, severity, false);
                        break;
                    case -5003:
                        ZDAlarmManager.INSTANCE.removeConnectionTimeOutAlarm();
                        captureMedia(EventType.HANDSHAKE_SUCCESSFUL, currentTime, detectedVal, severity, false);
                        break;
                    case -14:
                        captureMedia(EventType.POOR_OR_NO_GPS_LATCH, currentTime, detectedVal, severity, false);
                        activeConfig = zoneProConfiguration.get("PoorOrNoGpsLatch");
                        if (activeConfig != null && activeConfig.getTextToSpeech() != null) {
                            updateUIwithZoneProSetting(activeConfig, eventCode, false);
                        } else {
                            updateUI(context.getString(R.string.zonepro_event_camera_connected_ap), false, eventCode, false);
                        }
                        break;
                    // A report that there is no raw file to process still starts the media sync
                    // service, so already collected media is uploaded.
                    case -356:
                        captureMedia(EventType.NO_RAW_FILE_TO_PROCESS_FOR_MEDIA_PROCESS_ENGINE, currentTime, detectedVal, severity, false);
                        ZDDriverApplication.Companion.getAppContext().startEventMediaSyncService();
                        activeConfig = zoneProConfiguration.get("NoRawFileToProcessForMediaProcessEngine");
                        if (activeConfig != null && activeConfig.getTextToSpeech() != null) {
                            updateUIwithZoneProSetting(activeConfig, eventCode, false);
                        }
                        break;
                    case -355:
                        captureMedia(EventType.ON_DEMAND_MEDIA_PROCESS_INITIATED, currentTime, detectedVal, severity, false);
                        activeConfig = zoneProConfiguration.get("OnDemandMediaProcessInitiated");
                        if (activeConfig != null && activeConfig.getTextToSpeech() != null) {
                            updateUIwithZoneProSetting(activeConfig, eventCode, false);
                        }
                        break;
                    // Media processing finished: the idle alarm flag is cleared and media sync is
                    // started. Background services are stopped only when the trip is no longer
                    // monitoring.
                    case -354:
                        ZDDriverApplication.Companion.getAppContext().startEventMediaSyncService();
                        new PrefsConfig().setBooleanValue("IS_IDLE_ALARM_SET", false);
                        ZDDriverApplication.Companion.getAppContext().startEventMediaSyncService();
                        if (!new PrefsConfig().getBooleanValue("isMonitoring")) {
                            ZDDriverApplication.Companion.getAppContext().stopbackgroundServices();
                        }
                        break;
                    // Falls through to -352, and both are ignored.
                    case -353:

                    case -352:
                        break;
                    // Recording disabled: the pref is updated and the bookmark UI is refreshed if
                    // that activity is showing, so the bookmark button reflects the change before
                    // the event is stored.
                    case -351:
                        new PrefsConfig().setBooleanValue("VIDEO_RECORDING_ENABLED", false);
                        if (ApplicationLifecycleHandler.currentActivity instanceof ZoneProActivity) {
                            ((ZoneProActivity) ApplicationLifecycleHandler.currentActivity).updateBookMarkUI();
                        }
                        new PrefsConfig().setBooleanValue("isBookmarkEnabled", false);
                        captureMedia(EventType.VIDEO_RECORDING_DISABLED, currentTime, detectedVal, severity, false);
                        activeConfig = zoneProConfiguration.get("VideoRecordingDisabled");
                        if (activeConfig != null && activeConfig.getTextToSpeech() != null) {
                            updateUIwithZoneProSetting(activeConfig, eventCode, false);
                        }
                        break;
                    // Recording enabled: the recording pref and UI update immediately, but
                    // enabling bookmarks, storing the event and the announcement run 2000 ms
                    // later. The closure uses the currentTime, detectedVal and severity of this
                    // callback.
                    case -350:
                        new PrefsConfig().setBooleanValue("VIDEO_RECORDING_ENABLED", true);
                        if (ApplicationLifecycleHandler.currentActivity instanceof ZoneProActivity) {
                            ((ZoneProActivity) ApplicationLifecycleHandler.currentActivity).updateBookMarkUI();
                        }
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                new PrefsConfig().setBooleanValue("isBookmarkEnabled", true);
                                captureMedia(EventType.VIDEO_RECORDING_ENABLED, currentTime, detectedVal, severity, false);
                                EventConfigurationModel recordingConfig = zoneProConfiguration.get("VideoRecordingEnabled");
                                if (recordingConfig != null && recordingConfig.getTextToSpeech() != null) {
                                    updateUIwithZoneProSetting(recordingConfig, eventCode, false);
                                }
                            }
                        }, 2000);
                        break;
                    // The settings text is used as a format pattern with the detected speed. For
                    // example, "Limit %d" with detectedVal 50 gives "Limit 50". The result goes
                    // through updateUI directly, so the priority check in
                    // updateUIwithZoneProSetting is skipped.
                    case -20:
                        captureMedia(EventType.SPEED_LIMIT_SIGN, currentTime, detectedVal, severity, true);
                        activeConfig = zoneProConfiguration.get("SpeedLimitSignRecognition");
                        if (activeConfig != null && activeConfig.getTextToSpeech() != null) {
                            if (activeConfig.isActive()) {
                                String speedSignText = String.format(Locale.getDefault(), activeConfig.getTextToSpeech(), detectedVal);
                                updateUI(speedSignText, true, eventCode, true);
                                BaseActivityEvents.playBeepSound(activeConfig.getBeepCount(), "");
                            }
                        } else {
                            String speedSignText = String.format(Locale.getDefault(), context.getString(R.string.zonepro_event_tts_traffic_speed_sign), detectedVal);
                            updateUI(speedSignText, true, eventCode, true);
                        }
                        break;
                    case -21:
                        captureMedia(EventType.SPEED_LIMIT_VIOLATION, currentTime, detectedVal, severity, true);
                        activeConfig = zoneProConfiguration.get("SpeedLimitViolation");
                        if (activeConfig != null && activeConfig.getTextToSpeech() != null) {
                            if (activeConfig.isActive()) {
                                updateUIwithZoneProSetting(activeConfig, eventCode, true);
                            }
                        } else {
                            updateUI(context.getString(R.string.zonepro_event_tts_traffic_speed_limit_violated), true, eventCode, true);
                        }
                        break;
                    case -22:
                        captureMedia(EventType.STOP_SIGN, currentTime, detectedVal, severity, true);
                        activeConfig = zoneProConfiguration.get("StopSignRecognition");
                        if (activeConfig != null && activeConfig.getTextToSpeech() != null) {
                            if (activeConfig.isActive()) {
                                updateUIwithZoneProSetting(activeConfig, eventCode, true);
                            }
                        } else {
                            updateUI(context.getString(R.string.zonepro_event_tts_stop_sign), true, eventCode, true);
                        }
                        break;
                    case -23:
                        captureMedia(EventType.STOP_SIGN_VIOLATION, currentTime, detectedVal, severity, true);
                        activeConfig = zoneProConfiguration.get("StopSignViolation");
                        if (activeConfig != null && activeConfig.getTextToSpeech() != null) {
                            if (activeConfig.isActive()) {
                                updateUIwithZoneProSetting(activeConfig, eventCode, true);
                            }
                        } else {
                            updateUI(context.getString(R.string.zonepro_event_tts_stop_sign_violated), true, eventCode, true);
                        }
                        break;
                    // The calibration value is stored as a long, and the UI receives an empty,
                    // unspoken message carrying code -122.
                    case -122:
                        Log.e("calibration", detectedVal + "- detected value");
                        new PrefsConfig().setLongValue("cameraCalibrationValue", detectedVal);
                        updateUI("", false, eventCode, false);
                        break;
                    case -40:
                        captureMedia(EventType.HARSH_BREAKING, currentTime, detectedVal, severity, true);
                        activeConfig = zoneProConfiguration.get("HarshBraking");
                        if (activeConfig != null && activeConfig.getTextToSpeech() != null) {
                            if (activeConfig.isActive()) {
                                updateUIwithZoneProSetting(activeConfig, eventCode, true);
                            }
                        } else {
                            updateUI(context.getString(R.string.zonepro_event_tts_harsh_braking), true, eventCode, true);
                        }
                        break;
                    case -41:
                        captureMedia(EventType.HARSH_CORNERING, currentTime, detectedVal, severity, true);
                        activeConfig = zoneProConfiguration.get("HarshCornering");
                        if (activeConfig != null && activeConfig.getTextToSpeech() != null) {
                            if (activeConfig.isActive()) {
                                updateUIwithZoneProSetting(activeConfig, eventCode, true);
                            }
                        } else {
                            updateUI(context.getString(R.string.zonepro_event_tts_harsh_cornering), true, eventCode, true);
                        }
                        break;
                    case -43:
                        captureMedia(EventType.HARSH_ACCELERATION, currentTime, detectedVal, severity, true);
                        activeConfig = zoneProConfiguration.get("HarshAcceleration");
                        if (activeConfig != null && activeConfig.getTextToSpeech() != null) {
                            if (activeConfig.isActive()) {
                                updateUIwithZoneProSetting(activeConfig, eventCode, true);
                            }
                        } else {
                            updateUI(context.getString(R.string.zonepro_event_tts_harsh_acceleration), true, eventCode, true);
                        }
                        break;
                    case -42:
                        captureMedia(EventType.HIGH_G_FORCE, currentTime, detectedVal, severity, true);
                        activeConfig = zoneProConfiguration.get("HighGForce");
                        if (activeConfig != null && activeConfig.getTextToSpeech() != null) {
                            if (activeConfig.isActive()) {
                                updateUIwithZoneProSetting(activeConfig, eventCode, true);
                            }
                        } else {
                            updateUI(context.getString(R.string.zonepro_event_tts_high_g_force), true, eventCode, true);
                        }

                        break;
                    // With an active settings entry, its text goes straight to updateUI and is
                    // spoken there. This skips the beep and priority handling that the other
                    // alerts get.
                    case -60:
                        captureMedia(EventType.IDLING, currentTime, detectedVal, severity, true);
                        activeConfig = zoneProConfiguration.get("Idling");
                        if (activeConfig != null && activeConfig.getTextToSpeech() != null) {
                            if (activeConfig.isActive()) {
                                updateUI(activeConfig.getTextToSpeech(), activeConfig.isActive(), eventCode, true);
                            }
                        } else {
                            updateUI(context.getString(R.string.zonepro_event_tts_idling), true, eventCode, true);
                        }

                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Handles events that carry strings: firmware versions, the camera serial number, SSID scan
     * results and media file details. values[0] is read for logging before the switch, so every
     * code here is expected to deliver at least one value.
     */
    private class DriverMonitorStringCallBack implements DriverMonitor.EventCallbackString {
        @Override
        public void evntCallBackStringFunc(int eventCode, int value, String[] values) {
            Log.e("event callback", driverMonitor.toString() + "; Callback :  " + eventCode + "; Callback Value : " + values[0]);
            switch (eventCode) {
                case -9000:
                    insertMediaInfo(values);
                    break;
                case -7070:
                    updateUI(context.getString(R.string.zonepro_event_camera_downloded_firmaware_version) + values[0], false, -7070, false);
                    break;
                case -7060:
                    updateUI(context.getString(R.string.zonepro_event_camera_latest_firmware_version) + values[0], false, -7060, false);
                    break;
                case -6066:
                    Log.d("DeviceEvent", "image capture local path : " + values[0]);
                    break;
                case -6006:
                    updateUI(context.getString(R.string.zonepro_event_camera_firmware_version) + values[0], false, -6006, false);
                    break;
                case -6001:
                    updateUI(context.getString(R.string.zonepro_event_no_zonepro_avaailable), false, -6001, false);
                    break;
                // Stores the reported serial as a new camera row linked to the current VehicleId
                // and saves it in the SerialNumber pref. A failed insert is printed and the UI
                // update has already happened.
                case -8002:
                    updateUI(context.getString(R.string.zonepro_event_camera_serial_no) + values[0], false, -8002, false);
                    try {
                        ZoneProRepo zoneProRepo = new ZoneProRepo(context);
                        long timeInMilli = System.currentTimeMillis();
                        zoneProRepo.insert(new ZoneProModel(timeInMilli, "", new PrefsConfig().getLongValue("VehicleId"), 0L,
                                values[0], ""));
                        new PrefsConfig().setString("SerialNumber", values[0]);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                // SSID scan results. Each name is appended on its own line, and only names not
                // seen before are added to availableZoneProList. For example, a first scan of [A,
                // B] shows both names; a later scan of [A] adds nothing, so "attempting to
                // connect" is shown instead.
                case -1002:
                    StringBuilder availableZonePro = new StringBuilder();
                    availableZonePro.append(context.getString(R.string.zonepro_event_available_zonpro));
                    boolean isAvailable = false;
                    for (String wifiName : values) {
                        availableZonePro.append("\n").append(wifiName);
                        if (!availableZoneProList.contains(wifiName)) {
                            availableZoneProList.add(wifiName);
                            isAvailable = true;
                        }
                    }
                    // The associated SSID counts as found if any scan during the service's life
                    // reported it. In that case TIMEOUT_CALL is turned off and the timeout alarm
                    // is removed; otherwise TIMEOUT_CALL is set so the timeout path switches to
                    // the generic SSID.
                    if (new PrefsConfig().getString("ASSOCIATED_ZONEPRO").length() > 0 && availableZoneProList.contains(new PrefsConfig().getString("ASSOCIATED_ZONEPRO"))) {
                        new PrefsConfig().setBooleanValue("TIMEOUT_CALL", false);
                        ZDAlarmManager.INSTANCE.removeConnectionTimeOutAlarm();
                    } else {
                        new PrefsConfig().setBooleanValue("TIMEOUT_CALL", true);
                    }
                    if (isAvailable) {
                        updateUI(availableZonePro.toString(), false, eventCode, false);
                    } else {
                        updateUI(context.getString(R.string.attempting_to_connect_text), false, -1002, false);
                    }
                    break;
            }
        }
    }

    /**
     * Only -20000 is logged; the event info list is not read.
     */
    private class DriverMonitorEventCallInfo implements DriverMonitor.EventCallbackEventInfo {
        @Override
        public void evntCallBackEventInfoFunc(int eventCode, String[] values, ArrayList<eventInfoList> eventInfoLists) {
            if (eventCode == -20000) {
                Log.e("event callback", driverMonitor.toString() + "; Callback :  " + eventCode + "; Callback Value : " + values[0]);
            }
        }
    }

    /**
     * Links a media file reported by -9000 to the last stored event. values[0] is the media's
     * event label, values[1] the file name and values[2] a time string. It runs only when the last
     * insert produced an id above zero and a model.
     */
    private void insertMediaInfo(String[] values) {
        Log.w("DeviceEvent", "event info : " + values[0] + " " + values[1] + " " + values[2] + " " + values[3]);
        if (lastEventId > 0 && zoneProEventModel != null) {
            try {
                ArrayList<ZoneProMediaModel> zoneProMediaList = new ArrayList<>(0);
                // Maps the stored EventType to the label the camera reports, defaulting to the
                // speed limit sign label. A bookmark uses the app's bookmark text instead.
                String zoneProEvent = LightMetricEventType.SPEED_LIMIT_SIGN.getType();
                // This mirrors the name captureCustomVideo gives a bookmark video
                // ("<timestamp>_<UserId>_vid_<type>"), so the bookmark media can match by name as
                // well as by label.
                String bookMarkEvent = zoneProEventModel.getTimestamp() + "_" + new PrefsConfig().getLongValue("UserId") + "_vid_" + zoneProEventModel.getEventType();
                if (zoneProEventModel.getEventType() == EventType.TAIL_GAIT_WARNING.getType()) {
                    zoneProEvent = LightMetricEventType.TAIL_GAIT_WARNING.getType();
                } else if (zoneProEventModel.getEventType() == EventType.LANE_DEPARTURE.getType()) {
                    zoneProEvent = LightMetricEventType.LANE_DEPARTURE.getType();
                } else if (zoneProEventModel.getEventType() == EventType.STOP_SIGN.getType()) {
                    zoneProEvent = LightMetricEventType.STOP_SIGN.getType();
                } else if (zoneProEventModel.getEventType() == EventType.SPEED_LIMIT_SIGN.getType()) {
                    zoneProEvent = LightMetricEventType.SPEED_LIMIT_SIGN.getType();
                } else if (zoneProEventModel.getEventType() == EventType.SCHOOL_ZONE_SIGN.getType()) {
                    zoneProEvent = LightMetricEventType.SCHOOL_ZONE_SIGN.getType();
                } else if (zoneProEventModel.getEventType() == EventType.STOP_SIGN_VIOLATION.getType()) {
                    zoneProEvent = LightMetricEventType.STOP_SIGN_VIOLATION.getType();
                } else if (zoneProEventModel.getEventType() == EventType.LANE_DRIFT.getType()) {
                    zoneProEvent = LightMetricEventType.LANE_DRIFT.getType();
                } else if (zoneProEventModel.getEventType() == EventType.FORWARD_COLLISION_WARNING.getType()) {
                    zoneProEvent = LightMetricEventType.FORWARD_COLLISION_WARNING.getType();
                } else if (zoneProEventModel.getEventType() == EventType.SPEED_LIMIT_VIOLATION.getType()) {
                    zoneProEvent = LightMetricEventType.SPEED_LIMIT_SIGN_VIOLATION.getType();
                } else if (zoneProEventModel.getEventType() == EventType.HARSH_BREAKING.getType()) {
                    zoneProEvent = LightMetricEventType.HARSH_BREAKING.getType();
                } else if (zoneProEventModel.getEventType() == EventType.HARSH_CORNERING.getType()) {
                    zoneProEvent = LightMetricEventType.HARSH_CORNERING.getType();
                } else if (zoneProEventModel.getEventType() == EventType.HARSH_ACCELERATION.getType()) {
                    zoneProEvent = LightMetricEventType.HARSH_ACCELERATION.getType();
                } else if (zoneProEventModel.getEventType() == EventType.IDLING.getType()) {
                    zoneProEvent = LightMetricEventType.IDLING.getType();
                } else if (zoneProEventModel.getEventType() == EventType.HIGH_G_FORCE.getType()) {
                    zoneProEvent = LightMetricEventType.HIGH_G_FORCE.getType();
                } else if (zoneProEventModel.getEventType() == EventType.FOLLOWING_DISTANCE_ACTIVATED.getType()) {
                    zoneProEvent = LightMetricEventType.FOLLOWING_DISTANCE_ACTIVATED.getType();
                } else if (zoneProEventModel.getEventType() == EventType.BOOKMARK.getType()) {
                    zoneProEvent = context.getString(R.string.bookmark_text);
                }
                ZoneProMediaRepo zoneProMediaRepo = new ZoneProMediaRepo(context);
                // Media whose label matches neither form adds nothing to the list. In that case
                // the event sync still starts and an empty batch is applied.
                if (zoneProEvent.contentEquals(values[0]) || bookMarkEvent.contentEquals(values[0])) {
                    String mediaPath = "/storage/emulated/0/Android/data/com.pellebex/files/dalladex/" + values[1];
                    // 2 = video, 1 = image
                    int type;
                    // The extension decides the type. A file name with no dot makes substring(-1)
                    // throw, which the outer catch prints, so no media row is written.
                    if (mediaPath.substring(mediaPath.lastIndexOf(".")).contentEquals(".mp4")) {
                        type = 2;
                    } else {
                        type = 1;
                    }
                    LMDataInfo.Companion.updateEventLocation(zoneProEventModel, values[1]);
                    zoneProMediaList.add(new ZoneProMediaModel(System.currentTimeMillis(), type, zoneProEventModel.getTimestamp(),
                            zoneProEventModel.getLatitude(), zoneProEventModel.getLongitude(), zoneProEventModel.getBearing(),
                            zoneProEventModel.getDate(), values[0], mediaPath.length() > 0 ? mediaPath : "",
                            false, zoneProEventModel.getEventId(), zoneProEventModel.getTripId()));
                    // The lookup runs before the batch below inserts the new row, so a hit means
                    // this path was already recorded for an earlier event.
                    ZoneProMediaModel zoneMedia = zoneProMediaRepo.getRecord(null, "media_path=?", new String[]{mediaPath}, null);
                    if (zoneProEventModel.isEvent()) {
                        // If the file was already recorded, the event reuses the earlier event's
                        // vehicle time so both rows agree. Otherwise the time is derived from
                        // values[2] and the media type.
                        if (zoneMedia != null) {
                            ZoneProEventModel event = zoneProEventRepo.getRecord(null, "id=?", new String[]{String.valueOf(zoneMedia.getEventId())}, null);
                            Log.w("Event actual time", event.getLocalToVehicleTime());
                            zoneProEventModel.setLocalToVehicleTime(event.getLocalToVehicleTime());
                            zoneProEventRepo.update(zoneProEventModel, "id=?", new String[]{String.valueOf(zoneProEventModel.getEventId())});
                        } else {
                            String actualEventTime = StringUtil.getLocalToVehicleTime(values[2], type);
                            Log.w("Event actual time", actualEventTime);
                            zoneProEventModel.setLocalToVehicleTime(actualEventTime);
                            zoneProEventRepo.update(zoneProEventModel, "id=?", new String[]{String.valueOf(zoneProEventModel.getEventId())});
                        }
                    }
                }
                ZDDriverApplication.Companion.getAppContext().startEventSyncService();
                zoneProMediaRepo.applyBatch(zoneProMediaRepo.constructOperation(zoneProMediaList));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Speaks only when asked and when none of the mute conditions hold: a critical event, an
     * orphan trip, a resume in progress, or trip automation. The message is always forwarded to
     * the activity when it is in front, with the active flag fixed to true.
     */
    private void updateUI(String displayMsg, boolean isSpeak, int eventCode, boolean isPostOnThread) {
        Log.d("DeviceEvent", displayMsg);
        if (isSpeak && !ZDDriverApplication.Companion.isCriticalEvent() && !isOrphan()
                && !new PrefsConfig().getBooleanValue("IS_RESUME_TRIP")
                && !disableConnectionTTS(isPostOnThread, eventCode)) {
            ZDDriverApplication.Companion.getAppContext().speakTTS(displayMsg);
        }
        if (ApplicationLifecycleHandler.currentActivity instanceof ZoneProActivity) {
            ((ZoneProActivity) ApplicationLifecycleHandler.currentActivity).updateUI(true, displayMsg, eventCode, isPostOnThread);
        }
    }

    /**
     * Records the model as current and then decides whether to play it. The activity update below
     * happens whether or not the sound was played, using the model's active flag and toast text.
     */
    private void updateUIwithZoneProSetting(EventConfigurationModel configurationModel, int eventCode, boolean isPostOnThread) {
        currentConfigModel = configurationModel;
        Log.e("TTS Of", eventCode+" Running");
        // While speech is running, only a higher-priority (lower value) message interrupts it
        if (isTTScurrentlyRunning) {
            // The comparison is against the last completed message, not the one now playing. For
            // example, previous priority 3 and new priority 1 plays; new priority 5 is dropped.
            // With no completed message yet, anything plays.
            if (previousConfigModel != null) {
                if (previousConfigModel.getTtsPriority() > configurationModel.getTtsPriority()) {
                    playTTS(configurationModel, isPostOnThread, eventCode);
                }
            } else {
                playTTS(configurationModel, isPostOnThread, eventCode);
            }
        } else {
            playTTS(configurationModel, isPostOnThread, eventCode);
        }
        if (ApplicationLifecycleHandler.currentActivity instanceof ZoneProActivity) {
            ((ZoneProActivity) ApplicationLifecycleHandler.currentActivity)
                    .updateUI(configurationModel.isActive(), configurationModel.getToastNotification(),
                            eventCode, isPostOnThread);
        }
    }

    /**
     * True when a trip was begun but the vehicle device id or the vehicle device trip id is not
     * above zero. For example, device 5, trip id 0 and BEGIN_TRIP_INITIATED set counts as orphan,
     * and speech is muted.
     */
    private boolean isOrphan() {
        boolean isTripIdDisconnected = new PrefsConfig().getLongValue("VehicleDeviceTripId") <= 0;
        return (new PrefsConfig().getLongValue("VehicleDeviceId") <= 0 || isTripIdDisconnected)
                && new PrefsConfig().getBooleanValue("BEGIN_TRIP_INITIATED");
    }

    /**
     * With trip automation on, this mutes every status message (isPostOnThread false) and also
     * -118, even though -118 is posted as an alert. Other alerts still speak.
     */
    private boolean disableConnectionTTS(boolean isPostOnThread, int eventCode) {
        return new PrefsConfig().getBooleanValue("TRIP_AUTOMATION_ENABLED") && (!isPostOnThread || eventCode == -118);
    }

    /**
     * Nothing plays for an orphan trip, an automation-muted message, an inactive setting or during
     * a critical event. A beep count of zero speaks through speakTTS without setting
     * isTTScurrentlyRunning, so such messages never block later ones.
     */
    private void playTTS(EventConfigurationModel configurationModel, boolean isPostOnThread, int eventCode) {
        if (!isOrphan() && !disableConnectionTTS(isPostOnThread, eventCode)) {
            HashMap<String, String> params = new HashMap<>();
            // The utterance id is used only by the direct speak call below.
            params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "TOKEN");
            if (configurationModel.isActive() && !ZDDriverApplication.Companion.isCriticalEvent()) {
                if (configurationModel.getBeepCount() > 0) {
                    // When the setting carries a driver feedback flag, beeps and text play only if
                    // that flag is true on currentConfigModel, which is the same model when called
                    // from updateUIwithZoneProSetting.
                    if (configurationModel.isDriverFeedbackActive() != null) {
                        if (currentConfigModel.isDriverFeedbackActive()) {
                            isTTScurrentlyRunning = true;
                            BaseActivityEvents.playBeepSound(configurationModel.getBeepCount(), configurationModel.getTextToSpeech());
                        }
                    } else {
                        isTTScurrentlyRunning = true;
                        // If beep-before-speech is unset or true, or the text is empty,
                        // playBeepSound handles both beep and text. Otherwise the text is queued
                        // first and the beeps come later from playBeepAfterTTSComplete.
                        if (configurationModel.isBeepBeforeTts() == null || configurationModel.isBeepBeforeTts() || configurationModel.getTextToSpeech().isEmpty()) {
                            BaseActivityEvents.playBeepSound(configurationModel.getBeepCount(), configurationModel.getTextToSpeech());
                        } else {
                            ZDDriverApplication.Companion.getAppContext().getTextToSpeech().speak(configurationModel.getTextToSpeech(), TextToSpeech.QUEUE_ADD, params);
                        }
                    }
                } else {
                    ZDDriverApplication.Companion.getAppContext().speakTTS(configurationModel.getTextToSpeech());
                }
            }
        }
    }

    /**
     * Runs on the TTS_COMPLETE intent and closes the speech cycle. If no model is current,
     * previousConfigModel becomes null and the next message always plays.
     */
    private void playBeepAfterTTSComplete() {
        if (currentConfigModel != null && currentConfigModel.getBeepCount() > 0) {
            BaseActivityEvents.playBeepSound(currentConfigModel.getBeepCount(), "");
        }
        isTTScurrentlyRunning = false;
        previousConfigModel = currentConfigModel;
        currentConfigModel = null;
    }

    /**
     * Video capture and the BOOKMARK event share one timestamp. This keeps the video name equal to
     * the bookmark name that insertMediaInfo rebuilds from the stored event. The event is stored
     * as an alert with severity 1, and the announcement uses code 1.
     */
    public void captureBookMarkVideo() {
        EventType eventType = EventType.BOOKMARK;
        long timeInMilli = System.currentTimeMillis();
        captureCustomVideo(eventType, 5, 15, timeInMilli);
        captureMedia(eventType, timeInMilli, 0, 1, true);
        try {
            HashMap<String, EventConfigurationModel> bookMarkEvent = new PrefsConfig().getZoneProSetting("zoneProConfiguration");
            EventConfigurationModel activeConfig = bookMarkEvent.get("Bookmark");
            if (activeConfig != null && activeConfig.getTextToSpeech() != null) {
                updateUIwithZoneProSetting(activeConfig, 1, true);
            } else {
                updateUI(context.getString(R.string.zonepro_event_tts_bookmark), true, 1, true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Names the clip "<millis>_<driverID>_vid_<type>" and asks the monitor to capture it at that
     * time.
     */
    private void captureCustomVideo(EventType eventType, int preEventTime, int postEventTime, long timeInMilli) {
        videoName = timeInMilli + "_" + driverID + "_vid_" + eventType.getType();
        driverMonitor.captureEventVideo(timeInMilli, videoName, 100, 5, 15);
    }

    /**
     * Appends the event type to the current videoName and stores the event. Exceptions are printed
     * so that the calling callback continues to its announcement.
     */
    private void captureMedia(EventType eventType, long timeInMilli, int detectedVal, int severity, boolean isEvent) {
        try {
            videoName = videoName + eventType.getType();
            insertEventIntoDB(eventType, timeInMilli, detectedVal, severity, isEvent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * With no user id above zero, nothing is stored and lastEventId and zoneProEventModel keep
     * their previous values.
     */
    private void insertEventIntoDB(EventType eventType, long timeInMilli, int detectedVal, int severity, boolean isEvent) throws Exception {
        if (new PrefsConfig().getLongValue("UserId") <= 0) {
            return;
        }
        Log.d("Event Severity", severity + "");
        ZoneProEventModel eventModel = BaseActivityEvents.insertEventIntoDB(eventType, timeInMilli, detectedVal, severity, isEvent);
        // Alerts go to the event table and status entries to the log table, but both set
        // lastEventId, so insertMediaInfo considers whichever was stored last.
        if (isEvent) {
            lastEventId = zoneProEventRepo.insert(eventModel);
        } else {
            ZoneProLogRepo zoneProLogRepo = new ZoneProLogRepo(context);
            lastEventId = zoneProLogRepo.insert(eventModel);
        }
        // An id of zero or below clears the model, and insertMediaInfo then skips incoming media.
        if (lastEventId > 0) {
            zoneProEventModel = eventModel;
        } else {
            zoneProEventModel = null;
        }
    }


    /**
     * Stops monitoring, clears the resume flag and isMonitoring, stores TRIP_COMPLETED and resets
     * calibration. The announcement and the trip row's STOP need a vehicle device trip id above
     * zero.
     */
    private void tripEnd() {
        try {
            driverMonitor.stopMonitoring();
            new PrefsConfig().remove("IS_RESUME_TRIP");
            new PrefsConfig().setBooleanValue("isMonitoring", false);
            long timeInMilli = System.currentTimeMillis();
            captureMedia(EventType.TRIP_COMPLETED, timeInMilli, 0, 0, false);
            new PrefsConfig().setLongValue("cameraCalibrationValue", 0L);
            // A checked exception while reading settings or saving the status skips the GPS stop
            // and stopSelf below. onStartCommand still stops the service because isMonitoring is
            // already false.
            if (new PrefsConfig().getLongValue("VehicleDeviceTripId") > 0) {
                HashMap<String, EventConfigurationModel> tripCompletedEvent = new PrefsConfig().getZoneProSetting("zoneProConfiguration");
                EventConfigurationModel activeConfig = tripCompletedEvent.get("TripCompleted");
                if (activeConfig != null && activeConfig.getTextToSpeech() != null) {
                    updateUIwithZoneProSetting(activeConfig, 3, false);
                } else {
                    updateUI(context.getString(R.string.zonepro_event_trip_completed), true, 3, false);
                }
                BaseActivityEvents.saveTripStatus(TripStatus.STOP);
            }
            // Removing the pending run ends the once-per-second feed, and clearing the field lets
            // the next begin trip start a new task.
            if (externalGpsTask != null) {
                externalGpsTask.handler.removeCallbacks(externalGpsTask);
                externalGpsTask = null;
            }
            stopSelf();
        } catch (IOException | ClassNotFoundException e) {
            e.printStackTrace();
        }
        Log.d("DeviceEvent", "Monitoring Stopped");
    }

    /**
     * Builds one ADASParams and applies every settings entry to it in turn. The calibration reuse
     * flag is set only when an associated camera SSID is stored. A failure partway through is
     * printed and leaves the entries already applied in place.
     */
    private void setZoneProConfiguration() {
        try {
            HashMap<String, EventConfigurationModel> configurationHashMap = new PrefsConfig().getZoneProSetting("zoneProConfiguration");
            ADASParams params = new ADASParams();
            if (new PrefsConfig().getString("ASSOCIATED_ZONEPRO").length() > 0) {
                params.setUsePreviousCalibFlag(true);
            } else {
                params.setUsePreviousCalibFlag(false);
            }
            Iterator<String> keySet = configurationHashMap.keySet().iterator();
            while (keySet.hasNext()) {
                EventConfigurationModel configurationModel = configurationHashMap.get(keySet.next());
                updateSetting(configurationModel, params);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The monitor receives the accumulated parameters after each entry, so the last call carries
     * every entry applied so far.
     */
    private void updateSetting(EventConfigurationModel configurationModel, ADASParams params) {
        ZoneProConfiguration.updateSetting(configurationModel, params);
        if (driverMonitor != null) {
            driverMonitor.setADASParams(params);
        }
    }
}
