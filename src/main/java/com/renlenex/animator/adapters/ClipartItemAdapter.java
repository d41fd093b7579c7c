/*
 * Shows clip-art images that are stored as plain file-system path strings. setItems swaps in a new
 * path list and refreshes the view, and each bind loads the file at its path into the row's image
 * with Glide.
 */
package com.renlenex.animator.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.mobilelabs.animator.R;

import java.util.List;

public final class ClipartItemAdapter
        extends RecyclerViewAdapter
{

    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        ClipartItemViewHolder itemHolder = (ClipartItemViewHolder)holder;
        super.onBindViewHolder(itemHolder, position);
        Glide.with(context).load("file://" + items.get(position)).into(itemHolder.image);
    }

    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return new ClipartItemViewHolder(LayoutInflater.from(context).inflate(R.layout.clipart_category_item, parent, false));
    }

    public ClipartItemAdapter(Context context)
    {
        super(context);
    }

    /**
     * Replaces all paths and redraws every row; an empty list leaves the view blank.
     */
    public final void setItems(List<String> paths)
    {
        items.clear();
        items.addAll(paths);
        notifyDataSetChanged();
    }

    final class ClipartItemViewHolder extends RecyclerView.ViewHolder
    {

        ImageView image;

        public ClipartItemViewHolder(View view)
        {
            super(view);
            image = (ImageView)view.findViewById(R.id.category_item);
        }
    }
}
