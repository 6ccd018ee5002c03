/*
 * Draws one of two bitmaps stretched over the view: the active one while highlighted by touch or
 * by code, otherwise the normal one. The setters request a redraw only when state changes. onDraw
 * falls back to plain View drawing while either bitmap is missing or recycled.
 */
package com.calrozo.sellebex24base.views.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class CustomBackgroundView extends View {

    /**
     * Both bitmaps must be set and not recycled before either is drawn; setting only one shows
     * nothing.
     */
    private Bitmap mBgNormal = null;
    private Bitmap mBgActive = null;
    private boolean mIsHighLightedByTouch = false;
    private boolean mIsHighLightedByCode = false;
    /**
     * Created lazily on the first real draw, with bitmap filtering so scaled bitmaps look
     * smoother.
     */
    private Paint mDefaultPaint = null;
    /**
     * Reused on every draw so onDraw allocates no rectangles.
     */
    private Rect srcRect = new Rect();
    private Rect dstRect = new Rect();

    public CustomBackgroundView(Context context) {
        super(context);
    }

    public CustomBackgroundView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomBackgroundView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(21)
    public CustomBackgroundView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void setBackgroundBitmaps(Bitmap bgNormal, Bitmap bgActive) {
        mBgNormal = bgNormal;
        mBgActive = bgActive;
        invalidate();
    }

    public void setIsHighLightedByTouch(boolean isHighLighted) {
        // The comparison runs before the assignment. invalidate only schedules a redraw, so the
        // new value is already stored when onDraw runs.
        if(mIsHighLightedByTouch != isHighLighted)
            invalidate();
        mIsHighLightedByTouch = isHighLighted;
    }

    public void setIsHighLightedByCode(boolean isHighLighted) {
        if(mIsHighLightedByCode != isHighLighted)
            invalidate();
        mIsHighLightedByCode = isHighLighted;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if(mBgActive == null || mBgNormal == null ||
                mBgActive.isRecycled() || mBgNormal.isRecycled()) {
            super.onDraw(canvas);
            return;
        }
        if(mDefaultPaint == null) {
            mDefaultPaint = new Paint();
            mDefaultPaint.setStyle(Paint.Style.FILL);
            mDefaultPaint.setFilterBitmap(true);
            mDefaultPaint.setAntiAlias(true);
        }

        // Apply view width & height restrictions
        int width = canvas.getWidth();
        int height = canvas.getHeight();

        if(getWidth() < width)
            width = getWidth();
        if(getHeight() < height)
            height = getHeight();

        dstRect.set(0, 0, width, height);

        // Either highlight source selects the active bitmap; the normal one shows only when both
        // are false.
        if(mIsHighLightedByTouch || mIsHighLightedByCode) {
            // The whole bitmap is scaled into the destination without preserving its aspect ratio.
            srcRect.set(0, 0, mBgActive.getWidth(), mBgActive.getHeight());
            canvas.drawBitmap(mBgActive, srcRect, dstRect, mDefaultPaint);
        }
        else {
            srcRect.set(0, 0, mBgNormal.getWidth(), mBgNormal.getHeight());
            canvas.drawBitmap(mBgNormal, srcRect, dstRect, mDefaultPaint);
        }
        super.onDraw(canvas);
    }
}
