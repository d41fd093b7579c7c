package com.renlenex.common.request;

import com.renlenex.common.util.BackgroundTask;
import com.renlenex.common.util.ModernAsyncTask;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

/**
 * It holds request which have to be executed in the background.
 */
public final class RequestManager {
    private static RequestManager instance = null;

    //mapping requests to the according tasks
    private Map<Request<?>, RequestTask<?>> taskByRequest = new HashMap<Request<?>, RequestManager.RequestTask<?>>();

    //mapping requests to their tags
    private Map<String, Set<Request<?>>> requestsByTag = new HashMap<String, Set<Request<?>>>();

    /*list of requests which are waiting to be executed. it is essential
     * not to run too much tasks simultaneously*/
    private LinkedList<Request<?>> waitingQueue = new LinkedList<Request<?>>();


    private RequestManager() {
        // Set once, when the singleton is built, and for the whole process: lets HttpURLConnection
        // send headers such as Host that it otherwise drops.
        System.setProperty("sun.net.http.allowRestrictedHeaders", "true");
    }


    /**
     * It executes given request in the separate thread.
     * @param request which have to be run
     */
    private synchronized void execute(final Request<?> request) {

        // Only called for requests already put in taskByRequest by submit, so task is not null.
        RequestTask<?> task = taskByRequest.get(request);
        // Marks that cancelling must cancel the running future instead of only removing the
        // request from the waiting queue.
        task.started = true;
        Void[] params = new Void[0];
        try {
            Executor executor = ModernAsyncTask.EXECUTOR;
            // A task may run only once, so any status other than PENDING is refused.
            if (task.status != ModernAsyncTask.Status.PENDING) {
                switch (task.status) {
                    case RUNNING:
                        throw new IllegalStateException("Cannot execute task: the task is already running.");
                    case FINISHED:
                        throw new IllegalStateException("Cannot execute task: the task has already been executed (a task can be executed only once)");
                    default:
                        break;
                }
            }
            task.status = ModernAsyncTask.Status.RUNNING;
            task.worker.params = params;
            executor.execute(task.future);
        } catch (RejectedExecutionException e) {
            e.printStackTrace();
        }
    }


    /**
     * It adds request to the waiting list.
     * @param request which have to be added to the waiting list
     */
    private synchronized void enqueue(final Request<?> request) {
        waitingQueue.add(request);
    }


    /**
     * It removes from the waiting list and returns first request which was added to the list.
     * @return first request from waiting list
     */
    private synchronized Request<?> dequeue() {
        // FIFO order. Throws NoSuchElementException on an empty queue, so callers check the size
        // first.
        return waitingQueue.removeFirst();
    }


    /**
     * It removes request from all inner collections and executes next request in the waiting list.
     * @param request which have to be removed
     * @param task the task which finished it's execution
     */
    private synchronized void onTaskFinished(final Request<?> request,
                                             final RequestTask<?> task) {
        taskByRequest.remove(request);
        // The request leaves the set of the finished task's tag.
        requestsByTag.get(task.tag).remove(request);

        // Tasks in the map minus those waiting are the ones started. With 59 tasks and 10 waiting,
        // 49 are started, which is below 50, so one queued request starts.
        if ((taskByRequest.size() - waitingQueue.size() < 50) && (waitingQueue.size() > 0)) {
            execute(dequeue());
        }
    }


    /**
     * It gets singleton instance of RequestManager.
     * @return RequesManager instance
     */
    public static synchronized RequestManager getInstance() {
        if (instance == null) {
            instance = new RequestManager();
        }
        return instance;
    }


    /**
     * It submits given <code>request</code> to the manager and execute it
     * in the background thread (according to the executors queue).
     * @param request for which it is necessary to run background task
     * @param tag for this <code>request</code>
     * @param listener which receive result of request
     * @return request given request
     */
    public synchronized <T> Request<T> submit(final Request<T> request, final String tag,
                                              final RequestListener<T> listener) {

        if (request == null) {
            // The listener must be non-null here, and the null request is passed to it.
            listener.onFailure(new NullPointerException(), request);
            return null;
        }

        RequestTask<T> task = new RequestTask<T>(tag, request, listener);
        // An equal request submitted again replaces its task in this map, while the tag set keeps
        // a single entry.
        taskByRequest.put(request, task);

        Set<Request<?>> requests = requestsByTag.get(tag);

        if (requests == null) {
            requests = new HashSet<Request<?>>();
            requestsByTag.put(tag, requests);
        }

        requests.add(request);

        // This keeps at most 50 requests started. With 60 tasks and 10 waiting, 50 are started, so
        // the new request waits.
        if (taskByRequest.size() - waitingQueue.size() < 50) {
            execute(request);
        } else {
            enqueue(request);
        }

        return request;
    }


    /**
     * Cancel request.
     * @param request which have to be canceled
     */
    private synchronized void cancel(final Request<?> request) {
        RequestTask<?> task = taskByRequest.get(request);
        if (task != null) {
            if (task.started) {
                task.cancel();
            } else {
                waitingQueue.remove(request);
            }
            onTaskFinished(request, task);
        }
    }

    /**
     * It cancels request with given {@code requestId}.
     * @param requestId id of request
     */
    public synchronized void cancelById(final int requestId) {
        Set<Request<?>> keyset = taskByRequest.keySet();
        for (Request<?> request : keyset) {
            // Checks every tracked request, so all requests with this id are handled, not only the
            // first.
            if (request.getRequestId() == requestId) {
                RequestTask<?> task = taskByRequest.get(request);
                waitingQueue.remove(request);
                // A waiting request is cancelled too: its onCancelled frees its entries and tells
                // the listener.
                task.cancel();
            }
        }

    }


    /**
     * Cancel all requests which have equal to given param <code>tag</code>.
     * @param tag of requests which have to be canceled
     */
    public synchronized void cancelByTag(final String tag) {
        Set<Request<?>> requests = requestsByTag.get(tag);
        if (requests != null) {
            while (!requests.isEmpty()) {
                // Each request leaves this set here: onTaskFinished removes it from the set of
                // the task's tag, which differs when an equal request was submitted again under
                // another tag.
                Request<?> request = requests.iterator().next();
                cancel(request);
                requests.remove(request);
            }
        }
    }

    /**
     * Runs one request on ModernAsyncTask.EXECUTOR and reports the outcome to its listener.
     */
    public final class RequestTask<T> extends BackgroundTask<Void, Integer, T> {

        private RequestManager manager = RequestManager.this;

        private final Request<T> request;
        private final RequestListener<T> listener;
        final String tag;
        private Exception error = null;
        public boolean started = false;

        public RequestTask(final String tag, final Request<T> request, final RequestListener<T> listener) {
            this.tag = tag;
            this.request = request;
            this.listener = listener;
        }

        @Override
        protected final T doInBackground() {
            return runRequest();
        }


        private T runRequest() {
            T result = null;
            // Exceptions are kept in error and reported through onFailure after the task finishes,
            // instead of escaping the worker thread.
            try {
                result = request.doRequest(this);
            } catch (Exception e) {
                error = e;
            }

            return result;
        }


        @Override
        protected final void onPostExecute(T result) {

            // This frees the slot, and may start the next queued request, before the listener is
            // called.
            manager.onTaskFinished(request, this);

            // A cancelled task is reported only through onCancelled, never as success or failure.
            if (!future.isCancelled()) {
                if (listener != null) {
                    if (error != null) {
                        listener.onFailure(error, request);
                    } else {
                        listener.onSuccess(result, request);
                    }
                }

            }
        }

        @Override
        protected final void onCancelled(T result) {

            manager.onTaskFinished(request, this);

            if (listener != null) {
                listener.onCancelRequest(result, request);
            }
        }

        @Override
        protected final void onProgressUpdate(Integer... progress) {
            if (listener != null) {
                listener.onProgressUpdate(progress);
            }
            super.onProgressUpdate(progress);
        }

    }

}
