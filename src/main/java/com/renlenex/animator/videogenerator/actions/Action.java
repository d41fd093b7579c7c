package com.renlenex.animator.videogenerator.actions;

import java.io.Serializable;

/**
 * One recorded drawing action. The collector writes an action to the log once it is ready.
 */
public abstract class Action implements Serializable {

    private static final long serialVersionUID = 1L;

    public boolean isReady() {
        return true;
    }

    /**
     * Name of a project file the action needs, or null.
     */
    public String getFileName() {
        return null;
    }
}
