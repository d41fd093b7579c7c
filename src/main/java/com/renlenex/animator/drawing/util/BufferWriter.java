package com.renlenex.animator.drawing.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

import com.renlenex.animator.common.Logger;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

/**
 * Moves layer buffers between a ByteBuffer and a file, always from the start of the file. The
 * buffer's position is used and advanced. Errors are logged, not thrown.
 */
public final class BufferWriter {

    private static final String TAG = BufferWriter.class.getSimpleName();

    private BufferWriter() {
    }

    /**
     * Writes the remaining bytes as the whole file.
     */
    public static void writeBuffer(ByteBuffer buffer, RandomAccessFile file) {
        try {
            file.getChannel().position(0);
            while (buffer.hasRemaining()) {
                file.getChannel().write(buffer);
            }
            file.setLength(file.getChannel().position());
        } catch (IOException e) {
            Logger.log(TAG, "Got unexpected exception: " + e.getMessage());
        }
    }

    public static void write(ByteBuffer buffer, RandomAccessFile file) {
        writeBuffer(buffer, file);
    }

    /**
     * Writes the file into the buffer: fills the remaining bytes from the start of the file, or
     * as many as the file holds. This is the read path of the layer buffers.
     */
    public static void writeBufferAt(ByteBuffer buffer, RandomAccessFile file) {
        try {
            file.getChannel().position(0);
            while (buffer.hasRemaining()) {
                if (file.getChannel().read(buffer) < 0) {
                    break;
                }
            }
        } catch (IOException e) {
            Logger.log(TAG, "Got unexpected exception: " + e.getMessage());
        }
    }

    /**
     * A copy of the bitmap in one color, keeping its alpha.
     */
    public static Bitmap tint(Bitmap bitmap, int color) {
        Bitmap tinted = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        new Canvas(tinted).drawBitmap(bitmap, 0, 0, paint);
        return tinted;
    }
}
