/*
 * Lets the person choose any image through the system content picker. It copies the image's bytes
 * into a private cache file and opens the editor on that file's URI, so the editor reads a plain
 * file path whatever provider served the pick. Each pick overwrites the same cache file.
 */
package com.selrodex.deepblurphotobackground;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Start screen: picks a photo, copies it to the cache dir and opens EditActivity on that file.
 */
public class MainActivity extends BaseActivity {
    private static final int REQUEST_PICK_PHOTO = 101;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        findViewById(R.id.btpick).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                startActivityForResult(intent, REQUEST_PICK_PHOTO);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick comes back without RESULT_OK, so nothing is copied and the editor is
        // not opened.
        if (requestCode != REQUEST_PICK_PHOTO || resultCode != RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        // The name is fixed, so each new pick replaces the previous photo's bytes.
        File file = new File(getCacheDir(), "photo");
        try {
            InputStream in = getContentResolver().openInputStream(data.getData());
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                // read returns -1 at the end of the stream. Only the n bytes actually read are
                // written, since the last chunk may be shorter than the buffer.
                for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                    out.write(buffer, 0, n);
                }
            } finally {
                in.close();
                out.close();
            }
        } catch (IOException e) {
            // If the copy fails, the editor is not opened and the person is shown nothing.
            e.printStackTrace();
            return;
        }
        Intent intent = new Intent(this, EditActivity.class);
        intent.setData(Uri.fromFile(file));
        startActivity(intent);
    }
}
