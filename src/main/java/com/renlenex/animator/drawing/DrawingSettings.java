package com.renlenex.animator.drawing;

/**
 * Settings handed to the drawing view when it is set up for a new canvas.
 */
public final class DrawingSettings {
}
