package dalladex.lib;

import android.hardware.Camera;

import java.util.List;

/**
 * The event frame ring buffer: the last frames of one camera, converted to the event size, with
 * their capture times (elapsedRealtime ms). EventClipRecorder takes the frames around an event
 * from it.
 */
final class FrameSource {
    final Object lock = new Object();
    volatile boolean active = true;
    private final RecorderService recorder;
    private final int cameraId;
    private byte[][] frames;
    private long[] times;
    private int head = 0;
    private int count = 0;

    /**
     * cameraId 1 is the rear (road) camera, 2 the front camera.
     */
    FrameSource(int capacity, int frameSize, RecorderService recorder, int cameraId) {
        this.frames = new byte[capacity][frameSize];
        this.times = new long[capacity];
        this.recorder = recorder;
        this.cameraId = cameraId;
    }

    /**
     * Stores one camera frame. The recorder's converter scales it to the event size (mode 2 for
     * the front camera) in the encoder's colour format; without a converter it is copied as is.
     */
    final void submit(byte[] frame, int frameNo, String frameTime, float latitude, float longitude, float speed,
            float bearing, boolean gpsFix, float accuracy, float heading, float altitude, long timestamp, int format,
            byte[] scaled, int source) {
        if (!active || frame == null) {
            return;
        }
        YuvFrameConverter converter = recorder.frameConverter;
        int mode = cameraId == 2 ? 2 : 1;
        synchronized (lock) {
            if (frames == null) {
                return;
            }
            byte[] slot = frames[head];
            if (converter == null) {
                System.arraycopy(frame, 0, slot, 0, Math.min(frame.length, slot.length));
            } else if (recorder.colorFormat == 19) {
                converter.convertPlanarUV(frame, slot, mode);
            } else {
                converter.convertSemiPlanarUV(frame, slot, mode);
            }
            times[head] = timestamp;
            head = (head + 1) % frames.length;
            if (count < frames.length) {
                count++;
            }
            lock.notifyAll();
        }
    }

    /**
     * Copies the frames taken from one time to another, oldest first, and returns their number.
     */
    final int copyFrames(long from, long to, List<byte[]> out, List<Long> outTimes) {
        synchronized (lock) {
            if (frames == null) {
                return 0;
            }
            int copied = 0;
            for (int i = count; i > 0; i--) {
                int index = (head - i + frames.length) % frames.length;
                if (times[index] >= from && times[index] <= to) {
                    out.add(frames[index].clone());
                    outTimes.add(times[index]);
                    copied++;
                }
            }
            return copied;
        }
    }

    final void release() {
        active = false;
        synchronized (lock) {
            frames = null;
            times = null;
            count = 0;
            lock.notifyAll();
        }
    }

    /**
     * Fills focal length (mm), pixel size (um) and picture width and height (px) from the open
     * rear camera. Returns 0, or -1 without a camera.
     */
    static int loadCameraParams(float[] params, RecorderService recorder) {
        CameraContainer camera = recorder != null ? recorder.camera : null;
        if (camera == null) {
            return -1;
        }
        try {
            Camera.Parameters parameters = camera.getParameters();
            Camera.Size picture = parameters.getPictureSize();
            float focalLength = parameters.getFocalLength();
            double sensorWidth = 2.0 * focalLength * Math.tan(Math.toRadians(parameters.getHorizontalViewAngle() / 2.0));
            params[0] = focalLength;
            params[1] = (float) (sensorWidth * 1000.0 / picture.width);
            params[2] = picture.width;
            params[3] = picture.height;
            return 0;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Draws the lane segments of laneResults (x0, y0, x1, y1 each, up to a zero segment) white
     * into the luma plane above laneBottom and returns the frame.
     */
    static byte[] drawLaneOverlay(byte[] frame, int[] laneResults, int width, int height, int laneBottom) {
        for (int i = 0; i + 3 < laneResults.length; i += 4) {
            int x0 = laneResults[i];
            int y0 = laneResults[i + 1];
            int x1 = laneResults[i + 2];
            int y1 = laneResults[i + 3];
            if (x0 == 0 && y0 == 0 && x1 == 0 && y1 == 0) {
                break;
            }
            int steps = Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0));
            for (int step = 0; step <= steps; step++) {
                int x = steps == 0 ? x0 : x0 + (x1 - x0) * step / steps;
                int y = steps == 0 ? y0 : y0 + (y1 - y0) * step / steps;
                if (x >= 0 && x < width && y >= 0 && y < height && y <= laneBottom) {
                    frame[y * width + x] = (byte) 255;
                }
            }
        }
        return frame;
    }
}
