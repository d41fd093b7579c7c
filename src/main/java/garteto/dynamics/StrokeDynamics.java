package garteto.dynamics;

import com.renlenex.animator.drawing.stroke.Stroke;

/**
 * Thins and fades a stroke where it is drawn fast. The speed is in inches per second; at 20 the
 * factor is 0.5, and it never falls below 0.2.
 */
public final class StrokeDynamics {

    private static final float HALF_SPEED = 20f;
    private static final float MIN_FACTOR = 0.2f;

    private StrokeDynamics() {
    }

    /**
     * Between 0.2 and 1.
     */
    public static float getThicknessFactor(float distance, Stroke stroke) {
        float speed = stroke.getVelocity(distance);
        // An unknown speed (two samples at the same time) leaves the stroke as it is.
        if (Float.isNaN(speed)) {
            return 1f;
        }
        return Math.max(MIN_FACTOR, Math.min(1f, 1f / (1f + Math.abs(speed) / HALF_SPEED)));
    }

    /**
     * The same factor on the 0..255 alpha scale.
     */
    public static float getOpacityFactor(float distance, Stroke stroke) {
        return 255f * getThicknessFactor(distance, stroke);
    }
}
