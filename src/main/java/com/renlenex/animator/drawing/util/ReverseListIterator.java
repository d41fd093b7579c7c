/*
 * Wraps a ListIterator and swaps its directions, so next steps backward and previous steps
 * forward, with the index queries swapped the same way. ReverseList starts the wrapped cursor at
 * the end, so a walk begins at the last element.
 */
package com.renlenex.animator.drawing.util;

import java.util.ListIterator;

public final class ReverseListIterator<E> implements ListIterator<E> {

    private final ListIterator<E> delegate;

    public ReverseListIterator(ListIterator<E> delegate) {
        this.delegate = delegate;
    }

    @Override
    public final boolean hasNext() {
        return delegate.hasPrevious();
    }

    @Override
    public final E next() {
        return delegate.previous();
    }

    @Override
    public final void remove() {
        // remove acts on the last element returned, whichever direction returned it, so it passes
        // through unchanged.
        delegate.remove();
    }

    @Override
    public final void add(E object) {
        delegate.add(object);
    }

    @Override
    public final boolean hasPrevious() {
        return delegate.hasNext();
    }

    @Override
    public final int nextIndex() {
        // Gives the wrapped list's index, not a view position. For example, with 5 elements and
        // the cursor at the end, this is 4, the wrapped index of the element next() returns.
        return delegate.previousIndex();
    }

    @Override
    public final E previous() {
        return delegate.next();
    }

    @Override
    public final int previousIndex() {
        return delegate.nextIndex();
    }

    @Override
    public final void set(E object) {
        // set, like remove, replaces the last element returned, so it needs no direction swap.
        delegate.set(object);
    }

}
