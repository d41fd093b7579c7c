package com.renlenex.animator.freecrop;

/**
 * drawing modes; only Lasso is referenced by the view code
 */
public enum FreeCropDrawController$DrawMode {
    FreeCrop,
    Lasso
}
