/*
 * Uploads stored vehicle location fixes to the server one group at a time, as a foreground
 * IntentService. onHandleIntent loads every stored group into a field, then syncVehicleLocation
 * works on the group at index 0. The trip guid from getCoveredDistance decides what happens to
 * that group: an empty guid deletes it without upload, an unsynced active trip row starts the trip
 * sync service instead, and otherwise the group is posted. A successful post goes to
 * removeSyncedLocation, which deletes the rows, drops the group and calls syncVehicleLocation
 * again. An empty list, lost connectivity or a failed post stops the service.
 */
package com.pellebex.infra.services;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;

import com.pellebex.app.BaseActivityEvents;
import com.pellebex.app.ZDDriverApplication;
import com.pellebex.core.enums.AppUserSource;
import com.pellebex.core.interfaces.ResponseCallback;
import com.pellebex.core.models.BaseModel;
import com.pellebex.core.models.VehicleLocationModel;
import com.pellebex.infra.db.repositories.TripRepo;
import com.pellebex.infra.db.repositories.VehicleLocationRepo;
import com.pellebex.infra.netio.DataRequest;
import com.pellebex.infra.utils.NetConnections;

import java.util.ArrayList;
import java.util.HashMap;

public class VehicleLocationSyncService extends IntentService {
    private VehicleLocationRepo vehicleLocationRepo;
    /**
     * Shared by syncVehicleLocation and removeSyncedLocation; index 0 is always the group in
     * progress, and each finished step removes it, so the chain ends when the list is empty.
     */
    private ArrayList<ArrayList<VehicleLocationModel>> vehicleLocationGroups;

    public VehicleLocationSyncService() {
        super(VehicleLocationSyncService.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The notification id 4444 is also used by ActivityService in this document.
        startForeground(4444, BaseActivityEvents.runInForeground(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            // When offline this only asks the service to stop; the steps below still run, and
            // syncVehicleLocation checks connectivity again before it sends anything.
            if (!NetConnections.INSTANCE.isConnected(ZDDriverApplication.Companion.getAppContext())) {
                stopForeground(true);
                stopSelf();
            }
            // Kept in a field because removeSyncedLocation deletes the uploaded rows through this
            // same repo.
            vehicleLocationRepo = new VehicleLocationRepo(ZDDriverApplication.Companion.getAppContext());
            vehicleLocationGroups = vehicleLocationRepo.getLocationData();
            syncVehicleLocation();
        } catch (Exception e) {
            // Any exception is printed and swallowed, so the intent finishes without a retry from
            // here.
            e.printStackTrace();
        }
    }

    private void syncVehicleLocation() {
        // An empty group list and a missing connection both end the chain by stopping the service.
        if (vehicleLocationGroups.size() != 0 && NetConnections.INSTANCE.isConnected(ZDDriverApplication.Companion.getAppContext())) {
            final ArrayList<VehicleLocationModel> vehicleLocationModels = vehicleLocationGroups.get(0);
            // The first model's trip id stands for the whole group; index 0 of the result is sent
            // as "Distance" and index 1, the trip guid, as "VehicleDeviceTripGuid".
            Object[] coveredDistance = BaseActivityEvents.getCoveredDistance(vehicleLocationModels.get(0).getTripId());

            String tripGuid = (String) coveredDistance[1];
            if (tripGuid.length() > 0) {
                TripRepo tripRepo = new TripRepo(this);
                // Counts rows for this trip that are not synced and have status 1; if there are
                // any, the trip sync service is started, this group stays stored, and no further
                // group is processed in this pass.
                int count = tripRepo.getDataRows("trip_id=? AND is_synced=0 AND status=1", new String[]{
                        String.valueOf(vehicleLocationModels.get(0).getTripId())});
                if (count > 0) {
                    ZDDriverApplication.Companion.getAppContext().startTripSyncService();
                } else {
                    // Each location is wrapped as a map with one "Location" key holding its
                    // fields.
                    ArrayList<HashMap> sendingLocationList = new ArrayList<>(0);
                    String token = "";
                    for (VehicleLocationModel vehicleLocation : vehicleLocationModels) {
                        HashMap item = new HashMap();

                        HashMap vData = new HashMap();
                        vData.put("LocationDateTime", vehicleLocation.getDate());
                        vData.put("Latitude", vehicleLocation.getLatitude());
                        vData.put("Longitude", vehicleLocation.getLongitude());
                        vData.put("Bearing", vehicleLocation.getBearing());
                        vData.put("Altitude", vehicleLocation.getAltitude());
                        vData.put("Accuracy", vehicleLocation.getAccuracy());
                        vData.put("Speed", vehicleLocation.getSpeed());
                        vData.put("UserSession", vehicleLocation.getToken());
                        vData.put("Offset", vehicleLocation.getOffset());
                        vData.put("SpeedUnitId", vehicleLocation.getSpeedUnit());
                        vData.put("CountryCode", vehicleLocation.getCountryCode());
                        vData.put("VehicleLocalTime", vehicleLocation.getLocalToVehicleTime());
                        vData.put("TimeZone", vehicleLocation.getTimeZone());
                        vData.put("IsDayLightSaving", vehicleLocation.isDayLightSaving());

                        // Overwritten on each pass, so the request's UserSession is the last
                        // location's token; with tokens a, b, c in order, "c" is sent.
                        token = vehicleLocation.getToken();
                        item.put("Location", vData);
                        sendingLocationList.add(item);
                    }
                    HashMap<String, Object> params = new HashMap<>();
                    params.put("PersonId", vehicleLocationModels.get(0).getUserId());
                    params.put("VehicleDeviceId", vehicleLocationModels.get(0).getVehicleDeviceId());
                    params.put("UserSession", token);
                    params.put("Distance", coveredDistance[0]);
                    params.put("VehicleDeviceTripGuid", coveredDistance[1]);
                    // The user source is taken from the group's first location only.
                    if (vehicleLocationModels.get(0).isGeotabUser()) {
                        params.put("AppUserSource", AppUserSource.GEOTAB_DRIVE.getType());
                    } else {
                        params.put("AppUserSource", AppUserSource.ZD_DRIVE.getType());
                    }
                    params.put("Locations", sendingLocationList);
                    // On success the group is deleted and the next one is sent; on failure the
                    // service stops and the group stays stored for a later run.
                    new DataRequest<>(ZDDriverApplication.Companion.getAppContext(), DataRequest.RequestType.POST_VEHICLE_LOCATION, params, new ResponseCallback<BaseModel>() {
                        @Override
                        public void onSuccess(BaseModel data) {
                            removeSyncedLocation(vehicleLocationModels);
                        }

                        @Override
                        public void onFailure(String error, Boolean unauthorise) {
                            stopForeground(true);
                            stopSelf();
                        }
                    });
                }
            } else {
                // With an empty trip guid the group is deleted locally without being uploaded.
                removeSyncedLocation(vehicleLocationModels);
            }
        } else {
            stopForeground(true);
            stopSelf();
        }
    }

    /**
     * Builds an IN list from the group's ids, for example ids 5, 7 and 9 give "location_id IN
     * (5,7,9)".
     */
    private void removeSyncedLocation(ArrayList<VehicleLocationModel> vehicleLocationModels) {
        try {
            ArrayList<Long> locationIds = new ArrayList<>(0);
            for (VehicleLocationModel vehicleLocation : vehicleLocationModels) {
                locationIds.add(vehicleLocation.getLocationId());
            }
            String pending_location_ids = TextUtils.join(",", locationIds);
            vehicleLocationRepo.deleteRow("location_id IN (" + pending_location_ids + ")", null);
            // The group must leave the list before the recursive call, or syncVehicleLocation
            // would pick the same group again.
            vehicleLocationGroups.remove(0);
            syncVehicleLocation();
        } catch (Exception e) {
            e.printStackTrace();
            // On an exception the group is dropped from the list (its rows stay stored) and the
            // next sync step still runs, and it checks the list size and connectivity again.
            if (vehicleLocationGroups.size() != 0 && vehicleLocationGroups.get(0) == vehicleLocationModels) {
                vehicleLocationGroups.remove(0);
            }
            syncVehicleLocation();
        }
    }
}
