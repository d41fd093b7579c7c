package com.renlenex.analytics.networking;

import com.renlenex.common.util.ModernAsyncTask;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

/**
 * RequestQueue runs every submitted {@link NetworkRequest} in an async task. Up to 50 requests
 * run at the same time; further requests wait in a FIFO queue until a running one finishes.
 * A {@link ResponseCallback} is notified with the result or the error.
 */
public final class RequestQueue {

    /**
     * Static instance of the Request Queue. Will only ever be initialized once
     */
    private static RequestQueue instance = null;

    /**
     * Maps every submitted NetworkRequest, running or waiting, to its QueuedRequestTask.
     */
    private Map<NetworkRequest<?>, QueuedRequestTask<?>> tasksByRequest = new HashMap<NetworkRequest<?>, QueuedRequestTask<?>>();

    /**
     * Requests that did not fit under the limit, in FIFO order.
     */
    private LinkedList<NetworkRequest<?>> waitingQueue = new LinkedList<NetworkRequest<?>>();

    /**
     * RequestQueue must be initialized as a singleton
     */
    private RequestQueue() {
        // This sets a JVM-wide system property, once, when the singleton is built.
        System.setProperty("sun.net.http.allowRestrictedHeaders", "true");
    }

    /**
     * The request must already be in tasksByRequest. Status moves from PENDING to RUNNING before
     * the task is handed to the executor, so a task can run only once.
     */
    private synchronized void execute(final NetworkRequest<?> request) {
        QueuedRequestTask queuedRequestTask = tasksByRequest.get(request);
        queuedRequestTask.executed = true;
        Void[] params = new Void[0];
        try {
            Executor executor = ModernAsyncTask.EXECUTOR;
            if (queuedRequestTask.status != ModernAsyncTask.Status.PENDING) {
                switch (queuedRequestTask.status) {
                    case RUNNING:
                        throw new IllegalStateException("Cannot execute task: the task is already running.");
                    case FINISHED:
                        throw new IllegalStateException("Cannot execute task: the task has already been executed (a task can be executed only once)");
                    default:
                        break;
                }
            }
            queuedRequestTask.status = ModernAsyncTask.Status.RUNNING;
            queuedRequestTask.worker.params = params;
            executor.execute(queuedRequestTask.future);
        } catch (RejectedExecutionException e) {
            e.printStackTrace();
        }
    }

    private synchronized void enqueue(final NetworkRequest<?> request) {
        waitingQueue.add(request);
    }

    private synchronized NetworkRequest<?> dequeue() {
        return waitingQueue.removeFirst();
    }

    /**
     * When a task finishes, remove it from the tasksByRequest HashMap and start the next waiting request if there is room.
     *
     * @param task The task that finished that needs to be removed from the HashMap.
     */
    private synchronized void onTaskFinished(final NetworkRequest<?> task) {
        // Removed before counting, so the finished task frees its slot.
        tasksByRequest.remove(task);
        // The map holds running and waiting requests, so subtracting the waiting ones gives the
        // running count. Example: 53 tracked, 3 waiting means 50 running, so nothing starts.
        int runningCount = tasksByRequest.size() - waitingQueue.size();
        if (runningCount < 50 && waitingQueue.size() > 0) {
            execute(dequeue());
        }
    }

    /**
     * Retrieves an instance of the RequestQueue. Will use the Singleton method of retrieving a Queue.
     *
     * @return The only instance of the RequestQueue (a Singleton).
     */
    public synchronized static RequestQueue getInstance() {
        if (instance == null)
            instance = new RequestQueue();
        return instance;
    }

    /**
     * Adds a request onto the queue of Requests, to process in order.
     *
     * @param request  The request to be put on the queue for processing.
     * @param callback The callback for the request. Will contain the callback for the interface's success and error methods.
     * @return The submitted request.
     */
    public synchronized <T> NetworkRequest<T> submit(NetworkRequest<T> request, final ResponseCallback<T> callback) {
        QueuedRequestTask<T> task = new QueuedRequestTask<T>(request, callback);
        // The new request is counted before the check. Example: 49 running and none waiting gives
        // 50, so it waits. Submitting the same object again replaces its task in the map.
        tasksByRequest.put(request, task);
        int runningCount = tasksByRequest.size() - waitingQueue.size();
        if (runningCount < 50) {
            execute(request);
        } else {
            enqueue(request);
        }

        return request;
    }

    /**
     * This is an inner BaseAsyncTask to represent the request. It will perform the HTTP/HTTPS request and perform server requests on a background thread.
     *
     * @param <T> Represents the result type.
     */
    public final class QueuedRequestTask<T> extends BaseAsyncTask<Void, Integer, T> {

        private final NetworkRequest<T> request;

        public boolean executed;

        private final ResponseCallback<T> callback;

        private Exception error = null;

        private RequestQueue owner;

        /**
         * Instantiates QueuedRequestTask for the given request and callback.
         *
         * @param request The request instance
         */
        public QueuedRequestTask(NetworkRequest<T> request, ResponseCallback<T> callback) {
            this.owner = RequestQueue.this;
            this.request = request;
            this.callback = callback;

        }

        private T performRequest() {
            T result = null;
            try {
                // Links the request to its task before it runs on the background thread.
                request.task = this;
                result = request.execute(); // this will be performed on the background thread
            } catch (Exception e) {
                // Any exception is kept and reported through onError instead of onSuccess.
                error = e;
            }
            return result;
        }

        @Override
        protected void onPreExecute() {

        }

        /**
         * Method of the BaseAsyncTask to run on a background thread. This will just call request's perform method, which also runs on a background thread through the AsyncTask.
         */
        @Override
        protected T doInBackground() {
            return performRequest();
        }

        /**
         * Upon completion of the background task, it will provide the data as needed and indicate if the data is erroneous or not.
         *
         * @param result The result of the background computation.
         */
        @Override
        protected void onPostExecute(T result) {
            // The slot is freed before the cancel check, so a cancelled task still lets the next
            // waiting request start.
            owner.onTaskFinished(request);
            if (future.isCancelled())
                return;

            if (callback != null) {
                // An error takes precedence. onSuccess can receive a null result.
                if (error != null)
                    callback.onError(error);
                else
                    callback.onSuccess(result);
            }
        }

        @Override
        protected void onCancelled(T result) {
            owner.onTaskFinished(request);
        }
    }
}
