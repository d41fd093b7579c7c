/*
 * Reacts to drawing-mode changes from the DrawingView: when the new mode differs from the
 * activity's stored brushMode it reapplies the brush selection, and in every case with both modes
 * present it updates the tool buttons for the view's current editing mode and the new drawing
 * mode.
 */
package com.renlenex.animator.activities;

import com.renlenex.animator.drawing.view.DrawingView;

final class DrawModeChangeListener implements DrawingView.DrawListener
{
    private EditorActivity activity;
    
    DrawModeChangeListener(final EditorActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public final void onModeChanged(final DrawingView.DrawingMode drawingMode) {
        final DrawingView.EditingMode editingMode = EditorActivity.getDrawingView(this.activity).getEditingMode();
        // updateToolButtons needs both modes, so a null in either one skips the brush step and the
        // button update.
        if (editingMode == null || drawingMode == null) {
            return;
        }
        // Switching between drawing and erasing gives the brush that mode's own selection.
        if (this.activity.brushMode != null && drawingMode != this.activity.brushMode) {
            EditorActivity.applyBrushSelection(this.activity);
        }
        EditorActivity.updateToolButtons(this.activity, editingMode, drawingMode);
    }
}
