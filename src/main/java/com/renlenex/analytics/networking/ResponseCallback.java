package com.renlenex.analytics.networking;

/**
 * Interface that encompasses success and error callbacks for a given request.
 */
public interface ResponseCallback<paramType> {

    /**
     * Success callback for the task specified.
     *
     * @param response The response to provide for the success of the task.
     */
    void onSuccess(paramType response);

    /**
     * Error callback for the result of an error to a task.
     *
     * @param error The throwable that details why the error occurred.
     */
    void onError(Exception error);
}
