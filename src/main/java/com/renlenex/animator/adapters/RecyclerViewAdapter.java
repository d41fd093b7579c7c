/*
 * A generic base for the app's list adapters that holds a Context and an ArrayList of items.
 * Subclasses create and bind view holders. Every add, remove and clear here sends the matching
 * RecyclerView notification, so callers never notify by hand.
 */
package com.renlenex.animator.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public abstract class RecyclerViewAdapter<T, P extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<P>
{
    protected Context context;
    protected List<T> items;

    private RecyclerViewAdapter(Context context, byte flag)
    {
        this.context = context;
        this.items = new ArrayList<>();
    }

    public RecyclerViewAdapter(Context context)
    {
        this(context, (byte) 0);
    }

    /**
     * Empty by default; subclasses call it first and then do their own binding.
     */
    public void onBindViewHolder(P holder, int position)
    {
    }

    public int getItemCount()
    {
        return this.items.size();
    }

    public final T getItem(int position)
    {
        // Positions outside the list return null instead of throwing, so -1 or items.size() both
        // give null.
        if (position >= 0 && position < this.items.size()) {
            return this.items.get(position);
        }
        return null;
    }

    public final void addAll(List<T> items)
    {
        // The old size is read before adding, so the range starts at the old end: 3 items plus 2
        // gives notifyItemRangeInserted(3, 2).
        int position = getItemCount();
        this.items.addAll(items);
        notifyItemRangeInserted(position, items.size());
    }

    public final void add(T item)
    {
        this.items.add(item);
        notifyItemInserted(this.items.size() - 1);
    }

    public final void remove(T item)
    {
        // Removes the first equal element, and the full refresh runs even when nothing matched.
        this.items.remove(item);
        notifyDataSetChanged();
    }

    public final void clear()
    {
        this.items.clear();
        notifyDataSetChanged();
    }

    public static enum ViewStyle
    {
        STAGGERED, GRID, LIST;
    }
}
