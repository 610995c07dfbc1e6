/*
 * Reads a whole file or asset into memory and measures the image from its header. It then decodes
 * with a power-of-two sample size and, if the result is still too large, rescales it to the exact
 * fit. Pictures already within the bounds come back at full size and none is enlarged. Every read
 * or decode failure reaches the caller as null.
 */
package com.selrodex.deepblurphotobackground.bitmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes pictures so that they fit within maxSize[0] x maxSize[1], keeping their aspect ratio.
 */
public class BitmapLoader {

    /** Returns null when the file can't be read or is no image. */
    public static Bitmap load(Context context, int[] maxSize, String path) {
        try {
            return decode(readAll(new FileInputStream(path)), maxSize);
        } catch (IOException e) {
            return null;
        }
    }

    /** Returns null when the asset can't be read or is no image. */
    public static Bitmap loadFromAsset(Context context, int[] maxSize, String assetPath) {
        try {
            return decode(readAll(context.getAssets().open(assetPath)), maxSize);
        } catch (IOException e) {
            return null;
        }
    }

    private static Bitmap decode(byte[] data, int[] maxSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, only the width and height are filled in and no pixels are
        // allocated.
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        int width = options.outWidth;
        int height = options.outHeight;
        // Without a size the bytes can't be decoded, so the caller gets null.
        if (width <= 0 || height <= 0) {
            return null;
        }
        // Example: a 4000x3000 photo into 1440x1440 gives min(0.36, 0.48) = 0.36. The cap at 1
        // keeps small pictures from being enlarged.
        float scale = Math.min(1f, Math.min((float) maxSize[0] / width, (float) maxSize[1] / height));
        // The largest power of two that still decodes at least the final size.
        int sampleSize = 1;
        // For scale 0.36: 2*0.36 = 0.72 ≤ 1 gives 2, then 4*0.36 = 1.44 stops the loop, so the
        // decode is 2000x1500.
        while (sampleSize * 2 * scale <= 1f) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        // A scale of 1 means the picture already fits and the sample size stayed 1, so the full
        // decode is final.
        if (bitmap == null || scale == 1f) {
            return bitmap;
        }
        // Here 4000*0.36 = 1440 and 3000*0.36 = 1080. The min and max keep rounding within
        // 1..maxSize.
        int fitWidth = Math.max(1, Math.min(maxSize[0], Math.round(width * scale)));
        int fitHeight = Math.max(1, Math.min(maxSize[1], Math.round(height * scale)));
        // The sampled decode can already fit, as when scale is exactly 0.5 and the sample size is
        // 2; then no second scaling is done.
        if (bitmap.getWidth() <= fitWidth && bitmap.getHeight() <= fitHeight) {
            return bitmap;
        }
        return Bitmap.createScaledBitmap(bitmap, fitWidth, fitHeight, true);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
