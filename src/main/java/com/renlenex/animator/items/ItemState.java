package com.renlenex.animator.items;

/**
 * Per-item lock and visibility flags, plus the item's path.
 */
public final class ItemState {

    public boolean locked;  // =false by default
    public boolean visible;  // =false by default
    public String path;

    public ItemState() {
    }

    public ItemState(String path) {
        this.path = path;
    }
}
