/*
 * Supplies the cells of a palette grid from three parallel arrays of labels, icon resources and
 * colour ints, all read at the same index. The count is passed separately, so each array must hold
 * at least count entries or getItem and getView run past its end. getItem returns the colour boxed
 * as an Integer, and the item id is the position itself.
 */
package com.prilenex.triples.adapter;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.prilenex.triples.R;

/**
 * The palette grid's cells: each shows its colour as the background of imageViewDrawable, the
 * cell icon over it, and its label.
 */
public class ColorPaletteViewAdapter extends BaseAdapter {
    private final Context context;
    private final int count;
    private final String[] labels;
    private final int[] iconResIds;
    private final int[] colors;

    public ColorPaletteViewAdapter(Context context, int count, String[] labels, int[] iconResIds, int[] colors) {
        this.context = context;
        this.count = count;
        this.labels = labels;
        this.iconResIds = iconResIds;
        this.colors = colors;
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public Object getItem(int position) {
        return colors[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled cell is reused as it comes; every field is set again below, so no colour,
        // icon or label from its old position stays.
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.content_color_palette, parent, false);
        ImageView imageView = view.findViewById(R.id.imageViewDrawable);
        // A new ColorDrawable is built on each bind from the ARGB int, so a colour with zero alpha
        // shows no background behind the icon.
        imageView.setBackground(new ColorDrawable(colors[position]));
        imageView.setImageResource(iconResIds[position]);
        ((TextView) view.findViewById(R.id.control_palette_label)).setText(labels[position]);
        return view;
    }
}
