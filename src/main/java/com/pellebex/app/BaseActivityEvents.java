/*
 * Static helpers that screens and services share, with no state of their own beyond the prefs, the
 * database and the application object. The server actions (log out, trailer list, FCM token, log
 * upload) each send one DataRequest and do their local work in its callback; the screen-bound ones
 * hold a spinner that both callbacks dismiss. The trip helpers read the current trip's ids, user,
 * vehicle, last fix and time zone from PrefsConfig and ZDDriverApplication. saveTripStatus with
 * START must come before insertEventIntoDB builds a trip's events, because START creates the trip
 * ids those events copy; STOP writes the row and then clears them. playBeepSound and
 * runInForeground give the audible and notification side.
 */
package com.pellebex.app;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.Snackbar;
import android.support.v4.app.NotificationCompat;
import android.view.View;

import com.pellebex.R;
import com.pellebex.app.utils.StringUtil;
import com.pellebex.app.utils.Toaster;
import com.pellebex.core.enums.EventType;
import com.pellebex.core.enums.TripStatus;
import com.pellebex.core.interfaces.ResponseCallback;
import com.pellebex.core.models.BaseModel;
import com.pellebex.core.models.PullLogModel;
import com.pellebex.core.models.TrailerModel;
import com.pellebex.core.models.TripModel;
import com.pellebex.core.models.ZoneProEventModel;
import com.pellebex.infra.db.SQLiteDataHelper;
import com.pellebex.infra.db.repositories.TrailerRepo;
import com.pellebex.infra.db.repositories.TripRepo;
import com.pellebex.infra.db.repositories.VehicleLocationRepo;
import com.pellebex.infra.db.repositories.ZoneProEventRepo;
import com.pellebex.infra.netio.DataRequest;
import com.pellebex.infra.prefs.PrefsConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.UUID;

/**
 * The actions the screens and services share: log out, the trailer save, the foreground
 * notification, events and their beeps, the FCM token and the device log.
 */
public class BaseActivityEvents {

    /**
     * Id of the single notification channel that every service using runInForeground posts to.
     */
    private static final String CHANNEL_ID = "zddriveandroid";
    /**
     * A beep starts every BEEP_GAP_MILLIS and lasts BEEP_MILLIS, so each beep is followed by 200
     * ms of silence.
     */
    private static final int BEEP_MILLIS = 200;
    private static final int BEEP_GAP_MILLIS = 400;

    /**
     * Tells the server, then forgets the user: the user's prefs (the server address, the FCM
     * token and remembered credentials stay) and tables (SQLiteDataHelper.clearDB), and goes back
     * to the login screen.
     */
    public static void logOutUser(final Activity activity) {
        HashMap<String, Object> params = new HashMap<>();
        // The server learns whether local rows are still waiting to upload, since clearDB below
        // drops them once the logout succeeds.
        params.put("isDataSynced", isDataSynced(activity));
        final ProgressDialog progressDialog = ZDDriverApplication.Companion.getAppContext().createSpinner(activity);
        progressDialog.show();
        new DataRequest<>(activity, DataRequest.RequestType.LOGOUT, params, new ResponseCallback<BaseModel>() {
            @Override
            public void onSuccess(BaseModel data) {
                progressDialog.dismiss();
                // Location capture stops only after the server accepts the logout; on failure the
                // session and services are left as they were.
                ZDDriverApplication.Companion.getAppContext().stopLocationService();
                PrefsConfig prefsConfig = new PrefsConfig();
                // These values are read before clearPrefs wipes everything, then written back
                // selectively.
                String serverUrl = prefsConfig.getString("SERVER_URL");
                String clientKey = prefsConfig.getString("ClientKey");
                boolean remembered = prefsConfig.getBooleanValue("LOGIN_CREDENTIALS_PERSISTED");
                String userName = prefsConfig.getString("Username");
                String password = prefsConfig.getString("Password");
                prefsConfig.clearPrefs();
                // An empty address or client key is not written back, so the cleared prefs keep no
                // blank entry.
                if (serverUrl.length() > 0)
                    prefsConfig.setString("SERVER_URL", serverUrl);
                if (clientKey.length() > 0)
                    prefsConfig.setString("ClientKey", clientKey);
                // User name and password come back only when the remember-me flag was set;
                // otherwise the login form starts empty.
                if (remembered) {
                    prefsConfig.setBooleanValue("LOGIN_CREDENTIALS_PERSISTED", true);
                    prefsConfig.setString("Username", userName);
                    prefsConfig.setString("Password", password);
                }
                SQLiteDataHelper.clearDB();

                Intent intent = new Intent(activity, LoginActivity.class);
                // NEW_TASK with CLEAR_TASK removes every screen of the task, so Back from the
                // login screen cannot return to a signed-in screen.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                activity.startActivity(intent);
                activity.finish();
            }

            @Override
            public void onFailure(String message, Boolean showToast) {
                progressDialog.dismiss();
                Toaster.showLongToast(message);
            }
        });
    }

    /**
     * True when no event, trip or location of this device still waits for the server.
     */
    private static boolean isDataSynced(Context context) {
        try {
            // All three counts must be zero. Any vehicle_location row counts, because the
            // selection is null, while events count when either the event or its media is unsent.
            return new ZoneProEventRepo(context).getDataRows("is_event_synced=0 OR is_media_synced=0", null) == 0
                    && new TripRepo(context).getDataRows("is_synced=0", null) == 0
                    && new VehicleLocationRepo(context).getDataRows(null, null) == 0;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The menu is closed while a trip is tracked.
     */
    public static void showSnackBar(Activity activity, View view) {
        Snackbar.make(view, activity.getString(R.string.menu_disabled_while_tracking_text), Snackbar.LENGTH_SHORT).show();
    }

    /**
     * Attaches the listed trailers to the selected vehicle, on the server and in the trailer table,
     * then goes on: from the attached-trailers review to the trip screen, otherwise back.
     */
    public static void updateTrailerList(final Activity activity, final ArrayList<TrailerModel> trailerModels) {
        // Only the ids go to the server; an empty list sends an empty TrailerIds.
        ArrayList<Long> trailerIds = new ArrayList<>(0);
        for (TrailerModel trailerModel : trailerModels) {
            trailerIds.add(trailerModel.getId());
        }
        HashMap<String, Object> postData = new HashMap<>();
        // The vehicle is the one stored in the prefs, not one passed in by the caller.
        postData.put("VehicleId", new PrefsConfig().getLongValue("VehicleId"));
        postData.put("TrailerIds", trailerIds);
        final ProgressDialog progressDialog = ZDDriverApplication.Companion.getAppContext().createSpinner(activity);
        progressDialog.show();
        new DataRequest<>(activity, DataRequest.RequestType.UPDATE_TRAILER_LIST, postData, new ResponseCallback<BaseModel>() {
            @Override
            public void onSuccess(BaseModel data) {
                progressDialog.dismiss();
                try {
                    TrailerRepo trailerRepo = new TrailerRepo(activity);
                    // Every stored trailer is first marked unselected and written, then the listed
                    // ones are marked selected and written. The second batch runs last, so a
                    // trailer in both lists ends up selected.
                    ArrayList<TrailerModel> stored = trailerRepo.getRecords(null, null, null, null);
                    for (TrailerModel model : stored)
                        model.setSelected(false);
                    for (TrailerModel model : trailerModels)
                        model.setSelected(true);
                    trailerRepo.applyBatch(trailerRepo.constructOperation(stored));
                    trailerRepo.applyBatch(trailerRepo.constructOperation(trailerModels));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Only AttachedTrailersActivity continues to the trip screen; any other caller
                // just closes and returns to the screen beneath.
                if (activity instanceof AttachedTrailersActivity)
                    activity.startActivity(new Intent(activity, ZoneProActivity.class));
                activity.finish();
            }

            @Override
            public void onFailure(String message, Boolean showToast) {
                progressDialog.dismiss();
                Toaster.showLongToast(message);
            }
        });
    }

    /**
     * Builds the event of the current trip (ids from the prefs, place from the last fix, time in
     * the vehicle's zone); the caller stores it.
     */
    public static ZoneProEventModel insertEventIntoDB(EventType eventType, long timeInMillis, int detectedValue, int severity, boolean isEvent) {
        PrefsConfig prefsConfig = new PrefsConfig();
        ZoneProEventModel event = new ZoneProEventModel();
        // The event id is its timestamp in milliseconds, so two events built with the same
        // timeInMillis get the same id.
        event.setEventId(timeInMillis);
        event.setTimestamp(timeInMillis);
        event.setEventType(eventType.getType());
        event.setEventValue(detectedValue);
        event.setEventViolationValue(severity);
        event.setEvent(isEvent);
        event.setUserId(prefsConfig.getLongValue("UserId"));
        event.setVehicleId(prefsConfig.getLongValue("VehicleId"));
        event.setVehicleDeviceId(prefsConfig.getLongValue("VehicleDeviceId"));
        event.setTripId(prefsConfig.getLongValue("VehicleDeviceTripId"));
        event.setTripUuid(prefsConfig.getString("VehicleDeviceTripGuid"));
        // Only a BEGIN_TRIP event is flagged as the start of the trip.
        event.setStartTrip(eventType == EventType.BEGIN_TRIP);
        event.setToken(prefsConfig.getToken());
        event.setGeotabUser(prefsConfig.getBooleanValue("IS_GEOTAB_USER"));
        event.setZoneProSdkVer(prefsConfig.getString("ZoneProSdkVersion"));
        // Date is the current UTC time, while LocalToVehicleTime formats the given timeInMillis,
        // so the two can differ for an event built after the fact.
        event.setDate(StringUtil.getCurrentTimeInUTC());
        event.setLocalToVehicleTime(StringUtil.getDate(timeInMillis));

        Location location = ZDDriverApplication.Companion.getCurrentLocation();
        // Without a fix, the position fields keep whatever ZDDriverApplication's model defaults
        // are.
        if (location != null) {
            event.setLatitude(location.getLatitude());
            event.setLongitude(location.getLongitude());
            event.setAltitude(location.getAltitude());
            event.setBearing(location.getBearing());
            event.setAccuracy(location.getAccuracy());
        }
        event.setSpeed(ZDDriverApplication.Companion.getBlipSpeed());

        // The vehicle's zone when the application has one, else the device zone.
        TimeZone timeZone = ZDDriverApplication.Companion.getTimezone() != null ? ZDDriverApplication.Companion.getTimezone() : TimeZone.getDefault();
        event.setTimeZone(timeZone.getID());
        // Raw offset in minutes, ignoring daylight saving: for a zone at UTC minus 5 hours,
        // -18000000 / 60000 = -300.
        event.setOffset(timeZone.getRawOffset() / 60000);
        // True whenever the zone observes daylight saving at all, regardless of whether it is in
        // effect at this moment.
        event.setDayLightSaving(timeZone.getDSTSavings() != 0);
        event.setCountryCode(ZDDriverApplication.Companion.getCountryCode());
        // The same units as the vehicle_location rows: 334 when the Vienna speed unit is set.
        event.setSpeedUnit(ZDDriverApplication.Companion.getSpeedUnit() > 0 ? 334 : 335);
        return event;
    }

    /**
     * Stores a status of the running trip in its trip_table row, which TripSyncService sends.
     * START begins a trip: a new VehicleDeviceTripId (the local key of its events, locations and
     * row) and VehicleDeviceTripGuid (how the server knows it), and IsStartTrip for the first
     * location sync. STOP ends it and clears both.
     */
    public static void saveTripStatus(TripStatus status) {
        try {
            PrefsConfig prefsConfig = new PrefsConfig();
            // A new trip id is the start time in milliseconds; IsStartTrip is the flag the
            // location sync reads for its first upload.
            if (status == TripStatus.START) {
                prefsConfig.setLongValue("VehicleDeviceTripId", System.currentTimeMillis());
                prefsConfig.setString("VehicleDeviceTripGuid", UUID.randomUUID().toString());
                prefsConfig.setBooleanValue("IsStartTrip", true);
            }
            // Every status after START finds its row through the trip id kept in the prefs, so a
            // second START for the same trip is not possible without a new id.
            String[] tripId = new String[]{String.valueOf(prefsConfig.getLongValue("VehicleDeviceTripId"))};
            TripRepo tripRepo = new TripRepo(ZDDriverApplication.Companion.getAppContext());
            TripModel trip = tripRepo.getRecord(null, "trip_id=?", tripId, null);
            // A missing row is created with the trip's fixed fields; an existing row keeps them
            // and has only its status, time and position refreshed.
            boolean isNew = trip == null;
            if (isNew) {
                trip = new TripModel();
                trip.setTripId(prefsConfig.getLongValue("VehicleDeviceTripId"));
                trip.setUuid(prefsConfig.getString("VehicleDeviceTripGuid"));
                trip.setUserId(prefsConfig.getLongValue("UserId"));
                trip.setVehicleId(prefsConfig.getLongValue("VehicleId"));
                trip.setVehicleDeviceId(prefsConfig.getLongValue("VehicleDeviceId"));
                trip.setToken(prefsConfig.getToken());
                trip.setGeotabUser(prefsConfig.getBooleanValue("IS_GEOTAB_USER"));
                trip.setZoneProSdkVer(prefsConfig.getString("ZoneProSdkVersion"));
                trip.setStartDateTime(StringUtil.getCurrentTimeInUTC());
            }
            trip.setTripStatus(status.getStatus());
            trip.setTripStatusDateTime(StringUtil.getCurrentTimeInUTC());
            trip.setLocalToVehicleTime(StringUtil.getDate(System.currentTimeMillis()));
            // STOP uses the same status time as its end time, so the two match exactly.
            if (status == TripStatus.STOP) {
                trip.setEndDateTime(trip.getTripStatusDateTime());
            }
            Location location = ZDDriverApplication.Companion.getCurrentLocation();
            if (location != null) {
                trip.setLatitude(location.getLatitude());
                trip.setLongitude(location.getLongitude());
                trip.setAltitude(location.getAltitude());
                trip.setBearing(location.getBearing());
                trip.setAccuracy(location.getAccuracy());
            }
            trip.setSpeed(ZDDriverApplication.Companion.getBlipSpeed());
            TimeZone timeZone = ZDDriverApplication.Companion.getTimezone() != null ? ZDDriverApplication.Companion.getTimezone() : TimeZone.getDefault();
            trip.setTimeZone(timeZone.getID());
            trip.setOffset(timeZone.getRawOffset() / 60000);
            trip.setDayLightSaving(timeZone.getDSTSavings() != 0);
            trip.setCountryCode(ZDDriverApplication.Companion.getCountryCode());
            trip.setSpeedUnit(ZDDriverApplication.Companion.getSpeedUnit() > 0 ? 334 : 335);
            // Every status change marks the row unsent, so the sync service started below uploads
            // it again.
            trip.setSynced(false);
            if (isNew) {
                tripRepo.insert(trip);
            } else {
                tripRepo.update(trip, "trip_id=?", tripId);
            }
            // The ids are removed only after the row is written, since the write above still needs
            // them.
            if (status == TripStatus.STOP) {
                prefsConfig.remove("VehicleDeviceTripId");
                prefsConfig.remove("VehicleDeviceTripGuid");
            }
            // Runs after every successful write; any exception skips it and is only logged.
            ZDDriverApplication.Companion.getAppContext().startTripSyncService();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * beepCount short beeps, then the text spoken.
     */
    public static void playBeepSound(final int beepCount, final String ttsText) {
        // One generator serves all the beeps and is released in the final runnable, after the last
        // beep has been scheduled.
        final ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
        Handler handler = new Handler(Looper.getMainLooper());
        // Beep i starts at i × 400 ms. With beepCount 3, beeps start at 0, 400 and 800 ms, and the
        // release and speech follow at 1200 ms.
        for (int i = 0; i < beepCount; i++) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, BEEP_MILLIS);
                }
            }, (long) i * BEEP_GAP_MILLIS);
        }
        // With beepCount 0 this runs at once, so the text is spoken with no beep.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                toneGenerator.release();
                ZDDriverApplication.Companion.getAppContext().speakTTS(ttsText);
            }
        }, (long) beepCount * BEEP_GAP_MILLIS);
    }

    /**
     * Sends the FCM token FCMService stored to the server, for the signed-in session.
     */
    public static void updateFCMToken(Activity activity) {
        String clientKey = new PrefsConfig().getString("ClientKey");
        // Without a client key no request is sent.
        if (clientKey.length() == 0) {
            return;
        }
        HashMap<String, Object> params = new HashMap<>();
        params.put("UserSession", new PrefsConfig().getToken());
        params.put("ClientKey", clientKey);
        // Both callbacks ignore the outcome, so a failed update is neither retried nor shown.
        new DataRequest<>(activity, DataRequest.RequestType.UPDATE_FCM_TOKEN, params, new ResponseCallback<BaseModel>() {
            @Override
            public void onSuccess(BaseModel data) {
            }

            @Override
            public void onFailure(String message, Boolean showToast) {
            }
        });
    }

    /**
     * The notification of the foreground services.
     */
    public static Notification runInForeground(Service service) {
        // Notification channels exist only from Android O; registering the same id again on each
        // call does not create a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, service.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        // Low importance keeps it silent, and setOngoing stops the user from swiping it away while
        // the service runs.
        return new NotificationCompat.Builder(service, CHANNEL_ID)
                .setContentTitle(service.getString(R.string.app_name))
                .setContentText(service.getString(R.string.service_running_text))
                .setSmallIcon(R.mipmap.app_notification)
                .setOngoing(true)
                .build();
    }

    /**
     * Sends the log file of the day the server asked for (dateDifference days back).
     * UPLOAD_DEVICE_LOG_PENDING stays set until the server has it.
     */
    public static void uploadLogFile(PullLogModel pullLogModel) {
        // The pending flag is set before the request; onFailure leaves it set, and only onSuccess
        // removes it.
        new PrefsConfig().setBooleanValue("UPLOAD_DEVICE_LOG_PENDING", true);
        HashMap<String, Object> params = new HashMap<>();
        params.put("LOG_DAY", pullLogModel.getDateDifference());
        params.put("LogId", pullLogModel.getLogId());
        new DataRequest<>(ZDDriverApplication.Companion.getAppContext(), DataRequest.RequestType.UPLOAD_DEVICE_LOG, params, new ResponseCallback<BaseModel>() {
            @Override
            public void onSuccess(BaseModel data) {
                new PrefsConfig().remove("UPLOAD_DEVICE_LOG_PENDING");
            }

            @Override
            public void onFailure(String message, Boolean showToast) {
            }
        });
    }

    /**
     * The trip's covered distance (metres, summed from its fixes) and its guid; 0 and "" for a
     * trip not in the table.
     */
    public static Object[] getCoveredDistance(long tripId) {
        // Element 0 is a Double and element 1 a String, so callers cast by position; these
        // defaults are also returned when the lookup throws.
        Object[] result = new Object[]{0.0, ""};
        try {
            TripModel trip = new TripRepo(ZDDriverApplication.Companion.getAppContext()).getRecord(null, "trip_id=?",
                    new String[]{String.valueOf(tripId)}, null);
            if (trip != null) {
                result[0] = trip.getDistance();
                result[1] = trip.getUuid() != null ? trip.getUuid() : "";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
