/*
 * Writes the history index to the project off the main thread. The project is taken from the
 * manager in the constructor, so the task writes to the project that was current when it was made.
 */
package garteto.history;

import android.os.AsyncTask;

import com.renlenex.animator.drawing.project.Project;

/**
 * Writes the index file after the current step moved.
 */
final class SaveIndexTask extends AsyncTask<Void, Void, Void>
{
    private final Project project;
    private final String index;

    SaveIndexTask(final HistoryManager manager, final String index) {
        this.project = manager.drawingView.drawingState.project;
        this.index = index;
    }

    @Override
    protected final Void doInBackground(final Void... params) {
        SnapshotIO.writeIndex(project, index);
        return null;
    }
}
