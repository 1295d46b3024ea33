/*
 * Parks a thread on a private monitor until it is interrupted, then drops its references and ends.
 * run() sets isRunning and loops; a pending interrupt, or an InterruptedException from the wait,
 * goes to resetAfterInterrupt, which clears isRunning and so ends the loop. An
 * IllegalStateException or NullPointerException goes to resetAfterError instead, which leaves
 * isRunning set, so the loop waits again. The inner loop has no exit of its own, so only an
 * exception leaves it.
 */
package dalladex.lib;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.SystemClock;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

final class EncoderThread extends Thread
{
    @Override
    public final void run() {
        // The time is taken on the thread itself, so it marks when run() began, not when the
        // thread was constructed.
        startTimeMs = SystemClock.elapsedRealtime();
        // This clears only this thread's own handler, so it falls back to the process default.
        setUncaughtExceptionHandler(null);
        isRunning = true;
        // runs until resetAfterInterrupt() clears isRunning
        while (isRunning) {
            try {
                // interrupted() also clears the flag; continue then re-tests isRunning, which
                // resetAfterInterrupt has just made false.
                if (Thread.interrupted()){
                    resetAfterInterrupt();
                    continue;
                }
                // wait until interrupted
                while(true){
                    synchronized(lock) {
                        // A notify only loops back into wait(); an interrupt makes it throw.
                        lock.wait();
                    }
                }
            } catch(InterruptedException e) {
                resetAfterInterrupt();
            }
            catch (IllegalStateException ise) {
                // isRunning is untouched on this path, so the outer loop goes round and waits
                // again.
                resetAfterError();
            }
            catch (NullPointerException npe) {
                resetAfterError();
            }
        }
    }

    /**
     * Clearing isRunning is what ends run(); the other fields are nulled or zeroed so the ended
     * thread holds nothing.
     */
    private void resetAfterInterrupt() {
          try {
            isRunning = false;
            rh = null;
            decodedBufferLen = 0;
            isEncoding = false;
            rh = null;
            videoSwitchLock = null;
            bufferInfo = null;
            mediaFormat = null;
            videoRecorder = null;
            bitmap = null;
            bmpCanvas = null;
            h264SrcBuf = null;
            paint = null;
            decodedBufferLen = 0;
            isEncoding = false;
        } catch(Exception e){
            e.printStackTrace();
        } finally{
        }
    }

    private void resetAfterError() {
        try {
            // these references are null, so this throws and ends in the catch below
            ((AtomicInteger) null).compareAndSet(0, 0);
            synchronized (((H264RingBuffer) null).lock2){
                ((H264RingBuffer) null).lock2.notifyAll();
            }
            ((AtomicInteger) null).set(0);
            rideMonitorStarted = false;
            ready = false;
            decodedBufferLen = 0;
            inputBuffers = null;
            outputBuffers = null;
            BufferInput = null;
            spsPpsBuffer = null;
        } catch(Exception e){
            e.printStackTrace();
        } finally {
        }
    }

    private int decodedBufferLen;
    private long startTimeMs;
    private Bitmap bitmap;
    private Canvas bmpCanvas;
    private Paint paint;
    private MediaCodec.BufferInfo bufferInfo;
    private MediaFormat mediaFormat;
    private Object lock = new Object();
    private ByteBuffer h264SrcBuf;
    private AtomicInteger videoSwitchLock;
    private CrashLogger rh;
    private RecorderService videoRecorder;
    private boolean isRunning;
    private ByteBuffer[] inputBuffers;
    private boolean rideMonitorStarted;
    private ByteBuffer[] outputBuffers;
    private boolean ready;
    private ByteBuffer[] BufferInput;
    private boolean isEncoding;
    private ByteBuffer[] spsPpsBuffer;
}
