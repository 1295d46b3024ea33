/*
 * Repacks camera frames into other YUV layouts at one of two output sizes: mode 2 uses scaledWidth
 * by scaledHeight, any other mode previewWidth by previewHeight. The pack methods interleave an
 * existing planar frame into 6-byte groups. The convert methods take a frameWidth by frameHeight
 * frame whose interleaved chroma follows its luma. The ConverterConfig built in the constructor
 * writes the output luma. The chroma is then subsampled into a semi-planar or planar block right
 * after it, at normal or quarter density.
 */
package dalladex.lib;

final class YuvFrameConverter {
    boolean rotated = true;
    byte[] scratchBuffer = null;
    byte sensorId = -1;
    int qualityLevel = -1;
    ConverterConfig converter = null;
    private boolean mirrored = false;
    private byte sourceFormat = 1;
    private boolean flipped = false;
    private byte targetFormat = 1;
    int scaledWidth = 640;
    int scaledHeight = 360;
    boolean swapUV = true;
    int previewWidth = 640;
    int previewHeight = 360;
    int frameWidth = 1280;
    int frameHeight = 720;

    YuvFrameConverter(int previewWidth, int previewHeight, boolean mirrored, boolean rotated, int frameWidth, int frameHeight, byte[] scratchBuffer, byte sourceFormat, int scaledWidth, int scaledHeight, byte targetFormat, boolean flipped, boolean swapUV) {
        this.previewWidth = previewWidth;
        this.previewHeight = previewHeight;
        this.mirrored = mirrored;
        this.rotated = rotated;
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
        this.scratchBuffer = scratchBuffer;
        this.sourceFormat = sourceFormat;
        this.scaledWidth = scaledWidth;
        this.scaledHeight = scaledHeight;
        this.flipped = flipped;
        this.swapUV = swapUV;
        this.targetFormat = targetFormat;
        if (this.converter == null) {
            this.converter = new ConverterConfig(this.previewWidth, this.previewHeight, this.mirrored, this.frameWidth, this.frameHeight, this.sourceFormat, this.scaledWidth, this.scaledHeight, this.targetFormat, this.flipped);
        }
    }

    /**
     * Writes groups of four consecutive luma bytes followed by one byte from each chroma plane of
     * the planar source. chromaPlaneSize equals the luma size and so is where the first chroma
     * plane starts. For 640 by 360, totalBytes is 345600, the chroma planes start at 230400 and
     * 288000, and the loop runs 57600 times. Both arrays need 1.5 times width times height bytes.
     */
    final void packPlanarYuv(byte[] src, byte[] dst, int mode) {
        int sampleW;
        int sampleH;
        if (mode == 2) {
            sampleW = this.scaledWidth;
            sampleH = this.scaledHeight;
        } else {
            sampleW = this.previewWidth;
            sampleH = this.previewHeight;
        }
        int totalBytes = (sampleW * sampleH * 3) >> 1;
        int chromaPlaneSize = sampleW * sampleH;
        int secondChromaOffset = chromaPlaneSize + ((sampleW * sampleH) >> 2);
        int srcOffset = 0;
        int chromaIndex = 0;
        int dstIndex = 0;
        while (dstIndex < totalBytes) {
            dst[dstIndex] = src[srcOffset];
            dst[dstIndex + 1] = src[srcOffset + 1];
            dst[dstIndex + 2] = src[srcOffset + 2];
            dst[dstIndex + 3] = src[srcOffset + 3];
            dst[dstIndex + 4] = src[chromaPlaneSize + chromaIndex];
            dst[dstIndex + 5] = src[secondChromaOffset + chromaIndex];
            dstIndex += 6;
            srcOffset += 4;
            chromaIndex += 1;
        }
    }

    /**
     * As packPlanarYuv, but the second chroma plane's byte comes first in each group.
     */
    final void packPlanarYuvSwapped(byte[] src, byte[] dst, int mode) {
        int sampleW;
        int sampleH;
        if (mode == 2) {
            sampleW = this.scaledWidth;
            sampleH = this.scaledHeight;
        } else {
            sampleW = this.previewWidth;
            sampleH = this.previewHeight;
        }
        int totalBytes = (sampleW * sampleH * 3) >> 1;
        int chromaPlaneSize = sampleW * sampleH;
        int secondChromaOffset = chromaPlaneSize + ((sampleW * sampleH) >> 2);
        int srcOffset = 0;
        int chromaIndex = 0;
        int dstIndex = 0;
        while (dstIndex < totalBytes) {
            dst[dstIndex] = src[srcOffset];
            dst[dstIndex + 1] = src[srcOffset + 1];
            dst[dstIndex + 2] = src[srcOffset + 2];
            dst[dstIndex + 3] = src[srcOffset + 3];
            dst[dstIndex + 5] = src[chromaPlaneSize + chromaIndex];
            dst[dstIndex + 4] = src[secondChromaOffset + chromaIndex];
            dstIndex += 6;
            srcOffset += 4;
            chromaIndex += 1;
        }
    }

    /**
     * step is the horizontal sampling factor and rowSkip the bytes of source rows passed over.
     * 1280 by 720 into 640 by 360 gives step 2 and rowSkip 1280. The row-end test needs the
     * per-pair advance to divide frameWidth evenly. The quarter flag comes from swapUV in mode 2
     * and from rotated otherwise.
     */
    final void convertSemiPlanarUV(byte[] src, byte[] dst, int mode) {
        int width = this.frameWidth;
        int height = this.frameHeight;
        int uv_row_start = width * height;
        int indexOut;
        int step;
        int rowSkip;
        boolean quarterChroma;
        if (mode == 2) {
            int sampleW = this.scaledWidth;
            int sampleH = this.scaledHeight;
            indexOut = sampleW * sampleH;
            step = width / sampleW;
            rowSkip = (height / sampleH - 1) * width;
            quarterChroma = this.swapUV;
        } else {
            int sampleW = this.previewWidth;
            int sampleH = this.previewHeight;
            indexOut = sampleW * sampleH;
            step = width / sampleW;
            rowSkip = (height / sampleH - 1) * width;
            quarterChroma = this.rotated;
        }
        this.converter.convertLuma(src, dst, mode);
        if (quarterChroma) {
            // Quarter density writes indexOut / 8 bytes, half the normal chroma width and height.
            // Each pair advances 4 times step bytes, and each finished row skips three times
            // rowSkip. In the example, 160 pairs from every fourth chroma row give 14400 pairs.
            int end = (indexOut >> 3) + indexOut;
            for (; indexOut < end; indexOut += 2) {
                // Here the source byte order is kept only in mode 2 with swapChroma set, whereas
                // the normal path keeps it only outside mode 2.
                if (mode == 2 && RideMonitor.swapChroma) {
                    dst[indexOut + 1] = src[uv_row_start + 1];
                    dst[indexOut] = src[uv_row_start];
                } else {
                    dst[indexOut] = src[uv_row_start + 1];
                    dst[indexOut + 1] = src[uv_row_start];
                }
                uv_row_start += step << 2;
                // At the end of a row, skip the rows the sampling step passes over
                if (uv_row_start % this.frameWidth == 0) {
                    uv_row_start = uv_row_start + (rowSkip << 1) + rowSkip;
                }
            }
            return;
        }
        // Normal density writes indexOut / 2 bytes, taking one pair in every step and skipping
        // rowSkip after each row. In the example, 320 pairs from every second one of the 360
        // chroma rows give 57600 pairs.
        int end = (indexOut >> 1) + indexOut;
        for (; indexOut < end; indexOut += 2) {
            if (RideMonitor.swapChroma && mode != 2) {
                dst[indexOut] = src[uv_row_start];
                dst[indexOut + 1] = src[uv_row_start + 1];
            } else {
                dst[indexOut] = src[uv_row_start + 1];
                dst[indexOut + 1] = src[uv_row_start];
            }
            uv_row_start += step << 1;
            if (uv_row_start % this.frameWidth == 0) {
                uv_row_start += rowSkip;
            }
        }
    }

    /**
     * Samples the source chroma as convertSemiPlanarUV does but writes two separate planes of
     * planeSize bytes, the second straight after the first, under the same byte-order rules.
     */
    final void convertPlanarUV(byte[] src, byte[] dst, int mode) {
        int width = this.frameWidth;
        int height = this.frameHeight;
        int uv_row_start = width * height;
        int indexOut;
        int step;
        int rowSkip;
        boolean quarterChroma;
        if (mode == 2) {
            int sampleW = this.scaledWidth;
            int sampleH = this.scaledHeight;
            indexOut = sampleW * sampleH;
            step = width / sampleW;
            rowSkip = (height / sampleH - 1) * width;
            quarterChroma = this.swapUV;
        } else {
            int sampleW = this.previewWidth;
            int sampleH = this.previewHeight;
            indexOut = sampleW * sampleH;
            step = width / sampleW;
            rowSkip = (height / sampleH - 1) * width;
            quarterChroma = this.rotated;
        }
        this.converter.convertLuma(src, dst, mode);
        if (quarterChroma) {
            // planeSize is indexOut / 16, which is 14400 for 640 by 360, so dst needs 1.125 times
            // the luma size.
            int planeSize = indexOut >> 4;
            int end = indexOut + planeSize;
            for (; indexOut < end; indexOut++) {
                if (mode == 2 && RideMonitor.swapChroma) {
                    dst[indexOut] = src[uv_row_start];
                    dst[indexOut + planeSize] = src[uv_row_start + 1];
                } else {
                    dst[indexOut] = src[uv_row_start + 1];
                    dst[indexOut + planeSize] = src[uv_row_start];
                }
                uv_row_start += step << 2;
                // At the end of a row, skip the rows the sampling step passes over
                if (uv_row_start % this.frameWidth == 0) {
                    uv_row_start = uv_row_start + (rowSkip << 1) + rowSkip;
                }
            }
            return;
        }
        // planeSize is indexOut / 4, which is 57600 for 640 by 360, so dst needs 1.5 times the
        // luma size.
        int planeSize = indexOut >> 2;
        int end = indexOut + planeSize;
        for (; indexOut < end; indexOut++) {
            if (RideMonitor.swapChroma && mode != 2) {
                dst[indexOut] = src[uv_row_start];
                dst[indexOut + planeSize] = src[uv_row_start + 1];
            } else {
                dst[indexOut] = src[uv_row_start + 1];
                dst[indexOut + planeSize] = src[uv_row_start];
            }
            uv_row_start += step << 1;
            if (uv_row_start % this.frameWidth == 0) {
                uv_row_start += rowSkip;
            }
        }
    }
}
