package garteto.animation;

import android.graphics.Path;

/**
 * A path built from the segments of a moving finger. The first segment starts the path; a point
 * closer than the tolerance to the last point added is skipped.
 */
public final class MotionPath {
    public final Path path = new Path();
    private final float tolerance;
    private float lastX;
    private float lastY;

    public MotionPath(float tolerance) {
        this.tolerance = tolerance;
    }

    public final void addSegment(float x0, float y0, float x1, float y1) {
        if (path.isEmpty()) {
            path.moveTo(x0, y0);
        } else if (Math.hypot(x1 - lastX, y1 - lastY) < tolerance) {
            return;
        }
        path.lineTo(x1, y1);
        lastX = x1;
        lastY = y1;
    }
}
