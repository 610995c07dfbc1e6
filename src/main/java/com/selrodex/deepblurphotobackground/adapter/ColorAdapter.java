/*
 * Feeds a RecyclerView with plain square views, each filled with one colour parsed from the string
 * array, and reports a tap as that original string. Swatches are built in code rather than
 * inflated, and their side length is fixed per adapter. The listener is read at click time, so it
 * can be set or replaced after the list is shown.
 */
package com.selrodex.deepblurphotobackground.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

/**
 * One swatch per "#RRGGBB" colour; a click hands the listener that colour string.
 */
public class ColorAdapter extends RecyclerView.Adapter<ColorAdapter.ViewHolder> {

    public interface OnRecyclerViewItemClickListener {
        void onItemClick(View v, String assetName);
    }

    private final String[] colors;
    private final Context context;
    /**
     * Side of each square swatch, in pixels.
     */
    private final int size;
    private OnRecyclerViewItemClickListener listener;

    public ColorAdapter(String[] colors, Context context) {
        // 40 dp converted to pixels and truncated; at density 2.0 this gives 80.
        this(colors, context, (int) (40 * context.getResources().getDisplayMetrics().density));
    }

    ColorAdapter(String[] colors, Context context, int size) {
        this.colors = colors;
        this.context = context;
        this.size = size;
    }

    public void setOnItemClickListener(OnRecyclerViewItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View swatch = new View(context);
        RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(size, size);
        params.setMargins(2, 2, 2, 2);
        swatch.setLayoutParams(params);
        return new ViewHolder(swatch);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final String color = colors[position];
        // Color.parseColor throws on a string it can't parse, so every entry must be a valid
        // colour string such as "#RRGGBB".
        holder.itemView.setBackgroundColor(Color.parseColor(color));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemClick(v, color);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return colors.length;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ViewHolder(View itemView) {
            super(itemView);
        }
    }
}
