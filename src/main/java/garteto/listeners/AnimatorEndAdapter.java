package garteto.listeners;

import android.animation.AnimatorListenerAdapter;

/**
 * Animator listener whose callbacks do nothing until overridden; subclasses override only the end
 * of the animation.
 */
public class AnimatorEndAdapter extends AnimatorListenerAdapter {
}
