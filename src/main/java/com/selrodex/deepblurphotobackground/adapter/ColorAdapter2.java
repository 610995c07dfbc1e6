/*
 * Builds colour swatches whose side is a caller-given pixel height, passed straight to the base
 * adapter.
 */
package com.selrodex.deepblurphotobackground.adapter;

import android.content.Context;

/**
 * The caption colour strip: square swatches of the list's height.
 */
public class ColorAdapter2 extends ColorAdapter {
    public ColorAdapter2(String[] colors, Context context, int height) {
        super(colors, context, height);
    }
}
