/*
 * Draws one step of a pattern as a filled rounded square, using the active colour when active,
 * plus a white outline when highlighted. The setters store the state and invalidate the view so
 * that onDraw repaints it. The colours are read from resources in each constructor.
 */
package com.calrozo.sellebex24base.views.buttons;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.calrozo.sellebex24base.R;

public class PatternViewPoint extends View {

    private int mColorNormal = 0;
    private int mColorActive = 0;

    // Paint object used for drawing
    private Paint p = new Paint();
    /**
     * Reused on each draw to avoid allocating in onDraw.
     */
    private Rect rect = new Rect();
    private RectF rectF = new RectF();

    private boolean isActive = false;
    private boolean isHighlighted = false;

    public PatternViewPoint(Context context) {
        super(context);

        mColorNormal = getResources().getColor(R.color.ldp_white_alpha1);
        mColorActive = getResources().getColor(R.color.ldp_white_alpha2);
    }

    public PatternViewPoint(Context context, AttributeSet attrs) {
        super(context, attrs);

        mColorNormal = getResources().getColor(R.color.ldp_white_alpha1);
        mColorActive = getResources().getColor(R.color.ldp_white_alpha2);
    }

    public PatternViewPoint(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        mColorNormal = getResources().getColor(R.color.ldp_white_alpha1);
        mColorActive = getResources().getColor(R.color.ldp_white_alpha2);
    }

    public void setIsActive(boolean isActive) {
        this.isActive = isActive;
        invalidate();
    }

    public void setIsHighlighted(boolean isHighlighted) {
        this.isHighlighted = isHighlighted;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Setup paint object

        if (!isActive)
            p.setColor(mColorNormal);
        else
            p.setColor(mColorActive);
        p.setAntiAlias(true);
        p.setStyle(Paint.Style.FILL_AND_STROKE);

        // A width of 100 gives 5. A width of 20 gives 1, which is raised to 2 below.
        float strokeWidth = getWidth() * 0.05f;

        // Don't draw too thin lines
        if (strokeWidth < 2)
            strokeWidth = 2;

        p.setStrokeWidth(strokeWidth);

        // Draw rounded square as View background

        rect.set((int)(strokeWidth / 2.0f),
                (int)(strokeWidth / 2.0f),
                (int)(getWidth() - strokeWidth / 2.0f),
                (int)(getHeight() - strokeWidth / 2.0f));

        // The edges are inset by half the stroke width so the stroke stays inside the view bounds.
        rectF.set(rect);

        // Each corner radius is 8.5% of the matching dimension, for example 8.5 for a 100-pixel
        // view.
        canvas.drawRoundRect(
                rectF,
                getWidth() * 0.085f,
                getHeight() * 0.085f,
                p);

        if (isHighlighted) {
            // Draws the outline only, over the fill, with the same stroke width and opaque white.
            p.setStyle(Paint.Style.STROKE);
            p.setColor(0xffffffff);
            canvas.drawRoundRect(
                    rectF,
                    getWidth() * 0.085f,
                    getHeight() * 0.085f,
                    p);
        }
    }

}
