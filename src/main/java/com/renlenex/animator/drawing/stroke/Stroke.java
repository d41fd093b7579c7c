package com.renlenex.animator.drawing.stroke;

import android.graphics.Path;
import android.graphics.RectF;

import java.io.Serializable;

/**
 * The points of one touch stroke in image coordinates, each with its speed.
 * Distances along the stroke run along the straight segments between the points; getPath gives
 * the smoothed curve through the segment midpoints.
 */
public final class Stroke implements Serializable {

    private static final long serialVersionUID = 1L;

    private float[] xs = new float[64];
    private float[] ys = new float[64];
    private float[] speeds = new float[64];
    /**
     * Distance along the stroke at each point; lengths[0] is 0.
     */
    private float[] lengths = new float[64];
    private int count;

    private transient Path path;
    private transient boolean pathValid;

    public static Stroke obtain() {
        return new Stroke();
    }

    private Stroke() {
    }

    public final void setStartPoint(float x, float y, float pressure, float speed) {
        count = 0;
        pathValid = false;
        append(x, y, speed);
    }

    public final void addPoint(float x, float y, float speed, float pressure) {
        append(x, y, speed);
        pathValid = false;
    }

    private void append(float x, float y, float speed) {
        if (count == xs.length) {
            int size = count * 2;
            xs = grow(xs, size);
            ys = grow(ys, size);
            speeds = grow(speeds, size);
            lengths = grow(lengths, size);
        }
        xs[count] = x;
        ys[count] = y;
        speeds[count] = speed;
        lengths[count] = count == 0 ? 0 : lengths[count - 1] + (float) Math.hypot(x - xs[count - 1], y - ys[count - 1]);
        count++;
    }

    private static float[] grow(float[] array, int size) {
        float[] grown = new float[size];
        System.arraycopy(array, 0, grown, 0, array.length);
        return grown;
    }

    public final float getLength() {
        return count == 0 ? 0 : lengths[count - 1];
    }

    public final float getStrokeLength() {
        return getLength();
    }

    /**
     * Strokes are not pooled: obtain always makes a new one.
     */
    public final boolean isRecycled() {
        return false;
    }

    /**
     * The box of the points, which holds the smoothed path too.
     */
    public final void computeBounds(RectF bounds, boolean exact) {
        if (count == 0) {
            bounds.setEmpty();
            return;
        }
        bounds.set(xs[0], ys[0], xs[0], ys[0]);
        for (int i = 1; i < count; i++) {
            bounds.union(xs[i], ys[i]);
        }
    }

    /**
     * Quadratic curves through the midpoints of the segments, with the points as control points,
     * from the first point to the last.
     */
    public final Path getPath() {
        if (path == null) {
            path = new Path();
        }
        if (!pathValid) {
            path.rewind();
            if (count > 0) {
                path.moveTo(xs[0], ys[0]);
                for (int i = 1; i < count; i++) {
                    float midX = (xs[i - 1] + xs[i]) / 2;
                    float midY = (ys[i - 1] + ys[i]) / 2;
                    if (i == 1) {
                        path.lineTo(midX, midY);
                    } else {
                        path.quadTo(xs[i - 1], ys[i - 1], midX, midY);
                    }
                }
                path.lineTo(xs[count - 1], ys[count - 1]);
            }
            pathValid = true;
        }
        return path;
    }

    /**
     * Position and unit tangent at the given distance, clamped to the ends. tan may be null.
     */
    public final void getPosTan(float distance, float[] pos, float[] tan) {
        if (count == 0) {
            pos[0] = 0;
            pos[1] = 0;
            if (tan != null) {
                tan[0] = 1;
                tan[1] = 0;
            }
            return;
        }
        int i = segmentEnd(distance);
        if (i == 0) {
            pos[0] = xs[0];
            pos[1] = ys[0];
        } else {
            float t = fraction(i, distance);
            pos[0] = xs[i - 1] + (xs[i] - xs[i - 1]) * t;
            pos[1] = ys[i - 1] + (ys[i] - ys[i - 1]) * t;
        }
        if (tan != null) {
            // The direction of the nearest segment that has a length.
            int j = Math.max(i, 1);
            while (j < count - 1 && lengths[j] == lengths[j - 1]) {
                j++;
            }
            float dx = j < count ? xs[j] - xs[j - 1] : 0;
            float dy = j < count ? ys[j] - ys[j - 1] : 0;
            float length = (float) Math.hypot(dx, dy);
            if (length == 0) {
                tan[0] = 1;
                tan[1] = 0;
            } else {
                tan[0] = dx / length;
                tan[1] = dy / length;
            }
        }
    }

    /**
     * Speed at the given distance, between the speeds of the two points around it.
     */
    public final float getVelocity(float distance) {
        return interpolate(speeds, distance);
    }

    private float interpolate(float[] values, float distance) {
        if (count == 0) {
            return 0;
        }
        int i = segmentEnd(distance);
        if (i == 0) {
            return values[0];
        }
        float t = fraction(i, distance);
        if (t == 0) {
            return values[i - 1];
        }
        if (t == 1) {
            return values[i];
        }
        return values[i - 1] + (values[i] - values[i - 1]) * t;
    }

    /**
     * Index of the first point at or beyond the distance, at most the last point.
     */
    private int segmentEnd(float distance) {
        if (distance <= 0) {
            return 0;
        }
        int low = 0;
        int high = count - 1;
        if (distance >= lengths[high]) {
            return high;
        }
        while (low < high) {
            int mid = (low + high) >>> 1;
            if (lengths[mid] < distance) {
                low = mid + 1;
            } else {
                high = mid;
            }
        }
        return low;
    }

    private float fraction(int i, float distance) {
        float segment = lengths[i] - lengths[i - 1];
        if (segment <= 0) {
            return 1;
        }
        return Math.max(0, Math.min(1, (distance - lengths[i - 1]) / segment));
    }
}
