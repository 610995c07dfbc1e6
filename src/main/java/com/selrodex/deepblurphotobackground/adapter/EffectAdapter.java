/*
 * Shows asset pictures in items whose width and height both equal the caller-given pixel height.
 */
package com.selrodex.deepblurphotobackground.adapter;

import android.content.Context;

/**
 * The effect thumbnails: square items of the list's height.
 */
public class EffectAdapter extends GalleryAdapter {
    public EffectAdapter(String[] assetPaths, Context context, int height) {
        super(assetPaths, context, height, height);
    }
}
