package dalladex.lib;

import android.content.Context;
import android.os.PowerManager;
import android.view.SurfaceHolder;

/**
 * Runs preview setup on the owner. On success it makes sure a wake lock is held. One cameraLock
 * permit is always released.
 */
final class FrontCameraPreviewThread$1 implements Runnable {

    private FrontCameraPreviewThread owner;
    private SurfaceHolder holder;
    private RecorderService session;

    FrontCameraPreviewThread$1(FrontCameraPreviewThread owner, SurfaceHolder holder, RecorderService session) {
        this.owner = owner;
        this.holder = holder;
        this.session = session;
    }

    public final void run() {
        try {
            if(this.owner.startPreview(this.holder)) {
                PowerManager powerManager = null;
                Context context = this.session.context;
                boolean held = false;
                // held is true only when an existing lock is already held. A non-null lock that
                // isn't held is replaced.
                if(this.owner.wakeLock != null && (this.owner.wakeLock == null || this.owner.wakeLock.isHeld())) {
                    held = true;
                }

                if(!held) {
                    try {
                        Context appContext = context.getApplicationContext();
                        powerManager = (PowerManager)appContext.getSystemService(Context.POWER_SERVICE);
                        // Level 1 is PowerManager.PARTIAL_WAKE_LOCK: it keeps the CPU running
                        // while the screen may turn off.
                        this.owner.wakeLock = powerManager.newWakeLock(1, "RecorderService");
                        if(this.owner.wakeLock != null && !this.owner.wakeLock.isHeld()) {
                            this.owner.wakeLock.acquire();
                        }

                        held = this.owner.wakeLock.isHeld();
                    } catch (Exception e) {
                        e.printStackTrace();
                        this.owner.wakeLock = null;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs even when startPreview throws or returns false, so the permit is never kept.
            if (this.owner.cameraLock != null) {
                this.owner.cameraLock.release();
            }
        }

    }
}
