/*
 * Finishes editor setup once the DrawingView reports it is ready, because several steps read the
 * view's canvas size and drawing state. It sizes a layer thumbnail cache from the canvas fitted
 * into thumbRect, builds the layers adapter, runs the restore step, and applies brush, color and
 * undo/redo button state, with a history observer keeping those buttons current. It then builds
 * the horizontal frame strip, starts loading the first frames on the thread pool, and wires touch,
 * scroll and decoration handlers. Actions queued in pendingActions run later in a Runnable posted
 * to the view, and the queue is then emptied.
 */
package com.renlenex.animator.activities;

import android.content.res.Resources;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.mobilelabs.animator.R;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;
import com.renlenex.animator.adapters.FrameAdapter;
import com.renlenex.animator.drawing.util.LayerBitmapCache;
import com.renlenex.animator.drawing.view.DrawingView;
import com.renlenex.animator.util.GeometryUtil;

import java.util.Iterator;

import garteto.history.HistoryManager;
import garteto.touch.SingleTapTouchListener;

final class DrawingViewReadyListener implements DrawingView.ReadyListener
{
    final EditorActivity activity;
    
    DrawingViewReadyListener(final EditorActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public final void onViewReady() {
        final Resources resources = this.activity.getResources();
        final DrawingView drawingView = EditorActivity.getDrawingView(this.activity);
        final RectF thumbRect = this.activity.thumbRect;
        // mappedRect starts as the canvas size and is passed to GeometryUtil.fitRect with
        // thumbRect.
        drawingView.mappedRect.set(0.0f, 0.0f, drawingView.drawingState.width, drawingView.drawingState.height);
        GeometryUtil.fitRect(drawingView.mappedRect, thumbRect);
        // Math.max(1, ...) keeps each cache dimension at least one pixel, so a fitted rect 0.4 px
        // wide, which rounds to 0, still gives a width of 1.
        final int cacheWidth = Math.max(1, Math.round(drawingView.mappedRect.width()));
        this.activity.bitmapCache = new LayerBitmapCache(resources, cacheWidth, Math.max(1, Math.round(drawingView.mappedRect.height())));
        EditorActivity.createLayersAdapter(this.activity);
        // The restore step runs after the layers adapter exists and before the brush, color and
        // undo/redo states are read from the drawing view.
        this.activity.restoreRunnable.run();
        // The brush is the one BrushHistory holds for the restored drawing mode.
        EditorActivity.applyBrushSelection(this.activity);
        EditorActivity.getDrawingView(this.activity).setCurrentColor(this.activity.lastColor);
        EditorActivity.refreshColorPreview(this.activity);
        final HistoryManager history = EditorActivity.getDrawingView(this.activity).drawingState.historyManager;
        // The buttons get their starting state here from the current history; the observer added
        // below updates them again on each later change.
        this.activity.findViewById(R.id.btn_undo).setEnabled(history.canUndo());
        this.activity.findViewById(R.id.btn_redo).setEnabled(history.canRedo());
        EditorActivity.getDrawingView(this.activity).setUpdateColorButtonRunnable(EditorActivity.getUpdateColorPreview(this.activity));
        EditorActivity.getDrawingView(this.activity).drawingState.historyManager.addObserver(new HistoryManager.LayerObserver() {
            @Override
            public final void onChanged(final HistoryManager historyManager) {
                DrawingViewReadyListener.this.activity.findViewById(R.id.btn_undo).setEnabled(historyManager.canUndo());
                DrawingViewReadyListener.this.activity.findViewById(R.id.btn_redo).setEnabled(historyManager.canRedo());
            }
        });
        EditorActivity.getDrawingView(this.activity).drawingState.addListener(new LayersListSyncListener(this));
        this.activity.framesList = (RecyclerView)this.activity.findViewById(R.id.frame_list);
        // The strip is horizontal and reverseLayout is true, so adapter position 0 is laid out
        // at the end side.
        this.activity.framesList.setLayoutManager(new LinearLayoutManager(this.activity, LinearLayoutManager.HORIZONTAL, true));
        // The adapter exists before the load task starts. FramesLoadedCallback wraps this
        // listener, and FrameReorderListener reaches the activity through that callback's
        // readyListener.activity chain.
        this.activity.framesAdapter = new FrameAdapter(this.activity);
        // The first frames load on AsyncTask's thread pool, so this method returns before they
        // arrive.
        AsyncTaskInstrumentation.executeOnExecutor(new FirstFramesLoadTask(this.activity, new FramesLoadedCallback(this)), AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        // The single-tap wrapper around FrameItemClickListener is added below as an item touch
        // listener. FramesListTouchListener is set as the plain touch listener, and it always
        // returns false, so it never consumes events the list needs.
        this.activity.editTouchListener = new SingleTapTouchListener(this.activity, new FrameItemClickListener(this.activity));
        this.activity.framesList.setOnTouchListener(new FramesListTouchListener(this.activity));
        // The scroll listener is kept on the activity as well as being added to the list.
        this.activity.scrollListener = new FramesScrollListener(this.activity);
        this.activity.framesList.addOnScrollListener(this.activity.scrollListener);
        this.activity.framesList.addItemDecoration(this.activity.frameDecoration);
        this.activity.framesList.addOnItemTouchListener(this.activity.editTouchListener);
        this.activity.framesPreviewBg.setImageBitmap(this.activity.backgroundBitmap);
        // Queued actions run from a Runnable posted to the view's message queue, so they run after
        // this callback has returned, not inside it.
        EditorActivity.getDrawingView(this.activity).post(new Runnable() {
            @Override
            public final void run() {
                final Iterator<Runnable> iterator = DrawingViewReadyListener.this.activity.pendingActions.iterator();
                while (iterator.hasNext()) {
                    iterator.next().run();
                }
                // Emptying the queue after the loop keeps this listener from running the same
                // actions a second time.
                DrawingViewReadyListener.this.activity.pendingActions.clear();
            }
        });
    }
}
