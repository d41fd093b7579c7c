/*
 * Base for request senders that are also their own RequestListener. A subclass's doRequest sends
 * the call, and each callback here first updates status and then passes the outcome on to the
 * listener given to setRequestCompleteListener, if one is set.
 */
package garteto.requests;

import com.renlenex.common.request.Request;
import com.renlenex.common.request.RequestListener;

/**
 * Sends one kind of request and forwards its outcome to a completion listener. status is
 * STATUS_RUNNING while a request is out and STATUS_DONE after a success; subclasses send nothing
 * new in either state.
 */
public abstract class RequestController<P, T> implements RequestListener<T> {
    public static final int STATUS_IDLE = -1;
    public static final int STATUS_RUNNING = 0;
    public static final int STATUS_DONE = 2;

    protected P params;
    protected int status = STATUS_IDLE;
    protected int cacheConfig;
    private RequestListener<T> requestCompleteListener;

    public void setCacheConfig(int cacheConfig) {
        this.cacheConfig = cacheConfig;
    }

    public void setRequestCompleteListener(RequestListener<T> listener) {
        this.requestCompleteListener = listener;
    }

    /**
     * Sends with no param string and whatever params holds, which is null until a subclass sets
     * it.
     */
    public void doRequest() {
        doRequest(null, params);
    }

    public abstract void doRequest(String param, P params);

    public abstract int getRequestId();

    @Override
    public void onSuccess(T result, Request<T> request) {
        status = STATUS_DONE;
        if (requestCompleteListener != null) {
            requestCompleteListener.onSuccess(result, request);
        }
    }

    @Override
    public void onFailure(Exception exception, Request<T> request) {
        // Failure returns status to STATUS_IDLE, the state in which subclasses send again.
        status = STATUS_IDLE;
        if (requestCompleteListener != null) {
            requestCompleteListener.onFailure(exception, request);
        }
    }

    @Override
    public void onProgressUpdate(Integer... progress) {
        // Progress leaves status unchanged and is only forwarded.
        if (requestCompleteListener != null) {
            requestCompleteListener.onProgressUpdate(progress);
        }
    }

    @Override
    public void onCancelRequest(T result, Request<T> request) {
        // A cancel also resets status to STATUS_IDLE, the same as a failure.
        status = STATUS_IDLE;
        if (requestCompleteListener != null) {
            requestCompleteListener.onCancelRequest(result, request);
        }
    }
}
