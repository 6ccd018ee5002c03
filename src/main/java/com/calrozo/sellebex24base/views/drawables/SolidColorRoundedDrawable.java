/*
 * Fills its bounds with one colour as a rectangle with rounded corners, where the colour and the
 * radius are fixed at construction. draw builds a fill Paint on every call and draws the round
 * rect over a copy of the current bounds. Calls to setAlpha and setColorFilter change nothing.
 */
package com.calrozo.sellebex24base.views.drawables;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

public class SolidColorRoundedDrawable extends Drawable {

    int mColor = 0;
    float mRadius = 0.0f;

    public SolidColorRoundedDrawable(int color, float radius)
    {
        mColor = color;
        mRadius = radius;
    }

    @Override
    public void draw(Canvas canvas) {
        Paint paint = new Paint();
        paint.setColor(mColor);
        paint.setStyle(Paint.Style.FILL);
        RectF rect = new RectF(this.copyBounds());
        // The same radius is used on both axes, and a radius of 0 gives square corners.
        canvas.drawRoundRect(rect, mRadius, mRadius, paint);
    }

    @Override
    public void setAlpha(int alpha) {

    }

    @Override
    public void setColorFilter(ColorFilter cf) {

    }

    @Override
    public int getOpacity() {
        return 0;
    }
}
