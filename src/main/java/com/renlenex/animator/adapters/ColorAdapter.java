/*
 * Shows a row of color swatches in a RecyclerView, one per LayerIndex item, where the item's index
 * field is used directly as the swatch color. Binding paints each swatch and overlays a pointer
 * image on enabled items, and indexOfColor maps a color back to the position of its row.
 */
package com.renlenex.animator.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.mobilelabs.animator.R;
import com.renlenex.animator.items.LayerIndex;

public final class ColorAdapter extends RecyclerViewAdapter<LayerIndex, RecyclerView.ViewHolder> {
    final class ColorViewHolder extends RecyclerView.ViewHolder {
        ImageView colorView;

        public ColorViewHolder(View itemView) {
            super(itemView);
            colorView = (ImageView) itemView.findViewById(R.id.watermark_color);
            itemView.findViewById(R.id.watermark_image_color);
        }
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ColorViewHolder colorHolder = (ColorViewHolder) holder;
        super.onBindViewHolder(holder, position);
        // The index value is treated as an ARGB color int and passed straight to
        // setBackgroundColor.
        colorHolder.colorView.setBackgroundColor(items.get(position).index);
        // Holders are recycled, so the disabled branch clears the image to remove a pointer left
        // over from an earlier bind.
        if (items.get(position).enabled) {
            colorHolder.colorView.setImageDrawable(context.getResources().getDrawable(R.drawable.current_frame_pointer));
        } else {
            colorHolder.colorView.setImageDrawable(null);
        }
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ColorViewHolder(LayoutInflater.from(context).inflate(R.layout.watermark_item_color, parent, false));
    }

    public ColorAdapter(Context context) {
        super(context);
        this.context = context;
    }

    public final int indexOfColor(int color) {
        for (int i = 0; i < getItemCount(); i++) {
            if (items.get(i).index == color) {
                return i;
            }
        }
        // When nothing matches, including when the list is empty, the result falls back to
        // position 0.
        return 0;
    }
}
