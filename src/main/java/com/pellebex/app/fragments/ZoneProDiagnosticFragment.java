/*
 * Runs a camera diagnostic through the DriverMonitor SDK and shows its progress. On resume it may
 * refresh vehicle data over the network, then checkCameraPowerOn either starts a run or asks the
 * user about the camera's Wi-Fi LED. startDiagnostic creates or reuses the SDK instance, clears
 * the three checkboxes and restarts a seconds counter. The SDK callbacks tick the checkboxes,
 * update the status text, record serial and firmware, and on a completion code set
 * diagnosticStatus and request the diagnostic list, which the event-info callback filters and
 * uploads after a delay. Done, the close menu item and onDestroy all call disconnectionInitiated,
 * which stops the run and clears the streaming flags in preferences.
 */
package com.pellebex.app.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pellebex.R;
import com.pellebex.app.BaseActivityEvents;
import com.pellebex.app.ZDDriverApplication;
import com.pellebex.app.ZoneProActivity;
import com.pellebex.app.utils.AlertDialogBuilder;
import com.pellebex.app.utils.StringUtil;
import com.pellebex.app.utils.ZDHelper;
import com.pellebex.app.utils.filter_list.Filter;
import com.pellebex.app.utils.filter_list.FilterList;
import com.pellebex.core.enums.DiagnosticStatus;
import com.pellebex.core.enums.EventType;
import com.pellebex.core.interfaces.ResponseCallback;
import com.pellebex.core.models.BaseModel;
import com.pellebex.core.models.VehicleModel;
import com.pellebex.core.models.ZoneProEventModel;
import com.pellebex.core.models.response.EventConfigurationModel;
import com.pellebex.core.models.response.VehicleDetailResponseModel;
import com.pellebex.infra.alarms.ZDAlarmManager;
import com.pellebex.infra.db.repositories.ZoneProLogRepo;
import com.pellebex.infra.netio.DataRequest;
import com.pellebex.infra.prefs.PrefsConfig;
import com.pellebex.infra.utils.NetConnections;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import dalladex.lib.DriverMonitor;
import dalladex.lib.eventInfoList;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public class ZoneProDiagnosticFragment extends Fragment {

    private ZoneProActivity activity;
    private CheckBox apStatus, vidStatus, wifiDirectStatus;
    private Button done, restart;
    private ProgressBar progressBar;
    private TextView diaProgressText;

    /**
     * view for the wifi camera display
     */
    private SurfaceView wifiCamDisplayView = null;

    // zonepro sdk
    private DriverMonitor driverMonitor;

    /**
     * Set true at creation and on Restart, and cleared once the Wi-Fi settings prompt has been
     * shown. noZoneProFound uses it so the prompt appears at most once per attempt and a second
     * failure ends the run as "no device".
     */
    private boolean isFirstAttempt;
    private DiagnosticCountDownTimer diagnosticTimer;
    /**
     * Set by the completion and no-device paths before uploadDiagnosticFiles reads its status
     * code, so it must be assigned before any upload is built.
     */
    private DiagnosticStatus diagnosticStatus;
    /**
     * Seconds shown next to the progress bar. restartTimer resets it to 0 and each timer tick adds
     * one.
     */
    private int connProgressValue = 0;
    /**
     * Set by noZoneProProcess and cleared on Restart. While it is set, checkCameraPowerOn starts
     * no new run.
     */
    private boolean noZonePro = false;
    /**
     * Becomes true only when the user answers yes to the LED prompt. From then on
     * checkCameraPowerOn skips the prompt and starts the run directly.
     */
    private boolean isCameraOn = false;
    /**
     * Serial reported by string callback -8002. It starts empty and is sent as SerialNumber in the
     * upload.
     */
    private String currentConnectedZonePro;
    private String currFirmwareVersion;
    /**
     * Per-event configuration from preferences, keyed by event name such as
     * "AttemptingConnectCamera". It stays null if loading throws.
     */
    private HashMap<String, EventConfigurationModel> setting;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_zonepro_diagnostic, viewGroup, false);
        activity = (ZoneProActivity) getActivity();

        try {
            setting = new PrefsConfig().getZoneProSetting("zoneProConfiguration");
        }catch (Exception e){
            e.printStackTrace();
        }
        wifiCamDisplayView = (SurfaceView) view.findViewById(R.id.wifiVideoView);

        // CONNECTION_INITIATED stays true until disconnectionInitiated sets it back to false. The
        // activity's menu items stay disabled until the close item re-enables them.
        new PrefsConfig().setBooleanValue("CONNECTION_INITIATED", true);
        new PrefsConfig().setIntValue("CAMERA_PROCESS", 3);
        activity.enableMenuItems(false);

        done = (Button) view.findViewById(R.id.done);
        restart = (Button) view.findViewById(R.id.restart_diagnostic);
        apStatus = (CheckBox) view.findViewById(R.id.ap_status);
        vidStatus = (CheckBox) view.findViewById(R.id.vid_status);
        wifiDirectStatus = (CheckBox) view.findViewById(R.id.wifi_dir_status);
        progressBar = (ProgressBar) view.findViewById(R.id.dia_progressBar);
        diaProgressText = (TextView) view.findViewById(R.id.dia_progress_text);

        // Restart announces the start, then resets both flags so the Wi-Fi prompt can appear again
        // and an earlier no-device result does not block the new run. It then goes through the
        // same camera-on check as onResume.
        restart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                 setToastTTS("DiagnosticsInProgress", EventType.DIAGNOSTICS_IN_PROGRESS,
                         getString(R.string.dia_start_tts_text),getString(R.string.dia_start_toast_text));
                isFirstAttempt = true;
                noZonePro = false;

                checkCameraPowerOn();
            }
        });

        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doneEvent();
            }
        });

        // 120000 * 2 = 240000 ms with 1000 ms ticks. onFinish starts the timer again, so the
        // counter keeps counting until stopTimer cancels it.
        diagnosticTimer = new DiagnosticCountDownTimer(120000 * 2, 1000);

        isFirstAttempt = true;
        // Only the start announcement is logged here. The run itself begins from onResume, which
        // follows view creation.
        setToastTTS("DiagnosticsInProgress", EventType.DIAGNOSTICS_IN_PROGRESS,
                getString(R.string.dia_start_tts_text),getString(R.string.dia_start_toast_text));
        currentConnectedZonePro = "";

        // The label and timer layout are looked up in the host activity's view, not this
        // fragment's. onDestroy puts the label text back.
        TextView connectionLabel = (TextView) activity.findViewById(R.id.connection_status_label);
        connectionLabel.setText(getString(R.string.dia_status));
        activity.findViewById(R.id.timer_layout).setVisibility(View.GONE);

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {

        // Online, vehicle details are fetched first and checkCameraPowerOn runs from the response
        // callback. Offline, it runs at once.
        if (NetConnections.INSTANCE.isConnected(activity))
            refreshVehicleData();
        else
            checkCameraPowerOn();

        super.onResume();
    }

    /**
     * Sends the stored vehicle id with zero coordinates. On success the vehicle model is stored
     * through ZDHelper before the camera check. If that step throws, the exception is printed and
     * checkCameraPowerOn is not reached.
     */
    private void refreshVehicleData() {
        HashMap<String, Object> params = new HashMap<>();
        params.put("id", new PrefsConfig().getLongValue("VehicleId"));
        params.put("Latitude", 0);
        params.put("Longitude", 0);
        new DataRequest<>(activity, DataRequest.RequestType.GET_VEHICLE_DETAILS, params, new ResponseCallback<VehicleDetailResponseModel>() {
            @Override
            public void onSuccess(VehicleDetailResponseModel response) {

                try {
                    VehicleModel vehicleModel = response.getVehicleModel();
                    ZDHelper.setVehicleData(activity, vehicleModel);
                    checkCameraPowerOn();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(String error,Boolean isInternetIssue) {
                
                // A failed request still goes on to the camera check, so the diagnostic does not
                // depend on the vehicle refresh.
                checkCameraPowerOn();
            }
        });
    }
    private void checkCameraPowerOn(){
        // Both buttons are disabled and the counter is stopped before any branch. This way only
        // the prompt's answer or the SDK callbacks re-enable them.
        enableEvents(false);
        stopTimer();
        // If the camera is confirmed on and no "no ZonePro" result is pending, the diagnostic
        // starts at once. If the camera has not been confirmed, the LED prompt is shown after a
        // delay. If the camera is on but noZonePro is set, no run starts, the timer stays stopped
        // and the buttons are enabled again.
        if (!noZonePro && isCameraOn) {
            startDiagnostic(0);
        } else if (!isCameraOn) {
            // The LED prompt is posted after 2207 ms and shown only if the fragment is still
            // visible, so leaving the screen within that window shows no dialog.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isVisible())
                        try {
                            showWifiLEDAlertDialog();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                }
            }, 2207);
        } else {
            enableEvents(true);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Makes the close item visible; onOptionsItemSelected handles it.
        menu.findItem(R.id.close).setVisible(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Close re-enables the activity menu and flushes the speech queue with an empty utterance,
        // then stops any speech still playing. It stops the SDK run and replaces this fragment
        // with the connection fragment.
        if (item.getItemId() == R.id.close) {
            activity.enableMenuItems(true);

            ZDDriverApplication.Companion.getAppContext().getTextToSpeech().speak("", TextToSpeech.QUEUE_FLUSH, null);
            if (ZDDriverApplication.Companion.getAppContext().getTextToSpeech().isSpeaking())
                ZDDriverApplication.Companion.getAppContext().getTextToSpeech().stop();
            disconnectionInitiated();

            activity.setFragment(new ZoneProConnectionFragment());
            enableEvents(false);
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Creates the SDK instance. driverMonitor then stays non-null, so later startDiagnostic calls
     * reuse it. The SSID format has its underscores removed for the credentials, e.g. "AB_CD"
     * becomes "ABCD". No SDK diagnostic is started here; the first run begins in the -90 handler
     * of DeviceMonitorCallBack.
     */
    private void startZoneProStreaming() {
        currFirmwareVersion = "";
        driverMonitor = new DriverMonitor(activity.getApplicationContext(), "YOUR_DALLADEX_APP_ID", (byte) 7,
                0, true, R.drawable.zd_logo, getString(R.string.app_name), getString(R.string.app_name), (byte) 1);

        // Stores the SDK version reported by DriverMonitor in preferences under ZoneProSdkVersion.
        new PrefsConfig().setString("ZoneProSdkVersion", DriverMonitor.currentSDKVersion());

        driverMonitor.setWifiCameraCredentials(new PrefsConfig().getString("SSID_FORMAT").replace("_",""), (byte) 2);
        driverMonitor.addStrCallBack(new DriverMonitorStringCallBack());
        driverMonitor.addCallBack(new DeviceMonitorCallBack());
        driverMonitor.addEventInfoCallBack(new DriverMonitorEventCallInfo());
        driverMonitor.setWifiCameraConnectionTimeOut(91);
    }

    /**
     * Done and Restart are always toggled together, with a red background when enabled and gray
     * when disabled.
     */
    private void enableEvents(boolean isEnabled) {
        done.setEnabled(isEnabled);
        restart.setEnabled(isEnabled);

        if (isEnabled) {
            done.setBackground(getResources().getDrawable(R.drawable.red_btn_bg));
            restart.setBackground(getResources().getDrawable(R.drawable.red_btn_bg));
        } else {
            done.setBackground(getResources().getDrawable(R.drawable.gray_btn_bg));
            restart.setBackground(getResources().getDrawable(R.drawable.gray_btn_bg));
        }
    }

    /**
     * Stops the counter and the SDK run, then switches to the connection fragment. The try block
     * means an exception skips the remaining steps, and it is only printed.
     */
    private void doneEvent() {

        try {
            stopTimer();
            disconnectionInitiated();

            activity.setFragment(new ZoneProConnectionFragment());
            enableEvents(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The delay argument is passed to activity.updateUI in the same position other calls use for
     * an event code. checkCameraPowerOn and the LED prompt pass 0, and the -85 callback passes
     * -85.
     */
    private void startDiagnostic(int delay) {
        resetChecks();
        currFirmwareVersion = "";
        activity.updateUI(true, getString(R.string.zonepro_not_connected), delay, false);
        enableEvents(false);

        // With an existing instance, any running diagnostic is stopped and the credentials are set
        // again with mode byte 1 before a new run starts on the display surface. Without one,
        // startZoneProStreaming creates it. The counter restarts in both cases.
        if (driverMonitor != null) {
            driverMonitor.stopDiagnostic();
            driverMonitor.setWifiCameraCredentials(new PrefsConfig().getString("SSID_FORMAT").replace("_",""), (byte) 1);
            driverMonitor.startDiagnostic(wifiCamDisplayView, 1, activity);
        } else {
            startZoneProStreaming();
        }

        restartTimer();
    }

    /**
     * E.g. 12 becomes "12s".
     */
    private String getCounterValue() {
        return connProgressValue + "s";
    }

    /**
     * eventMedia is added only when items are given. noZoneProProcess passes null, so only the
     * text fields are sent in that case. If the app has no time zone, the device default is stored
     * first. The status, serial, vehicle id and local time are read now, when the map is built,
     * and the post itself runs on the main looper 10007 ms later.
     */
    private void uploadDiagnosticFiles(final ArrayList<eventInfoList> eventItems) {

        final HashMap<String, Object> requestParamArr = new HashMap<>();

        if (eventItems != null)
            requestParamArr.put("eventMedia", getDiagnosticFiles(eventItems));

        if (ZDDriverApplication.Companion.getTimezone() == null) {
            ZDDriverApplication.Companion.setTimezone(TimeZone.getDefault());
        }
        requestParamArr.put("StatusCodeId", RequestBody.create(MediaType.parse("text/plain"), String.valueOf(diagnosticStatus.getStatus())));
        requestParamArr.put("SerialNumber", RequestBody.create(MediaType.parse("text/plain"), currentConnectedZonePro));
        requestParamArr.put("VehicleId", RequestBody.create(MediaType.parse("text/plain"), String.valueOf(new PrefsConfig().getLongValue("VehicleId"))));
        requestParamArr.put("TimeZone", RequestBody.create(MediaType.parse("text/plain"), ZDDriverApplication.Companion
                .getTimezone().getID()));
        requestParamArr.put("VehicleLocalTime", RequestBody.create(MediaType.parse("text/plain"), String.valueOf(StringUtil.getDate(System.currentTimeMillis()))));

        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    postDiagnosticFiles(requestParamArr);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 10007);
    }

    private void postDiagnosticFiles(HashMap<String, Object> requestParamArr) {
        // Both outcomes clear the diagnostic rows from the SDK's video list database, so the
        // result of the post does not change the cleanup.
        new DataRequest<>(activity, DataRequest.RequestType.POST_DIAGNOSTIC_DATA, requestParamArr, new ResponseCallback<BaseModel>() {
            @Override
            public void onSuccess(BaseModel headers) {
                removeOldDiagnosticFiles();
            }

            @Override
            public void onFailure(String response,Boolean isInternetIssue) {
                removeOldDiagnosticFiles();
            }

            // This runs after the post whether it succeeds or fails, so the diagnostic rows are
            // removed from the SDK's video list database (in the app's external files) either
            // way; there is none before the SDK has recorded anything.
            private void removeOldDiagnosticFiles() {
                File path = new File(activity.getExternalFilesDir(null), "dalladex/video_list/videoDataDB_v0");
                if (!path.exists())
                    return;
                SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(path, null);
                db.delete("videoDataDB_v0", "evnt_type = 'diagnostic_log' OR evnt_type = 'diagnostic_raw'", null);
                db.close();
            }
        });
    }

    /**
     * The array has the same length as the list, and slot i holds the part for item i under the
     * form field "file" with the file's own name. A slot whose local file does not exist is left
     * null.
     */
    private MultipartBody.Part[] getDiagnosticFiles(ArrayList<eventInfoList> eventItems) {

        MultipartBody.Part[] eventMedia = new MultipartBody.Part[eventItems.size()];

        for (int i = 0; i < eventItems.size(); i++) {

            File file = new File(eventItems.get(i).getEventLocalLocation());
            if (file.exists()) {
                eventMedia[i] = MultipartBody.Part.createFormData("file", file.getName(),
                        okhttp3.RequestBody.create(MediaType.parse("multipart/form-data"), file));
            }
        }

        return eventMedia;
    }

    /**
     * Both callers set diagnosticStatus to NO_ZONEPRO_FOUND first. Any speech is stopped before
     * the completion announcement. The buttons are re-enabled, the counter stops, the checks are
     * cleared, and the status is uploaded without files.
     */
    private void noZoneProProcess() {
        if (ZDDriverApplication.Companion.getAppContext().getTextToSpeech().isSpeaking())
            ZDDriverApplication.Companion.getAppContext().getTextToSpeech().stop();

        setToastTTS("DiagnosticsComplete", EventType.DIAGNOSTICS_COMPLETE,
                getString(R.string.dia_end_tts_text), getString(R.string.dia_end_toast_text));
        noZonePro = true;
        enableEvents(true);
        stopTimer();
        resetChecks();
        uploadDiagnosticFiles(null);
    }


    /**
     * Only cancels and hides. connProgressValue keeps its value until the next restartTimer.
     */
    private void stopTimer() {
        diagnosticTimer.cancel();
        progressBar.setVisibility(View.GONE);
        diaProgressText.setVisibility(View.GONE);
    }

    /**
     * The SDK progress callbacks call this, so the counter measures seconds since the last
     * progress event, not since the run began. Cancelling before start leaves a single countdown
     * running.
     */
    private void restartTimer() {
        connProgressValue = 0;
        diaProgressText.setText(getCounterValue());
        diagnosticTimer.cancel();
        diagnosticTimer.start();
        progressBar.setVisibility(View.VISIBLE);
        diaProgressText.setVisibility(View.VISIBLE);
    }

    private void resetChecks() {
        apStatus.setChecked(false);
        vidStatus.setChecked(false);
        wifiDirectStatus.setChecked(false);
    }
    /**
     * Yes marks the camera as on, so later checks skip this prompt, and starts a run. No records
     * NO_ZONEPRO_FOUND and finishes through noZoneProProcess.
     */
    private void showWifiLEDAlertDialog() {
        String message = getString(R.string.zonepro_led_popup);
        AlertDialogBuilder alertBox = new AlertDialogBuilder(activity);
        alertBox.setMessage(message).show(new AlertDialogBuilder.EventListener() {
            @Override
            public void listenPositiveEvent(DialogInterface dialog) {
                isCameraOn = true;
                startDiagnostic(0);
                dialog.dismiss();
            }

            @Override
            public void listenNegativeEvent(DialogInterface dialog) {
                diagnosticStatus = DiagnosticStatus.NO_ZONEPRO_FOUND;
                noZoneProProcess();
                dialog.dismiss();
            }
        });
        alertBox.setPositiveButtonText(getString(R.string.yes_text));
        alertBox.setNegativeButtonText(getString(R.string.no_text));
    }
    private void showWifiAlertDialog() {

        // The message uses the stored SSID format with its underscores kept, unlike the
        // credentials given to the SDK.
        String message = String.format(getString(R.string.zonepro_password_popup), new PrefsConfig().getString("SSID_FORMAT"));
        AlertDialogBuilder alertBox = new AlertDialogBuilder(activity);
        // Only the OK button stays visible. It opens the system Wi-Fi settings with request code
        // 1007.
        alertBox.setMessage(message).show(new AlertDialogBuilder.EventListener() {
            @Override
            public void listenPositiveEvent(DialogInterface dialog) {
                startActivityForResult(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS), 1007);
                dialog.dismiss();
            }

            @Override
            public void listenNegativeEvent(DialogInterface dialog) {
                dialog.dismiss();
            }
        }).getButton(DialogInterface.BUTTON_NEGATIVE).setVisibility(View.GONE);
        alertBox.setPositiveButtonText(getString(R.string.ok_text));

        // Cleared so the next -6000 or -6001 callback ends the run through noZoneProProcess
        // instead of showing this prompt again.
        isFirstAttempt = false;
    }

    /**
     * Every message is logged and sent to the activity as active with the given code. It is spoken
     * only when isTTS is set and no critical event is active.
     */
    private void updateUI(String message, boolean isTTS,int errorCode) {
        Log.d("DeviceEvent", message);
        if (isTTS && !ZDDriverApplication.Companion.isCriticalEvent())
            ZDDriverApplication.Companion.getAppContext().speakTTS(message);
        activity.updateUI(true, message, errorCode, false);
    }

    /**
     * Speaks the configured text unless a critical event is active. The activity shows the
     * configured toast using the configuration's own active flag.
     */
    private void updateUIWithZoneProSetting(EventConfigurationModel zoneProEvent,int errorCode){
        if (!ZDDriverApplication.Companion.isCriticalEvent())
            ZDDriverApplication.Companion.getAppContext().speakTTS(zoneProEvent.getTextToSpeech());
        activity.updateUI(zoneProEvent.isActive(), zoneProEvent.getToastNotification(), errorCode, false);
    }


    /**
     * The two streaming flags are kept exclusive: setting one removes the other.
     * disconnectionInitiated removes both.
     */
    private void connectionInitiated() {
        new PrefsConfig().remove("IS_STREAMING_STARTED");
        new PrefsConfig().setBooleanValue("IS_STREAMING_INITIATED", true);
    }

    private void connectionStarted() {
        new PrefsConfig().remove("IS_STREAMING_INITIATED");
        new PrefsConfig().setBooleanValue("IS_STREAMING_STARTED", true);
    }

    /**
     * Stops the run and detaches the string and event callbacks, so later SDK callbacks of those
     * kinds no longer reach this fragment. The event-info callback is left in place.
     */
    private void disconnectionInitiated() {
        if (driverMonitor != null) {
            driverMonitor.stopDiagnostic();
            driverMonitor.addStrCallBack(null);
            driverMonitor.addCallBack(null);
        }
        if (ZDDriverApplication.Companion.getAppContext().getTextToSpeech().isSpeaking())
            ZDDriverApplication.Companion.getAppContext().getTextToSpeech().stop();

        new PrefsConfig().remove("IS_STREAMING_INITIATED");
        new PrefsConfig().remove("IS_STREAMING_STARTED");
        new PrefsConfig().setBooleanValue("CONNECTION_INITIATED", false);
    }


    /**
     * Maps SDK event codes to checkbox, counter, text and speech updates. extraCode carries the
     * sub-result for the completion and connection codes.
     */
    private class DeviceMonitorCallBack implements DriverMonitor.EventCallback {

        @Override
        public void evntCallBackFunc(int callBackCode, int extraCode, int statusCode) {
            try {
                Log.e("event callback", driverMonitor.toString() + "; Callback :  " + callBackCode);

                switch (callBackCode) {
                    // -6009 and -6004 both finish the run. They re-enable the buttons, request the
                    // diagnostic list from the SDK and map extraCode to a result, passing the
                    // positive code for logging. Files are uploaded only from the -20000 branch of
                    // the event-info callback.
                    case -6009:
                        enableEvents(true);
                        driverMonitor.getDiagnosticList();
                        diagnosticCompleteStatus(extraCode, 6009);
                        Log.d("Diagnostic event -6009", diagnosticStatus.toString());
                        break;

                    case -6004:
                        enableEvents(true);
                        driverMonitor.getDiagnosticList();
                        diagnosticCompleteStatus(extraCode, 6004);
                        break;

                    // Shows and speaks the no-device message without stopping the run or the
                    // counter.
                    case -1001:
                        updateUI(getString(R.string.zonepro_event_error_no_zonepro), true, -1001);
                        break;

                    // Acts only while the fragment is visible. It starts the SDK diagnostic on the
                    // display surface, keeps the buttons disabled and marks streaming as
                    // initiated.
                    case -90:
                        if (isVisible()) {
                            driverMonitor.startDiagnostic(wifiCamDisplayView, 1, activity);
                            enableEvents(false);
                            connectionInitiated();
                        }
                        break;

                    // Restarts the whole run through startDiagnostic, which resets the checks and
                    // the counter.
                    case -85:
                        startDiagnostic(-85);
                        break;

                    // -6001 and -6000 both go through noZoneProFound, so the first failure shows
                    // the Wi-Fi prompt and a later one ends the run.
                    case -6001:
                        Log.d("Diagnostic event -6001", "wifi incorrectly connected");
                        noZoneProFound();
                        break;

                    case -6000:
                        Log.d("Diagnostic event -6000", "wifi NOT ON");
                        noZoneProFound();
                        break;

                    case -76:
                        updateUI(getString(R.string.zonepro_event_wifi_camera), false, -76);
                        break;

                    // Uses the configured "AttemptingConnectCamera" toast and speech when a toast
                    // is set, and otherwise shows the default string without speech.
                    case -75: {
                        EventConfigurationModel zoneProEvent = setting.get("AttemptingConnectCamera");
                        if (zoneProEvent != null && zoneProEvent.getToastNotification() != null)
                            updateUIWithZoneProSetting(zoneProEvent, -75);
                        else
                            updateUI(getString(R.string.zonepro_event_trying_connection), false, -75);
                    }
                    break;

                    // -5002 restarts the counter, checks the video box and speaks the switching
                    // message with code -5003, then continues into -5003 with the same extraCode.
                    // With extraCode 1 the counter is restarted twice, streaming is marked
                    // started, and a second message is spoken.
                    case -5002:
                        restartTimer();
                        vidStatus.setChecked(true);
                        updateUI(getString(R.string.zonepro_event_camera_switching_sta), true, -5003);
                        // falls through
                    case -5003:
                        if (extraCode == 1) {
                            restartTimer();
                            connectionStarted();
                            updateUI(getString(R.string.zonepro_event_camera_ap), true, -5003);
                        } else if (extraCode == 2 || extraCode == 3) {
                            restartTimer();
                        }
                        break;

                    // The connection-timeout alarm is removed for any extraCode. 1 or -1 checks
                    // the AP box and marks streaming started. 2 checks the Wi-Fi direct and video
                    // boxes and speaks. Any other value only removes the alarm.
                    case -5001:
                        ZDAlarmManager.INSTANCE.removeConnectionTimeOutAlarm();
                        if (extraCode == 1 || extraCode == -1) {
                            restartTimer();
                            apStatus.setChecked(true);
                            connectionStarted();
                        } else if (extraCode == 2) {
                            restartTimer();
                            wifiDirectStatus.setChecked(true);
                            vidStatus.setChecked(true);
                            updateUI(getString(R.string.zonepro_event_camera_connected_wifi_direct), true, -5001);
                        }
                        break;

                    case -5000:
                        Log.d("Diagnostic event -5000", "Connecting...");
                        restartTimer();
                        break;

                    default:
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * status is the extraCode of a completion event. Above 0, all three boxes are checked,
         * completion is announced and the result is CAMERA_WORKING_ALRIGHT. -1 clears all three
         * boxes, -2 leaves only Wi-Fi direct unchecked, and -3 checks only AP. A status of 0 or
         * below -3 changes nothing, leaving the counter running and diagnosticStatus as before.
         * E.g. -2 on -6004 logs under "Diagnostic event -6004".
         */
        private void diagnosticCompleteStatus(int status, int callbackEvent) {

            if (status > 0) {
                apStatus.setChecked(true);
                vidStatus.setChecked(true);
                wifiDirectStatus.setChecked(true);
                stopTimer();
                Log.d("Diagnostic event -" + callbackEvent, getString(R.string.zonepro_event_diag_working));
                setToastTTS("DiagnosticsComplete", EventType.DIAGNOSTICS_COMPLETE,
                        getString(R.string.dia_end_tts_text), getString(R.string.dia_end_toast_text));
                diagnosticStatus = DiagnosticStatus.CAMERA_WORKING_ALRIGHT;
            } else if (status == -1) {
                apStatus.setChecked(false);
                vidStatus.setChecked(false);
                wifiDirectStatus.setChecked(false);
                stopTimer();
                Log.d("Diagnostic event -" + callbackEvent, getString(R.string.zonepro_event_diag_ap_not_working));
                updateUI(getString(R.string.zonepro_event_diag_ap_not_working), true, callbackEvent);
                diagnosticStatus = DiagnosticStatus.AP_MODE_DOES_NOT_WORK;
            } else if (status == -2) {
                apStatus.setChecked(true);
                vidStatus.setChecked(true);
                diagnosticTimer.cancel();
                wifiDirectStatus.setChecked(false);
                stopTimer();
                Log.d("Diagnostic event -" + callbackEvent, getString(R.string.zonepro_event_diag_sta_not_working));
                updateUI(getString(R.string.zonepro_event_diag_sta_not_working), true, callbackEvent);
                diagnosticStatus = DiagnosticStatus.STA_MODE_DOES_NOT_WORK;
            } else if (status == -3) {
                apStatus.setChecked(true);
                vidStatus.setChecked(false);
                wifiDirectStatus.setChecked(false);
                stopTimer();
                Log.d("Diagnostic event -" + callbackEvent, getString(R.string.zonepro_event_diag_streaming_not_working));
                updateUI(getString(R.string.zonepro_event_diag_streaming_not_working), true, callbackEvent);
                diagnosticStatus = DiagnosticStatus.STREAMING_DOES_NOT_WORK;
            }
        }

        /**
         * The first failure of an attempt shows the Wi-Fi settings prompt, which clears
         * isFirstAttempt. Any later failure finishes as no device and uploads the status.
         */
        private void noZoneProFound() {
            diagnosticStatus = DiagnosticStatus.NO_ZONEPRO_FOUND;
            if (isFirstAttempt) {
                showWifiAlertDialog();
            } else {
                noZoneProProcess();
            }
        }
    }

    private class DriverMonitorStringCallBack implements DriverMonitor.EventCallbackString {

        @Override
        public void evntCallBackStringFunc(int callBackCode, int arg1, String[] zoneProStringInfo) {
            Log.e("Driver Monitor Instance", driverMonitor.toString());
            if (callBackCode == -6006) {
                currFirmwareVersion = zoneProStringInfo[0];
                Log.e("Camera Firmware version", currFirmwareVersion);
            } else if (callBackCode == -8002) {
                currentConnectedZonePro = zoneProStringInfo[0];
                Log.e("Connected camera", currentConnectedZonePro);
            }
        }
    }

    private class DiagnosticCountDownTimer extends CountDownTimer {

        DiagnosticCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);

        }

        /**
         * The displayed value is the count before the post-increment, so each tick shows the
         * current count and then advances it by one.
         */
        @Override
        public void onTick(long millisUntilFinished) {
            diaProgressText.setText(connProgressValue++ + "s");
        }

        @Override
        public void onFinish() {
            // Starting again on finish keeps the ticks going in 240-second cycles without
            // resetting connProgressValue.
            diagnosticTimer.start();
        }
    }

    private class DriverMonitorEventCallInfo implements DriverMonitor.EventCallbackEventInfo {

        @Override
        public void evntCallBackEventInfoFunc(int callBackCode, String[] zoneProStringInfo, ArrayList<eventInfoList> eventItems) {

            if (callBackCode == -20000) {
                Filter<eventInfoList, String> filter = new Filter<eventInfoList, String>() {
                    @Override
                    public boolean isMatched(eventInfoList element, String expectedTag) {
                        return element.getEventType().contains(String.valueOf(expectedTag));
                    }
                };
                List<eventInfoList> resultList = new FilterList<eventInfoList>().filterList(eventItems, filter, "diagnostic_");
                uploadDiagnosticFiles((ArrayList<eventInfoList>) resultList);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Restores the activity's connection label and stops the SDK run. This also happens when
        // Done or close has already done it.
        TextView connectionLabel = (TextView) activity.findViewById(R.id.connection_status_label);
        connectionLabel.setText(getString(R.string.connection_status));
        disconnectionInitiated();
        super.onDestroy();
    }
    /**
     * The defaults apply unless the stored configuration for eventName has speech text. In that
     * case its toast text replaces the default too. Speech plays only for an active configuration
     * with no critical event. The event is always logged to the local repository, the toast is
     * shown and the sync service is started. The configuration is reloaded from preferences on
     * each call instead of using the setting field.
     */
    private void setToastTTS(String eventName, EventType eventType,String ttsTextDefault,String toastTextDefault) {
        try {

            String ttsText = ttsTextDefault;
            String toastText = toastTextDefault;
            EventConfigurationModel zoneProEvent = new PrefsConfig().getZoneProSetting("zoneProConfiguration").get(eventName);
            if (zoneProEvent != null && zoneProEvent.getTextToSpeech() != null) {
                ttsText = zoneProEvent.getTextToSpeech();
                toastText = zoneProEvent.getToastNotification();
                if (!ZDDriverApplication.Companion.isCriticalEvent() && zoneProEvent.isActive()){
                    playTTS(zoneProEvent,ttsText);
                }
            }
            ZoneProEventModel eventModel = BaseActivityEvents.insertEventIntoDB(eventType,System.currentTimeMillis(),0,0,false);
            new ZoneProLogRepo(ZDDriverApplication.Companion.getAppContext()).insert(eventModel);
            activity.updateUI(true, toastText, 0, false);
            ZDDriverApplication.Companion.getAppContext().startEventSyncService();

        }catch (Exception e){
            e.printStackTrace();
        }

    }
    /**
     * The utterance id is used only on the queued-speech path. With beeps, a non-null
     * driver-feedback flag plays beeps with the text. Otherwise a non-null beep-before flag
     * chooses beeps when true and queued speech of the configured text when false, and with both
     * flags null beeps play. With no beeps, the text is simply spoken.
     */
    private void playTTS(EventConfigurationModel zoneProEvent, String ttsText){
        HashMap<String, String> ttsParams = new HashMap<>();
        ttsParams.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "TOKEN");
        if(zoneProEvent.isActive()&& (!ZDDriverApplication.Companion.isCriticalEvent())) {
            if (zoneProEvent.getBeepCount() > 0) {
                if (zoneProEvent.isDriverFeedbackActive() != null) {
                    BaseActivityEvents.playBeepSound(zoneProEvent.getBeepCount(), ttsText);
                } else if (zoneProEvent.isBeepBeforeTts() != null) {
                    if (zoneProEvent.isBeepBeforeTts()) {
                        BaseActivityEvents.playBeepSound(zoneProEvent.getBeepCount(), ttsText);
                    } else {
                        ZDDriverApplication.Companion.getAppContext().getTextToSpeech().speak(zoneProEvent.getTextToSpeech(), TextToSpeech.QUEUE_ADD, ttsParams);
                    }
                } else {
                    BaseActivityEvents.playBeepSound(zoneProEvent.getBeepCount(), ttsText);
                }
            } else {// no beeps, just tts
                ZDDriverApplication.Companion.getAppContext().speakTTS(ttsText);
            }
        }

    }
}
