package dalladex.lib;

/**
 * Releases the wake lock if held, then releases one cameraLock permit even if that release throws.
 */
final class FrontCameraPreviewThread$2 implements Runnable {

    private FrontCameraPreviewThread owner;

    FrontCameraPreviewThread$2(FrontCameraPreviewThread owner) {
        this.owner = owner;
    }

    public final void run() {
        try {
            if(this.owner.wakeLock != null) {
                if(this.owner.wakeLock.isHeld()) {
                    try {
                        this.owner.wakeLock.release();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Cleared even when it wasn't held, so the next setup run creates a fresh lock.
                this.owner.wakeLock = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (this.owner.cameraLock != null) {
                this.owner.cameraLock.release();
            }
        }

    }
}
