package com.renlenex.animator.videogenerator;

import com.renlenex.animator.drawing.util.ObjectStore;
import com.renlenex.animator.videogenerator.actions.Action;
import com.renlenex.animator.videogenerator.actions.ActionLog;

import java.io.File;
import java.io.Serializable;
import java.util.LinkedList;
import java.util.concurrent.ExecutorService;

/**
 * Records the drawing actions of a project that keeps them (see DrawingState). Actions wait in
 * the queue in order until the first one is ready, then go to the log on the executor. Nothing is
 * recorded while disabled.
 */
public final class ActionCollector {

    private static final ActionCollector INSTANCE = new ActionCollector();

    public boolean enabled;
    public boolean active;
    public ExecutorService executor;
    public ActionsInfo actionsInfo;
    public ActionLog actionLog;
    public LinkedList<Action> queue = new LinkedList<>();
    public File infoFile;

    private ActionCollector() {
    }

    public static ActionCollector getInstance() {
        return INSTANCE;
    }

    /**
     * Reads the info file into the collector; null when there is none.
     */
    public static ActionsInfo readActionsInfo(File file) {
        Object stored = file.length() > 0 ? ObjectStore.readObject(file) : null;
        INSTANCE.actionsInfo = stored instanceof ActionsInfo ? (ActionsInfo) stored : null;
        return INSTANCE.actionsInfo;
    }

    public void record(Action action) {
        if (!enabled || !active) {
            return;
        }
        queue.add(action);
        flush();
    }

    /**
     * Writes the ready actions at the head of the queue.
     */
    public void flush() {
        if (!enabled) {
            return;
        }
        while (!queue.isEmpty() && queue.peek().isReady()) {
            final Action action = queue.poll();
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    actionLog.append(action);
                    if (actionsInfo != null && infoFile != null) {
                        actionsInfo.actionCount++;
                        ObjectStore.writeObject(infoFile, actionsInfo);
                    }
                }
            });
        }
    }

    /**
     * True for the log files and the files that recorded actions need.
     */
    public boolean containsFile(String name) {
        if (!enabled) {
            return false;
        }
        if (actionLog != null && actionLog.getFile().getName().equals(name)) {
            return true;
        }
        if (infoFile != null && infoFile.getName().equals(name)) {
            return true;
        }
        if (actionLog != null) {
            for (Action action : actionLog.getActions()) {
                if (name.equals(action.getFileName())) {
                    return true;
                }
            }
        }
        for (Action action : new LinkedList<>(queue)) {
            if (name.equals(action.getFileName())) {
                return true;
            }
        }
        return false;
    }

    public static final class ActionsInfo implements Serializable {

        private static final long serialVersionUID = 1L;

        public int actionCount;
    }
}
