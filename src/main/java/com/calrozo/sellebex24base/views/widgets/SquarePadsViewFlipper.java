/*
 * Sizes a ViewFlipper from its width. At construction it reads the top menu size and the pad
 * margin and padding resources. onMeasure then derives a pad size for 3 columns from the width,
 * computes the height that 4 rows need, and measures the children with that height, or with the
 * parent's height if it is smaller.
 */
package com.calrozo.sellebex24base.views.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ViewFlipper;

import com.calrozo.sellebex24base.R;
import com.calrozo.myutillibrary.otherUtils.MiscUtils;

// View flipper whose height is limited to a pads table of 3 columns and 4 rows.
public class SquarePadsViewFlipper extends ViewFlipper {

    int topMenuSize;
    int padMargin;
    int tableStartPadding;
    int tableEndPadding;

    public SquarePadsViewFlipper(Context context) {
        super(context);
        getSizes(context);
    }

    public SquarePadsViewFlipper(Context context, AttributeSet attrs) {
        super(context, attrs);
        getSizes(context);
    }

    public SquarePadsViewFlipper(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs);
        getSizes(context);
    }

    private void getSizes(Context context){
        topMenuSize = MiscUtils.getTopMenuSize(context);
        padMargin = context.getResources().getDimensionPixelSize(R.dimen.ldp_pad_button_margin_right_bottom);
        tableStartPadding = context.getResources().getDimensionPixelSize(R.dimen.ldp_pads_table_padding_top_left);
        tableEndPadding = context.getResources().getDimensionPixelSize(R.dimen.ldp_pads_table_padding_right_bottom);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);

        // pad size for 3 columns across the width
        int padSize = (int)((w - padMargin * 2 - tableStartPadding - tableEndPadding)/ 3.0f);
        // For example, a width of 1080 with margin 10 and paddings of 20 gives a pad size of 340
        // and a needed height of 1360 + 30 + 40 = 1430.
        int squareViewHeight = padSize * 4 + padMargin * 3  + tableStartPadding +
                tableEndPadding;

        // never taller than the 4 rows of pads need
        h = squareViewHeight >= h ? h : squareViewHeight;

        // Both specs are EXACTLY, so children always get exactly this width and the capped height,
        // whatever mode the parent used.
        int widthMeasureSpec2 = MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY);
        int heightMeasureSpec2 = MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY);
        MiscUtils.log("onMeasure of viewpadflipper", false);
        super.onMeasure(widthMeasureSpec2, heightMeasureSpec2);
    }


}
