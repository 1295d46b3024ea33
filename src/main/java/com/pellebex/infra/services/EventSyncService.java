/*
 * Posts locally stored events to the server, one record per request, and then posts stored log
 * entries. onHandleIntent loads the unsynced events. syncEvent sends the head of that list through
 * pushDataToServer, and once the list is empty or the connection is gone it loads every log row
 * and hands over to syncLogs, which drains that list the same way. pushDataToServer holds back any
 * record whose trip still has a pending trip row and starts TripSyncService instead. A successful
 * event post stores the server id and marks the event synced, while a successful log post deletes
 * the log row.
 */
package com.pellebex.infra.services;

import android.app.IntentService;
import android.content.Intent;

import com.pellebex.app.BaseActivityEvents;
import com.pellebex.app.ZDDriverApplication;
import com.pellebex.core.enums.AppUserSource;
import com.pellebex.core.interfaces.ResponseCallback;
import com.pellebex.core.models.ZoneProEventModel;
import com.pellebex.core.models.ZoneProMediaModel;
import com.pellebex.core.models.response.PostEventResponseModel;
import com.pellebex.infra.db.repositories.TripRepo;
import com.pellebex.infra.db.repositories.ZoneProEventRepo;
import com.pellebex.infra.db.repositories.ZoneProLogRepo;
import com.pellebex.infra.db.repositories.ZoneProMediaRepo;
import com.pellebex.infra.netio.DataRequest;
import com.pellebex.infra.utils.NetConnections;

import java.util.ArrayList;
import java.util.HashMap;

public class EventSyncService extends IntentService {
    private ZoneProEventRepo zoneProEventRepo;
    private ZoneProLogRepo zoneProLogRepo;
    /**
     * Both queues are consumed from index 0, and logs are read into the same model type as events.
     */
    private ArrayList<ZoneProEventModel> zoneProEventModels, zoneProLogModels;

    public EventSyncService() {
        super(EventSyncService.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(4444, BaseActivityEvents.runInForeground(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            // Without a connection the method returns before the flag is set.
            if (!NetConnections.INSTANCE.isConnected(this)) return;
            ZDDriverApplication.Companion.setEventSyncingInProgress(true);
            zoneProEventRepo = new ZoneProEventRepo(this);
            zoneProLogRepo = new ZoneProLogRepo(this);
            zoneProEventModels = zoneProEventRepo.getRecords(null, "is_event_synced=0", null, null);
            syncEvent();
        } catch (Exception ex) {
            ex.printStackTrace();
            ZDDriverApplication.Companion.setEventSyncingInProgress(false);
        }
    }

    private void syncEvent() {
        // When the events are done or the connection drops, the run moves on to logs. syncLogs
        // repeats the connection check and stops at once if the device is still offline.
        if (zoneProEventModels.size() == 0 || !NetConnections.INSTANCE.isConnected(this)) {
            try {
                zoneProLogModels = new ArrayList<>(0);
                // Every log row is taken, with no filter.
                zoneProLogModels = zoneProLogRepo.getRecords(null, null, null, null);
                syncLogs();
            } catch (Exception ex) {
                ex.printStackTrace();
                ZDDriverApplication.Companion.setEventSyncingInProgress(false);
            }
        } else {
            pushDataToServer(zoneProEventModels.get(0), true);
        }
    }

    private void syncLogs() {
        // End of the run: the flag is cleared and the service stops itself.
        if (zoneProLogModels.size() == 0 || !NetConnections.INSTANCE.isConnected(this)) {
            ZDDriverApplication.Companion.setEventSyncingInProgress(false);
            this.stopSelf();
        } else {
            pushDataToServer(zoneProLogModels.get(0), false);
        }
    }

    private void pushDataToServer(final ZoneProEventModel zoneProEventModel, final boolean event) {
        TripRepo tripRepo = new TripRepo(this);
        // Counts this trip's rows with is_synced=0 and status=1. Any such row holds the record
        // back from this run.
        int trip = tripRepo.getDataRows("trip_id=? AND is_synced=0 AND status=1", new String[]{String.valueOf(zoneProEventModel.getTripId()), });
        // The record is dropped only from the in-memory list and stays in the database. The queue
        // then continues, and afterwards the trip sync is started; each successful trip post there
        // starts this service again.
        if (trip > 0) {
            if (event) {
                zoneProEventModels.remove(0);
                syncEvent();
            } else {
                zoneProLogModels.remove(0);
                syncLogs();
            }
            ZDDriverApplication.Companion.setEventSyncingInProgress(false);
            ZDDriverApplication.Companion.getAppContext().startTripSyncService();
        } else {
            HashMap<String, Object> intentEvent = new HashMap<>();
            intentEvent.put("EventTypeId", zoneProEventModel.getEventType());
            intentEvent.put("EventValue", zoneProEventModel.getEventValue());
            intentEvent.put("EventDateTime", zoneProEventModel.getDate());
            intentEvent.put("VehicleDeviceId", zoneProEventModel.getVehicleDeviceId());
            intentEvent.put("VehicleId", zoneProEventModel.getVehicleId());
            intentEvent.put("PersonId", zoneProEventModel.getUserId());
            intentEvent.put("Latitude", zoneProEventModel.getLatitude());
            intentEvent.put("Longitude", zoneProEventModel.getLongitude());
            intentEvent.put("Altitude", zoneProEventModel.getAltitude());
            intentEvent.put("Bearing", zoneProEventModel.getBearing());
            intentEvent.put("Accuracy", zoneProEventModel.getAccuracy());
            // An infinite speed is sent as 0.0.
            intentEvent.put("Speed", Double.isInfinite(zoneProEventModel.getSpeed()) ? 0.0 : zoneProEventModel.getSpeed());
            intentEvent.put("VehicleDeviceTripGuid", zoneProEventModel.getTripUuid());
            intentEvent.put("IsStartTrip", zoneProEventModel.isStartTrip());
            intentEvent.put("UserSession", zoneProEventModel.getToken());
            intentEvent.put("Offset", zoneProEventModel.getOffset());
            intentEvent.put("SpeedUnitId", zoneProEventModel.getSpeedUnit());
            intentEvent.put("CountryCode", zoneProEventModel.getCountryCode());
            intentEvent.put("VehicleLocalTime", zoneProEventModel.getLocalToVehicleTime());
            intentEvent.put("TimeZone", zoneProEventModel.getTimeZone());
            intentEvent.put("IsDayLightSaving", zoneProEventModel.isDayLightSaving());
            intentEvent.put("ZoneProSdkVersion", zoneProEventModel.getZoneProSdkVer());
            // Only the first element of the covered-distance result is sent.
            Object[] distance = BaseActivityEvents.getCoveredDistance(zoneProEventModel.getTripId());
            intentEvent.put("Distance", distance[0]);

            if (zoneProEventModel.isGeotabUser())
                intentEvent.put("AppUserSource", AppUserSource.GEOTAB_DRIVE.getType());
            else
                intentEvent.put("AppUserSource", AppUserSource.ZD_DRIVE.getType());

            // Events and logs share the same payload and differ only in the request type.
            DataRequest.RequestType requestType = DataRequest.RequestType.POST_EVENT;
            if (!event)
                requestType = DataRequest.RequestType.POST_LOG_EVENT;

            new DataRequest<>(this, requestType, intentEvent, new ResponseCallback<PostEventResponseModel>() {
                @Override
                public void onSuccess(PostEventResponseModel model) {
                    try {
                        if (event) {
                            // The local id matches the media rows and the event row, and the
                            // server id from the response is what EventMediaSyncService later
                            // sends with the files.
                            long eventRecordId = zoneProEventModel.getEventId();
                            zoneProEventModel.setServerId(model.getData().getEventId());
                            zoneProEventModel.setSynced(true);
                            ZoneProMediaRepo zoneProMediaRepo = new ZoneProMediaRepo(EventSyncService.this);
                            ArrayList<ZoneProMediaModel> zoneProImageModels = zoneProMediaRepo.getRecords(null, "event_id=?", new String[]{String.valueOf(eventRecordId)}, null);
                            if (zoneProImageModels != null && zoneProImageModels.size() > 0) {
                                // The media rows found for the event are passed through
                                // constructOperation and applied as a single batch.
                                zoneProMediaRepo.applyBatch(zoneProMediaRepo.constructOperation(zoneProImageModels));
                            }
                            // Saving the synced flag makes this event eligible for
                            // EventMediaSyncService, which selects is_event_synced=1.
                            zoneProEventRepo.update(zoneProEventModel, "id=?", new String[]{String.valueOf(eventRecordId)});
                            zoneProEventModels.remove(0);
                            syncEvent();
                        } else {
                            // Logs are deleted after a successful post rather than marked as
                            // synced.
                            zoneProLogRepo.deleteRow("id=?", new String[]{String.valueOf(zoneProEventModel.getEventId())});
                            zoneProLogModels.remove(0);
                            syncLogs();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        // The failed item is dropped from this run and the next item is sent.
                        if (event) {
                            // The identity check keeps a different record from being removed if
                            // the head was already dropped before the exception.
                            if (!zoneProEventModels.isEmpty() && zoneProEventModels.get(0) == zoneProEventModel)
                                zoneProEventModels.remove(0);
                            syncEvent();
                        } else {
                            if (!zoneProLogModels.isEmpty() && zoneProLogModels.get(0) == zoneProEventModel)
                                zoneProLogModels.remove(0);
                            syncLogs();
                        }
                    }
                }

                @Override
                public void onFailure(String exception, Boolean apiError) {
                    // A failed request ends the run. The current record and all later ones stay in
                    // the database for the next start.
                    EventSyncService.this.stopSelf();
                    ZDDriverApplication.Companion.setEventSyncingInProgress(false);
                }
            });
        }
    }
}
