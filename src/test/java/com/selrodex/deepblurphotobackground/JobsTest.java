/*
 * Each test opens a generated striped photo through the start screen, then uses one feature as a
 * person would: by tapping views, dragging on rlphoto, picking list items and choosing menu items.
 * It then checks the outcome in the drawn layer, the stickers, the toasts or the started
 * activities. Pixel checks compare against NativeStackBlur.process of the shown photo or against
 * fixed colours, and near allows small rounding differences. JUnit gives each test a fresh
 * instance and a fresh temporary folder, so no state passes from one test to the next.
 */
package com.selrodex.deepblurphotobackground;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ImageView;
import android.graphics.Color;
import android.graphics.RectF;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import com.commit451.nativestackblur.NativeStackBlur;
import com.selrodex.deepblurphotobackground.other.StickerView;

import com.selrodex.deepblurphotobackground.other.Util;

import me.grantland.widget.AutofitTextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** One test for each job of the app, run from its start. */
public class JobsTest extends EditorTestBase {

    /** Counts the painted pixels of the layer along column x. */
    int paintedHeight(Bitmap layer, int x) {
        // A pixel counts as painted when its alpha is above zero, so for the horizontal strokes
        // below the count is the stroke's thickness at x.
        int count = 0;
        for (int y = 0; y < layer.getHeight(); y++) {
            count += Color.alpha(layer.getPixel(x, y)) > 0 ? 1 : 0;
        }
        return count;
    }

    @Test
    public void opensAPhotoUnderTheToolbarAndRejectsANonImage() throws Exception {
        // Runs once for a landscape and once for a portrait photo, so the fit is checked along
        // both sides.
        for (int[] size : new int[][]{{320, 240}, {240, 320}}) {
            open(photo(size[0], size[1]));
            View toolbar = activity.findViewById(R.id.toolbar);
            int[] photoAt = new int[2];
            rlphoto.getLocationInWindow(photoAt);
            assertTrue(photoAt[1] >= toolbar.getBottom());
            Bitmap shown = photoShown();
            assertEquals(rlphoto.getWidth(), shown.getWidth());
            assertEquals(rlphoto.getHeight(), shown.getHeight());
            // The aspect must hold within 1 px. For 320 x 240 shown 300 px high, the width must be
            // 320 * 300 / 240 = 400.
            assertEquals(size[0] * shown.getHeight() / size[1], shown.getWidth(), 1);
            // A new ARGB_8888 bitmap is fully transparent, so sameAs shows that nothing is painted
            // before the first stroke.
            assertTrue(draw(layer()).sameAs(Bitmap.createBitmap(shown.getWidth(), shown.getHeight(), Bitmap.Config.ARGB_8888)));
        }

        open(notAnImage());
        assertEquals("Couldn't handle this image, It has large size!", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void strokesPaintTheBlurAndUndoTakesTheLastBack() throws Exception {
        openLandscape();
        // Radius 15 is the blur the layer is expected to paint with before any spinner changes.
        Bitmap blurred = NativeStackBlur.process(photoShown(), 15);
        drag(40, 100, 280, 100);
        Bitmap painted = draw(layer());
        assertTrue(near(blurred.getPixel(160, 100), painted.getPixel(160, 100), 2));
        // 4 px further along, the layer must differ from the sharp photo by more than 40 in some
        // channel, which shows the blur and not the photo.
        assertFalse(near(photoShown().getPixel(164, 100), painted.getPixel(164, 100), 40));
        assertEquals(0, Color.alpha(painted.getPixel(160, 200)));
        // The default stroke is expected to be 90 px thick, within 2.
        assertEquals(90, paintedHeight(painted, 160), 2);

        RelativeLayout rlmain = (RelativeLayout) activity.findViewById(R.id.rlmain);
        Spinner size = (Spinner) rlmain.findViewWithTag("0");
        // Item 1 of the spinner tagged "0" is expected to make later strokes 10 px thick.
        size.setSelection(1);
        idle();
        // This stroke runs at y = 200, clear of the first one, so the column counts add: 90 + 10,
        // within 4.
        drag(40, 200, 280, 200);
        assertEquals(90 + 10, paintedHeight(draw(layer()), 160), 4);

        // The view just before the size spinner in rlmain is expected to undo. Only the newer 10
        // px stroke goes, which leaves 90.
        rlmain.getChildAt(rlmain.indexOfChild(size) - 1).performClick();
        idle();
        assertEquals(90, paintedHeight(draw(layer()), 160), 2);
        Spinner blur = (Spinner) rlmain.findViewWithTag("1");
        // Item 5 of the spinner tagged "1" is expected to repaint the stroke already drawn with a
        // radius-5 blur.
        blur.setSelection(5);
        idle();
        assertTrue(near(NativeStackBlur.process(photoShown(), 5).getPixel(160, 100), draw(layer()).getPixel(160, 100), 2));
    }

    @Test
    public void effectsRecolourThePhotoAndTheBlur() throws Exception {
        openLandscape();
        Bitmap plain = photoShown();
        // A stroke is drawn first so that the effect's change to the painted layer can be checked
        // as well.
        drag(40, 100, 280, 100);
        click(R.id.iceffect);
        pick(R.id.rvselect, 1);
        // Item 1 is expected to turn every pixel, blue and yellow stripes alike, into this one
        // colour, both in the photo and in the layer.
        int sepia = Color.rgb(0xA0, 0x52, 0x2D);
        assertEquals(sepia, photoShown().getPixel(5, 5));
        assertEquals(sepia, photoShown().getPixel(300, 200));
        assertEquals(sepia, draw(layer()).getPixel(160, 100));
        pick(R.id.rvselect, 0);
        // sameAs needs every pixel to be equal, so item 0 must restore the unfiltered photo
        // exactly.
        assertTrue(photoShown().sameAs(plain));
    }

    @Test
    public void stickersAreAddedSelectedDraggedAndDeleted() throws Exception {
        openLandscape();
        click(R.id.icsnap);
        pick(R.id.rvselect, 1);
        pick(R.id.rvselect, 0);
        // Item 1 was added first, so its asset tag is at index 0; item 0 is on top.
        assertEquals("stickers/thumb_sticker_1.png", stickers().get(0).getTag());
        StickerView snap = lastSticker();
        assertEquals("stickers/thumb_snap_1.png", snap.getTag());
        // A new sticker is expected as a 160 px square centred at (160, 120) of rlphoto.
        assertEquals(new RectF(80, 40, 240, 200), snap.getContentRect());

        // A tap inside selects only the topmost sticker; isFocusable is what marks the selection.
        tap(160, 120);
        assertTrue(snap.isFocusable());
        assertFalse(stickers().get(0).isFocusable());
        // A drag of (+40, -10) moves the selected sticker by the same amount: (80, 40, 240, 200)
        // becomes (120, 30, 280, 190).
        drag(160, 120, 200, 110);
        assertEquals(new RectF(120, 30, 280, 190), snap.getContentRect());
        // This is the moved sticker's top-left corner, which is expected to hit its delete handle.
        tap(120, 30);
        assertEquals(1, stickers().size());

        StickerView sticker = lastSticker();
        tap(160, 120);
        assertTrue(sticker.isFocusable());
        tap(10, 230);
        assertFalse(sticker.isFocusable());
    }

    @Test
    public void captionsTakeAColourFromTheStrip() throws Exception {
        openLandscape();
        click(R.id.icabc);
        pick(R.id.rvselect, 0);
        StickerView caption = lastSticker();
        assertEquals("texts/thumb_text_1.png", caption.getTag());
        RectF bounds = caption.getContentRect();
        // The first tap selects the caption. The second hits its top-right corner, which is
        // expected to bring the colour strip into rvselect.
        tap(bounds.centerX(), bounds.centerY());
        tap(bounds.right, bounds.top);
        pick(R.id.rvselect, 4);
        tap(10, 230);
        Bitmap shown = draw(caption);
        int opaque = 0;
        // Only fully opaque pixels are checked, since partly transparent edge pixels carry blended
        // values.
        for (int x = (int) bounds.left; x < bounds.right; x++) {
            for (int y = (int) bounds.top; y < bounds.bottom; y++) {
                if (Color.alpha(shown.getPixel(x, y)) == 255) {
                    opaque++;
                    assertTrue(near(Color.parseColor("#873600"), shown.getPixel(x, y), 1));
                }
            }
        }
        // Requires enough opaque pixels that the colour check cannot pass on an empty caption.
        assertTrue(opaque > 100);
    }

    /** Opens the text panel and types the text. */
    void typeText(String text) {
        // No idle follows setText, so only work done synchronously when the text changes is seen
        // at once.
        click(R.id.ictext);
        ((EditText) activity.findViewById(R.id.edtext)).setText(text);
    }

    @Test
    public void addsTextFromThePanel() throws Exception {
        openLandscape();
        typeText("Hi");
        AutofitTextView preview = (AutofitTextView) activity.findViewById(R.id.afltext);
        assertEquals("Hi", preview.getText().toString());
        click(R.id.ivchangefont);
        pick(R.id.rvtext, 0);
        click(R.id.ivchangecolor);
        pick(R.id.rvtext, 5);
        assertEquals(Color.parseColor("#DC7633"), preview.getCurrentTextColor());
        click(R.id.ivalign);
        // Only the horizontal bits of the gravity are compared, so the vertical setting does not
        // matter.
        assertEquals(Gravity.LEFT, preview.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
        click(R.id.ivcircle);
        assertEquals(1.6f, preview.getShadowRadius(), 0.01f);
        // With the panel open, menu_crop is expected to place the text as a sticker and hide the
        // panel.
        menu(R.id.menu_crop);

        View panel = activity.findViewById(R.id.rltext);
        assertEquals(View.GONE, panel.getVisibility());
        StickerView text = lastSticker();
        assertEquals("Hi", text.getText());
        assertEquals("#DC7633", text.getColor());
        assertEquals("fonts/Roboto-Light.ttf", text.getFont());
        // The sticker holds its settings as codes: align 2 after one ivalign click, and circle 1
        // after one ivcircle click.
        assertEquals(2, text.getAlign());
        assertEquals(1, text.getCircle());
        assertTrue(text.isDrawedit());

        // Three ways to leave the panel follow: empty text with menu_crop, the home item, and the
        // back key. The final count of 1 shows that none of them adds a sticker.
        typeText("");
        menu(R.id.menu_crop);
        typeText("Home");
        menu(android.R.id.home);
        typeText("Back");
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(View.GONE, panel.getVisibility());
        assertEquals(1, stickers().size());
        // With the panel open, back closes only the panel and the editor keeps running.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aTextStickerReopensThePanelAndIsRedrawnInPlace() throws Exception {
        openLandscape();
        typeText("Hi");
        click(R.id.ivalign);
        menu(R.id.menu_crop);
        StickerView text = lastSticker();
        // Drawn before the edit, to show that the same view is drawn differently afterwards.
        Bitmap before = draw(text);
        RectF bounds = text.getContentRect();
        tap(bounds.centerX(), bounds.centerY());
        // As with captions, the second tap hits the top-right corner, which here is expected to
        // reopen the text panel with the sticker's settings.
        tap(bounds.right, bounds.top);

        View panel = activity.findViewById(R.id.rltext);
        assertEquals(View.VISIBLE, panel.getVisibility());
        EditText edit = (EditText) activity.findViewById(R.id.edtext);
        assertEquals("Hi", edit.getText().toString());
        // ivalign's tag holds the align code restored from the sticker.
        assertEquals(2, activity.findViewById(R.id.ivalign).getTag());
        edit.setText("Yo");
        menu(R.id.menu_crop);
        // There is still one sticker, and the same StickerView object now holds the new text, so
        // the edit replaces the text in place.
        assertEquals(1, stickers().size());
        assertEquals("Yo", text.getText());
        assertFalse(draw(text).sameAs(before));

        // With the clock a second later, two taps on the centre are expected to reopen the panel
        // with the edited text.
        ShadowSystemClock.advanceBy(1, TimeUnit.SECONDS);
        tap(bounds.centerX(), bounds.centerY());
        tap(bounds.centerX(), bounds.centerY());
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals("Yo", edit.getText().toString());
    }

    @Test
    public void savesAfterThePermissionIsGranted() throws Exception {
        openLandscape();
        drag(40, 100, 280, 100);
        menu(R.id.menu_crop);
        // With the panel closed, menu_crop is expected to ask for a permission under request code
        // 102.
        assertEquals(102, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Forgets the activities started so far, so the checks below see only what each permission
        // answer starts.
        shadowOf(activity).clearNextStartedActivities();
        String[] permission = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        activity.onRequestPermissionsResult(102, permission, new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        assertNull(shadowOf(activity).getNextStartedActivity());

        shadowOf(activity).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Runs AsyncTask background work on the calling thread, so the save has finished by the
        // time idle returns and the started intent can be read.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        });
        activity.onRequestPermissionsResult(102, permission, new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        Intent saved = shadowOf(activity).getNextStartedActivity();
        assertEquals(SaveActivity.class.getName(), saved.getComponent().getClassName());
        File file = new File(saved.getData().getPath());
        // The saved file must sit in a folder whose path ends with Util.ALBUM.
        assertTrue(file.getParent().endsWith(Util.ALBUM));
        Bitmap jpeg = BitmapFactory.decodeFile(file.getPath());
        Bitmap shown = draw(rlphoto);
        // The JPEG must have the drawn width of rlphoto and match it within 8 per channel, to
        // allow for JPEG loss, both on the stroke and below it.
        assertEquals(shown.getWidth(), jpeg.getWidth());
        assertTrue(near(shown.getPixel(164, 100), jpeg.getPixel(164, 100), 8));
        assertTrue(near(shown.getPixel(164, 200), jpeg.getPixel(164, 200), 8));

        // A SaveActivity built from the same intent must show the saved image at its full width.
        SaveActivity save = Robolectric.buildActivity(SaveActivity.class, saved).setup().get();
        Bitmap showing = ((BitmapDrawable) ((ImageView) save.findViewById(R.id.ivsave)).getDrawable()).getBitmap();
        assertEquals(jpeg.getWidth(), showing.getWidth());
    }

    @Test
    public void homeAndBackLeaveThroughTheInterstitial() throws Exception {
        openLandscape();
        menu(android.R.id.home);
        // isFinishing is expected straight after the call, with nothing for a test to wait on.
        assertTrue(activity.isFinishing());
        openLandscape();
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }
}
