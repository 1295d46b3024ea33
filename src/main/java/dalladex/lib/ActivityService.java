/*
 * Runs activity recognition updates from Google Play services and writes each delivered sample
 * into a SensorBuffer. Commands arrive as start intents carrying an "ACTIVITY_EVENT" code. A start
 * event asks the recognition client to deliver updates to a broadcast PendingIntent aimed at
 * ActivityBroadcastReceiver. Sample events are recorded only once that request has succeeded and
 * set updatesActive. A stop event stops the service on the main thread. onCreate builds the
 * client, buffer and PendingIntent, and stopService, onDestroy and onTaskRemoved all remove the
 * updates and release the buffer.
 */
package dalladex.lib;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.lang.ref.SoftReference;

public class ActivityService extends Service {
	/**
	 * Codes matched against the "ACTIVITY_EVENT" extra; an intent without it reads 0 and falls to
	 * the default branch.
	 */
	private final int eventIdle = 1, eventStartUpdates = 2, eventSample = 3, eventStop = 4;
	private PendingIntent pendingIntent;
	private Notification notification;
	private boolean updatesActive = false;
	/**
	 * Interval in milliseconds passed to requestActivityUpdates.
	 */
	private long updateIntervalMs = 1000;
	private Bundle extras;
	private SensorBuffer activityBuffer = null;

	private ActivityRecognitionClient recognitionClient = null;

	/**
	 * This class only clears the flag, once an update removal task completes either way.
	 */
	static boolean activityRunning = false;

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		super.onStartCommand(intent, flags, startId);
		// A START_STICKY restart can deliver a null intent, which skips every event and the
		// wakeful completion.
		if (intent != null) {
			switch (intent.getIntExtra("ACTIVITY_EVENT", 0)) {
				case eventStartUpdates:
					if (DriverMonitor.foregroundFlag) {
						notification = NotificationFactory.createNotification(this);
						startForeground(4444, notification);
					}
					if (activityBuffer != null) {
						activityBuffer.reset();
						activityBuffer.ready = true;
					}
					// updatesActive changes only when this task finishes, so sample events
					// arriving before success are ignored.
					Task<Void> startTask = recognitionClient.requestActivityUpdates(updateIntervalMs, pendingIntent);
					startTask.addOnSuccessListener(new OnSuccessListener<Void>() {
						@Override
						public void onSuccess(Void result) {
							updatesActive = true;
						}
					});
					startTask.addOnFailureListener(new OnFailureListener() {
						@Override
						public void onFailure(Exception e) {
							updatesActive = false;
						}
					});
					break;
				case eventIdle:
					break;
				case eventSample:
					if (updatesActive) {
						// The confidence extra goes to the value arrays and the type extra to the
						// time arrays, kept under their names as they stand.
						int value = intent.getIntExtra("ActivityService.ACTIVITY_CONFIDENCE", 0);
						int rate = intent.getIntExtra("ActivityService.ACTIVITY_TYPE", 0);
						if (activityBuffer != null) {
							// The buffer is published through the soft reference only while none
							// is set or the set one was collected.
							if (SensorBuffer.instance == null || SensorBuffer.instance.get() == null) {
								SensorBuffer.instance = new SoftReference<SensorBuffer>(activityBuffer);
							}
							activityBuffer.timeHistory[activityBuffer.head] = rate;
							activityBuffer.valueHistory[activityBuffer.head] = value;
							// For head 4: the sample is written at slot 4, cursor takes the
							// previous sampleCount, sampleCount becomes 4 and head becomes 5,
							// wrapping at historySize.
							activityBuffer.cursor = activityBuffer.sampleCount;
							activityBuffer.sampleCount = activityBuffer.head;
							activityBuffer.head = (activityBuffer.head + 1) % (activityBuffer.historySize);
							activityBuffer.rawTimes[activityBuffer.rawCount] = rate;
							activityBuffer.rawValues[activityBuffer.rawCount] = value;
							// The raw index wraps at 200 and the slow index at 60, independent of
							// head.
							activityBuffer.rawCount = (activityBuffer.rawCount + 1) % 200;
							activityBuffer.slowTimes[activityBuffer.slowCount] = rate;
							activityBuffer.slowValues[activityBuffer.slowCount] = value;
							activityBuffer.slowCount = (activityBuffer.slowCount + 1) % 60;
							// Alternate the latest sample between the primary and the secondary slot
							if (activityBuffer.updating.compareAndSet(false, true)) {
								activityBuffer.value = value;
								activityBuffer.rate = rate;
							} else {
								// Samples one, two and three land in the primary, secondary and
								// primary slots, because each failed compareAndSet clears the flag
								// for the next sample.
								activityBuffer.updating.set(false);
								activityBuffer.altValue = value;
								activityBuffer.altRate  = rate;
							}
						}
					}
					break;
				case eventStop:
					// Stopping is posted to the main looper, and stopSelfResult stops the service
					// only if startId is still the latest start request.
					Handler mainHandler = new Handler(getMainLooper());
					final ActivityService service = this;
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
								service.stopForeground(true);
								stopSelfResult(startId);
						}
					});
					break;
				default:
					break;
			}
			// Runs for every non-null intent after the switch, whatever its event code.
			ActivityBroadcastReceiver.completeWakefulIntent(intent);
		}
		return Service.START_STICKY;
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public void onDisconnected() {
	}

	public void onSaveInstanceState(Bundle outState) {

	}

	@Override
	public boolean stopService(Intent name) {
		stopActivityUpdates();
		boolean res = super.stopService(name);
		return res;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		if (DriverMonitor.foregroundFlag) {
			notification = NotificationFactory.createNotification(this);
			startForeground(4444, notification);
		}
		if (recognitionClient == null)
			recognitionClient = new ActivityRecognitionClient(this);
		if (activityBuffer == null)
			activityBuffer = new SensorBuffer();
		if (extras == null)
			extras = new Bundle();
		// FLAG_CANCEL_CURRENT cancels any earlier PendingIntent for this receiver, and
		// FLAG_MUTABLE lets Play services add the recognition result to the delivered intent.
		pendingIntent = PendingIntent.getBroadcast(this, 0, new Intent(this, ActivityBroadcastReceiver.class), PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);
	}

	private void stopActivityUpdates() {
		// Removal runs only when both the client and the PendingIntent exist; its outcome clears
		// updatesActive and activityRunning asynchronously.
		if (recognitionClient != null && pendingIntent != null) {
			try {
				Task<Void> removeTask = recognitionClient.removeActivityUpdates(pendingIntent);
				removeTask.addOnSuccessListener(new OnSuccessListener<Void>() {
					@Override
					public void onSuccess(Void result) {
						updatesActive = false;
						activityRunning = false;
					}
				});
				removeTask.addOnFailureListener(new OnFailureListener() {
					@Override
					public void onFailure(Exception e) {
						updatesActive = false;
						activityRunning = false;
					}
				});
			} catch (Exception e) { e.printStackTrace(); }
		}
		if (DriverMonitor.foregroundFlag)
			stopForeground(true);
		if (activityBuffer != null) {
			activityBuffer.release();
			// Nulling the buffer makes later sample events skip all writes, and a new start event
			// no longer resets it.
			activityBuffer = null;
		}
	}

	@Override
	public void onDestroy() {
		stopActivityUpdates();
		super.onDestroy();
		stopSelf();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		stopActivityUpdates();
		super.onTaskRemoved(rootIntent);
		stopSelf();
	}
}
