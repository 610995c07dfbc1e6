/*
 * Checks one at a time the pieces the editor relies on: the colour lookup of
 * BitmapProcessing.LookupImage against a generated table, BitmapLoader's scaling and null results,
 * and where the sticker handles hit after the sticker is moved, mirrored, turned and scaled.
 */
package com.selrodex.deepblurphotobackground;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;

import com.selrodex.deepblurphotobackground.bitmap.BitmapLoader;
import com.selrodex.deepblurphotobackground.bitmap.BitmapProcessing;
import com.selrodex.deepblurphotobackground.other.StickerView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules that the jobs rest on. */
public class RulesTest extends EditorTestBase {

    @Test
    public void lookupImageReadsTheTileOfBlueAtRedAndGreen() {
        Bitmap table = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 512; x++) {
            for (int y = 0; y < 512; y++) {
                // Every table pixel gets its own colour, so a result pixel shows which cell was
                // read.
                table.setPixel(x, y, Color.rgb(x & 0xff, y & 0xff, (x >> 8) * 16 + (y >> 8)));
            }
        }
        int[] colors = {Color.rgb(255, 0, 0), Color.rgb(0, 255, 255), Color.rgb(128, 64, 36), Color.argb(0x80, 128, 64, 36)};
        Bitmap source = Bitmap.createBitmap(colors, 4, 1, Bitmap.Config.ARGB_8888);
        Bitmap result = BitmapProcessing.LookupImage(RuntimeEnvironment.getApplication(), source, table);

        // The table is read as 8 x 8 tiles of 64 px. blue / 4 picks the tile, red / 4 the column
        // and green / 4 the row. For (128, 64, 36), tile 9 is column 1, row 1, so x = 64 + 32 = 96
        // and y = 64 + 16 = 80.
        assertEquals(table.getPixel(63, 0), result.getPixel(0, 0));
        assertEquals(table.getPixel(448, 511), result.getPixel(1, 0));
        assertEquals(table.getPixel(96, 80), result.getPixel(2, 0));
        // Alpha comes from the source pixel, not from the table, and the source stays unchanged.
        assertEquals(0x80, Color.alpha(result.getPixel(3, 0)));
        assertEquals(Color.rgb(128, 64, 36), source.getPixel(2, 0));
    }

    @Test
    public void bitmapLoaderFitsTheBoundAndRejectsANonImage() throws Exception {
        // A 3000 x 1000 image in a 1440 x 1440 bound scales by 1440 / 3000, giving 1440 x 480; a
        // smaller image keeps its size.
        Bitmap wide = BitmapLoader.load(null, new int[]{1440, 1440},
                write(Bitmap.createBitmap(3000, 1000, Bitmap.Config.ARGB_8888), Bitmap.CompressFormat.PNG).getPath());
        assertEquals(1440, wide.getWidth());
        assertEquals(480, wide.getHeight());
        Bitmap small = BitmapLoader.load(null, new int[]{1440, 1440}, photo(100, 50).getPath());
        assertEquals(100, small.getWidth());

        File text = notAnImage();
        // A file that does not decode and a path that does not exist both give null.
        assertNull(BitmapLoader.load(null, new int[]{1440, 1440}, text.getPath()));
        assertNull(BitmapLoader.load(null, new int[]{1440, 1440}, text.getPath() + ".missing"));
    }

    @Test
    public void stickerHandlesFollowTheTurnAndScaleAndMissesPassTheTouchOn() throws Exception {
        openLandscape();
        click(R.id.icsnap);
        pick(R.id.rvselect, 1);
        StickerView sticker = lastSticker();
        // Before ictouch, a stroke off the sticker leaves the layer clear. After it, the same
        // stroke paints, and a drag on the sticker moves it 20 px right instead of painting.
        drag(10, 20, 60, 20);
        assertEquals(0, Color.alpha(draw(layer()).getPixel(30, 20)));
        click(R.id.ictouch);
        drag(10, 20, 60, 20);
        drag(160, 120, 180, 120);
        Bitmap layer = draw(layer());
        assertTrue(Color.alpha(layer.getPixel(30, 20)) > 0);
        assertEquals(0, Color.alpha(layer.getPixel(170, 120)));
        RectF bounds = sticker.getContentRect();
        assertEquals(new RectF(100, 40, 260, 200), bounds);

        Bitmap before = draw(sticker);
        // The bottom-left handle mirrors the sticker about its vertical centre: column 100 + i
        // moves to 259 - i, so i = 20 puts column 120 on 239.
        tap(bounds.left, bounds.bottom);
        Bitmap mirrored = draw(sticker);
        assertFalse(mirrored.sameAs(before));
        for (int i = 20; i < 140; i++) {
            assertEquals(before.getPixel(100 + i, 120), mirrored.getPixel(259 - i, 120));
        }

        // The controller at the bottom right, turned a quarter about the centre (180, 120).
        drag(260, 200, 100, 200);
        // The delete handle turned with the sticker, from the top-left corner to (260, 40), and
        // the controller now sits at (100, 200).
        assertTrue(sticker.isInDelete(260, 40));
        assertFalse(sticker.isInDelete(100, 40));
        assertTrue(sticker.isInController(100, 200));
        // The controller moves from 80√2 to 120√2 px from the centre, a factor of 1.5, so the
        // width grows from 160 to 240.
        drag(100, 200, 60, 240);
        assertEquals(240, sticker.getContentRect().width(), 1);
        assertTrue(sticker.isInController(60, 240));
    }
}
