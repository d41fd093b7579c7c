package com.renlenex.common.request;

/**
 * It holds handler methods for process request's results.
 */
public interface RequestListener<T> {

    void onSuccess(T result, Request<T> request);

    void onFailure(Exception exception, Request<T> request);

    void onProgressUpdate(Integer... progress);

    /**
     * Called instead of onSuccess or onFailure when the request's task is cancelled.
     */
    void onCancelRequest(T result, Request<T> request);
}
