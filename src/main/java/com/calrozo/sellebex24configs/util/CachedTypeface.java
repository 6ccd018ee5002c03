package com.calrozo.sellebex24configs.util;

import android.content.Context;
import android.graphics.Typeface;

//just a helper class
public class CachedTypeface {
	/**
	 * Each typeface is loaded from assets on first request and reused afterwards, so the context
	 * only matters on that first call.
	 */
	private static Typeface typeface = null;
	public static Typeface GetCachedTypeface(Context context) {
		if (typeface == null) {
			typeface = Typeface.createFromAsset(context.getAssets(), "fonts/roboto_regular.ttf");
		}
		return typeface;
	}

    private static Typeface typefaceMedium = null;
    public static Typeface GetCachedTypefaceMedium(Context context) {
        if (typefaceMedium == null) {
            typefaceMedium = Typeface.createFromAsset(context.getAssets(), "fonts/roboto_medium.ttf");
        }
        return typefaceMedium;
    }
}
