package com.renlenex.animator.select;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;

import com.renlenex.animator.util.GeometryUtil;
import com.renlenex.animator.util.UiHelper;
import com.renlenex.animator.util.Geom;

/**
 * Handles detected actions from {@link TouchTracker}, translating gestures to move, scale
 * and orient a view rectangle.
 */
public final class TouchController implements TouchTracker.TouchListener {
    /**
     * Shared scratch for translateRect, scaleRect and rotatePoint; each resets it before use.
     */
    private Matrix matrix = new Matrix();
    private PointF midPoint = new PointF();
    private PointF lastPoint1 = new PointF();
    private PointF lastPoint2 = new PointF();
    private float startDistance, rotationAccum;
    Callbacks callbacks;
    TouchTracker detector;
    SelectionBox selection;
    private float touchSlop = 0;

    /* Enable movement gestures. */
    private boolean enabled = true;

    /**
     * callbacks must be set before touches arrive. The touch, long-press, move and mode handlers
     * call it without a null check.
     */
    public TouchController(Context context) {
        detector = new TouchTracker(context, this);
        touchSlop = UiHelper.dpToPx(0, context);
    }

    @Override
    public final void onTouchDown(PointF pt) {
        callbacks.touchDown(pt);
    }

    @Override
    public final void onTouchUp(PointF pt) {
        callbacks.touchUp(pt);
    }

    @Override
    public final void onLongPress(PointF pt) {
        callbacks.longPress(pt);
    }

    @Override
    public final void onPointerMove(PointF pt0, PointF pt1, int mode) {
        if (callbacks.isActive()) {
            callbacks.pointerMove(pt0, pt1, mode);

            // Establish which bounds to use: selection or contained view rect.
            boolean isEditingView = selection != null &&
                    selection.contains(pt0) && selection.contains(pt1);
            RectF baseRect = callbacks.getHandleBounds(isEditingView);

            // Distance between the two pointers, used for scaling
            startDistance = Geom.distance(pt0, pt1);
            midPoint.x = (pt0.x + pt1.x) / 2;
            midPoint.y = (pt0.y + pt1.y) / 2;

            // rotationAccum is seeded from getScale as it stands.
            rotationAccum = callbacks.getScale(isEditingView);
            if (rotationAccum != 0) {
                // Reverse the current rotation to work in a non-rotated space
                float[] RFinal = rotatePoint(baseRect.centerX(), baseRect.centerY(),
                        -rotationAccum,
                        midPoint.x, midPoint.y);
                // offset changes the returned rect in place: its center is turned about the
                // midpoint by -rotationAccum.
                baseRect.offset(RFinal[0] - baseRect.centerX(), RFinal[1] - baseRect.centerY());
            }
            PointF pivot = callbacks.getPivot(isEditingView);
            // The midpoint as a fraction of the rect. Example: left 0, width 200, midpoint x 50
            // gives 0.25.
            pivot.x = (midPoint.x - baseRect.left) / baseRect.width();
            pivot.y = (midPoint.y - baseRect.top) / baseRect.height();

            lastPoint1.set(pt0);
            lastPoint2.set(pt1);

            callbacks.commitChange();
        }
    }

    @Override
    public final void onDrag(PointF pt0, PointF pt1, boolean translationIsTouch0, boolean translationIsTouch1) {
        if (callbacks.isActive()) {
            boolean isEditingView = false;
            if (selection != null) {
                isEditingView = selection.contains(pt0) && selection.contains(pt1);
            }
            RectF baseRect = callbacks.getHandleBounds(isEditingView);


            if (translationIsTouch0 && translationIsTouch1) {
                float distance = Geom.distance(pt0, pt1);
                boolean isChanged = false;
                callbacks.beginChange();
                // Scales only when the spread changed by at least touchSlop. A startDistance of 0,
                // as set by onModeChanged, skips scaling but still records the new spread.
                if (Math.abs(distance - startDistance) >= touchSlop) {
                    isChanged = true;
                    if (startDistance != 0) {
                        // Example: a spread going from 200 to 240 gives a scale of 1.2 about the
                        // pivot.
                        float scale = distance / startDistance;
                        PointF pivot = callbacks.getPivot(isEditingView);
                        float px = baseRect.left + pivot.x * baseRect.width();
                        float py = baseRect.top + pivot.y * baseRect.height();
                        // sr is the current width relative to the outer rect. getAngle and
                        // getOffset are passed as the minimum and maximum for the relative size
                        // that results.
                        scaleRect(scale, px, py, baseRect, baseRect.width() / callbacks.getOuterBounds(isEditingView).width(),
                                callbacks.getAngle(isEditingView), callbacks.getOffset(isEditingView));
                        // If scaling the view, also scale the outer box.
                        if (!isEditingView && selection != null) {
                            RectF rect = selection.bounds;
                            pivot = callbacks.getPivot(true);
                            px = rect.left + pivot.x * rect.width();
                            py = rect.top + pivot.y * rect.height();
                            scaleRect(
                                    scale, px, py,
                                    rect, rect.width() / callbacks.getOuterBounds(true).width(),
                                    callbacks.getAngle(true),
                                    callbacks.getOffset(true));
                        }
                    }
                    // Updated only after a step is applied, so sub-slop changes add up until they
                    // cross the threshold.
                    startDistance = distance;
                }

                if (enabled) {
                    float midPointX = (pt0.x + pt1.x) / 2;
                    float midPointY = (pt0.y + pt1.y) / 2;
                    // Measured from the midpoint of the last applied move, not from the previous
                    // event.
                    float dx = midPointX - midPoint.x;
                    float dy = midPointY - midPoint.y;
                    double sqrDistance = Math.sqrt(dx * dx + dy * dy);
                    if (sqrDistance >= touchSlop) {
                        isChanged = true;

                        // If moving the view, also move the outer box.
                        if (!isEditingView && selection != null) {
                            translateRect(dx, dy, true);
                        }
                        translateRect(dx, dy, isEditingView);

                        midPoint.x = midPointX;
                        midPoint.y = midPointY;
                    }
                }

                if (callbacks.isRotated(isEditingView)) {
                    // Adds the angle between the previous and current pointer lines.
                    rotationAccum += GeometryUtil.angleBetween(lastPoint1, lastPoint2, pt0, pt1);
                    callbacks.setRotation(rotationAccum, isEditingView);
                    isChanged = true;
                }

                if (isChanged) {
                    callbacks.refresh();
                    callbacks.endChange();
                    // The outer box was changed as well.
                    if (!isEditingView && selection != null) {
                        callbacks.endChange();
                    }
                    callbacks.commitChange();
                }

                // Updated every event, so each rotation step covers just one event.
                lastPoint1.set(pt0);
                lastPoint2.set(pt1);

            } else if (translationIsTouch0) {
                if (enabled) {
                    float dx = pt0.x - lastPoint1.x;
                    float dy = pt0.y - lastPoint1.y;
                    double sqrDistance = Math.sqrt(dx * dx + dy * dy);
                    if (sqrDistance >= touchSlop) {
                        callbacks.beginChange();
                        translateRect(dx, dy, isEditingView);
                        lastPoint1.set(pt0);
                        callbacks.refresh();
                        callbacks.endChange();
                        callbacks.commitChange();
                    }
                }

            } else if (translationIsTouch1) {
                if (enabled) {
                    float dx = pt1.x - lastPoint2.x;
                    float dy = pt1.y - lastPoint2.y;
                    double sqrDistance = Math.sqrt(dx * dx + dy * dy);
                    if (sqrDistance >= touchSlop) {
                        callbacks.beginChange();
                        translateRect(dx, dy, isEditingView);
                        lastPoint2.set(pt1);
                        callbacks.refresh();
                        callbacks.endChange();
                        callbacks.commitChange();
                    }
                }
            }
        }
    }

    @Override
    public final void onModeChanged(int mode) {
        callbacks.pointerDown(null, mode);
        if (callbacks.isActive()) {
            // Forces the first two-finger event after a mode change to record a spread without
            // scaling.
            startDistance = 0;
            boolean isEditingView = selection != null &&
                    selection.contains(lastPoint1) && selection.contains(lastPoint2);
            RectF baseRect = callbacks.getHandleBounds(isEditingView);

            // Turns the rect center about the pivot by rotationAccum and moves the rect there.
            // Both angles are brought into 0..360 by a single wrap. The pivot then returns to the
            // center, so later turns are about the center. A pivot already at the center has no
            // direction to the center to measure, and needs nothing.
            if (rotationAccum != 0 && !callbacks.getPivot(isEditingView).equals(0.5f, 0.5f)) {
                PointF pivot = callbacks.getPivot(isEditingView);
                float px = baseRect.left + pivot.x * baseRect.width();
                float py = baseRect.top + pivot.y * baseRect.height();
                float startAngle = GeometryUtil.angleBetween(
                        new PointF(baseRect.centerX(), baseRect.centerY()),
                        new PointF(baseRect.centerX(), baseRect.centerY() - 100),
                        new PointF(baseRect.centerX(), baseRect.centerY()),
                        new PointF(px, py));
                if (startAngle > 360) {
                    startAngle -= 360;
                } else if (startAngle < 0) {
                    startAngle += 360;
                }
                float[] rotationPoint = rotatePoint(baseRect.centerX(), baseRect.centerY(),
                        rotationAccum, px, py);
                baseRect.offset(rotationPoint[0] - baseRect.centerX(), rotationPoint[1] - baseRect.centerY());
                float endAngle = GeometryUtil.angleBetween(
                        new PointF(rotationPoint[0], rotationPoint[1]),
                        new PointF(rotationPoint[0], rotationPoint[1] - 100),
                        new PointF(rotationPoint[0], rotationPoint[1]),
                        new PointF(px, py));
                if (endAngle > 360) {
                    endAngle -= 360;
                } else if (endAngle < 0) {
                    endAngle += 360;
                }
                rotationAccum = endAngle - startAngle;
                callbacks.setRotation(rotationAccum, isEditingView);
                pivot.x = 0.5f;
                pivot.y = 0.5f;
            }
            callbacks.commitChange();
        }
    }

    @Override
    public final void onPointerDown(PointF pt, int pointerId) {
        if (callbacks != null) {
            callbacks.pointerDown(pt, pointerId);
        }
    }

    @Override
    public final void onPointerUp(PointF pt, int pointerId) {
        if (callbacks != null) {
            callbacks.pointerUp(pt);
        }
    }

    /**
     * Changes the rect from getHandleBounds in place. The move only takes effect if the callback
     * returns the live rect.
     */
    private void translateRect(float dx, float dy, boolean isSkyViewEditing) {
        RectF rect = callbacks.getHandleBounds(isSkyViewEditing);
        matrix.reset();
        matrix.postTranslate(dx, dy);
        matrix.mapRect(rect);
    }

    /**
     * Clamps so that scale times sr stays within [minScale, maxScale]. Example: sr 0.5, scale 1.2
     * and max 0.55 give a scale of 1.1.
     */
    private void scaleRect(float scale, float px, float py, RectF baseRect, float sr, float minScale, float maxScale) {
        float nextScale = scale * sr;
        if (nextScale < minScale) {
            scale = minScale / sr;
        } else if (nextScale > maxScale) {
            scale = maxScale / sr;
        }
        matrix.reset();
        matrix.postScale(scale, scale, px, py);
        matrix.mapRect(baseRect);
    }

    /**
     * Turns (x, y) about (px, py). The argument order differs from SelectionGeometry.rotatePoint.
     */
    private float[] rotatePoint(float x, float y, float rotation, float px, float py) {
        matrix.reset();
        matrix.postRotate(rotation, px, py);
        float[] RFinal = new float[] {x, y};
        matrix.mapPoints(RFinal);
        return RFinal;
    }

    /**
     * Each boolean picks between the selection box (true) and the other rect (false).
     */
    public interface Callbacks {

        void touchDown(PointF location);
        void touchUp(PointF location);
        void longPress(PointF location);
        boolean isActive();
        void pointerDown(PointF location, int pointerId);
        void pointerMove(PointF pt1, PointF pt2, int pointerId);
        void pointerUp(PointF location);

        boolean isRotated(boolean isSkyViewEditing);
        void beginChange();
        void endChange();
        void commitChange();

        PointF getPivot(boolean isSkyViewEditing);
        float getAngle(boolean isSkyViewEditing);
        void setRotation(float rotation, boolean isSkyViewEditing);
        RectF getHandleBounds(boolean isSkyViewEditing);
        RectF getOuterBounds(boolean isSkyViewEditing);
        float getOffset(boolean isSkyViewEditing);
        float getScale(boolean isSkyViewEditing);
        void refresh();
    }
}
