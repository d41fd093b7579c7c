package com.bumptech.glide.request;

/**
 * The app's own listener type under an obfuscated name (not part of Glide): held by the analytics
 * client, the drawing view and the seek bar; none of them calls it.
 */
public interface f {
}
