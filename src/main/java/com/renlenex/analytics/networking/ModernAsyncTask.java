package com.renlenex.analytics.networking;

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
 * An AsyncTask whose start is done by its owner: RequestQueue sets the status {@code e} and the
 * params {@code c.a}, then hands the future {@code d} to the executor {@code b}. {@code c()} runs
 * in the background; {@code a(result)}, or {@code a()} once cancelled, runs on the main looper.
 */
public abstract class ModernAsyncTask<Params, Progress, Result> {

    private static final ThreadFactory threadFactory = new ThreadFactory() {
        private final AtomicInteger count = new AtomicInteger(1);

        public Thread newThread(Runnable r) {
            return new Thread(r, "ModernAsyncTask #" + count.getAndIncrement());
        }
    };

    public static final Executor b = new ThreadPoolExecutor(5, 128, 1, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>(10), threadFactory);

    private static Handler handler;

    public enum Status {
        PENDING,
        RUNNING,
        FINISHED
    }

    static abstract class WorkerRunnable<Params, Result> implements Callable<Result> {
        Params[] a;
    }

    final WorkerRunnable<Params, Result> c;
    final FutureTask<Result> d;
    volatile Status e = Status.PENDING;
    private final AtomicBoolean taskInvoked = new AtomicBoolean();

    public ModernAsyncTask() {
        c = new WorkerRunnable<Params, Result>() {
            public Result call() throws Exception {
                taskInvoked.set(true);
                Result result = null;
                try {
                    result = ModernAsyncTask.this.c();
                } finally {
                    postResult(result);
                }
                return result;
            }
        };
        d = new FutureTask<Result>(c) {
            @Override
            protected void done() {
                try {
                    Result result = get();
                    postResultIfNotInvoked(result);
                } catch (InterruptedException ignored) {
                } catch (ExecutionException ex) {
                    throw new RuntimeException("An error occurred while executing doInBackground()", ex.getCause());
                } catch (CancellationException ex) {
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
            public void run() {
                if (d.isCancelled()) {
                    a();
                } else {
                    a(result);
                }
                e = Status.FINISHED;
            }
        });
    }

    /** Before the background work. */
    protected void b() {
    }

    /** The background work. */
    protected abstract Result c();

    /** The result, on the main looper. */
    protected void a(Result result) {
    }

    /** Called on the main looper instead of a(result) when the task was cancelled. */
    protected void a() {
    }
}
