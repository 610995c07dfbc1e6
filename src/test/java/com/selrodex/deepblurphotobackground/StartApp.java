/*
 * Runs the same launch as EditorTestBase.open, but on a photo from disk, and saves an image of the
 * whole screen. It asserts nothing, so it passes whenever the flow completes without throwing. Its
 * only outputs are the PNG and the printed path.
 */
package com.selrodex.deepblurphotobackground;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric, doing the host's part: the launcher opens MainActivity, its
 * button is clicked, the picker's request is answered with the photo (-Dphoto=FILE, by default
 * src/test/resources/photo.jpg), EditActivity starts with the intent MainActivity sent, and the
 * screen is drawn to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        // The path is made absolute before Uri.fromFile, so the Uri carries the full path whatever
        // the working directory is.
        File photo = new File(System.getProperty("photo", "src/test/resources/photo.jpg")).getAbsoluteFile();
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        main.findViewById(R.id.btpick).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        Intent edit = shadowOf(main).getNextStartedActivity();
        Activity activity = Robolectric.buildActivity(EditActivity.class, edit).setup().get();
        // Lets posted work run before the screen is drawn.
        shadowOf(Looper.getMainLooper()).idle();

        // The decor view covers the whole window, toolbar included.
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is resolved against the working directory. The target folder must already
        // exist, or FileOutputStream throws FileNotFoundException.
        File out = new File("target/screen.png").getAbsoluteFile();
        FileOutputStream stream = new FileOutputStream(out);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        stream.close();
        System.out.println("Screen drawn to " + out);
    }
}
