/*
 * Pairs a layer index with an enabled flag, false until set.
 */
package com.renlenex.animator.items;

public final class LayerIndex {
    public int index;
    public boolean enabled;

    public LayerIndex(int index) {
        this.index = index;
    }
}
