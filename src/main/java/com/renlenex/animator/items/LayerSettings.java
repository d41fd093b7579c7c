/*
 * Mutable bundle of a layer's start, image paths, count, scale, duration and auto-reverse flag.
 * The no-argument constructor starts with an empty path list, while the other keeps the list it is
 * given.
 */
package com.renlenex.animator.items;

import java.util.ArrayList;

public final class LayerSettings {
    public int start;

    public ArrayList<String> imagePaths;

    public int count;

    public int scale;

    public int duration;

    public boolean autoReverse;

    public LayerSettings() {
        imagePaths = new ArrayList<>();
    }

    public LayerSettings(ArrayList<String> imagePaths, int start, int count, int scale, int duration, boolean autoReverse) {
        this.imagePaths = imagePaths;
        this.start = start;
        this.count = count;
        this.scale = scale;
        this.duration = duration;
        this.autoReverse = autoReverse;
    }
}
