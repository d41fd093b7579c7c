package com.renlenex.animator.project;

final class LayerAddedCallback$1
implements ProjectManager.ResultCallback {
    private LayerAddedCallback task;

    LayerAddedCallback$1(LayerAddedCallback loadTask) {
        this.task = loadTask;
    }

    @Override
    public final void onComplete() {
        // On completion, starts loading the task's path with the task's own listener.
        ProjectManager.loadFile(this.task.path, this.task.listener);
    }
}
