/*
 * Two overloads build a rectangular GradientDrawable; the one that takes a plain colour wraps it
 * in a single-colour ColorStateList and passes everything to the one that takes a ColorStateList.
 */
package com.calrozo.myutillibrary.otherUtils;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

/**
 * Builds rectangle drawables with a fill, an optional stroke and its own radius for every corner.
 */
public class ShapeDrawableUtils {

    /**
     * @param fillColor   fill colour (Color.TRANSPARENT or 0 for a stroke only)
     * @param strokeColor stroke colour, used when strokeWidth is above 0
     * @param strokeWidth stroke width in px
     * @param topLeft     corner radii in px, clockwise from the top-left corner
     */
    public static Drawable generateRoundedCornersSolidShape(int fillColor, int strokeColor, int strokeWidth,
                                                            int topLeft, int topRight, int bottomRight, int bottomLeft) {
        // ColorStateList.valueOf gives the same colour for every state.
        return generateRoundedCornersSolidShape(ColorStateList.valueOf(fillColor), strokeColor, strokeWidth,
                topLeft, topRight, bottomRight, bottomLeft);
    }

    /**
     * The same with a fill that follows the view's state (pressed, selected ...).
     */
    public static Drawable generateRoundedCornersSolidShape(ColorStateList fillColor, int strokeColor, int strokeWidth,
                                                            int topLeft, int topRight, int bottomRight, int bottomLeft) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setColor(fillColor);
        // A width of 0 or less leaves the shape with no stroke, and strokeColor goes unused.
        if (strokeWidth > 0) {
            drawable.setStroke(strokeWidth, strokeColor);
        }
        // Eight values, an x and a y radius for each corner in the order top-left, top-right,
        // bottom-right, bottom-left; each corner gets the same x and y, so it is a circular arc.
        // Example: 16, 16, 0, 0 rounds only the top corners.
        drawable.setCornerRadii(new float[]{
                topLeft, topLeft,
                topRight, topRight,
                bottomRight, bottomRight,
                bottomLeft, bottomLeft});
        return drawable;
    }
}
