package com.renlenex.animator.videogenerator.actions;

import java.util.ArrayList;
import java.util.List;

/**
 * Several actions recorded as one; ready when set so, complete once every part is ready.
 */
public final class LayersMergeAction extends AsyncAction {

    private static final long serialVersionUID = 1L;

    private final List<Action> actions;

    public LayersMergeAction(List<Action> actions) {
        this.actions = new ArrayList<>(actions);
    }

    public List<Action> getActions() {
        return actions;
    }

    public boolean isComplete() {
        for (Action action : actions) {
            if (!action.isReady()) {
                return false;
            }
        }
        return true;
    }
}
