/*
 * Runnable that undoes the wake lock taken by PreviewStarter: it releases the lock if held, clears
 * the shared field and returns the semaphore permit in finally.
 */
package dalladex.lib;

final class PreviewStopper implements Runnable
{
    private PreviewThread thread = null;

    PreviewStopper(PreviewThread previewThread)
    {
        this.thread = previewThread;
    }

    @Override
    public final void run()
    {
        try
        {
            try
            {
                if (this.thread.wakeLock != null)
                {
                    if (this.thread.wakeLock.isHeld())
                    {
                        try
                        {
                            // A failed release is only logged, so the field is still cleared
                            // below.
                            this.thread.wakeLock.release();
                        } catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }

                    // Cleared even when the lock was not held, so a later start builds a fresh
                    // lock.
                    this.thread.wakeLock = null;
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
