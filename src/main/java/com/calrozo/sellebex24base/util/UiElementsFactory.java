/*
 * Builds rounded-rectangle button backgrounds in code. Each call creates a new GradientDrawable,
 * so a caller can change one background without affecting the others.
 */
package com.calrozo.sellebex24base.util;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

/**
 * Builds drawables for UI elements made in code.
 */
public class UiElementsFactory {

    /**
     * Background of a rounded button: a rectangle filled with color, all corners cornerRadius px.
     */
    public static Drawable getRoundedButtonBackground(int color, float cornerRadius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setColor(color);
        // setCornerRadius takes pixels, so a dp value must be converted first. For example, 8 dp
        // at density 2 is 16f.
        drawable.setCornerRadius(cornerRadius);
        return drawable;
    }
}
