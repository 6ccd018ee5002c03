/*
 * Draws a single pattern step as a rounded rectangle, filled in the active or normal color and
 * outlined in white when highlighted. Each setter stores its flag and calls invalidate, so the
 * next onDraw shows the new state.
 */
package com.calrozo.sellebex24base.padsViews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.calrozo.sellebex24base.R;

public class PatternViewPoint extends View {

    private int mColorNormal = getResources().getColor(R.color.ldp_white_alpha1);
    private int mColorActive = getResources().getColor(R.color.ldp_white_alpha2);
    private Paint paint = new Paint();
    private Rect rect = new Rect();
    private RectF rectF = new RectF();
    private boolean isActive = false;
    private boolean isHighlighted = false;

    public PatternViewPoint(Context context) {
        super(context);
    }

    public PatternViewPoint(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PatternViewPoint(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setIsActive(boolean isActive){
        this.isActive = isActive;
        invalidate();
    }

    public void setIsHighlighted(boolean isHighlighted){
        this.isHighlighted = isHighlighted;
        invalidate();
    }
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if(!isActive)
            paint.setColor(mColorNormal);
        else
            paint.setColor(mColorActive);

        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);

        // Stroke is 5% of the width with a 2 px floor: 100 px wide gives 5, 30 px wide gives 1.5,
        // raised to 2.
        float strokeWidth = getWidth() * 0.05f;
        if (strokeWidth < 2.0f)
            strokeWidth = 2.0f;

        paint.setStrokeWidth(strokeWidth);
        // Insets the rectangle by half the stroke so the stroke stays inside the view's bounds.
        rect.set((int) (strokeWidth/2),
                (int) (strokeWidth/2),
                (int) (getWidth() - strokeWidth/2), (int) (getHeight() - strokeWidth/2));
        rectF.set(rect);
        // Corner radii are 8.5% of the width and height.
        canvas.drawRoundRect(rectF,
                getWidth() * 0.085f, getHeight() * 0.085f,
                paint);

        // A second pass over the same rectangle draws only a white outline, using the stroke width
        // set above.
        if(isHighlighted){
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.WHITE);
            canvas.drawRoundRect(rectF,
                    getWidth() * 0.085f, getHeight() * 0.085f,
                    paint);
        }
    }



}
