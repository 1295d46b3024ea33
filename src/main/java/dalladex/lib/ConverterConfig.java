package dalladex.lib;

/**
 * The luma step of YuvFrameConverter: samples the frame's Y plane down to the event size, the
 * preview size or, in mode 2, the scaled (front) size.
 */
final class ConverterConfig {
    private final int previewWidth;
    private final int previewHeight;
    private final int frameWidth;
    private final int frameHeight;
    private final int scaledWidth;
    private final int scaledHeight;

    ConverterConfig(int previewWidth, int previewHeight, boolean mirrored, int frameWidth, int frameHeight,
            byte sourceFormat, int scaledWidth, int scaledHeight, byte targetFormat, boolean flipped) {
        this.previewWidth = previewWidth;
        this.previewHeight = previewHeight;
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
        this.scaledWidth = scaledWidth;
        this.scaledHeight = scaledHeight;
    }

    /**
     * Writes width * height luma bytes at the start of dst, every (frame / target)-th pixel of
     * every (frame / target)-th row.
     */
    final void convertLuma(byte[] src, byte[] dst, int mode) {
        int width = mode == 2 ? scaledWidth : previewWidth;
        int height = mode == 2 ? scaledHeight : previewHeight;
        int stepX = frameWidth / width;
        int stepY = frameHeight / height;
        int out = 0;
        for (int y = 0; y < height; y++) {
            int row = y * stepY * frameWidth;
            for (int x = 0; x < width; x++) {
                dst[out++] = src[row + x * stepX];
            }
        }
    }
}
