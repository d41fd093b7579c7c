/*
 * Shows frame thumbnails in a list whose first cell is a fixed add-frame button, and supports drag
 * reordering and swipe removal through DragSwipeListener. items is read by adapter position, and
 * the entry at index 0 is never drawn because that cell is the button. Moves and selection changes
 * are reported to the optional IndexListener.
 */
package com.renlenex.animator.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.mobilelabs.animator.R;
import com.renlenex.animator.items.FrameItem;

import java.io.File;
import java.util.Collections;

import garteto.touch.DragSwipeListener;
import garteto.touch.IndexListener;

public final class FrameAdapter extends RecyclerViewAdapter implements DragSwipeListener {
    private Context context;
    public IndexListener listener;

    public final class FrameViewHolder extends RecyclerView.ViewHolder {
        public ImageView image;
        /**
         * Adapter position as of the last bind.
         */
        public int position;

        public FrameViewHolder(View itemView) {
            super(itemView);
            this.image = (ImageView) itemView.findViewById(R.id.frame_fg_image);
        }
    }

    public FrameAdapter(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new FrameViewHolder(LayoutInflater.from(this.context).inflate(R.layout.frame_item, parent, false));
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        FrameViewHolder vh = (FrameViewHolder) holder;
        vh.position = position;
        // The first cell is the "add frame" button
        if (position == 0) {
            vh.image.setImageDrawable(this.context.getResources().getDrawable(R.drawable.ic_plus_farme));
            vh.image.setBackgroundColor(this.context.getResources().getColor(R.color.frame_color));
            return;
        }
        FrameItem item = (FrameItem) this.items.get(position);
        vh.image.setBackgroundDrawable(this.context.getResources().getDrawable(R.drawable.layer));
        // The item's signature is part of the cache key, so a thumbnail rewritten at the same path
        // is loaded anew rather than served from Glide's caches.
        Glide.with(this.context).asBitmap().load(new File(item.getFrameThumbPath())).apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL).signature(item.getSignature()).dontAnimate().centerCrop()).into(vh.image);
    }

    public final void removeItem(int position) {
        int totalItems = this.items.size();
        this.items.remove(position);
        // Removing the last entry, for example index 4 of 5, notifies a change at 4 and a removal
        // at 3. Any other index is notified as a plain removal at that index.
        if (position == totalItems - 1) {
            notifyItemChanged(position);
            notifyItemRemoved(position - 1);
            return;
        }
        notifyItemRemoved(position);
    }

    public final void insertItem(int position, FrameItem item) {
        // An index past the end is ignored, and no notify is sent even when the item is inserted,
        // so callers must announce the change themselves.
        if (position <= this.items.size()) {
            this.items.add(position, item);
        }
    }

    @Override
    public final boolean onMove(int fromPosition, int toPosition) {
        new StringBuilder().append(fromPosition).append("  ").append(toPosition);
        // Nothing may be dropped onto the add-frame cell.
        if (toPosition == 0) {
            return false;
        }
        // Adjacent swaps carry the item to its target and shift the others by one. For example,
        // moving 1 to 3 turns [+, A, B, C] into [+, B, C, A].
        if (fromPosition < toPosition) {
            for (int i = fromPosition; i < toPosition; i++) {
                Collections.swap(this.items, i, i + 1);
            }
        } else {
            for (int i = fromPosition; i > toPosition; i--) {
                Collections.swap(this.items, i, i - 1);
            }
        }
        if (this.listener != null) {
            this.listener.onIndexPairSelected(fromPosition, toPosition);
        }
        notifyItemMoved(fromPosition, toPosition);
        // Returns false when the item lands in the last slot and true otherwise.
        if (toPosition != getItemCount() - 1) {
            return true;
        }
        return false;
    }

    @Override
    public final void onSwiped(int position) {
        // Removes the swiped entry and notifies a removal at that index, without the last-entry
        // case that removeItem handles.
        this.items.remove(position);
        notifyItemRemoved(position);
    }

    @Override
    public final void onSelectedChanged(int actionState) {
        // Passes the action state on unchanged.
        if (this.listener != null) {
            this.listener.onIndexSelected(actionState);
        }
    }
}
