/*
 * Gives every screen one way to ask for a single runtime permission, optionally after explaining
 * why. The caller passes the permission, the rationale text and a request code, and the system
 * later reports the answer through the activity's permission callback with that code.
 */
package com.selrodex.deepblurphotobackground;

import android.content.DialogInterface;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

/**
 * Base of the app's screens: asks for runtime permissions. The answer reaches the subclass's
 * onRequestPermissionsResult with the given request code.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * Asks for the permission at once, or first shows the rationale when the system says so; its
     * OK button then asks.
     */
    protected void requestPermission(final String permission, String rationale, final int requestCode) {
        // When this is true, no request is sent until the person taps OK. Dismissing the dialog
        // any other way sends nothing, so no permission result arrives.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
            new AlertDialog.Builder(this)
                    .setMessage(rationale)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(BaseActivity.this, new String[]{permission}, requestCode);
                        }
                    })
                    .show();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
        }
    }
}
