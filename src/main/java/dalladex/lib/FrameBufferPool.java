/*
 * Holds a fixed set of preallocated frame buffers that a producer fills from 4:2:0 YUV source
 * buffers and a consumer frees by id. fillFrame takes the first slot whose state is -1 and copies
 * or repacks the source into it through convertFrame. Then, under lock, it records the id and tag,
 * sets the state to 1, raises filledCount and wakes waiters. releaseFrame finds a filled slot by
 * id and returns it to -1, optionally waiting on the same lock while nothing is filled. Every
 * output is a Y plane followed by interleaved chroma.
 */
package dalladex.lib;

import android.media.MediaCodecInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

final class FrameBufferPool {
    /**
     * capacity must be positive. frameSize sets each slot's length and is not checked against
     * frameWidth and frameHeight, which convertFrame uses as stride and row count.
     */
    FrameBufferPool(int capacity, int frameSize, int frameWidth, int frameHeight) {
        if (capacity <= 0) throw new IllegalArgumentException("incorrect param");
        this.capacity = capacity;
        this.frameSize = frameSize;
        frames = new byte[capacity][this.frameSize];
        frameIds = new int[capacity];
        frameTags = new String[capacity];
        filledCount = new AtomicInteger(0);
        frameStates = new byte[capacity];
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
        for (int i=0; i<this.capacity; i++)
        {
            frameStates[i] = -1;
        }
    }

    /**
     * Writes a Y plane of stride*height bytes into dst, then interleaved chroma from that offset,
     * picking the source layout by colorFormat; the local frameSize shadows the field.
     */
    private void convertFrame(ByteBuffer srcBuffer, byte[] dst, int width, int stride, int height, byte[] scratchBuffer, int sliceHeight, byte pixelStride) {
        int numFrameSize = (height * 3) >> 1;
        int frameSize = stride * height;	// Y plane size including row alignment

        if (colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {
            for (int i = 0; i < numFrameSize; i++) {
                // Source rows are read back to back, width bytes each, while dst rows start every
                // stride bytes; at 1280x720 this moves 1080 rows, 1,382,400 bytes.
                srcBuffer.get(dst, i * stride, width);
            }
        } else if (colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) {
            if (scratchBuffer != null) {
                for (int i = 0; i < height; i++) {
                    srcBuffer.get(scratchBuffer, i * stride, width);
                }
                System.arraycopy(scratchBuffer, 0, dst, 0, frameSize);

                // Source planes are sliceHeight rows tall: stride 1280 and sliceHeight 736 put U
                // at 942,080 and V at 942,080 + 368*640 = 1,177,600.
                int uOffset = sliceHeight * stride;
                int vOffset = uOffset + (sliceHeight >> 1) * (stride >> 1);
                ((Buffer) srcBuffer).position(uOffset);
                for (int i=0; i<(height>>1); i++) {
                    srcBuffer.get(scratchBuffer, frameSize + i * (stride>>1), width>>1);
                }
                ((Buffer) srcBuffer).position(vOffset);
                int vStart = frameSize + (height>>1) * (stride>>1);
                for (int i=0; i<(height>>1); i++) {
                    srcBuffer.get(scratchBuffer, vStart + i * (stride>>1), width>>1);
                }
                // interleave the U and V planes behind the Y plane
                int chromaLen = frameSize >> 1;
                for (int i=0; i<chromaLen; i+=2) {
                    dst[frameSize + i] = scratchBuffer[frameSize + i/2];
                    dst[frameSize + i + 1] = scratchBuffer[vStart + i/2];
                }
            }
            else {
                if (stride == width) {
                    srcBuffer.get(dst, 0, frameSize);
                }
                else {
                    for (int i=0; i<height; i++) {
                        srcBuffer.get(dst, i * stride, width);
                    }
                }
                boolean convert = (pixelStride == 0) ? true : false;
                // scratch is sized once from the first frame's width and sliceHeight. The packed
                // branches share both scratch and this flag, so later frames must not need a
                // larger buffer.
                if (firstFrame) {
                    scratch = new byte[width*sliceHeight >> 1];
                    firstFrame = false;
                }

                // skip the Y
                ((Buffer) srcBuffer).position(width*sliceHeight);
                srcBuffer.get(scratch, 0, (width * sliceHeight) >> 1);

                // In this branch the source row length used for the chroma offsets is width, not
                // stride.
                int uOffset = 0, vOffset = (sliceHeight>>1) * (width>>1);
                int chromaLen = (width * height) >> 1;

                if (!convert) {
                    for (int i=0; i<chromaLen; i+=2) {
                        dst[frameSize + i] = scratch[uOffset + i/2];
                        dst[frameSize + i + 1] = scratch[vOffset + i/2];
                    }
                }
                else {
                    // i/2 advances by 4 per step, so each step uses every fourth U and V sample
                    // and writes that pair four times, still filling chromaLen bytes.
                    for (int i=0; i<chromaLen; i+=8) {
                        byte u = scratch[uOffset + i/2];
                        byte v = scratch[vOffset + i/2];
                        dst[frameSize + i] = u;
                        dst[frameSize + i + 1] = v;
                        dst[frameSize + i + 2] = u;
                        dst[frameSize + i + 3] = v;
                        dst[frameSize + i + 4] = u;
                        dst[frameSize + i + 5] = v;
                        dst[frameSize + i + 6] = u;
                        dst[frameSize + i + 7] = v;
                    }
                }
            }
        } else if (colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar) {
            if (scratchBuffer != null) {
                // Packed rows are 1.5 widths long and are placed 1.5 strides apart in scratch;
                // width 1280 gives 1,920-byte rows.
                int rowBytes = width + (width >> 1);
                int rowStride = (stride >> 1) + stride;
                for (int i = 0; i < height; i++) {
                    srcBuffer.get(scratchBuffer, i * rowStride, rowBytes);
                }

                int packedLen = (frameSize * 3) >> 1;
                // Each 6 source bytes give 4 luma bytes at j and one chroma pair at frameSize+k;
                // at 1280x720, 1,382,400 bytes become 921,600 luma and 460,800 chroma bytes.
                for (int i=0, j=0, k=0; i<packedLen; i+=6, k+=2, j+=4) {
                    dst[j] = scratchBuffer[i];
                    dst[j+1] = scratchBuffer[i+1];
                    dst[j+2] = scratchBuffer[i+2];
                    dst[j+3] = scratchBuffer[i+3];
                    dst[frameSize + k] = scratchBuffer[i+4];
                    dst[frameSize + k + 1] = scratchBuffer[i+5];
                }

            } else {
                int packedLen = (frameSize * 3) >> 1;
                if (firstFrame) {
                    scratch = new byte[packedLen];
                    firstFrame = false;
                }

                // Without a caller buffer the packed frame is read as one contiguous block, so the
                // source rows carry no padding.
                srcBuffer.get(scratch, 0, packedLen);
                for (int i=0, j=0, k=0; i<packedLen; i+=6, k+=2, j+=4) {
                    dst[j] = scratch[i];
                    dst[j+1] = scratch[i+1];
                    dst[j+2] = scratch[i+2];
                    dst[j+3] = scratch[i+3];
                    dst[frameSize + k] = scratch[i+4];
                    dst[frameSize + k + 1] = scratch[i+5];
                }
            }
        }
        else {
            // same packed layout, with U and V swapped
            if (scratchBuffer != null) {
                // Any colorFormat not matched above, the initial -1 included, is handled here.
                int rowBytes = width + (width >> 1);
                int rowStride = (stride >> 1) + stride;
                for (int i = 0; i < height; i++) {
                    srcBuffer.get(scratchBuffer, i * rowStride, rowBytes);
                }

                int packedLen = (frameSize * 3) >> 1;
                for (int i=0, j=0, k=0; i<packedLen; i+=6, k+=2, j+=4) {
                    dst[j] = scratchBuffer[i];
                    dst[j+1] = scratchBuffer[i+1];
                    dst[j+2] = scratchBuffer[i+2];
                    dst[j+3] = scratchBuffer[i+3];
                    dst[frameSize + k] = scratchBuffer[i+5];
                    dst[frameSize + k + 1] = scratchBuffer[i+4];
                }

            } else {
                int packedLen = (frameSize * 3) >> 1;
                if (firstFrame) {
                    scratch = new byte[packedLen];
                    firstFrame = false;
                }

                srcBuffer.get(scratch, 0, packedLen);
                for (int i=0, j=0, k=0; i<packedLen; i+=6, k+=2, j+=4) {
                    dst[j] = scratch[i];
                    dst[j+1] = scratch[i+1];
                    dst[j+2] = scratch[i+2];
                    dst[j+3] = scratch[i+3];
                    dst[frameSize + k] = scratch[i+5];
                    dst[frameSize + k + 1] = scratch[i+4];
                }
            }
        }
    }

    /**
     * Returns the slot's own array, not a copy, so its contents hold only until the slot is
     * released and refilled. resultList[0] is 1 when filled, 2 when no slot is free and -1 when
     * aWidth exceeds the pool width. A slot counts as filled only after its copy is done.
     */
    final byte[] fillFrame(ByteBuffer aData, int aId, String aTag, int[] resultList, int aRealDataLen, byte[] aScratchBuf, int aWidth, int aSliceHeight, byte aPixelStride) {
        resultList[0] = 0;
        boolean counttag = filledCount.compareAndSet(capacity, capacity);
        byte[] returnFrame = null;

        if (counttag) {
            // pool is full
            resultList[0] = 2;
            return null;
        }

        int ret = -1;

        for (int i = 0; i < capacity && ret == -1; i++) {
            if (frameStates[i] == -1) {
                ret = i;
            }

        }

        if (ret != -1) {
            // Narrower or short frames go through convertFrame with the pool width as stride, so a
            // 1,276-wide frame has its rows placed 1,280 bytes apart.
            if (aWidth != frameWidth || aRealDataLen < frameSize)  {
                // frames wider than the pool's frames are rejected
                if (aWidth > frameWidth) {
                    resultList[0] = -1;
                    return null;
                }

                convertFrame(aData, frames[ret], aWidth, frameWidth, frameHeight, aScratchBuf, aSliceHeight, aPixelStride);
            }
            else if (colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {
                // Full-size semi-planar data already matches the slot layout, so one bulk read of
                // frameSize bytes is enough.
                aData.get(frames[ret], 0, frameSize);
            }
            else {
                convertFrame(aData, frames[ret], frameWidth, frameWidth, frameHeight, aScratchBuf, aSliceHeight, aPixelStride);
            }

            returnFrame = frames[ret];

            // mark the slot as filled
            synchronized (lock) {
                frameIds[ret] = aId;
                frameTags[ret] = aTag;
                frameStates[ret] = 1;
                filledCount.incrementAndGet();
                lock.notifyAll();
            }
            resultList[0] = 1;
        } else {
            resultList[0] = 2;
        }

        return returnFrame;
    }
    /**
     * Frees the filled slot holding aId and returns 0, or -1 if none matches. With nothing filled,
     * true returns -1 at once, while false waits on lock for a fill's notifyAll. The count is
     * re-read under lock, so a notify just before the wait is not missed.
     */
    final int releaseFrame(int aId, boolean notFromVideoRecorder) throws InterruptedException {
        int ret = -1;
        while (filledCount.compareAndSet(0, 0)) {
            if (notFromVideoRecorder) {
                return -1;
            } else {
                synchronized (lock) {
                    if (filledCount.get() == 0) lock.wait();
                }
            }
        }

        // With duplicate ids the lowest-numbered filled slot is freed.
        for (int i = 0; i < capacity && ret == -1; i++) {
            if (frameStates[i] == 1 && frameIds[i] == aId) {
                ret = i;
            }
        }

        if (ret != -1) {
            synchronized (lock) {
                frameIds[ret] = -1; // reset
                frameStates[ret] = -1;
                filledCount.decrementAndGet();
                lock.notifyAll();
            }

            ret = 0;
        }

        return ret;
    }

    /**
     * Locks this, not lock, so fills and releases do not block it.
     */
    final synchronized int getFilledCount() { return filledCount.get();}

    private byte[][] frames = null;
    byte[] frameStates = null;
    private int[] frameIds = null;
    private final Object lock = new Object();

    private String[] frameTags = null;
    private AtomicInteger filledCount = null;

    private byte[] scratch = null;
    boolean firstFrame = true;

    private File dumpFile = null;
    private FileOutputStream dumpStream = null;

    /**
     * Starts at -1, which matches no named format and so selects the last, swapped packed branch
     * until it is set.
     */
    int colorFormat = -1;

    int capacity;
    private int frameSize;
    private int frameWidth, frameHeight;
}
