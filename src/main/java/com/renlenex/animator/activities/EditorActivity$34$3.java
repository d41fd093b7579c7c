package com.renlenex.animator.activities;

import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import com.mobilelabs.animator.R;
import com.renlenex.animator.drawing.layer.BitmapLayer;
import com.renlenex.animator.items.FrameItem;

import java.util.Collections;

/**
 * Runs when frame loading completes. It wires the adapter listener and the neighbor-frame toggle,
 * loads frame 1 and refreshes any open fragments.
 */
final class EditorActivity$34$3 implements EditorActivity.OnFinishedCallback
{
    final EditorActivity$34 viewListener;
    
    EditorActivity$34$3(final EditorActivity$34 viewListener) {
        this.viewListener = viewListener;
    }
    
    @Override
    public final void onFinished() {
        EditorActivity.getFramesAdapter(this.viewListener.activity).listener = new EditorActivity$34$3$1(this);
        final ToggleButton toggleButton = (ToggleButton)this.viewListener.activity.findViewById(R.id.btn_show_layer);
        // The toggle is set before its listener is attached, so restoring the saved state does not
        // run the handler below.
        toggleButton.setChecked(this.viewListener.activity.medialLayersChecked);
        this.viewListener.activity.showNeighborFrames = this.viewListener.activity.medialLayersChecked;
        // The neighbour layers start as faint as the handler below makes them.
        final int neighborAlpha = this.viewListener.activity.medialLayersChecked ? 120 : 0;
        ((BitmapLayer)Collections.unmodifiableList(EditorActivity.getDrawingView(this.viewListener.activity).drawingState.layers).get(3)).setAlpha(neighborAlpha);
        ((BitmapLayer)Collections.unmodifiableList(EditorActivity.getDrawingView(this.viewListener.activity).drawingState.layers).get(2)).setAlpha(neighborAlpha);
        toggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public final void onCheckedChanged(final CompoundButton compoundButton, final boolean medialLayersChecked) {
                EditorActivity$34$3.this.viewListener.activity.medialLayersChecked = medialLayersChecked;
                if (EditorActivity$34$3.this.viewListener.activity.editModeChanged) {
                    EditorActivity.restoreEditingMode(EditorActivity$34$3.this.viewListener.activity);
                }
                if (EditorActivity.isColorPickerOpen(EditorActivity$34$3.this.viewListener.activity)) {
                    EditorActivity$34$3.this.viewListener.activity.hideToolsPanel();
                }
                // layers 2 and 3 hold the next and previous frames shown as onion skin
                if (medialLayersChecked) {
                    EditorActivity$34$3.this.viewListener.activity.showNeighborFrames = true;
                    ((BitmapLayer)Collections.unmodifiableList(EditorActivity.getDrawingView(EditorActivity$34$3.this.viewListener.activity).drawingState.layers).get(3)).setAlpha(120);
                    ((BitmapLayer)Collections.unmodifiableList(EditorActivity.getDrawingView(EditorActivity$34$3.this.viewListener.activity).drawingState.layers).get(2)).setAlpha(120);
                }
                else {
                    EditorActivity$34$3.this.viewListener.activity.showNeighborFrames = false;
                    ((BitmapLayer)Collections.unmodifiableList(EditorActivity.getDrawingView(EditorActivity$34$3.this.viewListener.activity).drawingState.layers).get(3)).setAlpha(0);
                    ((BitmapLayer)Collections.unmodifiableList(EditorActivity.getDrawingView(EditorActivity$34$3.this.viewListener.activity).drawingState.layers).get(2)).setAlpha(0);
                }
                // Layer 2 gets the frame at current index + 1 and layer 3 the frame at index - 1.
                // A missing neighbor or null path erases that layer and stores an empty path.
                if (EditorActivity$34$3.this.viewListener.activity.showNeighborFrames) {
                    final FrameItem frameItem = (FrameItem)EditorActivity.getFramesAdapter(EditorActivity$34$3.this.viewListener.activity).getItem(EditorActivity.getCurrentFrameIndex(EditorActivity$34$3.this.viewListener.activity) + 1);
                    if (EditorActivity$34$3.this.viewListener.activity.hasNextFrame() && frameItem != null && frameItem.getForegroundBitmapPath() != null) {
                        EditorActivity$34$3.this.viewListener.activity.nextFramePath = frameItem.getForegroundBitmapPath();
                        EditorActivity$34$3.this.viewListener.activity.loadLayerBitmap(2, frameItem.getForegroundBitmapPath());
                    }
                    else {
                        EditorActivity$34$3.this.viewListener.activity.nextFramePath = "";
                        ((BitmapLayer)Collections.unmodifiableList(EditorActivity.getDrawingView(EditorActivity$34$3.this.viewListener.activity).drawingState.layers).get(2)).erase();
                    }
                    final FrameItem frameItem2 = (FrameItem)EditorActivity.getFramesAdapter(EditorActivity$34$3.this.viewListener.activity).getItem(EditorActivity.getCurrentFrameIndex(EditorActivity$34$3.this.viewListener.activity) - 1);
                    if (EditorActivity$34$3.this.viewListener.activity.hasPreviousFrame() && frameItem2 != null && frameItem2.getForegroundBitmapPath() != null) {
                        EditorActivity$34$3.this.viewListener.activity.prevFramePath = frameItem2.getForegroundBitmapPath();
                        EditorActivity$34$3.this.viewListener.activity.loadLayerBitmap(3, frameItem2.getForegroundBitmapPath());
                    }
                    else {
                        EditorActivity$34$3.this.viewListener.activity.prevFramePath = "";
                        ((BitmapLayer)Collections.unmodifiableList(EditorActivity.getDrawingView(EditorActivity$34$3.this.viewListener.activity).drawingState.layers).get(3)).erase();
                    }
                }
                else {
                    // Paths are emptied while neighbors are hidden, so code that copies them, like
                    // the selection fragment setup below, sees no neighbor.
                    EditorActivity$34$3.this.viewListener.activity.prevFramePath = "";
                    EditorActivity$34$3.this.viewListener.activity.nextFramePath = "";
                }
                // One redraw covers all the alpha and bitmap changes above.
                EditorActivity.getDrawingView(EditorActivity$34$3.this.viewListener.activity).invalidate();
            }
        });
        // Position 0 is the add-frame item, so 1 is the first real frame; a recreated editor keeps
        // the frame it had, centred on the strip.
        ((LinearLayoutManager)this.viewListener.activity.framesList.getLayoutManager()).scrollToPositionWithOffset(EditorActivity.getCurrentFrameIndex(this.viewListener.activity), (this.viewListener.activity.screenWidth - this.viewListener.activity.framesItemWidth) / 2);
        this.viewListener.activity.refreshFrameList(EditorActivity.getCurrentFrameIndex(this.viewListener.activity));
        if (this.viewListener.activity.selectionFragmentOpened) {
            EditorActivity.openSelection(this.viewListener.activity);
            // Copied after refreshFrameList and openSelection, so whatever neighbor paths they
            // set are the ones passed on.
            this.viewListener.activity.selectionFragment.nextFramePath = this.viewListener.activity.nextFramePath;
            this.viewListener.activity.selectionFragment.prevFramePath = this.viewListener.activity.prevFramePath;
        }
        if (this.viewListener.activity.layersFragmentOpened) {
            EditorActivity.showLayersPreviewFragment(this.viewListener.activity);
        }
        this.viewListener.activity.dismissLoadingDialog();
        // thumbSpacing is the top edge of the bottom buttons in screen coordinates, e.g. buttons
        // starting 1700 px down give 1700.
        final Rect rect = new Rect();
        EditorActivity.getBottomButtons(this.viewListener.activity).getGlobalVisibleRect(rect);
        this.viewListener.activity.thumbSpacing = rect.top;
    }
}
