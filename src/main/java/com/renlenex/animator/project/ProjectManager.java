/*
 * Keeps the app's single current project together with the current layer index, the open draft and
 * a modified flag; other classes read the project through getInstance. The async methods each
 * start a task on AsyncTask's thread pool and report through a listener or callback. openDraft
 * loads a temporary draft in place, and any other draft as a copy under a fresh file name that is
 * then registered as a new draft.
 */
package com.renlenex.animator.project;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.renlenex.animator.util.AppUtils;

import com.renlenex.animator.activities.EditorActivity;
import com.renlenex.animator.utils.SaveAsTask;

import java.io.File;
import java.util.ArrayList;

import garteto.touch.ActionListener;

public final class ProjectManager {
    /**
     * Index into the project's layers; -1 means no current layer.
     */
    public int layerIndex;
    public AnimatorProjectFile project;
    public DraftMeta draft = null;
    /**
     * Set whenever the project counts as changed, by layer selection, opening an app draft and the
     * watermark setters.
     */
    public boolean modified = false;
    private static ProjectManager instance;

    private ProjectManager() {
    }

    /**
     * Created on first call and kept for the life of the process.
     */
    public static ProjectManager getInstance() {
        if (instance == null) {
            instance = new ProjectManager();
        }
        return instance;
    }

    /**
     * null clears the selection and leaves modified as it was; a layer sets its index and marks
     * the project modified.
     */
    public final void setCurrentLayer(ProjectLayer layer) {
        this.layerIndex = -1;
        if (layer != null) {
            this.layerIndex = this.project.indexOf(layer);
            this.modified = true;
        }
    }

    public final ProjectLayer getCurrentLayer() {
        if (this.layerIndex == -1 || this.project == null) {
            return null;
        }
        return this.project.getLayer(this.layerIndex);
    }

    public final void saveDraftAsync(DraftMeta draftMeta, TaskListener listener) {
        new SaveDraftTask(this, draftMeta, listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    public final void openDraftAsync(DraftMeta draftMeta, TaskListener listener) {
        new OpenDraftTask(draftMeta, listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    public final void replaceAndSaveAsAsync(String title, ActionListener actionListener) {
        new ReplaceAndSaveAsTask(this, title, actionListener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    /**
     * Static, unlike the other starters; the listener is attached to the task before it runs.
     */
    public static void saveAs(String title, ActionListener actionListener) {
        SaveAsTask saveTask = new SaveAsTask(title);
        saveTask.listener = actionListener;
        saveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    public final void saveProjectAsync(CompletionCallback completionCallback) {
        new SaveProjectTask(completionCallback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    public final void deleteCurrentDraftAsync(ReadyCallback readyCallback) {
        new DeleteDraftFolderTask(this, readyCallback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    public final void deleteDraftAsync(DraftMeta draftMeta, ResultCallback resultCallback) {
        new DeleteDraftFolderTask(draftMeta, resultCallback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    /**
     * Returns true when a project was loaded and set up. A temporary draft is opened from
     * projectsDirPath plus its local path, taking the frame size from getLayerItem(0, 0). Any
     * other draft is copied to a unique file name first and the copy is loaded, so the source file
     * is left untouched.
     */
    public final boolean openDraft(DraftMeta draftMeta) {
        String directoryPath = EditorActivity.projectsDirPath;
        if (draftMeta.isTemporary()) {
            String result = draftMeta.getLocalPath();
            if (result != null && this.loadProject(directoryPath + "/" + result)) {
                Bitmap layer = this.project.getLayerItem(0, 0);
                if (layer == null) {
                    return false;
                }
                getInstance().project.frameWidth = layer.getWidth();
                getInstance().project.frameHeight = layer.getHeight();
                getInstance().project.title = draftMeta.getDisplayName();
                getInstance().project.setDraftMeta(draftMeta);
                this.modified = true;
                getInstance().draft = draftMeta;
                return true;
            }
        } else {
            String result;
            // Labelled block: a draft with no local path breaks out to the return false after it.
            copyDraft : {
                boolean copied;
                result = draftMeta.getLocalPath();
                if (result == null) break copyDraft;
                copied = true;
                String localPath = directoryPath + "/" + result;
                String fileName = AnimatorProjectFile.uniqueFileNameForPath();
                result = directoryPath + "/" + fileName;
                try{
                File sourceFile = new File(localPath);
                File destFile = new File(result);
                AppUtils.copy(sourceFile, destFile);
        
                }catch (Exception ex){
                    ex.printStackTrace();
                    copied = false;
                }
                // Proceeds only when the copy succeeded and the copy loaded.
                if (!(!copied || !this.loadProject(result))) {
                    for (ProjectLayer layer : this.project.getLayers()) {
                        layer.fromPngToBuffer();
                    }
                    DraftMeta newDraft = new DraftMeta(fileName, fileName, true);
                    // APP drafts get a generated unique display name and count as modified; USER
                    // drafts keep their name and start unmodified. Other sources leave the name
                    // unset and modified as it was.
                    switch (draftMeta.getSource()) {
                        default: {
                            break;
                        }
                        case APP: {
                            newDraft.setDisplayName(DraftProvider.getInstance().generateUniqueName(draftMeta.getDisplayName()));
                            this.modified = true;
                            break;
                        }
                        case USER: {
                            newDraft.setDisplayName(draftMeta.getDisplayName());
                            this.modified = false;
                            break;
                        }
                    }
                    DraftProvider.getInstance().addDraft(newDraft);
                    getInstance().project.title = newDraft.getDisplayName();
                    getInstance().project.frameWidth = this.project.getLayerItem(0, 0).getWidth();
                    getInstance().project.frameHeight = this.project.getLayerItem(0, 0).getHeight();
                    getInstance().project.setDraftMeta(newDraft);
                    // Records which draft the copy came from.
                    getInstance().project.baseProjects = new ArrayList<String>();
                    getInstance().project.baseProjects.add(draftMeta.getName());
                    switch (draftMeta.getSource()) {
                        default: {
                            break;
                        }
                        case APP: {
                            this.modified = true;
                            break;
                        }
                        case USER: {
                            this.modified = false;
                        }
                    }
                    getInstance().draft = newDraft;
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Relies on AnimatorProjectFile.create having set ProjectManager's project, which is read
     * straight after. Succeeds only when the project has more than one layer, making the last
     * layer current; with 3 layers, index 2 becomes current, while a one-layer project returns
     * false.
     */
    private boolean loadProject(String path) {
        AnimatorProjectFile.create(path);
        ProjectLayer projectLayer = null;
        if (ProjectManager.getInstance().project.getLayersCount() > 1) {
            projectLayer = ProjectManager.getInstance().project.getLayer(this.project.getLayersCount() - 1);
        }
        if (projectLayer != null) {
            this.setCurrentLayer(projectLayer);
            return true;
        }
        return false;
    }

    public static interface TaskListener {
        public void onSuccess();

        public void onFailure();
    }

    public static interface ResultCallback {
        public void onComplete();
    }

    public static interface ReadyCallback {
        public void onReady();
    }

    public static interface CompletionCallback {
        public void onFinished();
    }

}
