package dalladex.lib;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Saves single event frames as JPEG images into the storage directory.
 */
final class FrameEventRecorder {
    private final Context context;

    FrameEventRecorder(Context context, int width, int height) {
        this.context = context;
    }

    /**
     * Writes the frame (YUV 4:2:0, width x height) as eventName + time + ".jpg" and returns that
     * name, or "null" when it cannot be written.
     */
    final String recordFrame(byte[] frame, int width, int height, String eventName, String[] frameFile,
            float[] latitude, float[] longitude, float[] speed, String details, String label, int code, int value,
            float x, float y, float z) {
        String name = eventName + TimeFormatter.formatCurrentTime() + ".jpg";
        File dir = RideMonitor.storageDir != null ? new File(RideMonitor.storageDir) : context.getFilesDir();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            new YuvImage(frame, ImageFormat.NV21, width, height, null).compressToJpeg(new Rect(0, 0, width, height), 80, out);
            return name;
        } catch (Exception e) {
            e.printStackTrace();
            return "null";
        }
    }

    /**
     * Nothing is held between frames.
     */
    final void release() {
    }
}
