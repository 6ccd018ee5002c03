/*
 * TextView that sets its typeface once, in the constructor, from the customTypeface XML attribute,
 * using CachedTypeface.
 */
package com.calrozo.myutillibrary.androidViews;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.calrozo.myutillibrary.R;
import com.calrozo.myutillibrary.systemUtils.CachedTypeface;

/**
 * TextView in the app's regular font; the XML attribute customTypeface ("regular", "medium",
 * "bold") picks another one. Subclasses set their own weight after this constructor.
 */
public class TypefaceTextView extends AppCompatTextView {

    public TypefaceTextView(Context context) {
        super(context);
        // A view built from code has no attributes, so it gets the regular font.
        init(context, null);
    }

    public TypefaceTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public TypefaceTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        // In the layout editor no typeface is set and the default font shows.
        if (isInEditMode()) {
            return;
        }
        String customFont = null;
        if (attrs != null) {
            // The TypedArray has to be recycled once it has been read; the value is taken out as a
            // String first.
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TypefaceParams);
            customFont = a.getString(R.styleable.TypefaceParams_customTypeface);
            a.recycle();
        }
        // Unknown values, such as a misspelling, fall back to the regular font with no error.
        if ("medium".equals(customFont)) {
            setTypeface(CachedTypeface.GetCachedTypefaceMedium(context));
        } else if ("bold".equals(customFont)) {
            setTypeface(CachedTypeface.GetCachedTypefaceBold(context));
        } else {
            setTypeface(CachedTypeface.GetCachedTypeface(context));
        }
    }
}
