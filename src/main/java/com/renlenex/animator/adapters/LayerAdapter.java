/*
 * Shows one LayerDetailsView per LayerSettings entry and fills in its preview paths, start, scale,
 * mirroring, maximum duration and current duration. Each holder routes its view's start and
 * duration callbacks to the adapter-wide listener. That listener is looked up at call time, so it
 * can be assigned after the holders exist. insertItem and swapItems change items only and leave
 * the notify calls to the caller.
 */
package com.renlenex.animator.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mobilelabs.animator.R;
import com.renlenex.animator.items.LayerSettings;
import com.renlenex.animator.utils.LayerDetailsView;

import java.util.Collections;

public final class LayerAdapter extends RecyclerViewAdapter {
    private Context context;
    /**
     * Receives the callbacks of every holder. While it is null, the start change and both duration
     * callbacks are skipped.
     */
    public LayerDetailsView.LayerDetailsListener listener;

    public final class LayerViewHolder extends RecyclerView.ViewHolder {
        public LayerDetailsView detailsView;

        public LayerViewHolder(View itemView) {
            super(itemView);
            this.detailsView = (LayerDetailsView) itemView.findViewById(R.id.layer_details_item);
            final LayerViewHolder viewHolder = this;
            this.detailsView.setListener(new LayerDetailsView.LayerDetailsListener() {
                @Override
                public final void onStartDragged(int newStart) {
                    // Forwarded with no null check, so listener must be set before a start can be
                    // dragged.
                    viewHolder.getOuter().listener.onStartDragged(newStart);
                }

                @Override
                public final void onDurationDragged(int newDuration) {
                    if (viewHolder.getOuter().listener != null) {
                        viewHolder.getOuter().listener.onDurationDragged(newDuration);
                    }
                }

                @Override
                public final void onStartChanged(int newStart) {
                    if (viewHolder.getOuter().listener != null) {
                        viewHolder.getOuter().listener.onStartChanged(newStart);
                    }
                }

                @Override
                public final void onDurationChanged(int newDuration) {
                    if (viewHolder.getOuter().listener != null) {
                        viewHolder.getOuter().listener.onDurationChanged(newDuration);
                    }
                }
            });
        }

        /**
         * Gives the anonymous callback the enclosing adapter, so listener is read anew on each
         * callback.
         */
        final LayerAdapter getOuter() {
            return LayerAdapter.this;
        }
    }

    public LayerAdapter(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new LayerViewHolder(LayoutInflater.from(this.context).inflate(R.layout.layer_details_list_item, parent, false));
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        LayerViewHolder vh = (LayerViewHolder) holder;
        vh.detailsView.setVisibility(View.VISIBLE);
        LayerSettings layerSettings = (LayerSettings) this.items.get(position);
        vh.detailsView.setResourcePaths(layerSettings.imagePaths);
        vh.detailsView.setStart(layerSettings.start);
        vh.detailsView.start = layerSettings.start;
        vh.detailsView.scale = layerSettings.scale;
        vh.detailsView.mirrored = layerSettings.autoReverse;
        // A layer with no duration plays its frames, there and back with auto-reverse, each scale
        // times: the strip shows as many cells.
        vh.detailsView.maxDuration = (layerSettings.autoReverse && layerSettings.count > 2 ? layerSettings.count * 2 - 2 : layerSettings.count) * layerSettings.scale;
        // maxDuration is set before the duration. For example, count 5 with autoReverse and scale
        // 2 gives (5*2-2)*2 = 16, while count 2 with autoReverse stays 2*scale because the
        // auto-reverse form applies only above two frames.
        vh.detailsView.setDuration(layerSettings.duration);
    }

    /**
     * No notify is sent here; the caller must announce the insertion.
     */
    public final void insertItem(int position, LayerSettings item) {
        this.items.add(position, item);
    }

    /**
     * Swaps two entries without notifying, unlike FrameAdapter.onMove, which also shifts the
     * entries between them.
     */
    public final void swapItems(int fromPosition, int toPosition) {
        Collections.swap(this.items, fromPosition, toPosition);
    }
}
