/*
 * TextView in which every constructor applies the cached medium typeface, so the font is set
 * whether the view is built in code or inflated from layout XML.
 */
package com.calrozo.sellebex24configs.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.calrozo.myutillibrary.systemUtils.CachedTypeface;

public class TypefaceTextViewMedium extends TextView {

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

    /**
     * Runs after the super constructor, which supplies the context that getContext returns.
     */
    private void init() {
        setTypeface(CachedTypeface.GetCachedTypefaceMedium(getContext()));
    }
}
