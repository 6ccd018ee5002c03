/*
 * Lazily loads five Roboto weights (regular, medium, bold, black, light) from the app's assets
 * into static fields, then returns the same Typeface on later calls. Each getter checks only its
 * own field, so the weights load independently.
 */
package com.calrozo.myutillibrary.systemUtils;

import android.content.Context;
import android.graphics.Typeface;

//just a helper class
public class CachedTypeface {
	/**
	 * Each typeface is loaded from assets on first request and reused afterwards, so the context
	 * only matters on that first call.
	 */
	private static Typeface typeface = null;
	/**
	 * A null context throws on the first call, when getAssets is reached, but is harmless once the
	 * font is cached.
	 */
	public static Typeface GetCachedTypeface(Context context) {
		if (typeface == null) {
			// If loading throws, the field stays null and the next call tries again.
			typeface = Typeface.createFromAsset(context.getAssets(), "fonts/roboto_regular.ttf");
		}
		return typeface;
	}

    private static Typeface typefaceMedium = null;
    /**
     * Loads only fonts/roboto_medium.ttf; it does not fill the regular field.
     */
    public static Typeface GetCachedTypefaceMedium(Context context) {
        if (typefaceMedium == null) {
            typefaceMedium = Typeface.createFromAsset(context.getAssets(), "fonts/roboto_medium.ttf");
        }
        return typefaceMedium;
    }

    private static Typeface typefaceBold = null;
    public static Typeface GetCachedTypefaceBold(Context context) {
        if (typefaceBold == null) {
            typefaceBold = Typeface.createFromAsset(context.getAssets(), "fonts/roboto_bold.ttf");
        }
        return typefaceBold;
    }

    private static Typeface typefaceBlack = null;
    public static Typeface GetCachedTypefaceBlack(Context context) {
        if (typefaceBlack == null) {
            typefaceBlack = Typeface.createFromAsset(context.getAssets(), "fonts/roboto_black.ttf");
        }
        return typefaceBlack;
    }

    private static Typeface typefaceLight = null;
    /**
     * Light follows the same lazy pattern, reading fonts/roboto_light.ttf.
     */
    public static Typeface GetCachedTypefaceLight(Context context) {
        if (typefaceLight == null) {
            typefaceLight = Typeface.createFromAsset(context.getAssets(), "fonts/roboto_light.ttf");
        }
        return typefaceLight;
    }
}
