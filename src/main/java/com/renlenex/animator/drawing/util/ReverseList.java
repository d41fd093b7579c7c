/*
 * A live List view that shows the wrapped list in reverse; it holds no elements itself and
 * forwards every call. Index-based methods map view index i to wrapped index size-1-i, while
 * methods that do not depend on position pass straight through. Changes made through either list
 * show in the other. Iteration walks a wrapped ListIterator backward from the end.
 */
package com.renlenex.animator.drawing.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public final class ReverseList<E> implements List<E> {

    private final List<E> delegate;

    public ReverseList(List<E> delegate) {
        this.delegate = delegate;
    }

    /**
     * Reads the current size on every call. With size 5, view index 0 maps to 4 and view index 4
     * maps to 0.
     */
    private int reverseIndex(int index) {
        return delegate.size() - index - 1;
    }

    /**
     * An insertion point sits between view elements, so view position i is wrapped position
     * size - i: with size 5, inserting at view index 0 appends to the wrapped list.
     */
    @Override
    public final void add(int index, E object) {
        delegate.add(reverseIndex(index) + 1, object);
    }

    @Override
    public final boolean add(E object) {
        // Appending at the end of the view means inserting at the front of the wrapped list.
        delegate.add(0, object);
        return true;
    }

    @Override
    public final boolean addAll(int index, Collection<? extends E> collection) {
        // The collection goes in reversed, so the view shows it in collection order.
        return delegate.addAll(reverseIndex(index) + 1, new ReverseList<>(new ArrayList<E>(collection)));
    }

    @Override
    public final boolean addAll(Collection<? extends E> collection) {
        // The elements go to the wrapped list's front in reverse collection order, so the view
        // shows them at its end in collection order.
        return delegate.addAll(0, new ReverseList<>(new ArrayList<E>(collection)));
    }

    @Override
    public final void clear() {
        delegate.clear();
    }

    @Override
    public final boolean contains(Object object) {
        return delegate.contains(object);
    }

    @Override
    public final boolean containsAll(Collection<?> collection) {
        return delegate.containsAll(collection);
    }

    @Override
    public final E get(int index) {
        return delegate.get(reverseIndex(index));
    }

    @Override
    public final int indexOf(Object object) {
        // The first match in the view is the last match in the wrapped list. For example, wrapped
        // [a,b,a] gives lastIndexOf(a) = 2, which maps to view index 0.
        int indexOf = delegate.lastIndexOf(object);
        return indexOf != -1 ? reverseIndex(indexOf) : -1;
    }

    @Override
    public final boolean isEmpty() {
        return delegate.isEmpty();
    }

    @Override
    public final Iterator<E> iterator() {
        // The cursor starts past the wrapped list's last element, so the first next() returns view
        // element 0.
        return new ReverseListIterator<>(delegate.listIterator(delegate.size()));
    }

    @Override
    public final int lastIndexOf(Object object) {
        int lastIndexOf = delegate.indexOf(object);
        return lastIndexOf != -1 ? reverseIndex(lastIndexOf) : -1;
    }

    @Override
    public final ListIterator<E> listIterator() {
        return new ReverseListIterator<>(delegate.listIterator(delegate.size()));
    }

    @Override
    public final ListIterator<E> listIterator(int index) {
        // The wrapped cursor sits at size-index. With size 5, index 0 starts at 5 and returns view
        // element 0, while index 5 starts at 0, where hasNext is false.
        return new ReverseListIterator<>(delegate.listIterator(reverseIndex(index) + 1));
    }

    @Override
    public final E remove(int index) {
        return delegate.remove(reverseIndex(index));
    }

    @Override
    public final boolean remove(Object object) {
        return delegate.remove(object);
    }

    @Override
    public final boolean removeAll(Collection<?> collection) {
        return delegate.removeAll(collection);
    }

    @Override
    public final boolean retainAll(Collection<?> collection) {
        return delegate.retainAll(collection);
    }

    @Override
    public final E set(int index, E object) {
        return delegate.set(reverseIndex(index), object);
    }

    @Override
    public final int size() {
        return delegate.size();
    }

    @Override
    public final List<E> subList(int start, int end) {
        // View range [start,end) maps to wrapped range [size-end, size-start). For example, with
        // size 5, start 1 and end 3 give wrapped [2,4), and wrapping that again puts view elements
        // 1 and 2 back in order.
        return new ReverseList<>(delegate.subList(reverseIndex(end - 1), reverseIndex(start) + 1));
    }

    @Override
    public final Object[] toArray() {
        Object[] array = delegate.toArray();
        // Arrays.asList is backed by the copied array, so reversing the list reverses the array in
        // place.
        Collections.reverse(Arrays.asList(array));
        return array;
    }

    @Override
    public final <T> T[] toArray(T[] array) {
        T[] result = delegate.toArray(array);
        // Only the first size slots are reversed, because a larger array passed in gets a null
        // after the elements, which must stay there.
        Collections.reverse(Arrays.asList(result).subList(0, delegate.size()));
        return result;
    }

}
