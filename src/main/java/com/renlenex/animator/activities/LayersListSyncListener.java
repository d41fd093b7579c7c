/*
 * Each layer event that adds, updates, removes or selects a layer, and each clear of the drawing
 * state, ends in one call to EditorActivity.notifyLayersChanged for the ready listener's activity.
 * The start and end of a change do nothing, so the refresh comes from those events alone.
 */
package com.renlenex.animator.activities;

import com.renlenex.animator.drawing.layer.BitmapLayer;
import com.renlenex.animator.drawing.state.DrawingState;

/**
 * Keeps the layers list in step with the drawing state's layer changes.
 */
final class LayersListSyncListener implements DrawingState.Listener
{
    /**
     * The activity is read through this field at each event instead of being stored here.
     */
    final DrawingViewReadyListener readyListener;
    
    LayersListSyncListener(final DrawingViewReadyListener readyListener) {
        this.readyListener = readyListener;
    }
    
    @Override
    public final void onCleared() {
        EditorActivity.notifyLayersChanged(this.readyListener.activity);
    }
    
    /**
     * Empty, like onFinished below: no refresh happens at these points.
     */
    @Override
    public final void onStarted() {
    }
    
    @Override
    public final void onFinished() {
    }
    
    @Override
    public final void onLayerAdded(final BitmapLayer layer) {
        EditorActivity.notifyLayersChanged(this.readyListener.activity);
    }
    
    @Override
    public final void onLayerUpdated(final BitmapLayer layer) {
        EditorActivity.notifyLayersChanged(this.readyListener.activity);
    }
    
    @Override
    public final void onLayerRemoved(final BitmapLayer layer) {
        EditorActivity.notifyLayersChanged(this.readyListener.activity);
    }
    
    @Override
    public final void onLayerSelected(final BitmapLayer layer) {
        EditorActivity.notifyLayersChanged(this.readyListener.activity);
    }
}
