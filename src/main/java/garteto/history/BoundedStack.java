/*
 * Holds an ordered list of items, with index marking the current one or -1 when there is none; the
 * cap of 20 in limit is applied by callers, not by this class.
 */
package garteto.history;

import java.util.ArrayList;
import java.util.EmptyStackException;
import java.util.List;

public final class BoundedStack<T>
{
    final int limit;
    public final List<T> items;
    public int index;

    public BoundedStack() {
        this.items = new ArrayList<T>();
        this.index = -1;
        this.limit = 20;
    }

    public BoundedStack(final List<T> items, final T selected) {
        this.items = new ArrayList<T>();
        this.index = -1;
        this.items.addAll(items);
        // indexOf gives -1 when selected is absent, which leaves the stack with no current item.
        this.index = this.items.indexOf(selected);
        this.limit = 20;
    }

    public final T current() {
        if (index < 0) {
            throw new EmptyStackException();
        }
        return items.get(index);
    }
}
