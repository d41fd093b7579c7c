/*
 * Each wrapper makes one Bitmap or BitmapFactory call and turns an OutOfMemoryError into null.
 * Callers must therefore test every result for null, whether memory ran out or the platform call
 * itself gave null. The class keeps no state, and recycle is the matching release step.
 */
package com.renlenex.animator.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Bitmap calls that return null instead of throwing when memory runs out.
 */
public final class BitmapUtils {

    private BitmapUtils() {
    }

    /**
     * With inJustDecodeBounds only the options are filled and null is returned.
     */
    public static Bitmap decodeFile(String path, BitmapFactory.Options options) {
        try {
            // BitmapFactory also gives null by itself when the file is missing or cannot be
            // decoded.
            return BitmapFactory.decodeFile(path, options);
        } catch (OutOfMemoryError e) {
            return null;
        }
    }

    public static Bitmap decodeResource(Resources resources, int id) {
        try {
            return BitmapFactory.decodeResource(resources, id);
        } catch (OutOfMemoryError e) {
            return null;
        }
    }

    public static Bitmap createBitmap(int width, int height, Bitmap.Config config) {
        try {
            return Bitmap.createBitmap(width, height, config);
        } catch (OutOfMemoryError e) {
            return null;
        }
    }

    /**
     * A mutable copy.
     */
    public static Bitmap copy(Bitmap bitmap, Bitmap.Config config) {
        try {
            // The true argument asks for a mutable result, and the source bitmap is left as it is.
            return bitmap.copy(config, true);
        } catch (OutOfMemoryError e) {
            return null;
        }
    }

    public static void recycle(Bitmap bitmap) {
        // The guard makes repeated or null calls harmless.
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }
}
