/*
 * Uploads the media files of events that are already posted but whose media is not yet synced, one
 * event at a time, and then removes the uploaded files and the event's rows. onHandleIntent loads
 * the pending events into a list. syncMedia always works on the head of that list, and
 * continueMediaProcess drops the head and calls syncMedia again, so the list is consumed front to
 * back. After an upload, the next event starts only from inside that upload's success callback.
 * The app-wide media-syncing flag guards against overlapping runs and is cleared when the list
 * empties, the connection drops, or an upload fails.
 */
package com.pellebex.infra.services;

import android.app.IntentService;
import android.content.Intent;

import com.pellebex.app.BaseActivityEvents;
import com.pellebex.app.ZDDriverApplication;
import com.pellebex.core.enums.AppUserSource;
import com.pellebex.core.enums.EventType;
import com.pellebex.core.enums.LightMetricEventType;
import com.pellebex.core.interfaces.ResponseCallback;
import com.pellebex.core.models.ZoneProEventModel;
import com.pellebex.core.models.ZoneProMediaModel;
import com.pellebex.core.models.response.PostEventMediaResponseModel;
import com.pellebex.infra.db.repositories.ZoneProEventRepo;
import com.pellebex.infra.db.repositories.ZoneProMediaRepo;
import com.pellebex.infra.netio.DataRequest;
import com.pellebex.infra.prefs.PrefsConfig;
import com.pellebex.infra.utils.NetConnections;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public class EventMediaSyncService extends IntentService {
    private ZoneProEventRepo zoneProEventRepo;
    private ZoneProMediaRepo zoneProMediaRepo;
    /**
     * Pending events, head first; every step reads index 0 and continueMediaProcess removes it.
     */
    private ArrayList<ZoneProEventModel> zoneProEventModels;
    /**
     * Media models for the current event only; the folder-scan branch appends to it, while the
     * repository branch replaces the whole list.
     */
    private ArrayList<ZoneProMediaModel> camMediaModels = new ArrayList<>(0);
    private File mediaDirectory;

    public EventMediaSyncService() {
        super(EventMediaSyncService.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // 4444 is the foreground notification id; the other sync services here pass the same id.
        startForeground(4444, BaseActivityEvents.runInForeground(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // With no connection, nothing is read and the in-progress flag is left as it was. A start
        // during a run would upload the same files again.
        if (!NetConnections.INSTANCE.isConnected(this) || ZDDriverApplication.Companion.getEventMediaSyncingInProgress()) return;
        try {
            // The flag is raised only after both guards above have passed, so an early return
            // leaves it untouched.
            ZDDriverApplication.Companion.setEventMediaSyncingInProgress(true);
            // The camera library's folder (files/dalladex in the app's external files).
            mediaDirectory = new File(getExternalFilesDir(null), "dalladex");
            zoneProMediaRepo = new ZoneProMediaRepo(this);
            zoneProEventRepo = new ZoneProEventRepo(this);
            // Only events with is_event_synced=1 are taken, because the upload sends the server id
            // that EventSyncService stores when an event post succeeds.
            zoneProEventModels = zoneProEventRepo.getRecords(null, "is_media_synced=0 AND is_event_synced=1", null, null);
            syncMedia();
        } catch (Exception e) {
            e.printStackTrace();
            continueMediaProcess();
        }
    }

    private void syncMedia() {
        // Cleared at every step so that files collected by the folder scan for one event do not
        // carry over to the next.
        camMediaModels.clear();
        // This is the end of the run, whether the queue is empty or the connection is lost. Events
        // still in the list stay unsynced in the database until the service is started again.
        if (zoneProEventModels.size() == 0 || !NetConnections.INSTANCE.isConnected(this)) {
            ZDDriverApplication.Companion.setEventMediaSyncingInProgress(false);
            this.stopForeground(true);
            this.stopSelf();
            ZDDriverApplication.Companion.setEventMediaSyncingInProgress(false);
        } else {
            try {
                final ZoneProEventModel zoneProEventModel = zoneProEventModels.get(0);
                // Following-distance events get their media by scanning the folder for names
                // starting with eventTGCalib_. Each match becomes an in-memory media model tied to
                // this event's id, trip and location, and is never saved to the repository.
                if (zoneProEventModel.getEventType() == (EventType.FOLLOWING_DISTANCE_ACTIVATED.getType())) {
                    File directory = mediaDirectory;
                    String[] files = directory.list();
                    if (files != null && files.length > 0) {
                        for (String file : files) {
                            File filePath = new File(directory, file);
                            if (filePath.getName().startsWith("eventTGCalib_"))
                                camMediaModels.add(new ZoneProMediaModel(System.currentTimeMillis(), 1, zoneProEventModel.getTimestamp(), zoneProEventModel.getLatitude(), zoneProEventModel.getLongitude(), zoneProEventModel.getBearing(), zoneProEventModel.getDate(), LightMetricEventType.FOLLOWING_DISTANCE_ACTIVATED.getType(), filePath.getPath(), false, zoneProEventModel.getEventId(), zoneProEventModel.getTripId()));
                        }
                    }
                } else {
                    // Every other event type uses the media rows stored under its local id.
                    camMediaModels = zoneProMediaRepo.getRecords(null, "event_id=?", new String[]{String.valueOf(zoneProEventModel.getEventId())}, null);
                }

                HashMap<String, Object> intentEvent = new HashMap<>();
                if (camMediaModels.size() > 0) {
                    // The array is sized to the number of rows, but partsIndex advances only for
                    // files that exist. For example, 3 rows with 2 existing files fill slots 0 and
                    // 1, and slot 2 stays null.
                    MultipartBody.Part[] mediaParts = new MultipartBody.Part[camMediaModels.size()];
                    boolean ifFileExists = false;
                    int partsIndex = 0;
                    for (ZoneProMediaModel zoneProMediaModel : camMediaModels) {
                        // Only the last path segment is kept, and the file is looked up in the
                        // fixed folder. For example, ".../x/abc.jpg" becomes "abc.jpg" in
                        // dalladex.
                        String fileName = zoneProMediaModel.getMediaPath().substring(zoneProMediaModel.getMediaPath().lastIndexOf("/") + 1);
                        File imageFile = new File(mediaDirectory, fileName);
                        // A path whose last segment is the text null has no file to send. Every
                        // media row of this event is deleted and the loop moves on.
                        if (fileName.contentEquals("null")) {
                            zoneProMediaRepo.deleteRow("event_id=?", new String[]{String.valueOf(zoneProMediaModel.getEventId())});
                            continue;
                        }
                        if (imageFile.exists()) {

                            // The form field name is the event's server id, and the file is sent
                            // under its bare name.
                            MultipartBody.Part mediaBody = MultipartBody.Part.createFormData(zoneProEventModel.getServerId(), fileName, RequestBody.create(MediaType.parse("multipart/form-data"), imageFile));
                            mediaParts[partsIndex] = mediaBody;
                            ifFileExists = true;
                            partsIndex++;

                        }

                    }
                    // The request is sent only if at least one file exists. Otherwise the event is
                    // only dropped from this run's list, and its rows and is_media_synced stay as
                    // they were.
                    if (ifFileExists) {
                        intentEvent.put("eventMedia", mediaParts);
                        intentEvent.put("eventId", RequestBody.create(MediaType.parse("text/plain"), zoneProEventModel.getServerId()));
                        // The user source comes from a stored preference here, whereas
                        // EventSyncService reads it from the event model.
                        if (new PrefsConfig().getBooleanValue("IS_GEOTAB_USER"))
                            intentEvent.put("AppUserSource", AppUserSource.GEOTAB_DRIVE.getType());
                        else
                            intentEvent.put("AppUserSource", AppUserSource.ZD_DRIVE.getType());
                        new DataRequest<>(this, DataRequest.RequestType.POST_EVENT_MEDIA, intentEvent, new ResponseCallback<PostEventMediaResponseModel>() {
                            @Override
                            public void onSuccess(PostEventMediaResponseModel model) {
                                //delete the images from the storage
                                try {
                                    // The server returns each stored file as a name plus a media
                                    // type, and their concatenation is looked up in the folder.
                                    // The file is deleted only when at most one media row still
                                    // has its absolute path, so a file referenced by several rows
                                    // is kept.
                                    for (PostEventMediaResponseModel.PostEventMediaResponse response : model.getPostEventMediaResponse()) {
                                        String fileName = response.getFileName() + response.getMediaType();
                                        File imageFile = new File(mediaDirectory, fileName);
                                        if (imageFile.exists()) {
                                            int row = zoneProMediaRepo.getDataRows("media_path=?", new String[]{imageFile.getAbsolutePath()});
                                            if (row <= 1)
                                                imageFile.delete();
                                        }
                                    }
                                    // Media rows are deleted before the event row, both matched by
                                    // the local id, and only then does the next event start.
                                    zoneProMediaRepo.deleteRow("event_id=?", new String[]{String.valueOf(zoneProEventModel.getEventId())});
                                    zoneProEventRepo.deleteRow("id=?", new String[]{String.valueOf(zoneProEventModel.getEventId())});
                                    continueMediaProcess();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    continueMediaProcess();
                                }
                            }

                            @Override
                            public void onFailure(String exception, Boolean apiError) {
                                // Any failed upload ends the whole run, not just this event. The
                                // remaining events wait for the next start.
                                ZDDriverApplication.Companion.setEventMediaSyncingInProgress(false);
                                EventMediaSyncService.this.stopForeground(true);
                                EventMediaSyncService.this.stopSelf();
                            }
                        });
                    } else {
                        continueMediaProcess();
                    }
                } else {
                    continueMediaProcess();
                }
            } catch (Exception e) {
                e.printStackTrace();
                continueMediaProcess();
            }
        }
    }

    private void continueMediaProcess() {
        // Drops the head that was just handled; syncMedia then either stops or takes the new head.
        zoneProEventModels.remove(0);
        syncMedia();
    }
}
