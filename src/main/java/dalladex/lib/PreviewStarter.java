/*
 * Runnable that opens and starts the camera preview through the shared PreviewThread, then keeps a
 * partial wake lock on that thread while the preview runs. The wake lock and the semaphore both
 * live on the PreviewThread, so this class and PreviewStopper act on the same state. The semaphore
 * permit is returned in the finally block whether the start succeeded, failed or threw.
 */
package dalladex.lib;

import android.content.Context;
import android.os.PowerManager;
import android.view.SurfaceHolder;

final class PreviewStarter implements Runnable
{

    private PreviewThread thread = null;
    private SurfaceHolder holder = null;
    private RecorderService recorder = null;

    PreviewStarter(PreviewThread thread, SurfaceHolder holder, RecorderService recorder)
    {
        this.thread = thread;
        this.holder = holder;
        this.recorder = recorder;
    }

    @Override
    public final void run()
    {
        try
        {
            try
            {
                // A false result from startPreview means no camera is running, so no wake lock is
                // taken.
                if (this.thread.startPreview(this.holder))
                {
                    Context context = this.recorder.context;
                    // held is true only when the thread already has a wake lock and it is held, so
                    // a preview restart does not create a second one.
                    boolean held = this.thread.wakeLock != null && (this.thread.wakeLock == null || this.thread.wakeLock.isHeld());

                    if (!held)
                    {
                        try
                        {
                            // A partial wake lock keeps the CPU on while the screen may turn off.
                            this.thread.wakeLock = ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).newWakeLock(
                                    PowerManager.PARTIAL_WAKE_LOCK, "RecorderService");

                            if (this.thread.wakeLock != null && !this.thread.wakeLock.isHeld())
                            {
                                this.thread.wakeLock.acquire();
                            }

                            this.thread.wakeLock.isHeld();
                        } catch (Exception e)
                        {
                            e.printStackTrace();
                            // On any failure the field is cleared, so PreviewStopper finds no lock
                            // to release.
                            this.thread.wakeLock = null;
                        }
                    }
                }
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        } finally
        {
            if (this.thread.semaphore != null)
            {
                this.thread.semaphore.release();
            }
        }
    }
  }
