/*
 * Both helpers read from the given context, so the colour follows whatever theme that context
 * carries.
 */
package com.evretec.ringtones;

import android.content.Context;
import android.content.res.TypedArray;

/** Reads the screens' colours from the theme and the name the app shares under. */
public class ThemeHelper {
    /** The theme's accent colour (colorAccent). */
    public static int getThemeColor(Context context) {
        TypedArray attrs = context.obtainStyledAttributes(new int[]{R.attr.colorAccent});
        try {
            // Returns 0 when the theme doesn't set colorAccent.
            return attrs.getColor(0, 0);
        } finally {
            // Recycling in finally returns the array even if reading throws.
            attrs.recycle();
        }
    }

    /** The app's name, shared when no track can be named; color is the screen's theme colour. */
    public static String getAppName(Context context, int color) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
