package com.renlenex.animator.activities;

import android.os.AsyncTask;
import android.support.v7.widget.helper.ItemTouchHelper;

import com.renlenex.animator.items.FrameItem;
import com.renlenex.animator.project.ProjectLayer;
import com.renlenex.animator.utils.GlideLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import garteto.touch.DragSwipeCallback;

/**
 * Fills the frames adapter from the current project layer and puts it on the strip. Position 0 is
 * the add-frame cell; the frames follow from the last slot down to slot 0, so position p shows
 * slot count - p.
 */
class FramesLoadTask extends AsyncTask<Void, Void, List<FrameItem>>
{
    final EditorActivity activity;
    private final EditorActivity.OnFinishedCallback callback;
    
    FramesLoadTask(final EditorActivity activity, final EditorActivity.OnFinishedCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }
    
    @Override
    protected final List<FrameItem> doInBackground(final Void... params) {
        final ProjectLayer frames = EditorActivity.getProjectSession(this.activity).getCurrentLayer();
        final List<FrameItem> items = new ArrayList<FrameItem>();
        items.add(null);
        for (int i = frames.getCount() - 1; i >= 0; --i) {
            items.add(new FrameItem(frames.getItemPath(i), frames.getItemThumbPath(i), new GlideLoader.GlideSignature(new Random().nextInt())));
        }
        return items;
    }
    
    @Override
    protected final void onPostExecute(final List<FrameItem> items) {
        EditorActivity.getFramesAdapter(this.activity).addAll(items);
        this.activity.framesList.setAdapter(EditorActivity.getFramesAdapter(this.activity));
        // A long press drags a frame to a new place through the adapter's onMove. The helper of
        // an earlier adapter is detached first.
        if (this.activity.itemTouchHelper != null) {
            this.activity.itemTouchHelper.attachToRecyclerView(null);
        }
        this.activity.dragCallback = new DragSwipeCallback(EditorActivity.getFramesAdapter(this.activity));
        this.activity.itemTouchHelper = new ItemTouchHelper(this.activity.dragCallback);
        this.activity.itemTouchHelper.attachToRecyclerView(this.activity.framesList);
        this.callback.onFinished();
    }
}
