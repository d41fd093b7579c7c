package com.renlenex.animator.drawing.view;

import android.os.AsyncTask;

import com.renlenex.animator.common.Logger;
import com.renlenex.animator.drawing.project.Project;
import com.renlenex.animator.drawing.state.DrawingState;
import com.renlenex.animator.drawing.state.LayerMetaInfo;
import com.renlenex.animator.drawing.state.Snapshot;
import com.renlenex.animator.photo.exception.InvalidIndexFileException;

import garteto.history.BoundedStack;
import garteto.history.SnapshotIO;

/**
 * Sets a drawing view up again from a saved project: the history is read from its index, and the
 * layers are restored as the selected step left them.
 */
public final class DrawingView$3 extends AsyncTask<Void, Void, BoundedStack<Snapshot>> {

    private static final String TAG = "DrawingView";

    private final DrawingView view;
    private final Project project;

    public DrawingView$3(DrawingView view, Project project) {
        this.view = view;
        this.project = project;
    }

    public final void start(Void... params) {
        execute(params);
    }

    @Override
    protected final BoundedStack<Snapshot> doInBackground(Void... params) {
        try {
            return SnapshotIO.loadHistory(project);
        } catch (InvalidIndexFileException e) {
            Logger.log(TAG, "Got unexpected exception: " + e.getMessage());
            return null;
        }
    }

    /**
     * Without a readable history the view stays uninitialized.
     */
    @Override
    protected final void onPostExecute(BoundedStack<Snapshot> history) {
        if (history == null) {
            return;
        }
        Snapshot snapshot = history.current();
        LayerMetaInfo size = snapshot.layerInfoList.get(0);
        DrawingState state = new DrawingState(view, project, size.width, size.height, history);
        // The view must hold the state while the history fills its layers.
        view.drawingState = state;
        state.historyManager.restoreSnapshot(snapshot);
        state.setCurrentLayer(state.layers.get(snapshot.currentIndex));
        view.historyRestored = true;
        view.onStateCreated(state);
    }
}
