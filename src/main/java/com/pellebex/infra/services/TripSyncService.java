/*
 * Posts unsynced trip status rows to the server one at a time, head of the list first.
 * onHandleIntent loads the rows with is_synced=0. syncTripStatus sends the head through
 * pushDataToServer, or stops the service when the list is empty or the device is offline. Each
 * success marks the row synced, removes it, moves on and starts the event sync service, which had
 * held back events whose trip was still pending. A failed post does not stop the service; it
 * retries the same head after a delay.
 */
package com.pellebex.infra.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Handler;

import com.pellebex.app.BaseActivityEvents;
import com.pellebex.app.ZDDriverApplication;
import com.pellebex.core.enums.AppUserSource;
import com.pellebex.core.interfaces.ResponseCallback;
import com.pellebex.core.models.TripModel;
import com.pellebex.core.models.response.PostTripStatusResponseModel;
import com.pellebex.infra.db.repositories.TripRepo;
import com.pellebex.infra.netio.DataRequest;
import com.pellebex.infra.utils.NetConnections;

import java.util.ArrayList;
import java.util.HashMap;

public class TripSyncService extends IntentService {
    private TripRepo tripRepo;
    /**
     * The pending trips; the head is always the one being sent.
     */
    private ArrayList<TripModel> tripModels;

    public TripSyncService() {
        super(TripSyncService.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(4444, BaseActivityEvents.runInForeground(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            // Without a connection the method returns before the trip-syncing flag is set.
            if (!NetConnections.INSTANCE.isConnected(this)) return;
            ZDDriverApplication.Companion.setTripSyncingInProgress(true);
            tripRepo = new TripRepo(this);
            tripModels = tripRepo.getRecords(null, "is_synced=0", null, null);
            syncTripStatus();
        } catch (Exception ex) {
            ex.printStackTrace();
            ZDDriverApplication.Companion.setTripSyncingInProgress(false);
        }
    }

    private void syncTripStatus() {
        // An empty list or a lost connection clears the flag and stops the service.
        if (tripModels.size() == 0 || !NetConnections.INSTANCE.isConnected(this)) {
            try {
                ZDDriverApplication.Companion.setTripSyncingInProgress(false);
                this.stopSelf();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            pushDataToServer(tripModels.get(0));
        }
    }

    private void pushDataToServer(final TripModel model) {
        HashMap<String, Object> intentEvent = new HashMap<>();
        intentEvent.put("VehicleDeviceId", model.getVehicleDeviceId());
        intentEvent.put("TripStatus", model.getTripStatus());
        intentEvent.put("TripDateTime", model.getTripStatusDateTime());
        intentEvent.put("Speed", model.getSpeed());
        intentEvent.put("Latitude", model.getLatitude());
        intentEvent.put("Longitude", model.getLongitude());
        intentEvent.put("Bearing", model.getBearing());
        intentEvent.put("Altitude", model.getAltitude());
        intentEvent.put("VehicleDeviceTripId", model.getTripId());
        intentEvent.put("Distance", model.getDistance());
        intentEvent.put("VehicleDeviceTripGuid", model.getUuid());
        // This boolean is overwritten by the put to the same key below, so the request carries the
        // enum's type.
        intentEvent.put("AppUserSource", model.isGeotabUser());
        intentEvent.put("VehicleId", model.getVehicleId());
        intentEvent.put("UserSession", model.getToken());
        intentEvent.put("Offset", model.getOffset());
        intentEvent.put("SpeedUnitId", model.getSpeedUnit());
        intentEvent.put("TimeZone", model.getTimeZone());
        intentEvent.put("VehicleLocalTime", model.getLocalToVehicleTime());
        intentEvent.put("IsDayLightSaving", model.isDayLightSaving());
        intentEvent.put("Accuracy", model.getAccuracy());
        intentEvent.put("ZoneProSdkVersion", model.getZoneProSdkVer());
        intentEvent.put("PersonId", model.getUserId());
        if (model.isGeotabUser())
            intentEvent.put("AppUserSource", AppUserSource.GEOTAB_DRIVE.getType());
        else
            intentEvent.put("AppUserSource", AppUserSource.ZD_DRIVE.getType());

        new DataRequest<>(this, DataRequest.RequestType.POST_TRIP_STATUS, intentEvent, new ResponseCallback<PostTripStatusResponseModel>() {
            @Override
            public void onSuccess(PostTripStatusResponseModel genericModel) {
                try {
                    model.setSynced(true);
                    // The row is matched by trip_id, not by a row id.
                    tripRepo.update(model, "trip_id=?", new String[]{String.valueOf(model.getTripId())});
                    // The model is removed by object rather than by index, so removal does not
                    // rely on it still being at the head.
                    tripModels.remove(model);
                    syncTripStatus();
                    // Started after each successful trip, so that events held back for this trip
                    // can be posted.
                    ZDDriverApplication.Companion.getAppContext().startEventSyncService();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onFailure(String exception, Boolean apiError) {
                // Retry the pending trips after a delay
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Runs again after 60420 ms, about a minute, on the thread that created
                        // the Handler; because the list is unchanged, the same head is retried.
                        syncTripStatus();
                    }
                }, 60420L);
            }
        });
    }
}
