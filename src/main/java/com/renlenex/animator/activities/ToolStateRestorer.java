package com.renlenex.animator.activities;

import android.os.Bundle;

import com.renlenex.animator.drawing.controller.ShapeOverlayController;
import com.renlenex.animator.drawing.overlay.Overlay;
import com.renlenex.animator.drawing.svg.ShapeParams;
import com.renlenex.animator.drawing.view.DrawingView;

/**
 * Brings back the tool of a recreated editor once the drawing view is ready: the drawing and
 * editing modes saved by onSaveInstanceState, and a shape with its pending overlay. The eye dropper
 * is not restored, since the flag that ends it is not saved.
 */
final class ToolStateRestorer implements Runnable
{
    private EditorActivity activity;
    private Bundle bundle;
    
    ToolStateRestorer(final EditorActivity activity, final Bundle bundle) {
        this.activity = activity;
        this.bundle = bundle;
    }
    
    @Override
    public final void run() {
        if (this.bundle == null) {
            return;
        }
        final DrawingView drawingView = EditorActivity.getDrawingView(this.activity);
        final DrawingView.DrawingMode drawMode = (DrawingView.DrawingMode)this.bundle.getSerializable("drawMode");
        final DrawingView.EditingMode editMode = (DrawingView.EditingMode)this.bundle.getSerializable("editMode");
        if (drawMode != null) {
            drawingView.setDrawingMode(drawMode);
        }
        final Bundle shapeData = this.bundle.getBundle("shapeOverlayControllerData");
        if (shapeData != null && shapeData.getSerializable("shapeType") != null && shapeData.getSerializable("currentParams") != null) {
            drawingView.setShape((ShapeOverlayController.ShapeType)shapeData.getSerializable("shapeType"), shapeData.getString("shapeName"), (ShapeParams)shapeData.getSerializable("currentParams"));
            final Overlay overlay = (Overlay)shapeData.getSerializable("overlay");
            if (overlay != null) {
                drawingView.shapeController.setOverlay(overlay);
            }
        }
        if (editMode != null && editMode != DrawingView.EditingMode.COLOR_PICKER) {
            this.activity.editingMode = editMode;
            drawingView.setEditingMode(editMode);
        }
        EditorActivity.updateToolButtons(this.activity, drawingView.getEditingMode(), drawingView.getDrawingMode());
    }
}
