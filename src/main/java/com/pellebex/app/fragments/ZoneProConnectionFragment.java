/*
 * Shows the start-tracking screen inside ZoneProActivity, before monitoring has begun.
 * onCreateView resets the shared isMonitoring and CAMERA_PROCESS preferences and hides the
 * activity's bookmark and timer views. It also routes the button to the activity's confirmation
 * dialog. onResume gives the activity's pauseHandler the current activity and starts tracking once
 * when CONNECTION_ONLY_CALL is set; onPause and onDestroy pause and detach that handler. The
 * event-list fragment writes the same preferences the other way, so the two keep the activity's
 * tracking state in step.
 */
package com.pellebex.app.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.pellebex.R;
import com.pellebex.app.ZoneProActivity;
import com.pellebex.app.utils.AlertDialogBuilder;
import com.pellebex.infra.prefs.PrefsConfig;

public class ZoneProConnectionFragment extends Fragment {
    public Button connectZonePro;
    private ZoneProActivity activity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance is kept across configuration changes, so activity is read again from
        // getActivity() on every onCreateView and not kept from the first one.
        setRetainInstance(true);
        setHasOptionsMenu(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_zonepro_connection, container, false);
        activity = (ZoneProActivity) getActivity();
        connectZonePro = view.findViewById(R.id.connect_zonepro);
        activity.findViewById(R.id.iv_bookmark).setVisibility(View.INVISIBLE);
        activity.findViewById(R.id.timer_layout).setVisibility(View.INVISIBLE);
        connectZonePro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.showConfirmation(connectZonePro, null);
            }
        });
        // isMonitoring is written false just before it is read, so the check below takes the
        // start-tracking branch: the label reads start, CAMERA_PROCESS is removed and menu items
        // are enabled.
        new PrefsConfig().setBooleanValue("isMonitoring", false);
        if (new PrefsConfig().getBooleanValue("isMonitoring")) {
            connectZonePro.setText(getString(R.string.stop_tracking));
            new PrefsConfig().setIntValue("CAMERA_PROCESS", 1);
            activity.enableMenuItems(false);
        } else {
            connectZonePro.setText(getString(R.string.start_tracking));
            new PrefsConfig().remove("CAMERA_PROCESS");
            activity.enableMenuItems(true);
        }
        TextView connectionStatus = activity.findViewById(R.id.connection_status);
        connectionStatus.setText(R.string.zonepro_not_connected);

        return view;
    }

    private void checkVehicleAssociation() {
        // Confirmation is offered only when the stored vehicle id is above zero and the
        // association flag is set; otherwise a one-button prompt is shown with its negative button
        // hidden.
        if (new PrefsConfig().getLongValue("VehicleId") > 0 && new PrefsConfig().getBooleanValue("ZoneProAssociated")) {
            activity.showConfirmation(connectZonePro, null);
        } else {
            AlertDialogBuilder alertDialogBuilder = new AlertDialogBuilder(activity);
            alertDialogBuilder.setMessage(activity.getString(R.string.no_vehicle_prompt)).show(new AlertDialogBuilder.EventListener() {
                @Override
                public void listenPositiveEvent(DialogInterface dialog) {
                    dialog.dismiss();
                }

                @Override
                public void listenNegativeEvent(DialogInterface dialog) {
                    dialog.dismiss();
                }
            }).getButton(DialogInterface.BUTTON_NEGATIVE).setVisibility(View.GONE);
            alertDialogBuilder.setPositiveButtonText(getString(R.string.ok_text));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        activity.pauseHandler.setActivity(getActivity());
        activity.pauseHandler.resume(getActivity());
        if (new PrefsConfig().getBooleanValue("CONNECTION_ONLY_CALL") && !new PrefsConfig().getBooleanValue("isMonitoring")) {
            // The flag is removed before tracking starts, so the request runs once and not on
            // every later resume.
            new PrefsConfig().remove("CONNECTION_ONLY_CALL");
            activity.initiateTracking(connectZonePro, null);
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
