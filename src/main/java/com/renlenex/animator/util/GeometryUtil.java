package com.renlenex.animator.util;

import android.graphics.PointF;
import android.graphics.RectF;

/**
 * Geometry helpers for points, angles and rectangles.
 */
public final class GeometryUtil {

    private GeometryUtil() {
    }

    public static double distance(float x1, float y1, float x2, float y2) {
        double dx = x2 - x1;
        double dy = y2 - y1;
        return Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Scales rect, keeping its proportions, to the largest size that fits in target, and centers
     * it there. For example 200x100 fitted into 50x50 gives 50x25.
     */
    public static void fitRect(RectF rect, RectF target) {
        float scale = Math.min(target.width() / rect.width(), target.height() / rect.height());
        float width = rect.width() * scale;
        float height = rect.height() * scale;
        rect.set(target.centerX() - width / 2f, target.centerY() - height / 2f,
                target.centerX() + width / 2f, target.centerY() + height / 2f);
    }

    /**
     * The angle in degrees that turns the line start1-end1 onto the line start2-end2, between
     * -360 and 360.
     */
    public static float angleBetween(PointF start1, PointF end1, PointF start2, PointF end2) {
        double first = Math.atan2(end1.y - start1.y, end1.x - start1.x);
        double second = Math.atan2(end2.y - start2.y, end2.x - start2.x);
        return (float) Math.toDegrees(second - first);
    }

    /**
     * Writes into relative where point lies in rect, as fractions of its width and height from
     * its top left corner.
     */
    public static void toRelative(PointF point, PointF relative, RectF rect) {
        relative.set((point.x - rect.left) / rect.width(), (point.y - rect.top) / rect.height());
    }

    /**
     * The reverse of toRelative: writes into point the place in rect given by relative.
     */
    public static void fromRelative(PointF point, PointF relative, RectF rect) {
        point.set(rect.left + relative.x * rect.width(), rect.top + relative.y * rect.height());
    }
}
