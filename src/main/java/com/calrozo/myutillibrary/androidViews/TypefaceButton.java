/*
 * Button that, when inflated with attributes, applies a cached typeface chosen by the
 * customTypeface attribute and a background tint from bgTint. Each helper obtains its own
 * TypedArray and recycles it.
 */
package com.calrozo.myutillibrary.androidViews;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import com.calrozo.myutillibrary.R;
import com.calrozo.myutillibrary.otherUtils.MiscUtils;
import com.calrozo.myutillibrary.systemUtils.CachedTypeface;

public class TypefaceButton extends AppCompatButton {

    /**
     * Built from code without attributes, so neither the font nor the tint is applied.
     */
    public TypefaceButton(Context context) {
        super(context);
    }

    public TypefaceButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setCustomFont(context, attrs);
        setBackgroundTintCompat(context, attrs);
    }

    public TypefaceButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setCustomFont(context, attrs);
        setBackgroundTintCompat(context, attrs);
    }

    public void setCustomFont(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TypefaceParams);
        String customFont = a.getString(R.styleable.TypefaceParams_customTypeface);
        // getString returns null when the attribute is absent. Values other than regular, medium
        // and bold keep the default typeface.
        if (customFont != null) {
            switch (customFont) {
                case "regular":
                    setTypeface(CachedTypeface.GetCachedTypeface(context));
                    break;
                case "medium":
                    setTypeface(CachedTypeface.GetCachedTypefaceMedium(context));
                    break;
                case "bold":
                    setTypeface(CachedTypeface.GetCachedTypefaceBold(context));
                    break;
            }
        }
        // Recycling returns the TypedArray to the shared pool, so it must not be read afterwards.
        a.recycle();
    }

    public void setBackgroundTintCompat(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TypefaceParams);
        // 0 is both the default and fully transparent, so a transparent tint counts as no tint and
        // the background is left alone.
        int tint = a.getColor(R.styleable.TypefaceParams_bgTint, 0);
        if (tint != 0) {
            MiscUtils.setViewBackgroundTint(this, tint);
        }
        a.recycle();
    }
}
