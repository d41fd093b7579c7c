package com.renlenex.analytics.networking;

import com.renlenex.common.util.ModernAsyncTask;

/**
 * Base class for the async tasks that run queued requests.
 */
public abstract class BaseAsyncTask<Params, Progress, Result> extends ModernAsyncTask<Params, Progress, Result> {
}
