/*
 * Draws a knob's ring: a background circle and, over it, a clockwise arc whose length is the angle
 * given to setAngle. Style and angle are stored in fields, each setter calls invalidate, and
 * onDraw sizes the ring from the view's full width and height without looking at padding.
 */
package com.calrozo.myutillibrary.androidViews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * The ring of a knob control: a thin full circle as background and over it an arc from the top,
 * clockwise, of the knob's angle (0 to 360 degrees).
 */
public class KnobControlCircleView extends View {

    private final Paint mStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mBackgroundStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mArcRect = new RectF();
    /**
     * Arc length in degrees, kept within 0..360 by setAngle.
     */
    private float mAngle = 0f;

    public KnobControlCircleView(Context context) {
        super(context);
        init();
    }

    public KnobControlCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public KnobControlCircleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        mStrokePaint.setStyle(Paint.Style.STROKE);
        mStrokePaint.setStrokeCap(Paint.Cap.ROUND);
        mBackgroundStrokePaint.setStyle(Paint.Style.STROKE);
        float density = getResources().getDisplayMetrics().density;
        // By default the arc stroke is twice as thick as the background circle: 4 dp against 2 dp.
        setStyle(0xFF2196F3, 0xFF616161, 4 * density, 2 * density);
    }

    public void setStyle(int strokeColor, int backgroundStrokeColor, float strokeWidth, float backgroundStrokeWidth) {
        mStrokePaint.setColor(strokeColor);
        mStrokePaint.setStrokeWidth(strokeWidth);
        mBackgroundStrokePaint.setColor(backgroundStrokeColor);
        mBackgroundStrokePaint.setStrokeWidth(backgroundStrokeWidth);
        invalidate();
    }

    /**
     * textSize belongs to the knob's value text, a separate view; the ring draws no text.
     */
    public void setStyle(int strokeColor, int backgroundStrokeColor, float strokeWidth, float backgroundStrokeWidth,
                         float textSize) {
        setStyle(strokeColor, backgroundStrokeColor, strokeWidth, backgroundStrokeWidth);
    }

    public void setAngle(float angle) {
        // Clamp: 400 draws a full ring and -10 draws no arc.
        mAngle = Math.max(0f, Math.min(360f, angle));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The thicker of the two strokes sets the radius, so neither stroke is cut off at the
        // view's edge.
        float stroke = Math.max(mStrokePaint.getStrokeWidth(), mBackgroundStrokePaint.getStrokeWidth());
        float size = Math.min(getWidth(), getHeight());
        if (size <= stroke) {
            return;
        }
        // The radius runs to the stroke's centre line: a 120 px square with a 4 px stroke gives
        // radius 58.
        float radius = (size - stroke) / 2f;
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        mArcRect.set(cx - radius, cy - radius, cx + radius, cy + radius);

        canvas.drawCircle(cx, cy, radius, mBackgroundStrokePaint);
        // Starting at -90 degrees (the top), a positive sweep runs clockwise: 90 ends at the right
        // side and 180 at the bottom.
        canvas.drawArc(mArcRect, -90f, mAngle, false, mStrokePaint);
    }
}
