/*
 * Custom view that draws a circular track and, over it, two mirrored progress arcs that grow from
 * the top. Three Paint objects hold the styling, which setStyle writes and onDraw reads. Progress
 * lives in mProgress: setProgress either sets it at once or hands it to a ValueAnimator that
 * updates it on every frame. Every setter ends with invalidate, so the next onDraw picks up the
 * change.
 */
package com.calrozo.myutillibrary.androidViews;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Round progress bar: on a circular track, progress grows as two arcs that start together at the
 * top and run down both sides until they meet at the bottom at 100 %.
 */
public class DoubleArcProgressBar extends View {

    /**
     * Stroke paint of both progress arcs. onDraw reads the ring size from this paint's width
     * alone, and setStyle gives the track the same width.
     */
    private final Paint mArcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTrackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mArcRect = new RectF();

    /**
     * When true, onDraw paints the inside with mFillPaint before it draws the track.
     */
    private boolean mIsFilled = false;
    /**
     * Progress being drawn, always kept within 0..1 by setProgress; while an animation runs it
     * holds the value of the current frame.
     */
    private float mProgress = 0f;
    /**
     * The one running animation, or null; it is cancelled before a new one starts and when the
     * view is detached.
     */
    private ValueAnimator mAnimator;

    public DoubleArcProgressBar(Context context) {
        super(context);
        init();
    }

    public DoubleArcProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DoubleArcProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        mArcPaint.setStyle(Paint.Style.STROKE);
        mArcPaint.setStrokeCap(Paint.Cap.ROUND);
        mTrackPaint.setStyle(Paint.Style.STROKE);
        mFillPaint.setStyle(Paint.Style.FILL);
        float density = getResources().getDisplayMetrics().density;
        // Default colours, a 4 dp stroke (8 px at density 2) and no fill.
        setStyle(0xFF2196F3, 0x33000000, (int) (4 * density), false, 0);
    }

    /**
     * @param progressColor colour of the two progress arcs
     * @param trackColor    colour of the full circle under them
     * @param strokeWidth   width of arcs and track in px
     * @param isFilled      fill the inside of the circle with fillColor
     */
    public void setStyle(int progressColor, int trackColor, int strokeWidth, boolean isFilled, int fillColor) {
        // fillColor is stored even when isFilled is false; onDraw simply does not use it then.
        mArcPaint.setColor(progressColor);
        mArcPaint.setStrokeWidth(strokeWidth);
        mTrackPaint.setColor(trackColor);
        mTrackPaint.setStrokeWidth(strokeWidth);
        mIsFilled = isFilled;
        mFillPaint.setColor(fillColor);
        invalidate();
    }

    /**
     * @param animate    move to the new value over durationMs instead of jumping
     * @param progress   0 to 1 (clipped)
     * @param durationMs length of the move when animated
     */
    public void setProgress(boolean animate, float progress, int durationMs) {
        // Clamp: 1.4 becomes 1 and -0.2 becomes 0.
        final float target = Math.max(0f, Math.min(1f, progress));
        // Stops any move still running, otherwise its update listener would keep writing mProgress
        // and fight the new value.
        if (mAnimator != null) {
            mAnimator.cancel();
            mAnimator = null;
        }
        // No animation, or a zero or negative duration: the bar jumps straight to the target.
        if (!animate || durationMs <= 0) {
            mProgress = target;
            invalidate();
            return;
        }
        // Animates from the value currently drawn, so a move started halfway through another one
        // continues from where the bar is, not from the old target.
        mAnimator = ValueAnimator.ofFloat(mProgress, target);
        mAnimator.setDuration(durationMs);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Each frame writes the interpolated value and asks for a redraw.
                mProgress = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        mAnimator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancels the animation so it stops writing progress and invalidating once the view is off
        // screen.
        if (mAnimator != null) {
            mAnimator.cancel();
            mAnimator = null;
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float stroke = mArcPaint.getStrokeWidth();
        // Largest square inside the padding; if it is no wider than the stroke there is no room
        // for a ring, so nothing is drawn.
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom());
        if (size <= stroke) {
            return;
        }
        // Centre of the padded area, so uneven padding shifts the circle.
        float cx = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        // The radius runs to the middle of the stroke, so half the stroke lies on each side and
        // the ring just fits: size 100 with stroke 8 gives radius 46 and an outer edge at 50.
        float radius = (size - stroke) / 2f;
        mArcRect.set(cx - radius, cy - radius, cx + radius, cy + radius);

        // The fill goes first so the track stroke is drawn over its edge.
        if (mIsFilled) {
            canvas.drawCircle(cx, cy, radius, mFillPaint);
        }
        canvas.drawCircle(cx, cy, radius, mTrackPaint);

        if (mProgress > 0f) {
            // Each arc covers at most half the circle: progress 0.5 gives 90 degrees on each side,
            // reaching the right and left ends, and 1 gives 180 each, so they meet at the bottom.
            float sweep = 180f * mProgress;
            // -90 degrees is the top of the circle
            canvas.drawArc(mArcRect, -90f, sweep, false, mArcPaint);
            // A negative sweep draws counterclockwise, mirroring the first arc on the left side.
            canvas.drawArc(mArcRect, -90f, -sweep, false, mArcPaint);
        }
    }
}
