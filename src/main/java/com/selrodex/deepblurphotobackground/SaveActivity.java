/*
 * Displays the saved picture, decoded from the file path in its launching intent and shrunk to fit
 * within 1440 by 1440 pixels.
 */
package com.selrodex.deepblurphotobackground;

import android.os.Bundle;
import android.widget.ImageView;

import com.selrodex.deepblurphotobackground.bitmap.BitmapLoader;

/**
 * Shows the saved photo, whose path is the intent's data.
 */
public class SaveActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_save);
        ImageView ivsave = (ImageView) findViewById(R.id.ivsave);
        // When the file can't be decoded the loader returns null, so the ImageView shows nothing.
        ivsave.setImageBitmap(BitmapLoader.load(this, new int[]{1440, 1440}, getIntent().getData().getPath()));
    }
}
