package com.renlenex.animator.videogenerator.actions;

/**
 * An action that becomes ready later, e.g. once its layer buffer is saved.
 */
public abstract class AsyncAction extends Action {

    private static final long serialVersionUID = 1L;

    private boolean ready;

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    @Override
    public boolean isReady() {
        return ready;
    }
}
