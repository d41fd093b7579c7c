/*
 * A fixed-capacity cache that builds missing values through create and keeps its entries in a
 * linked list, most recently used first. get scans the list one entry at a time, so lookup cost
 * grows with the number of entries.
 */
package com.renlenex.animator.drawing.util;

public abstract class LruCache<K, V> {

    /**
     * The front holds the most recently used entry and the back holds the least.
     */
    private java.util.LinkedList<Entry> entries = new java.util.LinkedList<Entry>();
    private int capacity;

    public LruCache(int size) {
        super();
        capacity = size;
    }

    /**
     * Called with the value dropped from the back of the list. By default it does nothing.
     */
    public void onEvict(V value) {

    }

    public abstract V create(K key);

    /**
     * A hit removes the entry and puts it back at the front. A miss calls create. Keys are
     * compared with equals.
     */
    public final V get(K key) {
        int index = -1;
        {
            int position = 0;
            for (Entry e : entries) {
                if (e.key.equals(key)) {
                    index = position;
                    break;
                }
                position += 1;
            }
        }

        V value;
        if (index == -1) {
            value = create(key);
        } else {
            value = entries.remove(index).value;
        }

        int size = 0;
        for (Entry e : entries) {
            size += 1;
        }
        // Once the cache is full, the oldest entry makes room. For example, with capacity 3 and 3
        // entries, size 3 fails the test, drops to 2, passes, and the last entry is evicted before
        // the new one is added.
        if (size + 1 <= capacity) {
            entries.addFirst(new Entry(key, value));
        } else {
            Entry last = entries.getLast();
            size -= 1;
            if (size + 1 <= capacity) {
                entries.removeLast();
                onEvict(last.value);
                entries.addFirst(new Entry(key, value));
            }
        }
        return value;
    }

    final class Entry {

        K key;
        V value;

        public Entry(K key, V value) {
            super();
            this.key = key;
            this.value = value;
        }
    }
}
