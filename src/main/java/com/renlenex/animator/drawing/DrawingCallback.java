package com.renlenex.animator.drawing;

/**
 * The engine a layer belongs to, kept by the layer and handed on to its copies.
 */
public interface DrawingCallback {
}
