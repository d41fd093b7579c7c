/*
 * Shows clip-art category icons in a RecyclerView. setCategories replaces the whole item list and
 * redraws every row. onCreateViewHolder inflates clipart_category_icon, and onBindViewHolder loads
 * the bound category's icon from assets with Glide.
 */
package com.renlenex.animator.adapters;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.mobilelabs.animator.R;
import com.renlenex.animator.utils.ClipArtCategory;

import java.util.List;

/**
 * Shows each ClipArtCategory's iconPath, an asset-relative path, as a category icon.
 */
public final class CategoryIconAdapter
        extends RecyclerViewAdapter
{

    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        CategoryIconViewHolder iconHolder = (CategoryIconViewHolder)holder;
        // The base bind is empty, so this call adds no behaviour.
        super.onBindViewHolder(iconHolder, position);
        // Prefixing the assets URI makes Glide load from the packaged assets. Items that are not
        // ClipArtCategory fail the cast.
        Glide.with(context).load(Uri.parse("file:///android_asset/" + ((ClipArtCategory)items.get(position)).iconPath)).into(iconHolder.icon);
    }

    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return new CategoryIconViewHolder(LayoutInflater.from(context).inflate(R.layout.clipart_category_icon, parent, false));
    }

    public CategoryIconAdapter(Context context)
    {
        super(context);
    }

    /**
     * Drops the previous categories before adding the new ones, so an empty list clears the view.
     * notifyDataSetChanged then rebinds every row.
     */
    public final void setCategories(List<ClipArtCategory> categories)
    {
        items.clear();
        items.addAll(categories);
        notifyDataSetChanged();
    }

    final class CategoryIconViewHolder extends RecyclerView.ViewHolder
    {

        ImageView icon;

        public CategoryIconViewHolder(View view)
        {
            super(view);
            icon = (ImageView)view.findViewById(R.id.category_icon);
        }
    }
}
