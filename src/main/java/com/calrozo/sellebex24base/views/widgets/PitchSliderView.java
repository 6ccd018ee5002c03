/*
 * Draws one filled bar across the view's full height, inset from the left and right edges by two
 * margins. By default the margins center a bar whose width comes from a dimension resource;
 * setIndicatorMargins overrides them and marks them external, so later size changes keep them,
 * while resetIndicatorMargins centers the default bar again. Nothing is drawn until the first size
 * change, which is where the paint is created.
 */
package com.calrozo.sellebex24base.views.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.calrozo.sellebex24base.R;

public class PitchSliderView extends View {

    private Paint mPaint;

    /**
     * Set once the view has a size; it guards onDraw and resetIndicatorMargins, because the paint
     * and the stored width only exist from then on.
     */
    private boolean mIsSizeChanged = false;
    private float w,h;

    private int mLeftMargin;
    private int mRightMargin;

    private boolean mIsWidthSetExternally = false;
    private int mDefaultWidth;

    public PitchSliderView(final Context context) {
        super(context);
    }

    public PitchSliderView(final Context context,final AttributeSet attrs) {
        super(context, attrs);
    }

    public PitchSliderView(final Context context, final AttributeSet attrs,final int style) {
        super(context, attrs, style);
    }

    public PitchSliderView(final Context context, final AttributeSet attrs,final int style, final int style1) {
        super(context, attrs, style, style1);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        mIsSizeChanged = true;

        this.w = w;
        this.h = h;

        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.FILL);

        if (mIsWidthSetExternally == false) {
            mDefaultWidth = getResources().getDimensionPixelSize(R.dimen.ldp_slider_default_width);

            // Integer division centers the bar: width 300 with default 100 gives margins of 100
            // and 100 and a bar from 100 to 200; width 301 still gives 100 each, so the bar is 101
            // wide.
            mLeftMargin = (w - mDefaultWidth) / 2;
            mRightMargin = (w - mDefaultWidth) / 2;
        }
    }

    public void setIndicatorMargins(int leftMargin,int rightMargin) {
        mLeftMargin = leftMargin;
        mRightMargin = rightMargin;
        invalidate();
        // This flag stops onSizeChanged from overwriting these margins, and resetIndicatorMargins
        // does not clear it.
        mIsWidthSetExternally = true;
    }

    public void resetIndicatorMargins() {

        if (!mIsSizeChanged) {
            return;
        }
        mDefaultWidth = getResources().getDimensionPixelSize(R.dimen.ldp_slider_default_width);

        mLeftMargin = (int)(w - mDefaultWidth) / 2;
        mRightMargin = (int)(w - mDefaultWidth) / 2;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!mIsSizeChanged) {
            return;
        }

        mPaint.setColor(getResources().getColor(R.color.ldp_dp24_color_main));
        // The right edge is measured inward from the view's right side.
        canvas.drawRect(mLeftMargin,0,w - mRightMargin,h,mPaint);
    }
}
