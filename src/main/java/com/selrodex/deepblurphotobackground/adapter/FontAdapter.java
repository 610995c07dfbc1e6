/*
 * Fills a RecyclerView with text views that all read "Abc" in white, each set in one font file
 * from the app's assets. A tap is reported as that font's asset path. Views are built in code and
 * only their typeface changes on binding, so recycled views keep the fixed text and styling. The
 * listener is read at click time.
 */
package com.selrodex.deepblurphotobackground.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One sample word per font asset, set in that typeface; a click hands the listener the font path.
 */
public class FontAdapter extends RecyclerView.Adapter<FontAdapter.ViewHolder> {

    public interface OnRecyclerViewItemClickListener {
        void onItemClick(View v, String assetName);
    }

    private final String[] fontPaths;
    private final Context context;
    private OnRecyclerViewItemClickListener listener;

    public FontAdapter(String[] fontPaths, Context context) {
        this.fontPaths = fontPaths;
        this.context = context;
    }

    public void setOnItemClickListener(OnRecyclerViewItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView textView = new TextView(context);
        textView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        textView.setGravity(Gravity.CENTER);
        // The padding is in raw pixels, 16 on each side, so it looks narrower on denser screens.
        textView.setPadding(16, 0, 16, 0);
        textView.setTextColor(Color.WHITE);
        // The one-argument form takes scaled pixels, so the sample follows the system font size.
        textView.setTextSize(20);
        textView.setText("Abc");
        return new ViewHolder(textView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // A new Typeface is loaded from the asset on every bind, even when a recycled view shows a
        // font it showed before.
        final String fontPath = fontPaths[position];
        ((TextView) holder.itemView).setTypeface(Typeface.createFromAsset(context.getAssets(), fontPath));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemClick(v, fontPath);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return fontPaths.length;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ViewHolder(View itemView) {
            super(itemView);
        }
    }
}
