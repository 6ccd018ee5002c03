/*
 * Caps the flipper's height so its area fits a grid three pads wide and four pads tall with square
 * pads at the available width, halved in double-scene mode. Margin and padding sizes are read from
 * dimension resources once, at construction, and onMeasure passes exact specs built from them to
 * the ViewFlipper.
 */
package com.calrozo.sellebex24base.padsViews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ViewFlipper;

import com.calrozo.sellebex24base.R;
import com.calrozo.myutillibrary.otherUtils.MiscUtils;

public class SquarePadsViewFlipper extends ViewFlipper {
    private boolean mIsDoubleScenes = false;
    int padMargin;
    int tableStartPadding, tableEndPadding;

    public SquarePadsViewFlipper(Context context) {
        super(context);
        getSizes(context);
    }

    public SquarePadsViewFlipper(Context context, AttributeSet attrs) {
        super(context, attrs);
        getSizes(context);
    }

    /**
     * defStyles is not passed to the superclass.
     */
    public SquarePadsViewFlipper(Context context, AttributeSet attrs, int defStyles) {
        super(context, attrs);
        getSizes(context);
    }

    private void getSizes(Context context){
        padMargin = context.getResources().
                getDimensionPixelSize(R.dimen.ldp_pad_button_margin_right_bottom);
        tableStartPadding = context.getResources().getDimensionPixelSize(R.dimen.ldp_pads_table_padding_top_left);
        tableEndPadding = context.getResources().getDimensionPixelSize(R.dimen.ldp_pads_table_padding_right_bottom);
    }

    public void setDoubleScenes(boolean value) {
        mIsDoubleScenes = value;
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int desiredWidth = View.MeasureSpec.getSize(widthMeasureSpec);
        int desiredHeight = View.MeasureSpec.getSize(heightMeasureSpec);
        int paddingHeight = padMargin*3 + tableStartPadding + tableEndPadding;
        // Pad side is the width minus two inner margins and both table paddings, split three ways;
        // with width 1000, margin 10 and paddings 20 and 20 it is (1000-20-40)/3 = 313, and the
        // height is 30+40 + 4*313 = 1322.
        int actualPadSide = (int) ((desiredWidth - 2*padMargin - tableStartPadding - tableEndPadding)/3.0f);
        int actualViewHeight = paddingHeight + 4*actualPadSide;

        // Double scenes halve the height: 1322 becomes 661.
        if (mIsDoubleScenes)
            actualViewHeight = (int) (actualViewHeight/2);

        // The height is only ever reduced: with 800 px available, 661 is used; with 500 available,
        // 500 is kept.
        if(actualViewHeight < desiredHeight){
            desiredHeight = actualViewHeight;
        }

        // Both specs are EXACTLY, so the ViewFlipper measures its children against this fixed
        // size.
        int widthMeasureSpec_2 = View.MeasureSpec.makeMeasureSpec(desiredWidth, View.MeasureSpec.EXACTLY);
        int heightMeasureSpec_2 = View.MeasureSpec
                .makeMeasureSpec(desiredHeight, View.MeasureSpec.EXACTLY);

        MiscUtils.log("onMeasure of viewpadflipper. " +
                "width: " + desiredWidth + ", height: " + desiredHeight, false);
        super.onMeasure(widthMeasureSpec_2, heightMeasureSpec_2);
    }

}
