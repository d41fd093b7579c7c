package com.renlenex.animator.videogenerator.actions;

import com.renlenex.animator.drawing.util.ObjectStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The recorded actions of a project, stored as one list in a file.
 */
public final class ActionLog {

    private final File file;
    private final List<Action> actions = new ArrayList<>();

    public ActionLog(File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }

    /**
     * Reads the actions stored so far; an empty or unreadable file gives none.
     */
    @SuppressWarnings("unchecked")
    public synchronized void load() {
        actions.clear();
        if (file.length() > 0) {
            Object stored = ObjectStore.readObject(file);
            if (stored instanceof List) {
                actions.addAll((List<Action>) stored);
            }
        }
    }

    public synchronized void append(Action action) {
        actions.add(action);
        ObjectStore.writeObject(file, new ArrayList<>(actions));
    }

    public synchronized List<Action> getActions() {
        return new ArrayList<>(actions);
    }
}
