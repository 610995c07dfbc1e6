/*
 * Shared base for the Robolectric editor tests. open writes nothing itself: it takes a file,
 * answers MainActivity's picker request with it, and builds the EditActivity that MainActivity
 * then starts, which leaves main, activity and rlphoto set for the other helpers. The touch
 * helpers take points relative to rlphoto and turn them into window coordinates, so tests can name
 * positions on the photo area. Every helper that acts ends with idle, so posted work has run
 * before a test looks at the views. layer, stickers, photoShown and draw read state back from
 * rlphoto's children, and near compares colours with a tolerance.
 */
package com.selrodex.deepblurphotobackground;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.selrodex.deepblurphotobackground.other.DrawingView;
import com.selrodex.deepblurphotobackground.other.StickerView;

import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Opens the editor as the app does and drives it through its views, as a person would. */
@RunWith(RobolectricTestRunner.class)
public abstract class EditorTestBase {
    /**
     * JUnit makes a new folder before each test and deletes it afterwards, so the files from photo
     * and notAnImage never outlive a test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    MainActivity main;
    EditActivity activity;
    RelativeLayout rlphoto;

    /** A photo of yellow and blue stripes, 8 px wide, so that a blur shows. */
    File photo(int width, int height) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(250, 200, 30));
        Paint paint = new Paint();
        paint.setColor(Color.rgb(20, 40, 160));
        // Blue covers x in [0, 8), [16, 24) and so on; a width of 320 gives 20 blue stripes, each
        // followed by 8 px of yellow.
        for (int x = 0; x < width; x += 16) {
            canvas.drawRect(x, 0, x + 8, height, paint);
        }
        return write(bitmap, Bitmap.CompressFormat.PNG);
    }

    File write(Bitmap bitmap, Bitmap.CompressFormat format) throws IOException {
        File file = folder.newFile();
        FileOutputStream out = new FileOutputStream(file);
        // PNG ignores the quality value; it matters only for a lossy format such as JPEG.
        bitmap.compress(format, 100, out);
        out.close();
        return file;
    }

    File notAnImage() throws IOException {
        File file = folder.newFile();
        FileOutputStream out = new FileOutputStream(file);
        out.write("not a photo".getBytes("UTF-8"));
        out.close();
        return file;
    }

    /** The start screen's button, the picker answered with the file, then the editor it opens. */
    EditActivity open(File photo) {
        main = Robolectric.setupActivity(MainActivity.class);
        main.findViewById(R.id.btpick).performClick();
        // The shadow records the activity started for a result instead of launching it, so its
        // intent can be answered below.
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        // The file's Uri is delivered as the picker's result. MainActivity's result handling is
        // expected to start EditActivity, and open then fetches that started intent.
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        activity = Robolectric.buildActivity(EditActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        idle();
        rlphoto = (RelativeLayout) activity.findViewById(R.id.rlphoto);
        return activity;
    }

    EditActivity openLandscape() throws IOException {
        return open(photo(320, 240));
    }

    static void idle() {
        // Runs the tasks now due on the main looper; without it, posted layout and loading work
        // would not have run when a test reads the views.
        shadowOf(Looper.getMainLooper()).idle();
    }

    void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    void menu(int id) {
        // Calls the activity's handler directly with a fake item that carries only the id, so no
        // menu has to be inflated or shown.
        activity.onOptionsItemSelected(new RoboMenuItem(id));
        idle();
    }

    Bitmap photoShown() {
        return ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.ivphoto)).getDrawable()).getBitmap();
    }

    /** A touch at (x, y) of rlphoto, sent in window coordinates as the activity receives it. */
    void touch(int action, float x, float y) {
        int[] origin = new int[2];
        // The activity receives touches in window coordinates, so rlphoto's window origin is added
        // to the local point.
        rlphoto.getLocationInWindow(origin);
        MotionEvent event = MotionEvent.obtain(0, 0, action, origin[0] + x, origin[1] + y, 0);
        activity.dispatchTouchEvent(event);
        event.recycle();
        idle();
    }

    void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    void drag(float fromX, float fromY, float toX, float toY) {
        touch(MotionEvent.ACTION_DOWN, fromX, fromY);
        // Moves go to the quarter points: drag(40, 100, 280, 100) sends moves at x = 100, 160, 220
        // and 280, then the up at 280.
        for (int step = 1; step <= 4; step++) {
            touch(MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * step / 4, fromY + (toY - fromY) * step / 4);
        }
        touch(MotionEvent.ACTION_UP, toX, toY);
    }

    /** Taps the middle of a view of the screen, through the activity's touch dispatch. */
    void tapView(View view) {
        int[] photoOrigin = new int[2];
        int[] viewOrigin = new int[2];
        rlphoto.getLocationInWindow(photoOrigin);
        view.getLocationInWindow(viewOrigin);
        // rlphoto's origin is subtracted because touch adds it back. A view 100 px wide whose left
        // edge is 40 px right of rlphoto is tapped at x = 40 + 50 = 90.
        tap(viewOrigin[0] - photoOrigin[0] + view.getWidth() / 2f, viewOrigin[1] - photoOrigin[1] + view.getHeight() / 2f);
    }

    /** Taps item `position` of a list, which must show it. */
    void pick(int listId, int position) {
        RecyclerView list = (RecyclerView) activity.findViewById(listId);
        idle();
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        // A holder that is missing or not laid out has nowhere to tap, so the test fails here and
        // names the item rather than sending a stray touch.
        assertTrue("item " + position + " shown", holder != null && holder.itemView.getWidth() > 0);
        tapView(holder.itemView);
    }

    static Bitmap draw(View view) {
        // createBitmap throws IllegalArgumentException for a zero width or height, so the view
        // must already be laid out.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    DrawingView layer() {
        for (int i = 0; i < rlphoto.getChildCount(); i++) {
            if (rlphoto.getChildAt(i) instanceof DrawingView) {
                return (DrawingView) rlphoto.getChildAt(i);
            }
        }
        throw new AssertionError("no DrawingView in rlphoto");
    }

    List<StickerView> stickers() {
        List<StickerView> stickers = new ArrayList<StickerView>();
        // Kept in rlphoto's child order, which is also the drawing order, so the last sticker is
        // the one on top.
        for (int i = 0; i < rlphoto.getChildCount(); i++) {
            if (rlphoto.getChildAt(i) instanceof StickerView) {
                stickers.add((StickerView) rlphoto.getChildAt(i));
            }
        }
        return stickers;
    }

    StickerView lastSticker() {
        List<StickerView> stickers = stickers();
        return stickers.get(stickers.size() - 1);
    }


    /** Whether two colours differ by at most `tolerance` in each channel. */
    static boolean near(int expected, int actual, int tolerance) {
        // Alpha counts too. near(rgb(10, 10, 10), rgb(12, 9, 10), 2) is true, and with a tolerance
        // of 1 it is false.
        return Math.abs(Color.alpha(expected) - Color.alpha(actual)) <= tolerance
                && Math.abs(Color.red(expected) - Color.red(actual)) <= tolerance
                && Math.abs(Color.green(expected) - Color.green(actual)) <= tolerance
                && Math.abs(Color.blue(expected) - Color.blue(actual)) <= tolerance;
    }
}
