package com.renlenex.animator.project;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.renlenex.animator.util.AppUtils;

import com.renlenex.animator.activities.EditorActivity;
import com.renlenex.animator.utils.FileLoadTask;

import java.io.File;
import java.util.ArrayList;

import garteto.touch.ActionListener;

public final class ProjectManager {
    public int layerIndex;
    public AnimatorProjectFile project;
    public DraftMeta draft = null;
    public boolean modified = false;
    private static ProjectManager instance;

    private ProjectManager() {
    }

    public static ProjectManager getInstance() {
        if (instance == null) {
            instance = new ProjectManager();
        }
        return instance;
    }

    public final void setCurrentLayer(ProjectLayer layer) {
        // -1 means no current layer. A null layer leaves it at -1 and does not mark the project
        // modified.
        this.layerIndex = -1;
        if (layer != null) {
            this.layerIndex = this.project.indexOf(layer);
            this.modified = true;
        }
    }

    public final ProjectLayer getCurrentLayer() {
        // The project is checked too, because layerIndex can be set while no project is loaded.
        if (this.layerIndex == -1 || this.project == null) {
            return null;
        }
        return this.project.getLayer(this.layerIndex);
    }

    /**
     * THREAD_POOL_EXECUTOR lets these tasks run in parallel rather than one after another.
     */
    public final void saveDraftAsync(DraftMeta draftMeta, TaskListener listener) {
        new SaveDraftTask(this, draftMeta, listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    public final void createDraftAsync(DraftMeta object, TaskListener resultCallback) {
        new CreateDraftTask(object, resultCallback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    public final void loadProjectAsync(String string2, ActionListener actionListener) {
        new LayerAddedCallback(this, string2, actionListener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    public static void loadFile(String string2, ActionListener actionListener) {
        FileLoadTask loadTask = new FileLoadTask(string2);
        // The listener is set before execute, so it is in place whenever the task finishes.
        loadTask.listener = actionListener;
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    public final void runAsync(CompletionCallback completionCallback) {
        new RunAsyncTask(completionCallback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    public final void deleteEntryAsync(ReadyCallback commitCallback) {
        new DeleteEntryTask(this, commitCallback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    public final void deleteDraftAsync(DraftMeta draftMeta, ResultCallback resultCallback) {
        new DeleteEntryTask(draftMeta, resultCallback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    /**
     * Temporary drafts are loaded in place. Other drafts go through a fresh unique file name and
     * are registered as a new draft whose baseProjects holds the original draft's name. Returns
     * false if anything along the way fails.
     */
    public final boolean openDraft(DraftMeta draftMeta) {
        String directoryPath = EditorActivity.projectsDirPath;
        if (draftMeta.isTemporary()) {
            String result = draftMeta.getLocalPath();
            if (result != null && this.loadLayerFromFile(directoryPath + "/" + result)) {
                Bitmap layer = this.project.getLayerItem(0, 0);
                if (layer == null) {
                    return false;
                }
                // The frame size is taken from the first item of layer 0.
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
            block4 : {
                boolean bl2;
                result = draftMeta.getLocalPath();
                // A null local path fails without touching any file.
                if (result == null) break block4;
                bl2 = true;
                String localPath = directoryPath + "/" + result;
                String fileName = AnimatorProjectFile.uniqueFileNameForPath();
                result = directoryPath + "/" + fileName;
                try{
                File sourceFile = new File(localPath);
                File destFile = new File(result);
                AppUtils.copy(sourceFile, destFile);
        
                }catch (Exception ex){
                    ex.printStackTrace();
                    bl2 = false;
                }
                // Continues only if the step above threw nothing and a layer was loaded from the
                // new path.
                if (!(!bl2 || !this.loadLayerFromFile(result))) {
                    for (ProjectLayer project : this.project.getLayers()) {
                        project.fromPngToBuffer();
                    }
                    DraftMeta draftMeta1 = new DraftMeta(fileName, fileName, true);
                    // APP drafts get a unique display name and start modified. USER drafts keep
                    // their name and start unmodified. Other sources set neither the name nor the
                    // flag here.
                    switch (draftMeta.getSource()) {
                        default: {
                            break;
                        }
                        case APP: {
                            draftMeta1.setDisplayName(DraftProvider.getInstance().generateUniqueName(draftMeta.getDisplayName()));
                            this.modified = true;
                            break;
                        }
                        case USER: {
                            draftMeta1.setDisplayName(draftMeta.getDisplayName());
                            this.modified = false;
                            break;
                        }
                    }
                    DraftProvider.getInstance().addDraft(draftMeta1);
                    getInstance().project.title = draftMeta1.getDisplayName();
                    getInstance().project.frameWidth = this.project.getLayerItem(0, 0).getWidth();
                    getInstance().project.frameHeight = this.project.getLayerItem(0, 0).getHeight();
                    getInstance().project.setDraftMeta(draftMeta1);
                    getInstance().project.baseProjects = new ArrayList<String>();
                    getInstance().project.baseProjects.add(draftMeta.getName());
                    // Must match the modified rule in the first switch.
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
                    getInstance().draft = draftMeta1;
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Succeeds only when the loaded project has more than one layer; it then selects the last one.
     * A single-layer project counts as a failed load.
     */
    private boolean loadLayerFromFile(String string2) {
        AnimatorProjectFile.create(string2);
        ProjectLayer projectLayer = null;
        // The singleton and this are the same object, because the private constructor is reached
        // only through getInstance.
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
