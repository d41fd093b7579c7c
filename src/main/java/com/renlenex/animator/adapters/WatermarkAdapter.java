/*
 * Lists watermark images from the app's asset folder in square frames. Each one is loaded with
 * Glide and tinted with the adapter's current color before it is displayed. setColor stores a new
 * tint and rebinds every row, so images already shown pick it up.
 */
package com.renlenex.animator.adapters;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.load.resource.bitmap.FitCenter;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.mobilelabs.animator.R;
import com.renlenex.animator.items.PathScale;
import com.renlenex.animator.utils.SquareRelativeLayout;

public final class WatermarkAdapter extends RecyclerViewAdapter<PathScale, RecyclerView.ViewHolder> {
    /**
     * Edge length given to each frame's width and height when a holder is created.
     */
    private int frameSize;
    /**
     * Tint applied with SRC_ATOP, which keeps the image's alpha shape and replaces its colors.
     */
    int color;

    final class WatermarkViewHolder extends RecyclerView.ViewHolder {
        ImageView image;
        private SquareRelativeLayout frame;

        public WatermarkViewHolder(View itemView) {
            super(itemView);
            image = (ImageView) itemView.findViewById(R.id.watermark_image);
            frame = (SquareRelativeLayout) itemView.findViewById(R.id.watermark_image_frame);
            frame.getLayoutParams().width = frameSize;
            frame.getLayoutParams().height = frameSize;
        }
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final WatermarkViewHolder watermarkHolder = (WatermarkViewHolder) holder;
        super.onBindViewHolder(holder, position);

        // The item path is relative to the watermark asset directory. Images are downsampled and
        // scaled to fit inside the target, and both source and transformed results are disk
        // cached.
        Glide.with(context).asDrawable().load("file:///android_asset/images/watermark/" + items.get(position).path).apply(new RequestOptions().downsample(DownsampleStrategy.FIT_CENTER).transform(
                new FitCenter()
        ).diskCacheStrategy(DiskCacheStrategy.ALL)).into(new SimpleTarget<Drawable>() {
            @Override
            public final void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                // mutate gives this drawable its own state, so the color filter does not spread to
                // other drawables sharing the cached state.
                resource.mutate();
                resource.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                watermarkHolder.image.setImageDrawable(resource);
            }
        });
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new WatermarkViewHolder(LayoutInflater.from(context).inflate(R.layout.watermark_item, parent, false));
    }

    public WatermarkAdapter(Context context, int frameSize) {
        super(context);
        this.frameSize = frameSize;
    }

    public final void setColor(int color) {
        this.color = color;
        // Rebinding reloads each bound image through Glide so the new tint is applied.
        notifyDataSetChanged();
    }

    @Override
    public final int getItemCount() {
        return super.getItemCount();
    }
}
