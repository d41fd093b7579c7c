package com.renlenex.animator.utils;

/**
 * Reordering these constants changes their ordinal() values.
 */
public enum GlideLoader$LoadSource {

    CARDVIEW,
    USUAL
}
