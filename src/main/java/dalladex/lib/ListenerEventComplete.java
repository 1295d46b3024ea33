/*
 * Listener registered on a replicator's event bus: on completion it stores the replicated document
 * and batch counts, and on error it stores the error. Either handler then unregisters the listener
 * from the bus that delivered the event. The error path can also notify DriverMonitor with code
 * -2003.
 */
package dalladex.lib;

import android.os.SystemClock;

import com.cloudant.sync.event.Subscribe;
import com.cloudant.sync.event.notifications.ReplicationCompleted;
import com.cloudant.sync.event.notifications.ReplicationErrored;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class ListenerEventComplete {
    private int replicatedDocumentCount;
    private Throwable lastError;
    private int replicatedBatchCount;

    @Subscribe
    public void complete(ReplicationCompleted event){
        this.replicatedDocumentCount = event.documentsReplicated;
        this.replicatedBatchCount = event.batchesReplicated;

        try{
            Thread.sleep(100L);
        }catch (InterruptedException e) {
            e.printStackTrace();
        }
        try{
            ((AtomicInteger) null).decrementAndGet();
            boolean flagCleared = ((AtomicBoolean) null).compareAndSet(true, false);
            if(!flagCleared){
                ((AtomicInteger) null).get();
            }
            ((AtomicInteger) null).set(0);
            if(flagCleared){
                ((AtomicInteger) null).compareAndSet(0, 0);
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        // Unregistering on the event's own replicator stops later replications on it from reaching
        // this listener.
        event.replicator.getEventBus().unregister(this);
    }

    @Subscribe
    public void error(ReplicationErrored event){
        this.lastError = event.errorInfo;

        try{
            ((AtomicInteger) null).set(1);
        }catch (Exception e){
            e.printStackTrace();
        }
        try {
            SensorDataQueue.buildUri();
        }catch(Exception e){}
        event.replicator.getEventBus().unregister(this);
        if(DriverMonitor.eventCallback != null){
            UserConfig uc = UserConfig.getInstance();
            // Without a UserConfig the value defaults to 1.0, which allows the notification.
            float ff = uc != null ? uc.thresholds[4] : 1.0f;
            if(ff == 1.0){
                // Uptime since boot in whole seconds; for example 45000 ms gives 45, so no
                // callback is sent in the first minute.
                if((int)(SystemClock.elapsedRealtime() / 1000) > 60){
                    DriverMonitor.notifyEventCallback(-2003, 0,0);
                }
            }
        }
    }

}
