/*
 * Toolbar subclass that, each time a title is set, finds the child TextView showing that title and
 * gives it the medium typeface from CachedTypeface.
 */
package com.calrozo.myutillibrary.androidViews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.calrozo.myutillibrary.systemUtils.CachedTypeface;

/**
 * The app's toolbar: an AppCompat Toolbar whose title is drawn in the app's medium font.
 */
public class SelleBexToolbar extends Toolbar {

    public SelleBexToolbar(Context context) {
        super(context);
    }

    public SelleBexToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SelleBexToolbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setTitle(CharSequence title) {
        // The super call creates or updates the title TextView, so it has to run before the scan
        // below.
        super.setTitle(title);
        applyTitleTypeface();
    }

    private void applyTitleTypeface() {
        // In the layout editor no typeface is loaded, and the default font stays.
        if (isInEditMode()) {
            return;
        }
        // the title view is a TextView child holding the title text
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // A child is matched when its text equals the title, so any other TextView child
            // showing the same text gets this font too.
            if (child instanceof TextView && ((TextView) child).getText() != null
                    && ((TextView) child).getText().toString().equals(String.valueOf(getTitle()))) {
                ((TextView) child).setTypeface(CachedTypeface.GetCachedTypefaceMedium(getContext()));
            }
        }
    }
}
