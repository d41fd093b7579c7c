package com.renlenex.animator.videogenerator.actions;

/**
 * A change that cannot be replayed, recorded with the key it belongs to.
 */
public final class DummyAction extends Action {

    private static final long serialVersionUID = 1L;

    public final String key;

    public DummyAction(String key) {
        this.key = key;
    }
}
