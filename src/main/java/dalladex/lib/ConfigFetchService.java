/*
 * Loads stored preferences through PrefStore.load on a worker thread and then stops itself; launch
 * starts it with an explicit intent from any Context.
 */
package dalladex.lib;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public class ConfigFetchService extends Service {
    private boolean started = false ;

    static void launch(Context context) {
        Intent intent = new Intent(context, ConfigFetchService.class) ;
        context.startService(intent) ;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // The flag keeps repeated start commands to one service instance from spawning more loader
        // threads; it resets only when the system creates a new service instance.
        if (!started) {
            started = true;
            Runnable runnable = () -> {
                PrefStore.load(getApplicationContext()) ;
                stopSelf() ;
            } ;

            new Thread(runnable, "ConfigFetchService").start() ;
        }

        return START_REDELIVER_INTENT;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
