/*
 * A raw-typed RecyclerViewAdapter that shows background images in square frames.
 * onCreateViewHolder inflates background_item, and the holder forces the frame to imageSize pixels
 * in both width and height. onBindViewHolder loads each PathHolder's asset path through Glide.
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
import com.renlenex.animator.items.PathHolder;
import com.renlenex.animator.utils.SquareRelativeLayout;

/**
 * Raw-typed: items must be PathHolder, whose path is relative to the app's assets folder.
 */
public final class BackgroundAdapter
        extends RecyclerViewAdapter
{

    /**
     * Fixed at 200 by the constructor and applied as the pixel width and height of every holder's
     * frame.
     */
    private int imageSize;

    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        BackgroundViewHolder backgroundHolder = (BackgroundViewHolder)holder;
        super.onBindViewHolder(backgroundHolder, position);
        Glide.with(context).load(Uri.parse("file:///android_asset/" + ((PathHolder)items.get(position)).path)).into(backgroundHolder.image);
    }

    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return new BackgroundViewHolder(LayoutInflater.from(context).inflate(R.layout.background_item, parent, false));
    }

    public BackgroundAdapter(Context context)
    {
        super(context);
        imageSize = 200;
    }

    /**
     * Delegates to the base class, which returns the size of items.
     */
    public final int getItemCount()
    {
        return super.getItemCount();
    }

    final class BackgroundViewHolder extends RecyclerView.ViewHolder
    {

        ImageView image;
        private SquareRelativeLayout frame;

        public BackgroundViewHolder(View view)
        {
            super(view);
            image = (ImageView)view.findViewById(R.id.bg_image);
            frame = (SquareRelativeLayout)view.findViewById(R.id.bg_image_frame);
            // Sizes are set once when the holder is created, and a recycled holder keeps them for
            // every later bind.
            frame.getLayoutParams().width = imageSize;
            frame.getLayoutParams().height = imageSize;
        }
    }
}
