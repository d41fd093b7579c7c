/*
 * Previews a sampled color as a ringed disc. The constructor sizes the overlay and makes the ring
 * width a sixteenth of that size. setColor stores the color that each draw reads, and draw paints
 * around the transform origin between save and restore, so the transform reaches no later drawing.
 */
package com.renlenex.animator.drawing.overlay;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/**
 * A disc showing the sampled color inside a white and a black ring. It is drawn over the view,
 * so its transform is in view coordinates.
 */
public final class EyeDropperOverlay extends Overlay {

    private static final long serialVersionUID = 1L;

    private int color;
    private transient Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private transient Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public EyeDropperOverlay(float size) {
        width = size;
        height = size;
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(size / 16f);
    }

    public final int getColor() {
        return color;
    }

    public final void setColor(int color) {
        this.color = color;
    }

    @Override
    public final void draw(Canvas canvas) {
        canvas.save();
        canvas.concat(transform.matrix);
        float radius = width / 2f;
        float ring = ringPaint.getStrokeWidth();
        fillPaint.setColor(color);
        // For size 64 the radius is 32 and the ring 4. The fill reaches 28, the black ring covers
        // 28 to 32, and the white ring covers 24 to 28 over the fill's edge.
        canvas.drawCircle(0, 0, radius - ring, fillPaint);
        ringPaint.setColor(Color.BLACK);
        canvas.drawCircle(0, 0, radius - ring / 2f, ringPaint);
        ringPaint.setColor(Color.WHITE);
        canvas.drawCircle(0, 0, radius - ring * 1.5f, ringPaint);
        canvas.restore();
    }
}
