/*
 * Holds app-wide constants, plus helpers for the device identifier and for a view's position
 * within its root view.
 */
package com.selrodex.deepblurphotobackground.other;

import android.content.Context;
import android.provider.Settings;
import android.view.View;

public class Util {
    /** Whether the banner and the interstitial are requested. */
    public static final boolean IS_DISPLAY_ADS = true;
    /** Whether ad requests name this device as a test device. */
    public static final boolean IS_DEBUG = false;
    /** Asset path of the app's main font. */
    public static final String FONT_MAIN = "fonts/Roboto-Regular.ttf";
    /** Sub-folder of Pictures that saved photos go to. */
    public static final String ALBUM = "DeepBlur";

    public static String getDeviceID(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /** The view's left in its root view: the frame of Activity.dispatchTouchEvent's coordinates. */
    public static int getRelativeLeft(View view) {
        // The recursion stops at the root, whose parent is not a View. Example: a view at left 20
        // in a frame at left 100 gives 120 plus the root's left. Scroll offsets and translations
        // are not counted.
        if (!(view.getParent() instanceof View)) {
            return view.getLeft();
        }
        return view.getLeft() + getRelativeLeft((View) view.getParent());
    }

    /** The view's top in its root view. */
    public static int getRelativeTop(View view) {
        // The same walk as getRelativeLeft, summing tops instead.
        if (!(view.getParent() instanceof View)) {
            return view.getTop();
        }
        return view.getTop() + getRelativeTop((View) view.getParent());
    }
}
