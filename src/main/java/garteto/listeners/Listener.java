package garteto.listeners;

/**
 * A listener type with no callbacks: held by the analytics client, the drawing view and the camera
 * gestures; none of them calls it.
 */
public interface Listener {
}
