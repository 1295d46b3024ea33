/*
 * Android service that tracks GPS fixes and feeds them into a SpeedTracker. onCreate builds a
 * fused location client and a 1 s high-accuracy request whose fixes are delivered as broadcasts to
 * LocationBroadcastReceiver. onStartCommand acts on the "LOCATION_EVENT" extra: 2 configures the
 * tracker's speed limit and calibration and starts updates, 3 passes the Location in
 * "LocationService.LOCATION" to the tracker, and 4 stops the service on the main thread. Fixes are
 * ignored until a start event has set isTracking. stopTracking, run from stopService, onDestroy
 * and onTaskRemoved, removes updates, releases the tracker and clears the static reference.
 */
package dalladex.lib;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.lang.ref.SoftReference;

public class LocationService extends Service {

    /**
     * Set in onCreate only when it is null, and cleared in stopTracking.
     */
    private static SoftReference<LocationService> instance;

    /* Location Services */
    private PendingIntent locationPendingIntent;
    private FusedLocationProviderClient fusedClient;
    private LocationRequest locationRequest;
    private Location lastLocation;

    private String lastUpdatedTime;

    private Notification foregroundNotification;

    /**
     * Compared with the "LOCATION_EVENT" extra; a missing extra reads as 0 and matches no case,
     * and EVENT_IDLE only sets serviceState.
     */
    private final int EVENT_IDLE		= 1;
    private final int EVENT_START	= 2;
    private final int EVENT_LOCATION	= 3;
    private final int EVENT_STOP		= 4;

    private Bundle savedState;

    /**
     * Gates EVENT_LOCATION: true after EVENT_START, false again after stopTracking.
     */
    private boolean isTracking = false;
    private byte serviceState = -1;

    private SpeedTracker locationTracker = null;

    public LocationService(){

        fusedClient = null;

    }

    @Override
    public void onCreate() {
        super.onCreate();

        if(DriverMonitor.foregroundFlag) {
            this.foregroundNotification = NotificationFactory.createNotification(this);
            // Uses notification id 4444, the same id as EVENT_START, so the second call replaces
            // the first notification.
            startForeground(4444, this.foregroundNotification);
        }

        // Save a soft reference to this instance.
        if(instance == null){
            instance = new SoftReference<LocationService>(this);
        }

        this.serviceState = EVENT_IDLE;

        this.fusedClient = LocationServices.getFusedLocationProviderClient(this);

        /* Create the location tracker instance if
         * it has not been created yet.
         */
        if(this.locationTracker == null)
            this.locationTracker = new SpeedTracker(getApplicationContext());

        this.lastUpdatedTime = "";

        this.savedState = new Bundle();
        if (savedState != null) {

            if (this.savedState.keySet().contains("requesting-location-updates-key")) {
            }

            if (this.savedState.keySet().contains("location-key")) {
                this.lastLocation = this.savedState.getParcelable("location-key");
            }

            if (this.savedState.keySet().contains("last-updated-time-string-key")) {
                this.lastUpdatedTime = this.savedState.getString("last-updated-time-string-key");
            }
        }

        if (this.locationRequest == null) {
            this.locationRequest = new LocationRequest();
        }

        // Asks for a fix every 1000 ms but accepts them as often as every 500 ms, so up to two
        // fixes a second can arrive.
        this.locationRequest.setInterval(1000L);
        this.locationRequest.setFastestInterval(500L);
        this.locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        Intent intent = new Intent(this, LocationBroadcastReceiver.class);
        // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent for this receiver with request
        // code 0; FLAG_MUTABLE lets the location provider add the fix to the intent.
        this.locationPendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // Under START_STICKY the system may restart the service with a null intent, which does
        // nothing here.
        if(intent != null){

            // The final copy lets the Runnable in EVENT_STOP use the start id.
            final int startId2 = startId;
            int activitySpecificEvent = intent.getIntExtra("LOCATION_EVENT", 0);

            switch(activitySpecificEvent){

                case EVENT_START:
                    if(DriverMonitor.foregroundFlag) {
                        this.foregroundNotification = NotificationFactory.createNotification(this);
                        startForeground(4444, this.foregroundNotification);
                    }
                    if(this.locationTracker != null) {
                        this.locationTracker.reset();
                        this.locationTracker.lastCheckTime = SystemClock.elapsedRealtime();
                        // Default limit is 80, or 120 when usSignPackage is set; a live
                        // RideMonitor then replaces it.
                        this.locationTracker.defaultSpeedLimit = 80;
                        if(RideMonitor.usSignPackage)
                            this.locationTracker.defaultSpeedLimit = 120;
                        this.locationTracker.speedLimit = this.locationTracker.defaultSpeedLimit;
                        this.locationTracker.calibrating = true;

                        RideMonitor cc = RideMonitor.getInstance();
                        if(cc != null){
                            // Converts mph to km/h with rounding, for example 65 mph gives 65 *
                            // 1.61 + 0.5 = 105.15, stored as 105.
                            if(cc.adasParams != null)
                                this.locationTracker.defaultSpeedLimit = (int)(cc.adasParams.speedLimitMph * 1.61f + 0.5f);
                            else this.locationTracker.defaultSpeedLimit = 120;
                            this.locationTracker.speedLimit = this.locationTracker.defaultSpeedLimit;

                            if(cc.adasParams != null)
                                this.locationTracker.calibrating = cc.adasParams.calibrating;
                            else this.locationTracker.calibrating = true;

                        }

                        this.locationTracker.active = true;

                    }
                    if (this.fusedClient != null) {

                        try {
                            // Updates go to the PendingIntent, so fixes arrive as broadcasts
                            // rather than callbacks on this object.
                            this.fusedClient.requestLocationUpdates(locationRequest, locationPendingIntent);

                        } catch (SecurityException e) {

                            e.printStackTrace();
                            // A SecurityException, for example a missing location permission, is
                            // reported through the callback as -114.
                            if (DriverMonitor.eventCallback != null) {
                                DriverMonitor.notifyEventCallback(-114, 0, 0);
                            }
                        }

                    }
                    this.isTracking = true;
                    break;

                case EVENT_STOP:

                    // Posting to the main looper runs stopForeground and stopSelfResult after this
                    // command returns.
                    Handler handler = new Handler(this.getMainLooper());
                    handler.post(new Runnable() {

                        @Override
                        public void run() {

                            stopForeground(true);
                            // stopSelfResult stops the service only if startId2 is the latest
                            // start id, so a start received after this stop keeps it running.
                            stopSelfResult(startId2);

                        }

                    });
                    break;

                case EVENT_LOCATION:
                    if(this.isTracking) {

                        Location location = intent.getParcelableExtra("LocationService.LOCATION");

                        SpeedTracker tracker = this.locationTracker;
                        if(tracker != null && location != null){
                            // Publishes this tracker as the shared instance when none is set yet.
                            if(SpeedTracker.instance == null)
                                SpeedTracker.instance = new SoftReference<SpeedTracker>(tracker);
                            if(tracker.active){
                                // This time serves as the timestamp for every tracker field set
                                // from this fix.
                                tracker.lastAlertTime = SystemClock.elapsedRealtime();
                                long locationTimeNow = tracker.lastAlertTime;
                                boolean usable = false;
                                boolean hasSpeedAccuracy = false;
                                float speed = -1.0f;
                                float bearing = 0.0f;
                                float horizontalAccuracy = 0.0f;
                                double latitude = 0;
                                double longitude = 0;
                                double altitude = 0;

                                if(location != null){

                                    longitude = location.getLongitude();
                                    latitude = location.getLatitude();
                                    speed = location.getSpeed();
                                    bearing = location.getBearing();
                                    altitude = location.getAltitude();
                                    horizontalAccuracy = location.getAccuracy();

                                    // only fixes accurate to 50 m count as usable
                                    if(location.hasAccuracy() && (horizontalAccuracy <= 50.0f))
                                        usable = true;

                                    if(location.hasSpeed())
                                        hasSpeedAccuracy = true;
                                    tracker.lastFixTime = locationTimeNow;

                                    if(usable){
                                        tracker.lastLatitude = (float)latitude;
                                        tracker.lastLongitude = (float)longitude;
                                    }else{
                                        // -1 in both coordinates marks the last fix as not usable.
                                        tracker.lastLatitude = -1.0f;
                                        tracker.lastLongitude = -1.0f;
                                    }


                                    tracker.lastGpsTime = tracker.lastFixTime;
                                    // -1 marks an unknown speed when the provider gave none.
                                    if(!hasSpeedAccuracy) speed = -1.0f;

                                    // Calibration and speed-limit updates are skipped while the
                                    // stationary or overspeed flag is set.
                                    if(tracker.stationaryFlag || tracker.overspeedFlag){

                                    }else{
                                        tracker.updateCalibration(tracker.lastAlertTime);
                                        tracker.updateSpeedLimit(speed, tracker.lastAlertTime);
                                    }

                                }
                                if(DriverMonitor.eventCallback != null){

                                    SpeedTracker.getScaleFactor();

                                }

                                // A valid speed is kept in lastAltitude; when this fix has none,
                                // the speed stored from an earlier fix is reused.
                                if(hasSpeedAccuracy || (speed >= 0.0f)){
                                    tracker.lastAltitude = speed;
                                }else{
                                    speed = tracker.lastAltitude;
                                }

                                if(!tracker.stationaryFlag){

                                    if(!tracker.overspeedFlag) {
                                        // Ring buffer of the last 10 speeds and times; after slot
                                        // 9 bufferIndex wraps to 0.
                                        tracker.speedBuffer[tracker.bufferIndex] = speed;
                                        tracker.timeBuffer[tracker.bufferIndex] = tracker.lastAlertTime;
                                        tracker.bufferIndex = (tracker.bufferIndex + 1) % 10;
                                    }

                                    /* Obtain a lock on the data */
                                    synchronized(tracker.dataLock){
                                        tracker.longitude = (float)longitude;
                                        tracker.latitude = (float)latitude;
                                        tracker.accelX = -1.0f;
                                        tracker.bearing = bearing;
                                        tracker.accelY = (float)altitude;
                                        tracker.accuracy = horizontalAccuracy;
                                        if(!tracker.overspeedFlag){
                                            tracker.speed = speed;
                                            tracker.hasFix = hasSpeedAccuracy;
                                        }
                                    }
                                    tracker.lastStatusTime = locationTimeNow;
                                    if(hasSpeedAccuracy){
                                        if(!tracker.overspeedFlag){
                                            // lastSensorTime advances only on fixes that report a
                                            // speed.
                                            tracker.lastSensorTime = locationTimeNow;
                                        }
                                    }

                                    if(usable) {
                                        // Distance is only updated from fixes accurate to 50 m.
                                        tracker.updateDistance(tracker.lastStatusTime);
                                    }

                                    SpeedTracker.verifyDeviceConfig();
                                }
                                if(usable){
                                    // A usable fix is also copied into these tracker fields before
                                    // initialize() is called.
                                    tracker.maxAccel = (float)latitude;
                                    tracker.averageSpeed = (float)longitude;
                                    tracker.peakX = horizontalAccuracy;
                                    tracker.peakY = bearing;
                                    tracker.peakZ = (float)altitude;
                                    tracker.minAccel = speed;

                                    tracker.initialize();
                                }

                            }
                        }

                    }
                    break;
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed, with a null
        // intent.
        return Service.START_STICKY;
    }

    @Override
    public boolean stopService(Intent name) {

        // Removes updates and releases the tracker before the framework stops the named service.
        stopTracking();

        return super.stopService(name);
    }


    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients can start the service but not bind to it.
        return null;
    }

    private void stopTracking(){
        // Both objects are needed to remove updates; an exception is only printed, so cleanup
        // continues.
        if((this.fusedClient != null) && (this.locationPendingIntent != null)){
            try{
                this.fusedClient.removeLocationUpdates(this.locationPendingIntent);


            }catch(Exception e){
                e.printStackTrace();

            }
        }
        this.isTracking = false;
        if(DriverMonitor.foregroundFlag) {
            stopForeground(true);
        }
        if(this.locationTracker != null) {

            this.locationTracker.release();
            // Nulling the tracker makes later stopTracking calls skip release, and the next
            // onCreate builds a new one.
            this.locationTracker = null;
        }
        // Clearing the reference lets the next onCreate store the new instance.
        instance = null;
    }

    // callback on service is destroyed.
    @Override
    public void onDestroy() {
        stopTracking();

        super.onDestroy();
        stopSelf();

    }

    // callback when user has remove the application
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        stopTracking();

        super.onTaskRemoved(rootIntent);
        stopSelf();

    }

    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Writes under the keys that onCreate looks for when restoring location and time.
        savedInstanceState.putParcelable("location-key", this.lastLocation);
        savedInstanceState.putString("last-updated-time-string-key", this.lastUpdatedTime);

    }
}
