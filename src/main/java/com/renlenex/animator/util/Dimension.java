/*
 * Holds a width and a height that are fixed once constructed.
 */
package com.renlenex.animator.util;

public class Dimension {
    public final int width;
    public final int height;

    public Dimension(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
