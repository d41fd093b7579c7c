/*
 * Mutable wrapper around one path string, settable after construction.
 */
package com.renlenex.animator.items;

public final class PathHolder {

    public String path;

    public PathHolder(String path) {
        this.path = path;
    }
}
