package com.renlenex.common.util;

/**
 * A task whose owner starts it itself, by setting status and worker.params and handing future to
 * an executor; see RequestManager.
 */
public abstract class BackgroundTask<Params, Progress, Result> extends ModernAsyncTask<Params, Progress, Result> {

    /**
     * Cancels the task, interrupting it if it is running. onCancelled follows on the main looper.
     */
    public final void cancel() {
        cancel(true);
    }
}
