package com.renlenex.animator.common;

import java.nio.ByteBuffer;

/**
 * Operations on ARGB_8888 pixel buffers as Bitmap.copyPixelsToBuffer fills them: four bytes per
 * pixel, alpha last.
 */
public final class ImageOpCommon {

    private ImageOpCommon() {
    }

    public static ByteBuffer allocNativeBuffer(long byteCount) {
        return ByteBuffer.allocateDirect((int) byteCount);
    }

    /**
     * Direct buffers are freed by the garbage collector once unreferenced; nothing else to do.
     */
    public static void freeNativeBuffer(ByteBuffer buffer) {
    }

    /**
     * alpha becomes 255 - alpha in every pixel.
     */
    public static void invertAlphaChannel(ByteBuffer pixels, int width, int height) {
        int count = width * height;
        for (int i = 0; i < count; i++) {
            int index = i * 4 + 3;
            pixels.put(index, (byte) (255 - (pixels.get(index) & 0xFF)));
        }
    }

    /**
     * Fills rect with left, top, right, bottom of the pixels with alpha, right and bottom
     * exclusive. With no such pixel, left is above right.
     */
    public static void getCropRect(ByteBuffer pixels, int width, int height, int[] rect) {
        int left = width;
        int top = height;
        int right = 0;
        int bottom = 0;
        for (int y = 0; y < height; y++) {
            int row = y * width * 4;
            for (int x = 0; x < width; x++) {
                if (pixels.get(row + x * 4 + 3) != 0) {
                    if (x < left) {
                        left = x;
                    }
                    if (x + 1 > right) {
                        right = x + 1;
                    }
                    if (y < top) {
                        top = y;
                    }
                    bottom = y + 1;
                }
            }
        }
        rect[0] = left;
        rect[1] = top;
        rect[2] = right;
        rect[3] = bottom;
    }
}
