/*
 * Runs after a newly added layer has been saved. It records the layer's buffer path on its
 * addition action, marks the action ready, and flushes the ActionCollector queue. If a queued
 * merge action contains this addition and reports itself complete, the merge is marked ready
 * before the flush.
 */
package com.renlenex.animator.drawing.state;

import com.renlenex.animator.drawing.layer.BitmapLayer;
import com.renlenex.animator.videogenerator.ActionCollector;
import com.renlenex.animator.videogenerator.actions.Action;
import com.renlenex.animator.videogenerator.actions.AsyncAction;
import com.renlenex.animator.videogenerator.actions.LayerAdditionAction;
import com.renlenex.animator.videogenerator.actions.LayersMergeAction;

import java.util.List;
import java.util.UUID;

public final class LayerAddedCallback implements Runnable {

    private LayerAdditionAction additionAction;

    private BitmapLayer layer;

    public LayerAddedCallback(LayerAdditionAction additionAction, BitmapLayer layer) {
        this.additionAction = additionAction;
        this.layer = layer;
    }

    @Override
    public final void run() {
        // The buffer path is recorded even when action collection is disabled; only the steps
        // after the check depend on it.
        additionAction.setImageBufferPath(layer.path);
        ActionCollector collector = ActionCollector.getInstance();
        AsyncAction asyncAction = additionAction;
        if (!collector.enabled) {
            return;
        }
        asyncAction.setReady(true);
        if (asyncAction instanceof LayerAdditionAction) {
            UUID layerId = additionAction.getLayerId();
            // Find the first queued merge action that contains this layer's addition.
            LayersMergeAction mergeAction = null;
            // Stops at the first queued merge action that holds an addition with the same layer
            // id. The inner break exits only the action list, so the outer loop checks the result
            // after each queued item.
            for (Action queued : collector.queue) {
                if (queued instanceof LayersMergeAction) {
                    List<Action> actions = ((LayersMergeAction) queued).getActions();
                    for (int i = 0; i < actions.size(); i++) {
                        Action action = actions.get(i);
                        if (action instanceof LayerAdditionAction && ((LayerAdditionAction) action)
                                .getLayerId().equals(layerId)) {
                            mergeAction = (LayersMergeAction) queued;
                            break;
                        }
                    }
                }

                if (mergeAction != null) {
                    break;
                }
            }

            // The merge is marked ready only once it reports complete; otherwise it stays pending.
            if (mergeAction != null && mergeAction.isComplete()) {
                mergeAction.setReady(true);
            }
            // The flush runs whether or not a matching merge was found.
            collector.flush();
            return;
        }
        if (collector.queue.peek() == asyncAction) {
            collector.flush();
        }
    }
}
