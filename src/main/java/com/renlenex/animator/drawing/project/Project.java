package com.renlenex.animator.drawing.project;

import java.io.File;
import java.io.Serializable;

/**
 * One drawing's folder: the history index, the snapshots and layer buffers by key, the original
 * layer buffers, and the recorded drawing actions.
 */
public class Project implements Serializable {

    private static final long serialVersionUID = 1L;

    public final String key;
    private final String rootPath;

    public Project(String key) {
        this.key = key;
        this.rootPath = ProjectFolders.untrackedDir + key;
    }

    public File getRootFolder() {
        return new File(rootPath);
    }

    public File getLayerOrigBuffersFolder() {
        return new File(rootPath, "orig-buffers");
    }

    public File getIndexFile() {
        return new File(rootPath, "INDEX");
    }

    public File getActionsFile() {
        return new File(rootPath, "editingdat.aaf");
    }

    public File getActionsInfoFile() {
        return new File(rootPath, "editingdat.info");
    }

    /**
     * Actions are recorded only for a project that already has an actions file.
     */
    public boolean containsActions() {
        return getActionsFile().exists();
    }
}
