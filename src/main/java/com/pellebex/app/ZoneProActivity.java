package com.pellebex.app;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.pellebex.R;
import com.pellebex.app.fragments.ZoneProConnectionFragment;
import com.pellebex.app.fragments.ZoneProDiagnosticFragment;
import com.pellebex.app.fragments.ZoneProEventListFragment;
import com.pellebex.app.fragments.ZoneProLiveViewFragment;
import com.pellebex.app.utils.AlertDialogBuilder;
import com.pellebex.app.utils.Toaster;
import com.pellebex.app.utils.ZoneProConfiguration;
import com.pellebex.core.interfaces.ResponseCallback;
import com.pellebex.core.models.response.EventConfigurationModel;
import com.pellebex.core.models.response.ZoneProSettingModel;
import com.pellebex.core.models.response.ZoneProSettingResponseModel;
import com.pellebex.infra.netio.DataRequest;
import com.pellebex.infra.prefs.PrefsConfig;
import com.pellebex.infra.services.EventCaptureService;
import com.pellebex.infra.utils.NetConnections;

import java.util.ArrayList;
import java.util.Vector;

/**
 * Home screen: hosts the ZonePro fragments (connection, event list while tracking, diagnostics,
 * live view), starts and stops tracking through EventCaptureService and shows the status the
 * service and the fragments report.
 */
public class ZoneProActivity extends BaseActivity {

    /**
     * Driving alerts reach the tracking screen through this handler; they are kept while no
     * fragment taking them is resumed (see updateUI).
     */
    public final PauseHandler pauseHandler = new PauseHandler();
    private AlertDialogBuilder dialogBuilder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zonepro);
        activity = this;

        if (getIntent().getBooleanExtra("isLiveViewToBeShow", false))
            setLiveViewFragment();
        else if (getIntent().getBooleanExtra("isDiagnosticToBeShow", false))
            setDiagnosticFragment();
        else
            setZoneProViewFragment();

        // Geotab Drive asked to end the running trip.
        if (getIntent().getBooleanExtra("IS_GEOTAB_USER", false) && new PrefsConfig().getBooleanValue("GEOTAB_USER_END_TRIP")) {
            new PrefsConfig().remove("GEOTAB_USER_END_TRIP");
            if (new PrefsConfig().getBooleanValue("isMonitoring"))
                initiateTracking(null, null);
        }

        if (NetConnections.INSTANCE.isConnected(activity))
            getZoneProSetting();
    }

    /**
     * The event configuration, driver feedback and trip automation settings the tracking screens
     * and services read.
     */
    private void getZoneProSetting() {
        new DataRequest<>(activity, DataRequest.RequestType.GET_ZONE_PRO_SETTING, null, new ResponseCallback<ZoneProSettingResponseModel>() {
            @Override
            public void onSuccess(ZoneProSettingResponseModel response) {
                try {
                    ZoneProSettingModel setting = response.getZoneProSettingModels();
                    ArrayList<EventConfigurationModel> eventConfigList = setting.getEventConfiguration() != null
                            ? setting.getEventConfiguration() : new ArrayList<EventConfigurationModel>(0);
                    if (setting.getDriverFeedbackModel() != null)
                        ZoneProConfiguration.updateDriverFeedback(eventConfigList, setting.getDriverFeedbackModel());
                    ZoneProConfiguration.updateEventConfig(eventConfigList);
                    if (setting.getTripAutomation() != null)
                        ZoneProConfiguration.updateTripAutomationConfig(setting.getTripAutomation());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(String message, Boolean showToast) {
                if (Boolean.TRUE.equals(showToast))
                    Toaster.showLongToast(message);
            }
        });
    }

    /**
     * The tracking screen while monitoring, else the connection screen.
     */
    public void setZoneProViewFragment() {
        if (new PrefsConfig().getBooleanValue("isMonitoring"))
            setFragment(new ZoneProEventListFragment());
        else
            setFragment(new ZoneProConnectionFragment());
    }

    public void setLiveViewFragment() {
        setFragment(new ZoneProLiveViewFragment());
    }

    public void setDiagnosticFragment() {
        setFragment(new ZoneProDiagnosticFragment());
    }

    public void setFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.zonepro_container, fragment)
                .commitAllowingStateLoss();
    }

    private Fragment getCurrentFragment() {
        return getSupportFragmentManager().findFragmentById(R.id.zonepro_container);
    }

    /**
     * Asks before tracking starts or stops.
     */
    public void showConfirmation(final Button button, final ImageView bookmark) {
        dialogBuilder = new AlertDialogBuilder(activity);
        dialogBuilder.setMessage(getString(new PrefsConfig().getBooleanValue("isMonitoring")
                ? R.string.stop_tracking_prompt : R.string.start_tracking_prompt))
                .show(new AlertDialogBuilder.EventListener() {
                    @Override
                    public void listenPositiveEvent(DialogInterface dialog) {
                        dialog.dismiss();
                        initiateTracking(button, bookmark);
                    }

                    @Override
                    public void listenNegativeEvent(DialogInterface dialog) {
                        dialog.dismiss();
                    }
                });
        dialogBuilder.setPositiveButtonText(getString(R.string.yes_text));
        dialogBuilder.setNegativeButtonText(getString(R.string.no_text));
    }

    /**
     * Starts tracking when not monitoring, else ends the trip. EventCaptureService keeps running
     * only while isMonitoring is set, so the flag is written before the service is started.
     */
    public void initiateTracking(Button button, ImageView bookmark) {
        PrefsConfig prefsConfig = new PrefsConfig();
        Intent intent = new Intent(activity, EventCaptureService.class);
        if (button != null)
            button.setEnabled(false);
        if (prefsConfig.getBooleanValue("isMonitoring")) {
            prefsConfig.setBooleanValue("STOP_TRIP_INITIATED", true);
            intent.putExtra("isMonitoring", false);
            ZDDriverApplication.Companion.getAppContext().startEventCaptureService(intent);
            if (bookmark != null)
                setBookmarkButtonEnabled(false);
            setFragment(new ZoneProConnectionFragment());
        } else {
            prefsConfig.remove("STOP_TRIP_INITIATED");
            prefsConfig.setBooleanValue("isMonitoring", true);
            ZDDriverApplication.Companion.getAppContext().startEventCaptureService(intent);
            setFragment(new ZoneProEventListFragment());
        }
    }

    /**
     * Asked when the camera connection was lost during a trip: resume it, or end it.
     */
    public void showResumeTripPopup() {
        if (dialogBuilder != null && dialogBuilder.isShowing())
            return;
        dialogBuilder = new AlertDialogBuilder(activity);
        dialogBuilder.setMessage(getString(R.string.resume_trip_prompt))
                .show(new AlertDialogBuilder.EventListener() {
                    @Override
                    public void listenPositiveEvent(DialogInterface dialog) {
                        dialog.dismiss();
                        Intent intent = new Intent(activity, EventCaptureService.class);
                        intent.putExtra("RESUME_TRIP", true);
                        ZDDriverApplication.Companion.getAppContext().startEventCaptureService(intent);
                    }

                    @Override
                    public void listenNegativeEvent(DialogInterface dialog) {
                        dialog.dismiss();
                        new PrefsConfig().remove("IS_RESUME_TRIP");
                        initiateTracking(null, null);
                    }
                });
        dialogBuilder.setPositiveButtonText(getString(R.string.yes_text));
        dialogBuilder.setNegativeButtonText(getString(R.string.no_text));
    }

    public void setBookmarkButtonEnabled(boolean enabled) {
        ImageView bookmark = findViewById(R.id.iv_bookmark);
        bookmark.setEnabled(enabled);
        bookmark.setColorFilter(getResources().getColor(enabled ? R.color.bookmark_green : R.color.gray_darker), PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * A bookmark needs a running recording, power and a GPS fix provider; called when any of them
     * changes.
     */
    @Override
    public void updateBookMarkUI() {
        PrefsConfig prefsConfig = new PrefsConfig();
        setBookmarkButtonEnabled(prefsConfig.getBooleanValue("isMonitoring")
                && prefsConfig.getBooleanValue("VIDEO_RECORDING_ENABLED")
                && prefsConfig.getBooleanValue("POWER_CONNECTED")
                && prefsConfig.getBooleanValue("GPS_CONNECTED"));
    }

    /**
     * A status from the fragments or from EventCaptureService. Active messages are also toasted.
     * Driving alerts (postOnThread) go through pauseHandler, so the counts they refresh wait while
     * the tracking screen is paused; the others are shown at once.
     */
    public void updateUI(final boolean active, final String text, final int code, boolean postOnThread) {
        if (postOnThread) {
            pauseHandler.sendMessage(pauseHandler.obtainMessage(code, active ? 1 : 0, 0, text));
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showStatus(active, text, code);
                }
            });
        }
    }

    private void showStatus(boolean active, String text, int code) {
        if (active && text != null && text.length() > 0)
            Toaster.showShortToast(text);
        Fragment fragment = getCurrentFragment();
        if (fragment instanceof ZoneProEventListFragment) {
            ((ZoneProEventListFragment) fragment).updateUI(text, code);
            // The trip ended (by the user, the auto-end alarm or Geotab Drive).
            if (code == 3 && !new PrefsConfig().getBooleanValue("isMonitoring")) {
                new PrefsConfig().remove("STOP_TRIP_INITIATED");
                setZoneProViewFragment();
            }
            // The camera connection was lost; the service has stopped monitoring.
            if (code == -85 && new PrefsConfig().getBooleanValue("IS_RESUME_TRIP"))
                showResumeTripPopup();
        } else if (text != null) {
            ((TextView) findViewById(R.id.connection_status)).setText(text);
            if (code == 3)
                new PrefsConfig().remove("STOP_TRIP_INITIATED");
        }
    }

    /**
     * Holds messages while no fragment that takes them is resumed, and hands them on once one
     * resumes. Fragments being replaced pause after the new one has resumed, hence the count.
     */
    public class PauseHandler extends Handler {
        private final Vector<Message> messageQueueBuffer = new Vector<>();
        private int resumed = 0;
        private Activity activity;

        public void setActivity(Activity activity) {
            this.activity = activity;
        }

        public void resume(Activity activity) {
            this.activity = activity;
            resumed++;
            while (messageQueueBuffer.size() > 0) {
                sendMessage(messageQueueBuffer.remove(0));
            }
        }

        public void pause() {
            if (resumed > 0)
                resumed--;
        }

        @Override
        public void handleMessage(Message msg) {
            if (resumed == 0) {
                Message copy = new Message();
                copy.copyFrom(msg);
                messageQueueBuffer.add(copy);
            } else {
                ZoneProActivity target = activity instanceof ZoneProActivity ? (ZoneProActivity) activity : ZoneProActivity.this;
                target.showStatus(msg.arg1 == 1, (String) msg.obj, msg.what);
            }
        }
    }
}
