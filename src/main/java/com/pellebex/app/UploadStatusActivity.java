/*
 * Shows, for each trip of the stored UserId, how many event, media and location rows are still
 * waiting to upload, plus whether a device log upload is pending. onCreate posts a runnable that
 * rebuilds the list through updateDataStatus at once, then reposts itself every 5035 ms for as
 * long as the last pass set pendingUnsyncedData. The same method starts the event and media sync
 * services and wires a button to the application's media process. onDestroy takes the runnable off
 * the handler.
 */
package com.pellebex.app;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pellebex.R;
import com.pellebex.app.utils.StringUtil;
import com.pellebex.core.models.TripModel;
import com.pellebex.infra.db.repositories.TripRepo;
import com.pellebex.infra.db.repositories.VehicleLocationRepo;
import com.pellebex.infra.db.repositories.ZoneProEventRepo;
import com.pellebex.infra.db.repositories.ZoneProMediaRepo;
import com.pellebex.infra.prefs.PrefsConfig;

import java.util.ArrayList;
import java.util.Random;

public class UploadStatusActivity extends BaseActivity {

    private Handler handler;
    private Runnable runnable;
    /**
     * Written by each updateDataStatus pass and read by the runnable right after it, to decide
     * whether another pass is scheduled.
     */
    private boolean pendingUnsyncedData = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload_status);
        // The inherited activity field is what updateDataStatus hands to every repository as its
        // context, so it must be set before the first pass runs.
        activity = this;

        // Timer
        runnable = new Runnable() {
            @Override
            public void run() {
                updateDataStatus();
                if (pendingUnsyncedData) {
                    // Polling stops on the first pass that finds every count at zero, and it does
                    // not restart while this activity lives.
                    handler.postDelayed(runnable, 5035);
                }
            }
        };
        handler = new Handler();
        // post rather than postDelayed, so the first pass runs on the next main-loop turn with no
        // wait.
        handler.post(runnable);


        // Both sync services start when the screen opens, so the pending counts can fall while it
        // is shown.
        ZDDriverApplication.Companion.getAppContext().startEventSyncService();
        ZDDriverApplication.Companion.getAppContext().startEventMediaSyncService();
        findViewById(R.id.initiate_media_process).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ZDDriverApplication.Companion.initiateMediaProcess();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Removing the runnable stops any queued repost from rebuilding views after the activity
        // is gone.
        handler.removeCallbacks(runnable);
        super.onDestroy();
    }


    /**
     * Rebuilds data_list from scratch: it loads the trips for the stored UserId, inflates one row
     * per trip and fills the row through setDataStatus from three row counts. Any exception is
     * printed and swallowed. The list then keeps the rows built so far, and pendingUnsyncedData
     * keeps whatever the pass set before the failure.
     */
    private void updateDataStatus() {
        try {
            ArrayList<TripModel> trips = new TripRepo(activity).getTrips(new PrefsConfig().getLongValue("UserId"));
            LinearLayout list = findViewById(R.id.data_list);
            // Clearing first keeps each timer pass from adding a second copy of every trip row.
            list.removeAllViews();

            TextView logStatus = findViewById(R.id.log_upload_status);
            if ((new PrefsConfig().getBooleanValue("UPLOAD_DEVICE_LOG_PENDING"))) {
                setDataStatus(logStatus, true,0);
            } else {
                setDataStatus(logStatus, false,0);
            }

            // Reset before the loop so the flag reflects only this pass; the device log flag above
            // never feeds into it.
            pendingUnsyncedData = false;
            for (TripModel trip : trips) {
                LinearLayout view = (LinearLayout) getLayoutInflater().inflate(R.layout.trip_upload_status_item, null);

                TextView tripText            = view.findViewById(R.id.trip);
                TextView eventSyncStatus     = view.findViewById(R.id.event_upload_status);
                TextView mediaSyncStatus     = view.findViewById(R.id.media_upload_status);
                TextView locationSyncStatus  = view.findViewById(R.id.location_upload_status);

                // Start and end are shown as month-day-year with 24-hour time and seconds, joined
                // by " - ".
                String tripTextValue = StringUtil.getFormattedDateTime(trip.getStartDateTime(),"MM-dd-yyyy HH:mm:ss") + " - " +
                                       StringUtil.getFormattedDateTime(trip.getEndDateTime(),"MM-dd-yyyy HH:mm:ss") ;

                tripText.setText(tripTextValue);

                // Events and media count only rows whose sync flag is 0, while the location count
                // filters on trip_id alone, so every stored location row for the trip counts as
                // pending.
                int unsyncedEvents   = new ZoneProEventRepo(activity).getDataRows("trip_id=? AND is_event_synced=0"
                            ,new String[]{String.valueOf(trip.getTripId())});
                int unsyncedMedias   = new ZoneProMediaRepo(activity).getDataRows("trip_id=? AND is_media_synced=0"
                            ,new String[]{String.valueOf(trip.getTripId())});
                int unsyncedLocation = new VehicleLocationRepo(activity).getDataRows("trip_id=?",new String[]{String.valueOf(trip.getTripId())});

                if (unsyncedEvents > 0) {
                    setDataStatus(eventSyncStatus, true,unsyncedEvents);
                } else {
                    setDataStatus(eventSyncStatus, false,0);
                }

                if (unsyncedMedias > 0) {
                    setDataStatus(mediaSyncStatus, true, unsyncedMedias);
                } else {
                    setDataStatus(mediaSyncStatus, false,0);
                }

                if (unsyncedLocation > 0) {
                    setDataStatus(locationSyncStatus, true,unsyncedLocation);
                } else {
                    setDataStatus(locationSyncStatus, false,0);
                }

                // Any single nonzero count keeps polling alive; for example, 0 events, 3 media and
                // 0 locations sets the flag.
                if (unsyncedEvents > 0 || unsyncedMedias > 0 || unsyncedLocation > 0) {
                    pendingUnsyncedData = true;
                }
                list.addView(view);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * isPending alone picks the text and color; dataRows only adds a count suffix to the pending
     * label. For example, 4 gives "<pending text> : 4", and 0 gives the bare pending text. The
     * uploaded branch ignores dataRows, and the log status always passes 0, so it never shows a
     * count.
     */
    private void setDataStatus(TextView tv, boolean isPending, int dataRows) {
        String statusLabel = "";
        if (dataRows > 0) {
            statusLabel = getString(R.string.status_pending_text) + " : " + dataRows;
        } else {
            statusLabel = getString(R.string.status_pending_text);
        }

        tv.setLabelFor(new Random().nextInt());

        if (isPending) {
            tv.setText(statusLabel);
            tv.setTextColor(getResources().getColor(R.color.btn_bg_color));
        } else {
            tv.setText(R.string.status_uploaded_text);
            tv.setTextColor(getResources().getColor(R.color.green));
        }
    }
}
