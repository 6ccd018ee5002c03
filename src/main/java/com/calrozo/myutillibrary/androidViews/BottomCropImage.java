/*
 * ImageView that scales its drawable to fill the padded content area while keeping the bottom edge
 * in view. It does this with an image matrix recomputed each time the frame is set.
 */
package com.calrozo.myutillibrary.androidViews;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

public class BottomCropImage extends AppCompatImageView {
    public BottomCropImage(Context context) {
        super(context);
        setup();
    }

    public BottomCropImage(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public BottomCropImage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup();
    }

    private void setup() {
        // The matrix built in setFrame is honoured only with ScaleType.MATRIX.
        setScaleType(ImageView.ScaleType.MATRIX);
    }

    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        Drawable d = getDrawable();

        // Without a drawable there are no intrinsic sizes to map, so the frame is set with the
        // current matrix.
        if (d == null) {
            return super.setFrame(l, t, r, b);
        }

        Matrix m = getImageMatrix();

        int paddingT = getPaddingTop();
        int paddingB = getPaddingBottom();
        int paddingL = getPaddingLeft();
        int paddingR = getPaddingRight();

        int contentWidth = getMeasuredWidth() - paddingL - paddingR;
        int contentHeight = getMeasuredHeight() - paddingT - paddingB;

        int dWidth = d.getIntrinsicWidth();
        int dHeight = d.getIntrinsicHeight();

        float xCoef = contentWidth;
        float yCoef = dWidth;

        // Compares aspect ratios by cross-multiplying: a drawable wider than the content scales by
        // height, otherwise by width. Example: content 100x200 and drawable 100x400 give 20000 >
        // 40000, false, so the scale is 100/100.
        if (dWidth * contentHeight > dHeight * contentWidth) {
            xCoef = contentHeight;
            yCoef = dHeight;
        }

        // cropHeight is the number of drawable rows that fit in the content height at that scale.
        // In the example, 200 / 1 = 200, so the source rect covers rows 200 to 400, the bottom
        // half. For a wider drawable cropHeight equals dHeight and the whole drawable is mapped.
        float cropHeight = contentHeight / (xCoef / yCoef);

        m.setRectToRect(new RectF(0, dHeight - cropHeight, dWidth, dHeight),
                new RectF(0, 0, contentWidth, contentHeight),
                Matrix.ScaleToFit.FILL);
        setImageMatrix(m);

        return super.setFrame(l, t, r, b);
    }
}
