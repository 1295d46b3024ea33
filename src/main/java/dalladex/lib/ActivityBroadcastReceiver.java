/*
 * Turns each activity-recognition broadcast into a start of ActivityService, carrying the most
 * probable activity's type and confidence under event code 3. startWakefulService holds a wake
 * lock until the service completes the intent, so the device stays awake between the two.
 */
package dalladex.lib;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

/**
 * Receives activity-recognition results and hands the most probable activity to ActivityService
 * (event 3); the service completes the wakeful intent.
 */
public final class ActivityBroadcastReceiver extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!ActivityRecognitionResult.hasResult(intent)) {
            return;
        }
        // Only the top candidate is passed on; the other activities in the result are dropped.
        DetectedActivity activity = ActivityRecognitionResult.extractResult(intent).getMostProbableActivity();
        Intent sample = new Intent(context, ActivityService.class);
        sample.putExtra("ACTIVITY_EVENT", 3);
        sample.putExtra("ActivityService.ACTIVITY_CONFIDENCE", activity.getConfidence());
        sample.putExtra("ActivityService.ACTIVITY_TYPE", activity.getType());
        startWakefulService(context, sample);
    }
}
