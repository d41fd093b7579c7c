package com.renlenex.animator.drawing;

import android.graphics.Matrix;

import java.io.Serializable;

/**
 * Scale, rotation and position of something drawn around its own origin. matrix maps the
 * untransformed coordinates to the placed ones: scale first, then rotation, then the move to
 * (cx, cy).
 */
public class Transform implements Serializable {

    private static final long serialVersionUID = 1L;

    private float cx;
    private float cy;
    private float scale = 1f;
    private float rotation;

    public transient Matrix matrix = new Matrix();

    public void setPosition(float x, float y) {
        cx = x;
        cy = y;
        update();
    }

    public void setScale(float scale) {
        this.scale = scale;
        update();
    }

    public float getCx() {
        return cx;
    }

    public float getCy() {
        return cy;
    }

    public float getScale() {
        return scale;
    }

    public float getRotation() {
        return rotation;
    }

    private void update() {
        matrix.setScale(scale, scale);
        matrix.postRotate(rotation);
        matrix.postTranslate(cx, cy);
    }

    /**
     * The matrix is not serialized, so it is rebuilt from the fields.
     */
    private Object readResolve() {
        matrix = new Matrix();
        update();
        return this;
    }
}
