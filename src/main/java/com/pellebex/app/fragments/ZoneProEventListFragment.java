/*
 * Shows the live tracking screen: it marks monitoring as started in the shared preferences, counts
 * this trip's stored events by type and shows a row for each type seen. It also runs bookmark
 * capture with its cool-down. Control enters through onCreateView, which wires the stop button,
 * the bookmark buttons and a full-screen overlay. It also enters through updateUI, a public method
 * taking a status code and text. captureBookmark disables both bookmark buttons, and a delayed
 * task later turns them back on through enableBookmarkButton. So the isBookmarkEnabled preference,
 * not the buttons, holds the cool-down state. The overlay and the driving-mode menu item are used
 * only by manual-login users.
 */
package com.pellebex.app.fragments;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pellebex.R;
import com.pellebex.app.ZDDriverApplication;
import com.pellebex.app.ZoneProActivity;
import com.pellebex.app.utils.ApplicationLifecycleHandler;
import com.pellebex.core.enums.EventType;
import com.pellebex.core.models.ZoneProEventModel;
import com.pellebex.core.models.response.EventConfigurationModel;
import com.pellebex.infra.db.repositories.ZoneProEventRepo;
import com.pellebex.infra.prefs.PrefsConfig;
import com.pellebex.infra.services.EventCaptureService;

import java.util.ArrayList;
import java.util.HashMap;

public class ZoneProEventListFragment extends Fragment {
    public Button connectZonePro;
    private ZoneProActivity activity;
    private View view;
    /**
     * Event configuration keyed by names such as "LaneDrift"; updateUI reads each entry's toast
     * text to relabel the matching row.
     */
    private HashMap<String, EventConfigurationModel> setting;
    private ImageView bookmarkButton;
    private RelativeLayout overlay;
    private Button overlayBookmark, overlayEndTrip, overlayExit;
    /**
     * Set only in onPrepareOptionsMenu, so it stays null until the menu is prepared and for users
     * without an options menu; most callers check it first.
     */
    private MenuItem drivingMode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only manual-login users get an options menu, and so the driving-mode item that reopens
        // the overlay.
        if (new PrefsConfig().getBooleanValue("IS_GEOTAB_USER_MANUAL_LOGIN"))
            setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_zonepro_event_list, container, false);
        activity = (ZoneProActivity) getActivity();
        // Any failure reading the stored configuration falls back to an empty map, so every lookup
        // in updateUI returns null and the rows keep their layout labels.
        try {
            setting = new PrefsConfig().getZoneProSetting("zoneProConfiguration");
        } catch (Exception e) {
            setting = new HashMap<>();
        }
        connectZonePro = view.findViewById(R.id.connect_zonepro);

        overlay = view.findViewById(R.id.rl_overlay);
        overlayBookmark = view.findViewById(R.id.overlay_bookmark_);
        overlayEndTrip = view.findViewById(R.id.overlay_end_trip);
        overlayExit = view.findViewById(R.id.overlay_exit);

        bookmarkButton = activity.findViewById(R.id.iv_bookmark);
        bookmarkButton.setVisibility(View.VISIBLE);
        // Opening this screen is what marks monitoring as started; setCameraCalibrationText and
        // enableBookmarkButton both require this flag, so it must be set before they run.
        new PrefsConfig().setBooleanValue("isMonitoring", true);
        new PrefsConfig().setBooleanValue("CONNECTION_INITIATED", false);
        connectZonePro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.showConfirmation(connectZonePro, bookmarkButton);
            }
        });
        // The button is fixed to stop here; CAMERA_PROCESS 1 and disabled menu items are the
        // opposite of what the connection fragment sets.
        connectZonePro.setText(getString(R.string.stop_tracking));
        new PrefsConfig().setIntValue("CAMERA_PROCESS", 1);
        activity.enableMenuItems(false);
        // The label view beside the status line is blanked; the status line itself is set by
        // updateUI.
        TextView connectionStatus = activity.findViewById(R.id.connection_status_label);
        connectionStatus.setText("");

        // The toolbar bookmark icon belongs to the activity, so its listener is replaced each time
        // this view is created.
        bookmarkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                captureBookmark();
            }
        });
        setOverlayListener();

        // A bookmark cool-down still running from an earlier capture carries over: both bookmark
        // buttons start disabled until the delayed task sets the flag back.
        if (!new PrefsConfig().getBooleanValue("isBookmarkEnabled")) {
            activity.setBookmarkButtonEnabled(false);
            setOverlayBookmarkEnabled(false);
        }
        // Calibration status is applied first; then updateUI with status 0, which is not a status
        // code, falls into the count branch and fills the rows from the database.
        setCameraCalibrationText();
        updateUI(getString(R.string.app_name), 0);
        // The overlay opens at once for manual-login users unless a trip stop has begun;
        // drivingMode may still be null here if the menu has not yet been prepared.
        if (new PrefsConfig().getBooleanValue("IS_GEOTAB_USER_MANUAL_LOGIN") && !new PrefsConfig().getBooleanValue("STOP_TRIP_INITIATED")) {
            if (drivingMode != null)
                drivingMode.setVisible(true);
            showOverlayLayout();
        } else {
            hideOverlayLayout();

        }
        return view;
    }

    private void setOverlayListener() {
        // Exit only closes the overlay, and End trip also hands the stop button and bookmark view
        // to the activity's initiateTracking. The overlay's bookmark button shares captureBookmark
        // with the toolbar icon.
        overlayExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideOverlayLayout();
            }
        });
        overlayEndTrip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideOverlayLayout();
                drivingMode.setVisible(false);
                activity.initiateTracking(connectZonePro, bookmarkButton);
            }
        });
        overlayBookmark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                captureBookmark();
            }
        });
    }

    /**
     * The overlay acts as a lock screen: showing it hides the action bar and the bottom text bar,
     * and hideOverlayLayout restores both, so the two calls must stay paired.
     */
    private void showOverlayLayout() {
        overlay.setVisibility(View.VISIBLE);
        showLockScreen();
    }

    /**
     * Public, so code outside this fragment can close the overlay and restore the bars.
     */
    public void hideOverlayLayout() {
        overlay.setVisibility(View.GONE);
        hideLockScreen();
    }

    public void hideDrivingMode() {
        if (drivingMode != null)
            drivingMode.setVisible(false);
    }

    private void showLockScreen() {
        activity.getSupportActionBar().hide();
        activity.findViewById(R.id.bottom_text_layout).setVisibility(View.GONE);
    }

    private void hideLockScreen() {
        activity.getSupportActionBar().show();
        activity.findViewById(R.id.bottom_text_layout).setVisibility(View.VISIBLE);
    }


    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The item is cached for later show and hide calls, and shown again on each menu
        // preparation while a manual-login user has no trip stop in progress.
        drivingMode = menu.findItem(R.id.driving_mode);
        if (new PrefsConfig().getBooleanValue("IS_GEOTAB_USER_MANUAL_LOGIN") && !new PrefsConfig().getBooleanValue("STOP_TRIP_INITIATED")) {
            drivingMode.setVisible(true);
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Selecting the driving-mode item reopens the overlay; the superclass result is still
        // returned, so the item is not reported as consumed here.
        if (item.getItemId() == R.id.driving_mode) {
            showOverlayLayout();
        }
        return super.onOptionsItemSelected(item);
    }

    private void captureBookmark() {
        // The intent is built on whichever activity the lifecycle handler currently records, and
        // BOOKMARK_EVENT true asks the service for a bookmark capture.
        Intent intent = new Intent(ApplicationLifecycleHandler.currentActivity, EventCaptureService.class);
        intent.putExtra("BOOKMARK_EVENT", true);
        ZDDriverApplication.Companion.getAppContext().startEventCaptureService(intent);  //We are passing true that mean we will capture event and pass it to event capture service.
        // Both bookmark controls and the stored flag are turned off together, so that
        // enableBookmarkButton, a -350 status and onResume all see the cool-down.
        activity.setBookmarkButtonEnabled(false);
        setOverlayBookmarkEnabled(false);
        new PrefsConfig().setBooleanValue("isBookmarkEnabled", false);
        setDelayToEnableBookMark();
        // When the capture came from a pending GEOTAB_USER_BOOKMARK_CALL, the app is minimized
        // about two seconds (2007 ms) after the capture starts.
        if (new PrefsConfig().getBooleanValue("GEOTAB_USER_BOOKMARK_CALL")) {
            Handler h = new Handler();
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ZDDriverApplication.Companion.getAppContext().minimizeApp(activity);
                }
            }, 2007);
        }
        // The request flag is cleared on every capture, so onResume and a later -350 status do not
        // capture the same request again.
        new PrefsConfig().remove("GEOTAB_USER_BOOKMARK_CALL");
    }

    public void setOverlayBookmarkEnabled(boolean enabled) {
        // Changes are skipped while the fragment is not visible, and onResume applies the disabled
        // state again. When enabled, the background is tinted green; when disabled, dark gray,
        // with SRC_ATOP.
        if (isVisible()) {
            if (enabled) {
                overlayBookmark.setEnabled(true);
                overlayBookmark.getBackground().setColorFilter(getResources().getColor(R.color.bookmark_green), PorterDuff.Mode.SRC_ATOP);
            } else {
                overlayBookmark.setEnabled(false);
                overlayBookmark.getBackground().setColorFilter(getResources().getColor(R.color.gray_darker), PorterDuff.Mode.SRC_ATOP);
            }
        }
    }

    private void enableBookmarkButton() {
        PrefsConfig prefsConfig = new PrefsConfig();
        // Both flags must be true: a -350 status that arrives during the cool-down, or after
        // monitoring stopped, leaves the buttons off.
        if (prefsConfig.getBooleanValue("isMonitoring") && prefsConfig.getBooleanValue("isBookmarkEnabled")) {
            setOverlayBookmarkEnabled(true);
            activity.setBookmarkButtonEnabled(true);
        }
    }

    private void setDelayToEnableBookMark() {
        // After about ten seconds (10007 ms) the flag is set back and the buttons are turned on
        // again, which still needs isMonitoring to be true.
        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                new PrefsConfig().setBooleanValue("isBookmarkEnabled", true);
                enableBookmarkButton();
            }
        }, 10007);
    }

    private void setCameraCalibrationText() {
        PrefsConfig prefsConfig = new PrefsConfig();
        // This runs only while monitoring. A stored calibration value of 100 or more sends status
        // -118, which hides the connection status line. A lower value sends 2, which is not a
        // status code and so triggers an event-count refresh instead.
        if (prefsConfig.getBooleanValue("isMonitoring")) {
            if (prefsConfig.getLongValue("cameraCalibrationValue") >= 100) {
                updateUI("", -118);
            } else {
                updateUI("", 2);
            }
        }
    }

    public void updateUI(final String bodyText, final int status) {
        try {
            // Calls made before onCreateView, while view is null, do nothing; any exception during
            // the update is printed and dropped, so callers are not interrupted.
            if (view != null) {
                // Status codes -122, -118, -350 and 3 update the connection status; all others refresh the event counts
                if (status == -122 || status == -118 || status == -350 || status == 3) {
                    // -350 rechecks the bookmark buttons, shows the text and captures a pending
                    // bookmark call when no trip stop has started. -122 and -118 set the text but
                    // hide the line, and 3 sets it and shows it.
                    if (status == -350) {
                        enableBookmarkButton();
                        TextView connectionStatus = activity.findViewById(R.id.connection_status);
                        connectionStatus.setText(bodyText);
                        if (new PrefsConfig().getBooleanValue("GEOTAB_USER_BOOKMARK_CALL") && !new PrefsConfig().getBooleanValue("STOP_TRIP_INITIATED")) {
                            captureBookmark();
                        }
                    } else if (status == -122 || status == -118) {
                        activity.findViewById(R.id.connection_status).setVisibility(View.GONE);
                        TextView connectionStatus = activity.findViewById(R.id.connection_status);
                        connectionStatus.setText(bodyText);
                    } else {
                        activity.findViewById(R.id.connection_status).setVisibility(View.VISIBLE);
                        TextView connectionStatus = activity.findViewById(R.id.connection_status);
                        connectionStatus.setText(bodyText);
                    }
                } else {
                    // Events are loaded for the trip id stored under VehicleDeviceTripId; a null
                    // or empty result leaves every row as it was.
                    ZoneProEventRepo mZoneProEventRepo = new ZoneProEventRepo(activity);
                    ArrayList<ZoneProEventModel> events = mZoneProEventRepo.getRecords(null, "trip_id=?",
                            new String[]{String.valueOf(new PrefsConfig().getLongValue("VehicleDeviceTripId"))}, null);
                    if (events != null && events.size() > 0) {
                        // SparseIntArray.get returns 0 for a missing key, so both branches amount
                        // to adding one: events of types A, A, B give A=2 and B=1.
                        SparseIntArray eventsTypeCount = new SparseIntArray(0);
                        for (ZoneProEventModel event : events) {
                            if (eventsTypeCount.get(event.getEventType()) > 0) {
                                int count = eventsTypeCount.get(event.getEventType()) + 1;
                                eventsTypeCount.put(event.getEventType(), count);
                            } else {
                                eventsTypeCount.put(event.getEventType(), 1);
                            }
                        }

                        // Each block below follows one pattern. A type with a count above zero
                        // makes its row visible and shows the count. A non-empty toast text in
                        // that type's configuration entry replaces the row's label. Rows are never
                        // hidden here, so a row stays shown once it has appeared.
                        if (eventsTypeCount.get(EventType.SPEED_LIMIT_SIGN.getType()) > 0) {
                            view.findViewById(R.id.event_list_speed_sign_layout).setVisibility(View.VISIBLE);
                            ((TextView) view.findViewById(R.id.event_list_speed_sign)).setText(String.valueOf(eventsTypeCount.get(EventType.SPEED_LIMIT_SIGN.getType())));
                            EventConfigurationModel eventConfigurationModel = setting.get("SpeedLimitSignRecognition");
                            if (eventConfigurationModel != null && !eventConfigurationModel.getToastNotification().isEmpty()) {
                                ((TextView) view.findViewById(R.id.event_speed_sign)).setText(eventConfigurationModel.getToastNotification());
                            }
                        }
                        if (eventsTypeCount.get(EventType.STOP_SIGN.getType()) > 0) {
                            view.findViewById(R.id.event_list_stop_sign_layout).setVisibility(View.VISIBLE);
                            ((TextView) view.findViewById(R.id.event_list_stop_sign)).setText(String.valueOf(eventsTypeCount.get(EventType.STOP_SIGN.getType())));
                            EventConfigurationModel eventConfigurationModel = setting.get("StopSignRecognition");
                            if (eventConfigurationModel != null && !eventConfigurationModel.getToastNotification().isEmpty()) {
                                ((TextView) view.findViewById(R.id.event_stop_sign)).setText(eventConfigurationModel.getToastNotification());
                            }
                        }
                        if (eventsTypeCount.get(EventType.SPEED_LIMIT_VIOLATION.getType()) > 0) {
                            view.findViewById(R.id.event_list_speed_limit_violations_layout).setVisibility(View.VISIBLE);
                            ((TextView) view.findViewById(R.id.event_list_speed_limit_violations)).setText(String.valueOf(eventsTypeCount.get(EventType.SPEED_LIMIT_VIOLATION.getType())));
                            EventConfigurationModel eventConfigurationModel = setting.get("SpeedLimitViolation");
                            if (eventConfigurationModel != null && !eventConfigurationModel.getToastNotification().isEmpty()) {
                                ((TextView) view.findViewById(R.id.event_speed_limit_violations)).setText(eventConfigurationModel.getToastNotification());
                            }
                        }
                        if (eventsTypeCount.get(EventType.STOP_SIGN_VIOLATION.getType()) > 0) {
                            view.findViewById(R.id.event_list_stop_sign_violations_layout).setVisibility(View.VISIBLE);
                            ((TextView) view.findViewById(R.id.event_list_stop_sign_violations)).setText(String.valueOf(eventsTypeCount.get(EventType.STOP_SIGN_VIOLATION.getType())));
                            EventConfigurationModel eventConfigurationModel = setting.get("StopSignViolation");
                            if (eventConfigurationModel != null && !eventConfigurationModel.getToastNotification().isEmpty()) {
                                ((TextView) view.findViewById(R.id.event_stop_sign_violations)).setText(eventConfigurationModel.getToastNotification());
                            }
                        }
                        if (eventsTypeCount.get(EventType.TAIL_GAIT_WARNING.getType()) > 0) {
                            view.findViewById(R.id.event_list_following_too_close_layout).setVisibility(View.VISIBLE);
                            ((TextView) view.findViewById(R.id.event_list_following_too_close)).setText(String.valueOf(eventsTypeCount.get(EventType.TAIL_GAIT_WARNING.getType())));
                            EventConfigurationModel eventConfigurationModel = setting.get("TailGateWarning");
                            if (eventConfigurationModel != null && !eventConfigurationModel.getToastNotification().isEmpty()) {
                                ((TextView) view.findViewById(R.id.event_tail_gate)).setText(eventConfigurationModel.getToastNotification());
                            }
                        }
                        if (eventsTypeCount.get(EventType.FORWARD_COLLISION_WARNING.getType()) > 0) {
                            view.findViewById(R.id.event_list_forward_collision_layout).setVisibility(View.VISIBLE);
                            ((TextView) view.findViewById(R.id.event_list_forward_collision)).setText(String.valueOf(eventsTypeCount.get(EventType.FORWARD_COLLISION_WARNING.getType())));
                            EventConfigurationModel eventConfigurationModel = setting.get("ForwardCollisionWarning");
                            if (eventConfigurationModel != null && !eventConfigurationModel.getToastNotification().isEmpty()) {
                                ((TextView) view.findViewById(R.id.event_forward_collision)).setText(eventConfigurationModel.getToastNotification());
                            }
                        }
                        if (eventsTypeCount.get(EventType.LANE_DEPARTURE.getType()) > 0) {
                            view.findViewById(R.id.event_list_lane_departure_layout).setVisibility(View.VISIBLE);
                            ((TextView) view.findViewById(R.id.event_list_lane_departure)).setText(String.valueOf(eventsTypeCount.get(EventType.LANE_DEPARTURE.getType())));
                            EventConfigurationModel eventConfigurationModel = setting.get("LaneDeparture");
                            if (eventConfigurationModel != null && !eventConfigurationModel.getToastNotification().isEmpty()) {
                                ((TextView) view.findViewById(R.id.event_lane_departure)).setText(eventConfigurationModel.getToastNotification());
                            }
                        }
                        if (eventsTypeCount.get(EventType.LANE_DRIFT.getType()) > 0) {
                            view.findViewById(R.id.event_list_lane_drift_layout).setVisibility(View.VISIBLE);
                            ((TextView) view.findViewById(R.id.event_list_lane_drift)).setText(String.valueOf(eventsTypeCount.get(EventType.LANE_DRIFT.getType())));
                            EventConfigurationModel eventConfigurationModel = setting.get("LaneDrift");
                            if (eventConfigurationModel != null && !eventConfigurationModel.getToastNotification().isEmpty()) {
                                ((TextView) view.findViewById(R.id.event_lane_drift)).setText(eventConfigurationModel.getToastNotification());
                            }
                        }
                        if (eventsTypeCount.get(EventType.BOOKMARK.getType()) > 0) {
                            view.findViewById(R.id.event_list_bookmark_layout).setVisibility(View.VISIBLE);
                            ((TextView) view.findViewById(R.id.event_list_bookmark)).setText(String.valueOf(eventsTypeCount.get(EventType.BOOKMARK.getType())));
                            EventConfigurationModel eventConfigurationModel = setting.get("Bookmark");
                            if (eventConfigurationModel != null && !eventConfigurationModel.getToastNotification().isEmpty()) {
                                ((TextView) view.findViewById(R.id.event_bookmark)).setText(eventConfigurationModel.getToastNotification());
                            }
                        }
                        if (eventsTypeCount.get(EventType.HARSH_BREAKING.getType()) > 0) {
                            view.findViewById(R.id.event_list_harsh_braking_layout).setVisibility(View.VISIBLE);
                            ((TextView) view.findViewById(R.id.event_list_harsh_braking)).setText(String.valueOf(eventsTypeCount.get(EventType.HARSH_BREAKING.getType())));
                            EventConfigurationModel eventConfigurationModel = setting.get("HarshBraking");
                            if (eventConfigurationModel != null && !eventConfigurationModel.getToastNotification().isEmpty()) {
                                ((TextView) view.findViewById(R.id.event_harsh_braking)).setText(eventConfigurationModel.getToastNotification());
                            }
                        }
                        if (eventsTypeCount.get(EventType.HARSH_CORNERING.getType()) > 0) {
                            view.findViewById(R.id.event_list_harsh_cornering_layout).setVisibility(View.VISIBLE);
                            ((TextView) view.findViewById(R.id.event_list_harsh_cornering)).setText(String.valueOf(eventsTypeCount.get(EventType.HARSH_CORNERING.getType())));
                            EventConfigurationModel eventConfigurationModel = setting.get("HarshCornering");
                            if (eventConfigurationModel != null && !eventConfigurationModel.getToastNotification().isEmpty()) {
                                ((TextView) view.findViewById(R.id.event_harsh_cornering)).setText(eventConfigurationModel.getToastNotification());
                            }
                        }
                        if (eventsTypeCount.get(EventType.HARSH_ACCELERATION.getType()) > 0) {
                            view.findViewById(R.id.event_list_harsh_acceleration_layout).setVisibility(View.VISIBLE);
                            ((TextView) view.findViewById(R.id.event_list_harsh_acceleration)).setText(String.valueOf(eventsTypeCount.get(EventType.HARSH_ACCELERATION.getType())));
                            EventConfigurationModel eventConfigurationModel = setting.get("HarshAcceleration");
                            if (eventConfigurationModel != null && !eventConfigurationModel.getToastNotification().isEmpty()) {
                                ((TextView) view.findViewById(R.id.event_harsh_acceleration)).setText(eventConfigurationModel.getToastNotification());
                            }
                        }
                        if (eventsTypeCount.get(EventType.IDLING.getType()) > 0) {
                            view.findViewById(R.id.event_list_idling_layout).setVisibility(View.VISIBLE);
                            ((TextView) view.findViewById(R.id.event_list_idling)).setText(String.valueOf(eventsTypeCount.get(EventType.IDLING.getType())));
                            EventConfigurationModel eventConfigurationModel = setting.get("Idling");
                            if (eventConfigurationModel != null && !eventConfigurationModel.getToastNotification().isEmpty()) {
                                ((TextView) view.findViewById(R.id.event_idling)).setText(eventConfigurationModel.getToastNotification());
                            }
                        }
                        // High g-force events have no configuration entry, so only the count is
                        // shown and the label stays as laid out.
                        if (eventsTypeCount.get(EventType.HIGH_G_FORCE.getType()) > 0) {
                            view.findViewById(R.id.event_list_g_force_layout).setVisibility(View.VISIBLE);
                            ((TextView) view.findViewById(R.id.event_list_g_force)).setText(String.valueOf(eventsTypeCount.get(EventType.HIGH_G_FORCE.getType())));
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The activity's pauseHandler is pointed at the current activity and resumed here, paused
        // in onPause and detached in onDestroy, the same as in the connection fragment.
        activity.pauseHandler.setActivity(getActivity());
        activity.pauseHandler.resume(getActivity());
        // A pending bookmark call is captured on resume only outside the cool-down and before a
        // trip stop; captureBookmark then clears the request.
        if (new PrefsConfig().getBooleanValue("isBookmarkEnabled") && new PrefsConfig().getBooleanValue("GEOTAB_USER_BOOKMARK_CALL") && !new PrefsConfig().getBooleanValue("STOP_TRIP_INITIATED")) {
            captureBookmark();
        }
        if (!new PrefsConfig().getBooleanValue("isBookmarkEnabled"))
            setOverlayBookmarkEnabled(false);
        // While IS_RESUME_TRIP is set, each resume asks the activity to show its resume-trip
        // popup.
        if (new PrefsConfig().getBooleanValue("IS_RESUME_TRIP")) {
            activity.showResumeTripPopup();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        activity.pauseHandler.pause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        activity.pauseHandler.setActivity(null);
    }
}
