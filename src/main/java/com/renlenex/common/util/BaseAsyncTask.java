/*
 * Abstract subclass of ModernAsyncTask with the same three type parameters and no members of its
 * own.
 */
package com.renlenex.common.util;

public abstract class BaseAsyncTask<Params, Progress, Result> extends ModernAsyncTask<Params, Progress, Result> {

}
