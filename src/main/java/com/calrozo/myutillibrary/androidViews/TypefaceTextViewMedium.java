/*
 * TypefaceTextView subclass whose constructors each end by setting the cached medium typeface from
 * CachedTypeface. This replaces whatever the superclass constructor chose, even for views built
 * from code, though later setTypeface calls still override it.
 */
package com.calrozo.myutillibrary.androidViews;

import android.content.Context;
import android.util.AttributeSet;

import com.calrozo.myutillibrary.systemUtils.CachedTypeface;

public class TypefaceTextViewMedium extends TypefaceTextView {

    public TypefaceTextViewMedium(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public TypefaceTextViewMedium(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TypefaceTextViewMedium(Context context) {
        super(context);
        init();
    }

    private void init() {
        setTypeface(CachedTypeface.GetCachedTypefaceMedium(getContext()));
    }

}
