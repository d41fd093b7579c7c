/*
 * Feeds a list of ARGB color ints to an adapter-backed view, turning each entry into a round
 * swatch inflated from palette_item and tinted with that color.
 */
package com.renlenex.animator.colorpicker;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.mobilelabs.animator.R;

import java.util.List;

public final class PaletteAdapter extends BaseAdapter {

    private List<Integer> colors;

    private LayoutInflater inflater;

    /**
     * The list is kept by reference, not copied, so getCount and getView always read its current
     * contents.
     */
    PaletteAdapter(Context context, List<Integer> colors) {
        this.colors = colors;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public final int getCount() {
        return colors.size();
    }

    @Override
    public final Object getItem(int position) {
        return colors.get(position);
    }

    @Override
    public final long getItemId(int position) {
        // The id is only the position, so ids follow list order rather than the colors themselves.
        return position;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        View view = inflater.inflate(R.layout.palette_item, parent, false);
        // The palette_item image must hold a GradientDrawable, otherwise this cast throws. mutate()
        // gives this swatch its own state, so setColor does not recolour the other swatches.
        GradientDrawable gradientDrawable = (GradientDrawable) ((ImageView) view.findViewById(R.id.palette_item)).getDrawable().mutate();
        int color = colors.get(position);
        gradientDrawable.setColor(color);
        return view;
    }
}
