package com.renlenex.analytics.networking;

/**
 * Base class for the async tasks that run queued requests.
 */
public abstract class BaseAsyncTask<Params, Progress, Result> extends ModernAsyncTask<Params, Progress, Result> {
}
