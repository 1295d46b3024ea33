/*
 * Turns a fused location update into a LocationService command: the last fix of the batch is sent
 * with LOCATION_EVENT 3, the same way RideMonitor.pushLocation sends the client's own fixes.
 */
package dalladex.lib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.google.android.gms.location.LocationResult;

/**
 * Receives the fused provider's fixes and hands the last one to LocationService (event 3).
 */
public final class LocationBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts without a location result, and results whose last location is null, start
        // nothing.
        if (!LocationResult.hasResult(intent)) {
            return;
        }
        Location location = LocationResult.extractResult(intent).getLastLocation();
        if (location != null) {
            Intent update = new Intent(context, LocationService.class);
            update.putExtra("LOCATION_EVENT", 3);
            update.putExtra("LocationService.LOCATION", location);
            context.startService(update);
        }
    }
}
