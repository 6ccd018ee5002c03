/*
 * ImageView that always takes the full width it is offered and derives its height from an aspect
 * ratio. The ratio is the drawable's own width over height, or a fixed 16:9 once
 * setMaintainAspectRatio16To9 is set to true. Without a drawable it measures like a plain
 * ImageView.
 */
package com.calrozo.sellebex24configs.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GrowImageView extends ImageView {
    /**
     * When true, the drawable's own proportions are ignored in favour of 16:9.
     */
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

    public void setMaintainAspectRatio16To9(boolean doMaintain)
    {
        mIsAspectRatio16To9 = doMaintain;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        Drawable srcDrawable = getDrawable();

        if(srcDrawable == null)
        {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
        else {
            float sourceImageHeight = srcDrawable.getIntrinsicHeight();
            float sourceImageWidth  = srcDrawable.getIntrinsicWidth();
            float aspectRatio = (float) sourceImageWidth / sourceImageHeight;

            if( mIsAspectRatio16To9 ) {
                aspectRatio = 16.0f / 9.0f;
            }

            // Height is width divided by the ratio, truncated: a 1080-pixel width at 16:9 (about
            // 1.778) gives 607.
            int proportionateHeight = (int) (width / aspectRatio);

            // Both sizes are forced with EXACTLY, so the size part of the incoming height spec is
            // ignored.
            super.onMeasure(
                    MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(proportionateHeight, MeasureSpec.EXACTLY)
            );
        }
    }
}
