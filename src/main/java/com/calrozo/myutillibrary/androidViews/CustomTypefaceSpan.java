/*
 * Applies a Typeface object and an optional pixel size to a paint, the same way for measuring and
 * for drawing, so the measured width matches the drawn text.
 */
package com.calrozo.myutillibrary.androidViews;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

/**
 * Text span that draws its text with a given Typeface object (not only a family name) and, when
 * textSize is above 0, at that size in px.
 */
public class CustomTypefaceSpan extends TypefaceSpan {

    private final Typeface mTypeface;
    private final int mTextSize;

    public CustomTypefaceSpan(String family, Typeface typeface, int textSize) {
        super(family);
        mTypeface = typeface;
        mTextSize = textSize;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        apply(ds);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        apply(paint);
    }

    private void apply(Paint paint) {
        if (mTypeface != null) {
            Typeface old = paint.getTypeface();
            int oldStyle = old == null ? 0 : old.getStyle();
            // keep a bold/italic the text asked for that the typeface lacks
            int fake = oldStyle & ~mTypeface.getStyle();
            if ((fake & Typeface.BOLD) != 0) {
                paint.setFakeBoldText(true);
            }
            if ((fake & Typeface.ITALIC) != 0) {
                paint.setTextSkewX(-0.25f);
            }
            paint.setTypeface(mTypeface);
        }
        // Zero or a negative textSize leaves the size the paint already has.
        if (mTextSize > 0) {
            paint.setTextSize(mTextSize);
        }
    }
}
