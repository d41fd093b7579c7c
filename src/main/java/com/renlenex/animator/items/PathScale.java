/*
 * Pairs a path with a boxed Float scale that may be null.
 */
package com.renlenex.animator.items;

public final class PathScale {
    public String path;
    public Float scale;

    public PathScale(String path, Float scale) {
        this.path = path;
        this.scale = scale;
    }
}
