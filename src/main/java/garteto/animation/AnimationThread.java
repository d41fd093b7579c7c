/*
 * Calls invalidateView about 25 times a second from a daemon thread, so the thread does not keep
 * the process alive. The calls run on this thread, not the UI thread. The loop stops when running
 * is cleared or the thread is interrupted.
 */
package garteto.animation;

/**
 * Asks the listener to redraw about every 40 ms until running is cleared.
 */
public final class AnimationThread extends Thread {
    public volatile boolean running = true;
    private final Listener listener;

    public AnimationThread(Listener listener) {
        this.listener = listener;
        setDaemon(true);
    }

    @Override
    public void run() {
        while (running) {
            listener.invalidateView();
            try {
                Thread.sleep(40);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    public interface Listener {
        void invalidateView();
    }
}
