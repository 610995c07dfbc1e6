/*
 * Fills a RecyclerView with image views, each showing one picture read from the app's assets, and
 * reports a tap as that picture's asset path. Item size is fixed per adapter. By default the width
 * wraps and the height fills the list; a subclass can pass exact pixel sizes instead. Each bind
 * decodes its picture afresh, scaled to fit within 256 by 256 pixels.
 */
package com.selrodex.deepblurphotobackground.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.selrodex.deepblurphotobackground.bitmap.BitmapLoader;

/**
 * One picture from the assets per item; a click hands the listener that item's asset path.
 */
public class GalleryAdapter extends RecyclerView.Adapter<GalleryAdapter.ViewHolder> {

    public interface OnRecyclerViewItemClickListener {
        void onItemClick(View v, String assetName);
    }

    private final String[] assetPaths;
    private final Context context;
    private final int width;
    private final int height;
    private OnRecyclerViewItemClickListener listener;

    public GalleryAdapter(String[] assetPaths, Context context) {
        // Together with adjustViewBounds, the wrapped width follows the picture's aspect ratio at
        // the list's height.
        this(assetPaths, context, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    GalleryAdapter(String[] assetPaths, Context context, int width, int height) {
        this.assetPaths = assetPaths;
        this.context = context;
        this.width = width;
        this.height = height;
    }

    public void setOnItemClickListener(OnRecyclerViewItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ImageView imageView = new ImageView(context);
        imageView.setLayoutParams(new RecyclerView.LayoutParams(width, height));
        imageView.setAdjustViewBounds(true);
        imageView.setPadding(4, 4, 4, 4);
        return new ViewHolder(imageView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Decoding runs on the calling thread every time an item is bound. A picture that can't be
        // read leaves the view empty, since the loader then returns null.
        final String assetPath = assetPaths[position];
        ((ImageView) holder.itemView).setImageBitmap(BitmapLoader.loadFromAsset(context, new int[]{256, 256}, assetPath));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemClick(v, assetPath);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return assetPaths.length;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ViewHolder(View itemView) {
            super(itemView);
        }
    }
}
