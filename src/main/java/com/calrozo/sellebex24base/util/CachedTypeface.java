/*
 * Loads the Roboto regular font from app assets on the first call and returns that same Typeface
 * object on every later call.
 */
package com.calrozo.sellebex24base.util;

import android.content.Context;
import android.graphics.Typeface;

public class CachedTypeface {
    private static Typeface typeface = null;

    public static Typeface GetCachedTypeface(final Context context) {
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getAssets(), "fonts/roboto_regular.ttf");
        }

        return typeface;
    }
}
