/*
 * Image view that, once it has a drawable, measures to exactly the width the parent offers and
 * derives its height from the drawable's intrinsic height-to-width ratio, or from a fixed 9:16
 * ratio after setMaintainAspectRatio16To9(true).
 */
package com.calrozo.myutillibrary.androidViews;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GrowImageView extends ImageView {
    private boolean mIsAspectRatio16To9 = false;

    public GrowImageView(Context context) {
        super(context);
    }

    public GrowImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GrowImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        Drawable d = getDrawable();
        // Without a drawable there is no ratio to apply, so the parent's specs go to the default
        // ImageView measurement unchanged.
        if (d == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            int dWidth = d.getIntrinsicWidth();
            int dHeight = d.getIntrinsicHeight();
            float heightPerWidthRatio = ((float) dHeight) / ((float)dWidth);
            if (mIsAspectRatio16To9){
                heightPerWidthRatio = 9.0f/16.0f;
            }

            // Height is width times the ratio; with 16:9 on and a width of 320, 1/ratio is about
            // 1.778, so 320 / 1.778 gives a height of 180.
            int rHeight = (int) (width / (1/heightPerWidthRatio));
            int rWidth = width;
            // Both specs are EXACTLY so the superclass adopts these sizes instead of fitting the
            // image to the parent's limits.
            int widthMs = MeasureSpec.makeMeasureSpec(rWidth, MeasureSpec.EXACTLY);
            int heightMs = MeasureSpec.makeMeasureSpec(rHeight,MeasureSpec.EXACTLY);
            super.onMeasure(widthMs, heightMs);
        }
    }

    public void setMaintainAspectRatio16To9(boolean value){
        mIsAspectRatio16To9 = value;
    }
}
