/*
 * Shows the dashcam's live picture. While resumed, it builds a DriverMonitor, points it at the
 * Wi-Fi camera and has it draw into liveVideoView; on pause it stops the preview and drops the
 * monitor. The library's status codes become strings that go to ZoneProActivity.updateUI, which
 * toasts them and writes them into the connection status line. The close menu item sends the
 * activity back to its tracking or connection screen, which replaces this fragment and so pauses
 * it.
 */
package com.pellebex.app.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pellebex.R;
import com.pellebex.app.ZoneProActivity;
import com.pellebex.infra.prefs.PrefsConfig;

import dalladex.lib.DriverMonitor;

/**
 * Live view of the dashcam: the library's camera preview drawn into a SurfaceView while this
 * screen is in front.
 */
public class ZoneProLiveViewFragment extends Fragment {

    private ZoneProActivity activity;
    private SurfaceView liveVideoView;
    private DriverMonitor driverMonitor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onPrepareOptionsMenu and onOptionsItemSelected are not called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_zonepro_live_view, container, false);
        activity = (ZoneProActivity) getActivity();
        liveVideoView = view.findViewById(R.id.liveVideoView);
        // The activity's bookmark button and trip timer are hidden for this screen.
        activity.findViewById(R.id.iv_bookmark).setVisibility(View.INVISIBLE);
        activity.findViewById(R.id.timer_layout).setVisibility(View.GONE);
        ((TextView) activity.findViewById(R.id.connection_status_label)).setText(getString(R.string.live_view_text));
        ((TextView) activity.findViewById(R.id.connection_status)).setText(getString(R.string.zonepro_event_trying_connection));
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        startLiveView();
    }

    @Override
    public void onPause() {
        // Stopped before super.onPause so the preview and its callback end while the fragment is
        // still attached; every onResume builds a new DriverMonitor.
        stopLiveView();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        ((TextView) activity.findViewById(R.id.connection_status_label)).setText(getString(R.string.connection_status));
        super.onDestroyView();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.close).setVisible(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.close)
            activity.setZoneProViewFragment();
        return super.onOptionsItemSelected(item);
    }

    /**
     * Connects to the camera by its SSID pattern, as the diagnostic screen does, and asks the
     * library for its preview in liveVideoView.
     */
    private void startLiveView() {
        new PrefsConfig().setBooleanValue("CONNECTION_INITIATED", true);
        new PrefsConfig().setIntValue("CAMERA_PROCESS", 2);
        driverMonitor = new DriverMonitor(activity.getApplicationContext(), "YOUR_DALLADEX_APP_ID", (byte) 7,
                0, true, R.drawable.zd_logo, getString(R.string.app_name), getString(R.string.app_name), (byte) 1);
        // The stored SSID pattern with its underscores removed.
        driverMonitor.setWifiCameraCredentials(new PrefsConfig().getString("SSID_FORMAT").replace("_", ""), (byte) 2);
        driverMonitor.addCallBack(new DriverMonitor.EventCallback() {
            @Override
            public void evntCallBackFunc(int statusCode, int startDelay, int estimatedTime) {
                showStatus(statusCode);
            }
        });
        driverMonitor.setWifiCameraConnectionTimeOut(91);
        driverMonitor.videoCalibrationStart(liveVideoView);
    }

    private void stopLiveView() {
        if (driverMonitor != null) {
            driverMonitor.videoCalibrationStop();
            // Detaching the callback keeps late library events from reaching this fragment.
            driverMonitor.addCallBack(null);
            driverMonitor = null;
        }
        // Undoes the two settings that startLiveView wrote.
        new PrefsConfig().remove("CAMERA_PROCESS");
        new PrefsConfig().setBooleanValue("CONNECTION_INITIATED", false);
    }

    /**
     * Only four library codes are shown, and any other code returns at once. For example, -76
     * becomes the connected-to-camera text. It is sent as active, so it is toasted, and because
     * the current fragment is not the event list, the activity writes it into the connection
     * status line.
     */
    private void showStatus(int statusCode) {
        int text;
        switch (statusCode) {
            case -97:
                text = R.string.zonepro_event_error_starting_camera;
                break;
            case -1001:
                text = R.string.zonepro_event_error_no_zonepro;
                break;
            case -85:
                text = R.string.zonepro_event_connection_attempt_end;
                break;
            case -76:
                text = R.string.zonepro_event_connected_to_camera;
                break;
            default:
                return;
        }
        // Callbacks can arrive after the fragment is detached, when getString would throw.
        if (isAdded())
            activity.updateUI(true, getString(text), statusCode, false);
    }
}
