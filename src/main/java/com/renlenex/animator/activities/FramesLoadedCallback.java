/*
 * Runs when FramesLoadTask has filled the frame strip and calls onFinished, and finishes setting
 * up the editor through the fields of readyListener.activity. It sets the frame listener on the
 * adapter and restores the neighbour-frames toggle and the alpha of drawing layers 2 and 3 from
 * medialLayersChecked. It then installs a toggle handler that loads or clears those layers,
 * scrolls the strip to the current position and refreshes it. Last, it reopens any selection or
 * layers panel recorded as open, dismisses the loading dialog and records where the bottom buttons
 * start.
 */
package com.renlenex.animator.activities;

import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import com.mobilelabs.animator.R;
import com.renlenex.animator.items.FrameItem;

import java.util.Collections;

final class FramesLoadedCallback implements EditorActivity.OnFinishedCallback
{
    final DrawingViewReadyListener readyListener;
    
    FramesLoadedCallback(final DrawingViewReadyListener readyListener) {
        this.readyListener = readyListener;
    }
    
    @Override
    public final void onFinished() {
        // Assigning the field replaces the listener of any earlier load, so only this callback's
        // FrameReorderListener receives the adapter's events.
        EditorActivity.getFramesAdapter(this.readyListener.activity).listener = new FrameReorderListener(this);
        final ToggleButton toggleButton = (ToggleButton)this.readyListener.activity.findViewById(R.id.btn_show_layer);
        toggleButton.setChecked(this.readyListener.activity.medialLayersChecked);
        // setChecked runs before the handler is attached, so the handler does not fire for the
        // restored state; the flag and both layer alphas are set here by hand instead.
        this.readyListener.activity.showNeighborFrames = this.readyListener.activity.medialLayersChecked;
        // The neighbour layers start as faint as the handler below makes them.
        final int neighborAlpha = this.readyListener.activity.medialLayersChecked ? 120 : 0;
        (Collections.unmodifiableList(EditorActivity.getDrawingView(this.readyListener.activity).drawingState.layers).get(3)).setAlpha(neighborAlpha);
        (Collections.unmodifiableList(EditorActivity.getDrawingView(this.readyListener.activity).drawingState.layers).get(2)).setAlpha(neighborAlpha);
        toggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public final void onCheckedChanged(final CompoundButton compoundButton, final boolean medialLayersChecked) {
                // Kept on the activity so that the next load can read it back and set the toggle
                // to match.
                FramesLoadedCallback.this.readyListener.activity.medialLayersChecked = medialLayersChecked;
                if (FramesLoadedCallback.this.readyListener.activity.editModeChanged) {
                    EditorActivity.restoreEditingMode(FramesLoadedCallback.this.readyListener.activity);
                }
                if (EditorActivity.isToolsPanelOpen(FramesLoadedCallback.this.readyListener.activity)) {
                    FramesLoadedCallback.this.readyListener.activity.hideToolsPanel();
                }
                // layers 2 and 3 hold the next and previous frames shown as onion skin
                if (medialLayersChecked) {
                    // Alpha 120 of 255 leaves the neighbour frames about half visible under the
                    // current drawing.
                    FramesLoadedCallback.this.readyListener.activity.showNeighborFrames = true;
                    (Collections.unmodifiableList(EditorActivity.getDrawingView(FramesLoadedCallback.this.readyListener.activity).drawingState.layers).get(3)).setAlpha(120);
                    (Collections.unmodifiableList(EditorActivity.getDrawingView(FramesLoadedCallback.this.readyListener.activity).drawingState.layers).get(2)).setAlpha(120);
                }
                else {
                    // At alpha 0 the layers keep their bitmaps but draw nothing, so switching back
                    // on only needs the reload below.
                    FramesLoadedCallback.this.readyListener.activity.showNeighborFrames = false;
                    (Collections.unmodifiableList(EditorActivity.getDrawingView(FramesLoadedCallback.this.readyListener.activity).drawingState.layers).get(3)).setAlpha(0);
                    (Collections.unmodifiableList(EditorActivity.getDrawingView(FramesLoadedCallback.this.readyListener.activity).drawingState.layers).get(2)).setAlpha(0);
                }
                if (FramesLoadedCallback.this.readyListener.activity.showNeighborFrames) {
                    // Adapter positions run in reverse slot order, so the next position holds the
                    // slot one lower: with 5 frames, position 2 shows slot 3 and position 3 shows
                    // slot 2.
                    final FrameItem nextItem = (FrameItem)EditorActivity.getFramesAdapter(FramesLoadedCallback.this.readyListener.activity).getItem(EditorActivity.getCurrentFrameIndex(FramesLoadedCallback.this.readyListener.activity) + 1);
                    // hasNextFrame and the null checks together decide whether there is a bitmap
                    // to load; otherwise the layer is erased so that a frame from before does not
                    // stay on it.
                    if (FramesLoadedCallback.this.readyListener.activity.hasNextFrame() && nextItem != null && nextItem.getForegroundBitmapPath() != null) {
                        FramesLoadedCallback.this.readyListener.activity.nextFramePath = nextItem.getForegroundBitmapPath();
                        FramesLoadedCallback.this.readyListener.activity.loadLayerBitmap(2, nextItem.getForegroundBitmapPath());
                    }
                    else {
                        // An empty path marks that there is no neighbour, and it is this value
                        // that reaches the selection fragment.
                        FramesLoadedCallback.this.readyListener.activity.nextFramePath = "";
                        (Collections.unmodifiableList(EditorActivity.getDrawingView(FramesLoadedCallback.this.readyListener.activity).drawingState.layers).get(2)).erase();
                    }
                    // When the current position is 1, position 0 is the add-frame cell, whose item
                    // is null, so the previous layer is erased.
                    final FrameItem prevItem = (FrameItem)EditorActivity.getFramesAdapter(FramesLoadedCallback.this.readyListener.activity).getItem(EditorActivity.getCurrentFrameIndex(FramesLoadedCallback.this.readyListener.activity) - 1);
                    if (FramesLoadedCallback.this.readyListener.activity.hasPreviousFrame() && prevItem != null && prevItem.getForegroundBitmapPath() != null) {
                        FramesLoadedCallback.this.readyListener.activity.prevFramePath = prevItem.getForegroundBitmapPath();
                        FramesLoadedCallback.this.readyListener.activity.loadLayerBitmap(3, prevItem.getForegroundBitmapPath());
                    }
                    else {
                        FramesLoadedCallback.this.readyListener.activity.prevFramePath = "";
                        (Collections.unmodifiableList(EditorActivity.getDrawingView(FramesLoadedCallback.this.readyListener.activity).drawingState.layers).get(3)).erase();
                    }
                }
                else {
                    // With the toggle off the layers are only hidden, so the paths are cleared to
                    // show that nothing is displayed.
                    FramesLoadedCallback.this.readyListener.activity.prevFramePath = "";
                    FramesLoadedCallback.this.readyListener.activity.nextFramePath = "";
                }
                // Redraws the canvas so that the new alphas and any newly loaded bitmaps take
                // effect at once.
                EditorActivity.getDrawingView(FramesLoadedCallback.this.readyListener.activity).invalidate();
            }
        });
        // Position 0 is the add-frame item, so 1 is the first real frame; a recreated editor keeps
        // the frame it had, centred on the strip.
        ((LinearLayoutManager)this.readyListener.activity.framesList.getLayoutManager()).scrollToPositionWithOffset(EditorActivity.getCurrentFrameIndex(this.readyListener.activity), (this.readyListener.activity.screenWidth - this.readyListener.activity.framesItemWidth) / 2);
        this.readyListener.activity.refreshFrameList(EditorActivity.getCurrentFrameIndex(this.readyListener.activity));
        // The flag records a selection that was open before the editor was recreated, and the
        // selection is opened again only once the frames are available.
        if (this.readyListener.activity.selectionFragmentOpened) {
            EditorActivity.openSelection(this.readyListener.activity);
            // Copied after refreshFrameList and openSelection, so whatever neighbor paths they
            // set are the ones passed on.
            this.readyListener.activity.selectionFragment.nextFramePath = this.readyListener.activity.nextFramePath;
            this.readyListener.activity.selectionFragment.prevFramePath = this.readyListener.activity.prevFramePath;
        }
        // Reopens the layers panel that LayersPreviewTransitionListener had opened, if it was open
        // before the editor was recreated.
        if (this.readyListener.activity.layersFragmentOpened) {
            EditorActivity.showLayersPreviewFragment(this.readyListener.activity);
        }
        // The loading dialog stays up until every step above has run, so the user does not see a
        // half-set-up editor.
        this.readyListener.activity.dismissLoadingDialog();
        // bottomButtonsTop is the top edge of the bottom buttons in screen coordinates, e.g. buttons
        // starting 1700 px down give 1700.
        final Rect rect = new Rect();
        EditorActivity.getBottomButtons(this.readyListener.activity).getGlobalVisibleRect(rect);
        this.readyListener.activity.bottomButtonsTop = rect.top;
    }
}
