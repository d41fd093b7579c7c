/*
 * Wraps a runnable so that running the wrapper does nothing when the wrapped runnable is null.
 */
package garteto.history;

public final class NullSafeRunnable implements Runnable
{
    private Runnable delegate;

    public NullSafeRunnable(final Runnable runnable) {
        this.delegate = runnable;
    }

    @Override
    public final void run() {
        if (this.delegate != null) {
            this.delegate.run();
        }
    }
}
