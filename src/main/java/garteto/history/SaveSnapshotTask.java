package garteto.history;

import android.os.AsyncTask;

import com.renlenex.animator.drawing.project.Project;
import com.renlenex.animator.drawing.project.ProjectFolders;
import com.renlenex.animator.drawing.state.Snapshot;
import com.renlenex.animator.drawing.util.ObjectStore;

import java.io.File;

/**
 * Stores a pushed snapshot under its key in the project root, then the index. Once stored, files
 * no step of the history refers to any more are deleted, unless a layer save is still running.
 */
final class SaveSnapshotTask extends AsyncTask<Void, Void, Void>
{
    private final HistoryManager manager;
    private final Snapshot snapshot;
    private final String index;
    private final Project project;

    SaveSnapshotTask(final HistoryManager manager, final Snapshot snapshot, final String index) {
        this.manager = manager;
        this.snapshot = snapshot;
        this.index = index;
        this.project = manager.drawingView.drawingState.project;
    }

    @Override
    protected final Void doInBackground(final Void... params) {
        // The snapshot goes first, so the index never names a missing file.
        ObjectStore.writeObject(new File(project.getRootFolder(), snapshot.key), snapshot);
        SnapshotIO.writeIndex(project, index);
        return null;
    }

    @Override
    protected final void onPostExecute(final Void result) {
        // A running layer save has written a buffer that no snapshot names yet.
        if (manager.pendingTask == null || manager.pendingTask.getStatus() == AsyncTask.Status.FINISHED) {
            ProjectFolders.removeUnusedFiles(project, new ProjectFolders.ProjectSnapshots(manager.history));
        }
    }
}
