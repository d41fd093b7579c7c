/*
 * Runnable that initializes the editor's drawing view only when the view has a backing layer and
 * its initState is INITIALIZED; otherwise run() does nothing.
 */
package com.renlenex.animator.activities;

import com.renlenex.animator.drawing.view.DrawingView;

final class DrawingViewInitializer implements Runnable
{
    private EditorActivity activity;
    
    DrawingViewInitializer(final EditorActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        // The view is looked up when run() executes, not when this runnable is built, so a later
        // view replacement is picked up.
        final DrawingView drawingView = EditorActivity.getDrawingView(this.activity);
        // Nothing happens without a backing layer, and only the INITIALIZED state leads to
        // initialize().
        if (drawingView.backingLayer == null) {
            return;
        }
        switch (drawingView.initState) {
            case INITIALIZED: {
                drawingView.initialize();
                break;
            }
            default: {
                break;
            }
        }
    }
}
