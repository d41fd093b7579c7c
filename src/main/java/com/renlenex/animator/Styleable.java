package com.renlenex.animator;

import com.mobilelabs.animator.R;

/**
 * Attribute arrays of the colour picker views (declare-styleable in res/values/editor.xml).
 */
public final class Styleable {
    /**
     * Index 0 is the ring radius of the diamond's marker.
     */
    public static final int[] SaturationValueDiamondView = R.styleable.SaturationValueDiamondView;

    private Styleable() {
    }
}
