/*
 * TypefaceTextView subclass whose constructors each end by setting the cached bold typeface from
 * CachedTypeface. This replaces whatever the superclass constructor chose, even for views built
 * from code, though later setTypeface calls still override it.
 */
package com.calrozo.myutillibrary.androidViews;

import android.content.Context;
import android.util.AttributeSet;

import com.calrozo.myutillibrary.systemUtils.CachedTypeface;

public class TypefaceTextViewBold extends TypefaceTextView {

    public TypefaceTextViewBold(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public TypefaceTextViewBold(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TypefaceTextViewBold(Context context) {
        super(context);
        init();
    }

    private void init() {
        setTypeface(CachedTypeface.GetCachedTypefaceBold(getContext()));
    }

}
