package com.renlenex.animator.common;

/**
 * Marks types whose names must survive shrinking (they are stored by name).
 */
public interface NoProGuard {
}
