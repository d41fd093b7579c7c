/*
 * Handles a single tap on an item of the frame strip. Tapping position 0 scrolls the strip, adds a
 * blank canvas-sized bitmap to the current layer, saves the project, inserts a matching FrameItem
 * into the adapter and makes it current. Tapping the current frame toggles its context menu, and
 * tapping any other frame scrolls to it and makes it current. The frame list is then refreshed. If
 * the selection fragment is open, it is reset and given the new current frame's bitmap.
 */
package com.renlenex.animator.activities;

import android.graphics.Bitmap;

import com.renlenex.animator.util.AppUtils;

import com.renlenex.animator.adapters.LayerListAdapter;
import com.renlenex.animator.items.FrameItem;
import com.renlenex.animator.utils.GlideLoader;

import java.util.Random;

import garteto.analytics.AnalyticsTracker;

final class FrameItemClickListener implements LayerListAdapter.ItemClickListener
{
    private EditorActivity activity;
    
    FrameItemClickListener(final EditorActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public final void onItemClick(final int position) {
        // Any tap closes an open tools panel first, even when the tap is then ignored because a
        // scroll is pending.
        if (EditorActivity.isToolsPanelOpen(this.activity)) {
            this.activity.hideToolsPanel();
        }
        this.activity.dragCallback.longPressDragEnabled = false;
        // Long-press dragging is disabled even when a pending scroll makes the tap be ignored.
        if (this.activity.scrollPending) {
            return;
        }
        // position 0 is the "add frame" item
        if (position == 0) {
            // Worked example: with current index 3, item width 100 and gap 10, the strip scrolls
            // by (3 - 0 + 1) * 110 = 440 px. The new frame becomes index 1.
            this.activity.framesList.scrollBy((EditorActivity.getCurrentFrameIndex(this.activity) - position + 1) * (this.activity.framesItemWidth + this.activity.frameGap), 0);
            this.activity.currentFrameIndex = position + 1;
            // This insert and the path lookups on the next lines all use getItemCount() - 1, read
            // before insertItem changes the adapter, so they name the same layer slot.
            EditorActivity.getProjectSession(this.activity).getCurrentLayer().insertItemWithImage(Bitmap.createBitmap(this.activity.canvasWidth, this.activity.canvasHeight, Bitmap.Config.ARGB_8888), EditorActivity.getFramesAdapter(this.activity).getItemCount() - 1);
            // The project is saved with the new frame before the adapter is updated to show it.
            EditorActivity.getProjectSession(this.activity).project.save();
            EditorActivity.getFramesAdapter(this.activity).insertItem(EditorActivity.getCurrentFrameIndex(this.activity), new FrameItem(EditorActivity.getProjectSession(this.activity).getCurrentLayer().getItemPath(EditorActivity.getFramesAdapter(this.activity).getItemCount() - 1), EditorActivity.getProjectSession(this.activity).getCurrentLayer().getItemThumbPath(EditorActivity.getFramesAdapter(this.activity).getItemCount() - 1), new GlideLoader.GlideSignature(new Random().nextInt())));
            // The new item sits at index 1, because currentFrameIndex was set to position + 1, and
            // the adapter is told of that single insertion.
            EditorActivity.getFramesAdapter(this.activity).notifyItemInserted(EditorActivity.getCurrentFrameIndex(this.activity));
            EditorActivity.getDrawingView(this.activity).refreshLayers();
            AnalyticsTracker.logAddFramePress(EditorActivity.getProjectSession(this.activity).project.getProjectRealName(), "plus");
        }
        else {
            // Scrolls by the distance from the current index to the tapped one. Going from index 2
            // to 5 with 110 px per item gives (2 - 5) * 110 = -330 px.
            this.activity.framesList.scrollBy((EditorActivity.getCurrentFrameIndex(this.activity) - position) * (this.activity.framesItemWidth + this.activity.frameGap), 0);
            // Tapping the current frame opens or closes its context menu instead of changing the
            // index.
            if (position == EditorActivity.getCurrentFrameIndex(this.activity)) {
                EditorActivity.toggleContextMenu(this.activity);
            }
            else {
                this.activity.currentFrameIndex = position;
            }
        }
        // The refresh runs for every tap not stopped by scrollPending, including the add-frame and
        // context-menu cases.
        this.activity.refreshFrameList(EditorActivity.getCurrentFrameIndex(this.activity));
        if (this.activity.selectionFragmentOpened) {
            final FrameItem frameItem = (FrameItem)EditorActivity.getFramesAdapter(this.activity).getItem(EditorActivity.getCurrentFrameIndex(this.activity));
            // With no adapter item at the current index, the selection fragment is left as it was.
            if (frameItem == null) {
                return;
            }
            this.activity.selectionFragment.frameIndex = EditorActivity.getCurrentFrameIndex(this.activity);
            this.activity.selectionFragment.nextFramePath = this.activity.nextFramePath;
            this.activity.selectionFragment.prevFramePath = this.activity.prevFramePath;
            // Selection state from the previous frame is cleared before the new bitmaps are set:
            // the overlay, the controller and the cut bitmap.
            this.activity.selectionFragment.selectionOverlay.reset();
            this.activity.selectionFragment.selectionController.clear();
            this.activity.selectionFragment.cutBitmap = null;
            // Source and frame bitmaps come from two separate loadBitmap calls on the same
            // foreground path.
            this.activity.selectionFragment.setSourceBitmap(AppUtils.loadBitmap(frameItem.getForegroundBitmapPath()));
            this.activity.selectionFragment.setFrameBitmap(AppUtils.loadBitmap(frameItem.getForegroundBitmapPath()));
        }
    }
}
