/*
 * Pixel helpers for the editor: copies, exact resizing and a colour-grading step. The grading step
 * reads every pixel into an int array, indexes a 512x512 table with the top six bits of each
 * channel, and writes a new bitmap of the same size.
 */
package com.selrodex.deepblurphotobackground.bitmap;

import android.content.Context;
import android.graphics.Bitmap;

public class BitmapProcessing {

    /** A mutable ARGB_8888 copy. */
    public static Bitmap mutableCopy(Bitmap bitmap) {
        return bitmap.copy(Bitmap.Config.ARGB_8888, true);
    }

    /** A copy scaled to exactly width x height. */
    public static Bitmap resizeBitmap(Bitmap bitmap, int width, int height) {
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * Maps each pixel's colour through a 512x512 lookup table of 8x8 tiles of 64x64: blue picks
     * the tile (left to right, then top to bottom), red the column and green the row inside it.
     * Alpha is kept and the source is unchanged.
     */
    public static Bitmap LookupImage(Context context, Bitmap source, Bitmap table) {
        int width = source.getWidth();
        int height = source.getHeight();
        int[] pixels = new int[width * height];
        int[] lookup = new int[512 * 512];
        source.getPixels(pixels, 0, width, 0, 0, width, height);
        // The table must be at least 512x512, otherwise getPixels throws.
        table.getPixels(lookup, 0, 512, 0, 0, 512, 512);
        for (int i = 0; i < pixels.length; i++) {
            int color = pixels[i];
            // Each channel 0..255 is divided by 4 to give 0..63. Example: blue 200 gives tile 50,
            // which is tile column 2 and row 6, so x starts at 128 and y at 384.
            int tile = (color & 0xff) / 4;
            int x = tile % 8 * 64 + (color >> 16 & 0xff) / 4;
            int y = tile / 8 * 64 + (color >> 8 & 0xff) / 4;
            pixels[i] = color & 0xff000000 | lookup[y * 512 + x] & 0x00ffffff;
        }
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, width, 0, 0, width, height);
        return result;
    }
}
