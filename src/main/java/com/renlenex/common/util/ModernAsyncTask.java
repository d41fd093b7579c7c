/*
 * Runs doInBackground on an executor and delivers its result on the main looper, through one
 * handler shared by all tasks. The worker is a Callable wrapped in a FutureTask. The worker marks
 * taskInvoked and posts its result in a finally block. The future's done() posts only when the
 * worker never ran, as when the task is cancelled before it starts, so each task posts one result.
 * Status goes from PENDING to RUNNING in executeOnExecutor and to FINISHED on the main thread
 * after the callback.
 */
package com.renlenex.common.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * An AsyncTask of its own: doInBackground() runs on an executor, and onPostExecute (or onCancelled
 * once cancelled) runs on the main looper. The params handed to executeOnExecutor are kept in
 * worker.params.
 */
public abstract class ModernAsyncTask<Params, Progress, Result> {

    private static final ThreadFactory threadFactory = new ThreadFactory() {
        private final AtomicInteger count = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r, "ModernAsyncTask #" + count.getAndIncrement());
        }
    };

    /**
     * Up to 5 core threads, then a queue of 10, and only when that queue is full more threads up
     * to 128. With 128 threads busy and 10 tasks queued, the next submission is rejected by the
     * executor's default policy.
     */
    public static final Executor EXECUTOR = new ThreadPoolExecutor(5, 128, 1, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>(10), threadFactory);

    /**
     * Created on first use by the synchronized getHandler, so every task shares one main-looper
     * handler.
     */
    private static Handler handler;

    public enum Status {
        PENDING,
        RUNNING,
        FINISHED
    }

    public static abstract class WorkerRunnable<Params, Result> implements Callable<Result> {
        public Params[] params;
    }

    public final WorkerRunnable<Params, Result> worker;
    public final FutureTask<Result> future;
    public volatile Status status = Status.PENDING;
    private final AtomicBoolean taskInvoked = new AtomicBoolean();

    public ModernAsyncTask() {
        worker = new WorkerRunnable<Params, Result>() {
            @Override
            public Result call() throws Exception {
                // Set before the work starts, so that done() does not post a second result for a
                // worker that ran.
                taskInvoked.set(true);
                Result result = null;
                try {
                    result = doInBackground();
                } finally {
                    // Posting in finally means onPostExecute or onCancelled still runs, with null,
                    // when doInBackground throws.
                    postResult(result);
                }
                return result;
            }
        };
        future = new FutureTask<Result>(worker) {
            @Override
            protected void done() {
                try {
                    // When the worker ran, its result is already posted and this call posts
                    // nothing. get() throws on failure or cancellation.
                    postResultIfNotInvoked(get());
                } catch (InterruptedException ignored) {
                } catch (ExecutionException e) {
                    // The failure of doInBackground is rethrown from done(), on the thread that
                    // completed the future.
                    throw new RuntimeException("An error occurred while executing doInBackground()", e.getCause());
                } catch (CancellationException e) {
                    // A task cancelled before its worker ran still gets onCancelled(null) on the
                    // main thread.
                    postResultIfNotInvoked(null);
                }
            }
        };
    }

    private static synchronized Handler getHandler() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        return handler;
    }

    private void postResultIfNotInvoked(Result result) {
        if (!taskInvoked.get()) {
            postResult(result);
        }
    }

    private void postResult(final Result result) {
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                finish(result);
            }
        });
    }

    private void finish(Result result) {
        // Cancellation is checked when the result arrives on the main thread. A cancel that lands
        // after doInBackground returned, but before delivery, therefore gets onCancelled instead
        // of onPostExecute.
        if (isCancelled()) {
            onCancelled(result);
        } else {
            onPostExecute(result);
        }
        status = Status.FINISHED;
    }

    protected abstract Result doInBackground();

    protected void onPreExecute() {
    }

    protected void onPostExecute(Result result) {
    }

    protected void onProgressUpdate(Progress... values) {
    }

    protected void onCancelled(Result result) {
    }

    public final boolean isCancelled() {
        return future.isCancelled();
    }

    public final boolean cancel(boolean mayInterruptIfRunning) {
        return future.cancel(mayInterruptIfRunning);
    }

    /**
     * Must be called on the main thread, and only once per task.
     */
    public final ModernAsyncTask<Params, Progress, Result> executeOnExecutor(Executor executor, Params... params) {
        if (status != Status.PENDING) {
            switch (status) {
                case RUNNING:
                    throw new IllegalStateException("Cannot execute task: the task is already running.");
                case FINISHED:
                    throw new IllegalStateException("Cannot execute task: the task has already been executed (a task can be executed only once)");
                default:
                    break;
            }
        }
        // Only a PENDING task gets past the check above; a second call throws, because status is
        // now RUNNING or FINISHED.
        status = Status.RUNNING;
        // Runs on the calling thread before the work is queued.
        onPreExecute();
        // doInBackground takes no arguments, so subclasses read the params from here. They are
        // stored before the future is submitted.
        worker.params = params;
        executor.execute(future);
        return this;
    }
}
