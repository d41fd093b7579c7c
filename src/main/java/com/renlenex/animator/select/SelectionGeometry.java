/*
 * Static helpers that paint a selection rectangle with its border, a bottom-right corner handle,
 * four edge handles and a rotate handle, and that hit-test touches against the same layout. Each
 * hit test first turns the touch point by the given angle about the rect's center with
 * rotatePoint, then checks it against axis-aligned areas, so the angle must undo the rect's
 * on-screen turn. drawSelection and hitTestHandle compute the handle areas with the same formulas,
 * so a hit lands where the bitmap was drawn. All bitmaps are drawn with one shared filtering
 * paint, and bitmapRect arguments are scratch rects that get overwritten.
 */
package com.renlenex.animator.select;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

public final class SelectionGeometry {
    private static final Paint handlePaint = new Paint(Paint.FILTER_BITMAP_FLAG);

    /**
     * Rotates the first two entries about (cx, cy); on a y-down screen a positive angle turns
     * clockwise, e.g. (10, 0) about (0, 0) by 90 gives (0, 10). The input array is left unchanged.
     */
    public static float[] rotatePoint(float[] src, float cx, float cy, float angleDeg) {
        float[] res = src.clone();
        float xp = res[0];
        float yp = res[1];
        double rad = Math.toRadians(angleDeg);
        res[0] = (float) ((xp - cx) * Math.cos(rad) - (yp - cy) * Math.sin(rad) + cx);
        res[1] = (float) ((xp - cx) * Math.sin(rad) + (yp - cy) * Math.cos(rad) + cy);
        return res;
    }

    public static int angleOf(float dX, float dY) {
        // Truncates the atan2 angle toward zero, giving -180..180; dX 0 and dY 1 give 90.
        return (int) Math.toDegrees(Math.atan2(dY, dX));
    }

    public static float distance(float x0, float y0, float x1, float y1) {
        return (float) Math.sqrt(Math.pow((x1-x0), 2) + Math.pow((y1 - y0), 2));
    }

    public static void drawSelection(Canvas canvas, RectF rect, Paint borderPaint,
                                     Paint outlinePaint, float pivotX, float pivotY,
                                     Bitmap handleBitmap, Bitmap handleSideBitmap,
                                     Rect bitmapRectRes, float handleCornerSize, float handleCornerHeight,
                                     Rect bitmapSideRectRes, float handleSideSize, float handleSideHeight,
                                     RectF bitmapRect)
    {
        // save and restore bracket the drawing so canvas transforms stay local to it.
        canvas.save();
        canvas.rotate(0, pivotX, pivotY);
        canvas.drawRect(rect, borderPaint);
        // The dark outline sits one pixel inside the white border; the second inset returns rect
        // to its former size for the caller.
        rect.inset(1, 1);
        canvas.drawRect(rect, outlinePaint);
        rect.inset(-1, -1);
        // The corner handle is centered on the bottom-right corner: handleCornerSize is its width
        // and handleCornerHeight its height. Example: right 200, bottom 100, both 40 gives
        // 180..220 by 80..120.
        float cornerX = rect.right - handleCornerSize / 2;
        float cornerY = rect.bottom - handleCornerHeight / 2;
        bitmapRect.set(cornerX, cornerY, cornerX + handleCornerSize, cornerY + handleCornerHeight);
        canvas.drawBitmap(handleBitmap, bitmapRectRes, bitmapRect, handlePaint);

        if (handleSideBitmap != null) {
            // Edge handles are centered on the midpoints of the four edges: for rect 0..200 by
            // 0..100 and a 20x20 handle, top is 90..110 by -10..10, right 190..210 by 40..60,
            // bottom 90..110 by 90..110, left -10..10 by 40..60.
            float sideX1 = rect.left - handleSideSize/2;
            float sideX2 = rect.right - handleSideSize/2;
            float sideY1 = rect.top - handleSideHeight/2;
            float sideY2 = rect.bottom - handleSideHeight/2;
            bitmapRect.set(rect.width()/2 + sideX1, sideY1, rect.width()/2 + sideX1 + handleSideSize, sideY1 + handleSideHeight);
            canvas.drawBitmap(handleSideBitmap, bitmapSideRectRes, bitmapRect, handlePaint);
            bitmapRect.set(sideX2, rect.height()/2 + sideY1, sideX2 + handleSideSize, rect.height()/2 + sideY1 + handleSideHeight);
            canvas.drawBitmap(handleSideBitmap, bitmapSideRectRes, bitmapRect, handlePaint);
            bitmapRect.set(rect.width()/2 + sideX1, sideY2, rect.width()/2 + sideX1 + handleSideSize, sideY2 + handleSideHeight);
            canvas.drawBitmap(handleSideBitmap, bitmapSideRectRes, bitmapRect, handlePaint);
            bitmapRect.set(sideX1, rect.height()/2 + sideY1, sideX1 + handleSideSize, sideY1 + rect.height()/2 + handleSideHeight);
            canvas.drawBitmap(handleSideBitmap, bitmapSideRectRes, bitmapRect, handlePaint);
        }

        canvas.restore();
    }

    public static void drawHandle(Canvas canvas, RectF rect, Bitmap rotateBitmap, float handleOffset, float handleSize, Rect bitmapRotateRectRes, float handleRotateSize, float handleRotateHeight, RectF bitmapRect) {

        float cornerX;
        float cornerY;

        // Picks the greater x and the smaller y, so a rect flipped in either direction still gets
        // its handle at the visual top-right.
        cornerX = rect.right;
        cornerY = rect.top;

        if (rect.left > rect.right) {
            cornerX = rect.left;
        }
        if (rect.top > rect.bottom) {
            cornerY = rect.bottom;
        }

        // Shifts left by half of handleOffset and up by one and a half handleSize: top 100 and
        // handleSize 40 give a handle top of 40.
        cornerX = cornerX - handleOffset/2;
        cornerY = cornerY - handleSize - handleSize/2;

        bitmapRect.set(cornerX, cornerY, cornerX + handleRotateSize, cornerY + handleRotateHeight);
        canvas.drawBitmap(rotateBitmap, bitmapRotateRectRes, bitmapRect, handlePaint);
    }

    public static boolean containsPoint(RectF rect, float xp, float yp, float angle) {
        float[] points = SelectionGeometry.rotatePoint(new float[] {xp, yp},
                rect.centerX(), rect.centerY(), angle);
        xp = points[0];
        yp = points[1];

        float left, right, top, bottom;
        // Sorting the edges lets flipped rects match; points on the edges count as inside.
        left = rect.left;
        top = rect.top;
        right = rect.right;
        bottom = rect.bottom;
        if (rect.left > rect.right) {
            left = rect.right;
            right = rect.left;
        }
        if (rect.top > rect.bottom) {
            top = rect.bottom;
            bottom = rect.top;
        }
        if ( (xp > right) || (yp > bottom) || (xp < left) || (yp < top)) {
            return false;
        }
        else
            return true;
    }

    public static Integer hitTestHandle(RectF rect, float xp, float yp, float angle, float handleCornerSize, float handleCornerHeight, float handleSideSize, float handleSideHeight) {
        float[] points = SelectionGeometry.rotatePoint(new float[] {xp, yp},
                rect.centerX(), rect.centerY(), angle);
        xp = points[0];
        yp = points[1];
        float left, right, top, bottom;
        left = rect.left;
        right = rect.right;
        top = rect.top;
        bottom = rect.bottom;

        // The corner is tested first, so where it overlaps an edge handle it wins; the codes are 3
        // for the bottom-right corner and 4, 5, 6, 7 for the top, right, bottom and left edge
        // handles, with null for a miss.
        float cornerX = right - handleCornerSize / 2;
        float cornerY = bottom - handleCornerHeight / 2;
        if (xp >= cornerX && xp <= cornerX + handleCornerSize &&
                yp >= cornerY && yp <= handleCornerHeight + cornerY) {
            return 3;
        }

        // Edges are used as given, without sorting, and each area matches drawSelection's handle
        // placement; all bounds are inclusive.
        float sideX1 = rect.left - handleSideSize/2;
        float sideX2 = rect.right - handleSideSize/2;
        float sideY1 = rect.top - handleSideHeight/2;
        float sideY2 = rect.bottom - handleSideHeight/2;
        if (xp >= rect.width()/2 + sideX1 && xp <= handleSideSize + sideX1 + rect.width()/2 &&
                yp >= sideY1 && yp <= handleSideHeight + sideY1) {
            return 4;
        }
        else if (xp >= sideX2 && xp <= handleSideSize + sideX2 &&
                yp >= rect.height()/2 + sideY1 && yp <= sideY1 + handleSideHeight + rect.height()/2) {
            return 5;
        }
        else if (xp >= sideX2 - rect.width()/2 && xp <= sideX2 + handleSideSize - rect.width()/2 &&
                yp >= sideY2 && yp <= handleSideHeight + sideY2) {
            return 6;
        }
        else if (xp >= sideX1 && xp <= sideX1 + handleSideSize &&
                yp >= sideY2 - rect.height()/2 && yp <= handleSideHeight + sideY2 - rect.height()/2) {
            return 7;
        }
        return null;
    }

    /**
     * True inside a strip whose vertical center lies handleCornerOffset above the top-right corner
     * of the sorted rect. Example: top 100, offset 40, thickness 20 gives y in [50, 70). The strip
     * starts half a corner handle left of that corner and spans stripWidth to the right. Ranges
     * include the start and exclude the end.
     */
    public static boolean hitTestRect(RectF rect, float xp, float yp, float angle, float handleCornerSize, float handleCornerOffset, float stripWidth, float thickness) {
        float[] points = SelectionGeometry.rotatePoint(new float[] {xp, yp},
                rect.centerX(), rect.centerY(), angle);
        xp = points[0];
        yp = points[1];

        float cornerX;
        float cornerY;

        cornerX = rect.right;
        cornerY = rect.top;
        if (rect.left > rect.right) {
            cornerX = rect.left;
        }
        if (rect.top > rect.bottom) {
            cornerY = rect.bottom;
        }

        // With handleCornerOffset and thickness both equal to drawHandle's handleSize, the strip
        // starts at the same y as the drawn rotate handle.
        cornerX = cornerX - handleCornerSize/2;
        cornerY = cornerY - handleCornerOffset - thickness/2;

        if (xp >= cornerX && xp < cornerX + stripWidth) {
            if (yp >= cornerY && yp < cornerY + thickness) {
                return true;
            }
        }
        return false;
    }

}
