/*
 * Turns gestures reported by the TouchTracker it builds into changes of rects owned by the
 * Callbacks: single-pointer events are passed on, and drags scale, move and turn either the
 * selection box (when both pointers lie inside it) or the view rect. onPointerMove starts a
 * gesture by recording pointer spacing, midpoint, starting rotation and a pivot under the
 * midpoint. onDrag then applies step-by-step changes against those values, and onModeChanged
 * resets the spacing and folds an off-center pivot back into a center turn. Scaling or moving the
 * view rect carries the selection box along. callbacks must be set before any event other than
 * pointer down and up arrives.
 */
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
     * Scratch matrix reset by each helper before use; it holds no state between calls.
     */
    private Matrix matrix = new Matrix();
    private PointF midPoint = new PointF();
    /**
     * Pointer positions at the previous event: the rotation step and one-pointer moves are
     * measured from them.
     */
    private PointF lastPoint1 = new PointF();
    private PointF lastPoint2 = new PointF();
    /**
     * startDistance is the spacing at the last scale step, so each scale factor is relative to
     * that step; rotationAccum is the total rotation handed to setRotation.
     */
    private float startDistance, rotationAccum;
    Callbacks callbacks;
    TouchTracker detector;
    /**
     * May be null, in which case onSelection is always false and gestures act only on the view
     * rect.
     */
    SelectionBox selection;
    /**
     * Minimum change in pixels for a scale or move step; checks use >=, so a value of 0 lets every
     * step through.
     */
    private float touchSlop = 0;

    /* Enable movement gestures. */
    private boolean enabled = true;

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
            boolean onSelection = selection != null &&
                    selection.contains(pt0) && selection.contains(pt1);
            // The returned rect is the live one, so the offset below moves it directly.
            RectF baseRect = callbacks.getHandleBounds(onSelection);

            // Distance between the two pointers, used for scaling
            startDistance = Geom.distance(pt0, pt1);
            midPoint.x = (pt0.x + pt1.x) / 2;
            midPoint.y = (pt0.y + pt1.y) / 2;

            // rotationAccum is seeded from getStartRotation.
            rotationAccum = callbacks.getStartRotation(onSelection);
            // When a rotation is set, the rect's center is turned about the pointer midpoint by
            // its negation and the rect moved there before the pivot is measured; with none the
            // rect stays put.
            if (rotationAccum != 0) {
                // Reverse the current rotation to work in a non-rotated space
                float[] rotated = rotatePoint(baseRect.centerX(), baseRect.centerY(),
                        -rotationAccum,
                        midPoint.x, midPoint.y);
                baseRect.offset(rotated[0] - baseRect.centerX(), rotated[1] - baseRect.centerY());
            }
            PointF pivot = callbacks.getPivot(onSelection);
            // The pivot becomes the midpoint as a fraction of the rect, written into the
            // callbacks' pivot object: left 100, width 200 and midpoint x 150 give 0.25; a
            // midpoint outside the rect gives values beyond 0..1.
            pivot.x = (midPoint.x - baseRect.left) / baseRect.width();
            pivot.y = (midPoint.y - baseRect.top) / baseRect.height();

            lastPoint1.set(pt0);
            lastPoint2.set(pt1);

            callbacks.commitChange();
        }
    }

    @Override
    public final void onDrag(PointF pt0, PointF pt1, boolean firstMoved, boolean secondMoved) {
        if (callbacks.isActive()) {
            boolean onSelection = false;
            if (selection != null) {
                onSelection = selection.contains(pt0) && selection.contains(pt1);
            }
            RectF baseRect = callbacks.getHandleBounds(onSelection);


            // With both pointers moving, scale, move and rotate are applied in that order within
            // one change.
            if (firstMoved && secondMoved) {
                float distance = Geom.distance(pt0, pt1);
                boolean isChanged = false;
                callbacks.beginChange();
                if (Math.abs(distance - startDistance) >= touchSlop) {
                    isChanged = true;
                    if (startDistance != 0) {
                        // Ratio to the previous step's spacing: spacing 100 then 120 gives 1.2,
                        // and 120 becomes the new base. A base of 0, as left by onModeChanged,
                        // only records the new spacing.
                        float scale = distance / startDistance;
                        PointF pivot = callbacks.getPivot(onSelection);
                        // The pivot fraction is turned back into an absolute point in the rect.
                        float px = baseRect.left + pivot.x * baseRect.width();
                        float py = baseRect.top + pivot.y * baseRect.height();
                        // relativeWidth is the current width relative to the outer rect.
                        // getMinRelativeWidth and getMaxRelativeWidth are passed as the minimum and
                        // maximum for the relative size that results.
                        scaleRect(scale, px, py, baseRect, baseRect.width() / callbacks.getOuterBounds(onSelection).width(),
                                callbacks.getMinRelativeWidth(onSelection), callbacks.getMaxRelativeWidth(onSelection));
                        // If scaling the view, also scale the outer box.
                        if (!onSelection && selection != null) {
                            // The selection box is scaled by the same factor about its own pivot
                            // and clamped with its own limits.
                            RectF rect = selection.bounds;
                            pivot = callbacks.getPivot(true);
                            px = rect.left + pivot.x * rect.width();
                            py = rect.top + pivot.y * rect.height();
                            scaleRect(
                                    scale, px, py,
                                    rect, rect.width() / callbacks.getOuterBounds(true).width(),
                                    callbacks.getMinRelativeWidth(true),
                                    callbacks.getMaxRelativeWidth(true));
                        }
                    }
                    startDistance = distance;
                }

                if (enabled) {
                    float midPointX = (pt0.x + pt1.x) / 2;
                    float midPointY = (pt0.y + pt1.y) / 2;
                    // Measured from midPoint, which only advances when a move passes touchSlop, so
                    // small moves add up until they do.
                    float dx = midPointX - midPoint.x;
                    float dy = midPointY - midPoint.y;
                    double moveDistance = Math.sqrt(dx * dx + dy * dy);
                    if (moveDistance >= touchSlop) {
                        isChanged = true;

                        // If moving the view, also move the outer box.
                        if (!onSelection && selection != null) {
                            // Both rects get the same shift, the selection first.
                            translateRect(dx, dy, true);
                        }
                        translateRect(dx, dy, onSelection);

                        midPoint.x = midPointX;
                        midPoint.y = midPointY;
                    }
                }

                if (callbacks.canRotate(onSelection)) {
                    // Adds the angle turned by the pointer pair since the last event, then sends
                    // the running total.
                    rotationAccum += GeometryUtil.angleBetween(lastPoint1, lastPoint2, pt0, pt1);
                    callbacks.setRotation(rotationAccum, onSelection);
                    isChanged = true;
                }

                // Listeners are refreshed and the change is closed and committed only when some
                // step applied.
                if (isChanged) {
                    callbacks.refresh();
                    callbacks.endChange();
                    // The outer box was changed as well.
                    if (!onSelection && selection != null) {
                        callbacks.endChange();
                    }
                    callbacks.commitChange();
                }

                // Updated on every two-pointer event, even with no change, so the next rotation
                // step starts from here.
                lastPoint1.set(pt0);
                lastPoint2.set(pt1);

            } else if (firstMoved) {
                // With one pointer moving only translation applies; lastPoint1 advances only past
                // touchSlop, so small moves add up.
                if (enabled) {
                    float dx = pt0.x - lastPoint1.x;
                    float dy = pt0.y - lastPoint1.y;
                    double moveDistance = Math.sqrt(dx * dx + dy * dy);
                    if (moveDistance >= touchSlop) {
                        callbacks.beginChange();
                        translateRect(dx, dy, onSelection);
                        lastPoint1.set(pt0);
                        callbacks.refresh();
                        callbacks.endChange();
                        callbacks.commitChange();
                    }
                }

            } else if (secondMoved) {
                if (enabled) {
                    // Same as the first pointer, but measured from lastPoint2.
                    float dx = pt1.x - lastPoint2.x;
                    float dy = pt1.y - lastPoint2.y;
                    double moveDistance = Math.sqrt(dx * dx + dy * dy);
                    if (moveDistance >= touchSlop) {
                        callbacks.beginChange();
                        translateRect(dx, dy, onSelection);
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
        // Passes a null location with the mode in the pointerId slot, before the isActive check.
        callbacks.pointerDown(null, mode);
        if (callbacks.isActive()) {
            // A zero spacing makes the next two-pointer drag skip scaling and only record the
            // spacing.
            startDistance = 0;
            // Uses the pointer positions from the last two-pointer event to choose the target.
            boolean onSelection = selection != null &&
                    selection.contains(lastPoint1) && selection.contains(lastPoint2);
            RectF baseRect = callbacks.getHandleBounds(onSelection);

            // Turns the rect center about the pivot by rotationAccum and moves the rect there.
            // Both angles are brought into 0..360 by a single wrap. The pivot then returns to the
            // center, so later turns are about the center. A pivot already at the center has no
            // direction to the center to measure, and needs nothing.
            if (rotationAccum != 0 && !callbacks.getPivot(onSelection).equals(0.5f, 0.5f)) {
                PointF pivot = callbacks.getPivot(onSelection);
                // Absolute pivot point, the fixed point of the turn.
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
                // The new rotation is the change in direction from the rect center to the pivot
                // point, before and after the move: 90 and 120 give 30.
                rotationAccum = endAngle - startAngle;
                callbacks.setRotation(rotationAccum, onSelection);
                pivot.x = 0.5f;
                pivot.y = 0.5f;
            }
            // Commits whether or not the pivot was folded.
            callbacks.commitChange();
        }
    }

    @Override
    public final void onPointerDown(PointF pt, int pointerId) {
        // Only pointer down and up check for missing callbacks.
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

    private void translateRect(float dx, float dy, boolean onSelection) {
        // Shifts the live rect from the callbacks in place.
        RectF rect = callbacks.getHandleBounds(onSelection);
        matrix.reset();
        matrix.postTranslate(dx, dy);
        matrix.mapRect(rect);
    }

    /**
     * Clamps so that scale times relativeWidth stays within [minScale, maxScale]. Example:
     * relativeWidth 0.5, scale 1.2 and max 0.55 give a scale of 1.1.
     */
    private void scaleRect(float scale, float px, float py, RectF baseRect, float relativeWidth, float minScale, float maxScale) {
        float nextScale = scale * relativeWidth;
        if (nextScale < minScale) {
            scale = minScale / relativeWidth;
        } else if (nextScale > maxScale) {
            scale = maxScale / relativeWidth;
        }
        matrix.reset();
        // Scaling about (px, py) keeps that point fixed and writes the result into baseRect.
        matrix.postScale(scale, scale, px, py);
        matrix.mapRect(baseRect);
    }

    private float[] rotatePoint(float x, float y, float rotation, float px, float py) {
        matrix.reset();
        // Turns (x, y) about (px, py) by rotation degrees; the point comes before the pivot in the
        // arguments.
        matrix.postRotate(rotation, px, py);
        float[] rotated = new float[] {x, y};
        matrix.mapPoints(rotated);
        return rotated;
    }

    /**
     * Each query takes onSelection to choose between the selection box (true) and the view rect
     * (false); the rect from getHandleBounds and the point from getPivot are changed in place by
     * the controller.
     */
    public interface Callbacks {

        void touchDown(PointF location);
        void touchUp(PointF location);
        void longPress(PointF location);
        boolean isActive();
        void pointerDown(PointF location, int pointerId);
        void pointerMove(PointF pt1, PointF pt2, int mode);
        void pointerUp(PointF location);

        boolean canRotate(boolean onSelection);
        void beginChange();
        void endChange();
        void commitChange();

        PointF getPivot(boolean onSelection);
        float getMinRelativeWidth(boolean onSelection);
        void setRotation(float rotation, boolean onSelection);
        RectF getHandleBounds(boolean onSelection);
        RectF getOuterBounds(boolean onSelection);
        float getMaxRelativeWidth(boolean onSelection);
        float getStartRotation(boolean onSelection);
        void refresh();
    }
}
