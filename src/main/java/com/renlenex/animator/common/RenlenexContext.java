package com.renlenex.animator.common;

import android.content.Context;

/**
 * The application context for code without one, and the drawing limits.
 */
public final class RenlenexContext {

    public static final Config config = new Config();

    private static Context context;

    private RenlenexContext() {
    }

    public static void init(Context context) {
        RenlenexContext.context = context.getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }

    /**
     * Largest drawing, in pixels, that a project may have.
     */
    public static int getMaxPixelCount() {
        return config.getMaxPixelCount();
    }

    public static final class Config {

        private final int maxDrawingLayersCount = 10;
        private final int maxPixelCount = 4096 * 4096;

        public int getMaxDrawingLayersCount() {
            return maxDrawingLayersCount;
        }

        public int getMaxPixelCount() {
            return maxPixelCount;
        }
    }
}
